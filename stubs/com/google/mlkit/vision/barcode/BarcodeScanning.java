// Stand-in for ML Kit's barcode scanning entry point (ML Kit cannot run here; see BarcodeScanner).
package com.google.mlkit.vision.barcode;

public class BarcodeScanning {
    public static BarcodeScanner getClient() {
        return new BarcodeScanner();
    }
}
