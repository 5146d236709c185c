/*
 * Binds rows for the shared search result adapter. A row without an entry is a section header,
 * which shows only the section title with the subtitle hidden. An entry row shows a title, an
 * article-number line and an image loaded with Glide. Taps on header rows are dropped, and no tap
 * is reported until a listener is set.
 */
package de.seltatec.android.view.basket.internal;

import android.app.Activity;
import android.view.View;

import de.diefachwelt.kiosk.R;
import de.seltatec.android.GlideApp;
import de.seltatec.android.core.search.Search;
import de.seltatec.android.core.search.SearchResultEntry;
import de.seltatec.android.core.search.SearchResultSection;
import de.seltatec.android.view.common.SearchResultRecyclerViewAdapter;

/**
 * Shows a product search's result: per section a header row, then its products with image, title
 * and article number. Selecting a product reports it to the listener.
 */
public class ProductSearchRecyclerViewAdapter extends SearchResultRecyclerViewAdapter {

    public interface SearchResultSelectionListener {
        void onSearchEntrySelected(SearchResultSection section, SearchResultEntry entry);
    }

    private SearchResultSelectionListener listener;

    public ProductSearchRecyclerViewAdapter(Activity activity, int headerLayout, int itemLayout, Search search) {
        super(activity, headerLayout, itemLayout, search);
    }

    public void setSelectionListener(SearchResultSelectionListener listener) {
        this.listener = listener;
    }

    @Override
    protected void bindRow(RowViewHolder holder) {
        // A null entry marks a section header row.
        if (holder.entry == null) {
            holder.title.setText(holder.section.getTitle());
            holder.subtitle.setVisibility(View.GONE);
            return;
        }
        holder.title.setText(holder.entry.getTitle());
        holder.subtitle.setVisibility(View.VISIBLE);
        // With subtitle 4711, the line reads as the localized label followed by ": 4711".
        holder.subtitle.setText(activity.getString(R.string.lvb_scanner_articlenumber) + ": " + holder.entry.getSubtitle());
        // Glide cancels any earlier request on the same image view, so a reused row does not show
        // the image of a previous entry.
        GlideApp.withContext(activity).load(holder.entry.getImageUrl()).into(holder.image);
    }

    @Override
    protected void onRowSelected(SearchResultSection section, SearchResultEntry entry) {
        // A header tap arrives with a null entry and is dropped, as is every tap while no listener
        // is set.
        if (listener != null && entry != null) {
            listener.onSearchEntrySelected(section, entry);
        }
    }
}
