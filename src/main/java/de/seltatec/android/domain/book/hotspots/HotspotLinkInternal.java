/*
 * Hotspot that jumps to another page of the same book; the target page number comes from the page
 * attribute and appears in the statistic label.
 */
package de.seltatec.android.domain.book.hotspots;

import de.diefachwelt.kiosk.R;

import java.io.Serializable;

import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Node;

public class HotspotLinkInternal extends Hotspot implements Serializable, Cloneable {

    @Override
    public HotspotLinkInternal clone() {
        try {
            return (HotspotLinkInternal) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Boxed so that setTargetPageNumber can clear it; getStatisticLabel then reports page 0.
     */
    private Integer targetPageNumber;

    public HotspotLinkInternal(final Node hotspotDefinition, final int pageNumber, final int index) throws XPathExpressionException {
        super(hotspotDefinition, pageNumber, index);
        // Integer.valueOf throws NumberFormatException when the page attribute is not a whole
        // number.
        this.targetPageNumber = Integer.valueOf(hotspotDefinition.getAttributes().getNamedItem("page").getNodeValue());
    }

    @Override
    public Integer getIcon() {
        if (this.icon != null) {
            return this.icon;
        }
        return R.drawable.icon_hotspot_link_internal;
    }

    @Override
    public String getStatisticCategory() {
        return "Sprung zu anderer Seite";
    }

    @Override
    public String getStatisticLabel() {
        // A null target prints as 0, and page 12 gives "Zielseite: 12".
        return "Zielseite: " + ((this.targetPageNumber != null) ? this.targetPageNumber.intValue() : 0);
    }

    public Integer getTargetPageNumber() {
        return this.targetPageNumber;
    }

    public void setTargetPageNumber(final Integer targetPageNumber) {
        this.targetPageNumber = targetPageNumber;
    }
}
