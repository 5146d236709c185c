/*
 * Three helpers used by the scanner tests through static import. frame draws a code with ZXing
 * onto a grey-level Y plane and wraps it, with neutral chroma planes, in the FramePlane,
 * FrameImage and FrameProxy types, which only hand back fixed values. analyze builds a
 * BarcodeScannerProcessor for the fragment's current scanning mode, processes that one frame on
 * the fragment's overlay and stops the processor. waitFor then idles the main looper in short
 * steps until the expected result shows or a deadline passes.
 */
package de.seltatec.android.view.basket.internal;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.media.Image;

import androidx.camera.core.ImageInfo;
import androidx.camera.core.ImageProxy;
import androidx.camera.core.impl.TagBundle;
import androidx.camera.core.impl.utils.ExifData;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;

import de.diefachwelt.kiosk.R;

import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * The camera's part, which this host lacks: a YUV_420_888 frame showing a printed code (drawn by
 * ZXing's writer), handed to the scanner as its image analysis would. CameraX finds no camera
 * here, so nothing binds the analysis use case; this does what bindAnalysisUseCase and
 * analyzeImage do for one frame.
 */
public final class ScannerFrames {

    /**
     * The class only offers static helpers.
     */
    private ScannerFrames() {
    }

    /**
     * The frame is 640x480, and the code is asked for at 576x384, which is 9/10 of the width and
     * 8/10 of the height.
     */
    public static ImageProxy frame(BarcodeFormat format, String code) throws Exception {
        int width = 640, height = 480;
        BitMatrix bars = new MultiFormatWriter().encode(code, format, width * 9 / 10, height * 8 / 10);
        byte[] y = new byte[width * height];
        // The background is light and code modules are drawn dark, giving the decoder strong
        // contrast on the luma plane.
        Arrays.fill(y, (byte) 235);
        // The matrix is centred: if it came back at exactly 576x384, then left is 32 and top is
        // 48.
        int left = (width - bars.getWidth()) / 2, top = (height - bars.getHeight()) / 2;
        for (int row = 0; row < bars.getHeight(); row++) {
            for (int col = 0; col < bars.getWidth(); col++) {
                if (bars.get(col, row)) {
                    // Row-major indexing: module (0,0) then lands at 48 * 640 + 32 = 30752.
                    y[(top + row) * width + left + col] = 20;
                }
            }
        }
        // 4:2:0 halves both dimensions, so each chroma plane is 320x240 = 76800 bytes. A value of
        // 128 means no colour.
        byte[] chroma = new byte[width * height / 4];
        Arrays.fill(chroma, (byte) 128);
        // The U and V planes get separate arrays, so each has its own buffer; row stride 320 and
        // pixel stride 1 make them planar rather than interleaved.
        return new FrameProxy(new FrameImage(width, height, new FramePlane(y, width, 1),
                new FramePlane(chroma, width / 2, 1), new FramePlane(chroma.clone(), width / 2, 1)));
    }

    /** Hands the frame to the scanner fragment's barcode processing in its current mode. */
    public static void analyze(ProductSearchFragment fragment, ImageProxy frame) throws Exception {
        GraphicOverlay overlay = fragment.getView().findViewById(R.id.graphic_overlay);
        // The overlay maps coordinates from the frame's size, unflipped.
        overlay.setImageSourceInfo(frame.getWidth(), frame.getHeight(), false);
        // Under Robolectric the overlay may have a zero size, and createBitmap rejects a zero
        // width or height, so each side is at least 1.
        overlay.draw(new Canvas(Bitmap.createBitmap(Math.max(1, overlay.getWidth()), Math.max(1, overlay.getHeight()), Bitmap.Config.ARGB_8888)));
        // scanningMode is private, so reflection reads it; this makes the processor use the mode
        // chosen through the scanner's options.
        Field mode = ProductSearchFragment.class.getDeclaredField("scanningMode");
        mode.setAccessible(true);
        BarcodeScannerProcessor processor = new BarcodeScannerProcessor(fragment.getContext(), fragment, (BarcodeScannerProcessor.ScanningMode) mode.get(fragment));
        processor.processImageProxy(frame, overlay);
        // A fresh processor is used per frame and stopped afterwards, so no state carries over
        // between frames.
        processor.stop();
    }

    /** Lets the main looper run until the condition holds (server answers arrive on it). */
    public static void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
        // The deadline is 15 seconds. Each round idles the main looper for 20 ms and then sleeps
        // 20 ms before checking again, which gives background answers time to post to the looper.
        for (long end = System.currentTimeMillis() + 15000; !condition.getAsBoolean(); Thread.sleep(20)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            org.robolectric.shadows.ShadowLooper.idleMainLooper(20, java.util.concurrent.TimeUnit.MILLISECONDS);
        }
    }

    /**
     * getBuffer returns the same ByteBuffer on every call, so a reader that moves its position
     * affects later reads of the plane.
     */
    static final class FramePlane extends Image.Plane {
        private final ByteBuffer buffer;
        private final int rowStride;
        private final int pixelStride;

        FramePlane(byte[] data, int rowStride, int pixelStride) {
            this.buffer = ByteBuffer.wrap(data);
            this.rowStride = rowStride;
            this.pixelStride = pixelStride;
        }

        @Override public int getRowStride() { return rowStride; }
        @Override public int getPixelStride() { return pixelStride; }
        @Override public ByteBuffer getBuffer() { return buffer; }
    }

    /**
     * The format is always YUV_420_888, timestamp and transform are zero, and close does nothing.
     */
    static final class FrameImage extends Image {
        private final int width;
        private final int height;
        private final Plane[] planes;

        FrameImage(int width, int height, Plane... planes) {
            this.width = width;
            this.height = height;
            this.planes = planes;
        }

        @Override public int getFormat() { return ImageFormat.YUV_420_888; }
        @Override public int getWidth() { return width; }
        @Override public int getHeight() { return height; }
        @Override public long getTimestamp() { return 0; }
        @Override public int getTransform() { return 0; }
        @Override public int getScalingMode() { return 0; }
        @Override public Plane[] getPlanes() { return planes; }
        @Override public void close() { }
    }

    /**
     * Only the wrapped Image carries the planes; a caller asking this proxy for plane proxies gets
     * UnsupportedOperationException.
     */
    static final class FrameProxy implements ImageProxy {
        private final Image image;
        boolean closed;

        FrameProxy(Image image) {
            this.image = image;
        }

        @Override public void close() { closed = true; }
        /**
         * The crop always covers the whole frame, and setCropRect ignores what it is given.
         */
        @Override public Rect getCropRect() { return new Rect(0, 0, image.getWidth(), image.getHeight()); }
        @Override public void setCropRect(Rect rect) { }
        @Override public int getFormat() { return image.getFormat(); }
        @Override public int getHeight() { return image.getHeight(); }
        @Override public int getWidth() { return image.getWidth(); }
        @Override public PlaneProxy[] getPlanes() { throw new UnsupportedOperationException(); }
        @Override public Image getImage() { return image; }
        /**
         * Zero rotation means the frame is processed upright, with no tags and no EXIF data.
         */
        @Override public ImageInfo getImageInfo() {
            return new ImageInfo() {
                @Override public TagBundle getTagBundle() { return TagBundle.emptyBundle(); }
                @Override public long getTimestamp() { return 0; }
                @Override public int getRotationDegrees() { return 0; }
                @Override public void populateExifData(ExifData.Builder builder) { }
            };
        }
    }
}
