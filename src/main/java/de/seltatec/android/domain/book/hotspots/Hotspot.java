/*
 * Abstract base for a clickable area on a book page, built from a DOM hotspot element. The
 * constructor reads the shared data with XPath: coords, an optional id, the shape points, and the
 * tooltip label and text. Subclass constructors then read their own type-specific data with the
 * same xPath instance. Subclasses supply the statistic category and label and usually a default
 * icon resource, and an explicitly set icon takes precedence in every getIcon.
 */
package de.seltatec.android.domain.book.hotspots;

import de.diefachwelt.kiosk.R;

import java.io.Serializable;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Node;

import org.apache.commons.lang3.StringUtils;

public abstract class Hotspot implements Serializable {

    protected int index;
    protected int pageNumber;
    protected String id;
    protected String tooltipLabel;
    protected String tooltipText;

    /**
     * Null means no explicit icon, in which case getIcon falls back to a per-type default
     * drawable.
     */
    protected Integer icon; // optional
    protected Position iconPosition;

    /**
     * Shape outline text, taken from the first shapes/shape element or, when there is none, built
     * from position in 'x,y;x,y' form.
     */
    protected String shapePoints;
    protected Position position;

    /**
     * Transient, so both are null after Java deserialization; in this code only the constructors
     * use them.
     */
    protected transient XPathFactory factory;
    protected transient XPath xPath;

    /**
     * Creates xPath before anything else, because this constructor and the subclass constructors
     * evaluate expressions with it. With a null definition only the page number and index are set,
     * and the other fields stay null.
     */
    public Hotspot(final Node hotspotDefinition, final int pageNumber, final int index) throws XPathExpressionException {
        this.factory = XPathFactory.newInstance();
        this.xPath = this.factory.newXPath();

        if (hotspotDefinition != null) {
            final String coordinate = hotspotDefinition.getAttributes().getNamedItem("coords").getNodeValue();
            // Position must be set before setShapePointsFromPosition runs, because that method
            // reads it.
            setPosition(new Position(coordinate));
            final Object shapeNode = this.xPath.evaluate("shapes/shape[1]", hotspotDefinition, XPathConstants.NODE);
            if (null != shapeNode) {
                this.shapePoints = ((Node) shapeNode).getTextContent();
            } else {
                // no shape given, use the bounding rectangle
                setShapePointsFromPosition();
            }

            if (hotspotDefinition.getAttributes().getNamedItem("id") != null) {
                setId(hotspotDefinition.getAttributes().getNamedItem("id").getNodeValue());
            }

            final Object labelNode = this.xPath.evaluate("tooltip/label[1]", hotspotDefinition, XPathConstants.NODE);
            final Object titleNode = this.xPath.evaluate("title[1]", hotspotDefinition, XPathConstants.NODE);
            // The label comes from tooltip/label, else from title, else it is empty;
            // normalizeSpace trims and collapses whitespace, so "  Main   Topic " becomes "Main
            // Topic".
            if (labelNode != null) {
                final String text = ((Node) labelNode).getTextContent();
                this.tooltipLabel = StringUtils.normalizeSpace(text);
            } else if(titleNode != null){
                final String text = ((Node) titleNode).getTextContent();
                this.tooltipLabel = StringUtils.normalizeSpace(text);
            } else {
                this.tooltipLabel = "";
            }

            Object textNode = this.xPath.evaluate("tooltip/title[1]", hotspotDefinition, XPathConstants.NODE);
            final Object descriptionNode = this.xPath.evaluate("description[1]", hotspotDefinition, XPathConstants.NODE);
            // The text follows the same order with tooltip/title, then description, then the empty
            // string; subclasses test for this empty value before putting in a fallback.
            if (textNode != null) {
                final String text = ((Node) textNode).getTextContent();
                this.tooltipText = StringUtils.normalizeSpace(text);
            } else if(descriptionNode != null){
                final String text = ((Node) descriptionNode).getTextContent();
                this.tooltipText = StringUtils.normalizeSpace(text);
            } else {
                this.tooltipText = "";
            }
        }

        setPageNumber(pageNumber);
        setIndex(index);
    }

    /**
     * Returns the explicit icon when one is set, else the external-link drawable as a generic
     * default.
     */
    public Integer getIcon() {
        if (this.icon != null) {
            return this.icon;
        }
        return R.drawable.icon_hotspot_link_external;
    }

    public Position getIconPosition() {
        return this.iconPosition;
    }

    public String getId() {
        return this.id;
    }

    public int getIndex() {
        return this.index;
    }

    public int getPageNumber() {
        return this.pageNumber;
    }

    public Position getPosition() {
        return this.position;
    }

    public abstract String getStatisticCategory();

    public abstract String getStatisticLabel();

    public String getTooltipLabel() {
        return this.tooltipLabel;
    }

    public String getTooltipText() {
        return this.tooltipText;
    }

    public void setIcon(final Integer icon) {
        this.icon = icon;
    }

    public void setIconPosition(final Position iconPosition) {
        this.iconPosition = iconPosition;
    }

    public void setId(final String id) {
        this.id = id;
    }

    public void setIndex(final int index) {
        this.index = index;
    }

    public void setPageNumber(final int pageNumber) {
        this.pageNumber = pageNumber;
    }

    public void setPosition(final Position position) {
        this.position = position;
    }

    /**
     * Requires a non-null position. For x 10, y 20, width 30 and height 40, it yields the corners
     * 10,20 then 40,20 then 40,60 then 10,60, and ends at 10,20 again to close the outline.
     */
    public void setShapePointsFromPosition() {
        // x-left,y-top;x-right,y-top;x-right,y-bottom;x-left,y-bottom;x-left,y-top
        this.shapePoints = this.position.getX() + "," + this.position.getY() + ";" + (this.position.getX() + this.position.getWidth()) + "," + this.position.getY() + ";" + (this.position.getX() + this.position.getWidth()) + "," + (this.position.getY() + this.position.getHeight()) + ";" + this.position.getX() + "," + (this.position.getY() + this.position.getHeight()) + ";" + this.position.getX() + "," + this.position.getY();
    }

    public void setTooltipLabel(final String tooltipLabel) {
        this.tooltipLabel = tooltipLabel;
    }

    public void setTooltipText(final String tooltipText) {
        this.tooltipText = tooltipText;
    }
}
