/*
 * Stand-in for Realm Java 10 (io.realm:realm-android-library), whose native library loads only on
 * Android: an in-memory store kept in this process. Only the members the app calls.
 */
package io.realm;

/**
 * The accessor interface Realm generates for Bookmark.
 */
public interface de_seltatec_android_domain_book_BookmarkRealmProxyInterface {

    int realmGet$bookmarkType();

    void realmSet$bookmarkType(int value);

    String realmGet$title();

    void realmSet$title(String value);

    String realmGet$target();

    void realmSet$target(String value);
}
