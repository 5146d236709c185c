/*
 * Stand-in for Realm Java 10 (io.realm:realm-android-library), whose native library loads only on
 * Android: an in-memory store kept in this process. Only the members the app calls.
 */
package io.realm;

import android.os.Looper;

import io.realm.annotations.Ignore;
import io.realm.annotations.PrimaryKey;
import io.realm.exceptions.RealmMigrationNeededException;
import io.realm.exceptions.RealmPrimaryKeyConstraintException;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.net.JarURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Stream;

/**
 * The data of one Realm file (one per file path), shared by every Realm instance of the
 * process. Managed objects are the model instances held here; their fields are the stored values.
 * Writes run under one lock (one write transaction at a time); table structure is guarded by the
 * store's monitor, so a background writer and a reader on the main thread can work side by side.
 */
final class RealmStore {

    /**
     * Stores live only in this static map, one per file path, so every Realm opened on the same
     * path in this process shares one store. The data lasts only as long as the process, unlike
     * Realm Java, which keeps it in the file at that path.
     */
    private static final Map<String, RealmStore> STORES = new HashMap<>();

    /** Model classes by simple name, for the schema of a migration (Realm's module). */
    private static final Map<String, Class<? extends RealmObject>> MODEL_CLASSES = new ConcurrentHashMap<>();

    final String path;
    volatile long schemaVersion;
    /** Bumped on every change to stored objects and on every commit; results re-evaluate on a new value. */
    volatile long version;
    final ReentrantLock writeLock = new ReentrantLock();

    private final Map<String, Table> tables = new LinkedHashMap<>();
    private final Map<Thread, Realm> instances = new HashMap<>();
    private Snapshot transaction;

    private RealmStore(String path, long schemaVersion) {
        this.path = path;
        this.schemaVersion = schemaVersion;
    }

    // ------------------------------------------------------------------ opening

    /**
     * The store of the configuration's file path, created at the configuration's schema version when
     * new, migrated when it was stored at a lower version.
     */
    static RealmStore open(RealmConfiguration configuration) {
        RealmStore store;
        synchronized (STORES) {
            store = STORES.get(configuration.getPath());
            if (store == null) {
                store = new RealmStore(configuration.getPath(), configuration.getSchemaVersion());
                STORES.put(store.path, store);
                return store;
            }
        }
        store.migrateIfNeeded(configuration);
        return store;
    }

    private void migrateIfNeeded(RealmConfiguration configuration) {
        if (configuration.getSchemaVersion() == schemaVersion) {
            return;
        }
        writeLock.lock();
        try {
            long newVersion = configuration.getSchemaVersion();
            if (newVersion < schemaVersion) {
                throw new IllegalArgumentException(String.format("Provided schema version %d is less than last set version %d.", newVersion, schemaVersion));
            }
            if (newVersion == schemaVersion) {
                return;
            }
            if (configuration.getMigration() == null) {
                throw new RealmMigrationNeededException(path, "Migration is required due to the following errors:\n- Schema version changed from " + schemaVersion + " to " + newVersion + ", but no migration was set.");
            }
            begin();
            try {
                configuration.getMigration().migrate(new DynamicRealm(this, configuration), schemaVersion, newVersion);
                schemaVersion = newVersion;
            } catch (RuntimeException | Error e) {
                cancel();
                throw e;
            }
            commit();
        } finally {
            writeLock.unlock();
        }
    }

    // ------------------------------------------------------------------ instances

    synchronized Realm instance(Thread thread) {
        return instances.get(thread);
    }

    synchronized void putInstance(Thread thread, Realm realm) {
        instances.put(thread, realm);
    }

    synchronized void removeInstance(Thread thread) {
        instances.remove(thread);
    }

    synchronized List<Realm> instances() {
        return new ArrayList<>(instances.values());
    }

    // ------------------------------------------------------------------ schema

    /**
     * One class of the store: its columns, primary key and objects. The columns start as the stored
     * fields of the model class and change only through a migration.
     */
    static final class Table {
        final String name;
        final Class<? extends RealmObject> type;
        final LinkedHashMap<String, Column> columns = new LinkedHashMap<>();
        String primaryKey;
        final ArrayList<RealmObject> rows = new ArrayList<>();
        final HashMap<Object, RealmObject> byKey = new HashMap<>();

