/*
 * Runnable posted to the main thread after a failed product query; it gives the listener the
 * current product cache, which may be empty.
 */
package de.seltatec.android.store;

class FailureNotifier implements Runnable {

    final ProductDetailsCallback callback;

    FailureNotifier(ProductDetailsCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        callback.listener.onProductDataUpdated(DefaultStoreProvider.getSkuDetails(callback.storeProvider));
    }
}
