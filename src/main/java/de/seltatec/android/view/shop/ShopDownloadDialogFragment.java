/*
 * Shows the price, size and purchase options for one book before it is downloaded. bookId comes
 * from the public field, or from saved state after recreation. onCreateView loads the book from
 * Realm and fills in the catalogue price. onActivityCreated then asks the store for product
 * details; onProductDataUpdated stores them, swaps the loading view for the content and redraws
 * the price from the store. Buying hands the purchase to the store provider and closes the dialog.
 * Logging in validates a subscription and, if the book then reports paid, closes the dialog and
 * starts the download in the hosting BookDetailActivity.
 */
package de.seltatec.android.view.shop;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.android.billingclient.api.ProductDetails;

import de.diefachwelt.kiosk.R;
import de.seltatec.android.core.utils.format.FormatUtils;
import de.seltatec.android.core.utils.network.WebUtils;
import de.seltatec.android.domain.book.Book;
import de.seltatec.android.model.User;
import de.seltatec.android.store.StoreProvider;
import de.seltatec.android.view.books.BookDetailActivity;
import de.seltatec.android.view.common.DefaultDialogFragment;

import java.text.NumberFormat;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class ShopDownloadDialogFragment extends DefaultDialogFragment implements StoreProvider.ProductDataUpdateListener {

    /**
     * NumberFormat for currency price formatting.
     */
    private static final NumberFormat PRICE_FORMAT = NumberFormat.getCurrencyInstance(Locale.GERMANY);

    /**
     * Must name a book stored in Realm before the view is created; onSaveInstanceState keeps it
     * across recreation.
     */
    public String bookId;
    /**
     * Used only as an argument to validateSubscription.
     */
    public String downloadKey;

    private Book book;
    /**
     * Stays null until the store answers with an entry for bookId.
     */
    private ProductDetails skuDetails = null;

    TextView priceView;
    TextView freeForSubscribersView;
    TextView sizeView;
    Button buyButton;
    Button buySubscriptionButton;
    Button loginButton;
    View contentView;
    View loadingView;
    /**
     * Created in onCreateView and shown while a subscription is validated.
     */
    ProgressDialog progressDialog;

    public static ShopDownloadDialogFragment newInstance(int appComponentId){
        ShopDownloadDialogFragment fragment = new ShopDownloadDialogFragment();

        Bundle args = new Bundle();
        args.putInt("appComponentId", appComponentId);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Without a store or network, the content shows right away with the catalogue price;
        // otherwise the loading view stays until onProductDataUpdated or a failed fetch.
        if (app.storeProvider != null && WebUtils.isOnline(getContext())) {
            // fetch product data from the store
            try {
                // If fetchProductData throws, the content shows with the catalogue price.
                app.storeProvider.fetchProductData(bookId, StoreProvider.ProductType.DEFAULT, this);
            } catch (Exception e) {
                // onCreateView has already run at this point of the fragment lifecycle, so
                // loadingView and contentView are set.
                Log.e("SELTATEC", "could not fetch product data", e);
                loadingView.setVisibility(View.GONE);
                contentView.setVisibility(View.VISIBLE);
            }
        } else {
            // set view directly
            loadingView.setVisibility(View.GONE);
            contentView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if(savedInstanceState != null){
            bookId = savedInstanceState.getString("bookId");
        }
        // The book's title, price, size and subscriptions are all read below, so the book must
        // exist in Realm.
        book = (Book)realm.where(Book.class).equalTo("id", bookId).findFirst();

        progressDialog = new ProgressDialog(getActivity());
        View v = createDialogView(inflater, container, savedInstanceState, R.layout.shop_download_dialog, book.getTitle());

        priceView = (TextView) v.findViewById(R.id.textview_shop_download_price);
        freeForSubscribersView = (TextView) v.findViewById(R.id.textview_shop_download_free_for_subcribers);
        sizeView = (TextView) v.findViewById(R.id.textview_shop_download_size);
        loadingView = v.findViewById(R.id.view_shop_download_activity);
        contentView = v.findViewById(R.id.scrollview_shop_download);
        buyButton = (Button) v.findViewById(R.id.button_shop_download_buy);
        buySubscriptionButton = (Button) v.findViewById(R.id.button_shop_download_buy_subscription);
        loginButton = (Button) v.findViewById(R.id.button_shop_download_login);

        // A book with no subscriptions hides both the free-for-subscribers note and the login
        // button; the login listener is attached only when there are subscriptions.
        if (book.getSubscriptions().size() == 0) {
            freeForSubscribersView.setVisibility(View.GONE);
            loginButton.setVisibility(View.GONE);
        } else {
            loginButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onLoginClick();
                }
            });
        }

        // The subscription purchase button is always hidden.
        buySubscriptionButton.setVisibility(View.GONE);

        buyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBuyClick();
            }
        });

        // This first draw uses the catalogue price, since skuDetails is still null.
        updatePriceView();

        return v;
    }

    private void onBuyClick() {
        // Offline shows the alert. Online with no store provider does nothing. dismiss runs only
        // after the purchase has been handed off.
        if (!WebUtils.isOnline(getActivity())) {
            app.showNoInternetAlert(getActivity());
        } else if (app.storeProvider != null) {
            app.storeProvider.purchaseProduct(book.getId(), getActivity());
            dismiss();
        }
    }

    private void onLoginClick() {
        if (!WebUtils.isOnline(getActivity())) {
            app.showNoInternetAlert(getActivity());
        } else {
            // A signed-in user goes straight to validation. Otherwise the login dialog opens, and
            // if a user exists once it closes, this method runs again and takes the validation
            // path.
            User user = app.loginProvider.getCurrentUser();

            if (user != null) {
                progressDialog.setMessage("Onlinezugriff läuft...");
                progressDialog.setIndeterminate(true);
                progressDialog.setCancelable(false);
                progressDialog.show();

                // The progress dialog cannot be cancelled and is dismissed only in this callback.
                // The dialog closes and the download starts only if the book reports paid when the
                // callback runs; the cast requires the host activity to be BookDetailActivity.
                app.storeProvider.validateSubscription(user, bookId, downloadKey, getActivity(), new Runnable() {
                    @Override
                    public void run() {
                        progressDialog.dismiss();
                        if (book.isPaid()) {
                            dismiss();
                            // download book
                            ((BookDetailActivity) getActivity()).downloadBook();
                        }
                    }
                });
            } else {
                app.loginProvider.showLoginDialog(getActivity().getSupportFragmentManager(), new Runnable() {
                    @Override
                    public void run() {
                        if (app.loginProvider.getCurrentUser() != null) {
                            onLoginClick();
                        }
                    }
                });
            }
        }
    }

    /**
     * Updates the download view according to given skuDetails.
     */
    private void updatePriceView() {
        // The store's formatted price is used when present and not empty; otherwise the catalogue
        // price is used.
        if (skuDetails != null && StringUtils.isNotEmpty(skuDetails.getOneTimePurchaseOfferDetails().getFormattedPrice())) {
            priceView.setText(skuDetails.getOneTimePurchaseOfferDetails().getFormattedPrice());
        } else {
            // The catalogue price is stored in hundredths: 1999 becomes 19.99, which the German
            // currency format shows as "19,99 €".
            String priceText = PRICE_FORMAT.format(book.getPrice() / 100.0);
            priceView.setText(priceText);
        }

        sizeView.setText(FormatUtils.formatFileSize(book.getDownloadSize()));
    }

    /*----- ProductDataUpdateListener implementation ----- */

    @Override
    public void onProductDataUpdated(Map<String, ProductDetails> skuMap) {
        Log.d("SELTATEC", "-----> in fetchProductDataUpdateDidFinishWithUpdates 1");
        // A null map, or one without bookId, keeps the earlier value, so the catalogue price
        // stays.
        if (skuMap != null && skuMap.containsKey(bookId)) {
            skuDetails = skuMap.get(bookId);
        }
        Log.d("SELTATEC", "-----> in fetchProductDataUpdateDidFinishWithUpdates 2, skuDetails: " + skuDetails);

        // The content is shown whether or not an entry was found.
        loadingView.setVisibility(View.GONE);
        contentView.setVisibility(View.VISIBLE);

        updatePriceView();
    }

    // keep the book id for restoring
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // onCreateView reads this value back under the same "bookId" key.
        outState.putString("bookId", bookId);
    }
}
