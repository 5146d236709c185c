/*
 * Realm model for a bookmark with a numeric type, a title and a target string, read and written
 * through realmGet$/realmSet$ accessors like the other Realm models. The type is kept as an int,
 * and the nested enum supplies the values for PDF and EPUB.
 */
package de.seltatec.android.domain.book;

import io.realm.RealmObject;
import io.realm.de_seltatec_android_domain_book_BookmarkRealmProxyInterface;
import io.realm.internal.RealmObjectProxy;

public class Bookmark extends RealmObject implements de_seltatec_android_domain_book_BookmarkRealmProxyInterface {

    /**
     * Stored as the enum's int, so compare it with BookmarkType.EPUB.getValue() rather than with
     * the enum constant itself.
     */
    private int bookmarkType; // PDF or Epub
    String title;
    String target;

    public enum BookmarkType {
        PDF(0), EPUB(1);
        private int value;

        BookmarkType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * After any proxy context injection, a new bookmark defaults to the PDF type with an empty
     * title and target.
     */
    public Bookmark() {
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
        setBookmarkType(BookmarkType.PDF.getValue());
        setTitle("");
        setTarget("");
    }

    /**
     * Returns the raw int; mapping it back to a BookmarkType is left to the caller.
     */
    public int getBookmarkType() {
        return realmGet$bookmarkType();
    }

    public void setBookmarkType(final int bookmarkType) {
        realmSet$bookmarkType(bookmarkType);
    }

    public String getTitle() {
        return realmGet$title();
    }

    public void setTitle(final String title) {
        realmSet$title(title);
    }

    public String getTarget() {
        return realmGet$target();
    }

    public void setTarget(final String target) {
        realmSet$target(target);
    }

    @Override
    public int realmGet$bookmarkType() {
        return bookmarkType;
    }

    @Override
    public void realmSet$bookmarkType(final int bookmarkType) {
        this.bookmarkType = bookmarkType;
    }

    @Override
    public String realmGet$title() {
        return title;
    }

    @Override
    public void realmSet$title(final String title) {
        this.title = title;
    }

    @Override
    public String realmGet$target() {
        return target;
    }

    @Override
    public void realmSet$target(final String target) {
        this.target = target;
    }
}
