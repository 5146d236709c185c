/*
 * Stores one feed entry of a news channel as a Realm object: texts, validity dates, media links, a
 * link back to its channel, and the optional event location and contact address. Its location and
 * contact fields have the same names as those of RssResponse.FeedItem, but the validity dates are
 * held here as Date values instead of strings. As with any managed Realm object, its setters must
 * run inside a write transaction.
 */
package de.seltatec.android.domain.news;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

import java.util.Date;

/**
 * Realm model for an entry of a news channel's feed (its id is "channelId_guid"). Event channels
 * fill the location fields, contact channels the contact fields. An article is valid from validFrom
 * to validTo; by default from 1 ms after the epoch to 2200-01-01.
 */
public class NewsArticle extends RealmObject {

    /**
     * Realm keeps the primary key unique within the table, so inserting a second article with the
     * same id fails unless the insert updates the existing one.
     */
    @PrimaryKey
    private String id;
    private String title;
    private String shorttext;
    private String longtext;
    /**
     * publicationDate has no default and stays null until it is set.
     */
    private Date publicationDate;
    /**
     * These defaults hold only until a setter runs; setValidFrom(null) or setValidTo(null) stores
     * null and does not restore them.
     */
    private Date validFrom = new Date(1);
    private Date validTo = new Date(7258118400000L);
    private String externalUrl;
    /**
     * This link and the channel's newsArticles list are stored separately in Realm; setting one
     * does not add the article to the other.
     */
    private NewsChannel newsChannel;
    private String imageUrlSmall;
    private String imageUrlBig;
    private String videoUrl;
    private String locationName;
    private String locationStreet;
    private String locationZip;
    private String locationCity;
    /**
     * Coordinates are kept as text, exactly as given; nothing here parses them.
     */
    private String locationLatitude;
    private String locationLongitude;
    private String contactArea;
    private String contactStreet;
    private String contactZip;
    private String contactCity;
    private String contactEmail;
    private String contactPhone;
    private String contactMobile;
    private String contactFax;

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(final String title) {
        this.title = title;
    }

    public String getShorttext() {
        return shorttext;
    }

    public void setShorttext(final String shorttext) {
        this.shorttext = shorttext;
    }

    public String getLongtext() {
        return longtext;
    }

    public void setLongtext(final String longtext) {
        this.longtext = longtext;
    }

    public Date getPublicationDate() {
        return publicationDate;
    }

    public void setPublicationDate(final Date publicationDate) {
        this.publicationDate = publicationDate;
    }

    public Date getValidFrom() {
        return validFrom;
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

    public String getExternalUrl() {
        return externalUrl;
    }

    public void setExternalUrl(final String externalUrl) {
        this.externalUrl = externalUrl;
    }

    /**
     * For a managed article this returns the linked channel object, or null when none was set.
     */
    public NewsChannel getNewsChannel() {
        return newsChannel;
    }

    public void setNewsChannel(final NewsChannel newsChannel) {
        this.newsChannel = newsChannel;
    }

    public String getImageUrlSmall() {
        return imageUrlSmall;
    }

    public void setImageUrlSmall(final String imageUrlSmall) {
        this.imageUrlSmall = imageUrlSmall;
    }

    public String getImageUrlBig() {
        return imageUrlBig;
    }

    public void setImageUrlBig(final String imageUrlBig) {
        this.imageUrlBig = imageUrlBig;
    }

    public void setVideoUrl(final String videoUrl) {
        this.videoUrl = videoUrl;
    }

    public String getLocationName() {
        return locationName;
    }

    public void setLocationName(final String locationName) {
        this.locationName = locationName;
    }

    public String getLocationStreet() {
        return locationStreet;
    }

    public void setLocationStreet(final String locationStreet) {
        this.locationStreet = locationStreet;
    }

    public String getLocationZip() {
        return locationZip;
    }

    public void setLocationZip(final String locationZip) {
        this.locationZip = locationZip;
    }

    public String getLocationCity() {
        return locationCity;
    }

    public void setLocationCity(final String locationCity) {
        this.locationCity = locationCity;
    }

    public String getLocationLatitude() {
        return locationLatitude;
    }

    public void setLocationLatitude(final String locationLatitude) {
        this.locationLatitude = locationLatitude;
    }

    public String getLocationLongitude() {
        return locationLongitude;
    }

    public void setLocationLongitude(final String locationLongitude) {
        this.locationLongitude = locationLongitude;
    }

    public void setContactArea(final String contactArea) {
        this.contactArea = contactArea;
    }

    public void setContactStreet(final String contactStreet) {
        this.contactStreet = contactStreet;
    }

    public void setContactZip(final String contactZip) {
        this.contactZip = contactZip;
    }

    public void setContactCity(final String contactCity) {
        this.contactCity = contactCity;
    }

    public void setContactEmail(final String contactEmail) {
        this.contactEmail = contactEmail;
    }

    public void setContactPhone(final String contactPhone) {
        this.contactPhone = contactPhone;
    }

    public void setContactMobile(final String contactMobile) {
        this.contactMobile = contactMobile;
    }

    public void setContactFax(final String contactFax) {
        this.contactFax = contactFax;
    }
}
