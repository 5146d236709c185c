/*
 * Binds stored slider items to slider cards and passes clicks to an optional ClickListener. The
 * Realm adapter is built with auto-update on, so the list follows changes to the collection it was
 * given. For each item, binding decides what is shown: an uppercase category and button label when
 * they are present, and then either a foreground image, a background image, or a solid colour
 * taken from the item.
 */
package de.seltatec.android.view.news.slider;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import de.diefachwelt.kiosk.R;
import de.seltatec.android.GlideApp;
import de.seltatec.android.domain.news.NewsSliderItem;

import io.realm.OrderedRealmCollection;
import io.realm.RealmRecyclerViewAdapter;

import org.apache.commons.lang3.StringUtils;

public class NewsSliderAdapter extends RealmRecyclerViewAdapter<NewsSliderItem, NewsSliderAdapter.ViewHolder> {
    private ClickListener clickListener = null;

    /**
     * Inner, not static, so onClick can read the adapter's clickListener and data.
     */
    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public View layout;
        public TextView categoryView;
        public TextView titleView;
        public Button button;
        public ImageView imageView;
        public ImageView backgroundImageView;

        public ViewHolder(View view) {
            super(view);
            layout = itemView.findViewById(R.id.layout_news_slider_item);
            categoryView = (TextView)itemView.findViewById(R.id.textview_news_slider_item_category);
            titleView = (TextView)itemView.findViewById(R.id.textview_news_slider_item_title);
            button = (Button)itemView.findViewById(R.id.button_news_slider_item);
            imageView = (ImageView)itemView.findViewById(R.id.imageview_news_slider_item);
            backgroundImageView = (ImageView)itemView.findViewById(R.id.imageview_news_slider_item_background);

            view.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // A click does nothing until a listener is set, nor while the holder has no position
            // (its item is being removed). The item is read from the live data at the holder's
            // current position.
            if (clickListener != null && getAdapterPosition() != RecyclerView.NO_POSITION) {
                clickListener.onItemClick(view, getAdapterPosition(), getData().get(getAdapterPosition()));
            }
        }
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        NewsSliderItem item = getData().get(position);

        // A blank or null category hides the view, so no empty gap is left.
        if (StringUtils.isNotBlank(item.getCategory())) {
            holder.categoryView.setVisibility(View.VISIBLE);
            holder.categoryView.setText(item.getCategory().toUpperCase());
        } else {
            holder.categoryView.setVisibility(View.GONE);
        }

        holder.titleView.setText(item.getTitle());

        if (StringUtils.isNotBlank(item.getButtonTitle())) {
            holder.button.setVisibility(View.VISIBLE);
            holder.button.setText(item.getButtonTitle().toUpperCase());
            // The button only shows a label; making it non-clickable lets taps reach the card's
            // own click listener.
            holder.button.setClickable(false);
        } else {
            holder.button.setVisibility(View.GONE);
        }

        // A foreground image hides the background image; without one, a background image with the
        // main-colour button is used if present, otherwise the item's colour fills the layout.
        if (StringUtils.isNotBlank(item.getImageUrl())) {
            holder.imageView.setVisibility(View.VISIBLE);
            holder.backgroundImageView.setVisibility(View.GONE);
            GlideApp.withContext(holder.imageView.getContext()).load(item.getImageUrl()).into(holder.imageView);
        } else {
            holder.imageView.setVisibility(View.GONE);

            if (StringUtils.isNotBlank(item.getImageBackgroundUrl())) {
                holder.backgroundImageView.setVisibility(View.VISIBLE);
                GlideApp.withContext(holder.backgroundImageView.getContext()).load(item.getImageBackgroundUrl()).into(holder.backgroundImageView);
                holder.button.setBackgroundColor(holder.itemView.getResources().getColor(R.color.LVBColorMain));
            } else {
                holder.backgroundImageView.setVisibility(View.GONE);
                // Color.parseColor throws IllegalArgumentException when the item's colour string
                // cannot be parsed, which breaks binding of this item.
                holder.layout.setBackgroundColor(Color.parseColor(item.getColor()));
                holder.button.setBackgroundColor(Color.parseColor("#33000000"));
            }
        }
    }

    @Override
    public NewsSliderAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.news_slider_item, parent, false);
        return new NewsSliderAdapter.ViewHolder(v);
    }

    public void setClickListener(ClickListener clickListener) {
        this.clickListener = clickListener;
    }

    public NewsSliderAdapter(OrderedRealmCollection<NewsSliderItem> data) {
        // The true argument turns on auto-update, so changes to the Realm collection refresh the
        // list without manual notify calls.
        super(data, true);
    }

    /**
     * Receives the clicked view, its adapter position and the item read from the live data at that
     * position.
     */
    public interface ClickListener {
        void onItemClick(View view, int position, NewsSliderItem sliderItem);
    }
}
