/*
 * Hotspot that opens an info popup with a headline, body text and an optional image, all read from
 * the hotspot element. A missing or empty headline or text becomes an empty string. The image is
 * built only when an image element carries a non-empty src. Statistics report "PopUp", labelled by
 * the headline.
 */
package de.seltatec.android.domain.book.hotspots;

import de.diefachwelt.kiosk.R;
import de.seltatec.android.model.resources.File;
import de.seltatec.android.model.resources.Image;

import java.io.Serializable;

import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Node;

import org.apache.commons.lang3.StringUtils;

public class HotspotInfoPopup extends Hotspot implements Serializable, Cloneable {

    @Override
    public HotspotInfoPopup clone() {
        try {
            return (HotspotInfoPopup) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * After construction, title and text are never null, but image may be.
     */
    private String title;
    private String text;
    private Image image;

    public HotspotInfoPopup(final Node hotspotDefinition, final int pageNumber, final int index) throws XPathExpressionException {
        super(hotspotDefinition, pageNumber, index);
        // The headline and text keep their raw whitespace, unlike the tooltip fields, which the
        // base class normalizes.
        final Object titleNode = this.xPath.evaluate("headline[1]", hotspotDefinition, XPathConstants.NODE);
        final String title = (titleNode != null) ? ((Node) titleNode).getTextContent() : null;
        this.title = StringUtils.isNotEmpty(title) ? title : "";
        final Object textNode = this.xPath.evaluate("text[1]", hotspotDefinition, XPathConstants.NODE);
        final String text = (textNode != null) ? ((Node) textNode).getTextContent() : null;
        this.text = StringUtils.isNotEmpty(text) ? text : "";

        // image
        Object imageNode = this.xPath.evaluate("image[1]", hotspotDefinition, XPathConstants.NODE);
        if (imageNode != null) {
            String path = ((Node) imageNode).getAttributes().getNamedItem("src").getNodeValue();
            if (StringUtils.isNotEmpty(path)) {
                this.image = new Image();
                // As with audio, a "http:" or "https:" prefix marks the image as online, stored in
                // the name; anything else is stored as a path.
                if (path.toLowerCase().startsWith("http:") || path.toLowerCase().startsWith("https:")) {
                    this.image.setLocation(File.Location.ONLINE);
                    this.image.setName(path);
                } else {
                    this.image.setLocation(File.Location.OFFLINE);
                    this.image.setPath(path);
                }
            }
        }
    }

    /**
     * Falls back to the info-popup drawable when no icon was set.
     */
    @Override
    public Integer getIcon() {
        if (this.icon != null) {
            return this.icon;
        }
        return R.drawable.icon_hotspot_info_popup;
    }

    /**
     * Callers must handle null when the definition had no usable image.
     */
    public Image getImage() {
        return this.image;
    }

    @Override
    public String getStatisticCategory() {
        return "PopUp";
    }

    /**
     * The headline doubles as the statistic label, so an untitled popup reports an empty label.
     */
    @Override
    public String getStatisticLabel() {
        return this.title;
    }

    public String getText() {
        return this.text;
    }

    public String getTitle() {
        return this.title;
    }

    public void setImage(final Image image) {
        this.image = image;
    }

    public void setText(final String text) {
        this.text = text;
    }

    public void setTitle(final String title) {
        this.title = title;
    }
}
