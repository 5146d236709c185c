/*
 * getClient turns the options' format bits into ZXing formats through the FORMATS table, where 0
 * means all. process queues each image on one daemon thread and completes the Task from there, and
 * once close has run, later calls fail at once with IllegalStateException. detect reads the Y
 * plane, decodes every code, then works out each code's box, growing the box of a 1D code row by
 * row, and turns it upright.
 */
package com.google.mlkit.vision.barcode;

import android.graphics.Rect;
import android.media.Image;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.mlkit.vision.common.InputImage;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.ResultPoint;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.multi.GenericMultipleBarcodeReader;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for ML Kit's BarcodeScanning (com.google.mlkit:barcode-scanning), whose detector is an
 * Android-only native library. This one hands each frame on to ZXing: the luminance (Y) plane of
 * the camera image is decoded on a background thread, every code found becomes a Barcode with
 * its raw value and its box in the upright image, and the Task completes with the list (empty
 * when nothing is found), as ML Kit's does.
 */
public class BarcodeScanning {

    private BarcodeScanning() {
    }

    public static BarcodeScanner getClient(BarcodeScannerOptions options) {
        return new ZxingBarcodeScanner(options.getFormats());
    }

    private static final int[][] FORMATS = {
            {Barcode.FORMAT_CODE_128, BarcodeFormat.CODE_128.ordinal()},
            {Barcode.FORMAT_CODE_39, BarcodeFormat.CODE_39.ordinal()},
            {Barcode.FORMAT_CODE_93, BarcodeFormat.CODE_93.ordinal()},
            {Barcode.FORMAT_CODABAR, BarcodeFormat.CODABAR.ordinal()},
            {Barcode.FORMAT_DATA_MATRIX, BarcodeFormat.DATA_MATRIX.ordinal()},
            {Barcode.FORMAT_EAN_13, BarcodeFormat.EAN_13.ordinal()},
            {Barcode.FORMAT_EAN_8, BarcodeFormat.EAN_8.ordinal()},
            {Barcode.FORMAT_ITF, BarcodeFormat.ITF.ordinal()},
            {Barcode.FORMAT_QR_CODE, BarcodeFormat.QR_CODE.ordinal()},
            {Barcode.FORMAT_UPC_A, BarcodeFormat.UPC_A.ordinal()},
            {Barcode.FORMAT_UPC_E, BarcodeFormat.UPC_E.ordinal()},
            {Barcode.FORMAT_PDF417, BarcodeFormat.PDF_417.ordinal()},
            {Barcode.FORMAT_AZTEC, BarcodeFormat.AZTEC.ordinal()},
    };

    private static final class ZxingBarcodeScanner implements BarcodeScanner {

        private final Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        private final ExecutorService executor = Executors.newSingleThreadExecutor(runnable -> {
            Thread thread = new Thread(runnable, "barcode-scanning");
            thread.setDaemon(true);
            return thread;
        });

        ZxingBarcodeScanner(int formats) {
            Set<BarcodeFormat> zxingFormats = EnumSet.noneOf(BarcodeFormat.class);
            for (int[] f : FORMATS) {
                if (formats == Barcode.FORMAT_ALL_FORMATS || (formats & f[0]) != 0) {
                    zxingFormats.add(BarcodeFormat.values()[f[1]]);
                }
            }
            hints.put(DecodeHintType.POSSIBLE_FORMATS, zxingFormats);
            hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        }

        @Override
        public Task<List<Barcode>> process(InputImage image) {
            TaskCompletionSource<List<Barcode>> source = new TaskCompletionSource<>();
            if (executor.isShutdown()) {
                source.setException(new IllegalStateException("the scanner is closed"));
                return source.getTask();
            }
            executor.execute(() -> {
                try {
                    source.setResult(detect(image));
                } catch (Exception e) {
                    source.setException(e);
                }
            });
            return source.getTask();
        }

        @Override
        public void close() {
            executor.shutdown();
        }

        private List<Barcode> detect(InputImage image) {
            // Only images that carry a media Image are read. Where getMediaImage gives null, the
            // failure ends up as the Task's exception, whereas ML Kit also decodes images built
            // from bitmaps and byte buffers.
            Image frame = image.getMediaImage();
            int width = frame.getWidth();
            int height = frame.getHeight();
            byte[] luminance = luminance(frame.getPlanes()[0], width, height);
            BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(
                    new PlanarYUVLuminanceSource(luminance, width, height, 0, 0, width, height, false)));
            List<Barcode> barcodes = new ArrayList<>();
            Result[] results;
            try {
                results = new GenericMultipleBarcodeReader(new MultiFormatReader()).decodeMultiple(bitmap, hints);
            } catch (NotFoundException e) {
                return barcodes;
            }
            for (Result result : results) {
                Rect box = box(result, luminance, width, height);
                barcodes.add(new Barcode(result.getText(), upright(box, width, height, image.getRotationDegrees())));
            }
            return barcodes;
        }

