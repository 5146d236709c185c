/*
 * Reads a video hotspot's definition into up to three sources: a YouTube id, a Vimeo id and an MP4
 * file, each taken from the first files/file element of that type. The constructor fills them
 * once. getStatisticLabel then reports the first source present, in the order YouTube, Vimeo, MP4,
 * and getIcon falls back to the type's default icon.
 */
package de.seltatec.android.domain.book.hotspots;

import de.diefachwelt.kiosk.R;
import de.seltatec.android.model.resources.File;

import java.io.Serializable;

import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;

import org.apache.commons.lang3.StringUtils;
import org.w3c.dom.Node;

/**
 * Hotspot that plays a video: a YouTube or Vimeo video (files/file of type 'youtube' or 'vimeo',
 * its text the video id) or an MP4 (files/file of type 'mp4', its text a path in the book or a
 * URL).
 */
public class HotspotVideoPlayer extends Hotspot implements Serializable, Cloneable {

    @Override
    public HotspotVideoPlayer clone() {
        try {
            return (HotspotVideoPlayer) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new RuntimeException(e);
        }
    }

    private String youtubeId;
    private String vimeoId;
    private File fileMP4;

    public HotspotVideoPlayer(final Node hotspotDefinition, final int pageNumber, final int index) throws XPathExpressionException {
        super(hotspotDefinition, pageNumber, index);
        // Each lookup reads only the first file of that type; a blank or absent element leaves the
        // id null.
        this.youtubeId = fileText(hotspotDefinition, "youtube");
        this.vimeoId = fileText(hotspotDefinition, "vimeo");

        final Object mp4Node = this.xPath.evaluate("files/file[@type='mp4']", hotspotDefinition, XPathConstants.NODE);
        if (mp4Node != null) {
            final Node name = ((Node) mp4Node).getAttributes().getNamedItem("name");
            // The name attribute fills the tooltip only when the definition gave none.
            if (StringUtils.isEmpty(this.tooltipText) && name != null) {
                this.tooltipText = name.getNodeValue();
            }
            String path = StringUtils.trim(((Node) mp4Node).getTextContent());
            final Node source = ((Node) mp4Node).getAttributes().getNamedItem("src");
            if (StringUtils.isEmpty(path) && source != null) {
                path = source.getNodeValue();
            }
            // An MP4 element with neither text nor src still yields a File: offline, with an empty
            // path.
            this.fileMP4 = new File();
            if (path.toLowerCase().startsWith("http:") || path.toLowerCase().startsWith("https:")) {
                this.fileMP4.setLocation(File.Location.ONLINE);
                this.fileMP4.setName(path);
            } else {
                this.fileMP4.setLocation(File.Location.OFFLINE);
                this.fileMP4.setPath(path);
            }
        }
    }

    private String fileText(final Node hotspotDefinition, final String type) throws XPathExpressionException {
        // trimToNull turns whitespace-only text into null, so callers only need to test for null.
        // The type is inserted into the XPath literally and is only ever one of the fixed strings
        // passed above.
        final Object node = this.xPath.evaluate("files/file[@type='" + type + "']", hotspotDefinition, XPathConstants.NODE);
        return node != null ? StringUtils.trimToNull(((Node) node).getTextContent()) : null;
    }

    public String getYoutubeId() {
        return this.youtubeId;
    }

    public String getVimeoId() {
        return this.vimeoId;
    }

    public File getFileMP4() {
        return this.fileMP4;
    }

    @Override
    public Integer getIcon() {
        if (this.icon != null) {
            return this.icon;
        }
        return R.drawable.icon_hotspot_video_player;
    }

    @Override
    public String getStatisticCategory() {
        return "Video";
    }

    @Override
    public String getStatisticLabel() {
        // Example: a hotspot with a YouTube id "abc" and an MP4 file reports "abc"; a hotspot with
        // no source at all reports "".
        if (this.youtubeId != null) {
            return this.youtubeId;
        } else if (this.vimeoId != null) {
            return this.vimeoId;
        }
        return this.fileMP4 == null ? "" : (this.fileMP4.getLocation() == File.Location.ONLINE ? this.fileMP4.getName() : this.fileMP4.getPath());
    }
}
