/*
 * Backs an in-app product basket. It looks up products through a Retrofit service built from the
 * inherited config, turns the results into Product objects, keeps one InternalBasket in the
 * default Realm, and shows product, list and status popups. A scan enters through
 * startProductSearch, which runs searchOnline. When group search is enabled and noSearchResults is
 * true, the results go through this object's own onSearchResults, so an empty result falls back to
 * searchProducts. Results and popup events reach callers through two listener fields, the
 * inherited listener and searchListener, which each search overwrites and which callbacks and
 * button clicks read again when they fire.
 */
package de.seltatec.android.basket;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.net.Uri;
import android.text.Html;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.TextView;

import de.diefachwelt.kiosk.R;
import de.seltatec.android.GlideApp;
import de.seltatec.android.core.search.products.ProductSearchOnlineResult;
import de.seltatec.android.core.search.products.ProductSearchOnlineService;
import de.seltatec.android.core.utils.graphics.ImageUtils;
import de.seltatec.android.domain.basket.InternalBasket;
import de.seltatec.android.domain.basket.InternalBasketPosition;
import de.seltatec.android.domain.basket.Product;
import de.seltatec.android.domain.book.Book;
import de.seltatec.android.view.basket.internal.ProductListAdapter;
import de.seltatec.android.view.basket.internal.ProductSearchFragment;
import de.seltatec.android.view.html.ExternalWebViewActivity;

import io.realm.Realm;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

import org.apache.commons.lang3.StringUtils;

/**
 * Implements ProductSearchListener so that startProductSearch can register this object as the
 * listener of searchOnline and inspect the results before passing them on to the caller held in
 * searchListener.
 */
public class BasketProviderInternal extends BasketProvider implements BasketProvider.ProductSearchListener {

    /**
     * Activity saved by startProductSearch for the group-search fallback, where onSearchResults
     * needs a Context to call searchProducts; the other paths do not set it.
     */
    private Activity activity;
    /**
     * Managed Realm basket, null until ensureBasket first runs; updateAmount and sendBasketEmail
     * read it without calling ensureBasket, so getBasket or addToBasket must run before them.
     */
    private InternalBasket basket;
    /**
     * Caller-side listener kept apart from the inherited listener: startProductSearch sets it on
     * the fallback path, searchProducts replaces it, and the order button and
     * showProductDetailWithListener clear it. onSearchError and onSearchFinished forward to it
     * without a null check.
     */
    private ProductSearchListener searchListener;
    /**
     * Holds one popup at a time: each show method dismisses this one before replacing it, and the
     * full-view toggle resizes whatever window the field holds when it is clicked.
     */
    private PopupWindow popupWindow;

    /**
     * A URL opens inside ExternalWebViewActivity only if its lowercased form starts with https:
     * and the caller passes true; an http: link, or any URL with false, goes to Intent.ACTION_VIEW
     * and whatever app handles it. Because of the lowercasing, an address starting HTTPS: with
     * true still opens in-app.
     */
    private void openUrl(Activity context, String url, boolean externalWebView) {
        Intent intent = null;
        if (url.toLowerCase().startsWith("https:") && externalWebView) {
            intent = new Intent(context, ExternalWebViewActivity.class);
            intent.putExtra("URL_TO_LOAD", url);
        } else {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        }
        context.startActivity(intent);
    }

    /**
     * Copies each search entry into a new, unmanaged Product, keeping only article number, texts,
     * image and externalUrl1, and turns the entry's hotspots into the product's related books.
     */
    private List<Product> toProductList(ProductSearchOnlineResult productSearchOnlineResult) {
        List<Product> products = new ArrayList<>();
        for (ProductSearchOnlineResult.ProductSearchOnlineResultEntry entry : productSearchOnlineResult.entries) {
            Product product = new Product();
            product.setArticleNumber(entry.articleNumber);
            product.setTitle(entry.title);
            product.setShortText(entry.shortText);
            product.setLongText(entry.longText);
            product.setImage(entry.image);
            product.setExternalUrl1(entry.externalUrl1);

            // Hotspots are checked only against the id added just before, so ids A, A, B, A yield
            // the three books A, B, A; repeats that are not adjacent survive.
            String idOfLastAddedBook = "";
            for (ProductSearchOnlineResult.ProductSearchOnlineResultHotspot productSearchOnlineResultHotspot : entry.hotspots) {
                if (!idOfLastAddedBook.equals(productSearchOnlineResultHotspot.id)) {
                    Book book = new Book();
                    book.setId(productSearchOnlineResultHotspot.id);
                    book.setTitle(productSearchOnlineResultHotspot.title);
                    book.setCover(productSearchOnlineResultHotspot.cover);
                    book.setLastPositionPdf(productSearchOnlineResultHotspot.lastPositionPdf);
                    product.getRelatedBooks().add(book);
                    idOfLastAddedBook = productSearchOnlineResultHotspot.id;
                }
            }

            products.add(product);
        }
        return products;
    }

