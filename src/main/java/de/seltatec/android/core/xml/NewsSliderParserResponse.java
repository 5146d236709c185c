/*
 * Maps the news slider XML onto plain objects through SimpleXML annotations: the root holds one
 * slider, the slider holds a list of items, and each item holds text fields plus a position. Every
 * class is non-strict, so unknown elements are ignored at each level and extra server fields don't
 * fail the read.
 */
package de.seltatec.android.core.xml;

import java.util.List;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

/**
 * The news slider feed (SimpleXML):
 * &lt;newsslider&gt;&lt;slider&gt;&lt;item&gt;id, position, type, title, category, color, imageUrl,
 * imageBackgroundUrl, buttonTitle, objectId, validFrom, validTo&lt;/item&gt;...&lt;/slider&gt;&lt;/newsslider&gt;;
 * dates as yyyy-MM-dd'T'HH:mm:ssZ with a numeric zone.
 */
@Root(name = "newsslider", strict = false)
public class NewsSliderParserResponse {

    /**
     * Required, so a feed without a slider element fails to deserialize instead of yielding null.
     */
    @Element(name = "slider")
    private Slider slider;

    public Slider getSlider() {
        return slider;
    }

    @Root(strict = false)
    public static class Slider {

        /**
         * Inline, so item elements sit directly inside slider with no wrapper. When there is no
         * item, the field stays null and getItems returns null, not an empty list.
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
         * id and type are the only required item elements, so an item missing either one fails the
         * whole read.
         */
        @Element(name = "id")
        private String id;

        /**
         * A missing position leaves the int at 0, which can't be told apart from an explicit 0.
         */
        @Element(name = "position", required = false)
        private int position;

        @Element(name = "type")
        private String type;

        @Element(name = "title", required = false)
        private String title;

        @Element(name = "category", required = false)
        private String category;

        @Element(name = "color", required = false)
        private String color;

        @Element(name = "imageUrl", required = false)
        private String imageUrl;

        @Element(name = "imageBackgroundUrl", required = false)
        private String imageBackgroundUrl;

        @Element(name = "buttonTitle", required = false)
        private String buttonTitle;

        @Element(name = "objectId", required = false)
        private String objectId;

        /**
         * Both validity dates stay raw text and nothing here parses them, so a malformed date
         * doesn't fail the read.
         */
        @Element(name = "validFrom", required = false)
        private String validFrom;

        @Element(name = "validTo", required = false)
        private String validTo;

        public String getId() {
            return id;
        }

        public int getPosition() {
            return position;
        }

        public String getType() {
            return type;
        }

        public String getTitle() {
            return title;
        }

        public String getCategory() {
            return category;
        }

        public String getColor() {
            return color;
        }

        public String getImageUrl() {
            return imageUrl;
        }

        public String getImageBackgroundUrl() {
            return imageBackgroundUrl;
        }

        public String getButtonTitle() {
            return buttonTitle;
        }

        public String getObjectId() {
            return objectId;
        }

        public String getValidFrom() {
            return validFrom;
        }

        public String getValidTo() {
            return validTo;
        }
    }
}
