/*
 * Robolectric tests drive the book detail screen for books from a synced catalogue. Each test
 * builds BookDetailActivity for one book id and clicks the download/read button. It then checks
 * what follows: the preview screen, the login dialog, requests on the shadow DownloadManager, the
 * reader intent, the shop dialog, or the book's stored state read back through book(). Work
 * finishes off the main looper, so the tests poll with waitFor or drain the looper with idle()
 * before asserting.
 */
package de.seltatec.android.view.books;

import static de.seltatec.android.KioskTests.app;
import static de.seltatec.android.KioskTests.book;
import static de.seltatec.android.KioskTests.idle;
import static de.seltatec.android.KioskTests.syncCatalogue;
import static de.seltatec.android.KioskTests.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;

import de.diefachwelt.kiosk.R;
import de.seltatec.android.DownloadHost;
import de.seltatec.android.core.events.StoreTransactionEvent;
import de.seltatec.android.domain.book.Book;
import de.seltatec.android.store.DefaultStoreProvider;
import de.seltatec.android.view.MainActivity;
import de.seltatec.android.view.reader.ReaderContainerActivity;

import de.greenrobot.event.EventBus;

import io.realm.Realm;

import java.io.File;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BookDetailTest {

    /**
     * Runs before every test, so each test sees the synced catalogue and calls
     * DownloadHost.startIdsAtOne on the application before any download is requested.
     */
    @Before
    public void catalogue() {
        // The book ids used below are looked up through book(...) and the detail screen, so the
        // catalogue has to be present first.
        syncCatalogue();
        DownloadHost.startIdsAtOne(app());
    }

    /**
     * setup() takes the activity through its lifecycle up to visible. The id travels as the
     * "bookId" extra, the same key the news slider test reads from the intent it starts.
     */
    private static BookDetailActivity detail(String bookId) {
        Intent intent = new Intent(app(), BookDetailActivity.class).putExtra("bookId", bookId);
        return Robolectric.buildActivity(BookDetailActivity.class, intent).setup().get();
    }

    /**
     * Reads the request count recorded by the shadow DownloadManager. The refusal tests expect 0
     * here, meaning nothing was enqueued.
     */
    private static int downloadRequests() {
        return shadowOf((DownloadManager) app().getSystemService(Context.DOWNLOAD_SERVICE)).getRequestCount();
    }

    /**
     * Finds the dialog by its "loginDialog" tag. requireView throws if the dialog has no view yet,
     * so callers idle the looper after the click that opens it.
     */
    private static void login(BookDetailActivity activity, String username, String password) {
        View dialog = ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("loginDialog")).requireView();
        ((EditText) dialog.findViewById(R.id.edittext_login_username)).setText(username);
        ((EditText) dialog.findViewById(R.id.edittext_login_password)).setText(password);
        // The click starts the login; its outcome shows up later, which is why callers poll with
        // waitFor instead of asserting at once.
        dialog.findViewById(R.id.button_login).performClick();
    }

    @Test
    public void detailScreenShowsTheBookAndItsPreviewsFullScreen() {
        BookDetailActivity activity = detail("fw-2024-05");

        // The detail texts come from the catalogue entry for this book id; the download label is
        // the German text shown before the book is installed.
        assertEquals("Die Fachwelt 05/2024", ((TextView) activity.findViewById(R.id.textview_book_detail_title)).getText().toString());
        assertEquals("Schwerpunkt Wärmepumpen", ((TextView) activity.findViewById(R.id.textview_book_detail_subtitle)).getText().toString());
        assertEquals("Herunterladen", ((TextView) activity.findViewById(R.id.textview_book_detail_download)).getText().toString());
        assertTrue(((GridView) activity.findViewById(R.id.gridview_book_detail_info)).getAdapter().getCount() > 0);
        RecyclerView previews = activity.findViewById(R.id.recyclerview_book_detail_preview);
        // The test data has three preview pages for this issue; the preview screen's pager must
        // show the same count.
        assertEquals(3, previews.getAdapter().getItemCount());

        // A RecyclerView creates no view holders until it is measured and laid out, so
        // findViewHolderForAdapterPosition would return null without these two calls.
        previews.measure(0, 0);
        previews.layout(0, 0, 1000, 300);
        // Clicking the second preview (position 1) must open the preview screen at that same
        // index, which the pager's current item confirms below.
        previews.findViewHolderForAdapterPosition(1).itemView.performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(BookPreviewActivity.class.getName(), intent.getComponent().getClassName());

        BookPreviewActivity preview = Robolectric.buildActivity(BookPreviewActivity.class, intent).setup().get();
        ViewPager pager = preview.findViewById(R.id.view_pager);
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals(1, pager.getCurrentItem());
    }

    @Test
    public void loginWithTheServersUsersRefusesWrongPasswordsAndGrantsTheSubscribersDownload() throws Exception {
        BookDetailActivity activity = detail("praxishandbuch-haustechnik");
        // A one-element array lets the observer lambda set the flag, because locals captured by a
        // lambda must be effectively final.
        final boolean[] notified = {false};
        app().loginProvider.addObserver((observable, data) -> notified[0] = true);

        // With no user logged in, the download click opens the login dialog; idle() runs the
        // fragment transaction so that login() finds the dialog's view.
        activity.findViewById(R.id.textview_book_detail_download).performClick();
        idle();
        login(activity, "abonnent", "falsch");
        // The refusal arrives off the main thread, so the error view is polled until it becomes
        // visible instead of being read straight after the click.
        TextView error = ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("loginDialog")).requireView().findViewById(R.id.textview_login_error);
        waitFor(() -> error.getVisibility() == View.VISIBLE);
        assertEquals("Benutzername oder Passwort ist falsch.", error.getText().toString());
        // A refused login must leave no current user behind.
        assertNull(app().loginProvider.getCurrentUser());

        login(activity, "abonnent", "lesen2024");
        // logged in: observers told, then the subscription is validated and the download starts
        waitFor(() -> downloadRequests() == 1);
        // The observer registered above must have been called by the time the download is
        // enqueued.
        assertTrue(notified[0]);
        assertTrue(app().loginProvider.getCurrentUser().getPermissions().containsKey("premium"));
        // A successful login removes the dialog, so its tag no longer resolves.
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("loginDialog"));
        // The subscriber's validated subscription marks this paid book as paid.
        assertTrue(book("praxishandbuch-haustechnik").isPaid());
    }

    @Test
    public void freeBookDownloadsAndOpensInTheReader() throws Exception {
        BookDetailActivity activity = detail("produktkatalog-2024");
        TextView button = activity.findViewById(R.id.textview_book_detail_download);

        button.performClick();
        // The state changes synchronously on the click, before the system reports any bytes.
        assertEquals(Book.InstallationState.DOWNLOADINPROGRESS.getValue(), book("produktkatalog-2024").getInstallationState());
        // half the bytes are in, as the system reports: the download's progress is written
        DownloadManager manager = (DownloadManager) app().getSystemService(Context.DOWNLOAD_SERVICE);
        // The query returns the single enqueued download. Its id leads to the shadow request,
        // whose reported sizes the test then sets by hand.
        Cursor download = manager.query(new DownloadManager.Query());
        download.moveToFirst();
        DownloadManager.Request request = shadowOf(manager).getRequest(download.getLong(download.getColumnIndex(DownloadManager.COLUMN_ID)));
        // before it knows the size the system may report a total of 0
        shadowOf(request).setTotalSize(0);
        // The pause lets the progress polling read the total of 0 before real sizes are set, so
        // the zero-total case is exercised first.
        Thread.sleep(200);
        shadowOf(request).setTotalSize(1000);
        shadowOf(request).setBytesSoFar(500);
        // 500 of 1000 bytes gives 500 * 100 / 1000 = 50 percent, the value the book's stored
        // progress must reach.
        waitFor(() -> book("produktkatalog-2024").getDownloadProgress() == 50);
        // One transfer is pending for this single download when transferPending is asked.
        assertEquals(1, DownloadHost.transferPending(app()));
        waitFor(() -> book("produktkatalog-2024").getInstallationState() == Book.InstallationState.DOWNLOADED.getValue());
        idle();
        // The finished archive is stored as <bookId>.zip under the application's booksPath.
        assertTrue(new File(app().booksPath, "produktkatalog-2024.zip").isFile());
        // Once the book is downloaded, the same button switches from downloading to reading.
        assertEquals("Lesen", button.getText().toString());

        button.performClick();
        // Reading hands the book id to the reader under the "BOOK_ID" key.
        Intent reader = shadowOf(activity).getNextStartedActivity();
        assertEquals(ReaderContainerActivity.class.getName(), reader.getComponent().getClassName());
        assertEquals("produktkatalog-2024", reader.getStringExtra("BOOK_ID"));
    }

    @Test
    public void confirmationsShownBeforeTheScreenIsRecreatedStillAct() throws Exception {
        // Installed version 1 with latest version 2 makes the download button offer an update,
        // which produces the "updateAlert" confirmation.
        Realm.getDefaultInstance().executeTransaction(r -> {
            Book book = book("produktkatalog-2024");
            book.setInstallationState(Book.InstallationState.DOWNLOADED.getValue());
            book.setVersion("1");
            book.setLatestVersion("2");
        });
        File bookDir = new File(app().booksPath, "produktkatalog-2024");
        // The book's folder is created so its removal by the delete confirmation can be checked at
        // the end.
        bookDir.mkdirs();
        // The controller is kept so that the activity can be recreated while a dialog is showing.
        ActivityController<BookDetailActivity> controller = Robolectric.buildActivity(BookDetailActivity.class,
                new Intent(app(), BookDetailActivity.class).putExtra("bookId", "produktkatalog-2024")).setup();

        // update offered, screen recreated, "Alte Version lesen" still opens the current edition
        controller.get().findViewById(R.id.textview_book_detail_download).performClick();
        // The first idle() shows the dialog. recreate() then rebuilds the activity, and the second
        // idle() lets the restored dialog attach to the new instance.
        idle();
        controller.recreate();
        idle();
        ((DialogFragment) controller.get().getSupportFragmentManager().findFragmentByTag("updateAlert")).requireView().findViewById(R.id.button_alert_cancel).performClick();
        // After recreation, the restored dialog's cancel button still reaches the new activity and
        // opens the current edition in the reader.
        assertEquals(ReaderContainerActivity.class.getName(), shadowOf(controller.get()).getNextStartedActivity().getComponent().getClassName());

        // delete asked, screen recreated, OK still removes the book
        shadowOf(controller.get()).clickMenuItem(R.id.menu_item_book_detail_delete);
        idle();
        controller.recreate();
        idle();
        ((DialogFragment) controller.get().getSupportFragmentManager().findFragmentByTag("deleteAlert")).requireView().findViewById(R.id.button_alert_ok).performClick();
        // Deleting resets the book to DOWNLOADPENDING and removes its folder from disk.
        assertEquals(Book.InstallationState.DOWNLOADPENDING.getValue(), book("produktkatalog-2024").getInstallationState());
        assertFalse(bookDir.exists());
    }

    @Test
    public void failedDownloadIsSetBackToPending() throws Exception {
        // Pointing the download URL at a file the server does not have makes the transfer fail.
        Realm.getDefaultInstance().executeTransaction(r -> {
            Book book = book("produktkatalog-2024");
            book.setDownloadUrl(book.getDownloadUrl().replace("produktkatalog-2024.zip", "fehlt.zip"));
        });
        BookDetailActivity activity = detail("produktkatalog-2024");

        activity.findViewById(R.id.textview_book_detail_download).performClick();
        // The result is not checked here; only the failure's effect on the stored book matters.
        DownloadHost.transferPending(app());
        // On failure the book falls back to DOWNLOADPENDING, and its progress returns to 0.
        waitFor(() -> book("produktkatalog-2024").getInstallationState() == Book.InstallationState.DOWNLOADPENDING.getValue());
        assertEquals(0, book("produktkatalog-2024").getDownloadProgress());
    }

    @Test
    public void paidBookWithoutGrantedSubscriptionIsRefusedAsUnpaid() throws Exception {
        // a user with the book's permission whose subscriptions do not cover it
        app().loginProvider.createUserSession("gast", "gast2024", null, new java.util.HashMap<>(Map.of("premium", "1")));
        // The main screen is built first, just as the purchase test below does before it calls the
        // store provider.
        Robolectric.buildActivity(MainActivity.class).setup();
        BookDetailActivity activity = detail("praxishandbuch-haustechnik");

        activity.findViewById(R.id.textview_book_detail_download).performClick();
        // With a session holding the permission but no covering subscription, the click leads to
        // the shop dialog instead of a download.
        waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("dialogShopDownload") != null);
        View dialog = ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("dialogShopDownload")).requireView();
        idle();

        // asking again as a subscriber: the store's refusal is shown on this screen
        ShadowToast.reset();
        dialog.findViewById(R.id.button_shop_download_login).performClick();
        waitFor(() -> ShadowToast.getLatestToast() != null);
        assertTrue(((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.text)).getText().toString().startsWith("Sie können derzeit leider noch nicht auf diesen Titel zugreifen."));
        // The refusal is shown as a toast, and the shop dialog stays open.
        assertTrue(dialog.isShown());
        // The price is shown in German number format with a decimal comma.
        assertTrue(((TextView) dialog.findViewById(R.id.textview_shop_download_price)).getText().toString().startsWith("24,99"));

        // Buying leaves the book unpaid and enqueues no download.
        dialog.findViewById(R.id.button_shop_download_buy).performClick();
        idle();
        assertFalse(book("praxishandbuch-haustechnik").isPaid());
        assertEquals(0, downloadRequests());
    }

    @Test
    public void withoutAStoreTheShopDialogShowsTheCataloguePriceAndBuyStartsNothing() throws Exception {
        // Without a store provider, the shop dialog still opens and shows the price taken from the
        // catalogue.
        app().storeProvider = null;
        app().loginProvider.createUserSession("gast", "gast2024", null, new java.util.HashMap<>(Map.of("premium", "1")));
        BookDetailActivity activity = detail("praxishandbuch-haustechnik");

        activity.findViewById(R.id.textview_book_detail_download).performClick();
        waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("dialogShopDownload") != null);
        View dialog = ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("dialogShopDownload")).requireView();
        idle();
        assertTrue(((TextView) dialog.findViewById(R.id.textview_shop_download_price)).getText().toString().startsWith("24,99"));

        // With no store, the buy click starts nothing: the book stays unpaid and nothing is
        // enqueued.
        dialog.findViewById(R.id.button_shop_download_buy).performClick();
        idle();
        assertFalse(book("praxishandbuch-haustechnik").isPaid());
        assertEquals(0, downloadRequests());
    }

    @Test
    public void unverifiablePurchaseIsRefusedAndAVerifiedOneMarksTheIssuePaid() throws Exception {
        Robolectric.buildActivity(MainActivity.class).setup();
        // A purchase built from JSON with a signature string that is not expected to verify.
        Purchase purchase = new Purchase("{\"productId\":\"praxishandbuch-haustechnik\",\"purchaseState\":0,\"purchaseToken\":\"token\"}", "c2lnbmF0dXI=");

        ((DefaultStoreProvider) app().storeProvider).onPurchasesUpdated(
                BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build(), List.of(purchase));
        // The purchase update is handled on the looper, so idle() runs before the book's paid flag
        // is read.
        idle();
        // A purchase that cannot be verified must not mark the book as paid.
        assertFalse(book("praxishandbuch-haustechnik").isPaid());

        StoreTransactionEvent success = new StoreTransactionEvent();
        success.setEventType(StoreTransactionEvent.StoreEventType.PURCHASE_SINGLE_ISSUE_SUCCESS);
        success.setProductId("praxishandbuch-haustechnik");
        // The book is read straight after post(), so the test relies on the success event being
        // handled during the post call.
        EventBus.getDefault().post(success);
        assertTrue(book("praxishandbuch-haustechnik").isPaid());
        // A verified single-issue purchase marks the book as paid and queues it for download.
        assertEquals(Book.InstallationState.DOWNLOADPENDING.getValue(), book("praxishandbuch-haustechnik").getInstallationState());
    }
}
