/*
 * Lists books as rows of title and cover image for choosing a catalog. getView inflates a row only
 * when none is recycled, caches the title and cover views in a ViewHolder kept in the row's tag,
 * and binds them to the book at the requested index.
 */
package de.seltatec.android.view.basket.internal;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import de.diefachwelt.kiosk.R;
import de.seltatec.android.GlideApp;
import de.seltatec.android.domain.book.Book;

import java.util.List;

public class CatalogChooserAdapter extends BaseAdapter {

    private Activity activity;
    /**
     * The list reference is kept as given, so the row count and contents follow that list.
     */
    private List<Book> books;
    private LayoutInflater inflater;

    CatalogChooserAdapter(Activity activity, List<Book> books) {
        this.activity = activity;
        this.books = books;
        inflater = activity.getLayoutInflater();
    }

    @Override
    public Book getItem(int position) {
        return this.books.get(position);
    }

    @Override
    public int getCount() {
        return this.books.size();
    }

    @Override
    public long getItemId(int itemIndex) {
        // Every row reports id 0.
        return 0;
    }

    @Override
    public View getView(int itemIndex, View itemView, ViewGroup parent) {

        ViewHolder holder = null;
        // Without a recycled row, a new one is inflated and its views are cached; a recycled row
        // brings its holder back through the tag.
        if (itemView == null) {
            holder = new CatalogChooserAdapter.ViewHolder();
            itemView = inflater.inflate(R.layout.catalog_chooser_list_item, null);

            ViewHolder.setTitleView(holder, (TextView)itemView.findViewById(R.id.textview_catalog_chooser_title));
            ViewHolder.setCoverView(holder, (ImageView)itemView.findViewById(R.id.iamge_catalog_chooser_cover));
            itemView.setTag(holder);
        }
        else {
            holder = (CatalogChooserAdapter.ViewHolder)itemView.getTag();
        }

        Book book = getItem(itemIndex);

        ViewHolder.getTitleView(holder).setText(book.getTitle());

        // Glide loads the cover into the reused image view, using that view's context.
        GlideApp.withContext(ViewHolder.getCoverView(holder).getContext())
                .load(book.getCover())
                .into(ViewHolder.getCoverView(holder));

        return itemView;
    }

    /**
     * Holds the two cached views of one row, reached through static accessors that take the
     * holder.
     */
    public static class ViewHolder {

        private TextView titleView;
        private ImageView coverView;

        static ImageView getCoverView(CatalogChooserAdapter.ViewHolder holder) {
            return holder.coverView;
        }

        static void setCoverView(CatalogChooserAdapter.ViewHolder holder, ImageView coverView) {
            holder.coverView = coverView;
        }

        static TextView getTitleView(CatalogChooserAdapter.ViewHolder holder) {
            return holder.titleView;
        }

        static void setTitleView(CatalogChooserAdapter.ViewHolder holder, TextView titleView) {
            holder.titleView = titleView;
        }
    }

}
