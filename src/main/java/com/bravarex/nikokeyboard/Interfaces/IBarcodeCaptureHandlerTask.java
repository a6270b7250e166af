package com.bravarex.nikokeyboard.Interfaces;

import com.google.android.gms.vision.barcode.Barcode;

/**
 * Receives the barcodes that BarcodeCaptureHandlerTask finds on the overlay.
 */
public interface IBarcodeCaptureHandlerTask {
    void onBarcodeCapture(Barcode barcode);
}
