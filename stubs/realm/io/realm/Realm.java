/*
 * Stand-in for Realm Java 10 (io.realm:realm-android-library), whose native library loads only on
 * Android: an in-memory store kept in this process. Only the members the app calls.
 */
package io.realm;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import io.realm.exceptions.RealmException;

import java.io.Closeable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

/**
 * A thread's view of a Realm. As in Realm, getDefaultInstance hands out one reference-counted
 * instance per thread; the data itself is shared by all threads (see {@link RealmStore}). On a
 * thread with a Looper, query results keep their rows until the change notification of a commit
 * made elsewhere arrives on that Looper (or until this thread writes or refreshes); listeners are
 * called there.
 */
public class Realm implements Closeable {

    /**
     * The work of {@link #executeTransaction(Transaction)}.
     */
    public interface Transaction {
        void execute(Realm realm);
    }

    private static Context applicationContext;
    private static RealmConfiguration defaultConfiguration;

    final RealmStore store;
    final RealmConfiguration configuration;
    private final Thread thread;
    private final Looper looper;
    private int references = 1;
    private boolean closed;
    private long readVersion;

    private final List<ResultsListener> resultsListeners = new ArrayList<>();
    private final List<ObjectListener> objectListeners = new ArrayList<>();
    private final Set<RealmObject> pendingChanges = Collections.newSetFromMap(new IdentityHashMap<>());
    private long pendingVersion;
    private boolean deliveryPosted;

    private Realm(RealmStore store, RealmConfiguration configuration) {
        this.store = store;
        this.configuration = configuration;
        this.thread = Thread.currentThread();
        this.looper = Looper.myLooper();
        this.readVersion = store.version;
    }

    // ------------------------------------------------------------------ set-up

    /**
     * Realm initialises once per process; here a new Application (as each Robolectric test brings)
     * starts over with its own files folder and the default configuration.
     */
    public static synchronized void init(Context context) {
        Context application = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        if (application != applicationContext) {
            applicationContext = application;
            defaultConfiguration = new RealmConfiguration.Builder().build();
        }
    }

    public static Context getApplicationContext() {
        return applicationContext;
    }

    public static synchronized void setDefaultConfiguration(RealmConfiguration configuration) {
        if (configuration == null) {
            throw new IllegalArgumentException("A non-null RealmConfiguration must be provided");
        }
        defaultConfiguration = configuration;
    }

    public static Realm getDefaultInstance() {
        RealmConfiguration configuration;
        synchronized (Realm.class) {
            configuration = defaultConfiguration;
        }
        if (configuration == null) {
            throw new IllegalStateException("Call `Realm.init(Context)` before calling this method.");
        }
        RealmStore store = RealmStore.open(configuration);
        synchronized (store) {
            Realm realm = store.instance(Thread.currentThread());
            if (realm != null) {
                realm.references++;
                return realm;
            }
            realm = new Realm(store, configuration);
            store.putInstance(Thread.currentThread(), realm);
            return realm;
        }
    }

    /**
     * Gives back this thread's reference; the last one closes the instance (cancelling an open write
     * transaction and dropping its listeners).
     */
    @Override
    public void close() {
        if (Thread.currentThread() != thread) {
            throw new IllegalStateException("Realm access from incorrect thread. Realm instance can only be closed on the thread it was created.");
        }
        if (closed) {
            return;
        }
        synchronized (store) {
            references--;
            if (references > 0) {
                return;
            }
            closed = true;
            store.removeInstance(thread);
        }
        if (store.inTransaction()) {
            cancelTransaction();
        }
        resultsListeners.clear();
        objectListeners.clear();
    }

    boolean isClosed() {
        return closed;
    }

    void checkOpen() {
        if (closed) {
            throw new IllegalStateException("This Realm instance has already been closed, making it unusable.");
        }
        if (Thread.currentThread() != thread) {
            throw new IllegalStateException("Realm access from incorrect thread. Realm objects can only be accessed on the thread they were created.");
        }
    }

    void checkInTransaction() {
        checkOpen();
        if (!store.inTransaction()) {
            throw new IllegalStateException("Changing Realm data can only be done from inside a transaction.");
        }
    }