        Table(String name, Class<? extends RealmObject> type) {
            this.name = name;
            this.type = type;
            if (type != null) {
                ModelInfo info = ModelInfo.of(type);
                for (Field field : info.fields) {
                    columns.put(field.getName(), new Column(field.getName(), field.getType(), ModelInfo.linkTarget(field), ModelInfo.isList(field)));
                }
                primaryKey = info.primaryKey == null ? null : info.primaryKey.getName();
            }
        }

        Object key(RealmObject object) {
            return normalizeKey(valueOf(object, primaryKey));
        }
    }

    static final class Column {
        final String name;
        final Class<?> type;
        final String linkTarget;
        final boolean list;

        Column(String name, Class<?> type, String linkTarget, boolean list) {
            this.name = name;
            this.type = type;
            this.linkTarget = linkTarget;
            this.list = list;
        }
    }

    static Object normalizeKey(Object key) {
        if (key instanceof Integer || key instanceof Short || key instanceof Byte) {
            return ((Number) key).longValue();
        }
        return key;
    }

    Table table(Class<?> type) {
        // Any subclass of RealmObject other than RealmObject itself is accepted and gets a table
        // on first use. Realm Java also accepts classes that implement RealmModel and carry
        // @RealmClass, and rejects model classes that its schema module does not list.
        if (!RealmObject.class.isAssignableFrom(type) || type == RealmObject.class) {
            throw new IllegalArgumentException(type.getName() + " is not part of the schema for this Realm.");
        }
        @SuppressWarnings("unchecked")
        Class<? extends RealmObject> modelClass = (Class<? extends RealmObject>) type;
        MODEL_CLASSES.putIfAbsent(type.getSimpleName(), modelClass);
        synchronized (this) {
            Table table = tables.get(type.getSimpleName());
            if (table == null) {
                table = new Table(type.getSimpleName(), modelClass);
                tables.put(table.name, table);
            }
            return table;
        }
    }

    /**
     * The table of a class name, as a migration names it. A class the store has not met yet is looked
     * up among the app's model classes (what Realm's module holds); {@code null} when there is none.
     */
    Table table(String className, Class<?> anchor) {
        synchronized (this) {
            Table table = tables.get(className);
            if (table != null) {
                return table;
            }
        }
        Class<? extends RealmObject> type = findModelClass(className, anchor);
        return type == null ? null : table(type);
    }

    synchronized Table createTable(String className) {
        Table table = new Table(className, null);
        tables.put(className, table);
        return table;
    }

    synchronized List<RealmObject> rows(Table table) {
        return new ArrayList<>(table.rows);
    }

