/*
 * A Runnable that reads barcode extras from an intent and types them into the input connection
 * supplied by an IBarcodeTextApplier. For the capture action, the multi-mode preference chooses
 * between the "barcodes" extra and the single "barcode" extra. A single barcode may first be
 * turned into a search URL, and then an item lookup is started with the raw value. Any
 * "history_barcode" extra is typed no matter what the action is. Last, the auto-submit preference
 * may send key code 10, and onTextApplyingFinished is called on every run.
 */
package com.bravarex.nikokeyboard;

import android.content.Context;
import android.content.Intent;
import android.view.inputmethod.InputConnection;

import com.bravarex.nikokeyboard.Barcode.preference.PreferenceUtils;
import com.bravarex.nikokeyboard.Interfaces.IBarcodeTextApplier;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class BarcodeTextApplierTask implements Runnable {
    private final Intent intent;
    private final Context context;
    private final IBarcodeTextApplier applier;
    private final String action;

    public BarcodeTextApplierTask(final Intent intent, final Context context, final IBarcodeTextApplier applier) {
        this.intent = intent;
        // The action is read once here. applyScannedBarcode calls equals on it, so the intent is
        // expected to carry an action.
        this.action = intent.getAction();
        this.context = context;
        this.applier = applier;
    }

    @Override
    public void run() {
        this.applyScannedBarcode();
    }

    private void applyScannedBarcode() {
        final String data = intent.getStringExtra("barcode");
        final String data_multi = intent.getStringExtra("barcodes");
        final String historyBarcode = intent.getStringExtra("history_barcode");

        //Single-multi mode
        if (this.action.equals(NikoKeyboard.INTENT_NIKO_KEYBOARD_CAPTURE) && PreferenceUtils.getMultiMode(this.context)) {
            this.commitText(data_multi);
        } else if (this.action.equals(NikoKeyboard.INTENT_NIKO_KEYBOARD_CAPTURE) && data != null) {
            String transformedData = this.transformBarcode(data);
            if (transformedData != null)
                this.commitText(transformedData);

            // The lookup receives the original barcode, not the transformed URL.
            this.applier.initItemLookupActivityFromInputMethodService(data);
        }

        // This check is separate from the branches above, so a history value is typed in addition
        // to any captured value.
        if (historyBarcode != null) {
            this.commitText(historyBarcode);
        }

        if (PreferenceUtils.getAutoSubmit(this.context)) {
            this.applier.sendKeyToInputMethodService(10);
        }

        this.applier.onTextApplyingFinished();
    }

    private String transformBarcode(String data) {
        if (PreferenceUtils.getTransformation(this.context)) {
            try {
                data = "http://www.google.com/#q=" + URLEncoder.encode(data, "UTF-8");
            } catch (final UnsupportedEncodingException e) {
                data = "http://www.google.com/#q=" + data;
            }
        }

        return data;
    }

    /**
     * Commits one character at a time, and cursor position 1 leaves the cursor after each
     * character. The connection is fetched once per call. If it is null, nothing is typed, and an
     * empty string commits nothing.
     */
    private void commitText(String data) {
        final char[] chars = data.toCharArray();
        final InputConnection ic = this.applier.getInputConnectionFromInputMethodService();
        for (final char aChar : chars) {
            if (ic != null)
                ic.commitText(String.valueOf(aChar), 1);
        }
    }
}
