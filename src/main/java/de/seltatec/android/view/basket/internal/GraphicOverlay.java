package de.seltatec.android.view.basket.internal;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * A view which renders a series of custom graphics to be overlaid on top of an associated preview.
 * Graphics can be added and cleared, triggering the appropriate drawing and invalidation within
 * the view.
 *
 * <p>Supports scaling and mirroring of the graphics relative to the source image size.
 *
 * <p>Associated {@link Graphic} items should use the following methods to convert to view
 * coordinates for the graphics that are drawn:
 *
 * <ol>
 *   <li>{@link Graphic#scaleValue(float)} adjusts the size of the supplied value from the image
 *       scale to the view scale.
 *   <li>{@link Graphic#translateX(float)} and {@link Graphic#translateY(float)} adjust the
 *       coordinate from the image's coordinate system to the view coordinate system.
 * </ol>
 */
public class GraphicOverlay extends View {

    /**
     * Guards the graphics list and the image source fields. Changes use postInvalidate, so callers
     * need not be on the UI thread.
     */
    private final Object lock = new Object();
    private final List<Graphic> graphics = new ArrayList<>();
    // Matrix for transforming from image coordinates to overlay view coordinates.
    private final Matrix transformationMatrix = new Matrix();

    /**
     * Zero until setImageSourceInfo is called. While either is zero, no matrix or scale factors
     * are computed.
     */
    private int imageWidth;
    private int imageHeight;
    // The factor of overlay View size to image size.
    private float scale = 1.0f;
    // The number of pixels the image is offset from the overlay View's origin.
    private float offsetX;
    private float offsetY;
    // Whether the image is flipped.
    private boolean flipped;

    // Whether the transformation matrix has to be recalculated before the next draw.
    private boolean transformationDirty = true;
    // Plain scale factors from image size to view size, used by translateX/translateY.
    private float widthScale = 1.0f;
    private float heightScale = 1.0f;

    /**
     * Base class for a custom graphics object to be rendered within the graphic overlay. Subclass
     * this and implement the {@link Graphic#draw(Canvas)} method to define the graphics element. Add instances to the overlay using
     * {@link GraphicOverlay#addGraphic}.
     */
    public abstract static class Graphic {

        private GraphicOverlay overlay;

        public Graphic(GraphicOverlay overlay) {
            this.overlay = overlay;
        }

        /** Draw the graphic on the supplied canvas. */
        public abstract void draw(Canvas canvas);

        /** Adjusts the supplied value from the image scale to the view scale. */
        public float scaleValue(float value) {
            return value * GraphicOverlay.getScale(overlay);
        }

        /**
         * Adjusts the x coordinate from the image's coordinate system to the view coordinate system.
         */
        public float translateX(float x) {
            // When flipped, x is mirrored across the view width after removing the crop offset.
            // Example: width 1000, scale 2, offsetX 100, x 100 gives 100 unflipped and 900
            // flipped.
            if (GraphicOverlay.isFlipped(overlay)) {
                return overlay.getWidth() - (scaleValue(x) - GraphicOverlay.getOffsetX(overlay));
            } else {
                return scaleValue(x) - getOffsetX(overlay);
            }
        }

        /**
         * Adjusts the y coordinate from the image's coordinate system to the view coordinate system.
         */
        public float translateY(float y) {
            // y is never mirrored; only the crop offset applies.
            return scaleValue(y) - getOffsetY(overlay);
        }

        /**
         * Returns the overlay's own matrix object, so callers must not modify it.
         */
        public Matrix getTransformationMatrix() {
            return GraphicOverlay.getTransformationMatrix(overlay);
        }
    }

    static boolean isFlipped(GraphicOverlay overlay) {
        return overlay.flipped;
    }

    static Matrix getTransformationMatrix(GraphicOverlay overlay) {
        return overlay.transformationMatrix;
    }

    static float getScale(GraphicOverlay overlay) {
        return overlay.scale;
    }

    static float getOffsetX(GraphicOverlay overlay) {
        return overlay.offsetX;
    }

    static float getOffsetY(GraphicOverlay overlay) {
        return overlay.offsetY;
    }

    public GraphicOverlay(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Any layout change marks the transform dirty, so a new view size is picked up on the next
        // draw.
        addOnLayoutChangeListener((view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> onLayoutChange(view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom));
    }

    private void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        transformationDirty = true;
    }

    /** Removes all graphics from the overlay. */
    public void clearGraphics() {
        synchronized (lock) {
            graphics.clear();
        }
        postInvalidate();
    }

    /** Adds a graphic to the overlay. */
    public void addGraphic(Graphic graphic) {
        synchronized (lock) {
            graphics.add(graphic);
        }
    }

    /**
     * Sets the source information of the image being processed by detectors, including size and
     * whether it is flipped, which informs how to transform image coordinates later.
     *
     * @param imageWidth the width of the processed image
     * @param imageHeight the height of the processed image
     * @param flipped whether the image is flipped
     */
    public void setImageSourceInfo(int imageWidth, int imageHeight, boolean flipped) {
        // Zero passes these checks. A zero size leaves the matrix and scale factors at their old
        // values until a positive size arrives.
        if (imageWidth < 0) {
            throw new IllegalStateException("image width must be positive");
        }
        if (imageHeight < 0) {
            throw new IllegalStateException("image height must be positive");
        }
        synchronized (lock) {
            this.imageWidth = imageWidth;
            this.imageHeight = imageHeight;
            this.flipped = flipped;
            transformationDirty = true; // Re-calculates transformation matrix.
        }
        postInvalidate();
    }

    public int getImageWidth() {
        return imageWidth;
    }

    public int getImageHeight() {
        return imageHeight;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // The matrix update and the drawing share the lock, so a concurrent setImageSourceInfo
        // cannot change the size mid-draw.
        synchronized (lock) {
            updateTransformationMatrix();

            // Recomputed on every draw; the factors keep their last values, initially 1, while no
            // image size is known. Example: view 1080x1920 and image 480x640 give 2.25 and 3.0.
            if (imageWidth > 0 && imageHeight > 0) {
                widthScale = getWidth() / (float) imageWidth;
                heightScale = getHeight() / (float) imageHeight;
            }

            for (Graphic graphic : graphics) {
                graphic.draw(canvas);
            }
        }
    }

    /**
     * Center-crop fit: scales the image uniformly to fill the view and centers it, cropping the
     * overflowing axis. Example: view 1080x1920 (ratio 0.5625) and image 480x640 (ratio 0.75) give
     * scale 1920/640 = 3.0 and offsetX (1440 - 1080)/2 = 180.
     */
    private void updateTransformationMatrix() {
        if (!transformationDirty) {
            return;
        }
        // The dirty flag stays set, so the matrix is built as soon as a size arrives.
        if (imageWidth <= 0 || imageHeight <= 0) {
            return;
        }

        float viewAspectRatio = (float)getWidth()/getHeight();
        float imageAspectRatio = (float) imageWidth / imageHeight;
        offsetX = 0;
        offsetY = 0;
        if (viewAspectRatio > imageAspectRatio) {
            // The image needs to be vertically cropped to be displayed in this view.
            scale = getWidth() / (float) imageWidth;
            offsetY = (getWidth() / imageAspectRatio - getHeight()) / 2;
        } else {
            // The image needs to be horizontally cropped to be displayed in this view.
            scale = getHeight() / (float) imageHeight;
            offsetX = (getHeight() * imageAspectRatio - getWidth()) / 2;
        }

        transformationMatrix.reset();
        transformationMatrix.setScale(scale, scale);
        // Order matters: scale first, then shift by the crop offset, which is in view pixels.
        transformationMatrix.postTranslate(-offsetX, -offsetY);

        if (flipped) {
            // Mirrors around the view center after cropping, matching the flipped branch of
            // Graphic.translateX.
            transformationMatrix.postScale(-1f, 1f, getWidth() / 2f, getHeight() / 2f);
        }


        transformationDirty = false;
    }

    /**
     * Plain per-axis scaling, without crop offset or mirroring. Results differ from
     * Graphic.translateX whenever the aspect ratios differ or the image is flipped.
     */
    public float translateX(float x) {
        return x * widthScale;
    }

    public float translateY(float y) {
        return y * heightScale;
    }

    /**
     * Used by BarcodeScannerProcessor for the center hit test.
     */
    public RectF translateRect(Rect rect) {
        return new RectF(
                translateX(rect.left),
                translateY(rect.top),
                translateX(rect.right),
                translateY(rect.bottom));
    }

}
