/*
 * Looks up products either by scanning codes with the camera or, optionally, by typed online
 * search, depending on the CameraEnabled and TextSearchEnabled flags read from the component
 * parameters in onCreateView. Camera frames go through analyzeImage into a
 * BarcodeScannerProcessor, which reports decoded values to onBarcodeScanned; that method hands
 * them to the basket provider's online search, whose answer arrives in onSearchResults. The
 * scanPending flag blocks new scans while a lookup is running, and several later callbacks clear
 * it, some after a delay. Typed queries go to a Search object whose results feed a RecyclerView
 * adapter, and the next page loads when the list is scrolled to its end. Camera use cases are
 * bound when the camera provider arrives, on resume and after permissions come back, and the
 * processor is stopped on pause and destroy.
 */
package de.seltatec.android.view.basket.internal;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.LocaleList;
import android.os.Looper;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.ImageProxy;
import androidx.camera.core.Preview;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.view.PreviewView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.mlkit.common.MlKitException;

import de.diefachwelt.kiosk.R;
import de.greenrobot.event.EventBus;
import de.seltatec.android.SeltatecAndroidApplication;
import de.seltatec.android.basket.BasketProvider;
import de.seltatec.android.core.events.ApplicationLanguageChangedEvent;
import de.seltatec.android.core.search.Search;
import de.seltatec.android.core.search.SearchListener;
import de.seltatec.android.core.search.SearchResultEntry;
import de.seltatec.android.core.search.SearchResultSection;
import de.seltatec.android.core.search.products.ProductSearchOnline;
import de.seltatec.android.core.utils.graphics.ImageUtils;
import de.seltatec.android.core.utils.network.WebUtils;
import de.seltatec.android.domain.basket.Product;
import de.seltatec.android.domain.book.Book;
import de.seltatec.android.view.AppComponentFragment;
import de.seltatec.android.view.MainActivity;
import de.seltatec.android.view.common.layout.DefaultLinearLayoutManager;
import de.seltatec.android.view.html.ExternalWebViewActivity;
import de.seltatec.android.view.reader.ReaderContainerActivity;

import io.realm.Realm;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

import org.apache.commons.lang3.StringUtils;

/** Looks up products by camera scan (barcode or QR code) or by online text search. */
public class ProductSearchFragment extends AppComponentFragment implements ExchangeScannedData, BasketProvider.ProductSearchListener, SearchView.OnQueryTextListener, SearchListener, ProductSearchRecyclerViewAdapter.SearchResultSelectionListener {

    /**
     * Log tag shared by every log call in this fragment.
     */
    private static final String TAG = "SELTATEC";
    /**
     * Current scanning mode; it is passed to each new BarcodeScannerProcessor and to the options
     * adapter, and only applyScanningMode changes it after a processor was created successfully.
     */
    private BarcodeScannerProcessor.ScanningMode scanningMode = BarcodeScannerProcessor.ScanningMode.BARCODE;
    private PreviewView previewView;
    /**
     * Defaults only; onCreateView overwrites both flags from the component parameters each time
     * the view is created.
     */
    private boolean cameraEnabled = true;
    private boolean textSearchEnabled = false;

    private GraphicOverlay graphicOverlay;
    private BasketProvider prodProv;
    /**
     * True while a scanned value is being looked up; onBarcodeScanned ignores every frame while it
     * is set, and onExternalResult, onSearchFinished() or the offline timer reset it.
     */
    private boolean scanPending = false;

    /**
     * Stays null unless text search is enabled, which is why onEvent checks it before use.
     */
    private Search search = null;

    private LinearLayout shopBookResultLayoutEmpty;
    /**
     * Scroll metrics written by the result list's scroll listener just before it decides whether
     * to load more.
     */
    int totalItemCount;
    int firstVisibleItemPosition;
    int visibleItemCount;

