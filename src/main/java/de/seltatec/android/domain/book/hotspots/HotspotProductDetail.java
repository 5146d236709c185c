/*
 * Deprecated hotspot that holds a Product created empty in its constructor and reads nothing
 * beyond the base attributes. Both statistic methods return null, and getIcon is inherited, so it
 * shows the generic base default.
 */
package de.seltatec.android.domain.book.hotspots;

import de.seltatec.android.model.product.Product;

import java.io.Serializable;

import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Node;

@Deprecated
public class HotspotProductDetail extends Hotspot implements Serializable, Cloneable {

    @Override
    public HotspotProductDetail clone() {
        try {
            return (HotspotProductDetail) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new RuntimeException(e);
        }
    }

    private Product product;

    public HotspotProductDetail(final Node hotspotDefinition, final int pageNumber, final int index) throws XPathExpressionException {
        super(hotspotDefinition, pageNumber, index);
        this.product = new Product();
    }

    public Product getProduct() {
        return this.product;
    }

    @Override
    public String getStatisticCategory() {
        // Callers that log statistics get null here, not an empty string.
        return null;
    }

    @Override
    public String getStatisticLabel() {
        return null;
    }

    public void setProduct(final Product product) {
        this.product = product;
    }
}
