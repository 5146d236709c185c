/*
 * Runs ML Kit barcode scanning on camera frames and reports one scanned value to a listener. The
 * constructor picks the accepted formats from the scanning mode, and detectInImage hands each
 * frame to the scanner. onSuccess redraws the scan-area graphic and forwards the first usable
 * barcode whose box covers the overlay centre. stop closes the scanner, so no frames may be passed
 * to detectInImage after it.
 */
package de.seltatec.android.view.basket.internal;

import android.content.Context;
import android.graphics.RectF;
import android.util.Log;

import com.google.android.gms.tasks.Task;

import java.util.List;

import com.google.mlkit.vision.barcode.BarcodeScanner;
import com.google.mlkit.vision.barcode.BarcodeScannerOptions;
import com.google.mlkit.vision.barcode.BarcodeScanning;
import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.mlkit.vision.common.InputImage;

public class BarcodeScannerProcessor extends VisionProcessorBase<List<Barcode>> {

    private ExchangeScannedData scannedDataListener;

    private static final String TAG = "BarcodeProcessor";

    private final BarcodeScanner barcodeScanner;

    private final ScanningMode scanningMode;

    public enum ScanningMode {
        BARCODE, QR
    }

    public BarcodeScannerProcessor(Context context, ExchangeScannedData scannedDataListener, ScanningMode scanningMode) {
        super(context);
        this.scanningMode = scanningMode;
        BarcodeScannerOptions.Builder optionsBuilder = new BarcodeScannerOptions.Builder();
        // barcode format flags to detect
        if (scanningMode == ScanningMode.BARCODE) {
            // Barcode mode accepts the listed linear and 2D formats but not QR codes, while QR
            // mode accepts only QR codes.
            optionsBuilder.setBarcodeFormats(Barcode.FORMAT_AZTEC, Barcode.FORMAT_CODABAR, Barcode.FORMAT_CODE_39,
                    Barcode.FORMAT_CODE_93, Barcode.FORMAT_CODE_128, Barcode.FORMAT_EAN_8, Barcode.FORMAT_EAN_13,
                    Barcode.FORMAT_ITF, Barcode.FORMAT_PDF417, Barcode.FORMAT_UPC_A, Barcode.FORMAT_UPC_E);
        } else {
            optionsBuilder.setBarcodeFormats(Barcode.FORMAT_QR_CODE);
        }

        BarcodeScannerOptions options = optionsBuilder.build();
        barcodeScanner = BarcodeScanning.getClient(options);
        this.scannedDataListener = scannedDataListener;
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
    protected void onSuccess(List<Barcode> barcodes, GraphicOverlay graphicOverlay) {
        // The overlay is cleared and the scan-area frame added again on every result, so the frame
        // stays visible even when nothing matches.
        graphicOverlay.clearGraphics();
        graphicOverlay.addGraphic(new ScanAreaGraphic(graphicOverlay, scanningMode));

        // take the first barcode with a value that covers the center of the overlay
        Barcode match = null;
        if (! barcodes.isEmpty()) {
            for (Barcode barcode : barcodes) {
                if (barcode == null || barcode.getRawValue() == null || barcode.getRawValue().isEmpty()) {
                    continue;
                }
                // translateRect stretches the box by the view-to-image size ratios from the
                // overlay's last draw. For example, a 480x640 image on a 1080x1920 view scales x
                // by 2.25 and y by 3, so a box spanning x 200–280 and y 300–340 becomes 450–630
                // and 900–1020, which contains the centre (540, 960).
                RectF rect = graphicOverlay.translateRect(barcode.getBoundingBox());
                if (rect.contains(graphicOverlay.getWidth() / 2f, graphicOverlay.getHeight() / 2f)) {
                    match = barcode;
                    break;
                }
            }
        }

        if (match != null) {
            scannedDataListener.onBarcodeScanned(match.getRawValue());
        }
    }

    @Override
    protected void onFailure(Exception e) {
        Log.e(TAG, "Barcode detection failed " + e);
    }
}
