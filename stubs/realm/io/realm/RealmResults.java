/*
 * Stand-in for Realm Java 10 (io.realm:realm-android-library), whose native library loads only on
 * Android: an in-memory store kept in this process. Only the members the app calls.
 */
package io.realm;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * The live result of a query: it is evaluated again once the data changed (after a commit; on a
 * Looper thread once that commit's notification has arrived there). Iteration runs over a snapshot
 * of the rows, so deleting while iterating is safe.
 */
public class RealmResults<E> extends AbstractList<E> implements OrderedRealmCollection<E> {

    private final Realm realm;
    private final RealmQuery<E> query;
    private List<E> rows;
    private long evaluatedVersion;

    RealmResults(Realm realm, RealmQuery<E> query) {
        this.realm = realm;
        this.query = query;
        this.evaluatedVersion = realm.visibleVersion();
        this.rows = query.evaluate();
    }

    List<E> rows() {
        realm.checkOpen();
        long version = realm.visibleVersion();
        if (version != evaluatedVersion) {
            evaluatedVersion = version;
            rows = query.evaluate();
        }
        return rows;
    }

    @Override
    public E get(int location) {
        return rows().get(location);
    }

    @Override
    public int size() {
        return rows().size();
    }

    @Override
    public Iterator<E> iterator() {
        return Collections.unmodifiableList(new ArrayList<>(rows())).iterator();
    }

    /**
     * Deletes every object of the result (inside a write transaction); true when there was one.
     */
    public boolean deleteAllFromRealm() {
        realm.checkInTransaction();
        List<E> current = new ArrayList<>(rows());
        if (current.isEmpty()) {
            return false;
        }
        List<RealmObject> objects = new ArrayList<>();
        for (E row : current) {
            objects.add((RealmObject) row);
        }
        realm.store.delete(objects);
        return true;
    }

    public void addChangeListener(RealmChangeListener<RealmResults<E>> listener) {
        realm.addResultsListener(this, listener);
    }

    public void removeChangeListener(RealmChangeListener<RealmResults<E>> listener) {
        if (listener == null) {
            throw new IllegalArgumentException("Listener should not be null");
        }
        realm.removeResultsListener(this, listener);
    }

    public void removeAllChangeListeners() {
        realm.removeResultsListener(this, null);
    }

    @Override
    public boolean isValid() {
        return !realm.isClosed();
    }

    @Override
    public boolean isManaged() {
        return true;
    }
}