    void checkQueriesAllowed() {
        if (!configuration.isAllowQueriesOnUiThread() && RealmStore.isMainThread()) {
            throw new RealmException("Queries on the UI thread have been disabled. They can be enabled by setting 'RealmConfiguration.Builder.allowQueriesOnUiThread(true)'.");
        }
    }

    /** The store version this thread's results show. */
    long visibleVersion() {
        // On a thread without a Looper this returns the newest store version, so results read
        // there always show other threads' commits at once; real Realm keeps such an instance at
        // the version it last read until refresh() is called or a write transaction begins.
        if (looper == null || store.inTransaction()) {
            return store.version;
        }
        return readVersion;
    }

    // ------------------------------------------------------------------ transactions

    public void beginTransaction() {
        checkOpen();
        if (!configuration.isAllowWritesOnUiThread() && RealmStore.isMainThread()) {
            throw new RealmException("Running transactions on the UI thread has been disabled. It can be enabled by setting 'RealmConfiguration.Builder.allowWritesOnUiThread(true)'.");
        }
        if (store.writeLock.isHeldByCurrentThread()) {
            throw new IllegalStateException("The Realm is already in a write transaction in " + store.path);
        }
        store.writeLock.lock();
        store.begin();
        readVersion = store.version;
    }

    public void commitTransaction() {
        checkInTransaction();
        try {
            store.commit();
        } finally {
            store.writeLock.unlock();
        }
        readVersion = store.version;
    }

    public boolean isInTransaction() {
        checkOpen();
        return store.inTransaction();
    }

    public void cancelTransaction() {
        checkInTransaction();
        try {
            store.cancel();
        } finally {
            store.writeLock.unlock();
        }
        readVersion = store.version;
    }

    public void executeTransaction(Transaction transaction) {
        if (transaction == null) {
            throw new IllegalArgumentException("Transaction should not be null");
        }
        beginTransaction();
        try {
            transaction.execute(this);
        } catch (RuntimeException | Error e) {
            if (store.inTransaction()) {
                cancelTransaction();
            }
            throw e;
        }
        commitTransaction();
    }

    /**
     * Brings this thread's results to the latest data and calls the listeners whose results moved.
     */
    public void refresh() {
        // Real Realm throws IllegalStateException when refresh() is called inside a write
        // transaction; this stub has no such check and goes on to deliver to the listeners.
        checkOpen();
        deliver(Collections.<RealmObject>emptySet(), store.version);
    }

    // ------------------------------------------------------------------ objects

    public <E extends RealmModel> RealmQuery<E> where(Class<E> clazz) {
        checkOpen();
        return new RealmQuery<>(this, clazz, null);
    }

    public <E extends RealmModel> E createObject(Class<E> clazz) {
        checkInTransaction();
        return store.createObject(clazz, null, false);
    }

    public <E extends RealmModel> E createObject(Class<E> clazz, Object primaryKeyValue) {
        checkInTransaction();
        return store.createObject(clazz, primaryKeyValue, true);
    }

    public <E extends RealmModel> E copyToRealm(E object) {
        checkInTransaction();
        checkNotNull(object);
        return store.copyToStore(object, false, new IdentityHashMap<>());
    }

    public <E extends RealmModel> E copyToRealmOrUpdate(E object) {
        checkInTransaction();
        checkNotNull(object);
        checkHasPrimaryKey(object.getClass());
        return store.copyToStore(object, true, new IdentityHashMap<>());
    }

    public void insertOrUpdate(RealmModel object) {
        checkInTransaction();
        checkNotNull(object);
        store.copyToStore(object, true, new IdentityHashMap<>());
    }

    public <E extends RealmModel> E copyFromRealm(E realmObject) {
        checkOpen();
        checkNotNull(realmObject);
        RealmObject object = (RealmObject) realmObject;
        if (object.realm$store == null || object.realm$deleted) {
            throw new IllegalArgumentException("Only valid managed objects can be copied from Realm.");
        }
        return store.copyFromStore(realmObject, new IdentityHashMap<>());
    }

    /** Deletes every object of the class. */
    public void delete(Class<? extends RealmModel> clazz) {
        checkInTransaction();
        store.delete(store.rows(store.table(clazz)));
    }

