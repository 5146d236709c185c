/*
 * Robolectric tests run the news component of MainActivity against a local stub server that
 * @Before makes sure is running. Each test gets a fresh MainActivity from an ActivityController.
 * It is settled before and after, so news refreshes running as AsyncTasks have finished and their
 * posted results have reached the main looper. Rows are reached through row(), which lays the
 * RecyclerView out and scrolls to a section-relative position so that view holders exist. Other
 * tests open detail screens through captured intents, drive the event map with proxy recorders,
 * exercise the newsletter dialog, and parse slider feeds on a single thread.
 */
package de.seltatec.android.view.news;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.internal.ICameraUpdateFactoryDelegate;
import com.google.android.gms.maps.internal.IGoogleMapDelegate;
import com.google.android.gms.maps.model.MarkerOptions;

import com.sun.net.httpserver.HttpServer;

import de.diefachwelt.kiosk.R;
import de.seltatec.android.SeltatecAndroidApplication;
import de.seltatec.android.core.xml.NewsSliderParser;
import de.seltatec.android.domain.book.Book;
import de.seltatec.android.domain.news.NewsSliderItem;
import de.seltatec.android.view.MainActivity;
import de.seltatec.android.view.books.BookDetailActivity;
import de.seltatec.android.view.events.EventDetailActivity;
import de.seltatec.android.view.html.ExternalWebViewActivity;

import io.realm.Realm;

import java.lang.reflect.Array;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