    /**
     * Loads the first InternalBasket stored in the default Realm, or creates one if none exists,
     * and caches it in basket. Once the field is set, later calls return at once, so only one
     * basket is used even if more were stored.
     */
    private void ensureBasket() {
        if (basket != null) {
            return;
        }
        Realm realm = Realm.getDefaultInstance();
        InternalBasket existingBasket = realm.where(InternalBasket.class).findFirst();
        if (existingBasket != null) {
            basket = existingBasket;
        } else {
            // Realm requires createObject to run inside a write transaction, hence the begin and
            // commit around it.
            realm.beginTransaction();
            basket = realm.createObject(InternalBasket.class);
            realm.commitTransaction();
        }
    }

    /**
     * Mails the basket: the three Mail keys come from config, and each position becomes an HTML
     * line such as 2x 4711: Title<br>. That block then replaces {{BASKET}} in the body. A missing
     * key makes getString throw JSONException, and the absence of any mail app ends in
     * ActivityNotFoundException; both are logged. The method reads basket directly, so the basket
     * must already be loaded.
     */
    public void sendBasketEmail(Activity context) {
        try {
            String email = config.getString("MailRequestTarget");
            String subject = config.getString("MailRequestSubject");
            String messageBody = config.getString("MailRequestBody");
            String basketData = "";
            for (InternalBasketPosition basketPosition : basket.getPositions()) {
                basketData += basketPosition.getAmount() + "x " + basketPosition.getProduct().getArticleNumber() + ": " + basketPosition.getProduct().getTitle() + "<br>";
            }
            // ACTION_SENDTO with a bare mailto: URI limits the choice to email apps; the recipient
            // goes in EXTRA_EMAIL as a one-element array.
            Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
            emailIntent.setData(Uri.parse("mailto:"));
            emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{email});
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
            // String.replace swaps every occurrence of the placeholder; a body without it is sent
            // without the basket lines.
            messageBody = messageBody.replace("{{BASKET}}", basketData);
            // Html.fromHtml turns the <br> separators and any markup in the configured body into
            // styled text for the mail app.
            emailIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(messageBody));

