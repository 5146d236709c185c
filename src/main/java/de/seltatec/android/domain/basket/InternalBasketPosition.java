package de.seltatec.android.domain.basket;

import io.realm.RealmObject;

/**
 * Realm model for a basket line: a stored copy of the product and its amount (a new line holds one).
 */
public class InternalBasketPosition extends RealmObject {

    /**
     * Defaults to 1, so a line created without setAmount already counts one unit.
     */
    private int amount = 1;
    private Product product;

    public int getAmount() {
        return amount;
    }

    public void setAmount(final int amount) {
        this.amount = amount;
    }

    public Product getProduct() {
        return product;
    }

    public void setProduct(final Product product) {
        this.product = product;
    }
}
