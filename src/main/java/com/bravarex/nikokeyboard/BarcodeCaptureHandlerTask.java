/*
 * Polls a camera overlay on a background thread for the barcodes it is currently drawing, and
 * hands each one to the hosting context on the UI thread. doInBackground loops every 50 ms until
 * the task is cancelled. On each pass it publishes every barcode found and keeps the latest in
 * lastBarcode. onProgressUpdate forwards each one to the listener. With stopAfterFirst set, the
 * task cancels itself after the first pass that finds any barcode.
 */
package com.bravarex.nikokeyboard;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.AsyncTask;

import com.google.android.gms.vision.barcode.Barcode;
import com.bravarex.nikokeyboard.Barcode.BarcodeGraphic;
import com.bravarex.nikokeyboard.Barcode.camera.GraphicOverlay;
import com.bravarex.nikokeyboard.Interfaces.IBarcodeCaptureHandlerTask;

import java.util.List;

public class BarcodeCaptureHandlerTask extends AsyncTask<String, Barcode, Barcode>
{
    //region Variables
    private Barcode lastBarcode = null;
    private IBarcodeCaptureHandlerTask listener;
    @SuppressLint("StaticFieldLeak")
    private GraphicOverlay<BarcodeGraphic> graphicOverlay = null;
    private boolean stopAfterFirst = false;
    @SuppressLint("StaticFieldLeak")
    private Context context;

    //endregion

    public BarcodeCaptureHandlerTask(Context context, GraphicOverlay<BarcodeGraphic> overlay, boolean stopAfterFirst)
    {
        // The context must implement IBarcodeCaptureHandlerTask, or this cast throws
        // ClassCastException and the task is never built.
        this.listener = (IBarcodeCaptureHandlerTask)context;
        this.graphicOverlay = overlay;
        this.stopAfterFirst = stopAfterFirst;
        this.context = context;
    }

    @Override
    protected Barcode doInBackground(String... params) {

        while (!isCancelled()) {
            if (graphicOverlay == null)
                continue;
            List <BarcodeGraphic> graphics = graphicOverlay.getGraphics();

                // The overlay is read again on every pass, so a barcode that stays on screen is
                // published again each time.
                if (graphics.size() > 0)
                {
                    for (BarcodeGraphic graphic : graphics) {
                        Barcode barcode = graphic.getBarcode();
                        lastBarcode = barcode;
                        this.publishProgress(barcode);
                    }

                // This runs after the whole list has been published, so every barcode from that
                // pass reaches the listener before the cancel.
                if (this.stopAfterFirst && lastBarcode != null)
                    this.cancel(true);
            }

            pauseBriefly();
        }

        return lastBarcode;
    }

    @Override
    protected void onProgressUpdate(Barcode... barcodes) {
        if (barcodes.length > 0)
        {
            // publishProgress sends one barcode per call, so the array normally holds a single
            // element; the last one is taken.
            Barcode barcode = barcodes[barcodes.length - 1];
            this.listener.onBarcodeCapture(barcode);
        }
    }

    private void pauseBriefly() {
        if (!isCancelled()) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }


    @Override
    protected void onPostExecute(Barcode barcode) {
    }
}
