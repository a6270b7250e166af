package com.bravarex.nikokeyboard.Barcode;

/**
 * Whether a single-mode scan has captured its barcode, so it is handed on once.
 */
public class ScanResult {
    private boolean captured;

    public boolean isCaptured() {
        return captured;
    }

    public void setCaptured(boolean captured) {
        this.captured = captured;
    }
}
