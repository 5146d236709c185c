package de.seltatec.android.basket;

import de.seltatec.android.domain.basket.Product;

import java.util.List;

import org.json.JSONObject;

/**
 * Looks products up, shows them and keeps the basket; created from the settings' BasketProvider
 * class with its Parameters.
 */
public abstract class BasketProvider
{
    protected JSONObject				config;
    protected ProductSearchListener		listener;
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
}
