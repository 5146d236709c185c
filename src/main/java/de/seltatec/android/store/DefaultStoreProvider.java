/*
 * Connects the app to Google Play Billing for single in-app purchases, and to a backend for
 * subscription checks. initBilling starts the connection; a successful setup sets billingReady and
 * queries owned purchases, while a failed setup or a disconnect retries with a doubling delay.
 * fetchProductData fills skuDetailsMap through ProductDetailsCallback, and purchaseProduct needs
 * that entry before it can launch a flow. Purchase results, whether from the flow or a query, pass
 * through processPurchases, which checks signatures, posts StoreTransactionEvents on the EventBus
 * and acknowledges new purchases. validateSubscription posts receipt XML to the configured URL
 * and, when access is granted, marks the book as paid in Realm.
 */
package de.seltatec.android.store;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.Xml;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;

import de.seltatec.android.common.retrofit.RetrofitBuilder;
import de.seltatec.android.core.billing.BillingSecurity;
import de.seltatec.android.core.events.StoreTransactionEvent;
import de.seltatec.android.domain.book.Book;
import de.seltatec.android.model.User;
import de.seltatec.android.store.reponse.DefaultValidateSubscriptionsResponse;

import io.realm.Realm;

import java.io.IOException;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import de.greenrobot.event.EventBus;