    private static void checkNotNull(Object object) {
        if (object == null) {
            throw new IllegalArgumentException("Null objects cannot be copied into Realm.");
        }
    }

    private void checkHasPrimaryKey(Class<?> clazz) {
        if (store.table(clazz).primaryKey == null) {
            throw new IllegalArgumentException("A RealmObject with no @PrimaryKey cannot be updated: " + clazz);
        }
    }

    // ------------------------------------------------------------------ listeners

    private static final class ResultsListener {
        final RealmResults<?> results;
        final RealmChangeListener<?> listener;
        final long since;
        List<Object> shown;

        ResultsListener(RealmResults<?> results, RealmChangeListener<?> listener, long since) {
            this.results = results;
            this.listener = listener;
            this.since = since;
            this.shown = new ArrayList<>(results.rows());
        }
    }

    private static final class ObjectListener {
        final RealmObject object;
        final RealmChangeListener<?> listener;
        final long since;

        ObjectListener(RealmObject object, RealmChangeListener<?> listener, long since) {
            this.object = object;
            this.listener = listener;
            this.since = since;
        }
    }

    private void checkCanListen(Object listener) {
        checkOpen();
        if (listener == null) {
            throw new IllegalArgumentException("Listener should not be null");
        }
        if (looper == null) {
            throw new IllegalStateException("Realm cannot be automatically updated on a thread without a looper.");
        }
    }

    void addResultsListener(RealmResults<?> results, RealmChangeListener<?> listener) {
        checkCanListen(listener);
        resultsListeners.add(new ResultsListener(results, listener, store.version));
    }

    void removeResultsListener(RealmResults<?> results, RealmChangeListener<?> listener) {
        resultsListeners.removeIf(l -> l.results == results && (listener == null || l.listener == listener));
    }

    void addObjectListener(RealmObject object, RealmChangeListener<?> listener) {
        checkCanListen(listener);
        objectListeners.add(new ObjectListener(object, listener, store.version));
    }

    void removeObjectListener(RealmObject object, RealmChangeListener<?> listener) {
        objectListeners.removeIf(l -> l.object == object && l.listener == listener);
    }

    /**
     * Called by the store after a commit on any thread (commitVersion is the store version it
     * left): the news goes to this thread's Looper. Commits that follow one another before the
     * Looper gets to it are delivered together.
     */
    void postChanges(Set<RealmObject> changed, long commitVersion) {
        if (looper == null) {
            return;
        }
        synchronized (pendingChanges) {
            pendingChanges.addAll(changed);
            pendingVersion = commitVersion;
            if (deliveryPosted) {
                return;
            }
            deliveryPosted = true;
        }
        new Handler(looper).post(new Runnable() {
            @Override
            public void run() {
                Set<RealmObject> changes = Collections.newSetFromMap(new IdentityHashMap<>());
                long version;
                synchronized (pendingChanges) {
                    changes.addAll(pendingChanges);
                    pendingChanges.clear();
                    version = pendingVersion;
                    deliveryPosted = false;
                }
                deliver(changes, version);
            }
        });
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private void deliver(Set<RealmObject> changed, long commitVersion) {
        if (closed) {
            return;
        }
        readVersion = store.version;
        for (ResultsListener entry : new ArrayList<>(resultsListeners)) {
            if (!resultsListeners.contains(entry) || !entry.results.isValid()) {
                continue;
            }
            List<?> rows = entry.results.rows();
            boolean moved = rows.size() != entry.shown.size();
            for (int i = 0; i < rows.size() && !moved; i++) {
                Object row = rows.get(i);
                moved = row != entry.shown.get(i) || (commitVersion > entry.since && changed.contains(row));
            }
            entry.shown = new ArrayList<>(rows);
            if (moved) {
                ((RealmChangeListener) entry.listener).onChange(entry.results);
            }
        }
        for (ObjectListener entry : new ArrayList<>(objectListeners)) {
            if (objectListeners.contains(entry) && commitVersion > entry.since && changed.contains(entry.object)) {
                ((RealmChangeListener) entry.listener).onChange(entry.object);
            }
        }
    }
}
