/*
 * Maps an RSS feed onto nested classes with SimpleXML: the rss root holds one channel, the channel
 * holds a list of items, and each item holds its texts, dates and enclosures. strict=false makes
 * the parser skip any element not mapped here. Every value, dates included, stays a raw string;
 * converting them to dates or numbers is left to the caller.
 */
package de.seltatec.android.news.datasource.rss;

import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

/**
 * An RSS 2.0 feed (SimpleXML). Besides the standard item elements it reads content:encoded and
 * the feed's extension elements (prefix "kiosk"): validFrom/validTo (RFC 822), the location of an
 * event and the address of a contact. Elements are matched by their local name.
 */
@Root(name = "rss", strict = false)
public class RssResponse {

  /**
   * The element is required by default, so a feed without a channel element fails to parse.
   */
  @Element(name = "channel")
  private Channel channel;

  public Channel getChannel() {
    return channel;
  }

  @Root(name = "channel", strict = false)
  public static class Channel {

    /**
     * inline means item elements sit directly inside channel, with no wrapper element; when there
     * are no items at all, the list stays null rather than empty.
     */
    @ElementList(entry = "item", inline = true, required = false)
    private List<FeedItem> items;

    public List<FeedItem> getItems() {
      return items;
    }
  }

  @Root(name = "item", strict = false)
  public static class FeedItem {

    /**
     * guid and pubDate are the only required item fields; an item missing either one makes the
     * whole feed fail to read.
     */
    @Element(name = "guid")
    private String guid;

    @Element(name = "title", required = false)
    private String title;

    @Element(name = "description", required = false)
    private String description;

    /**
     * The element is named "encoded" and matched by its local name, so content:encoded lands in
     * this field.
     */
    @Element(name = "encoded", required = false)
    private String content;

    @Element(name = "pubDate")
    private String pubDate;

    /**
     * Kept as text; null when the element is absent.
     */
    @Element(name = "validFrom", required = false)
    private String validFrom;

    @Element(name = "validTo", required = false)
    private String validTo;

    @Element(name = "link", required = false)
    private String link;

    /**
     * Each enclosure element becomes one Enclosure, in document order; the list is null when the
     * item has none.
     */
    @ElementList(entry = "enclosure", inline = true, required = false)
    private List<Enclosure> enclosures;

    @Element(name = "locationName", required = false)
    private String locationName;

    @Element(name = "locationStreet", required = false)
    private String locationStreet;

    @Element(name = "locationZip", required = false)
    private String locationZip;

    @Element(name = "locationCity", required = false)
    private String locationCity;

    /**
     * Coordinates stay as text and are not parsed.
     */
    @Element(name = "locationLatitude", required = false)
    private String locationLatitude;

    @Element(name = "locationLongitude", required = false)
    private String locationLongitude;

    @Element(name = "contactArea", required = false)
    private String contactArea;

    @Element(name = "contactStreet", required = false)
    private String contactStreet;

    @Element(name = "contactZip", required = false)
    private String contactZip;

    @Element(name = "contactCity", required = false)
    private String contactCity;

    @Element(name = "contactEmail", required = false)
    private String contactEmail;

    @Element(name = "contactPhone", required = false)
    private String contactPhone;

    @Element(name = "contactMobile", required = false)
    private String contactMobile;

    @Element(name = "contactFax", required = false)
    private String contactFax;

    public String getGuid() {
      return guid;
    }

    public String getTitle() {
      return title;
    }

    public String getDescription() {
      return description;
    }

    /**
     * Returns the content:encoded text, or null when the item has none.
     */
    public String getContent() {
      return content;
    }

    public String getPubDate() {
      return pubDate;
    }

    public String getValidFrom() {
      return validFrom;
    }

    public String getValidTo() {
      return validTo;
    }

    public String getLink() {
      return link;
    }

    public List<Enclosure> getEnclosures() {
      return enclosures;
    }

    public String getLocationName() {
      return locationName;
    }

    public String getLocationStreet() {
      return locationStreet;
    }

    public String getLocationZip() {
      return locationZip;
    }

    public String getLocationCity() {
      return locationCity;
    }

    public String getLocationLatitude() {
      return locationLatitude;
    }

    public String getLocationLongitude() {
      return locationLongitude;
    }

    public String getContactArea() {
      return contactArea;
    }

    public String getContactStreet() {
      return contactStreet;
    }

    public String getContactZip() {
      return contactZip;
    }

    public String getContactCity() {
      return contactCity;
    }

    public String getContactEmail() {
      return contactEmail;
    }

    public String getContactPhone() {
      return contactPhone;
    }

    public String getContactMobile() {
      return contactMobile;
    }

    public String getContactFax() {
      return contactFax;
    }

    @Root(name = "enclosure", strict = false)
    public static class Enclosure {

      /**
       * Both attributes are optional; an enclosure without a url yields null from getUrl.
       */
      @Attribute(name = "url", required = false)
      private String url;

      @Attribute(name = "type", required = false)
      private String type;

      public String getUrl() {
        return url;
      }

      public String getType() {
        return type;
      }
    }
  }
}
