package com.bravarex.nikokeyboard.Interfaces;

import android.view.inputmethod.InputConnection;

/**
 * What the barcode appliers need from the input method service that types the barcode text.
 */
public interface IBarcodeTextApplier {
    InputConnection getInputConnectionFromInputMethodService();

    void sendKeyToInputMethodService(int keycode);

    void initItemLookupActivityFromInputMethodService(String barcode);

    void onTextApplyingFinished();
}
