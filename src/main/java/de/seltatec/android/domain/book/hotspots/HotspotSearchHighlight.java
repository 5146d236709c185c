package de.seltatec.android.domain.book.hotspots;

import java.io.Serializable;

import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Node;

/**
 * Marks a hit of the in-book text search on a page; it has no definition in the page XML (the
 * reader sets its position from the search result) and does not react to clicks.
 */
public class HotspotSearchHighlight extends Hotspot implements Serializable {

    public HotspotSearchHighlight(final Node hotspotDefinition, final int pageNumber, final int index) throws XPathExpressionException {
        super(hotspotDefinition, pageNumber, index);
    }

    @Override
    public String getStatisticCategory() {
        // Both statistic values are empty strings, never null, because this hotspot has no content
        // of its own to name.
        return "";
    }

    @Override
    public String getStatisticLabel() {
        return "";
    }
}
