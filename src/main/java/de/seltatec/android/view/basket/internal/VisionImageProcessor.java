package de.seltatec.android.view.basket.internal;

import androidx.camera.core.ImageProxy;

import com.google.mlkit.common.MlKitException;

/** Processes the camera frames of the scanner's image analysis. */
public interface VisionImageProcessor {

    /** Detects in one frame and draws the result on the overlay; the frame is closed when done. */
    void processImageProxy(ImageProxy image, GraphicOverlay graphicOverlay) throws MlKitException;

    /** Stops processing; later frames are closed unprocessed. */
    void stop();
}
