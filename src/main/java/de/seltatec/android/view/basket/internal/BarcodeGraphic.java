/*
 * Draws a detected barcode's bounding box as a rectangle on an overlay canvas. It converts each
 * edge of the box from image coordinates to view coordinates through the inherited translate
 * methods.
 */
package de.seltatec.android.view.basket.internal;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import com.google.mlkit.vision.barcode.common.Barcode;

/**
 * Graphic instance for rendering the bounding box of a barcode within an associated graphic
 * overlay view.
 */
public class BarcodeGraphic extends GraphicOverlay.Graphic {

    private Paint paint;
    private Barcode barcode;

    @Override
    public void draw(Canvas canvas) {
        // A barcode must be assigned before drawing. Otherwise draw fails at once with an
        // exception rather than reading a box that is not there.
        if (barcode == null) {
            throw new IllegalStateException("Attempting to draw a null barcode.");
        }

        RectF rect = new RectF(barcode.getBoundingBox());
        rect.left = translateX(rect.left);
        rect.top = translateY(rect.top);
        rect.right = translateX(rect.right);
        rect.bottom = translateY(rect.bottom);
        canvas.drawRect(rect, paint);
    }

    protected BarcodeGraphic() { super(null); }
}
