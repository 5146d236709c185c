/*
 * Shows each book category as a row with a title, a book count and a horizontal list of that
 * category's books, newest validFrom first. Categories come in as the adapter's Realm data. Each
 * bind queries the shared Realm for the category's books. Each category id gets one
 * ShopItemsRecyclerViewAdapter, built on its first bind and kept in itemAdapters, so recycled rows
 * reuse it. Row taps and book taps both go out through the one ClickListener: rows report their
 * position, books report their id.
 */
package de.seltatec.android.view.shop;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import de.diefachwelt.kiosk.R;
import de.seltatec.android.domain.book.Book;
import de.seltatec.android.domain.book.BookCategory;
import de.seltatec.android.view.common.layout.DefaultLinearLayoutManager;

import io.realm.Realm;
import io.realm.RealmRecyclerViewAdapter;
import io.realm.RealmResults;
import io.realm.Sort;

import java.util.HashMap;
import java.util.Map;

public class ShopCategoryRecyclerViewAdapter extends RealmRecyclerViewAdapter<BookCategory, ShopCategoryRecyclerViewAdapter.CategoryViewHolder> {

    /**
     * Receiver for both row taps and book taps; it is optional, since every call checks it for
     * null.
     */
    public interface ClickListener{
        void onCategoryItemClick(View view, int position);
        void onBookClick(String bookId);
    }

    /**
     * Keyed by category id. Entries are never removed, so each category's adapter lives as long as
     * this adapter.
     */
    private Map<String, ShopItemsRecyclerViewAdapter> itemAdapters;
    private Realm realm;
    private ClickListener clickListener;
    private Fragment fragment;
    private float itemWidth;

    /**
     * Starts with no data; the categories come with updateData.
     */
    protected ShopCategoryRecyclerViewAdapter(Fragment fragment, Realm realm, float itemWidth) {
        // autoUpdate is false, so this adapter does not listen for Realm changes on its category
        // list.
        super(null, false);
        this.fragment = fragment;
        this.realm = realm;
        this.itemWidth = itemWidth;
        this.itemAdapters = new HashMap<>();
    }

    public void setClickListener(ClickListener clickListener) {
        this.clickListener = clickListener;
    }

    class CategoryViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        public TextView titleView;
        public TextView subtitleView;
        public TextView moreView;
        public RecyclerView itemsList;
        public BookCategory category;

        public CategoryViewHolder(View itemView) {
            super(itemView);
            titleView = (TextView) itemView.findViewById(R.id.textview_shop_category_title);
            subtitleView = (TextView) itemView.findViewById(R.id.textview_shop_category_subtitle);
            moreView = (TextView) itemView.findViewById(R.id.textview_shop_category_more);
            itemsList = (RecyclerView) itemView.findViewById(R.id.recyclerview_shop_category_list);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            if (clickListener != null) {
                clickListener.onCategoryItemClick(view, getAdapterPosition());
            }
        }
    }

    @Override
    public void onBindViewHolder(CategoryViewHolder holder, int position) {
        // getData() is the collection given to updateData, and position must lie within it.
        BookCategory category = getData().get(position);
        holder.category = category;
        holder.titleView.setText(category.getTitle());

        // Matches books whose categories list contains this id. The query runs on every bind, but
        // for a cached category only the count and "more" texts use it; the item list keeps the
        // results from the first bind.
        RealmResults<Book> books = realm.where(Book.class).equalTo("categories.id", category.getId()).sort("validFrom", Sort.DESCENDING).findAll();
        holder.subtitleView.setText(books.size() + " Bücher");
        // The "more" link shows only above 10 books: 11 books show it, 10 hide it. The item
        // adapter is given the same 10.
        holder.moreView.setVisibility(books.size() > 10 ? View.VISIBLE : View.GONE);

        if (!itemAdapters.containsKey(category.getId())) {
            ShopItemsRecyclerViewAdapter itemAdapter = new ShopItemsRecyclerViewAdapter(fragment, books, 10, false, itemWidth, false);
            itemAdapter.setClickListener(new ShopItemsRecyclerViewAdapter.ClickListener() {
                @Override
                public void onItemClick(View view, int position) {
                    if (clickListener != null) {
                        // The listener looks up the tapped book in the same itemAdapter it was
                        // attached to.
                        clickListener.onBookClick(itemAdapter.getItem(position).getId());
                    }
                }
            });
            itemAdapters.put(category.getId(), itemAdapter);
        }
        holder.itemsList.setAdapter(itemAdapters.get(category.getId()));
    }

    @Override
    public CategoryViewHolder onCreateViewHolder(ViewGroup parent, int position) {
        // The second parameter is the view type, which is ignored; every row uses the same layout.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.content_shop_category, parent, false);
        CategoryViewHolder holder = new CategoryViewHolder(view);

        holder.itemsList.setHasFixedSize(true);
        holder.itemsList.setHorizontalScrollBarEnabled(true);
        // Each row gets its own horizontal layout manager, because one layout manager cannot serve
        // two RecyclerViews.
        final LinearLayoutManager layoutManager = new DefaultLinearLayoutManager(fragment.getContext());
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        holder.itemsList.setLayoutManager(layoutManager);

        return holder;
    }
}
