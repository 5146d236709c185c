/*
 * Realm model for a book volume, holding an id, a title, a price and an ordered list of
 * BookSection entries. Each public getter and setter goes through the matching realmGet$/realmSet$
 * accessor. A Realm proxy subclass can override those accessors to read and write the stored
 * object, while an unmanaged instance uses the plain fields.
 */
package de.seltatec.android.domain.book;

import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.de_seltatec_android_domain_book_BookVolumeRealmProxyInterface;
import io.realm.internal.RealmObjectProxy;

public class BookVolume extends RealmObject implements de_seltatec_android_domain_book_BookVolumeRealmProxyInterface {

    private String id;
    private String title;
    private long price;
    private RealmList<BookSection> sections;

    /**
     * When the instance is a Realm proxy, its object context is injected first, so the default
     * assignments below already go through the proxy accessors. The defaults are an empty id and
     * title, a price of 0 and an empty section list, so a fresh instance has no null fields.
     */
    public BookVolume() {
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
        setId("");
        setTitle("");
        setPrice(0L);
        setSections(new RealmList<>());
    }

    public String getId() {
        return realmGet$id();
    }

    public void setId(final String id) {
        realmSet$id(id);
    }

    @Override
    public String realmGet$id() {
        return id;
    }

    @Override
    public void realmSet$id(final String id) {
        this.id = id;
    }

    public String getTitle() {
        return realmGet$title();
    }

    public void setTitle(final String title) {
        realmSet$title(title);
    }

    @Override
    public String realmGet$title() {
        return title;
    }

    @Override
    public void realmSet$title(final String title) {
        this.title = title;
    }

    public RealmList<BookSection> getSections() {
        return realmGet$sections();
    }

    public void setSections(final RealmList<BookSection> sections) {
        realmSet$sections(sections);
    }

    @Override
    public RealmList<BookSection> realmGet$sections() {
        return sections;
    }

    @Override
    public void realmSet$sections(final RealmList<BookSection> sections) {
        this.sections = sections;
    }

    public long getPrice() {
        return realmGet$price();
    }

    public void setPrice(final long price) {
        realmSet$price(price);
    }

    @Override
    public long realmGet$price() {
        return price;
    }

    @Override
    public void realmSet$price(final long price) {
        this.price = price;
    }
}
