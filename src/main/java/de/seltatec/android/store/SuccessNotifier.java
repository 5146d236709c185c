/*
 * Runnable posted to the main thread after a successful product query; it gives the listener the
 * full product cache, including the new entries.
 */
package de.seltatec.android.store;

class SuccessNotifier implements Runnable {

    final ProductDetailsCallback callback;

    SuccessNotifier(ProductDetailsCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        callback.listener.onProductDataUpdated(DefaultStoreProvider.getSkuDetails(callback.storeProvider));
    }
}
