/*
 * Paints a given bitmap as the overlay's background, stretched over the whole canvas.
 */
package com.bravarex.nikokeyboard.Barcode;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;

/**
 * Draws a camera frame over the whole overlay.
 */
public class CameraImageGraphic extends GraphicOverlay.Graphic {
    private final Bitmap bitmap;

    public CameraImageGraphic(GraphicOverlay overlay, Bitmap bitmap) {
        super(overlay);
        this.bitmap = bitmap;
    }

    @Override
    public void draw(Canvas canvas) {
        // A null source rect takes the whole bitmap. Because the destination is the canvas bounds,
        // the drawn image takes the canvas's aspect ratio, not the bitmap's.
        canvas.drawBitmap(bitmap, null, new Rect(0, 0, canvas.getWidth(), canvas.getHeight()), null);
    }
}
