package de.seltatec.android.view.shop;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import de.seltatec.android.GlideApp;
import de.seltatec.android.core.search.Search;
import de.seltatec.android.core.search.SearchResultEntry;
import de.seltatec.android.core.search.SearchResultSection;
import de.seltatec.android.view.common.SearchResultRecyclerViewAdapter;

/**
 * Shows a book search's result: per section a header row, then its entries (books with cover and
 * date, or text passages with their page); while the search runs a last row names the book being
 * searched.
 */
public class ShopSearchRecyclerViewAdapter extends SearchResultRecyclerViewAdapter {

    public interface SearchResultSelectionListener {
        /**
         * entry is null when the header of a PDF section was selected.
         */
        void onSearchResultSelected(SearchResultSection section, SearchResultEntry entry);
    }

    private SearchResultSelectionListener listener;

    public ShopSearchRecyclerViewAdapter(Activity activity, int headerLayout, int itemLayout, Search search) {
        super(activity, headerLayout, itemLayout, search);
    }

    public void setSearchResultSelectionListener(SearchResultSelectionListener listener) {
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        // One extra row at the end while the search runs; it names the book being searched.
        return super.getItemCount() + (searching ? 1 : 0);
    }

    @Override
    protected void bindRow(RowViewHolder holder) {
        // A row without a section is that trailing progress row.
        if (holder.section == null) {
            holder.title.setText("Suche läuft …");
            setText(holder.subtitle, search.getCurrentTitle());
            return;
        }

        // A section row without an entry is the section's header.
        if (holder.entry == null) {
            setText(holder.title, holder.section.getTitle());
            setText(holder.subtitle, holder.section.getBookTitle());
            return;
        }

        holder.title.setText(holder.entry.getTitle());
        if (holder.section.getType() == SearchResultSection.ResultSectionType.PDF) {
            // A PDF entry's subtitle is a page number, so subtitle "12" is shown as "Seite 12".
            setText(holder.subtitle, "Seite " + holder.entry.getSubtitle());
        } else {
            setText(holder.subtitle, holder.entry.getSubtitle());
        }

        if (holder.entry.getImageUrl() != null) {
            // Set visible again on every bind, because a recycled row may have hidden the image
            // before.
            holder.image.setVisibility(View.VISIBLE);
            GlideApp.withContext(activity).load(holder.entry.getImageUrl()).into(holder.image);
        } else {
            holder.image.setVisibility(View.GONE);
        }
    }

    /**
     * Null text hides the view, so a missing subtitle leaves no empty line in the row.
     */
    private static void setText(TextView view, String text) {
        view.setVisibility(text == null ? View.GONE : View.VISIBLE);
        view.setText(text);
    }

    @Override
    protected void onRowSelected(SearchResultSection section, SearchResultEntry entry) {
        // A header opens its book only for the hits of one book.
        if (listener == null || section == null || (entry == null && section.getType() != SearchResultSection.ResultSectionType.PDF)) {
            return;
        }
        listener.onSearchResultSelected(section, entry);
    }
}
