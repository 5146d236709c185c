/*
 * Turns a slideshow hotspot's XML definition into an ordered list of images, all in the
 * constructor, after the superclass has read the common hotspot data. Each files/file element
 * yields at most one Image, and the path's scheme decides where that image lives. The statistic
 * and icon methods only read fields set here or by the superclass.
 */
package de.seltatec.android.domain.book.hotspots;

import de.diefachwelt.kiosk.R;
import de.seltatec.android.model.resources.File;
import de.seltatec.android.model.resources.Image;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;

import org.apache.commons.lang3.StringUtils;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Hotspot showing a series of images (files/file, each with an optional caption attribute) in the
 * slideshow.
 */
public class HotspotSlideshow extends Hotspot implements Serializable, Cloneable {

    @Override
    public HotspotSlideshow clone() {
        try {
            return (HotspotSlideshow) super.clone();
        } catch (CloneNotSupportedException e) {
            // Wrapping the checked exception lets clone() be declared without a throws clause, so
            // callers need no try block.
            throw new RuntimeException(e);
        }
    }

    private List<Image> images = new ArrayList<>();

    public HotspotSlideshow(final Node hotspotDefinition, final int pageNumber, final int index) throws XPathExpressionException {
        super(hotspotDefinition, pageNumber, index);
        // The path is relative to the hotspot element, so only file elements under its own files
        // child are read, in document order.
        final NodeList fileNodes = (NodeList) this.xPath.evaluate("files/file", hotspotDefinition, XPathConstants.NODESET);
        for (int i = 0; i < fileNodes.getLength(); i++) {
            final Node fileNode = fileNodes.item(i);
            // The element text names the file; the src attribute stands in when the text is empty.
            String path = StringUtils.trim(fileNode.getTextContent());
            final Node source = fileNode.getAttributes().getNamedItem("src");
            // The src value is used as it stands and is not trimmed.
            if (StringUtils.isEmpty(path) && source != null) {
                path = source.getNodeValue();
            }
            // A file with neither text nor src is skipped, so no empty image is added.
            if (StringUtils.isEmpty(path)) {
                continue;
            }
            final Image image = new Image();
            if (path.toLowerCase().startsWith("http:") || path.toLowerCase().startsWith("https:")) {
                image.setLocation(File.Location.ONLINE);
                image.setName(path);
            } else {
                image.setLocation(File.Location.OFFLINE);
                image.setPath(path);
            }
            final Node caption = fileNode.getAttributes().getNamedItem("caption");
            // A missing caption becomes "", so no image has a null caption.
            image.setCaption(caption != null ? caption.getNodeValue() : "");
            this.images.add(image);
        }
    }

    public List<Image> getImages() {
        // Returns the live list, so changes a caller makes show up in this hotspot.
        return this.images;
    }

    @Override
    public Integer getIcon() {
        // An icon set on the hotspot takes precedence over the type's default drawable.
        if (this.icon != null) {
            return this.icon;
        }
        return R.drawable.icon_hotspot_slideshow;
    }

    @Override
    public String getStatisticCategory() {
        return "Bildergalerie";
    }

    @Override
    public String getStatisticLabel() {
        return this.tooltipLabel;
    }
}
