package de.seltatec.android.core.search;

import de.seltatec.android.domain.basket.Product;

/**
 * One hit: a book (title, date as subtitle, cover) or a text passage (excerpt as title, the 1-based
 * page number as subtitle), or a product with its article number as subtitle and identifier.
 */
public class SearchResultEntry {
    private String title;
    /**
     * What the subtitle holds depends on the hit: the date for a book, the 1-based page for a
     * passage, or the article number for a product.
     */
    private String subtitle;
    private String imageUrl;
    private String bookId;
    /**
     * Only written here. For products it holds the article number, the same as the subtitle.
     */
    private String identifier;
    /**
     * Set for product hits. It stays null for books and text passages.
     */
    private Product product;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getBookId() {
        return bookId;
    }

    public void setBookId(String bookId) {
        this.bookId = bookId;
    }

    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

    public Product getProduct() {
        return product;
    }

    public void setProduct(Product product) {
        this.product = product;
    }
}
