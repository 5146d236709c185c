/*
 * Stand-in for Realm Java 10 (io.realm:realm-android-library), whose native library loads only on
 * Android: an in-memory store kept in this process. Only the members the app calls.
 */
package io.realm;

import de.seltatec.android.domain.book.BookSection;

/**
 * The accessor interface Realm generates for BookVolume.
 */
public interface de_seltatec_android_domain_book_BookVolumeRealmProxyInterface {

    String realmGet$id();

    void realmSet$id(String value);

    String realmGet$title();

    void realmSet$title(String value);

    long realmGet$price();

    void realmSet$price(long value);

    RealmList<BookSection> realmGet$sections();

    void realmSet$sections(RealmList<BookSection> value);
}
