package com.bravarex.nikokeyboard.Barcode;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The live scanner's overlay: it draws the camera image each frame, under any other graphic.
 */
public class GraphicOverlay extends com.bravarex.nikokeyboard.Barcode.camera.GraphicOverlay<com.bravarex.nikokeyboard.Barcode.camera.GraphicOverlay.Graphic> {

    public GraphicOverlay(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
