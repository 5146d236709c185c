/*
 * Receives the asynchronous result of a product-details query started by fetchProductData. On an
 * OK, non-empty result it stores each returned ProductDetails in the provider's shared cache,
 * keyed by product id, and posts a SuccessNotifier to the main looper. Otherwise it logs and posts
 * a FailureNotifier. Both notifiers pass the whole cache, so listeners also see products from
 * earlier fetches.
 */
package de.seltatec.android.store;

import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;

import java.util.List;

class ProductDetailsCallback implements ProductDetailsResponseListener {

    final DefaultStoreProvider storeProvider;
    final String productId;
    final StoreProvider.ProductDataUpdateListener listener;

    ProductDetailsCallback(DefaultStoreProvider storeProvider, String productId, StoreProvider.ProductDataUpdateListener listener) {
        this.storeProvider = storeProvider;
        this.productId = productId;
        this.listener = listener;
    }

    @Override
    public void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> skuDetailsList) {
        Log.d(DefaultStoreProvider.getTag(), "-----> in fetchProductDataUpdate, onProductDetailsResponse");
        // An OK result with an empty or null list is treated like an error code and goes to the
        // failure path.
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK &&
                skuDetailsList != null && !skuDetailsList.isEmpty()) {
            Log.d(DefaultStoreProvider.getTag(), "-----> in fetchProductDataUpdate, onProductDetailsResponse OK");
            for (ProductDetails skuDetails : skuDetailsList) {
                String sku = skuDetails.getProductId();
                Log.d(DefaultStoreProvider.getTag(), "-----> found inapp purchase with sku: " + sku + " and title: " + skuDetails.getTitle());
                // A new entry replaces earlier details stored under the same product id.
                DefaultStoreProvider.getSkuDetails(storeProvider).put(sku, skuDetails);
            }

            // Without a listener the cache is still updated, but nothing is notified.
            if (listener == null) {
                return;
            }

            Log.d(DefaultStoreProvider.getTag(), "-----> in fetchProductDataUpdate, onSkuDetailsResponse OK, calling productDataUpdateListener");
            DefaultStoreProvider.getHandler().post(new SuccessNotifier(this));
        } else {
            Log.e(DefaultStoreProvider.getTag(), "----> could not retrieve sku details for id " + productId + ", debug message: " + billingResult.getDebugMessage());

            if (listener == null) {
                return;
            }

            DefaultStoreProvider.getHandler().post(new FailureNotifier(this));
        }
    }
}
