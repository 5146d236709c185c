/*
 * Holds a product's texts, media references and price as Realm fields, plus a transient list of
 * related books that Realm never persists. It has only plain getters and setters and no validation
 * or conversion, so unset strings read as null and an unset price reads as 0.
 */
package de.seltatec.android.domain.basket;

import de.seltatec.android.domain.book.Book;

import io.realm.RealmObject;
import io.realm.annotations.Ignore;

import java.util.ArrayList;
import java.util.List;

/**
 * Realm model for a product of the product search and the basket. The books whose hotspots show
 * the product are attached by the search and are not stored.
 */
public class Product extends RealmObject {

    private String title;
    private String articleNumber;
    private String barcode;
    private String shortText;
    private String longText;
    private String image;
    /**
     * Price in cents.
     */
    private long price;
    private String leaflet;
    private String datasheet;
    private String animation;
    private String externalUrl1;
    private String externalUrl2;

    @Ignore
    private List<Book> relatedBooks = new ArrayList<>();

    public String getTitle() {
        return title;
    }

    public void setTitle(final String title) {
        this.title = title;
    }

    public String getArticleNumber() {
        return articleNumber;
    }

    public void setArticleNumber(final String articleNumber) {
        this.articleNumber = articleNumber;
    }

    public String getBarcode() {
        return barcode;
    }

    public void setBarcode(final String barcode) {
        this.barcode = barcode;
    }

    public String getShortText() {
        return shortText;
    }

    public void setShortText(final String shortText) {
        this.shortText = shortText;
    }

    public String getLongText() {
        return longText;
    }

    public void setLongText(final String longText) {
        this.longText = longText;
    }

    public String getImage() {
        return image;
    }

    public void setImage(final String image) {
        this.image = image;
    }

    /**
     * Whole cents with no conversion here, e.g. 1299 stands for 12.99.
     */
    public long getPrice() {
        return price;
    }

    public void setPrice(final long price) {
        this.price = price;
    }

    public String getLeaflet() {
        return leaflet;
    }

    public void setLeaflet(final String leaflet) {
        this.leaflet = leaflet;
    }

    public String getDatasheet() {
        return datasheet;
    }

    public void setDatasheet(final String datasheet) {
        this.datasheet = datasheet;
    }

    public String getAnimation() {
        return animation;
    }

    public void setAnimation(final String animation) {
        this.animation = animation;
    }

    public String getExternalUrl1() {
        return externalUrl1;
    }

    public void setExternalUrl1(final String externalUrl1) {
        this.externalUrl1 = externalUrl1;
    }

    public void setExternalUrl2(final String externalUrl2) {
        this.externalUrl2 = externalUrl2;
    }

    /**
     * Returns the live list, not a copy, so callers that add to it change this product's related
     * books.
     */
    public List<Book> getRelatedBooks() {
        return relatedBooks;
    }

    /**
     * Replaces the list reference; passing null makes getRelatedBooks return null instead of an
     * empty list.
     */
    public void setRelatedBooks(final List<Book> relatedBooks) {
        this.relatedBooks = relatedBooks;
    }
}
