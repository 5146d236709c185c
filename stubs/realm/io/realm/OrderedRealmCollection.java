/*
 * Stand-in for Realm Java 10 (io.realm:realm-android-library), whose native library loads only on
 * Android: an in-memory store kept in this process. Only the members the app calls.
 */
package io.realm;

import java.util.List;

/**
 * An ordered collection of Realm objects: {@link RealmResults} or {@link RealmList}.
 */
public interface OrderedRealmCollection<E> extends List<E> {

    /**
     * False once the Realm the collection belongs to is closed (an unmanaged list is always valid).
     */
    boolean isValid();

    /**
     * True for collections backed by a Realm, false for an unmanaged {@link RealmList}.
     */
    boolean isManaged();
}
