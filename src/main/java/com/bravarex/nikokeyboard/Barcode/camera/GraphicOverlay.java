package com.bravarex.nikokeyboard.Barcode.camera;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * A view over the camera preview that draws a set of graphics, such as the barcodes found. The
 * graphics may be changed from any thread.
 */
public class GraphicOverlay<T extends GraphicOverlay.Graphic> extends View {
    private final List<T> graphics = new ArrayList<>();

    public GraphicOverlay(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public synchronized void clear() {
        graphics.clear();
        postInvalidate();
    }

    public synchronized void add(T graphic) {
        graphics.add(graphic);
        postInvalidate();
    }

    public synchronized void remove(T graphic) {
        graphics.remove(graphic);
        postInvalidate();
    }

    /** A copy of the graphics shown now. */
    public synchronized List<T> getGraphics() {
        return new ArrayList<>(graphics);
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        for (T graphic : graphics) {
            graphic.draw(canvas);
        }
    }

    /** Something drawn on the overlay. */
    public abstract static class Graphic {
        private final GraphicOverlay<?> overlay;

        public Graphic(GraphicOverlay<?> overlay) {
            this.overlay = overlay;
        }

        protected GraphicOverlay<?> getOverlay() {
            return overlay;
        }

        public abstract void draw(Canvas canvas);
    }
}
