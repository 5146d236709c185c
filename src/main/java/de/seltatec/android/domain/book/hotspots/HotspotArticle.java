/*
 * Hotspot that points to a chapter location in an EPUB and carries an optional headline as its
 * title. Statistics report it under "Artikel", labelled by that location.
 */
package de.seltatec.android.domain.book.hotspots;

import de.diefachwelt.kiosk.R;

import java.io.Serializable;

import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Node;

public class HotspotArticle extends Hotspot implements Serializable, Cloneable {

    /**
     * Object.clone makes a shallow copy, so the clone shares the inherited Position and other
     * referenced objects with the original.
     */
    @Override
    public HotspotArticle clone() {
        try {
            return (HotspotArticle) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new RuntimeException(e);
        }
    }

    private String title;
    private String epubLocation;

    public HotspotArticle(final Node hotspotDefinition, final int pageNumber, final int index) throws XPathExpressionException {
        super(hotspotDefinition, pageNumber, index);
        // The headline text is taken as is, not whitespace-normalized like the tooltips, and is
        // empty when the element is absent. The chapter attribute is then read unconditionally
        // into epubLocation.
        final Object titleNode = this.xPath.evaluate("headline[1]", hotspotDefinition, XPathConstants.NODE);
        this.title = (titleNode != null) ? ((Node) titleNode).getTextContent() : "";
        this.epubLocation = hotspotDefinition.getAttributes().getNamedItem("chapter").getNodeValue();
    }

    public String getEpubLocation() {
        return this.epubLocation;
    }

    @Override
    public Integer getIcon() {
        if (this.icon != null) {
            return this.icon;
        }
        return R.drawable.icon_hotspot_article;
    }

    @Override
    public String getStatisticCategory() {
        return "Artikel";
    }

    @Override
    public String getStatisticLabel() {
        // The label is the raw chapter attribute value.
        return this.epubLocation;
    }

    public String getTitle() {
        return this.title;
    }

    public void setEpubLocation(final String epubLocation) {
        this.epubLocation = epubLocation;
    }

    public void setTitle(final String title) {
        this.title = title;
    }
}
