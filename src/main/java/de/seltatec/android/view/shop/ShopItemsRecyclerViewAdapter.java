/*
 * Binds an auto-updating Realm list of books to grid cells. Each cell shows the cover, the title,
 * the download size and, when enabled, an update or download icon, and the cover is loaded through
 * Glide. A click on a cell is passed to a ClickListener as the adapter position, which the caller
 * maps back with getItem. An item limit can cap how many results are shown.
 */
package de.seltatec.android.view.shop;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import de.diefachwelt.kiosk.R;
import de.seltatec.android.GlideApp;
import de.seltatec.android.core.utils.format.FormatUtils;
import de.seltatec.android.domain.book.Book;
import de.seltatec.android.view.common.CoverImageView;

import io.realm.OrderedRealmCollection;
import io.realm.RealmRecyclerViewAdapter;

import java.io.IOException;

import com.larvalabs.svgandroid.SVGBuilder;

public class ShopItemsRecyclerViewAdapter extends RealmRecyclerViewAdapter<Book, ShopItemsRecyclerViewAdapter.BookViewHolder> {

    private final Fragment fragment;
    private final int itemLimit;
    private final float coverAspectRatio;
    private final boolean showStatusIcons;
    private ClickListener clickListener = null;
    private boolean useCardStyle;

    public ShopItemsRecyclerViewAdapter(Fragment fragment,
                                        OrderedRealmCollection<Book> data, int itemLimit,
                                        boolean useCardStyle, float coverAspectRatio, boolean showStatusIcons) {
        // The true turns on auto-update, so changes to the Realm results reach the grid without
        // manual notify calls.
        super(data, true);
        this.fragment = fragment;
        this.itemLimit = itemLimit;
        this.useCardStyle = useCardStyle;
        this.coverAspectRatio = coverAspectRatio;
        this.showStatusIcons = showStatusIcons;
    }

    @Override
    public void onBindViewHolder(final BookViewHolder holder, int position) {
        Book book = getData().get(position);

        holder.book = book;
        holder.title.setText(book.getTitle());
        holder.statusText.setText(FormatUtils.formatFileSize(book.getDownloadSize()));
        // Holders are recycled, so the status row is hidden first and shown again only for a book
        // that needs an icon.
        holder.statusView.setVisibility(View.GONE);

        try {
            SVGBuilder svgBuilder;
            // The update icon applies to books at DOWNLOADED or any later installation state that
            // report an update. The download icon applies only to exactly DOWNLOADPENDING.
            if (showStatusIcons && book.getInstallationState() >= Book.InstallationState.DOWNLOADED.getValue() && book.updateAvailable()) {

                // Show update icon
                svgBuilder = new SVGBuilder().readFromAsset(fragment.getContext().getAssets(), "icon_update.svg").setColorSwap(0xFF222221, 0xFF000000);
                holder.statusIcon.setImageDrawable(svgBuilder.build().getDrawable());
                holder.statusView.setVisibility(View.VISIBLE);

            }
            else if (showStatusIcons && book.getInstallationState() == Book.InstallationState.DOWNLOADPENDING.getValue()) {

                // Show download icon

                svgBuilder = new SVGBuilder().readFromAsset(fragment.getContext().getAssets(), "icon_download.svg").setColorSwap(0xFF222221, 0xFF000000);
                holder.statusIcon.setImageDrawable(svgBuilder.build().getDrawable());
                holder.statusView.setVisibility(View.VISIBLE);

            }

        } catch (IOException e) {
            // A failed asset read is only logged, and the status row stays hidden for that cell.
            e.printStackTrace();
        }

        GlideApp.withContext(fragment.getContext())
                .load(book.getCoverSmall())
                .into(holder.cover);
    }

    @Override
    public BookViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.library_item, parent, false);

        CoverImageView coverImageView = v.findViewById(R.id.imageview_book_cover);
        // The view is given the inverse of the configured width over height; with 0.7337 that is
        // about 1.363.
        coverImageView.setImageRatio(1 / coverAspectRatio);

        return new BookViewHolder(v);
    }

    public void setClickListener(ClickListener clickListener) {
        this.clickListener = clickListener;
    }

    @Override
    public int getItemCount() {
        // -1 means no cap, e.g. a limit of 4 over 10 results shows 4. Positions passed to
        // onBindViewHolder stay below this count.
        return itemLimit == -1 ? super.getItemCount() : Math.min(itemLimit, super.getItemCount());
    }

    public interface ClickListener {
        void onItemClick(View view, int position);
    }

    class BookViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public Book book;
        public ImageView cover;
        public TextView title;
        public LinearLayout statusView;
        public TextView statusText;
        public ImageView statusIcon;

        public BookViewHolder(View v) {
            super(v);
            // The card style casts the inflated root to CardView, so library_item must have a
            // CardView root; full width makes the card fill its grid cell.
            if (useCardStyle) {
                v.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

                // Card style
                CardView cardView = (CardView) v;
                cardView.setUseCompatPadding(true);
            }
            cover = v.findViewById(R.id.imageview_book_cover);
            title = v.findViewById(R.id.textview_book_title);
            statusView = v.findViewById(R.id.view_status);
            statusIcon = v.findViewById(R.id.imageview_status_icon);
            statusText = v.findViewById(R.id.textview_status);
            v.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // The position is sent without checking; a listener that looks it up must cope with a
            // holder no longer bound to an item.
            if (clickListener != null) clickListener.onItemClick(v, getAdapterPosition());
        }
    }
}
