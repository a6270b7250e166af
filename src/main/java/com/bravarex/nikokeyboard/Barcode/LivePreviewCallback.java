package com.bravarex.nikokeyboard.Barcode;

/**
 * Receives what the live scanner captured, as the text to type.
 */
public interface LivePreviewCallback {
    void onBarcodeCaptured(String barcode);

    void onMultipleBarcodesCaptured(String barcodes);
}
