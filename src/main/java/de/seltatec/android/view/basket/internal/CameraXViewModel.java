/*
 * Supplies the CameraX process camera provider as LiveData held in a ViewModel, which keeps it
 * across configuration changes. The first getCameraProvider call starts the asynchronous lookup,
 * and later calls return the same LiveData.
 */
package de.seltatec.android.view.basket.internal;

import android.app.Application;
import android.util.Log;

import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import java.util.concurrent.ExecutionException;

import com.google.common.util.concurrent.ListenableFuture;

public final class CameraXViewModel extends AndroidViewModel {

    private MutableLiveData<ProcessCameraProvider> cameraProvider;

    public CameraXViewModel(Application application) {
        super(application);
    }

    private void handleProviderFuture(ListenableFuture<ProcessCameraProvider> providerFuture) {
        try {
            // The listener runs on the main executor once the future has finished, so get()
            // returns without waiting and setValue runs on the main thread as it requires. On
            // failure the LiveData stays without a value.
            cameraProvider.setValue(providerFuture.get());
        } catch (ExecutionException | InterruptedException exception) {
            Log.e("CameraXViewModel", "Unhandled exception", exception);
        }
    }

    public LiveData<ProcessCameraProvider> getCameraProvider() {
        if (cameraProvider == null) {
            cameraProvider = new MutableLiveData<>();
            final ListenableFuture<ProcessCameraProvider> providerFuture = ProcessCameraProvider.getInstance(getApplication());
            providerFuture.addListener(() -> handleProviderFuture(providerFuture), ContextCompat.getMainExecutor(getApplication()));
        }
        return cameraProvider;
    }
}
