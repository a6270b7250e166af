/*
 * A KeyboardView whose one addition writes the subtype's display name onto every key whose first
 * code is the space character, then redraws all keys.
 */
package com.bravarex.nikokeyboard;

import android.content.Context;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.util.AttributeSet;
import android.view.inputmethod.InputMethodSubtype;

/**
 * The keyboard's view; its space key names the current language.
 */
public class LatinKeyboardView extends KeyboardView {

    public LatinKeyboardView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setSubtypeOnSpaceKey(InputMethodSubtype subtype) {
        Keyboard keyboard = getKeyboard();
        // Before a keyboard is attached there are no keys to label, so the call does nothing.
        if (keyboard == null) return;
        Context context = getContext();
        for (Keyboard.Key key : keyboard.getKeys()) {
            if (key.codes[0] == ' ') {
                key.label = subtype.getDisplayName(context, context.getPackageName(), context.getApplicationInfo());
            }
        }
        // Changing a label alone doesn't redraw the key, so without this the old name would stay
        // on screen.
        invalidateAllKeys();
    }
}
