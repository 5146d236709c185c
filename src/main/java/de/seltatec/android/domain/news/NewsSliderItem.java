/*
 * Stores one page of the news slider as a Realm object: its kind, display texts, color, images,
 * the target named by objectId, and an optional validity range. The kind is kept as an int code
 * taken from SliderItemType.
 */
package de.seltatec.android.domain.news;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

import java.util.Date;

/**
 * Realm model for a page of the news slider; objectId names a book id or a web address.
 */
public class NewsSliderItem extends RealmObject {

    public enum SliderItemType {
        TEXT(0), EDITION(1), CURRENTEDITION(2), NEWSLETTER(3);

        private final int value;

        /**
         * Codes are given explicitly, TEXT 0 through NEWSLETTER 3, so they do not depend on the
         * order of the constants.
         */
        SliderItemType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    @PrimaryKey
    private String id;
    private int position;
    /**
     * Realm stores no enum fields, so the kind is an int; any int is accepted, including codes
     * that no constant has.
     */
    private int sliderItemType;
    private String title;
    private String category;
    /**
     * The color is kept as text, exactly as given; nothing here parses it.
     */
    private String color;
    private String imageUrl;
    private String imageBackgroundUrl;
    private String buttonTitle;
    /**
     * Both kinds of target share this one string, and this class does not record which kind it
     * holds.
     */
    private String objectId;
    /**
     * Unlike NewsArticle, validFrom and validTo have no defaults; both stay null until set, so an
     * item without them carries no range.
     */
    private Date validFrom;
    private Date validTo;

    public String getId() {
        return id;
    }

    public void setId(final String id) {
        this.id = id;
    }

    public void setPosition(final int position) {
        this.position = position;
    }

    public int getSliderItemType() {
        return sliderItemType;
    }

    public void setSliderItemType(final int sliderItemType) {
        this.sliderItemType = sliderItemType;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(final String title) {
        this.title = title;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(final String category) {
        this.category = category;
    }

    public String getColor() {
        return color;
    }

    public void setColor(final String color) {
        this.color = color;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(final String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getImageBackgroundUrl() {
        return imageBackgroundUrl;
    }

    public void setImageBackgroundUrl(final String imageBackgroundUrl) {
        this.imageBackgroundUrl = imageBackgroundUrl;
    }

    public String getButtonTitle() {
        return buttonTitle;
    }

    public void setButtonTitle(final String buttonTitle) {
        this.buttonTitle = buttonTitle;
    }

    public String getObjectId() {
        return objectId;
    }

    public void setObjectId(final String objectId) {
        this.objectId = objectId;
    }

    public void setValidFrom(final Date validFrom) {
        this.validFrom = validFrom;
    }

    public Date getValidTo() {
        return validTo;
    }

    public void setValidTo(final Date validTo) {
        this.validTo = validTo;
    }
}
