package de.seltatec.android.view.basket.internal;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import de.diefachwelt.kiosk.R;
import de.seltatec.android.GlideApp;
import de.seltatec.android.core.search.Search;
import de.seltatec.android.core.search.SearchResultEntry;
import de.seltatec.android.core.search.SearchResultSection;

/**
 * Shows a product search's result as one list: per section a header row, then its products with
 * image, title and article number. Selecting a product reports it to the listener.
 */
public class ProductSearchRecyclerViewAdapter extends RecyclerView.Adapter<ProductSearchRecyclerViewAdapter.RowViewHolder> {

    public interface SearchResultSelectionListener {
        void onSearchEntrySelected(SearchResultSection section, SearchResultEntry entry);
    }

    private static final int TYPE_HEADER = 0;
    private static final int TYPE_ITEM = 1;

    private final Activity activity;
    private final int headerLayout;
    private final int itemLayout;
    private final Search search;
    private SearchResultSelectionListener listener;

    public ProductSearchRecyclerViewAdapter(Activity activity, int headerLayout, int itemLayout, Search search) {
        this.activity = activity;
        this.headerLayout = headerLayout;
        this.itemLayout = itemLayout;
        this.search = search;
    }

    public void setSelectionListener(SearchResultSelectionListener listener) {
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        int count = 0;
        for (SearchResultSection section : search.getResults().getSections()) {
            count += 1 + section.getEntries().size();
        }
        return count;
    }

    /** The section at a list position and its entry there (null for the section's header). */
    private Object[] rowAt(int position) {
        int row = position;
        for (SearchResultSection section : search.getResults().getSections()) {
            if (row <= section.getEntries().size()) {
                return new Object[]{section, row == 0 ? null : section.getEntries().get(row - 1)};
            }
            row -= 1 + section.getEntries().size();
        }
        return null;
    }

    @Override
    public int getItemViewType(int position) {
        return rowAt(position)[1] == null ? TYPE_HEADER : TYPE_ITEM;
    }

    @Override
    public RowViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(activity).inflate(viewType == TYPE_ITEM ? itemLayout : headerLayout, parent, false);
        return new RowViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RowViewHolder holder, int position) {
        Object[] row = rowAt(position);
        holder.section = (SearchResultSection) row[0];
        holder.entry = (SearchResultEntry) row[1];

        if (holder.entry == null) {
            holder.title.setText(holder.section.getTitle());
            holder.subtitle.setVisibility(View.GONE);
            return;
        }
        holder.title.setText(holder.entry.getTitle());
        holder.subtitle.setVisibility(View.VISIBLE);
        holder.subtitle.setText(activity.getString(R.string.lvb_scanner_articlenumber) + ": " + holder.entry.getSubtitle());
        GlideApp.withContext(activity).load(holder.entry.getImageUrl()).into(holder.image);
    }

    class RowViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        final TextView title;
        final TextView subtitle;
        final ImageView image;
        SearchResultSection section;
        SearchResultEntry entry;

        RowViewHolder(View view) {
            super(view);
            title = view.findViewById(R.id.textview_search_result_title);
            subtitle = view.findViewById(R.id.textview_search_result_subtitle);
            image = view.findViewById(R.id.imageview_search_result);
            view.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            if (listener != null && entry != null) {
                listener.onSearchEntrySelected(section, entry);
            }
        }
    }
}
