/*
 * Abstract base for product providers: a subclass implements search, display and basket actions,
 * while this class keeps the JSON Parameters passed to setParameters and derives the basket type
 * and the product list switch from them. setParameters must run before getBasketType reflects the
 * settings and before isProductListEnabled, which reads config directly. Search results and user
 * actions go back to the caller through a ProductSearchListener.
 */
package de.seltatec.android.basket;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import de.seltatec.android.domain.basket.Product;

import java.util.List;

import org.json.JSONObject;

/**
 * Looks products up, shows them and keeps the basket; created from the settings' BasketProvider
 * class with its Parameters.
 */
public abstract class BasketProvider
{
    /**
     * Null until setParameters runs; isProductListEnabled dereferences it, so calling that method
     * earlier throws a NullPointerException.
     */
    protected JSONObject				config;
    /**
     * Not assigned anywhere in this class; subclasses set and use it.
     */
    protected ProductSearchListener		listener;
    /**
     * Stays BASKET if setParameters is never called.
     */
    protected BasketType				basketType = BasketType.BASKET;

    public enum BasketType
    {
        BASKET, NOTEPAD, PRODUCT_DETAIL
    }

    public enum ProductStatusType
    {
        ERROR, DONE
    }

    public interface ProductSearchListener
    {
        void onSearchResults(List<Product> products, String query);

        void onSearchError();

        void onProductOrdered(Product product);

        void onProductFullView(Product product);

        void onSearchFinished();
    }

    /**
     * The basket type is read from the Parameters' "BasketType" (an enum name), BASKET by default.
     */
    public void setParameters(JSONObject config)
    {
        this.config = config;
        // valueOf needs the exact constant name, so "NOTEPAD" works but "notepad" or any unknown
        // text throws IllegalArgumentException. A missing key falls back to "BASKET".
        this.basketType = BasketType.valueOf(config.optString("BasketType", BasketType.BASKET.name()));
    }

    public JSONObject getConfiguration()
    {
        return config;
    }

    public BasketType getBasketType()
    {
        return basketType;
    }

    /**
     * Whether several products found for a hotspot are offered as a list ("ProductListEnabled",
     * on by default).
     */
    public boolean isProductListEnabled()
    {
        return config.optBoolean("ProductListEnabled", true);
    }

    public abstract void addToBasket(Product product);

    public abstract void searchOnline(String query, Context context, ProductSearchListener productSearchListener);

    public abstract void startProductSearch(Activity activity, String scannedValue, boolean noSearchResults, ProductSearchListener searchListener);

    public abstract void showProductList(Activity activity, View parent, List<Product> products);

    public abstract void showProductDetail(Activity activity, View parent, Product product, boolean wholeList, boolean enableFullView, boolean enableRelatedBooks);

    public abstract void showProductDetailWithListener(Activity activity, View parent, Product product, boolean wholeList, boolean enableFullView, boolean enableRelatedBooks, ProductSearchListener listener);

    public abstract void showStatusPopup(Activity activity, View parent, String title, String description, String image, ProductStatusType statusType);

    public abstract void openProductUrl(Activity context, Product product);

    public abstract boolean isInternalBasketSupported();

    public abstract boolean isProductGroupSearchEnabled();
}
