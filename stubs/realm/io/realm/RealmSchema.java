/*
 * Stand-in for Realm Java 10 (io.realm:realm-android-library), whose native library loads only on
 * Android: an in-memory store kept in this process. Only the members the app calls.
 */
package io.realm;

/**
 * The classes of a Realm, as a migration sees them.
 *
 * The store keeps no older schema than the one of the model classes: a class enters it with the
 * fields its model class has now. A migration step that creates a class, or adds a field, that is
 * already there therefore finds it and keeps it (stored values stay) where Realm would refuse.
 */
public class RealmSchema {

    private final RealmStore store;
    private final Class<?> anchor;

    RealmSchema(RealmStore store, Class<?> anchor) {
        this.store = store;
        this.anchor = anchor;
    }

    /**
     * The schema of a class, or null when the Realm has no such class.
     */
    public RealmObjectSchema get(String className) {
        RealmStore.Table table = store.table(className, anchor);
        return table == null ? null : new RealmObjectSchema(store, table);
    }

    /**
     * Adds a class without fields (or, see above, returns the one of that name already present).
     */
    public RealmObjectSchema create(String className) {
        RealmStore.Table table = store.table(className, anchor);
        if (table == null) {
            table = store.createTable(className);
        }
        return new RealmObjectSchema(store, table);
    }
}
