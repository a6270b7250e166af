/*
 * Builds an AlertDialog that shows the barcode's display value and routes its two buttons to the
 * listener. OK passes back the same barcode object and Cancel passes nothing. The caller shows the
 * dialog that create returns.
 */
package com.bravarex.nikokeyboard.Dialog;

import android.app.AlertDialog;
import android.content.Context;

import com.google.android.gms.vision.barcode.Barcode;
import com.bravarex.nikokeyboard.Interfaces.IBarcodeCaptureConfirmationDialog;
import com.bravarex.nikokeyboard.R;

/**
 * Asks whether a captured barcode is the one wanted: OK accepts it, Cancel goes on scanning.
 */
public class BarcodeCaptureConfirmationDialog {
    private final Context context;
    private final Barcode barcode;
    private final IBarcodeCaptureConfirmationDialog listener;

    public BarcodeCaptureConfirmationDialog(Context context, Barcode barcode, IBarcodeCaptureConfirmationDialog listener) {
        this.context = context;
        this.barcode = barcode;
        this.listener = listener;
    }

    /**
     * Not cancelable, so the back key and touches outside don't dismiss it; the user must pick a
     * button.
     */
    public AlertDialog create() {
        return new AlertDialog.Builder(context)
                .setTitle(R.string.scan_confirmation_title)
                .setMessage(barcode.displayValue)
                .setCancelable(false)
                .setPositiveButton(R.string.ok, (dialog, which) -> listener.onPositiveClick(barcode))
                .setNegativeButton(android.R.string.cancel, (dialog, which) -> listener.onNegativeClick())
                .create();
    }
}
