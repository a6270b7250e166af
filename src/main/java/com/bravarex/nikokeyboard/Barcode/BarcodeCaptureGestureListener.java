/*
 * Turns a confirmed single tap on the scanner view into an autofocus request on the camera source,
 * and ignores the focus result.
 */
package com.bravarex.nikokeyboard.Barcode;

import android.view.GestureDetector;
import android.view.MotionEvent;

/**
 * A tap on the live scanner focuses the camera.
 */
public class BarcodeCaptureGestureListener extends GestureDetector.SimpleOnGestureListener {
    private final CameraSource cameraSource;

    public BarcodeCaptureGestureListener(CameraSource cameraSource) {
        this.cameraSource = cameraSource;
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent e) {
        cameraSource.autoFocus(success -> {
        });
        // Returning true marks the tap as consumed. The source only focuses when its camera is
        // open.
        return true;
    }
}
