/*
 * Stand-in for Realm Java 10 (io.realm:realm-android-library), whose native library loads only on
 * Android: an in-memory store kept in this process. Only the members the app calls.
 */
package io.realm;

/**
 * The untyped view of a Realm that a migration works on: classes and fields by name. It runs
 * inside the write transaction of the migration.
 */
public class DynamicRealm {

    private final RealmStore store;
    private final RealmSchema schema;

    DynamicRealm(RealmStore store, RealmConfiguration configuration) {
        this.store = store;
        this.schema = new RealmSchema(store, configuration.getMigration().getClass());
    }

    public RealmSchema getSchema() {
        return schema;
    }

    /**
     * Deletes every object of the class.
     */
    public void delete(String className) {
        RealmObjectSchema objectSchema = schema.get(className);
        if (objectSchema == null) {
            throw new IllegalArgumentException("Class '" + className + "' does not exist.");
        }
        // No write-transaction check here, unlike Realm, which throws outside one.
        store.delete(store.rows(objectSchema.table));
    }
}
