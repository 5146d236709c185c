package com.google.mlkit.vision.barcode;

/**
 * Stand-in for ML Kit's BarcodeScannerOptions (com.google.mlkit:barcode-scanning): the formats a
 * scanner looks for, as a bit set of Barcode.FORMAT_* values (0 = all).
 */
public class BarcodeScannerOptions {

    private final int formats;

    private BarcodeScannerOptions(int formats) {
        this.formats = formats;
    }

    int getFormats() {
        return formats;
    }

    public static class Builder {

        private int formats = 0;

        public Builder setBarcodeFormats(int format, int... moreFormats) {
            int all = format;
            for (int f : moreFormats) {
                all |= f;
            }
            this.formats = all;
            return this;
        }

        public BarcodeScannerOptions build() {
            return new BarcodeScannerOptions(formats);
        }
    }
}
