/*
 * Binds basket positions to list rows that show the product image, title, article number and
 * amount, with minus and plus buttons. getView reuses recycled rows through a ViewHolder stored in
 * the row tag, and each bind reattaches click handlers for the row's current position. The buttons
 * do not change the basket themselves. They report the wanted amount and the row index to the
 * registered listener, which updates the data and refreshes the list.
 */
package de.seltatec.android.view.basket.internal;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import de.diefachwelt.kiosk.R;
import de.seltatec.android.GlideApp;
import de.seltatec.android.domain.basket.InternalBasketPosition;

import java.util.List;

public class BasketInternalAdapter extends BaseAdapter {

    private Activity activity;
    /**
     * Holds the list reference it was given, so changes the owner makes to that list show up after
     * notifyDataSetChanged.
     */
    private List<InternalBasketPosition> positions;
    private LayoutInflater inflater;

    /**
     * May be null, in which case button clicks are ignored.
     */
    private BasketPositionAmountChangeListener listener;

    public interface BasketPositionAmountChangeListener {
        void onAmountChanged(int newAmount, int position);
    }

    BasketInternalAdapter(Activity activity, List<InternalBasketPosition> positions) {
        this.activity = activity;
        this.positions = positions;
        inflater = activity.getLayoutInflater();
    }

    @Override
    public InternalBasketPosition getItem(int position) {
        return this.positions.get(position);
    }

    public void setListener(BasketPositionAmountChangeListener listener) {
        this.listener = listener;
    }

    @Override
    public int getCount() {
        return this.positions.size();
    }

    @Override
    public long getItemId(int itemIndex) {
        // Every row reports id 0, so the adapter provides no stable ids.
        return 0;
    }

    @Override
    public View getView(int itemIndex, View itemView, ViewGroup parent) {

        ViewHolder holder = null;
        // A null itemView means no recycled row is available, so one is inflated and its child
        // views are cached in a ViewHolder tag; later binds then skip the findViewById lookups.
        if (itemView == null) {
            holder = new ViewHolder();
            itemView = inflater.inflate(R.layout.basket_internal_list_item, null);

            ViewHolder.setImageView(holder, (ImageView)itemView.findViewById(R.id.imageview_basket_internal));
            ViewHolder.setTitleView(holder, (TextView)itemView.findViewById(R.id.textview_basket_internal_title));
            ViewHolder.setSubtitleView(holder, (TextView)itemView.findViewById(R.id.textview_basket_internal_subtitle));
            ViewHolder.setAmountEdit(holder, (EditText)itemView.findViewById(R.id.edittext_basket_internal_amount));
            ViewHolder.setMinusButton(holder, (ImageButton)itemView.findViewById(R.id.button_basket_internal_minus));
            ViewHolder.setPlusButton(holder, (ImageButton)itemView.findViewById(R.id.button_basket_internal_plus));
            itemView.setTag(holder);
        }
        else {
            holder = (ViewHolder)itemView.getTag();
        }

        // The index and the position are captured as finals so the click handlers below still
        // refer to this row's data when they run later.
        final int position  =itemIndex ;
        final InternalBasketPosition basketPosition = getItem(itemIndex);

        ViewHolder.getTitleView(holder).setText(basketPosition.getProduct().getTitle());
        ViewHolder.getSubtitleView(holder).setText(this.activity.getString(R.string.lvb_scanner_articlenumber) + ": " + basketPosition.getProduct().getArticleNumber());
        // The amount field is only written here; text typed into it is not read back by this
        // adapter.
        ViewHolder.getAmountEdit(holder).setText(Integer.toString(basketPosition.getAmount()));
        // Handlers are set again on every bind because a recycled row would otherwise keep the
        // handler of the position it showed before.
        ViewHolder.getMinusButton(holder).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    // No lower bound is applied here: an amount of 1 is reported as 0, and the
                    // listener decides what that means.
                    listener.onAmountChanged(basketPosition.getAmount() - 1,position);
                }
            }
        });
        ViewHolder.getPlusButton(holder).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onAmountChanged(basketPosition.getAmount() + 1, position);
                }
            }
        });

        // Glide loads the image using the image view's own context, so each bind requests the
        // current product's image for the reused view.
        GlideApp.withContext(ViewHolder.getImageView(holder).getContext())
                .load(basketPosition.getProduct().getImage())
                .into(ViewHolder.getImageView(holder));

        return itemView;
    }

    /**
     * Caches the six child views of one row; its static accessors take the holder as an explicit
     * argument.
     */
    public static class ViewHolder {

        private ImageView imageView;
        private TextView titleView;
        private TextView subtitleView;
        private EditText amountEdit;
        private ImageButton minusButton;
        private ImageButton plusButton;

        static ImageView getImageView(ViewHolder holder) {
            return holder.imageView;
        }

        static void setImageView(ViewHolder holder, ImageView imageView) {
            holder.imageView = imageView;
        }

        static TextView getTitleView(ViewHolder holder) {
            return holder.titleView;
        }

        static void setTitleView(ViewHolder holder, TextView titleView) {
            holder.titleView = titleView;
        }

        static TextView getSubtitleView(ViewHolder holder) {
            return holder.subtitleView;
        }

        static void setSubtitleView(ViewHolder holder, TextView subtitleView) {
            holder.subtitleView = subtitleView;
        }

        static EditText getAmountEdit(ViewHolder holder) {
            return holder.amountEdit;
        }

        static void setAmountEdit(ViewHolder holder, EditText amountEdit) {
            holder.amountEdit = amountEdit;
        }


        static ImageButton getMinusButton(ViewHolder holder) {
            return holder.minusButton;
        }

        static void setMinusButton(ViewHolder holder, ImageButton minusButton) {
            holder.minusButton = minusButton;
        }


        static ImageButton getPlusButton(ViewHolder holder) {
            return holder.plusButton;
        }

        static void setPlusButton(ViewHolder holder, ImageButton plusButton) {
            holder.plusButton = plusButton;
        }
    }

}