            context.startActivity(emailIntent);
        } catch (ActivityNotFoundException exception) {
            Log.e("SELTATEC", "could not send email, no activity found", exception);
        } catch (JSONException exception) {
            Log.e("SELTATEC", "could not send email", exception);
        }
    }

    /**
     * Empty: when this object is the inherited listener, the order button has already handed the
     * product to searchListener, if set, before calling this.
     */
    @Override
    public void onProductOrdered(Product product) {

    }

    /**
     * Empty: when this object is the inherited listener, a catalog click may dismiss the popup but
     * nothing else happens.
     */
    @Override
    public void onProductFullView(Product product) {

    }

    /**
     * Adds one unit. A position with the same article number is incremented; otherwise a new
     * position with a fresh managed Product copy is appended. With 4711 held twice, adding 4711
     * makes it three, and adding 4712 appends a new last position.
     */
    @Override
    public void addToBasket(Product product) {
        ensureBasket();
        boolean insertPosition = true;
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        for (InternalBasketPosition basketPosition : basket.getPositions()) {
            // Matching is by article number alone, through equals on the stored value, so stored
            // products need a non-null article number; the first match wins and the loop stops.
            if (basketPosition.getProduct().getArticleNumber().equals(product.getArticleNumber())) {
                insertPosition = false;
                basketPosition.setAmount(basketPosition.getAmount() + 1);
                break;
            }
        }
        if (insertPosition) {
            // The new product is created in Realm and filled field by field; externalUrl1 and
            // related books from the search result are not copied.
            InternalBasketPosition position = realm.createObject(InternalBasketPosition.class);
            Product insertProduct = realm.createObject(Product.class);
            insertProduct.setArticleNumber(product.getArticleNumber());
            insertProduct.setBarcode(product.getBarcode());
            insertProduct.setTitle(product.getTitle());
            insertProduct.setShortText(product.getShortText());
            insertProduct.setLongText(product.getLongText());
            insertProduct.setImage(product.getImage());
            insertProduct.setPrice(product.getPrice());
            position.setProduct(insertProduct);
            basket.getPositions().add(position);
        }
        realm.commitTransaction();
        // Only the instance opened in this method is closed; basket stays attached to the instance
        // that ensureBasket opened.
        realm.close();
    }

    /**
     * Stores the given listener in the inherited listener field, builds a Retrofit client on the
     * SearchUrl config value with Gson conversion, and enqueues searchProduct with the app's
     * package name and the query. The callbacks read the field when they run, not the argument, so
     * a later call that replaces listener also receives an earlier call's results.
     */
    @Override
    public void searchOnline(final String query, Context context, ProductSearchListener productSearchListener) {
        this.listener = productSearchListener;

        String endpoint = config.optString("SearchUrl");

        // A new client is built on each call; Retrofit's baseUrl throws IllegalArgumentException
        // if SearchUrl is not a valid http(s) URL whose path ends in a slash.
        Retrofit.Builder builder = new Retrofit.Builder().baseUrl(endpoint);
        builder.addConverterFactory(GsonConverterFactory.create());

        Retrofit apsRetrofit = builder.build();

        ProductSearchOnlineService service = apsRetrofit.create(ProductSearchOnlineService.class);

        Call<ProductSearchOnlineResult> call = service.searchProduct(context.getPackageName(), query);
        // enqueue runs the request in the background, and on Android Retrofit delivers onResponse
        // and onFailure on the main thread, so listeners may touch views.
        call.enqueue(new Callback<ProductSearchOnlineResult>() {
            @Override
            public void onResponse(Call<ProductSearchOnlineResult> call, Response<ProductSearchOnlineResult> response) {
                // isSuccessful is true for HTTP codes 200 to 299; a 404, for example, is logged
                // and reported as onSearchError, not as an empty result.
                if (response.isSuccessful()) {
                    ProductSearchOnlineResult productSearchOnlineResult = response.body();
                    List<Product> products = toProductList(productSearchOnlineResult);
                    if (listener != null) {
                        listener.onSearchResults(products, query);
                    }
                } else {
                    Log.e("SELTATEC", "unknown error during product search");
                    if (listener != null) {
                        listener.onSearchError();
                    }
                }
            }

            @Override
            public void onFailure(Call<ProductSearchOnlineResult> call, Throwable t) {
                Log.e("SELTATEC", "error during product search" + t.getLocalizedMessage(), t);
                if (listener != null) {
                    listener.onSearchError();
                }
            }
        });
    }

    /**
     * Same request flow as searchOnline, but it calls searchProductGroup and reports through
     * searchListener instead of the inherited listener; onSearchResults runs it as the fallback
     * when a plain search finds nothing.
     */
    public void searchProducts(final String query, Context context, ProductSearchListener listener) {
        this.searchListener = listener;
        String endpoint = config.optString("SearchUrl");

        Retrofit.Builder builder = new Retrofit.Builder().baseUrl(endpoint);
        builder.addConverterFactory(GsonConverterFactory.create());

        Retrofit apsRetrofit = builder.build();

        ProductSearchOnlineService service = apsRetrofit.create(ProductSearchOnlineService.class);

        Call<ProductSearchOnlineResult> call = service.searchProductGroup(context.getPackageName(), query);
        call.enqueue(new Callback<ProductSearchOnlineResult>() {
            @Override
            public void onResponse(Call<ProductSearchOnlineResult> call, Response<ProductSearchOnlineResult> response) {
                if (response.isSuccessful()) {
                    ProductSearchOnlineResult productSearchOnlineResult = response.body();
                    List<Product> products = toProductList(productSearchOnlineResult);
                    if (searchListener != null) {
                        searchListener.onSearchResults(products, query);
                    }
                } else {
                    Log.e("SELTATEC", "unknown error during product search");
                    if (searchListener != null) {
                        searchListener.onSearchError();
                    }
                }
            }

            @Override
            public void onFailure(Call<ProductSearchOnlineResult> call, Throwable t) {
                Log.e("SELTATEC", "error during product search" + t.getLocalizedMessage(), t);
                if (searchListener != null) {
                    searchListener.onSearchError();
                }
            }
        });
    }

    /**
     * Sets the amount at the given index; an index at or beyond the list size is ignored. An
     * amount below 1, such as 0 or -2, removes the position and deletes its product from Realm,
     * which shifts later positions down: removing index 1 of three leaves the former index 2 at
     * index 1.
     */
    public void updateAmount(int amount, int position) {
        if (position >= basket.getPositions().size()) {
            return;
        }
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        if (amount < 1) {
            // remove from list
            Product product = basket.getPositions().get(position).getProduct();
            basket.getPositions().remove(position);
            product.deleteFromRealm();
        } else {
            basket.getPositions().get(position).setAmount(amount);
        }
        realm.commitTransaction();
    }

    /**
     * Loads or creates the basket on the first call, so the returned value is never null.
     */
    public InternalBasket getBasket() {
        ensureBasket();
        return basket;
    }

    /**
     * With InternalBasketSupport off, the raw scanned value is opened as a URL through openUrl, so
     * an https: value lands in ExternalWebViewActivity. With it on, the query runs through
     * searchOnline. If noSearchResults is true and a group search URL is configured, this object
     * becomes the search listener and the caller is kept in searchListener, so onSearchResults can
     * fall back to searchProducts.
     */
    @Override
    public void startProductSearch(Activity activity, String scannedValue, boolean noSearchResults, BasketProvider.ProductSearchListener searchListener) {
        if (isInternalBasketSupported()) {
            // The scanned value is passed through StringUtils.substringAfterLast with "=" before being used as the query.
            scannedValue = StringUtils.substringAfterLast(scannedValue, "=");
            if (noSearchResults && isProductGroupSearchEnabled()) {
                // Both fields are set before the request starts because its callback reaches
                // onSearchResults, which reads them.
                this.searchListener = searchListener;
                this.activity = activity;
                searchOnline(scannedValue, activity, this);
            } else {
                searchOnline(scannedValue, activity, searchListener);
            }
        } else {
            openUrl(activity, scannedValue, true);
        }
    }

    /**
     * Called back when startProductSearch registered this object with searchOnline. An empty list
     * starts the group search with the saved activity and caller, and that search reports to the
     * caller directly; a non-empty list goes straight to the caller.
     */
    @Override
    public void onSearchResults(List<Product> products, String query) {
        if (products.size() == 0) {
            searchProducts(query, this.activity, this.searchListener);
        } else {
            searchListener.onSearchResults(products, query);
        }
    }

    @Override
    public void onSearchError() {
        // Forwards to the caller in searchListener, which must be set, as it is on the fallback
        // path.
        searchListener.onSearchError();
    }

    @Override
    public void onSearchFinished() {
        // showProductDetail and showStatusPopup call listener.onSearchFinished, which lands here
        // when this object is the inherited listener.
        searchListener.onSearchFinished();
    }

    /**
     * Shows the products in a focusable list popup at the bottom of parent's window, 150 pixels
     * up. Tapping an item replaces it with a detail popup for that product, with the description
     * block shown and full view and related books disabled.
     */
    @Override
    public void showProductList(final Activity activity, View parent, final List<Product> products) {

        Display display = activity.getWindowManager().getDefaultDisplay();
        Point displaySize = new Point();
        display.getSize(displaySize);

        // Width is the smaller of 450dp and the screen width less dpToPx of 0; height is the
        // smaller of 300dp and the screen height less 250dp. If 300dp converts to 900px and 250dp
        // to 750px on a 1920px-tall screen, the height is min(900, 1170) = 900.
        int popupWidth = Math.min(ImageUtils.dpToPx(activity, 450), displaySize.x - ImageUtils.dpToPx(activity, 0));
        int popupHeight = Math.min(ImageUtils.dpToPx(activity, 300), displaySize.y - ImageUtils.dpToPx(activity, 250));

        // Unlike the detail and status popups, this inflater comes from Realm's application
        // context rather than the activity.
        LayoutInflater inflater = (LayoutInflater) Realm.getApplicationContext().getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        View popupView = inflater.inflate(R.layout.product_list, null, false);

        ListView listView = (ListView) popupView.findViewById(R.id.listview_product_list);
        listView.setAdapter(new ProductListAdapter(activity, products));
        // The click handler captures parent and products, so the detail appears over the same
        // anchor and indexes the same list the adapter shows.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> listView, View view, int position, long id) {
                showProductDetail(activity, parent, products.get(position), true, false, false);
            }
        });

        // Dismissing before overwriting the field keeps at most one popup from this provider on
        // screen.
        if (this.popupWindow != null) {
            this.popupWindow.dismiss();
        }

        // The last argument makes the popup focusable; with outside touches allowed and a
        // background drawable set, a tap outside dismisses it.
        this.popupWindow = new PopupWindow(popupView, popupWidth, popupHeight, true);
        this.popupWindow.setOutsideTouchable(true);
        this.popupWindow.setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.rounded_corners));
        this.popupWindow.showAtLocation(parent, Gravity.BOTTOM, 0, 150);
    }

    /**
     * Builds the detail popup for one product: title, article number, description, up to four link
     * slots, image, and the order and catalog buttons. It then shows the popup and calls
     * listener.onSearchFinished. wholeList decides whether the description block shows and the
     * popup starts tall, enableFullView adds a toggle between the two heights, and
     * enableRelatedBooks lets the catalog button request the related books.
     */
    @Override
    public void showProductDetail(Activity activity, View parent, Product product, boolean wholeList, boolean enableFullView, boolean enableRelatedBooks) {

        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        View popupView = inflater.inflate(R.layout.productsearch_detail, null, false);

        View layoutDescription = popupView.findViewById(R.id.layout_productsearch_detail_description);
        layoutDescription.setVisibility(wholeList ? View.VISIBLE : View.GONE);

        TextView textViewTitle = (TextView) popupView.findViewById(R.id.textview_productsearch_detail_title);
        textViewTitle.setText(product.getTitle());
        TextView textViewArticleNumber = (TextView) popupView.findViewById(R.id.textview_productsearch_detail_articlenumber);
        textViewArticleNumber.setText(activity.getResources().getString(R.string.lvb_scanner_articlenumber) + ": " + product.getArticleNumber());

        final TextView textViewLabelDescription = (TextView) popupView.findViewById(R.id.textview_productsearch_detail_label_description);
        textViewLabelDescription.setText(activity.getResources().getString(R.string.lvb_scanner_product_info).toUpperCase());
        final TextView textViewLabelInfo = (TextView) popupView.findViewById(R.id.textview_productsearch_detail_label_info);
        textViewLabelInfo.setText(activity.getResources().getString(R.string.lvb_scanner_additional_info).toUpperCase());
        final LinearLayout layoutInfo = (LinearLayout) popupView.findViewById(R.id.layout_productsearch_info);

        final TextView textViewDescription = (TextView) popupView.findViewById(R.id.textview_productsearch_detail_description);
        final ScrollView scrollViewDescription= (ScrollView) popupView.findViewById(R.id.scrollview_productsearch_detail_description);
        final View viewSeparator = popupView.findViewById(R.id.view_productsearch_separator);
        final TextView textViewInfo1 = (TextView) popupView.findViewById(R.id.texview_productsearch_info1);
        final TextView textViewInfo2 = (TextView) popupView.findViewById(R.id.texview_productsearch_info2);
        final TextView textViewInfo3 = (TextView) popupView.findViewById(R.id.texview_productsearch_info3);
        final TextView textViewInfo4 = (TextView) popupView.findViewById(R.id.texview_productsearch_info4);
        String descriptionText = "";
        // The long text is preferred, and the short text is used only when the long text fails the
        // StringUtils.isNotBlank check.
        if (StringUtils.isNotBlank(product.getLongText())) {
            descriptionText = product.getLongText();
        } else {
            descriptionText = product.getShortText();
        }
        // The description label gets its click handler only when there is text; otherwise the text
        // view is emptied and the label keeps its layout visibility.
        if (StringUtils.isNotBlank(descriptionText)) {
            textViewLabelDescription.setVisibility(View.VISIBLE);
            // FROM_HTML_MODE_COMPACT separates block elements with single line breaks; this
            // overload of fromHtml exists from API 24.
            textViewDescription.setText(Html.fromHtml(descriptionText, Html.FROM_HTML_MODE_COMPACT));
            textViewLabelDescription.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Switches to the description tab; Typeface.create with NORMAL builds a plain
                    // face from the current one, so the info label loses the bold the other tab
                    // gave it.
                    layoutInfo.setVisibility(View.GONE);
                    textViewDescription.setVisibility(View.VISIBLE);

                    textViewLabelInfo.setTypeface(Typeface.create(textViewLabelInfo.getTypeface(), Typeface.NORMAL));
                    textViewLabelDescription.setTypeface(textViewLabelDescription.getTypeface(), Typeface.BOLD);
                }
            });
        } else {
            textViewDescription.setText("");
        }

        // showing / hiding info fields
        int infoFieldIndex = 0;
        // Slots are filled in a fixed order, leaflet, datasheet, 3D animation, web link, and
        // infoFieldIndex is both the count so far and the next free slot. With no leaflet but a
        // datasheet and a web link, slot 1 holds the datasheet and slot 2 the web link. There are
        // four branches, so the index never exceeds 4.
        List<TextView> infoFields = new ArrayList<>();
        infoFields.add(textViewInfo1);
        infoFields.add(textViewInfo2);
        infoFields.add(textViewInfo3);
        infoFields.add(textViewInfo4);
        if (StringUtils.isNotBlank(product.getLeaflet())) {
            TextView tv = infoFields.get(0);
            tv.setText(activity.getString(R.string.lvb_scanner_product_info_leaflet));
            tv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Each link slot opens its URL with ACTION_VIEW in whatever app handles it;
                    // the getter is read at click time.
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(product.getLeaflet()));
                    activity.startActivity(browserIntent);
                }
            });
            infoFieldIndex++;
        }
        if (StringUtils.isNotBlank(product.getDatasheet())) {
            TextView tv = infoFields.get(infoFieldIndex);
            tv.setText(activity.getString(R.string.lvb_scanner_product_info_datasheet));
            tv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(product.getDatasheet()));
                    activity.startActivity(browserIntent);
                }
            });
            infoFieldIndex++;
        }
        if (StringUtils.isNotBlank(product.getAnimation())) {
            TextView tv = infoFields.get(infoFieldIndex);
            tv.setText(activity.getString(R.string.lvb_scanner_product_info_3d));
            tv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(product.getAnimation()));
                    activity.startActivity(browserIntent);
                }
            });
            infoFieldIndex++;
        }
        // This flag decides where externalUrl1 appears: as a web link slot when false, or on the
        // catalog button further down when true, never both.
        boolean openInCatalogAsExternalUrl = config.optBoolean("OpenInCatalogButtonAsExternalProductlink", false);
        if (!openInCatalogAsExternalUrl && StringUtils.isNotBlank(product.getExternalUrl1())) {
            TextView tv = infoFields.get(infoFieldIndex);
            tv.setText(activity.getString(R.string.lvb_scanner_product_info_web));
            tv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(product.getExternalUrl1()));
                    activity.startActivity(browserIntent);
                }
            });
            infoFieldIndex++;
        }
        // Slots up to infoFieldIndex are shown and the rest hidden; with two filled, slots 1 and 2
        // are visible and slots 3 and 4 are gone.
        textViewInfo1.setVisibility(infoFieldIndex == 0 ? View.GONE : View.VISIBLE);
        textViewInfo2.setVisibility(infoFieldIndex < 2 ? View.GONE : View.VISIBLE);
        textViewInfo3.setVisibility(infoFieldIndex < 3 ? View.GONE : View.VISIBLE);
        textViewInfo4.setVisibility(infoFieldIndex < 4 ? View.GONE : View.VISIBLE);

        // With any link, the description tab starts bold and the info label becomes a second tab
        // that swaps in the info layout; with none, the info label and layout are hidden and the
        // description label is plain.
        if (infoFieldIndex > 0) {
            textViewLabelDescription.setTypeface(textViewLabelDescription.getTypeface(), Typeface.BOLD);
            textViewLabelInfo.setVisibility(View.VISIBLE);
            textViewLabelInfo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    layoutInfo.setVisibility(View.VISIBLE);
                    textViewDescription.setVisibility(View.GONE);

                    textViewLabelInfo.setTypeface(textViewLabelInfo.getTypeface(), Typeface.BOLD);
                    textViewLabelDescription.setTypeface(Typeface.create(textViewLabelDescription.getTypeface(), Typeface.NORMAL));
                }
            });
        } else {
            textViewLabelInfo.setVisibility(View.GONE);
            layoutInfo.setVisibility(View.GONE);
            textViewLabelDescription.setTypeface(Typeface.create(textViewLabelDescription.getTypeface(), Typeface.NORMAL));
        }

        final ImageView imageView = (ImageView) popupView.findViewById(R.id.imageview_productsearch_detail);
        GlideApp.withActivity(activity).load(product.getImage()).into(imageView);

        Display display = activity.getWindowManager().getDefaultDisplay();
        Point displaySize = new Point();
        display.getSize(displaySize);

        // Width is capped at 450dp. The tall height is 450dp capped at the screen height less
        // 20dp, the short one 180dp capped at the screen height less 250dp. If 180dp converts to
        // 540px and 250dp to 750px on a 1280px-tall screen, the short height is min(540, 530) =
        // 530.
        final int popupWidth = Math.min(ImageUtils.dpToPx(activity, 450), displaySize.x);
        final int popupHeightLarge = Math.min(ImageUtils.dpToPx(activity, 450), displaySize.y - ImageUtils.dpToPx(activity, 20));
        final int popupHeightSmall = Math.min(ImageUtils.dpToPx(activity, 180), displaySize.y - ImageUtils.dpToPx(activity, 250));

        int popupHeight = wholeList ? popupHeightLarge : popupHeightSmall;

        if (this.popupWindow != null) {
            this.popupWindow.dismiss();
        }

        this.popupWindow = new PopupWindow(popupView, popupWidth, popupHeight, true);
        this.popupWindow.setOutsideTouchable(true);
        this.popupWindow.setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.rounded_corners));

        // hide expand button if necessary
        final ImageButton buttonEnableFullPopup = (ImageButton) popupView.findViewById(R.id.button_productsearch_detail_fullview);
        // INVISIBLE rather than GONE keeps the button's space in the layout when the toggle is
        // off.
        if (!enableFullView) {
            buttonEnableFullPopup.setVisibility(View.INVISIBLE);
        } else {
            buttonEnableFullPopup.setVisibility(View.VISIBLE);
            final View finalLayoutDescription = layoutDescription;
            final TextView finalTextViewTitle = textViewTitle;
            buttonEnableFullPopup.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The description block's visibility is the toggle state. From GONE it expands
                    // to the tall height with a three-line title, a 100dp image and a down arrow;
                    // otherwise it collapses to the short height with one title line, a 50dp image
                    // and an up arrow.
                    if (finalLayoutDescription.getVisibility() == View.GONE) {
                        finalLayoutDescription.setVisibility(View.VISIBLE);
                        finalTextViewTitle.setMaxLines(3);
                        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) imageView.getLayoutParams();
                        params.width = ImageUtils.dpToPx(activity, 100);
                        params.height = ImageUtils.dpToPx(activity, 100);
                        imageView.setLayoutParams(params);
                        buttonEnableFullPopup.setImageDrawable(activity.getResources().getDrawable(R.drawable.icon_arrow_down));
                        // Resizes the window held in the field at click time, which is this popup
                        // unless a later show call has replaced it.
                        BasketProviderInternal.this.popupWindow.update(popupWidth, popupHeightLarge);
                    } else {
                        finalLayoutDescription.setVisibility(View.GONE);
                        finalTextViewTitle.setMaxLines(1);
                        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) imageView.getLayoutParams();
                        params.width = ImageUtils.dpToPx(activity, 50);
                        params.height = ImageUtils.dpToPx(activity, 50);
                        imageView.setLayoutParams(params);
                        buttonEnableFullPopup.setImageDrawable(activity.getResources().getDrawable(R.drawable.icon_arrow_up));
                        BasketProviderInternal.this.popupWindow.update(popupWidth, popupHeightSmall);
                    }
                }
            });
        }

        // hide order button if necessary
        TextView buttonOrder = (TextView) popupView.findViewById(R.id.button_productsearch_detail_order);
        // Hidden for the PRODUCT_DETAIL basket type; otherwise the label names the notepad or the
        // basket by type.
        if (basketType == BasketType.PRODUCT_DETAIL) {
            buttonOrder.setVisibility(View.GONE);
        } else {
            buttonOrder.setVisibility(View.VISIBLE);
            buttonOrder.setText(activity.getString(basketType == BasketProvider.BasketType.NOTEPAD ? R.string.lvb_basket_button_notepad : R.string.lvb_basket_button_basket));
            buttonOrder.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // If searchListener is set and the inherited listener is not a
                    // ProductSearchFragment, the product goes to searchListener and that field is
                    // cleared. If the listener is a ProductSearchFragment, searchListener is only
                    // cleared. listener.onProductOrdered then runs in every case, so listener must
                    // be set. On the fallback path listener is this object, whose onProductOrdered
                    // is empty, so the caller is notified once.
                    if (searchListener != null && !(listener instanceof ProductSearchFragment)) {
                        searchListener.onProductOrdered(product);
                        searchListener = null;
                    } else if (listener != null) {
                        searchListener = null;
                    }
                    listener.onProductOrdered(product);
                }
            });
        }

        // hide catalog button if necessary
        TextView buttonCatalog = (TextView) popupView.findViewById(R.id.button_productsearch_detail_catalog);
        // With the external-link flag and a non-blank externalUrl1, the button opens that URL
        // through openUrl with false, so always through ACTION_VIEW. Without related books, or
        // with enableRelatedBooks false, it is hidden. Otherwise it keeps its layout visibility
        // and reports a full-view request.
        if (openInCatalogAsExternalUrl && StringUtils.isNotBlank(product.getExternalUrl1())) {
            buttonCatalog.setVisibility(View.VISIBLE);
            buttonCatalog.setText("partner-store.example");
            buttonCatalog.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openUrl(activity, product.getExternalUrl1(), false);
                }
            });
        } else if (product.getRelatedBooks().size() < 1 || !enableRelatedBooks) {
            buttonCatalog.setVisibility(View.GONE);
        } else {
            buttonCatalog.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        // The popup is dismissed only for more than one related book; with exactly
                        // one it stays open while the listener handles the request.
                        if (popupWindow != null && product.getRelatedBooks().size() > 1) {
                            popupWindow.dismiss();
                        }
                        listener.onProductFullView(product);
                    }
                }
            });
        }

        // hide separator if necessary
        if (buttonOrder.getVisibility() == View.VISIBLE || buttonCatalog.getVisibility() == View.VISIBLE) {
            // When the order or catalog button shows, the separator appears and the description
            // scroll area is 140dp tall; otherwise it is 200dp.
            viewSeparator.setVisibility(View.VISIBLE);
            scrollViewDescription.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, ImageUtils.dpToPx(activity, 140)));
        } else {
            viewSeparator.setVisibility(View.GONE);
            scrollViewDescription.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, ImageUtils.dpToPx(activity, 200)));
        }

        // Same bottom anchor and 150px offset as the list popup, so the detail appears where the
        // list was.
        this.popupWindow.showAtLocation(parent, Gravity.BOTTOM, 0, 150);

        // Notifies the listener only after the popup is on screen; on the fallback path this
        // reaches searchListener through onSearchFinished.
        if (listener != null) {
            listener.onSearchFinished();
        }
    }

    /**
     * Points the inherited listener at this caller and clears searchListener, so the order button
     * reports to this caller alone.
     */
    @Override
    public void showProductDetailWithListener(Activity activity, View parent, Product product, boolean wholeList, boolean enableFullView, boolean enableRelatedBooks, ProductSearchListener listener) {
        this.listener = listener;
        this.searchListener = null;
        showProductDetail(activity, parent, product, wholeList, enableFullView, enableRelatedBooks);
    }

    /**
     * Shows a short status popup; the title gets one colour for ERROR and another for every other
     * status type, and the status popup replaces any popup already shown.
     */
    @Override
    public void showStatusPopup(Activity activity, View parent, String title, String description, String image, ProductStatusType statusType) {

        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        View popupView = inflater.inflate(R.layout.productsearch_status, null, false);

        TextView textViewTitle = (TextView) popupView.findViewById(R.id.textview_productsearch_status_title);
        textViewTitle.setText(title);
        textViewTitle.setTextColor(Color.parseColor(statusType == ProductStatusType.ERROR ? "#FF3B30" : "#34C759"));
        TextView textViewDescription = (TextView) popupView.findViewById(R.id.textview_productsearch_status_info);
        textViewDescription.setText(description);
        final ImageView imageView = (ImageView) popupView.findViewById(R.id.imageview_productsearch_status);
        // The image is loaded only if it passes StringUtils.isNotBlank, so the image view keeps its layout default
        // otherwise.
        if (StringUtils.isNotBlank(image)) {
            GlideApp.withActivity(activity).load(image).into(imageView);
        }

        Display display = activity.getWindowManager().getDefaultDisplay();
        Point displaySize = new Point();
        display.getSize(displaySize);

        // Width is 450dp capped at the screen width less 20dp; height is 80dp capped at the screen
        // height less 250dp.
        int popupWidth = Math.min(ImageUtils.dpToPx(activity, 450), displaySize.x - ImageUtils.dpToPx(activity, 20));
        int popupHeight = Math.min(ImageUtils.dpToPx(activity, 80), displaySize.y - ImageUtils.dpToPx(activity, 250));

        if (this.popupWindow != null) {
            this.popupWindow.dismiss();
        }

        this.popupWindow = new PopupWindow(popupView, popupWidth, popupHeight, true);
        this.popupWindow.setOutsideTouchable(true);
        this.popupWindow.setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.rounded_corners));
        this.popupWindow.showAtLocation(parent, Gravity.BOTTOM, 0, 150);

        // Like the detail popup, it signals the end of a search to the listener, which on the
        // fallback path forwards to searchListener.
        if (listener != null) {
            listener.onSearchFinished();
        }
    }

    /**
     * Every [ARTICLENUMBER] in the UrlProductDetail template is replaced with the form-encoded
     * article number, so AB 12/3 becomes AB+12%2F3. The result opens in ExternalWebViewActivity
     * whatever its scheme. A missing template key is logged; UTF-8 is always present on the Java
     * platform, so the encoding exception does not occur in practice.
     */
    @Override
    public void openProductUrl(Activity context, Product product) {
        try {
            String urlTemplate = config.getString("UrlProductDetail");
            String url = urlTemplate.replace("[ARTICLENUMBER]", URLEncoder.encode(product.getArticleNumber(), "UTF-8"));
            Intent intent = new Intent(context, ExternalWebViewActivity.class);
            intent.putExtra("URL_TO_LOAD", url);
            context.startActivity(intent);
        } catch (UnsupportedEncodingException | JSONException ex) {
            Log.e("SELTATEC", "could not create product url ", ex);
        }
    }

    @Override
    public boolean isInternalBasketSupported() {
        // A missing key yields false, so the internal basket is off unless the config enables it.
        return config.optBoolean("InternalBasketSupport", false);
    }

    @Override
    public boolean isProductGroupSearchEnabled() {
        // A missing key yields null, which is then checked by StringUtils.isNotEmpty.
        String url = config.optString("UrlProductGroupSearch", null);
        return StringUtils.isNotEmpty(url);
    }
}
