/*
 * Draws a white rounded outline centred in the overlay, plus a horizontal line at the overlay's
 * vertical centre. The size is computed from the overlay's current width and height on every draw,
 * so it follows size changes.
 */
package de.seltatec.android.view.basket.internal;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;

/**
 * The aiming frame in the middle of the overlay: wide and low for barcodes, square for QR codes.
 * A code is taken when its box covers the overlay's centre.
 */
public class ScanAreaGraphic extends GraphicOverlay.Graphic {

    private final GraphicOverlay overlay;
    private final BarcodeScannerProcessor.ScanningMode scanningMode;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public ScanAreaGraphic(GraphicOverlay overlay, BarcodeScannerProcessor.ScanningMode scanningMode) {
        super(overlay);
        this.overlay = overlay;
        this.scanningMode = scanningMode;
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.WHITE);
        paint.setStrokeWidth(4f);
    }

    @Override
    public void draw(Canvas canvas) {
        float width = overlay.getWidth();
        float height = overlay.getHeight();
        float frameWidth;
        float frameHeight;
        if (scanningMode == BarcodeScannerProcessor.ScanningMode.QR) {
            // The QR frame is 60% of the shorter side: on a 1080x1920 overlay it is a 648-pixel
            // square.
            frameWidth = Math.min(width, height) * 0.6f;
            frameHeight = frameWidth;
        } else {
            // The barcode frame is 80% of the width and 0.4 of that in height: a 1080-wide overlay
            // gives 864 by 345.6.
            frameWidth = width * 0.8f;
            frameHeight = frameWidth * 0.4f;
        }
        // Centred: in QR mode on 1080x1920, the frame spans 216 to 864 across and 636 to 1284
        // down.
        RectF frame = new RectF((width - frameWidth) / 2f, (height - frameHeight) / 2f, (width + frameWidth) / 2f, (height + frameHeight) / 2f);
        canvas.drawRoundRect(frame, 16f, 16f, paint);
        // The line is inset by the 16-pixel corner radius at each end, so it stays inside the
        // frame's rounded corners.
        canvas.drawLine(frame.left + 16f, height / 2f, frame.right - 16f, height / 2f, paint);
    }
}
