package com.google.mlkit.common;

/**
 * Stand-in for ML Kit's MlKitException (com.google.mlkit:common): ML Kit's barcode scanning runs
 * only with its Android native library, so stubs/mlkit hands the frames on to ZXing instead.
 */
public class MlKitException extends Exception {

    public MlKitException(String message, int errorCode) {
        // The errorCode is dropped here, while ML Kit's keeps it for getErrorCode().
        super(message);
    }
}
