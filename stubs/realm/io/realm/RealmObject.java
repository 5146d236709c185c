/*
 * Stand-in for Realm Java 10 (io.realm:realm-android-library), whose native library loads only on
 * Android: an in-memory store kept in this process. Only the members the app calls.
 */
package io.realm;

import java.util.Map;

/**
 * Base class of the stored model classes. A managed object is a model instance held by the store:
 * its stored fields are the data (Realm's generated proxies are not used).
 */
public abstract class RealmObject implements RealmModel {

    /** The store holding this object; null while unmanaged. */
    transient RealmStore realm$store;
    transient boolean realm$deleted;
    /** Values of columns a migration added that the model class does not declare. */
    transient Map<String, Object> realm$extra;

    /**
     * True for objects held by a Realm (returned by a query, createObject or copyToRealm*).
     */
    public final boolean isManaged() {
        return realm$store != null;
    }

    /**
     * False once a managed object is deleted; unmanaged objects are always valid.
     */
    public final boolean isValid() {
        return realm$store == null || !realm$deleted;
    }

    /**
     * Deletes this object from the Realm (inside a write transaction); links to it become null and
     * lists drop it.
     */
    public final void deleteFromRealm() {
        if (realm$store == null) {
            throw new IllegalArgumentException("Object not managed by Realm, so it cannot be removed.");
        }
        if (realm$deleted) {
            throw new IllegalStateException("Object malformed: missing object in Realm. Make sure to instantiate RealmObjects with Realm.createObject()");
        }
        realm$store.delete(java.util.Collections.singletonList(this));
    }

    /**
     * Calls the listener on this thread's Looper after each commit that changed (or deleted) this
     * object. This thread must have the object's Realm open.
     */
    public final <E extends RealmModel> void addChangeListener(RealmChangeListener<E> listener) {
        // A null listener is not rejected here, unlike removeChangeListener; Realm throws
        // IllegalArgumentException for it.
        realmOfThisThread().addObjectListener(this, listener);
    }

    public final <E extends RealmModel> void removeChangeListener(RealmChangeListener<E> listener) {
        if (listener == null) {
            throw new IllegalArgumentException("Listener should not be null");
        }
        realmOfThisThread().removeObjectListener(this, listener);
    }

    private Realm realmOfThisThread() {
        if (realm$store == null) {
            throw new IllegalArgumentException("Cannot add or remove a change listener on an unmanaged RealmObject (created outside of Realm)");
        }
        Realm realm = realm$store.instance(Thread.currentThread());
        if (realm == null) {
            throw new IllegalStateException("This Realm instance has already been closed, making it unusable.");
        }
        return realm;
    }
}
