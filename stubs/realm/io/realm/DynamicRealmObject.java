/*
 * Stand-in for Realm Java 10 (io.realm:realm-android-library), whose native library loads only on
 * Android: an in-memory store kept in this process. Only the members the app calls.
 */
package io.realm;

import java.util.Date;

/**
 * A stored object read and written by field name, as a migration's transform sees it.
 */
public class DynamicRealmObject {

    private final RealmStore store;
    private final RealmStore.Table table;
    final RealmObject object;

    DynamicRealmObject(RealmStore store, RealmStore.Table table, RealmObject object) {
        this.store = store;
        this.table = table;
        this.object = object;
    }

    public int getInt(String fieldName) {
        Object value = get(fieldName);
        if (!(value instanceof Number)) {
            throw new IllegalArgumentException("Field '" + fieldName + "' is not a number: " + value);
        }
        return ((Number) value).intValue();
    }

    public void setInt(String fieldName, int value) {
        set(fieldName, value);
    }

    public void setBoolean(String fieldName, boolean value) {
        set(fieldName, value);
    }

    public void setString(String fieldName, String value) {
        set(fieldName, value);
    }

    public void setDate(String fieldName, Date value) {
        set(fieldName, value);
    }

    public void setObject(String fieldName, DynamicRealmObject value) {
        set(fieldName, value == null ? null : value.object);
    }

    /**
     * Replaces the content of a list field; objects are given as DynamicRealmObjects.
     */
    @SuppressWarnings("unchecked")
    public <E> void setList(String fieldName, RealmList<E> list) {
        check(fieldName);
        Object current = RealmStore.valueOf(object, fieldName);
        RealmList<Object> target = current instanceof RealmList ? (RealmList<Object>) current : new RealmList<>();
        target.data.clear();
        if (list != null) {
            for (E element : list.data) {
                target.data.add(element instanceof DynamicRealmObject ? ((DynamicRealmObject) element).object : element);
            }
        }
        if (target != current) {
            RealmStore.setValue(object, fieldName, target);
        }
        store.touch();
    }

    private Object get(String fieldName) {
        check(fieldName);
        return RealmStore.valueOf(object, fieldName);
    }

    private void set(String fieldName, Object value) {
        check(fieldName);
        RealmStore.setValue(object, fieldName, value);
    }

    private void check(String fieldName) {
        if (!table.columns.containsKey(fieldName)) {
            throw new IllegalArgumentException("Illegal Argument: Field not found: " + fieldName);
        }
    }
}
