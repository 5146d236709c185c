package de.seltatec.android.view.shop;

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
 * Shows a book search's result as one list: per section a header row, then its entries (books
 * with cover and date, or text passages with their page); while the search runs a last row names
 * the book being searched.
 */
public class ShopSearchRecyclerViewAdapter extends RecyclerView.Adapter<ShopSearchRecyclerViewAdapter.RowViewHolder> {

    public interface SearchResultSelectionListener {
        /**
         * entry is null when the header of a PDF section was selected.
         */
        void onSearchResultSelected(SearchResultSection section, SearchResultEntry entry);
    }

    private static final int TYPE_HEADER = 0;
    private static final int TYPE_ITEM = 1;
    private static final int TYPE_STATUS = 2;

    private final Activity activity;
    private final int headerLayout;
    private final int itemLayout;
    private final Search search;
    private SearchResultSelectionListener listener;

    public ShopSearchRecyclerViewAdapter(Activity activity, int headerLayout, int itemLayout, Search search) {
        this.activity = activity;
        this.headerLayout = headerLayout;
        this.itemLayout = itemLayout;
        this.search = search;
    }

    public void setSearchResultSelectionListener(SearchResultSelectionListener listener) {
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        int count = search.isSearching() ? 1 : 0;
        for (SearchResultSection section : search.getResults().getSections()) {
            count += 1 + section.getEntries().size();
        }
        return count;
    }

    /**
     * The section and the entry (null for its header) at a list position; null past the result.
     */
    private Object[] rowAt(int position) {
        int row = position;
        for (SearchResultSection section : search.getResults().getSections()) {
            if (row == 0) {
                return new Object[]{section, null};
            }
            if (row <= section.getEntries().size()) {
                return new Object[]{section, section.getEntries().get(row - 1)};
            }
            row -= 1 + section.getEntries().size();
        }
        return null;
    }

    @Override
    public int getItemViewType(int position) {
        Object[] row = rowAt(position);
        return row == null ? TYPE_STATUS : row[1] == null ? TYPE_HEADER : TYPE_ITEM;
    }

    @Override
    public RowViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(activity).inflate(viewType == TYPE_ITEM ? itemLayout : headerLayout, parent, false);
        return new RowViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RowViewHolder holder, int position) {
        Object[] row = rowAt(position);

        if (row == null) {
            holder.section = null;
            holder.entry = null;
            holder.title.setText("Suche läuft …");
            setText(holder.subtitle, search.getCurrentTitle());
            return;
        }

        holder.section = (SearchResultSection) row[0];
        holder.entry = (SearchResultEntry) row[1];

        if (holder.entry == null) {
            setText(holder.title, holder.section.getTitle());
            setText(holder.subtitle, holder.section.getBookTitle());
            return;
        }

        holder.title.setText(holder.entry.getTitle());
        if (holder.section.getType() == SearchResultSection.ResultSectionType.PDF) {
            setText(holder.subtitle, "Seite " + holder.entry.getSubtitle());
        } else {
            setText(holder.subtitle, holder.entry.getSubtitle());
        }

        if (holder.entry.getImageUrl() != null) {
            holder.image.setVisibility(View.VISIBLE);
            GlideApp.withContext(activity).load(holder.entry.getImageUrl()).into(holder.image);
        } else {
            holder.image.setVisibility(View.GONE);
        }
    }

    private static void setText(TextView view, String text) {
        view.setVisibility(text == null ? View.GONE : View.VISIBLE);
        view.setText(text);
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
            // A header opens its book only for the hits of one book.
            if (listener == null || section == null || (entry == null && section.getType() != SearchResultSection.ResultSectionType.PDF)) {
                return;
            }
            listener.onSearchResultSelected(section, entry);
        }
    }
}
