/*
 * Runs the app under Robolectric with native graphics. It sets up the device through Host first,
 * then opens the setup wizard, then starts the keyboard service against an editor in a new app.
 * Each screen's view tree is walked for its visible texts and key labels, then measured, laid out,
 * drawn into a bitmap and saved. Measuring and layout happen here, so a view gets a size even if
 * nothing has laid it out yet.
 */
package com.bravarex.nikokeyboard;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The start command (see README): starts the app's launcher and the keyboard as the device would,
 * prints what each shows and writes a screenshot of each to target/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        Host.setUpDevice();

        Activity wizard = Robolectric.setupActivity(SetupWizardActivity.class);
        show("launcher", wizard.getWindow().getDecorView());

        NikoKeyboard keyboard = Host.startKeyboard(Host.editorInNewApp());
        // The parent of custom_keys is shown, so the output and screenshot cover the views around
        // the key grid as well as the keys.
        show("keyboard", (View) keyboard.getWindow().findViewById(R.id.custom_keys).getParent());
    }

    private static void show(String name, View view) throws Exception {
        System.out.println("== " + name);
        printTexts(view);
        int width = view.getResources().getDisplayMetrics().widthPixels;
        // Width is forced to the display width, and height may grow to at most 1920 pixels, so a
        // taller view is cut off at that height.
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.AT_MOST));
        view.layout(0, 0, width, view.getMeasuredHeight());
        // Bitmap.createBitmap throws on a zero height, so an empty view still gets a
        // one-pixel-high image.
        Bitmap bitmap = Bitmap.createBitmap(width, Math.max(1, view.getMeasuredHeight()), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        // FileOutputStream throws FileNotFoundException if the target folder does not exist.
        try (FileOutputStream out = new FileOutputStream("target/" + name + ".png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: target/" + name + ".png");
    }

    private static void printTexts(View view) {
        // An INVISIBLE or GONE view is skipped together with its whole subtree.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof KeyboardView) {
            StringBuilder keys = new StringBuilder();
            for (Keyboard.Key key : ((KeyboardView) view).getKeyboard().getKeys()) {
                // Keys with no text label or with zero width are left out; the labels q, w and e
                // print as "[q][w][e]".
                if (key.label != null && key.width > 0) keys.append('[').append(key.label).append(']');
            }
            // Printed even when empty, which gives a blank line.
            System.out.println(keys);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
