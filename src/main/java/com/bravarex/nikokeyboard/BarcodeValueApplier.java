/*
 * Carries out the same text-entry steps as BarcodeTextApplierTask, but the caller picks the case
 * by calling one of three methods with a value it has already extracted. Each method types its
 * text through the applier's input connection and then calls finishApplying. finishApplying sends
 * key code 10 if auto-submit is on, and always calls onTextApplyingFinished. Only
 * applySingleBarcode applies the search-URL transformation and starts an item lookup.
 */
package com.bravarex.nikokeyboard;

import android.content.Context;
import android.view.inputmethod.InputConnection;

import com.bravarex.nikokeyboard.Barcode.preference.PreferenceUtils;
import com.bravarex.nikokeyboard.Interfaces.IBarcodeTextApplier;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class BarcodeValueApplier {
    private final Context context;

    private final IBarcodeTextApplier applier;

    public BarcodeValueApplier(final Context context, final IBarcodeTextApplier applier) {
        this.context = context;
        this.applier = applier;
    }

    /**
     * Types the value exactly as given, with no transformation and no lookup. applyHistoryBarcode
     * does the same thing.
     */
    public void applyBarcodes(String data){
        this.commitText(data);

        this.finishApplying();
    }

    public void applyHistoryBarcode(String data) {
        this.commitText(data);

        this.finishApplying();
    }

    public void applySingleBarcode(String data) {
        String transformedData = this.transformBarcode(data);
        if (transformedData != null)
            this.commitText(transformedData);

        // Runs after the text is typed, and is passed the raw barcode, not the transformed text.
        this.applier.initItemLookupActivityFromInputMethodService(data);

        this.finishApplying();
    }

    /**
     * Called only after the text is committed, so the key goes after the typed value.
     */
    private void finishApplying(){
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
     * Types character by character, with the cursor after each one. A null connection or an empty
     * string types nothing.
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