    private ProcessCameraProvider cameraProvider;
    private Preview previewUseCase;
    private ImageAnalysis imageAnalysisUseCase;
    private VisionImageProcessor imageProcessor;
    /**
     * Set on every rebind of the analysis use case so that the first frame afterwards tells the
     * overlay the image size; analyzeImage clears it.
     */
    private boolean needUpdateGraphicOverlayImageSourceInfo;

    /**
     * Restored from saved state under "lens_facing"; it chooses the camera and whether the overlay
     * mirrors the image.
     */
    private int lensFacing = CameraSelector.LENS_FACING_BACK;
    private CameraSelector cameraSelector;

    /**
     * Launches the external web view; its result is routed to onExternalResult.
     */
    ActivityResultLauncher<Intent> resultLauncher;
    private TextView rawValueView;
    private LinearLayout searchResultLayout;

    /**
     * Catalog chooser popup from onProductFullView; dismissResultPopup closes it before any new
     * result or error is shown.
     */
    private PopupWindow catalogPopup;

    /**
     * Scanner mode popup; at most one is open, since showScannerOptions dismisses the old one
     * first.
     */
    private PopupWindow scannerOptionsPopup;

    private View resultContainer;

    private View teaserLayout;
    private View searchTeaserLayout;
    private View scannerSettingsLayout;
    private ImageButton scannerSettingsButton;
    private View scannerSettingsSpacing;

    private SearchView searchView;
    private RecyclerView searchResultRecyclerView;
    private ProductSearchRecyclerViewAdapter searchResultAdapter;
    private View searchTeaserSeparator;

    /**
     * Puts the component id into the arguments under "appComponentId"; arguments survive
     * recreation of the fragment by the framework, which uses the no-argument constructor.
     */
    public static ProductSearchFragment newInstance(int id) {

        Bundle args = new Bundle();

        ProductSearchFragment fragment = new ProductSearchFragment();

        args.putInt("appComponentId", id);
        fragment.setArguments(args);
        return fragment;
    }

