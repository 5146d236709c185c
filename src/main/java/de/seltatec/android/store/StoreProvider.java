/*
 * Abstract store contract for the app. It holds a JSON config that is set before use, and declares
 * methods to set up billing, fetch product data, buy, restore purchases and validate
 * subscriptions. Product data reaches callers through ProductDataUpdateListener as a map of
 * product id to details.
 */
package de.seltatec.android.store;

import android.app.Activity;

import com.android.billingclient.api.ProductDetails;

import de.seltatec.android.domain.book.Book;
import de.seltatec.android.model.User;

import java.util.Map;
import java.util.Observable;

import org.json.JSONObject;

public abstract class StoreProvider extends Observable {

    /**
     * Implementations read endpoints and credentials from it, e.g. DefaultStoreProvider reads
     * UrlSubscriptions, Username and Password.
     */
    protected JSONObject config;

    public JSONObject getConfig() {
        return config;
    }

    public void setConfig(JSONObject config) {
        this.config = config;
    }

    public abstract void purchaseProduct(String productId, Activity parentActivity);

    public abstract void fetchProductData(String productId, ProductType productType, ProductDataUpdateListener listener);

    public abstract boolean isEligibleForPurchase(Book book);

    public abstract void initBilling(Activity activity, String publicKey);

    public abstract void restorePurchases();

    public abstract void validateSubscription(User user, String bundleID, String receiptData, Activity activity, Runnable completionHandler);

    public enum ProductType {
        DEFAULT,
        SUBSCRIPTION
    }

    /**
     * Interface definition for a callback to be invoked when a product data has been updated.
     */
    public interface ProductDataUpdateListener {
        void onProductDataUpdated(Map<String, ProductDetails> skuDetailsMap);
    }
}
