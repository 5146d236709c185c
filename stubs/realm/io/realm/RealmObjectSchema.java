/*
 * Stand-in for Realm Java 10 (io.realm:realm-android-library), whose native library loads only on
 * Android: an in-memory store kept in this process. Only the members the app calls.
 */
package io.realm;

import java.util.Arrays;
import java.util.Date;

/**
 * The fields of one class, changed by a migration. See {@link RealmSchema} for fields that the
 * model classes already have.
 */
public class RealmObjectSchema {

    /**
     * The work of {@link #transform(Function)}, applied to each object of the class.
     */
    public interface Function {
        void apply(DynamicRealmObject obj);
    }

    private final RealmStore store;
    final RealmStore.Table table;

    RealmObjectSchema(RealmStore store, RealmStore.Table table) {
        this.store = store;
        this.table = table;
    }

    public RealmObjectSchema addField(String fieldName, Class<?> fieldType, FieldAttribute... attributes) {
        if (fieldType == null || !(fieldType.isPrimitive() || fieldType == String.class || fieldType == Date.class || fieldType == byte[].class
                || Number.class.isAssignableFrom(fieldType) || fieldType == Boolean.class)) {
            throw new IllegalArgumentException("Realm doesn't support this field type: " + fieldName + "(" + fieldType + ")");
        }
        addColumn(new RealmStore.Column(fieldName, fieldType, null, false));
        if (Arrays.asList(attributes).contains(FieldAttribute.PRIMARY_KEY)) {
            addPrimaryKey(fieldName);
        }
        return this;
    }

    public RealmObjectSchema addRealmObjectField(String fieldName, RealmObjectSchema objectSchema) {
        addColumn(new RealmStore.Column(fieldName, RealmObject.class, objectSchema.table.name, false));
        return this;
    }

    public RealmObjectSchema addRealmListField(String fieldName, RealmObjectSchema objectSchema) {
        addColumn(new RealmStore.Column(fieldName, RealmList.class, objectSchema.table.name, true));
        return this;
    }

    /**
     * An existing field is silently left as it is here, unlike Realm, whose addField,
     * addRealmObjectField and addRealmListField throw IllegalArgumentException when the class
     * already has a field of that name.
     */
    private void addColumn(RealmStore.Column column) {
        if (!table.columns.containsKey(column.name)) {
            store.addColumn(table, column);
        }
    }

    public RealmObjectSchema removeField(String fieldName) {
        if (!table.columns.containsKey(fieldName)) {
            throw new IllegalArgumentException("Field name doesn't exist on object '" + table.name + "': " + fieldName);
        }
        if (fieldName.equals(table.primaryKey)) {
            table.primaryKey = null;
        }
        store.removeColumn(table, fieldName);
        return this;
    }

    public RealmObjectSchema addPrimaryKey(String fieldName) {
        if (!table.columns.containsKey(fieldName)) {
            throw new IllegalArgumentException("Field name doesn't exist on object '" + table.name + "': " + fieldName);
        }
        if (table.primaryKey != null && !table.primaryKey.equals(fieldName)) {
            throw new IllegalStateException("Primary key is already defined for '" + table.name + "': " + table.primaryKey);
        }
        store.setPrimaryKey(table, fieldName);
        return this;
    }

    public RealmObjectSchema transform(Function function) {
        if (function != null) {
            for (RealmObject object : store.rows(table)) {
                function.apply(new DynamicRealmObject(store, table, object));
            }
        }
        return this;
    }
}
