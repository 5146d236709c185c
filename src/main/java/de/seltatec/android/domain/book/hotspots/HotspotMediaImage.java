/*
 * Hotspot that shows a media image whose path is the text of the first file entry. It reports an
 * empty statistic category and label, and it uses the generic external-link icon by default.
 */
package de.seltatec.android.domain.book.hotspots;

import de.diefachwelt.kiosk.R;

import java.io.Serializable;

import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Node;

public class HotspotMediaImage extends Hotspot implements Serializable, Cloneable {

    @Override
    public HotspotMediaImage clone() {
        try {
            return (HotspotMediaImage) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new RuntimeException(e);
        }
    }

    private String mediaPath;

    public HotspotMediaImage(final Node hotspotDefinition, final int pageNumber, final int index) throws XPathExpressionException {
        super(hotspotDefinition, pageNumber, index);
        // Clears any tooltip text the base constructor read, so this type never carries tooltip
        // text from the definition.
        this.tooltipText = "";
        // The path is the raw text content of files/file[1], not a name attribute.
        final Object mediaPathNode = this.xPath.evaluate("files/file[1]", hotspotDefinition, XPathConstants.NODE);
        this.mediaPath = ((Node) mediaPathNode).getTextContent();
    }

    @Override
    public Integer getIcon() {
        if (this.icon != null) {
            return this.icon;
        }
        return R.drawable.icon_hotspot_link_external;
    }

    public String getMediaPath() {
        return this.mediaPath;
    }

    @Override
    public String getStatisticCategory() {
        return "";
    }

    @Override
    public String getStatisticLabel() {
        return "";
    }

    public void setMediaPath(final String mediaPath) {
        this.mediaPath = mediaPath;
    }
}
