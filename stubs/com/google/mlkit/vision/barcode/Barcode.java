// Stand-in for ML Kit's barcode (ML Kit cannot run here; see BarcodeScanner).
package com.google.mlkit.vision.barcode;

public class Barcode {
    private final String rawValue;
    private final String displayValue;

    Barcode(String rawValue, String displayValue) {
        this.rawValue = rawValue;
        this.displayValue = displayValue;
    }

    public String getRawValue() {
        return rawValue;
    }

    public String getDisplayValue() {
        return displayValue;
    }
}