    public ProductSearchFragment() {
        // registerForActivityResult has to be called before the fragment is created, so the
        // launcher is registered here rather than in a later lifecycle method.
        resultLauncher =
                registerForActivityResult(
                        new ActivityResultContracts.StartActivityForResult(),
                        (result) -> onExternalResult(result));

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registers for EventBus events so that onEvent gets language changes; the matching
        // unregister is in onDestroy, not onDestroyView.
        EventBus.getDefault().register(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        JSONObject config = appComponent.getParameters();
        cameraEnabled = config.optBoolean("CameraEnabled", true);
        textSearchEnabled = config.optBoolean("TextSearchEnabled", false);

        // The basket provider is shared through the application object and performs the scan
        // lookups and product popups.
        prodProv = ((SeltatecAndroidApplication)getActivity().getApplication()).basketProvider;

        View res = inflater.inflate(R.layout.fragment_product_search, container, false);

        previewView = res.findViewById(R.id.preview_view);

        graphicOverlay = res.findViewById(R.id.graphic_overlay);
        rawValueView = res.findViewById(R.id.barcodeRawValue);

        resultContainer = res.findViewById(R.id.resultContainer);

        teaserLayout = res.findViewById(R.id.layout_productsearch_hint);
        scannerSettingsButton = res.findViewById(R.id.imagebutton_productsearch_scanner_settings);
        scannerSettingsLayout = res.findViewById(R.id.layout_productsearch_scanner_settings);
        scannerSettingsSpacing = res.findViewById(R.id.layout_productsearch_scanner_settings_spacing);

        // The hint teaser replaces the camera area when the camera is off, and the settings button
        // only makes sense with the camera on.
        teaserLayout.setVisibility(cameraEnabled ? View.GONE : View.VISIBLE);
        scannerSettingsButton.setVisibility(cameraEnabled ? View.VISIBLE : View.GONE);
        scannerSettingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showScannerOptions();
            }
        });

        Context ctx = res.getContext();

        searchTeaserLayout = res.findViewById(R.id.layout_shop_search);

        shopBookResultLayoutEmpty = res.findViewById(R.id.layout_shop_search_result_empty);

        searchView = res.findViewById(R.id.searchview_shop);
        searchTeaserSeparator = res.findViewById(R.id.view_shop_search_teaser_separator);

        searchResultLayout = res.findViewById(R.id.layout_shop_search_result);

        // The spacing next to the scanner settings is only needed when the search block is shown
        // as well.
        scannerSettingsSpacing.setVisibility(textSearchEnabled ? View.VISIBLE : View.GONE);

        if(textSearchEnabled) {
            // The separator mirrors the visibility of the host activity's own search teaser; the
            // cast assumes the host is MainActivity.
            searchTeaserSeparator.setVisibility(((MainActivity) getActivity()).searchTeaserView != null && ((MainActivity) getActivity()).searchTeaserView.getVisibility() == View.VISIBLE ? View.VISIBLE : View.GONE);
            // Search language comes from the application's current language, with "DE" when it is
            // absent.
            String lang = ((SeltatecAndroidApplication) getActivity().getApplication()).currentLanguage.optString("Language", "DE");
            search = new ProductSearchOnline(getActivity(), lang, config.optString("SearchUrl"));


            search.setListener(this);

            searchView.setOnQueryTextListener(this);

            searchResultRecyclerView = ((RecyclerView) res.findViewById(R.id.recyclerview_shop_search_result));


            searchResultRecyclerView.setLayoutManager(new DefaultLinearLayoutManager(ctx));

            // The adapter reads its rows from the same Search instance that this fragment starts
            // and pages.
            searchResultAdapter = new ProductSearchRecyclerViewAdapter(getActivity(), R.layout.search_result_header, R.layout.search_result_item, search);
            searchResultAdapter.setSelectionListener(this);
            searchResultRecyclerView.setAdapter(searchResultAdapter);
            // This manager replaces the one set above, and it is the one the scroll listener
            // queries.
            LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
            searchResultRecyclerView.setLayoutManager(layoutManager);
            // loads the next result page once the list is scrolled to its end
            searchResultRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    // Only downward scrolls can trigger paging; for example, with first visible
                    // 15, 5 visible and 20 total, 15+5>=20 loads the next page if no search is
                    // running, more results exist and the device is online.
                    if (dy > 0) {
                        firstVisibleItemPosition = layoutManager.findFirstVisibleItemPosition();
                        totalItemCount = layoutManager.getItemCount();
                        visibleItemCount = layoutManager.getChildCount();

                        if (!search.isSearching() && search.getHasMoreResults()) {
                            if ((firstVisibleItemPosition + visibleItemCount) >= totalItemCount && WebUtils.isOnline(getActivity()) == true) {
                                search.performSearch();
                            }
                        }
                    }
                }
            });

        }
        else {
            // With text search off, the whole search block is hidden and none of the search fields
            // are set up.
            searchTeaserLayout.setVisibility(View.GONE);

        }

        if(cameraEnabled) {

            if (savedInstanceState != null) {
                // The lens setting can only be read back from the saved state here.
                lensFacing = savedInstanceState.getInt("lens_facing", CameraSelector.LENS_FACING_BACK);
            }
            cameraSelector = new CameraSelector.Builder().requireLensFacing(lensFacing).build();

            // The view model provides the camera provider through LiveData tied to the view
            // lifecycle; binding waits for both the provider and all permissions, and
            // onRequestPermissionsResult covers the case where permissions arrive later.
            new ViewModelProvider(this)
                    .get(CameraXViewModel.class)
                    .getCameraProvider()
                    .observe(
                            getViewLifecycleOwner(),
                            provider -> {
                                cameraProvider = provider;
                                if (hasAllPermissions()) {
                                    bindCameraUseCases();
                                }
                            });

            if (!hasAllPermissions()) {
                requestMissingPermissions();
            }
        }

        return res;
    }

    /**
     * Package-level static accessors expose the search, the pending flag and the mode switch; in
     * this file the delayed runnables use setScanPending.
     */
    static Search getSearch(ProductSearchFragment fragment) {
        return fragment.search;
    }

    static void setScanPending(ProductSearchFragment fragment, boolean pending) {
        fragment.scanPending = pending;
    }
    static void changeScanningMode(ProductSearchFragment fragment, BarcodeScannerProcessor.ScanningMode mode) {
        fragment.applyScanningMode(mode);
    }



    /**
     * Checks every permission the app manifest requests, not only the camera; an empty list, for
     * example after a failed lookup, counts as all granted.
     */
    private boolean hasAllPermissions() {
        for (String permission : getRequestedPermissions()) {
            if (!isPermissionGranted(getContext(), permission)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Preview is bound first and then analysis; each binding returns early while the camera
     * provider has not arrived yet.
     */
    private void bindCameraUseCases() {
        bindPreviewUseCase();
        bindAnalysisUseCase();
    }

    /**
     * Unbinds the previous analysis use case and stops the old processor before building new ones,
     * so repeated binds from onResume never leave two analyzers running.
     */
    private void bindAnalysisUseCase() {
        if (cameraProvider == null) {
            return;
        }
        if (imageAnalysisUseCase != null) {
            cameraProvider.unbind(imageAnalysisUseCase);
        }
        if (imageProcessor != null) {
            imageProcessor.stop();
        }
        try {
            imageProcessor = new BarcodeScannerProcessor(getContext(), this, scanningMode);
        } catch (Exception e) {
            // On failure the old use case is already unbound, so no frame analysis runs until the
            // next successful bind.
            Log.e(TAG, "Can not create image processor.", e);
            return;
        }

        ImageAnalysis.Builder builder = new ImageAnalysis.Builder();
        imageAnalysisUseCase = builder.build();

        needUpdateGraphicOverlayImageSourceInfo = true;

        // Frames are analysed on the main executor, so processor callbacks and overlay updates run
        // on the UI thread.
        imageAnalysisUseCase.setAnalyzer(ContextCompat.getMainExecutor(getContext()),
        imageProxy -> {
            analyzeImage(imageProxy);
        });

        // Binding to this fragment's lifecycle lets CameraX start and stop the use case together
        // with the fragment.
        cameraProvider.bindToLifecycle(this, cameraSelector, imageAnalysisUseCase);
    }

    /**
     * Same pattern as the analysis binding: drop the old preview, build a new one and attach it to
     * the preview view's surface.
     */
    private void bindPreviewUseCase() {
        if (cameraProvider == null) {
            return;
        }
        if (previewUseCase != null) {
            cameraProvider.unbind(previewUseCase);
        }

        Preview.Builder builder = new Preview.Builder();
        previewUseCase = builder.build();
        previewUseCase.setSurfaceProvider(previewView.getSurfaceProvider());
        cameraProvider.bindToLifecycle(this, cameraSelector, previewUseCase);
    }

    /**
     * Does nothing if the mode is unchanged; the analyzer lambda reads the imageProcessor field,
     * so the new processor handles the next frame without rebinding.
     */
    private void applyScanningMode(BarcodeScannerProcessor.ScanningMode newMode) {
        if(newMode == scanningMode)
            return;
        try {
            if (imageProcessor != null) {
                imageProcessor.stop();
            }
            imageProcessor = new BarcodeScannerProcessor(getContext(), this, newMode);
            this.scanningMode = newMode;
            dismissScannerOptions();
        } catch (Exception e) {
            // On failure the mode field keeps its old value and the options popup stays open while
            // the error is logged and shown as a toast.
            Log.e(TAG, "Can not create image processor.", e);
            Toast.makeText(Realm.getApplicationContext(), "Can not create image processor: " + e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
            return;
        }
    }

    private void dismissResultPopup() {
        if(catalogPopup != null) {
            catalogPopup.dismiss();
            catalogPopup = null;
        }
    }

    private void dismissScannerOptions() {
        if(scannerOptionsPopup != null) {
            scannerOptionsPopup.dismiss();
            scannerOptionsPopup = null;
        }
    }

    /**
     * Walks the device locales in preference order and returns the country of the first one whose
     * language matches lang, ignoring case; for "de" with [en-GB, de-AT] it gives "AT", and a
     * match without a country or no match gives the fallback.
     */
    private String getLocaleCountry(String lang, String fallback) {
        LocaleList locales = getResources()
                .getConfiguration()
                .getLocales();
        String res = "";
        for(int i = 0; i < locales.size(); i++) {
            Locale l = locales.get(i);
            if(!l.getLanguage().toUpperCase().equals(lang.toUpperCase()))
                continue;

            res = locales.get(i).getCountry();
            break;
        }
        if (res.equals("")) {
            res = fallback;
        }
        return res;
    }

    /**
     * Builds a tag from the app language, where "DE" maps to "de" and anything else to "en", plus
     * a device country; app language EN with device locales [de-DE] yields "en-US".
     */
    private String getLanguageTag() {

        String lang = application.currentLanguage.optString("Language", "DE").equals("DE") ? "de" : "en";
        String country = getLocaleCountry(lang, lang.equals("de") ? "DE" : "US");
        return lang + "-" + country;
    }

    /**
     * Reads the permissions declared in the manifest through PackageManager; a lookup failure or
     * an empty list gives an empty array, so callers loop zero times.
     */
    private String[] getRequestedPermissions() {

        String[] permissions;

        try {
            PackageInfo packageInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), PackageManager.GET_PERMISSIONS);
            permissions = packageInfo.requestedPermissions;
        } catch (Exception e) {
            return new String[0];
        }

        if (permissions != null && permissions.length > 0) {
            return permissions;
        } else {
            return new String[0];
        }
    }

    /**
     * Asks only for the permissions not yet granted, in one request with request code 1; nothing
     * is asked when all are granted.
     */
    private void requestMissingPermissions() {
        List<String> missingPermission = new ArrayList<>();
        for (String permission : getRequestedPermissions()) {
            if (!isPermissionGranted(getContext(), permission)) {
                missingPermission.add(permission);
            }
        }
        if (!missingPermission.isEmpty()) {
            ActivityCompat.requestPermissions(getActivity(), missingPermission.toArray(new String[0]), 1);
        }
    }

    private static boolean isPermissionGranted(Context context, String permission) {
        if (ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED) {
            Log.i(TAG, "Permission granted: " + permission);
            return true;
        }
        Log.i(TAG, "Permission NOT granted: " + permission);
        return false;
    }

    /**
     * On the first frame after a bind the overlay gets upright dimensions: at 90 or 270 degrees
     * width and height swap, so a 640x480 buffer is reported as 480x640, and front-lens images are
     * flagged as mirrored.
     */
    private void analyzeImage(ImageProxy imageProxy) {
        if (needUpdateGraphicOverlayImageSourceInfo) {
            boolean isImageFlipped = lensFacing == CameraSelector.LENS_FACING_FRONT;
            int rotationDegrees = imageProxy.getImageInfo().getRotationDegrees();
            if (rotationDegrees == 0 || rotationDegrees == 180) {
                graphicOverlay.setImageSourceInfo(imageProxy.getWidth(), imageProxy.getHeight(), isImageFlipped);
            } else {
                graphicOverlay.setImageSourceInfo(imageProxy.getHeight(), imageProxy.getWidth(), isImageFlipped);
            }
            needUpdateGraphicOverlayImageSourceInfo = false;
        }
        try {
            // ML Kit errors are logged and shown as a short toast; the frame is not retried.
            imageProcessor.processImageProxy(imageProxy, graphicOverlay);
        } catch (MlKitException e) {
            Log.e(TAG, "failed to process image: " + e.getLocalizedMessage());
            Toast.makeText(Realm.getApplicationContext(), e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
        }
    }



    /**
     * Scanning stays blocked while the external page is open, and this callback re-enables it
     * whatever result code comes back.
     */
    private void onExternalResult(ActivityResult result) {
        // The page may be left with its own back button (RESULT_OK) or the device's (RESULT_CANCELED).
        scanPending = false;

    }

    /**
     * Opens the book in PDF reader mode at its last saved PDF position, through the host
     * MainActivity.
     */
    private void openBook(Book bk) {

        ((MainActivity)getActivity()).openBook(
                bk.getId(), getActivity(), ReaderContainerActivity.ReaderMode.PDF, Integer.toString(bk.getLastPositionPdf()), true, null, null, true );

    }

    /**
     * Shows the scanner mode chooser below the settings row, aligned to its end.
     */
    private void showScannerOptions() {

        dismissScannerOptions();

        Display display = getActivity().getWindowManager().getDefaultDisplay();
        android.graphics.Point size = new android.graphics.Point();
        display.getSize(size);

        // Size is capped by the screen: on a 1080x1920 px screen at density 3, the width is
        // min(840, 1080)=840 and the height is min(660, 1920-750)=660.
        int pw = Math.min(ImageUtils.dpToPx(getActivity(), 280), size.x - ImageUtils.dpToPx(getActivity(), 0));
        int ph = Math.min(ImageUtils.dpToPx(getActivity(), 220), size.y - ImageUtils.dpToPx(getActivity(), 250));

        LayoutInflater inflater = (LayoutInflater) Realm.getApplicationContext().getSystemService(getActivity().LAYOUT_INFLATER_SERVICE);
        View catalogPopupLayout = inflater.inflate(R.layout.scanner_options, null, false);

        ListView optionlist = catalogPopupLayout.findViewById(R.id.listview_scanner_options);

        ScannerOptionsAdapter listadaptor = new ScannerOptionsAdapter(getActivity(), scanningMode);

        optionlist.setAdapter(listadaptor);
        optionlist.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int i, long l) {
                // Row 0 selects barcode mode; any other row selects QR.
                applyScanningMode(i == 0 ? BarcodeScannerProcessor.ScanningMode.BARCODE : BarcodeScannerProcessor.ScanningMode.QR);
            }
        });

        // A focusable popup that dismisses itself on an outside touch.
        scannerOptionsPopup = new PopupWindow(catalogPopupLayout, pw, ph, true);

        scannerOptionsPopup.setOutsideTouchable(true);
        scannerOptionsPopup.setBackgroundDrawable(getActivity().getResources().getDrawable(R.drawable.rounded_corners));

        scannerOptionsPopup.showAsDropDown(scannerSettingsLayout, 0, 0, Gravity.END);

    }

    private void setResultVisible(boolean visible) {
        searchResultLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Called with the outcome of the basket provider's lookup for a scanned value; when it finds
     * products, only the first product's detail is shown.
     */
    @Override
    public void onSearchResults(List<Product> result, String query) {
        if(result != null && result.size() > 0) {
            dismissResultPopup();
            prodProv.showProductDetail(getActivity(), getView(), result.get(0), false, true, true);
        }
        else {
            dismissResultPopup();
            // With no product found, a scanned https URL is opened in the web view instead of
            // reporting an error.
            if(query.startsWith("https://")) {

                // append the app locale to known QR landing pages, then open the URL in a WebView
                if(query.startsWith("https://qr.partner.example/") ||
                        query.startsWith("https://partner-qr.studio.example/") ||
                            query.startsWith("https://preview.studio.example/partner-qr-code/landing-page.html")) {

                    String fragment = "";
                    if(query.contains("#")) {
                        String[] split = query.split("#", -1);
                        query = split[0];
                        fragment = "#" + split[1];
                    }
                    String sep = query.contains("?") ? "&" : "?";
                    query = query + sep + "locale=" + getLanguageTag();
                    query = query + fragment;
                }

                Intent i = new Intent(getActivity(), ExternalWebViewActivity.class);
                i.putExtra("URL_TO_LOAD", query);
                resultLauncher.launch(i);

            }
            else {
                // Any value that is neither a product nor an https URL ends in an error status
                // popup.
                prodProv.showStatusPopup(getActivity(), getView(), "Produkt nicht gefunden", "Scan nicht erfolgreich", null, BasketProvider.ProductStatusType.ERROR);
            }
        }
    }

    /**
     * Accepts a non-empty value only when no lookup is pending, then marks one pending and logs
     * the scan before searching.
     */
    @Override
    public void onBarcodeScanned(String result) {
        if (!scanPending && result != null && !result.isEmpty()) {

            scanPending = true;
            application.statisticsProvider.logScan(result);
            if(WebUtils.isOnline(getContext())) {
                prodProv.searchOnline(result, getContext(), this);
            }
            else {
                // When offline no lookup runs; the pending flag is reset after 2 seconds on the
                // main looper, so frames in that window are ignored.
                Handler handler = new Handler(Looper.getMainLooper());
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        setScanPending(ProductSearchFragment.this, false);
                    }
                }, 2000);
            }
        }
    }

    /**
     * Refreshes the list so the adapter reflects the search's state as it starts.
     */
    @Override
    public void onSearchStarted() {
        searchResultAdapter.notifyDataSetChanged();
    }

    /**
     * Switches between the empty hint and the list by the number of result sections; the cancelled
     * flag is not consulted.
     */
    @Override
    public void onSearchFinished(boolean cancelled) {

        if (search.getResults().getSections().size() > 0) {
            shopBookResultLayoutEmpty.setVisibility(View.GONE);
            searchResultRecyclerView.setVisibility(View.VISIBLE);
        } else {
            shopBookResultLayoutEmpty.setVisibility(View.VISIBLE);
            searchResultRecyclerView.setVisibility(View.GONE);
        }
        searchResultAdapter.notifyDataSetChanged();

    }

    @Override
    public void onSearchEntrySelected(SearchResultSection section, SearchResultEntry entry) {
        // Opens the detail for the selected search entry and passes this fragment as the listener
        // for the actions taken there.
        prodProv.showProductDetailWithListener(getActivity(), getView(), entry.getProduct(), true, false, true, this);
    }

    @Override
    public void onProductFullView(Product product) {
        // More than one related book brings up a chooser popup; otherwise the first related book
        // opens directly.
        if(product.getRelatedBooks().size() > 1) {
            Display display = getActivity().getWindowManager().getDefaultDisplay();
            android.graphics.Point size = new android.graphics.Point();
            display.getSize(size);

            // Same sizing rule as the scanner options, with caps of 450dp by 300dp.
            int pw = Math.min(ImageUtils.dpToPx(getActivity(), 450), size.x - ImageUtils.dpToPx(getActivity(), 0));
            int ph = Math.min(ImageUtils.dpToPx(getActivity(), 300), size.y - ImageUtils.dpToPx(getActivity(), 250));

            LayoutInflater inflater = (LayoutInflater) Realm.getApplicationContext().getSystemService(getActivity().LAYOUT_INFLATER_SERVICE);
            View catalogPopupLayout = inflater.inflate(R.layout.catalog_chooser, null, false);

            ListView booklist = catalogPopupLayout.findViewById(R.id.listview_catalog_chooser);

            CatalogChooserAdapter listadaptor = new CatalogChooserAdapter(getActivity(), product.getRelatedBooks());

            booklist.setAdapter(listadaptor);
            booklist.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int i, long l) {
                    Book bk = product.getRelatedBooks().get(i);
                    openBook(bk);
                }
            });

            // Kept in catalogPopup so that a later result or error closes it via
            // dismissResultPopup.
            catalogPopup = new PopupWindow(catalogPopupLayout, pw, ph, true);

            catalogPopup.setOutsideTouchable(true);
            catalogPopup.setBackgroundDrawable(getActivity().getResources().getDrawable(R.drawable.rounded_corners));

            // Shown at the bottom of the fragment's view, 150 px above the edge.
            catalogPopup.showAtLocation(getView(), Gravity.BOTTOM, 0, 150);

        }
        else {
            openBook(product.getRelatedBooks().get(0));
        }

    }

    @Override
    public void onSearchError() {
        dismissResultPopup();
        // Lookup errors dismiss any open catalog chooser and report the failure in an error popup.
        prodProv.showStatusPopup(getActivity(), getView(), "Fehler bei der Suche", "Scan nicht erfolgreich", null, BasketProvider.ProductStatusType.ERROR);
    }

    @Override
    public void onProductOrdered(Product product) {
        // With an internal basket the product is added and confirmed with a notepad or basket
        // message, chosen by basket type; otherwise the product's URL is opened.
        if(prodProv.isInternalBasketSupported()) {
            prodProv.addToBasket(product);
            int msgId = prodProv.getBasketType() == BasketProvider.BasketType.NOTEPAD ? R.string.lvb_basket_added_to_notepad : R.string.lvb_basket_added_to_basket;
            String msg = getString(msgId);
            prodProv.showStatusPopup(getActivity(), getView(), msg, product.getTitle(), product.getImage(), BasketProvider.ProductStatusType.DONE);
        }
        else {
            prodProv.openProductUrl(getActivity(), product);
        }
    }

    /**
     * EventBus delivers events to methods named onEvent; the new language becomes the search
     * filter, and optString without a default gives "" when "Language" is missing.
     */
    public void onEvent(ApplicationLanguageChangedEvent event) {
        if(search != null) {
            String lang = event.getLanguage().optString("Language");
            search.setFilter(lang);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops frame processing while paused; onResume binds again and creates a fresh processor.
        if (imageProcessor != null) {
            imageProcessor.stop();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Logs a screen view on every resume and rebinds the camera if it is enabled; binding is
        // skipped until the provider has arrived.
        application.statisticsProvider.logScreenView("Scanner", null);
        if(cameraEnabled) {
            bindCameraUseCases();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if(imageProcessor != null) {
            imageProcessor.stop();
        }
        // Unregisters here, matching the registration in onCreate.
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode, String[] permissions, int[] grantResults) {
        Log.i(TAG, "Permission granted!");
        // Rechecks all requested permissions rather than reading grantResults, and binds only when
        // every one is granted.
        if (hasAllPermissions()) {
            bindCameraUseCases();
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Empty queries and offline submits are ignored; otherwise the list is shown, focus leaves
        // the search field and a new search starts with the query and 20.
        if(StringUtils.isNotEmpty(query) && WebUtils.isOnline(getActivity())) {
            setResultVisible(true);
            searchResultRecyclerView.setVisibility(View.VISIBLE);
            shopBookResultLayoutEmpty.setVisibility(View.GONE);
            searchView.clearFocus();
            search.start(query, 20);
        }

        // Returning true marks the submit as handled by this listener.
        return true;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // Any edit cancels a running search, and clearing the text hides the result block.
        if (search.isSearching()) {
            search.cancel();
        }
        if (StringUtils.isEmpty(newText)) {
            setResultVisible(false);
        }
        return true;
    }

    @Override
    public void onResultsChanged() {
        // Reloads the list whenever the search reports changed results.
        searchResultAdapter.notifyDataSetChanged();
    }

    @Override
    public void onBookSearchStarted() {
        searchResultAdapter.notifyDataSetChanged();
    }

    @Override
    public void onSearchFinished() {
        // Scanning is re-enabled one second after the lookup finishes, so the same code still in
        // view is not looked up again right away.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                setScanPending(ProductSearchFragment.this, false);
            }
        }, 1000);
    }
}
