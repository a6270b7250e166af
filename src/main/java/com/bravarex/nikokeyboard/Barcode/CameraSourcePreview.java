/*
 * Starts the ML Kit camera source in the base preview view by passing it to startSource.
 */
package com.bravarex.nikokeyboard.Barcode;

import android.content.Context;
import android.util.AttributeSet;

import java.io.IOException;

/**
 * The live scanner's camera preview.
 */
public class CameraSourcePreview extends com.bravarex.nikokeyboard.Barcode.camera.CameraSourcePreview {

    public CameraSourcePreview(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void start(CameraSource cameraSource, GraphicOverlay overlay) throws IOException {
        startSource(cameraSource);
    }
}
