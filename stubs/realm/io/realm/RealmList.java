/*
 * Stand-in for Realm Java 10 (io.realm:realm-android-library), whose native library loads only on
 * Android: an in-memory store kept in this process. Only the members the app calls.
 */
package io.realm;

import java.util.AbstractList;
import java.util.ArrayList;

/**
 * A list field of a model class. Unmanaged it is a plain list. The list of a managed object is
 * managed: it changes only inside a write transaction, and an unmanaged object added to it is
 * copied into the Realm (upserted when it has a primary key), as in Realm.
 */
public class RealmList<E> extends AbstractList<E> implements OrderedRealmCollection<E> {

    final ArrayList<E> data = new ArrayList<>();
    /** The store of the owning managed object; null for an unmanaged list. */
    RealmStore store;
    /** The model class of the elements of a managed list of objects. */
    Class<?> elementClass;

    public RealmList() {
    }

    @Override
    public E get(int location) {
        // A managed list is read here even after its Realm is closed, and size does the same;
        // Realm's get and size throw IllegalStateException then.
        return data.get(location);
    }

    @Override
    public int size() {
        return data.size();
    }

    @Override
    public void add(int location, E element) {
        data.add(location, managed(element));
        changed();
    }

    @Override
    public E set(int location, E element) {
        E old = data.set(location, managed(element));
        changed();
        return old;
    }

    @Override
    public E remove(int location) {
        checkWrite();
        E old = data.remove(location);
        changed();
        return old;
    }

    @Override
    public void clear() {
        checkWrite();
        data.clear();
        changed();
    }

    /**
     * A query over the objects in this managed list.
     */
    public RealmQuery<E> where() {
        if (store == null) {
            throw new UnsupportedOperationException("This method is only available in managed mode.");
        }
        Realm realm = store.instance(Thread.currentThread());
        if (realm == null) {
            throw new IllegalStateException("This Realm instance has already been closed, making it unusable.");
        }
        if (elementClass == null) {
            throw new UnsupportedOperationException("Queries are only available on lists of objects.");
        }
        @SuppressWarnings("unchecked")
        Class<E> clazz = (Class<E>) elementClass;
        return new RealmQuery<>(realm, clazz, this);
    }

    @Override
    public boolean isValid() {
        return store == null || store.instance(Thread.currentThread()) != null;
    }

    @Override
    public boolean isManaged() {
        return store != null;
    }

    private void checkWrite() {
        if (store != null) {
            store.checkWrite();
        }
    }

    @SuppressWarnings("unchecked")
    private E managed(E element) {
        checkWrite();
        return store == null ? element : (E) store.adopt(element);
    }

    private void changed() {
        modCount++;
        if (store != null) {
            store.touch();
        }
    }
}
