package de.seltatec.android.view.common;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import de.diefachwelt.kiosk.R;
import de.seltatec.android.core.search.Search;
import de.seltatec.android.core.search.SearchResultEntry;
import de.seltatec.android.core.search.SearchResultSection;

/**
 * Shows a search's result as one list: per section a header row, then its entries; a subclass binds
 * the rows and reports a tapped row. Rows past the result (see {@link #getItemCount()}) have no section.
 * The rows are those of the result when the adapter was last notified: a search adds to its result
 * on its own thread.
 */
public abstract class SearchResultRecyclerViewAdapter extends RecyclerView.Adapter<SearchResultRecyclerViewAdapter.RowViewHolder> {

    private static final int TYPE_HEADER = 0;
    private static final int TYPE_ITEM = 1;

    protected final Activity activity;
    protected final Search search;
    private final int headerLayout;
    private final int itemLayout;
    /** Per row its section and entry (null for the section's header). */
    private final List<Object[]> rows = new ArrayList<>();
    /** Whether the search was running. */
    protected boolean searching;

    protected SearchResultRecyclerViewAdapter(Activity activity, int headerLayout, int itemLayout, Search search) {
        this.activity = activity;
        this.headerLayout = headerLayout;
        this.itemLayout = itemLayout;
        this.search = search;
        // Rows are taken once here, then only on onChanged (notifyDataSetChanged); range
        // notifications leave them as they were.
        takeRows();
        registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                takeRows();
            }
        });
    }

    private void takeRows() {
        // Sampled together with the rows so both describe the same moment.
        searching = search.isSearching();
        rows.clear();
        // Iterates copies: the search may add sections and entries on its own thread meanwhile.
        for (SearchResultSection section : new ArrayList<>(search.getResults().getSections())) {
            // Every section gets a header row, also one without entries.
            rows.add(new Object[]{section, null});
            for (SearchResultEntry entry : new ArrayList<>(section.getEntries())) {
                rows.add(new Object[]{section, entry});
            }
        }
    }

    @Override
    public int getItemCount() {
        return rows.size();
    }

    @Override
    public int getItemViewType(int position) {
        Object[] row = rowAt(position);
        // A row past the result counts as a header.
        return row != null && row[1] != null ? TYPE_ITEM : TYPE_HEADER;
    }

    /** The section and its entry (null for the section's header) at a list position; null past the result. */
    private Object[] rowAt(int position) {
        return position < rows.size() ? rows.get(position) : null;
    }

    @Override
    public RowViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Entries use the item layout, headers and rows past the result the header layout.
        View view = LayoutInflater.from(activity).inflate(viewType == TYPE_ITEM ? itemLayout : headerLayout, parent, false);
        return new RowViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RowViewHolder holder, int position) {
        Object[] row = rowAt(position);
        // The holder's section and entry are rewritten on every bind, since holders are recycled.
        holder.section = row != null ? (SearchResultSection) row[0] : null;
        holder.entry = row != null ? (SearchResultEntry) row[1] : null;
        bindRow(holder);
    }

    protected abstract void bindRow(RowViewHolder holder);

    protected abstract void onRowSelected(SearchResultSection section, SearchResultEntry entry);

    public class RowViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public final TextView title;
        public final TextView subtitle;
        public final ImageView image;
        public SearchResultSection section;
        public SearchResultEntry entry;

        RowViewHolder(View view) {
            super(view);
            title = view.findViewById(R.id.textview_search_result_title);
            subtitle = view.findViewById(R.id.textview_search_result_subtitle);
            image = view.findViewById(R.id.imageview_search_result);
            // One listener per holder; a tap reports the section and entry the holder was last
            // bound to.
            view.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            onRowSelected(section, entry);
        }
    }
}
