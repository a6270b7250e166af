/*
 * Applies a finished pinch to the camera zoom: when the gesture ends, the detector's scale factor
 * is passed to the camera source, which turns it into a zoom step.
 */
package com.bravarex.nikokeyboard.Barcode;

import android.content.Context;
import android.view.ScaleGestureDetector;

/**
 * A pinch on the live scanner zooms the camera.
 */
public class BarcodeCaptureScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
    private final CameraSource cameraSource;

    public BarcodeCaptureScaleListener(Context context, CameraSource cameraSource) {
        this.cameraSource = cameraSource;
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {
        // Only the end of the gesture is handled, so zoom changes once per pinch instead of
        // following the fingers.
        cameraSource.doZoom(detector.getScaleFactor());
    }
}
