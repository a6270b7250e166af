package com.bravarex.nikokeyboard.Interfaces;

import com.google.android.gms.vision.barcode.Barcode;

/**
 * The answer to the barcode confirmation dialog.
 */
public interface IBarcodeCaptureConfirmationDialog {
    void onPositiveClick(Barcode barcode);

    void onNegativeClick();
}
