/*
 * Draws the latest value of one tracked barcode as yellow text on the overlay. Its tracker hands
 * in each update, which replaces the barcode and asks the overlay to redraw.
 */
package com.bravarex.nikokeyboard.Barcode;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.google.android.gms.vision.barcode.Barcode;
import com.bravarex.nikokeyboard.Barcode.camera.GraphicOverlay;

/**
 * A barcode seen by the capture screen's camera, drawn as its value on the overlay.
 */
public class BarcodeGraphic extends GraphicOverlay.Graphic {
    private final Paint paint = new Paint();
    /**
     * Written by updateItem and read by draw, which can run on different threads; volatile makes
     * each new barcode visible to the drawing thread.
     */
    private volatile Barcode barcode;

    public BarcodeGraphic(GraphicOverlay<?> overlay) {
        super(overlay);
        paint.setColor(Color.YELLOW);
        paint.setTextSize(48);
    }

    public Barcode getBarcode() {
        return barcode;
    }

    void updateItem(Barcode barcode) {
        this.barcode = barcode;
        // postInvalidate may be called from any thread, unlike invalidate.
        getOverlay().postInvalidate();
    }

    @Override
    public void draw(Canvas canvas) {
        // Read once into a local, so a concurrent update cannot swap the barcode between the null
        // check and its use.
        Barcode shown = barcode;
        if (shown != null) {
            // The text baseline sits 32 px from the left, halfway down the canvas.
            canvas.drawText(shown.displayValue, 32, canvas.getHeight() / 2f, paint);
        }
    }
}
