/*
 * Hotspot for an outward link, such as a web address, a mail link or a file. The link is read from
 * the url attribute or, for a supported script hotspot, from its parameters. Its prefix then
 * chooses both the icon and the statistic category.
 */
package de.seltatec.android.domain.book.hotspots;

import de.diefachwelt.kiosk.R;

import java.io.Serializable;

import javax.xml.xpath.XPathConstants;

import org.w3c.dom.Node;

import org.apache.commons.lang3.StringUtils;

public class HotspotLinkExternal extends Hotspot implements Serializable, Cloneable {

    @Override
    public HotspotLinkExternal clone() {
        try {
            return (HotspotLinkExternal) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new RuntimeException(e);
        }
    }

    private String url;

    public HotspotLinkExternal(final Node hotspotDefinition, final int pageNumber, final int index) throws Exception {
        super(hotspotDefinition, pageNumber, index);
        // The type attribute picks the source: linkexternal and productlink read url, jsfunction
        // reads the first params piece, and any other type leaves url null.
        final String type = hotspotDefinition.getAttributes().getNamedItem("type").getNodeValue();
        if (type.equals("linkexternal") || type.equals("productlink")) {
            this.url = hotspotDefinition.getAttributes().getNamedItem("url").getNodeValue();
            final Object fileNode = this.xPath.evaluate("files/file[1]", hotspotDefinition, XPathConstants.NODE);
            // Only the linkexternal type, and only when the tooltip text is empty, takes the first
            // file's name attribute as its tooltip.
            if (StringUtils.isEmpty(this.tooltipText) && type.equals("linkexternal") && fileNode != null) {
                final String name = ((Node) fileNode).getAttributes().getNamedItem("name").getNodeValue();
                if (StringUtils.isNotEmpty(name)) {
                    this.tooltipText = name;
                }
            }
        } else if (type.equals("jsfunction")) {
            final String function = hotspotDefinition.getAttributes().getNamedItem("function").getNodeValue();
            if (function.equals("lvbOpenExternalProductDetail")) {
                final String params = hotspotDefinition.getAttributes().getNamedItem("params").getNodeValue();
                // The params are split on '|' and the first piece is kept, so A|B|C gives A; any
                // other function name makes the constructor throw.
                this.url = params.split("\\|")[0];
            } else {
                throw new Exception("skipping unsupported javascript hotspot");
            }
        }
    }

    @Override
    public Integer getIcon() {
        if (this.icon != null) {
            return this.icon;
        } else if (StringUtils.isNotEmpty(this.url) && this.url.startsWith("mailto")) {
            return R.drawable.icon_hotspot_mail;
        }
        return R.drawable.icon_hotspot_link_external;
    }

    @Override
    public String getStatisticCategory() {
        // The checks run in order: mailto first, then http: or https: in any letter case, else
        // "Datei", which also covers a null or empty url. For example, a URL starting with HTTPS:
        // gets the web category.
        if (StringUtils.isNotEmpty(this.url) && this.url.startsWith("mailto")) {
            return "Externer Link (mail)";
        } else if (StringUtils.isNotEmpty(this.url) && (this.url.toLowerCase().startsWith("http:") || this.url.toLowerCase().startsWith("https:"))) {
            return "Externer Link (web)";
        }
        return "Datei";
    }

    @Override
    public String getStatisticLabel() {
        return this.url;
    }

    public String getUrl() {
        return this.url;
    }

    public void setUrl(final String url) {
        this.url = url;
    }
}
