/*
 * Exercises the scanner component under a German locale, with the stub server answering product
 * lookups. Setup starts the server, grants the camera and network permissions, opens component 3
 * and keeps the fragment and the basket provider. The camera is absent, so each test hands a
 * synthetic frame to the scanner through ScannerFrames.analyze. It then polls the main looper with
 * waitFor until a popup or started activity appears, since server answers are delivered there. The
 * tests cover barcode results, the catalogue chooser, adding to the basket, QR links opened in the
 * in-app browser, camera observer cleanup, the text search, and paging and link cleanup in the
 * online product search.
 */
package de.seltatec.android.view.basket.internal;

import static de.seltatec.android.view.basket.internal.ScannerFrames.analyze;
import static de.seltatec.android.view.basket.internal.ScannerFrames.frame;
import static de.seltatec.android.view.basket.internal.ScannerFrames.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.google.zxing.BarcodeFormat;

import de.diefachwelt.kiosk.R;
import de.seltatec.android.SeltatecAndroidApplication;
import de.seltatec.android.basket.BasketProvider;
import de.seltatec.android.basket.BasketProviderInternal;
import de.seltatec.android.core.search.SearchResultEntry;
import de.seltatec.android.core.search.products.ProductSearchOnline;
import de.seltatec.android.domain.basket.Product;
import de.seltatec.android.view.MainActivity;
import de.seltatec.android.view.html.ExternalWebViewActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import stubserver.StubServer;

