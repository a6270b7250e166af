package com.bravarex.nikokeyboard;

import android.content.Context;
import android.content.res.Resources;
import android.inputmethodservice.Keyboard;
import android.view.inputmethod.EditorInfo;

/**
 * A keyboard layout whose Enter key is labelled with the editor's action and whose language switch
 * key can be hidden.
 */
public class LatinKeyboard extends Keyboard {
    private Key enterKey;
    private Key languageSwitchKey;
    private int languageSwitchKeyWidth;
    private CharSequence languageSwitchKeyLabel;
    private Key modeChangeKey;
    private int modeChangeKeyWidth;

    public LatinKeyboard(Context context, int xmlLayoutResId) {
        super(context, xmlLayoutResId);
        for (Key key : getKeys()) {
            if (key.codes[0] == 10) {
                enterKey = key;
            } else if (key.codes[0] == -101) {
                languageSwitchKey = key;
                languageSwitchKeyWidth = key.width;
                languageSwitchKeyLabel = key.label;
            } else if (key.codes[0] == KEYCODE_MODE_CHANGE) {
                modeChangeKey = key;
                modeChangeKeyWidth = key.width;
            }
        }
    }

    /**
     * A hidden language switch key gives its room to the mode change key beside it.
     */
    public void setLanguageSwitchKeyVisibility(boolean visible) {
        if (languageSwitchKey == null || modeChangeKey == null) return;
        languageSwitchKey.width = visible ? languageSwitchKeyWidth : 0;
        languageSwitchKey.label = visible ? languageSwitchKeyLabel : null;
        modeChangeKey.width = modeChangeKeyWidth + (visible ? 0 : languageSwitchKeyWidth);
    }

    /**
     * Labels the Enter key with the action the editor asks for, e.g. "Go" or "Search".
     */
    public void setImeOptions(Resources res, int options) {
        if (enterKey == null) return;
        int label;
        switch (options & (EditorInfo.IME_MASK_ACTION | EditorInfo.IME_FLAG_NO_ENTER_ACTION)) {
            case EditorInfo.IME_ACTION_GO:
                label = R.string.label_go_key;
                break;
            case EditorInfo.IME_ACTION_NEXT:
                label = R.string.label_next_key;
                break;
            case EditorInfo.IME_ACTION_SEND:
                label = R.string.label_send_key;
                break;
            case EditorInfo.IME_ACTION_SEARCH:
                label = R.string.label_search_key;
                break;
            case EditorInfo.IME_ACTION_DONE:
                label = R.string.label_done_key;
                break;
            default:
                label = R.string.label_enter_key;
                break;
        }
        enterKey.label = res.getText(label);
        enterKey.icon = null;
    }
}
