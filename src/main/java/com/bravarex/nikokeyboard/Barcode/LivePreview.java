package com.bravarex.nikokeyboard.Barcode;

import com.google.mlkit.vision.barcode.Barcode;

import java.util.List;

/**
 * The live scanner's view, as the frame processor reports to it.
 */
public interface LivePreview {
    /** Single mode: the barcode captured. */
    void onBarcodeCaptured(Barcode barcode);

    /** Multi mode: the codes collected so far. */
    List<BarcodeListItem> getBarcodesList();

    /** Multi mode: a code not collected before. */
    void updateMultipleBarcodesList(BarcodeListItem barcodeListItem);
}