/** The scanner component: camera frames, product lookups, popups, text search. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "de-rDE")
public class ProductScannerTest {

    private MainActivity activity;
    private ProductSearchFragment scanner;
    private BasketProviderInternal provider;

    @Before
    public void openScanner() {
        StubServer.ensureStarted();
        // Granting the permissions up front keeps the scanner from stopping at a permission
        // request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.selectComponent(3);
        shadowOf(activity.getMainLooper()).idle();
        scanner = (ProductSearchFragment) activity.getCurrentComponentFragment();
        provider = (BasketProviderInternal) ((SeltatecAndroidApplication) activity.getApplication()).basketProvider;
    }

    private static PopupWindow popup() {
        // This is the most recently created popup on the application's shadow; it is null until
        // one has been shown.
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    private static PopupWindow waitForPopup(int viewId) throws InterruptedException {
        // Matching on a view id tells the detail, status and chooser popups apart, because each of
        // them replaces the latest popup.
        waitFor(() -> popup() != null && popup().isShowing() && popup().getContentView().findViewById(viewId) != null);
        return popup();
    }

    private static String text(PopupWindow popup, int viewId) {
        return ((TextView) popup.getContentView().findViewById(viewId)).getText().toString();
    }

    @Test
    public void scannedBarcodeShowsTheProductWhichGoesIntoTheBasketOrOpensItsCatalogue() throws Exception {
        analyze(scanner, frame(BarcodeFormat.EAN_13, "4012345004717"));

        PopupWindow detail = waitForPopup(R.id.textview_productsearch_detail_title);
        assertEquals("Luft-Wasser-Wärmepumpe LW 8", text(detail, R.id.textview_productsearch_detail_title));
        // The scan also writes a log entry under tag "FA" that carries the content type Scan and
        // the scanned code as item_name.
        assertTrue(ShadowLog.getLogsForTag("FA").stream().anyMatch(l -> l.msg.contains("content_type=Scan,item_name=4012345004717")));

        // the catalogue button: the product's hotspots are in two books, so the chooser lists both
        detail.getContentView().findViewById(R.id.button_productsearch_detail_catalog).performClick();
        // The chooser lists one entry per book holding a hotspot of the product.
        ListView books = waitForPopup(R.id.listview_catalog_chooser).getContentView().findViewById(R.id.listview_catalog_chooser);
        assertEquals(2, books.getAdapter().getCount());
        // Position 1 picks the second book, whose id the started intent carries.
        books.performItemClick(null, 1, 1);
        Intent catalogue = shadowOf(activity).getNextStartedActivity();
        assertEquals("produktkatalog-2024", catalogue.getStringExtra("bookId"));
        assertEquals("2", catalogue.getStringExtra("initialTarget"));   // the reader's page of the product's hotspot

        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);     // the scan cooldown
        // The same code scanned again, now past the cooldown, brings the detail popup back.
        analyze(scanner, frame(BarcodeFormat.EAN_13, "4012345004717"));
        waitFor(() -> popup().isShowing() && popup().getContentView().findViewById(R.id.button_productsearch_detail_order) != null);
        popup().getContentView().findViewById(R.id.button_productsearch_detail_order).performClick();

        // Ordering replaces the detail popup with a status popup, and the scanned EAN turns out to
        // be article HT-4711 in the basket.
        assertEquals("Zum Warenkorb hinzugefügt", text(popup(), R.id.textview_productsearch_status_title));
        assertEquals(1, provider.getBasket().getPositions().size());
        assertEquals("HT-4711", provider.getBasket().getPositions().get(0).getProduct().getArticleNumber());
    }

    @Test
    public void httpsQrCodeThatIsNoProductOpensTheInAppBrowser() throws Exception {
        scanner.getView().findViewById(R.id.imagebutton_productsearch_scanner_settings).performClick();
        ListView modes = popup().getContentView().findViewById(R.id.listview_scanner_options);
        // Position 1 in the scanner options selects the mode in which an https QR code that is no
        // product opens the browser; analyze reads this mode from the fragment.
        modes.performItemClick(null, 1, 1);

        analyze(scanner, frame(BarcodeFormat.QR_CODE, "https://qr.partner.example/p/1#top"));

        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(ExternalWebViewActivity.class.getName(), browser.getComponent().getClassName());
        assertEquals("https://qr.partner.example/p/1?locale=de-DE#top", browser.getStringExtra("URL_TO_LOAD"));

        // the page left with the device's back key: scanning goes on
        shadowOf(activity).receiveResult(browser, Activity.RESULT_CANCELED, null);
        analyze(scanner, frame(BarcodeFormat.QR_CODE, "https://qr.partner.example/p/2"));
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent second = shadowOf(activity).getNextStartedActivity();
        // Without a fragment the parameter is simply appended.
        assertEquals("https://qr.partner.example/p/2?locale=de-DE", second.getStringExtra("URL_TO_LOAD"));

        // a landing page link whose fragment is empty keeps its hash sign
        shadowOf(activity).receiveResult(second, Activity.RESULT_CANCELED, null);
        analyze(scanner, frame(BarcodeFormat.QR_CODE, "https://qr.partner.example/p/3#"));
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals("https://qr.partner.example/p/3?locale=de-DE#", shadowOf(activity).getNextStartedActivity().getStringExtra("URL_TO_LOAD"));
    }

    @Test
    public void leavingTheScannerEndsItsWaitForTheCamera() {
        // With the scanner as owner, ViewModelProvider returns the CameraXViewModel instance the
        // fragment itself uses, so this is the LiveData the fragment observes.
        LiveData<ProcessCameraProvider> cameraProvider = new ViewModelProvider(scanner).get(CameraXViewModel.class).getCameraProvider();
        assertTrue(cameraProvider.hasObservers());

        // Switching to the basket component takes the scanner's view down, and with it the
        // observer.
        activity.selectComponent(4);
        shadowOf(activity.getMainLooper()).idle();
        assertFalse(cameraProvider.hasObservers());
    }

    @Test
    public void codeThatIsNoProductShowsNotFound() throws Exception {
        // The stub server knows no product for this code.
        analyze(scanner, frame(BarcodeFormat.EAN_13, "4006381333931"));

        assertEquals("Produkt nicht gefunden", text(waitForPopup(R.id.textview_productsearch_status_title), R.id.textview_productsearch_status_title));
        // A failed lookup adds nothing to the basket.
        assertTrue(provider.getBasket().getPositions().isEmpty());
    }

    @Test
    public void textSearchListsProductsAndShowsTheSelectedOne() throws Exception {
        ((SearchView) scanner.getView().findViewById(R.id.searchview_shop)).setQuery("Wärmepumpe", true);
        RecyclerView list = scanner.getView().findViewById(R.id.recyclerview_shop_search_result);
        // The search answer arrives on the main looper, and the list fills only once it is taken.
        waitFor(() -> list.getAdapter().getItemCount() == 3);

        // The row is created and bound through the adapter directly, so the click goes to the
        // listener bound for position 2.
        RecyclerView.ViewHolder row = list.getAdapter().createViewHolder(list, list.getAdapter().getItemViewType(2));
        list.getAdapter().bindViewHolder(row, 2);
        row.itemView.performClick();

        assertEquals("Sole-Wasser-Wärmepumpe SW 10", text(waitForPopup(R.id.textview_productsearch_detail_title), R.id.textview_productsearch_detail_title));
    }

    @Test
    public void aTextSearchAskedWhileTheLastOneIsPendingListsOnlyItsOwnProducts() throws Exception {
        SearchView searchView = scanner.getView().findViewById(R.id.searchview_shop);
        RecyclerView list = scanner.getView().findViewById(R.id.recyclerview_shop_search_result);

        searchView.setQuery("Pufferspeicher", true);
        // The second query is submitted before the first one's answer has been handled.
        searchView.setQuery("Wärmepumpe", true);
        // both answers are in before the main thread takes them
        Thread.sleep(1000);
        // Three items is what the "Wärmepumpe" search lists, so a stale "Pufferspeicher" answer
        // arriving later is not mixed in.
        waitFor(() -> list.getAdapter().getItemCount() == 3);
    }

    @Test
    public void productSearchPagesAndCleansTheLinks() throws Exception {
        // The search is built with the same SearchUrl parameter the app's component 3 is
        // configured with.
        ProductSearchOnline search = new ProductSearchOnline(activity, "DE", ((SeltatecAndroidApplication) activity.getApplication()).getAppComponent(3).getParameters().getString("SearchUrl"));
        search.start("Wärmepumpe", 1);
        waitFor(() -> !search.isSearching());
        // The first page reports more results, and performSearch then asks for the next page.
        assertTrue(search.getHasMoreResults());
        search.performSearch();
        waitFor(() -> !search.isSearching());

        List<SearchResultEntry> entries = search.getResults().getSections().get(0).getEntries();
        // After both pages, the first section holds two entries, LW 8 and SW 10.
        assertEquals(2, entries.size());
        Product lw8 = entries.get(0).getProduct(), sw10 = entries.get(1).getProduct();
        assertEquals("HT-4711", lw8.getArticleNumber());
        assertFalse(lw8.getLeaflet().contains("|"));
        // Links come back cleaned: the "|" character is removed from the leaflet link, and spaces
        // in the datasheet link are encoded as %20.
        assertTrue(lw8.getDatasheet().contains("%20") && !lw8.getDatasheet().contains(" "));
        assertEquals("", sw10.getAnimation());
    }

    @Test
    public void productLinkWithAGroupFallsBackToTheGroupSearch() throws Exception {
        List<Product> found = new ArrayList<>();
        // A product link whose artnr names a group rather than an article.
        provider.startProductSearch(activity, "products/GRP-WP.html?artnr=GRP-WP", true, new BasketProvider.ProductSearchListener() {
            @Override public void onSearchResults(List<Product> products, String query) { found.addAll(products); }
            @Override public void onSearchError() { }
            @Override public void onProductOrdered(Product product) { }
            @Override public void onProductFullView(Product product) { }
            @Override public void onSearchFinished() { }
        });
        waitFor(() -> !found.isEmpty());

        // The group search answers with the group's articles in order: HT-4711 and then HT-4712.
        assertEquals("HT-4711", found.get(0).getArticleNumber());
        assertEquals("HT-4712", found.get(1).getArticleNumber());
    }
}
