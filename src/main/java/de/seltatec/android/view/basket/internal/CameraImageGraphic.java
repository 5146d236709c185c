package de.seltatec.android.view.basket.internal;

import android.graphics.Bitmap;
import android.graphics.Canvas;

/** Draws a camera image bitmap on the overlay using its transformation matrix. */
public class CameraImageGraphic extends GraphicOverlay.Graphic {

    private final Bitmap bitmap;

    public CameraImageGraphic(GraphicOverlay overlay, Bitmap bitmap) {
        super(overlay);
        this.bitmap = bitmap;
    }

    /**
     * Uses the overlay's shared matrix, so the bitmap gets the same scale, crop offset and
     * mirroring as the overlay transform.
     */
    @Override
    public void draw(Canvas canvas) {
        canvas.drawBitmap(bitmap, getTransformationMatrix(), null);
    }
}
