/*
 * Hotspot that starts a phone call to the number in its number attribute. The same number is the
 * statistic label, under the category "Telefonanruf".
 */
package de.seltatec.android.domain.book.hotspots;

import de.diefachwelt.kiosk.R;

import java.io.Serializable;

import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Node;

public class HotspotPhonecall extends Hotspot implements Serializable, Cloneable {

    /**
     * Shallow copy through Object.clone; the number string and the inherited position are shared
     * with the original.
     */
    @Override
    public HotspotPhonecall clone() {
        try {
            return (HotspotPhonecall) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new RuntimeException(e);
        }
    }

    private String number;

    public HotspotPhonecall(final Node hotspotDefinition, final int pageNumber, final int index) throws XPathExpressionException {
        super(hotspotDefinition, pageNumber, index);
        // The number is stored exactly as written in the attribute, with no normalization or
        // format check.
        this.number = hotspotDefinition.getAttributes().getNamedItem("number").getNodeValue();
    }

    @Override
    public Integer getIcon() {
        if (this.icon != null) {
            return this.icon;
        }
        return R.drawable.icon_hotspot_phonecall;
    }

    public String getNumber() {
        return this.number;
    }

    @Override
    public String getStatisticCategory() {
        return "Telefonanruf";
    }

    @Override
    public String getStatisticLabel() {
        return this.number;
    }

    public void setNumber(final String number) {
        this.number = number;
    }
}
