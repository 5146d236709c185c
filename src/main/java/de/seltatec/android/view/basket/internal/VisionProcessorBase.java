package de.seltatec.android.view.basket.internal;

import android.content.Context;

import androidx.camera.core.ImageProxy;
import androidx.core.content.ContextCompat;

import com.google.android.gms.tasks.Task;
import com.google.mlkit.common.MlKitException;
import com.google.mlkit.vision.common.InputImage;

import java.util.concurrent.Executor;

/**
 * Runs a detector on camera frames. One frame is in flight at a time: frames that arrive while
 * one is processed, or after stop, are closed unprocessed. Results are delivered on the main
 * thread, then the overlay is redrawn and the frame closed.
 */
public abstract class VisionProcessorBase<T> implements VisionImageProcessor {

    private final Executor mainExecutor;
    private boolean isShutdown;
    private boolean processing;

    protected VisionProcessorBase(Context context) {
        mainExecutor = ContextCompat.getMainExecutor(context);
    }

    @Override
    public void processImageProxy(ImageProxy image, GraphicOverlay graphicOverlay) throws MlKitException {
        // Closing a dropped frame right away lets the camera deliver the next one.
        if (isShutdown || processing) {
            image.close();
            return;
        }
        // Cleared only in the complete listener, after success or failure handling.
        processing = true;
        detectInImage(InputImage.fromMediaImage(image.getImage(), image.getImageInfo().getRotationDegrees()))
                .addOnSuccessListener(mainExecutor, results -> {
                    onSuccess(results, graphicOverlay);
                    graphicOverlay.postInvalidate();
                })
                .addOnFailureListener(mainExecutor, e -> {
                    // On failure the old graphics are removed so no stale boxes stay on screen.
                    graphicOverlay.clearGraphics();
                    onFailure(e);
                })
                .addOnCompleteListener(mainExecutor, task -> {
                    processing = false;
                    // Closed only after the result is handled, since the InputImage reads the
                    // frame's media image.
                    image.close();
                });
    }

    @Override
    public void stop() {
        // A frame already in flight still finishes and is closed.
        isShutdown = true;
    }

    protected abstract Task<T> detectInImage(InputImage image);

    protected abstract void onSuccess(T results, GraphicOverlay graphicOverlay);

    protected abstract void onFailure(Exception e);
}
