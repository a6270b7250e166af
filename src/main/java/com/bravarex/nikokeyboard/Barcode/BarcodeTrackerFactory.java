/*
 * Gives each barcode the detector starts tracking its own graphic and tracker. The graphic gets
 * the barcode on first sighting and joins the overlay at the first update. It leaves the overlay
 * when the barcode goes missing or tracking ends, so the overlay shows only barcodes in view.
 */
package com.bravarex.nikokeyboard.Barcode;

import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.MultiProcessor;
import com.google.android.gms.vision.Tracker;
import com.google.android.gms.vision.barcode.Barcode;
import com.bravarex.nikokeyboard.Barcode.camera.GraphicOverlay;

/**
 * Makes a tracker per barcode that keeps the barcode's graphic on the overlay while the barcode is
 * seen.
 */
public class BarcodeTrackerFactory implements MultiProcessor.Factory<Barcode> {
    private final GraphicOverlay<BarcodeGraphic> graphicOverlay;

    public BarcodeTrackerFactory(GraphicOverlay<BarcodeGraphic> graphicOverlay) {
        this.graphicOverlay = graphicOverlay;
    }

    @Override
    public Tracker<Barcode> create(Barcode barcode) {
        // Created once per barcode and captured by the tracker, so each tracked barcode has its
        // own text.
        BarcodeGraphic graphic = new BarcodeGraphic(graphicOverlay);
        return new Tracker<Barcode>() {
            @Override
            public void onNewItem(int id, Barcode item) {
                // The graphic is not on the overlay yet at this point; onUpdate adds it.
                graphic.updateItem(item);
            }

            @Override
            public void onUpdate(Detector.Detections<Barcode> detections, Barcode item) {
                // The check keeps the graphic from being added twice across updates, and it
                // re-adds the graphic after onMissing has taken it off.
                if (!graphicOverlay.getGraphics().contains(graphic)) {
                    graphicOverlay.add(graphic);
                }
                graphic.updateItem(item);
            }

            @Override
            public void onMissing(Detector.Detections<Barcode> detections) {
                // Removing it on a missed frame hides the text; onUpdate puts it back if the
                // barcode reappears.
                graphicOverlay.remove(graphic);
            }

            @Override
            public void onDone() {
                graphicOverlay.remove(graphic);
            }
        };
    }
}
