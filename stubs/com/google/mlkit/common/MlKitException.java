// Stand-in for ML Kit's exception (ML Kit cannot run here; see BarcodeScanner).
package com.google.mlkit.common;

public class MlKitException extends Exception {
    public MlKitException(String message, Throwable cause) {
        super(message, cause);
    }
}
