/*
 * Renders a strip of category chips. An optional back chip for the parent comes first, then a chip
 * for the current category held in allCategory, then one chip per child category from the Realm
 * data. getCategory and getItemCount share this layout, which depends on whether allCategory's id
 * is "0"; in that case there is no back chip. The chip matching selectedCategory is drawn filled
 * with white text. A tap reports the chip's category id and title to the ClickListener.
 */
package de.seltatec.android.view.shop;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import de.diefachwelt.kiosk.R;
import de.seltatec.android.domain.book.BookCategory;

import io.realm.OrderedRealmCollection;
import io.realm.RealmRecyclerViewAdapter;

import java.io.IOException;

import com.larvalabs.svgandroid.SVGBuilder;

public class ShopChipsRecyclerViewAdapter extends RealmRecyclerViewAdapter<BookCategory, ShopChipsRecyclerViewAdapter.ChipViewHolder> {

    public interface ClickListener {
        void onChipClick(String categoryId, String categoryTitle);
    }

    private final Fragment fragment;
    private ClickListener clickListener = null;
    private BookCategory allCategory;
    /**
     * allCategory and selectedCategory must be set through setCategories or updateCategories
     * before the list is counted or bound, since getItemCount and onBindViewHolder read them.
     */
    private BookCategory selectedCategory;

    class ChipViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public TextView titleView;
        public ImageView backIconView;
        public BookCategory category;

        public ChipViewHolder(View itemView) {
            super(itemView);
            titleView = (TextView) itemView.findViewById(R.id.textview_shop_category_chip_title);
            backIconView = (ImageView) itemView.findViewById(R.id.imageview_shop_category_chip_back);

            try {
                // Swaps one fixed color of the SVG for colorPrimary. If the asset cannot be read,
                // the IOException is caught and the image view keeps whatever the layout gave it.
                SVGBuilder icon = new SVGBuilder().readFromAsset(itemView.getContext().getAssets(), "icon_arrow_back.svg").setColorSwap(0xff222221, itemView.getContext().getResources().getColor(R.color.colorPrimary));
                backIconView.setImageDrawable(icon.build().getDrawable());
            } catch (IOException e) {

            }

            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            if (clickListener != null) {
                // For the back chip this sends the parent category, so tapping it moves up one
                // level.
                clickListener.onChipClick(category.getId(), category.getTitle());
            }
        }
    }

    /**
     * Maps a list position to a category. With id "0", position 0 gives p = -1, so allCategory,
     * and position 3 gives data item 2. Otherwise p drops once more: position 0 returns the
     * parent, position 1 gives p = -1, so allCategory, and position 4 gives data item 2.
     */
    public BookCategory getCategory(int position) {
        int p = position - 1;
        if (!allCategory.getId().equals("0")) {
            p--;
            if (position == 0) {
                return allCategory.getParentCategory();
            }
        }

        return ((p) < 0) ? allCategory : super.getItem(p);
    }

    @Override
    public void onBindViewHolder(ChipViewHolder holder, int position) {
        BookCategory category = getCategory(position);
        holder.category = category;

        String title = category.getTitle();
        // Outside the "0" case, position 0 is the back chip, which shows only the arrow icon.
        if (!allCategory.getId().equals("0") && position == 0) {
            holder.backIconView.setVisibility(View.VISIBLE);
            holder.titleView.setVisibility(View.GONE);
        } else {
            holder.backIconView.setVisibility(View.GONE);
            holder.titleView.setVisibility(View.VISIBLE);
        }

        // The lvb_library_categories_all text replaces the title only on the current-category
        // chip, and only when allCategory's id is "0".
        String categoryTitle = (category.getId().equals(allCategory.getId()) && allCategory.getId().equals("0")) ? holder.itemView.getResources().getString(R.string.lvb_library_categories_all) : title;
        holder.titleView.setText(categoryTitle);

        // The selected chip is matched by id, so any chip can be highlighted, the back chip
        // included.
        if (category.getId().equals(selectedCategory.getId())) {
            holder.titleView.setBackgroundResource(R.drawable.shape_chip_drawable_selected);
            holder.titleView.setTextColor(Color.WHITE);
        } else {
            holder.titleView.setBackgroundResource(R.drawable.shape_chip_drawable);
            holder.titleView.setTextColor(holder.itemView.getResources().getColor(R.color.colorPrimary));
        }
    }

    @Override
    public ChipViewHolder onCreateViewHolder(ViewGroup parent, int position) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.shop_category_chip_item, parent, false);
        return new ChipViewHolder(view);
    }

    public void setClickListener(ClickListener clickListener) {
        this.clickListener = clickListener;
    }

    public void setCategories(BookCategory all, BookCategory selected) {
        this.allCategory = all;
        this.selectedCategory = selected;
        // A full refresh is needed because a new allCategory can add or drop the back chip and
        // shift every position.
        notifyDataSetChanged();
    }

    public void updateCategories(OrderedRealmCollection<BookCategory> categories, BookCategory allCategory, BookCategory selectedCategory) {
        this.allCategory = allCategory;
        this.selectedCategory = selectedCategory;
        // The fields are set first, so the refresh that updateData starts binds with the new
        // categories.
        super.updateData(categories);
    }

    @Override
    public int getItemCount() {
        // For example, 3 child categories give 4 chips when allCategory's id is "0" and 5
        // otherwise.
        int count = super.getItemCount();
        count++; // current category
        if (!allCategory.getId().equals("0")) {
            count++; // parent category (back)
        }
        return count;
    }

    public ShopChipsRecyclerViewAdapter(Fragment fragment, OrderedRealmCollection<BookCategory> data) {
        // autoUpdate is true, so the adapter refreshes itself when the Realm data changes.
        super(data, true);
        this.fragment = fragment;
    }
}
