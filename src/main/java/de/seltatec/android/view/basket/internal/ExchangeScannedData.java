/*
 * Callback that receives the raw text value of a scanned barcode.
 */
package de.seltatec.android.view.basket.internal;

public interface ExchangeScannedData {

    void onBarcodeScanned(String barcodeValue);
}