        /** The Y plane as one byte per pixel, row after row. */
        private static byte[] luminance(Image.Plane plane, int width, int height) {
            ByteBuffer buffer = plane.getBuffer().duplicate();
            int rowStride = plane.getRowStride();
            int pixelStride = plane.getPixelStride();
            byte[] out = new byte[width * height];
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    out[y * width + x] = buffer.get(y * rowStride + x * pixelStride);
                }
            }
            return out;
        }

        /**
         * The code's box in the frame. ZXing gives the finder points of a 2D code (their span
         * widened by the finder patterns' half size) and the two ends of the decoded row of a 1D
         * code; there the box is grown up and down while the rows show the same bars.
         */
        private static Rect box(Result result, byte[] luminance, int width, int height) {
            ResultPoint[] points = result.getResultPoints();
            float minX = Float.MAX_VALUE, minY = Float.MAX_VALUE, maxX = -1, maxY = -1;
            for (ResultPoint p : points) {
                if (p == null) {
                    continue;
                }
                minX = Math.min(minX, p.getX());
                maxX = Math.max(maxX, p.getX());
                minY = Math.min(minY, p.getY());
                maxY = Math.max(maxY, p.getY());
            }
            if (maxX < 0) {
                return new Rect(0, 0, width, height);
            }
            // For 1D codes the box height is estimated here from the pixels, widening from the
            // decoded row while neighbouring rows show at least 90% the same dark and light
            // pattern. ML Kit reports the box that its own detector finds.
            if (points.length > 2) {
                float grow = Math.max(maxX - minX, maxY - minY) / 4f;
                return clip(minX - grow, minY - grow, maxX + grow, maxY + grow, width, height);
            }
            int x0 = Math.max(0, (int) minX), x1 = Math.min(width - 1, (int) maxX);
            int row = Math.min(height - 1, Math.max(0, Math.round((minY + maxY) / 2f)));
            boolean[] bars = bars(luminance, width, row, x0, x1);
            int top = row, bottom = row;
            while (top > 0 && same(bars, bars(luminance, width, top - 1, x0, x1))) {
                top--;
            }
            while (bottom < height - 1 && same(bars, bars(luminance, width, bottom + 1, x0, x1))) {
                bottom++;
            }
            return clip(x0, top, x1 + 1, bottom + 1, width, height);
        }

        private static boolean[] bars(byte[] luminance, int width, int row, int x0, int x1) {
            int min = 255, max = 0;
            for (int x = x0; x <= x1; x++) {
                int v = luminance[row * width + x] & 0xff;
                min = Math.min(min, v);
                max = Math.max(max, v);
            }
            int threshold = (min + max) / 2;
            boolean[] dark = new boolean[x1 - x0 + 1];
            for (int x = x0; x <= x1; x++) {
                dark[x - x0] = max - min > 32 && (luminance[row * width + x] & 0xff) < threshold;
            }
            return dark;
        }

        private static boolean same(boolean[] a, boolean[] b) {
            int equal = 0;
            for (int i = 0; i < a.length; i++) {
                if (a[i] == b[i]) {
                    equal++;
                }
            }
            return equal >= a.length * 0.9;
        }

        private static Rect clip(float left, float top, float right, float bottom, int width, int height) {
            return new Rect(Math.max(0, Math.round(left)), Math.max(0, Math.round(top)),
                    Math.min(width, Math.round(right)), Math.min(height, Math.round(bottom)));
        }

        /** The box turned with the frame by its rotation (clockwise), as ML Kit reports it. */
        private static Rect upright(Rect r, int width, int height, int rotation) {
            switch (rotation) {
                case 90:
                    return new Rect(height - r.bottom, r.left, height - r.top, r.right);
                case 180:
                    return new Rect(width - r.right, height - r.bottom, width - r.left, height - r.top);
                case 270:
                    return new Rect(r.top, width - r.right, r.bottom, width - r.left);
                default:
                    return r;
            }
        }
    }
}
