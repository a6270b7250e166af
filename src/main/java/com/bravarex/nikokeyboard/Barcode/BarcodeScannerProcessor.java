/*
 * Runs ML Kit barcode scanning on each frame the base class hands in, and routes the results by
 * mode. In single mode the first barcode of the first non-empty result is saved and passed to the
 * live preview; the shared ScanResult flag then blocks further captures. In multi mode each
 * barcode whose text is not yet in the preview's list is saved and appended, so a code held in
 * view for many frames is added once. Closing the scanner on stop frees the detector client.
 */
package com.bravarex.nikokeyboard.Barcode;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.Task;
import com.google.mlkit.vision.barcode.Barcode;
import com.google.mlkit.vision.barcode.BarcodeScanner;
import com.google.mlkit.vision.barcode.BarcodeScanning;
import com.google.mlkit.vision.common.InputImage;
import com.bravarex.nikokeyboard.App.AppMain;
import com.bravarex.nikokeyboard.App.AppPrefs;
import com.bravarex.nikokeyboard.Barcode.preference.PreferenceUtils;
import com.bravarex.nikokeyboard.Database.DatabaseHandler;
import com.bravarex.nikokeyboard.Database.Entity.History;

import java.util.List;

/**
 * Scans each frame for barcodes. In single mode the first barcode found goes to the live preview,
 * once per scan; in multi mode each code not yet in its list is added, as its display or raw
 * value by the raw values setting. Captured codes are saved to
 * the history when that setting is on.
 */
public class BarcodeScannerProcessor extends VisionProcessorBase<List<Barcode>> {
    private static final String TAG = "BarcodeProcessor";
    /**
     * One client for the processor's life, closed in stop.
     */
    private final BarcodeScanner barcodeScanner = BarcodeScanning.getClient();
    private final Context context;
    private final LivePreview livePreview;
    private final ScanResult scanResult;

    public BarcodeScannerProcessor(Context context, LivePreview livePreview, ScanResult scanResult, int orientation) {
        super(context, orientation);
        this.context = context;
        this.livePreview = livePreview;
        this.scanResult = scanResult;
    }

    @Override
    public void stop() {
        super.stop();
        barcodeScanner.close();
    }

    @Override
    protected Task<List<Barcode>> detectInImage(InputImage image) {
        return barcodeScanner.process(image);
    }

    @Override
    protected void onSuccess(@NonNull List<Barcode> barcodes, @NonNull GraphicOverlay graphicOverlay) {
        // Frames with no barcode leave all state untouched.
        if (barcodes.isEmpty()) return;
        if (!PreferenceUtils.getMultiMode(context)) {
            // Once the flag is set, every later result is dropped until it is reset, so one scan
            // gives one capture.
            if (scanResult.isCaptured()) return;
            scanResult.setCaptured(true);
            // When several barcodes are seen at once, only the first one in the list is used.
            saveToHistory(barcodes.get(0));
            livePreview.onBarcodeCaptured(barcodes.get(0));
            return;
        }
        // Read once per result, so every barcode of a frame uses the same choice.
        boolean raw = PreferenceUtils.getRawBarcodeValues(context);
        for (Barcode barcode : barcodes) {
            // With raw values on, a code is listed by its raw value, while the history always
            // stores the display value.
            String code = raw ? barcode.getRawValue() : barcode.getDisplayValue();
            // A duplicate is found by exact, case-sensitive text against the preview's current
            // list.
            if (!isListed(code)) {
                saveToHistory(barcode);
                livePreview.updateMultipleBarcodesList(new BarcodeListItem(code));
            }
        }
    }

    private boolean isListed(String code) {
        for (BarcodeListItem item : livePreview.getBarcodesList()) {
            if (item.name.equals(code)) return true;
        }
        return false;
    }

    private void saveToHistory(Barcode barcode) {
        // A new AppPrefs is read on each call, so turning history on or off during a scan applies
        // from the next capture.
        if (!new AppPrefs(context).getHistory()) return;
        DatabaseHandler db = new DatabaseHandler(context);
        // The entry holds the display value in both modes and is stamped with the time of saving.
        db.addHistory(new History(barcode.getDisplayValue(), AppMain.getInstance().getDateTime()));
        // The database handler is opened and closed once per saved barcode.
        db.close();
    }

    @Override
    protected void onFailure(@NonNull Exception e) {
        // Failures are only logged here.
        Log.e(TAG, "Barcode detection failed", e);
    }
}
