/*
 * Shows products as rows with title, article number and image. getView follows the same recycling
 * pattern as the other adapters here: rows are inflated only when none is reused, their views are
 * cached in a ViewHolder stored in the row tag, and each bind writes the current product's data
 * into them. Rows have no buttons or listeners.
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
import de.seltatec.android.domain.basket.Product;

import java.util.List;

public class ProductListAdapter extends BaseAdapter {

    /**
     * Used only to look up the localized article-number label while binding.
     */
    private Activity activity;
    /**
     * Held as given, so the list's owner controls what the rows show; getItem throws for an index
     * outside the list.
     */
    private List<Product> products;
    private LayoutInflater inflater;

    public ProductListAdapter(Activity activity, List<Product> products) {
        this.activity = activity;
        this.products = products;
        inflater = activity.getLayoutInflater();
    }

    @Override
    public Product getItem(int position) {
        return this.products.get(position);
    }

    @Override
    public int getCount() {
        return this.products.size();
    }

    @Override
    public long getItemId(int itemIndex) {
        // Every row reports id 0, so ids carry no meaning for callers.
        return 0;
    }

    @Override
    public View getView(int itemIndex, View itemView, ViewGroup parent) {

        ProductListAdapter.ViewHolder holder = null;
        // A null itemView leads to inflating and caching a new row; otherwise the cached views are
        // fetched from the tag, which avoids repeated lookups.
        if (itemView == null) {
            holder = new ProductListAdapter.ViewHolder();
            itemView = inflater.inflate(R.layout.product_list_item, null);

            ProductListAdapter.ViewHolder.setTitleView(holder, (TextView)itemView.findViewById(R.id.textview_product_list_title));
            ProductListAdapter.ViewHolder.setDescriptionView(holder, (TextView)itemView.findViewById(R.id.textview_product_list_description));
            ProductListAdapter.ViewHolder.setImageView(holder, (ImageView)itemView.findViewById(R.id.imageview_product_list_image));
            itemView.setTag(holder);
        }
        else {
            holder = (ProductListAdapter.ViewHolder)itemView.getTag();
        }

        Product product = getItem(itemIndex);

        ProductListAdapter.ViewHolder.getTitleView(holder).setText(product.getTitle());
        // The description line joins the localized label, ": " and the article number.
        ProductListAdapter.ViewHolder.getDescriptionView(holder).setText(this.activity.getString(R.string.lvb_scanner_articlenumber) + ": " + product.getArticleNumber());
        // Glide loads the image into the reused image view using that view's context.
        GlideApp.withContext(ProductListAdapter.ViewHolder.getImageView(holder).getContext())
                .load(product.getImage())
                .into(ProductListAdapter.ViewHolder.getImageView(holder));

        return itemView;
    }

    /**
     * Caches the three child views of one row.
     */
    public static class ViewHolder {

        private TextView titleView;
        private TextView descriptionView;
        private ImageView imageView;

        static ImageView getImageView(ProductListAdapter.ViewHolder holder) {
            return holder.imageView;
        }

        static void setImageView(ProductListAdapter.ViewHolder holder, ImageView imageView) {
            holder.imageView = imageView;
        }

        static TextView getTitleView(ProductListAdapter.ViewHolder holder) {
            return holder.titleView;
        }

        static void setTitleView(ProductListAdapter.ViewHolder holder, TextView titleView) {
            holder.titleView = titleView;
        }

        static TextView getDescriptionView(ProductListAdapter.ViewHolder holder) {
            return holder.descriptionView;
        }

        static void setDescriptionView(ProductListAdapter.ViewHolder holder, TextView descriptionView) {
            holder.descriptionView = descriptionView;
        }
    }
}