    /**
     * Looks for a subclass of RealmObject with this simple name next to the anchor class (in the
     * same class folder or jar), the way Realm's generated module lists every model class.
     */
    private static Class<? extends RealmObject> findModelClass(String simpleName, Class<?> anchor) {
        // Realm Java knows its model classes from the module its annotation processor generates.
        // This stub instead searches, at run time, the class folder or jar that holds the anchor
        // class. It takes the first non-abstract RealmObject subclass with that simple name and
        // caches it by simple name in MODEL_CLASSES.
        Class<? extends RealmObject> known = MODEL_CLASSES.get(simpleName);
        if (known != null || anchor == null) {
            return known;
        }
        ClassLoader loader = anchor.getClassLoader();
        String anchorPath = anchor.getName().replace('.', '/') + ".class";
        List<String> candidates = new ArrayList<>();
        try {
            URL url = loader.getResource(anchorPath);
            if (url == null) {
                return null;
            }
            if ("file".equals(url.getProtocol())) {
                String path = new File(url.toURI()).getPath();
                File root = new File(path.substring(0, path.length() - anchorPath.length()));
                try (Stream<Path> files = Files.walk(root.toPath())) {
                    files.filter(p -> p.getFileName().toString().equals(simpleName + ".class"))
                            .forEach(p -> candidates.add(root.toPath().relativize(p).toString().replace(File.separatorChar, '/')));
                }
            } else if ("jar".equals(url.getProtocol())) {
                try (JarFile jar = ((JarURLConnection) url.openConnection()).getJarFile()) {
                    Enumeration<JarEntry> entries = jar.entries();
                    while (entries.hasMoreElements()) {
                        String entry = entries.nextElement().getName();
                        if (entry.endsWith("/" + simpleName + ".class") || entry.equals(simpleName + ".class")) {
                            candidates.add(entry);
                        }
                    }
                }
            }
            for (String candidate : candidates) {
                Class<?> type = Class.forName(candidate.substring(0, candidate.length() - 6).replace('/', '.'), false, loader);
                if (RealmObject.class.isAssignableFrom(type) && !Modifier.isAbstract(type.getModifiers())) {
                    @SuppressWarnings("unchecked")
                    Class<? extends RealmObject> modelClass = (Class<? extends RealmObject>) type;
                    MODEL_CLASSES.putIfAbsent(simpleName, modelClass);
                    return modelClass;
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException("Could not look up the model class " + simpleName, e);
        }
        return null;
    }

    // ------------------------------------------------------------------ field access

    /**
     * The stored fields of a model class: declared fields up to RealmObject, without static,
     * transient and {@link Ignore} fields.
     */
    static final class ModelInfo {
        private static final Map<Class<?>, ModelInfo> CACHE = new ConcurrentHashMap<>();

        final List<Field> fields = new ArrayList<>();
        final Map<String, Field> byName = new HashMap<>();
        Field primaryKey;

        static ModelInfo of(Class<?> type) {
            ModelInfo info = CACHE.get(type);
            if (info == null) {
                info = new ModelInfo(type);
                CACHE.put(type, info);
            }
            return info;
        }

        private ModelInfo(Class<?> type) {
            List<Class<?>> hierarchy = new ArrayList<>();
            for (Class<?> c = type; c != null && c != RealmObject.class && c != Object.class; c = c.getSuperclass()) {
                hierarchy.add(0, c);
            }
            for (Class<?> c : hierarchy) {
                for (Field field : c.getDeclaredFields()) {
                    int modifiers = field.getModifiers();
                    if (Modifier.isStatic(modifiers) || Modifier.isTransient(modifiers) || field.isAnnotationPresent(Ignore.class) || field.isSynthetic()) {
                        continue;
                    }
                    field.setAccessible(true);
                    fields.add(field);
                    byName.put(field.getName(), field);
                    if (field.isAnnotationPresent(PrimaryKey.class)) {
                        primaryKey = field;
                    }
                }
            }
        }

        static boolean isList(Field field) {
            return RealmList.class.isAssignableFrom(field.getType());
        }

        static boolean isLink(Field field) {
            return RealmModel.class.isAssignableFrom(field.getType());
        }

        /** The model class a link or list field points to, or null for plain values. */
        static Class<?> targetClass(Field field) {
            if (isLink(field)) {
                return field.getType();
            }
            if (isList(field)) {
                Type generic = field.getGenericType();
                if (generic instanceof ParameterizedType) {
                    Type argument = ((ParameterizedType) generic).getActualTypeArguments()[0];
                    if (argument instanceof Class && RealmModel.class.isAssignableFrom((Class<?>) argument)) {
                        return (Class<?>) argument;
                    }
                }
            }
            return null;
        }

        static String linkTarget(Field field) {
            Class<?> target = targetClass(field);
            return target == null ? null : target.getSimpleName();
        }
    }

    static Object valueOf(RealmObject object, String fieldName) {
        Field field = ModelInfo.of(object.getClass()).byName.get(fieldName);
        if (field == null) {
            if (object.realm$extra != null && object.realm$extra.containsKey(fieldName)) {
                return object.realm$extra.get(fieldName);
            }
            throw new IllegalArgumentException("Field '" + fieldName + "' does not exist in " + object.getClass().getSimpleName() + ".");
        }
        try {
            return field.get(object);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    static void setValue(RealmObject object, String fieldName, Object value) {
        Field field = ModelInfo.of(object.getClass()).byName.get(fieldName);
        if (field == null) {
            if (object.realm$extra == null) {
                object.realm$extra = new HashMap<>();
            }
            object.realm$extra.put(fieldName, value);
            return;
        }
        setValue(field, object, value);
    }

    static void setValue(Field field, Object object, Object value) {
        Class<?> type = field.getType();
        if (value instanceof Number) {
            Number number = (Number) value;
            if (type == int.class || type == Integer.class) {
                value = number.intValue();
            } else if (type == long.class || type == Long.class) {
                value = number.longValue();
            } else if (type == short.class || type == Short.class) {
                value = number.shortValue();
            } else if (type == byte.class || type == Byte.class) {
                value = number.byteValue();
            } else if (type == double.class || type == Double.class) {
                value = number.doubleValue();
            } else if (type == float.class || type == Float.class) {
                value = number.floatValue();
            }
        }
        if (value == null && type.isPrimitive()) {
            value = defaultValue(type);
        }
        try {
            field.set(object, value);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    static Object defaultValue(Class<?> type) {
        if (type == boolean.class || type == Boolean.class) {
            return false;
        }
        if (type == int.class || type == Integer.class) {
            return 0;
        }
        if (type == long.class || type == Long.class) {
            return 0L;
        }
        if (type == short.class || type == Short.class) {
            return (short) 0;
        }
        if (type == byte.class || type == Byte.class) {
            return (byte) 0;
        }
        if (type == double.class || type == Double.class) {
            return 0d;
        }
        if (type == float.class || type == Float.class) {
            return 0f;
        }
        return null;
    }

    private static <E> E instantiate(Class<E> type) {
        try {
            Constructor<E> constructor = type.getDeclaredConstructor();
            constructor.setAccessible(true);
            return constructor.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Could not create an instance of " + type.getName(), e);
        }
    }

    // ------------------------------------------------------------------ transactions

    boolean inTransaction() {
        return writeLock.isHeldByCurrentThread() && transaction != null;
    }

    void checkWrite() {
        if (!inTransaction()) {
            throw new IllegalStateException("Cannot modify managed objects outside of a write transaction.");
        }
    }

    void touch() {
        version++;
    }

    /** Starts a write transaction; the caller holds the write lock. */
    void begin() {
        transaction = new Snapshot();
    }

    /**
     * Ends the write transaction: links and lists that hold unmanaged objects are brought into the
     * store (as Realm's setters would), then the changed objects are handed to every Looper thread
     * that has this Realm open.
     */
    void commit() {
        Snapshot before = transaction;
        Set<RealmObject> changed;
        long commitVersion;
        synchronized (this) {
            // Unmanaged objects placed in links or lists of stored objects are copied into the
            // store here, at commit, by walking every stored object of every table. Realm Java's
            // managed setters copy such an object in at the moment of assignment. So in this stub,
            // until the commit, such a link or list can still hold the unmanaged instance.
            for (Table table : new ArrayList<>(tables.values())) {
                for (RealmObject object : new ArrayList<>(table.rows)) {
                    bindFields(object);
                }
            }
            changed = before.changedSince();
            transaction = null;
            commitVersion = ++version;
        }
        if (!changed.isEmpty()) {
            for (Realm realm : instances()) {
                realm.postChanges(changed, commitVersion);
            }
        }
    }

    /** Puts back every table and every stored value as they were when the transaction began. */
    void cancel() {
        Snapshot before = transaction;
        synchronized (this) {
            before.restore();
            transaction = null;
            version++;
        }
    }

    /**
     * The stored state at the start of a write transaction: each table's objects and each object's
     * values (list contents copied), for rolling back and for telling which objects a commit changed.
     */
    private final class Snapshot {
        private final Map<Table, ArrayList<RealmObject>> rows = new HashMap<>();
        private final Map<Table, HashMap<Object, RealmObject>> keys = new HashMap<>();
        private final IdentityHashMap<RealmObject, Object[]> values = new IdentityHashMap<>();

        Snapshot() {
            synchronized (RealmStore.this) {
                for (Table table : tables.values()) {
                    rows.put(table, new ArrayList<>(table.rows));
                    keys.put(table, new HashMap<>(table.byKey));
                    for (RealmObject object : table.rows) {
                        values.put(object, state(object));
                    }
                }
            }
        }

        private Object[] state(RealmObject object) {
            List<Field> fields = ModelInfo.of(object.getClass()).fields;
            Object[] state = new Object[fields.size() + 1];
            for (int i = 0; i < fields.size(); i++) {
                Object value;
                try {
                    value = fields.get(i).get(object);
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
                state[i] = value instanceof RealmList ? new ListState((RealmList<?>) value) : value;
            }
            state[fields.size()] = object.realm$extra == null ? null : new HashMap<>(object.realm$extra);
            return state;
        }

        Set<RealmObject> changedSince() {
            Set<RealmObject> changed = Collections.newSetFromMap(new IdentityHashMap<>());
            Set<RealmObject> present = Collections.newSetFromMap(new IdentityHashMap<>());
            for (Table table : tables.values()) {
                for (RealmObject object : table.rows) {
                    present.add(object);
                    Object[] old = values.get(object);
                    if (old == null || !sameState(old, state(object))) {
                        changed.add(object);
                    }
                }
            }
            for (RealmObject object : values.keySet()) {
                if (!present.contains(object)) {
                    changed.add(object);
                }
            }
            return changed;
        }

        private boolean sameState(Object[] a, Object[] b) {
            for (int i = 0; i < a.length; i++) {
                Object x = a[i];
                Object y = b[i];
                if (x instanceof ListState && y instanceof ListState) {
                    if (!((ListState) x).sameAs((ListState) y)) {
                        return false;
                    }
                } else if (x instanceof byte[] && y instanceof byte[]) {
                    if (!Arrays.equals((byte[]) x, (byte[]) y)) {
                        return false;
                    }
                } else if (x instanceof RealmObject || y instanceof RealmObject) {
                    if (x != y) {
                        return false;
                    }
                } else if (!Objects.equals(x, y)) {
                    return false;
                }
            }
            return true;
        }

        void restore() {
            Set<RealmObject> kept = Collections.newSetFromMap(new IdentityHashMap<>());
            for (Table table : tables.values()) {
                ArrayList<RealmObject> oldRows = rows.get(table);
                for (RealmObject object : table.rows) {
                    if (oldRows == null || !values.containsKey(object)) {
                        object.realm$deleted = true;
                    }
                }
                table.rows.clear();
                table.byKey.clear();
                if (oldRows != null) {
                    table.rows.addAll(oldRows);
                    table.byKey.putAll(keys.get(table));
                    kept.addAll(oldRows);
                }
            }
            for (Map.Entry<RealmObject, Object[]> entry : values.entrySet()) {
                RealmObject object = entry.getKey();
                Object[] state = entry.getValue();
                List<Field> fields = ModelInfo.of(object.getClass()).fields;
                for (int i = 0; i < fields.size(); i++) {
                    Object value = state[i];
                    if (value instanceof ListState) {
                        value = ((ListState) value).restore();
                    }
                    setValue(fields.get(i), object, value);
                }
                @SuppressWarnings("unchecked")
                Map<String, Object> extra = (Map<String, Object>) state[fields.size()];
                object.realm$extra = extra == null ? null : new HashMap<>(extra);
                object.realm$deleted = !kept.contains(object);
            }
        }
    }

    private static final class ListState {
        final RealmList<?> list;
        final ArrayList<Object> content;

        ListState(RealmList<?> list) {
            this.list = list;
            this.content = new ArrayList<>(list.data);
        }

        boolean sameAs(ListState other) {
            if (list != other.list || content.size() != other.content.size()) {
                return false;
            }
            for (int i = 0; i < content.size(); i++) {
                Object x = content.get(i);
                Object y = other.content.get(i);
                if (x instanceof RealmObject ? x != y : !Objects.equals(x, y)) {
                    return false;
                }
            }
            return true;
        }

        @SuppressWarnings("unchecked")
        RealmList<?> restore() {
            ((RealmList<Object>) list).data.clear();
            ((RealmList<Object>) list).data.addAll(content);
            return list;
        }
    }

    // ------------------------------------------------------------------ writes

    private void insert(Table table, RealmObject object, Object key) {
        synchronized (this) {
            table.rows.add(object);
            if (table.primaryKey != null) {
                table.byKey.put(key, object);
            }
            // The stored row is the model instance itself: its fields hold the values, and
            // realm$store marks it as managed. Realm Java instead hands back a generated proxy
            // subclass whose accessors read the file. Reading a field directly on a managed object
            // therefore gives the stored value here, but not in Realm.
            object.realm$store = this;
            object.realm$deleted = false;
            version++;
        }
    }

    /** Realm.createObject: a new object made by the class's constructor, stored at once. */
    <E extends RealmModel> E createObject(Class<E> type, Object primaryKeyValue, boolean withKey) {
        checkWrite();
        Table table = table(type);
        if (withKey && table.primaryKey == null) {
            throw new IllegalArgumentException("'" + table.name + "' does not have a primary key defined.");
        }
        if (!withKey && table.primaryKey != null) {
            throw new io.realm.exceptions.RealmException("'" + table.name + "' has a primary key, use 'createObject(Class<E>, Object)' instead.");
        }
        Object key = normalizeKey(primaryKeyValue);
        synchronized (this) {
            if (withKey && table.byKey.containsKey(key)) {
                throw new RealmPrimaryKeyConstraintException("Primary key value already exists: " + primaryKeyValue + " .");
            }
        }
        E object = instantiate(type);
        RealmObject realmObject = (RealmObject) object;
        if (withKey) {
            setValue(realmObject, table.primaryKey, primaryKeyValue);
        }
        insert(table, realmObject, key);
        bindFields(realmObject);
        return object;
    }

    /**
     * copyToRealm (update false) and copyToRealmOrUpdate / insertOrUpdate (update true): copies the
     * unmanaged graph into managed objects, keeping identity (each unmanaged object maps to one managed
     * object, so cycles end), and returns the managed counterpart. Objects already managed here are
     * returned as they are.
     */
    @SuppressWarnings("unchecked")
    <E> E copyToStore(E object, boolean update, IdentityHashMap<Object, Object> done) {
        if (object == null) {
            return null;
        }
        RealmObject source = (RealmObject) object;
        if (source.realm$store == this) {
            if (source.realm$deleted) {
                throw new IllegalArgumentException("Object is no longer valid to operate on. Was it deleted by another thread?");
            }
            return object;
        }
        if (source.realm$store != null) {
            throw new IllegalArgumentException("Objects which belong to another Realm file cannot be copied into this Realm.");
        }
        Object copied = done.get(object);
        if (copied != null) {
            return (E) copied;
        }
        Table table = table(object.getClass());
        RealmObject target = null;
        Object key = null;
        if (table.primaryKey != null) {
            key = table.key(source);
            synchronized (this) {
                target = table.byKey.get(key);
            }
            if (target != null && !update) {
                throw new RealmPrimaryKeyConstraintException("Primary key value already exists: " + key + " .");
            }
        }
        boolean created = target == null;
        if (created) {
            target = (RealmObject) instantiate(object.getClass());
        }
        done.put(object, target);
        if (created) {
            if (table.primaryKey != null) {
                setValue(target, table.primaryKey, valueOf(source, table.primaryKey));
            }
            insert(table, target, key);
        }
        for (Field field : ModelInfo.of(object.getClass()).fields) {
            Object value;
            try {
                value = field.get(source);
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
            if (ModelInfo.isList(field)) {
                RealmList<Object> list = managedList(target, field);
                list.data.clear();
                if (value != null) {
                    for (Object element : ((RealmList<?>) value).data) {
                        list.data.add(element instanceof RealmObject ? copyToStore(element, update, done) : element);
                    }
                }
            } else if (ModelInfo.isLink(field)) {
                setValue(field, target, copyToStore(value, update, done));
            } else {
                setValue(field, target, value);
            }
        }
        version++;
        return (E) target;
    }

    /** The managed list held by a managed object's list field (made when the field holds none). */
    @SuppressWarnings("unchecked")
    private RealmList<Object> managedList(RealmObject owner, Field field) {
        Object value;
        try {
            value = field.get(owner);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        if (value instanceof RealmList && ((RealmList<?>) value).store == this) {
            return (RealmList<Object>) value;
        }
        RealmList<Object> list = new RealmList<>();
        list.store = this;
        list.elementClass = ModelInfo.targetClass(field);
        setValue(field, owner, list);
        return list;
    }

    /**
     * Makes a managed object's links and lists managed: a list field gets a managed list, unmanaged
     * objects in links or lists are copied in (upserted when they have a primary key).
     */
    private void bindFields(RealmObject object) {
        if (object.realm$deleted) {
            return;
        }
        for (Field field : ModelInfo.of(object.getClass()).fields) {
            Object value;
            try {
                value = field.get(object);
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
            if (ModelInfo.isList(field)) {
                RealmList<?> current = (RealmList<?>) value;
                if (current == null || current.store != this) {
                    RealmList<Object> list = managedList(object, field);
                    if (current != null) {
                        for (Object element : current.data) {
                            list.data.add(adopt(element));
                        }
                    }
                } else {
                    @SuppressWarnings("unchecked")
                    List<Object> data = ((RealmList<Object>) current).data;
                    for (int i = 0; i < data.size(); i++) {
                        Object element = data.get(i);
                        if (element instanceof RealmObject && ((RealmObject) element).realm$store != this) {
                            data.set(i, adopt(element));
                        }
                    }
                }
            } else if (ModelInfo.isLink(field) && value != null && ((RealmObject) value).realm$store != this) {
                setValue(field, object, adopt(value));
            }
        }
    }

    /** An element put into a managed list or link: unmanaged objects are copied into the store. */
    Object adopt(Object element) {
        if (element instanceof RealmObject && ((RealmObject) element).realm$store != this) {
            return copyToStore(element, true, new IdentityHashMap<>());
        }
        return element;
    }

    /**
     * Deletes the objects; links to them become null and lists drop them, as in Realm.
     */
    void delete(Collection<? extends RealmObject> objects) {
        checkWrite();
        Set<RealmObject> gone = Collections.newSetFromMap(new IdentityHashMap<>());
        for (RealmObject object : objects) {
            if (object.realm$store == this && !object.realm$deleted) {
                gone.add(object);
            }
        }
        if (gone.isEmpty()) {
            return;
        }
        synchronized (this) {
            for (RealmObject object : gone) {
                Table table = table(object.getClass());
                table.rows.remove(object);
                if (table.primaryKey != null) {
                    table.byKey.remove(table.key(object));
                }
                object.realm$deleted = true;
            }
            for (Table table : tables.values()) {
                for (RealmObject object : table.rows) {
                    for (Field field : ModelInfo.of(object.getClass()).fields) {
                        try {
                            Object value = field.get(object);
                            if (value instanceof RealmList) {
                                ((RealmList<?>) value).data.removeIf(gone::contains);
                            } else if (value instanceof RealmObject && gone.contains(value)) {
                                field.set(object, null);
                            }
                        } catch (IllegalAccessException e) {
                            throw new IllegalStateException(e);
                        }
                    }
                }
            }
            version++;
        }
    }

    /** copyFromRealm: a detached deep copy (identity kept, @Ignore fields left at their defaults). */
    @SuppressWarnings("unchecked")
    <E> E copyFromStore(E object, IdentityHashMap<Object, Object> done) {
        if (object == null) {
            return null;
        }
        Object copied = done.get(object);
        if (copied != null) {
            return (E) copied;
        }
        RealmObject source = (RealmObject) object;
        E target = (E) instantiate(object.getClass());
        done.put(object, target);
        for (Field field : ModelInfo.of(object.getClass()).fields) {
            Object value;
            try {
                value = field.get(source);
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
            if (value instanceof RealmList) {
                RealmList<Object> list = new RealmList<>();
                for (Object element : ((RealmList<?>) value).data) {
                    list.data.add(element instanceof RealmObject ? copyFromStore(element, done) : element);
                }
                value = list;
            } else if (value instanceof RealmObject) {
                value = copyFromStore(value, done);
            }
            setValue(field, target, value);
        }
        return target;
    }

    // ------------------------------------------------------------------ helpers for migrations

    /** Adds a column to every object of a table that has no such field: they get its default value. */
    void addColumn(Table table, Column column) {
        synchronized (this) {
            table.columns.put(column.name, column);
            for (RealmObject object : table.rows) {
                if (!ModelInfo.of(object.getClass()).byName.containsKey(column.name)) {
                    setValue(object, column.name, column.list ? new RealmList<>() : defaultValue(column.type));
                }
            }
            version++;
        }
    }

    void removeColumn(Table table, String fieldName) {
        synchronized (this) {
            table.columns.remove(fieldName);
            for (RealmObject object : table.rows) {
                if (object.realm$extra != null) {
                    object.realm$extra.remove(fieldName);
                }
            }
            version++;
        }
    }

    void setPrimaryKey(Table table, String fieldName) {
        synchronized (this) {
            HashMap<Object, RealmObject> keys = new HashMap<>();
            for (RealmObject object : table.rows) {
                Object key = normalizeKey(valueOf(object, fieldName));
                if (keys.put(key, object) != null) {
                    throw new IllegalArgumentException("Field '" + fieldName + "' of '" + table.name + "' holds duplicate values: " + key);
                }
            }
            table.primaryKey = fieldName;
            table.byKey.clear();
            table.byKey.putAll(keys);
        }
    }

    static boolean isMainThread() {
        Looper main = Looper.getMainLooper();
        return main != null && main.getThread() == Thread.currentThread();
    }
}
