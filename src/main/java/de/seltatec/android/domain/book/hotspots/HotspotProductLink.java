/*
 * External-link hotspot parsed exactly as HotspotLinkExternal, but reported under the
 * "Produktlink" statistic category.
 */
package de.seltatec.android.domain.book.hotspots;

import org.w3c.dom.Node;

public class HotspotProductLink extends HotspotLinkExternal {

    @Override
    public HotspotProductLink clone() {
        // Object.clone keeps the runtime class, so the cast holds.
        return (HotspotProductLink) super.clone();
    }

    public HotspotProductLink(Node hotspotDefinition, int pageNumber, int index) throws Exception {
        super(hotspotDefinition, pageNumber, index);
    }

    @Override
    public String getStatisticCategory() {
        return "Produktlink";
    }
}
