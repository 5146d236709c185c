/*
 * Stand-in for io.realm:android-adapters 4.x (RealmRecyclerViewAdapter), which is not served, over
 * the in-memory Realm stand-in and androidx RecyclerView. Only the members the app calls.
 */
package io.realm;

import androidx.recyclerview.widget.RecyclerView;

/**
 * A RecyclerView adapter over an ordered Realm collection. With autoUpdate it listens to the
 * collection while attached to a RecyclerView (and from updateData on) and refreshes the view
 * after each change.
 */
public abstract class RealmRecyclerViewAdapter<T extends RealmModel, S extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<S> {

    private final boolean hasAutoUpdates;
    private final RealmChangeListener<RealmResults<T>> listener;
    private OrderedRealmCollection<T> adapterData;

    public RealmRecyclerViewAdapter(OrderedRealmCollection<T> data, boolean autoUpdate) {
        if (data != null && !data.isManaged()) {
            throw new IllegalStateException("Only use this adapter with managed RealmCollection, for un-managed lists you can just use the BaseRecyclerViewAdapter");
        }
        this.adapterData = data;
        this.hasAutoUpdates = autoUpdate;
        this.listener = autoUpdate ? new RealmChangeListener<RealmResults<T>>() {
            @Override
            public void onChange(RealmResults<T> results) {
                // Refreshes the whole list on every change, unlike the library, which sends ranged
                // insert, delete and change notifications.
                notifyDataSetChanged();
            }
        } : null;
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        if (hasAutoUpdates && isDataValid()) {
            addListener(adapterData);
        }
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        if (hasAutoUpdates && isDataValid()) {
            removeListener(adapterData);
        }
    }

    @Override
    public long getItemId(int index) {
        return index;
    }

    @Override
    public int getItemCount() {
        return isDataValid() ? adapterData.size() : 0;
    }

    public T getItem(int index) {
        if (index < 0) {
            throw new IllegalArgumentException("Only indexes >= 0 are allowed. Input was: " + index);
        }
        return isDataValid() ? adapterData.get(index) : null;
    }

    public OrderedRealmCollection<T> getData() {
        return adapterData;
    }

    /**
     * Shows another collection (or none) and refreshes the view.
     */
    public void updateData(OrderedRealmCollection<T> data) {
        if (hasAutoUpdates) {
            if (isDataValid()) {
                removeListener(adapterData);
            }
            if (data != null) {
                addListener(data);
            }
        }
        this.adapterData = data;
        notifyDataSetChanged();
    }

    private void addListener(OrderedRealmCollection<T> data) {
        // This stub refuses a RealmList here, while the library listens to RealmList as well.
        if (!(data instanceof RealmResults)) {
            throw new IllegalArgumentException("RealmCollection not supported: " + data.getClass());
        }
        ((RealmResults<T>) data).addChangeListener(listener);
    }

    private void removeListener(OrderedRealmCollection<T> data) {
        if (data instanceof RealmResults) {
            ((RealmResults<T>) data).removeChangeListener(listener);
        }
    }

    private boolean isDataValid() {
        return adapterData != null && adapterData.isValid();
    }
}