import org.xmlpull.v1.XmlSerializer;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class DefaultStoreProvider extends StoreProvider implements PurchasesUpdatedListener, BillingClientStateListener {

    private static final String TAG = "SELTATEC: " + DefaultStoreProvider.class.getSimpleName();
    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyyMMd");
    /**
     * Main-looper handler shared by all instances and by the package helper classes; anything
     * posted through it runs on the UI thread, where listeners and event subscribers are reached.
     */
    private static final Handler handler = new Handler(Looper.getMainLooper());

    private BillingClient billingClient;
    private String publicKey;
    /**
     * Cache of product id to ProductDetails. Only ProductDetailsCallback writes it,
     * purchaseProduct reads it, and this class never removes entries.
     */
    private Map<String, ProductDetails> skuDetailsMap;
    /**
     * Current reconnect delay. It starts at one second, scheduleBillingRetry doubles it up to
     * fifteen minutes, and a successful setup resets it to one second.
     */
    private long retryDelayMs = 1000;
    private long lastRefreshTime = -(24 * 60 * 60 * 1000 / 6);
    /**
     * True only between a successful setup and the next disconnect; purchaseProduct and
     * restorePurchases do nothing while it is false.
     */
    private boolean billingReady = false;

    public DefaultStoreProvider() {
        skuDetailsMap = new HashMap<>();
    }

    /**
     * Package-level accessor so ProductDetailsCallback and the notifiers can write and read this
     * instance's cache; it returns the live map itself.
     */
    static Map<String, ProductDetails> getSkuDetails(DefaultStoreProvider provider) {
        return provider.skuDetailsMap;
    }

    static String getTag() {
        return TAG;
    }

    static Handler getHandler() {
        return handler;
    }

    @Override
    public boolean isEligibleForPurchase(Book book) {
        // A book qualifies only when all of these hold: subscriptions enabled, not yet paid,
        // installation state NONE, price above zero, and at least one subscription attached. For
        // example, a book with a price of 0 is excluded even if it has subscriptions.
        boolean hasSubscriptions = book.getSubscriptions().size() > 0;
        return isSubscriptionEnabled() && !book.isPaid() && book.getInstallationState() == Book.InstallationState.NONE.getValue() && book.getPrice() > 0 &&
                hasSubscriptions;
    }

    /**
     * Returns true here, so eligibility depends only on the book checks; the method is public and
     * non-final, so a subclass can override it.
     */
    public boolean isSubscriptionEnabled() {
        return true;
    }

    @Override
    public void initBilling(Activity activity, String publicKey) {
        this.publicKey = publicKey;
        // The client reports purchase updates to this provider, and startConnection reports
        // connection state to it as well.
        billingClient = BillingClient.newBuilder(activity).enablePendingPurchases().setListener(this).build();
        billingClient.startConnection(this);
    }

    private boolean isSignatureValid(Purchase purchase) {
        // Verifies the purchase JSON against its signature using the key stored by initBilling.
        return BillingSecurity.verifyPurchase(purchase.getOriginalJson(), purchase.getSignature(), publicKey);
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        Log.d(TAG, "------> onPurchasesUpdated");

        String debugMessage = null;
        int responseCode = billingResult.getResponseCode();

        // Only an OK result that carries a purchase list is processed. Cancellation, already-owned
        // and configuration errors are logged and dropped, and any other code falls through to a
        // debug log of the raw code and message.
        if (responseCode == BillingClient.BillingResponseCode.OK) {
            if (purchases != null) {
                Log.d(TAG, "------> onPurchasesUpdated: received purchase message");
                processPurchases(purchases);
                return;
            } else {
                debugMessage = "------> onPurchasesUpdated: null Purchase List Returned from OK response!";
            }
        } else if (responseCode == BillingClient.BillingResponseCode.USER_CANCELED) {
            // Handle an error caused by a user cancelling the purchase flow.
            Log.i(TAG, "onPurchasesUpdated: User canceled the purchase");
            return;
        } else if (responseCode == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
            // Handle an error caused by a user trying to purchase content that they already own.
            Log.i(TAG, "onPurchasesUpdated: The user already owns this item");
            return;
        } else if (responseCode == BillingClient.BillingResponseCode.DEVELOPER_ERROR) {
            // Developer error means that Google Play does not recognize the configuration. If you are
            // just getting started, make sure you have configured the application correctly in the
            // Google Play Console. The SKU product ID must match and the APK you
            // are using must be signed with release keys.
            Log.e(TAG, "onPurchasesUpdated: Developer error means that Google Play " +
                    "does not recognize the configuration. If you are just getting started, " +
                    "make sure you have configured the application correctly in the " +
                    "Google Play Console. The SKU product ID must match " +
                    "and the APK you are using must be signed with release keys.");
            return;
        } else {
            debugMessage = "BillingResult [" + billingResult.getResponseCode() + "]: " + billingResult.getDebugMessage();
        }

        // Reached only for an OK result with a null list, or for a response code not handled
        // above.
        Log.d(TAG, debugMessage);
    }

    @Override
    public void onBillingSetupFinished(BillingResult billingResult) {
        int responseCode = billingResult.getResponseCode();

        String debugMessage = billingResult.getDebugMessage();
        Log.d(TAG, "onBillingSetupFinished: " + responseCode + " " + debugMessage);
        // A failed setup leaves billingReady false and schedules a retry instead of querying
        // purchases.
        if (responseCode != BillingClient.BillingResponseCode.OK) {
            scheduleBillingRetry();
            return;
        }

        // Resets the backoff so that a later disconnect starts again at one second.
        retryDelayMs = 1000;

        billingReady = true;
        // Purchases are queried after each successful setup, so purchases completed while
        // disconnected still produce events and acknowledgements.
        queryPurchases();
    }

    private void startBillingConnection() {
        // Reuses the client from initBilling; the setup result comes back to this provider again.
        billingClient.startConnection(this);
    }

    @Override
    public void onBillingServiceDisconnected() {
        // Cleared first so that purchases and restores are refused until a reconnect succeeds.
        billingReady = false;
        scheduleBillingRetry();
    }

    private void scheduleBillingRetry() {
        // Schedules with the current delay and then doubles it for the next failure. Successive
        // retries wait 1 s, 2 s, 4 s and so on up to 512 s; the next doubling to 1024 s is capped
        // at 900 s (15 minutes).
        handler.postDelayed(this::startBillingConnection, retryDelayMs);
        retryDelayMs = Math.min(retryDelayMs * 2, 15 * 60 * 1000);
    }

    @Override
    public void restorePurchases() {
        // Does nothing while billing is not connected; the setup path queries purchases itself
        // once it is ready.
        if (billingReady) {
            queryPurchases();
        }
    }

    @Override
    public void purchaseProduct(String productId, Activity parentActivity) {
        if (!billingReady) {
            Log.d("SELTATEC", "in-app billing setup not complete - skipping transaction");
            return;
        }

        // The details must have been cached by an earlier fetchProductData for this id, because
        // the billing flow is built from them.
        if (!skuDetailsMap.containsKey(productId)) {
            Log.e("SELTATEC", "-----> sku details not found - skipping transaction");
            return;
        }

        Log.d("SELTATEC", "------> trying to purchase: " + productId);

        // fireEvent
        StoreTransactionEvent event = new StoreTransactionEvent();
        // The initiated event is posted directly on the calling thread, before the flow is
        // launched.
        event.setEventType(StoreTransactionEvent.StoreEventType.PURCHASE_SINGLE_ISSUE_INITIATED);
        event.setProductId(productId);
        EventBus.getDefault().post(event);

        ProductDetails skuDetails = skuDetailsMap.get(productId);
        List<BillingFlowParams.ProductDetailsParams> params = new ArrayList<>();
        params.add(BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(skuDetails).build());

        BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                .setProductDetailsParamsList(params)
                .build();
        // Launch the billing flow
        billingClient.launchBillingFlow(parentActivity, billingFlowParams);
    }

    @Override
    public void fetchProductData(String productId, ProductType productType, ProductDataUpdateListener listener) {
        Log.d(TAG, "-----> in fetchProductDataUpdate");
        try {
            List<QueryProductDetailsParams.Product> skuList = new ArrayList<> ();
            // Builds a query for this single product as an in-app product. ProductDetailsCallback
            // caches the results and notifies the listener.
            skuList.add(QueryProductDetailsParams.Product.newBuilder()
                    .setProductId(productId)
                    .setProductType(BillingClient.ProductType.INAPP)
                    .build());

            QueryProductDetailsParams queryProductDetailsParams =
                    QueryProductDetailsParams.newBuilder()
                            .setProductList(skuList)
                            .build();

            billingClient.queryProductDetailsAsync(queryProductDetailsParams, new ProductDetailsCallback(this, productId, listener));
        } catch (Exception e) {
            // Reached only if building or starting the query throws synchronously, for example
            // when billingClient is still null because initBilling has not run. The listener then
            // receives null on the main thread, rather than the cache map.
            Log.e("SELTATEC", "----> could not retrieve sku details for id " + productId, e);

            if (listener != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onProductDataUpdated(null);
                    }
                });
            }
        }
    }

    private static void onAcknowledgeResult(Purchase purchase, BillingResult result) {
        // Only a successful acknowledgement is logged. A purchase that is still unacknowledged is
        // tried again the next time processPurchases sees it.
        if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            for (String productId : purchase.getProducts()) {
                Log.d(TAG, "------> processPurchaseList acknowledged purchase for product " + productId);
            }
        }
    }

    private void processPurchases(List<Purchase> purchases) {
        Log.d(TAG, "------> processPurchaseList");

        // A null list, which a query callback can pass, is only logged.
        if (purchases != null) {
            for (Purchase purchase : purchases) {
                Log.d(TAG, "------> processPurchaseList found purchase");

                if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                    // A purchased item with a bad signature is skipped entirely: no event is
                    // posted and it is not acknowledged.
                    if (!isSignatureValid(purchase)) {
                        Log.e(TAG, "Invalid signature on purchase. Check to make sure your public key is correct.");
                        continue;
                    }
                    // valid purchase
                    dispatchPurchaseEvents(purchase);

                    // acknowledge purchase
                    if (!purchase.isAcknowledged()) {
                        Log.d(TAG, "------> processPurchaseList acknowledge purchase");
                        // Acknowledging after dispatch means restored, already-acknowledged
                        // purchases still raise success events but are not acknowledged twice.
                        billingClient.acknowledgePurchase(AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build(),
                                result -> onAcknowledgeResult(purchase, result));
                    }
                } else {
                    Log.d(TAG, "------> processPurchaseList in not purchased...");
                    // Pending and unspecified purchases produce no event here;
                    // dispatchPurchaseEvents only logs states it does not know.
                    dispatchPurchaseEvents(purchase);
                }
            }
        } else {
            Log.d(TAG, "----> empty purchase list.");
        }
    }

    private void dispatchPurchaseEvents(Purchase purchase) {
        // One event per product in the purchase, so a purchase with several products fires several
        // success events.
        for (String productId : purchase.getProducts()) {
            switch (purchase.getPurchaseState()) {
                case Purchase.PurchaseState.PURCHASED:
                    Log.d(TAG, "-----> flag sku " + productId + " as purchased");
                    final StoreTransactionEvent event = new StoreTransactionEvent();
                    event.setEventType(StoreTransactionEvent.StoreEventType.PURCHASE_SINGLE_ISSUE_SUCCESS);
                    event.setProductId(productId);

                    // Success is posted through the main-looper handler, so subscribers receive it
                    // on the UI thread.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            EventBus.getDefault().post(event);
                        }
                    });
                    break;
                case Purchase.PurchaseState.UNSPECIFIED_STATE:
                    break;
                case Purchase.PurchaseState.PENDING:
                    break;
                default:
                    Log.e(TAG, "-----> purchase in unknown state: " + purchase.getPurchaseState());
            }
        }
    }

    public void queryPurchases() {
        Log.d(TAG, "-----> queryPurchasesAsync");
        // Only in-app purchases are queried; onPurchasesQueried handles the result.
        billingClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build(),
                (result, purchases) -> onPurchasesQueried(result, purchases));
    }

    private void onPurchasesQueried(BillingResult result, List<Purchase> purchases) {
        // After a failed query nothing is processed, so no events fire for owned purchases until
        // the next query.
        if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
            Log.e(TAG, "------> problem getting purchases: " + result.getDebugMessage());
            return;
        }

        Log.d(TAG, "-----> refreshPurchasesAsync: got " + (purchases != null ? Integer.toString(purchases.size()) : "0") + " purchases");
        processPurchases(purchases);
    }

    @Override
    public void validateSubscription(User user, String bundleID, String receiptData, Activity activity, Runnable completionHandler) {

        // A missing UrlSubscriptions entry yields null; config must have been set through
        // setConfig before this call.
        String url = config.optString("UrlSubscriptions", null);

        // Username and Password are required config keys. If either is missing, or the XML cannot
        // be built, the catch below only logs, and no event is posted and completionHandler is not
        // run.
        try {
            String xml = buildSubscriptionXml(user, bundleID, receiptData, activity);
            DefaultStoreProviderService storeProviderService = RetrofitBuilder.createRetrofit(url,
                    config.getString("Username"),
                    config.getString("Password")).
                    create(DefaultStoreProviderService.class);

            Call<DefaultValidateSubscriptionsResponse> call = storeProviderService.validateSubscriptions(url, xml);

            call.enqueue(new Callback<DefaultValidateSubscriptionsResponse>() {
                @Override
                public void onFailure(Call<DefaultValidateSubscriptionsResponse> call, Throwable t) {
                    Log.d("SELTATEC", "error during subscription validation: " + t.getMessage());
                    t.printStackTrace();
                    StoreTransactionEvent event = new StoreTransactionEvent();
                    event.setEventType(StoreTransactionEvent.StoreEventType.PURCHASE_SUBSCRIPTION_ERROR);
                    event.setProductId(bundleID);
                    event.setMessage("Es ist ein Fehler aufgetreten. Bitte versuchen Sie es sp\u00e4ter noch einmal.\nFehlermeldung: " + t.getMessage());
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            EventBus.getDefault().post(event);
                        }
                    });
                    if (completionHandler != null) {
                        completionHandler.run();
                    }
                }

                @Override
                public void onResponse(Call<DefaultValidateSubscriptionsResponse> call, Response<DefaultValidateSubscriptionsResponse> response) {
                    // A response counts only if the HTTP call succeeded and the body reports
                    // success; anything else goes to the generic error branch.
                    if (response.isSuccessful() && response.body().success) {
                        Log.d("SELTATEC", "subscription request success, catalogs: " + response.body().validationList.validations.size());
                        for (DefaultValidateSubscriptionsResponse.DefaultSubscriptionValidationList.DefaultSubscriptionValidation validation : response.body().validationList.validations) {
                            // Server ids are lowercased before the comparison, so a match needs
                            // bundleID in lowercase: a server id ABC matches bundleID abc. The
                            // first matching entry with access ends the callback.
                            if (validation.id.toLowerCase().equals(bundleID) && validation.access) {

                                // A Realm instance is opened for this write and closed after it;
                                // the book found is a live object that is changed inside the
                                // transaction.
                                Realm realm = Realm.getDefaultInstance();
                                final Book book = realm.where(Book.class).equalTo("id", bundleID).findFirst();
                                if (book != null) {
                                    realm.executeTransaction(new Realm.Transaction() {
                                        @Override
                                        public void execute(Realm realm) {
                                            book.setPaid(true);
                                            // Only books not yet installed are moved to
                                            // download-pending; books in any other installation
                                            // state keep it.
                                            if (book.getInstallationState() == Book.InstallationState.NONE.getValue()) {
                                                book.setInstallationState(Book.InstallationState.DOWNLOADPENDING.getValue());
                                            }
                                        }
                                    });
                                }
                                realm.close();

                                // Retrofit on Android runs this callback on the main thread, so
                                // the event is posted directly.
                                StoreTransactionEvent event = new StoreTransactionEvent();
                                event.setEventType(StoreTransactionEvent.StoreEventType.PURCHASE_SUBSCRIPTION_SUCCESS);
                                event.setProductId(bundleID);
                                EventBus.getDefault().post(event);
                                if (completionHandler != null) {
                                    completionHandler.run();
                                }
                                return;
                            }
                        }
                        // Reached when no validation entry matches bundleID with access granted,
                        // which includes an empty list.
                        Log.d("SELTATEC", "subscription access denied");
                        StoreTransactionEvent event = new StoreTransactionEvent();
                        event.setEventType(StoreTransactionEvent.StoreEventType.PURCHASE_SUBSCRIPTION_ERROR);
                        event.setProductId(bundleID);
                        event.setMessage("Sie k\u00f6nnen derzeit leider noch nicht auf diesen Titel zugreifen.\nBitte erwerben Sie den Titel im Einzelkauf oder im Rahmen eines Abonnements.");
                        EventBus.getDefault().post(event);
                        if (completionHandler != null) {
                            completionHandler.run();
                        }

                    } else {
                        Log.d("SELTATEC", "error during subscription validation");
                        StoreTransactionEvent event = new StoreTransactionEvent();
                        event.setEventType(StoreTransactionEvent.StoreEventType.PURCHASE_SUBSCRIPTION_ERROR);
                        event.setProductId(bundleID);
                        event.setMessage("Es ist ein Fehler aufgetreten. Bitte versuchen Sie es sp\u00e4ter noch einmal.\n");
                        EventBus.getDefault().post(event);
                        if (completionHandler != null) {
                            completionHandler.run();
                        }
                    }
                }
            });
        } catch (Exception e) {
            Log.d("SELTATEC", "error validating subscription access: " + Log.getStackTraceString(e));
        }
    }

    /**
     * this is used to build the xml which must be sent to the backend
     */
    private String buildSubscriptionXml(User user, String skuId, String receiptData, Activity activity) throws IOException {
        // Builds the request document. A root subscriptions element holds a login block (user
        // name, password, app package name) and a catalogs block. That block holds one catalog
        // carrying the bundle id, a fixed version 1.0, and the receipt data.
        XmlSerializer serializer = Xml.newSerializer();
        StringWriter writer = new StringWriter();
        serializer.setOutput(writer);
        serializer.startDocument("UTF-8", true);
        serializer.startTag("", "subscriptions");
        serializer.startTag("", "login");
        serializer.startTag("", "username");
        serializer.text(user.getUserName());
        serializer.endTag("", "username");
        serializer.startTag("", "password");
        serializer.text(user.getPassword());
        serializer.endTag("", "password");
        serializer.startTag("", "app");
        serializer.text(activity.getApplication().getPackageName());
        serializer.endTag("", "app");
        serializer.endTag("", "login");
        serializer.startTag("", "catalogs");
        serializer.startTag("", "catalog");
        serializer.attribute("", "id", skuId);
        serializer.attribute("", "version", "1.0");
        // The inner element reuses the root's name subscriptions; the receipt text goes inside it.
        serializer.startTag("", "subscriptions");
        serializer.text(receiptData);
        serializer.endTag("", "subscriptions");
        serializer.endTag("", "catalog");
        serializer.endTag("", "catalogs");
        serializer.endTag("", "subscriptions");
        serializer.endDocument();

        return writer.toString();
    }
}
