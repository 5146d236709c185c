/*
 * Hotspot that plays an audio file, building a File descriptor from the hotspot's url attribute or
 * from its mp3 file entry. The constructor may also use the file name as tooltip text, and it
 * fails with an exception when it finds no source. Statistics use "Audio" and the stored name or
 * path.
 */
package de.seltatec.android.domain.book.hotspots;

import de.diefachwelt.kiosk.R;
import de.seltatec.android.model.resources.File;

import java.io.Serializable;

import javax.xml.xpath.XPathConstants;

import org.w3c.dom.Node;

import org.apache.commons.lang3.StringUtils;

public class HotspotAudioPlayer extends Hotspot implements Serializable, Cloneable {

    @Override
    public HotspotAudioPlayer clone() {
        try {
            return (HotspotAudioPlayer) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new RuntimeException(e);
        }
    }

    private File file;

    public HotspotAudioPlayer(final Node hotspotDefinition, final int pageNumber, final int index) throws Exception {
        super(hotspotDefinition, pageNumber, index);
        this.file = new File();
        // Only a file child with type mp3 is considered. Its name attribute becomes the tooltip
        // text only when the base constructor left tooltipText empty, for example because neither
        // tooltip/title nor description was present.
        final Object fileNode = this.xPath.evaluate("files/file[@type='mp3']", hotspotDefinition, XPathConstants.NODE);
        Node node = null;
        if (fileNode != null) {
            node = (Node) fileNode;
            final Node name = node.getAttributes().getNamedItem("name");
            if (StringUtils.isEmpty(this.tooltipText) && name != null) {
                final String value = name.getTextContent();
                if (StringUtils.isNotEmpty(value)) {
                    this.tooltipText = value;
                }
            }
        }
        String path;
        // The url attribute takes priority, and the mp3 element's text is the fallback. For
        // example, with no url attribute and element text audio/track1.mp3, the path is
        // audio/track1.mp3 and is stored as offline.
        final Node source = hotspotDefinition.getAttributes().getNamedItem("url");
        if (source == null || StringUtils.isEmpty(source.getNodeValue())) {
            if (node == null || StringUtils.isEmpty(node.getTextContent())) {
                throw new Exception("could not evaluate hotspot file url");
            }
            path = node.getTextContent();
        } else
            path = source.getNodeValue();
        // A "http:" or "https:" prefix is treated as online; anything else is stored as an offline
        // path.
        if (path.toLowerCase().startsWith("http:") || path.toLowerCase().startsWith("https:")) {
            this.file.setLocation(File.Location.ONLINE);
            this.file.setName(path);
        } else {
            this.file.setLocation(File.Location.OFFLINE);
            this.file.setPath(path);
        }
    }

    public File getFile() {
        return file;
    }

    @Override
    public Integer getIcon() {
        if (this.icon != null) {
            return this.icon;
        }
        return R.drawable.icon_hotspot_audio_player;
    }

    @Override
    public String getStatisticCategory() {
        return "Audio";
    }

    /**
     * Reads the name for online files and the path for offline ones, matching where the
     * constructor stored the source.
     */
    @Override
    public String getStatisticLabel() {
        if (this.file.getLocation() == File.Location.ONLINE) {
            return this.file.getName();
        }
        return this.file.getPath();
    }

    public void setFile(final File file) {
        this.file = file;
    }
}