/**
 * The news component against the local server: dashboard, one channel, article and event detail,
 * slider items and the newsletter sign-up.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "de")
public class NewsDashboardTest {

    /**
     * Created fresh in start() for every test and torn down in finish().
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void start() {
        // Settling before and after creating the activity waits out refreshes started by a
        // previous test as well as those the new activity starts.
        StubServer.ensureStarted();
        settle();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        settle();
    }

    @After
    public void finish() {
        settle();
        // Takes the activity through the rest of its lifecycle, so the next test starts from a new
        // one.
        controller.pause().stop().destroy();
    }

    /** Lets the news refreshes (AsyncTasks) finish and the main looper run what they post. */
    public static void settle() {
        // SERIAL_EXECUTOR runs tasks one after another, so the latch counts down only once every
        // AsyncTask queued before it has run.
        CountDownLatch done = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        // A refresh still running after 30 seconds fails the test instead of letting it hang.
        try { assertTrue(done.await(30, TimeUnit.SECONDS)); } catch (InterruptedException e) { throw new RuntimeException(e); }
        // Idling for a simulated second runs whatever the finished tasks posted, including
        // messages delayed by up to one second.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    public static void waitFor(BooleanSupplier condition) {
        // Polls the condition until it holds or 15 seconds of wall time have passed.
        for (long end = System.currentTimeMillis() + 15000; !condition.getAsBoolean(); ) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Each round runs 100 ms of posted main-looper work, then sleeps briefly so background
            // threads can progress.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
    }

    private RecyclerView list() {
        return activity.findViewById(R.id.recyclerview_news);
    }

    private NewsAdapter adapter() {
        return (NewsAdapter) list().getAdapter();
    }

    /** The row at the section's relative position (-1: its header), laid out as the list would. */
    private NewsAdapter.ViewHolder row(int section, int position) {
        layout();
        // A position of -1 maps to the section's header index; any other value maps to the item's
        // absolute adapter position.
        int absolute = position < 0 ? adapter().getSectionHeaderIndex(section) : adapter().getAbsolutePosition(section, position);
        // Scrolling alone binds nothing, so the list is laid out again before the view holder is
        // looked up.
        list().scrollToPosition(absolute);
        layout();
        return (NewsAdapter.ViewHolder) list().findViewHolderForAdapterPosition(absolute);
    }

    private void layout() {
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = list();
        // Exact specs with the list's current size re-run layout without changing its bounds.
        list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
        list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
    }

    private String title(int section, int position) {
        NewsAdapter.ViewHolder row = row(section, position);
        // Header rows carry their text in categoryTitle, item rows in gridTitle.
        return (position < 0 ? row.categoryTitle : row.gridTitle).getText().toString();
    }

    @Test
    public void dashboardShowsTheServersSliderAndValidArticlesPerChannel() {
        // Sections are indexed from 0, so 4 is the fifth and last channel header.
        assertEquals("Nachrichten", title(0, -1));
        assertEquals("Ansprechpartner", title(4, -1));
        // valid articles only: the expired news, the past event and the past webinar are left out
        int[] counts = {3, 2, 2, 2, 2};
        // Counts are per section and exclude the header row.
        for (int section = 0; section < counts.length; section++) {
            assertEquals(counts[section], adapter().getItemCount(section));
        }
        // news newest first, events by date ascending (the running course before the conference)
        assertEquals("Förderung für Wärmepumpen verlängert", title(0, 0));
        // Position 2 is the last of the three valid news items.
        assertEquals("Fachkräftemangel im Handwerk", title(0, 2));
        assertEquals("Kurs Kältemittel-Sachkunde", title(1, 0));
        assertEquals("Fachtagung Heizungstechnik", title(1, 1));
        assertEquals("Hydraulischer Abgleich in der Praxis", title(2, 0));

        RecyclerView slider = row(0, -1).sliderView;
        assertEquals(View.VISIBLE, slider.getVisibility());
        assertEquals(4, slider.getAdapter().getItemCount());          // the expired item is not shown
        // The slider's adapter is a RealmRecyclerViewAdapter, so getItem returns the stored item
        // itself; its title keeps a line break.
        assertEquals("Die neue Fachwelt\nist da", ((NewsSliderItem) ((io.realm.RealmRecyclerViewAdapter<?, ?>) slider.getAdapter()).getItem(0)).getTitle());
    }

    @Test
    public void aChannelHeaderOpensTheChannelAloneAndBackReturns() {
        // Clicking a header filters the list to that channel. settle() waits for the refresh this
        // starts.
        row(1, -1).itemView.performClick();
        settle();

        assertEquals(1, adapter().getSectionCount());
        assertEquals("Veranstaltungen", title(0, -1));
        // The single-channel view hides the slider on its header row.
        assertEquals(View.GONE, row(0, -1).sliderView.getVisibility());

        // Back leaves the single channel and restores all five sections.
        activity.getOnBackPressedDispatcher().onBackPressed();
        settle();
        assertEquals(5, adapter().getSectionCount());
    }

    @Test
    public void anArticleAndAnEventOpenTheDetailScreenWithTheirData() throws Exception {
        row(0, 0).itemView.performClick();
        // The event id carries the channel as a prefix, as "news_" and "events_" show.
        assertEquals("news_news-1", shadowOf(activity).getNextStartedActivity().getStringExtra("eventId"));

        row(1, 1).itemView.performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(EventDetailActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("events_event-1", started.getStringExtra("eventId"));

        // The detail screen is built from the captured intent, so it loads the event with the id
        // checked above.
        EventDetailActivity detail = Robolectric.buildActivity(EventDetailActivity.class, started).setup().get();
        assertEquals("Fachtagung Heizungstechnik", text(detail, R.id.textview_event_title));
        assertEquals("Haus der Wirtschaft", text(detail, R.id.textview_event_location_title));
        assertEquals("Willi-Bleicher-Straße 19 70174 Stuttgart", text(detail, R.id.textview_event_location));
        assertTrue(text(detail, R.id.textview_event_date).endsWith("9:00 Uhr"));              // two days: start ...
        assertTrue(text(detail, R.id.textview_event_date_time).startsWith("bis "));           // ... and end
        assertTrue(text(detail, R.id.textview_event_longtext).contains("Wärmewende"));

        detail.findViewById(R.id.button_event_link).performClick();
        Intent link = shadowOf(detail).getNextStartedActivity();
        assertEquals(ExternalWebViewActivity.class.getName(), link.getComponent().getClassName());
        // The event link opens in the in-app web view, with the URL passed in the "URL_TO_LOAD"
        // extra.
        assertEquals("http://127.0.0.1:18765/external/index.html", link.getStringExtra("URL_TO_LOAD"));

        // the map fragment asked for its map; the map service answers with a map that records calls
        assertTrue(detail.getSupportFragmentManager().findFragmentById(R.id.fragment_event_map) instanceof SupportMapFragment);
        // Both recorders write into this one list, so the camera and map calls appear in the order
        // the screen made them.
        List<Object> calls = new ArrayList<>();
        // CameraUpdateFactory.zza receives a recording delegate, so camera updates built by the
        // screen become recorded calls too.
        CameraUpdateFactory.zza(recorder(ICameraUpdateFactoryDelegate.class, calls));
        detail.onMapReady(new GoogleMap(recorder(IGoogleMapDelegate.class, calls)));
        // A recorded call is its method name followed by its arguments, so the entry after
        // "addMarker" is the MarkerOptions that were passed.
        MarkerOptions marker = (MarkerOptions) calls.get(calls.indexOf("addMarker") + 1);
        // Coordinates are compared with a tolerance of 1e-6 degrees.
        assertEquals(48.7784, marker.getPosition().latitude, 1e-6);
        assertEquals(9.1746, marker.getPosition().longitude, 1e-6);
        assertEquals("Haus der Wirtschaft Willi-Bleicher-Straße 19 70174 Stuttgart", marker.getTitle());
    }

    private static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** An interface implementation that records method names and arguments; interface results are recorders too. */
    static <T> T recorder(Class<T> type, List<Object> calls) {
        // A dynamic proxy implements the single given interface; every call lands in this handler.
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
            calls.add(method.getName());
            // A call with no arguments passes args as null, so only the name is recorded.
            if (args != null) calls.addAll(List.of(args));
            Class<?> result = method.getReturnType();
            // Interface results are recorders too, so a chain of calls such as getX().doY() keeps
            // recording instead of failing on null.
            if (result.isInterface()) return recorder(result, calls);
            // A one-element primitive array holds the type's default, so int gives 0 and boolean
            // gives false. void and object results return null.
            return result.isPrimitive() && result != void.class ? Array.get(Array.newInstance(result, 1), 0) : null;
        }));
    }

    @Test
    public void sliderItemsOpenTheNewsletterALinkOrABook() {
        NewsAdapter adapter = adapter();
        Realm realm = Realm.getDefaultInstance();

        // The item is clicked directly through the adapter with a null view and its slider
        // position; this item opens the newsletter dialog.
        adapter.onItemClick(null, 2, realm.where(NewsSliderItem.class).equalTo("id", "slider-de-3").findFirst());
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("newsletterDialog"));

        // A link item opens its URL with ACTION_VIEW outside the app.
        adapter.onItemClick(null, 3, realm.where(NewsSliderItem.class).equalTo("id", "slider-de-4").findFirst());
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("http://127.0.0.1:18765/external/index.html", view.getDataString());

        // the news refresh at the start syncs the catalogue, the shop never opened: the edition's
        // detail opens; an expired one is unavailable, as the app says
        NewsSliderItem edition = realm.where(NewsSliderItem.class).equalTo("id", "slider-de-2").findFirst();
        // The catalogue sync writes from another thread, so refresh() makes its commits visible to
        // this Realm before the query runs.
        waitFor(() -> { realm.refresh(); return realm.where(Book.class).equalTo("id", "praxishandbuch-haustechnik").findFirst() != null; });
        Book book = realm.where(Book.class).equalTo("id", "praxishandbuch-haustechnik").findFirst();
        // With the book EXPIRED, the slider click shows an alert and starts no activity.
        realm.executeTransaction(r -> book.setInstallationState(Book.InstallationState.EXPIRED.getValue()));
        adapter.onItemClick(null, 1, edition);
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("alertDialog"));
        assertNull(shadowOf(activity).getNextStartedActivity());

        // With the state back to NONE, the same click opens the book's detail screen.
        realm.executeTransaction(r -> book.setInstallationState(Book.InstallationState.NONE.getValue()));
        adapter.onItemClick(null, 1, edition);
        Intent detail = shadowOf(activity).getNextStartedActivity();
        assertEquals(BookDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("praxishandbuch-haustechnik", detail.getStringExtra("bookId"));
        // Closes the Realm instance this test opened with getDefaultInstance().
        realm.close();
    }

    @Test
    public void newsletterSignUpReachesTheServerAndShowsARefusal() throws Exception {
        DialogFragment dialog = newsletter();
        // An address without a valid form is refused in the dialog itself, before anything is
        // sent.
        signUp(dialog, "kein-name");
        assertEquals("Bitte geben Sie eine gültige E-Mail-Adresse an.", error(dialog).getText().toString());

        // A valid address reaches the server. Success shows a toast, and the dialog is then
        // removed.
        signUp(dialog, "leser@example.de");
        waitFor(() -> ShadowToast.getLatestToast() != null);
        assertTrue(((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.text)).getText().toString().startsWith("Anmeldung erfolgreich"));
        waitFor(() -> !dialog.isAdded());

        // a checksum the server refuses
        JSONObject parameters = ((SeltatecAndroidApplication) activity.getApplication()).getAppComponent(0).getParameters();
        // Appending "0" to the configured URL gives a checksum the server refuses. The change
        // lives in the parameters object for later dialogs.
        parameters.put("NewsletterUrl", parameters.getString("NewsletterUrl") + "0");
        DialogFragment refused = newsletter();
        signUp(refused, "leser@example.de");
        waitFor(() -> error(refused).getVisibility() == View.VISIBLE);
        assertTrue(error(refused).getText().toString().startsWith("Anmeldung nicht erfolgreich"));
        // After a refusal the dialog stays added, so the user can try again.
        assertTrue(refused.isAdded());
    }

    @Test
    public void aSliderRefreshStoppedByABadDateLeavesTheNextOneOnItsThreadWorking() throws Exception {
        // Port 0 lets the system pick a free port on the loopback address.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            // The single item's validTo value is the bad date that stops this refresh.
            byte[] body = "<newsslider><slider><item><id>kaputt</id><type>text</type><validTo>31.12.2099</validTo></item></slider></newsslider>".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // one thread for both refreshes, as the AsyncTasks' pool may give
        ExecutorService thread = Executors.newSingleThreadExecutor();
        try {
            // The first load fails on the worker thread, and get() rethrows that failure wrapped
            // in ExecutionException.
            Future<?> stopped = thread.submit(() -> new NewsSliderParser().loadNewsSlider("http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort() + "/slider.xml"));
            assertThrows(ExecutionException.class, stopped::get);
            // The second load runs on the same thread; get() would rethrow if it failed, so
            // finishing is the check.
            thread.submit(() -> new NewsSliderParser().loadNewsSlider("http://127.0.0.1:18765/slider/de.xml")).get();
        } finally {
            // Shuts the executor down and stops the server even when an assertion fails.
            thread.shutdown();
            server.stop(0);
        }
    }

    private DialogFragment newsletter() {
        // The dialog is committed as a fragment, so the looper is idled before it is looked up by
        // tag.
        activity.showNewsletter();
        shadowOf(Looper.getMainLooper()).idle();
        return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("newsletterDialog");
    }

    /**
     * getView() is only non-null once the dialog has been shown, which newsletter() ensures.
     */
    private static void signUp(DialogFragment dialog, String email) {
        ((EditText) dialog.getView().findViewById(R.id.edittext_newsletter_email)).setText(email);
        dialog.getView().findViewById(R.id.button_newsletter_save).performClick();
    }

    private static TextView error(DialogFragment dialog) {
        return dialog.getView().findViewById(R.id.textview_newsletter_error);
    }
}
