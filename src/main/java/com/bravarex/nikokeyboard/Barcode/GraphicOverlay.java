package com.bravarex.nikokeyboard.Barcode;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The live scanner's overlay, on which the frame processor draws each camera frame.
 */
public class GraphicOverlay extends com.bravarex.nikokeyboard.Barcode.camera.GraphicOverlay<com.bravarex.nikokeyboard.Barcode.camera.GraphicOverlay.Graphic> {

    public GraphicOverlay(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
