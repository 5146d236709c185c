/*
 * Drives MainActivity, set up fresh for each test, through the language dialog, the info pages,
 * the external content tab and ExternalWebViewActivity, against the stub server. Fragments are
 * looked up by tag only after the main looper has run, since shows and dismissals commit through
 * it. Web navigation is simulated by hand: follow pushes history entries on the shadow WebView and
 * calls the activity's WebViewClient the way an engine would. Before teardown each test waits for
 * the main screen's news refreshes through NewsDashboardTest.settle.
 */
package de.seltatec.android.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import de.diefachwelt.kiosk.R;
import de.seltatec.android.core.events.ApplicationLanguageChangedEvent;
import de.seltatec.android.view.html.ExternalWebViewActivity;
import de.seltatec.android.view.news.NewsDashboardTest;
import de.seltatec.android.view.settings.LanguageSettingsDialogFragment;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import de.greenrobot.event.EventBus;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowWebView;

import stubserver.StubServer;

/**
 * The language dialog, the info pages, the external content tab and the in-app browser.
 */
@RunWith(RobolectricTestRunner.class)
public class InfoLanguageWebTest {

    /**
     * Both pages are served by the stub server, which start makes sure is running.
     */
    private static final String INDEX = "http://127.0.0.1:18765/external/index.html";
    private static final String PAGE2 = "http://127.0.0.1:18765/external/page2.html";

    private ActivityController<MainActivity> controller;

    @Before
    public void start() {
        StubServer.ensureStarted();
        // setup takes the activity through create, start and resume.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
    }

    @After
    public void finish() {
        NewsDashboardTest.settle();                  // the news refreshes of the main screen
        // Destroyed only after the refreshes have settled.
        controller.pause().stop().destroy();
    }

    private DialogFragment dialog(String tag) {
        // Runs pending main looper work, such as fragment transactions, so the tag lookup sees the
        // dialog. Returns null if none is shown under that tag.
        shadowOf(Looper.getMainLooper()).idle();
        return (DialogFragment) controller.get().getSupportFragmentManager().findFragmentByTag(tag);
    }

    /**
     * EventBus delivers events to public methods named onEvent on registered objects. The list
     * records each ApplicationLanguageChangedEvent received.
     */
    public static class Listener {
        final List<ApplicationLanguageChangedEvent> events = new ArrayList<>();

        public void onEvent(ApplicationLanguageChangedEvent event) {
            events.add(event);
        }
    }

    @Test
    public void aLanguageChosenIsStoredAndAnnounced() {
        Listener listener = new Listener();
        // The default bus is shared across the process, so the listener is unregistered in
        // finally.
        EventBus.getDefault().register(listener);
        try {
            controller.get().findViewById(R.id.button_main_language).performClick();
            ListView list = dialog("languageDialog").getView().findViewById(R.id.listview_language);
            // The row checked when the dialog opens is the current language, English.
            assertEquals("English", list.getItemAtPosition(list.getCheckedItemPosition()));   // the current one

            shadowOf(list).performItemClick(0);                                                  // Deutsch
            // The choice is saved and announced only when the dialog is closed.
            dialog("languageDialog").getView().findViewById(R.id.button_dialog_close).performClick();

            assertEquals("DE", PreferenceManager.getDefaultSharedPreferences(controller.get()).getString("lvb_preferences_user_language", null));
            assertEquals(1, listener.events.size());
            assertEquals("DE", listener.events.get(0).getLanguage().optString("Language"));
            // The event is marked forced, so receivers reload even if data is cached.
            assertTrue(listener.events.get(0).isForced());
        } finally {
            EventBus.getDefault().unregister(listener);
        }
        // the dashboard follows with the German slider
        NewsDashboardTest.settle();
        TextView firstSlide = controller.get().findViewById(R.id.textview_news_slider_item_title);
        // After settling, the dashboard shows the slider loaded for the newly chosen language.
        assertEquals("Die neue Fachwelt\nist da", firstSlide.getText().toString());
    }

    @Test
    public void aLanguageWithoutARowLeavesTheOtherRowsOnTheirLanguages() {
        // IT is given first but has no row, current language EN.
        LanguageSettingsDialogFragment.newLanguageDialog(0, "[{\"Language\":\"IT\"},{\"Language\":\"DE\"},{\"Language\":\"EN\"}]", "EN")
                .show(controller.get().getSupportFragmentManager(), "unknownFirst");
        LanguageSettingsDialogFragment languages = (LanguageSettingsDialogFragment) dialog("unknownFirst");
        ListView list = languages.getView().findViewById(R.id.listview_language);
        // The checked row is still English, so the missing IT row did not shift positions.
        assertEquals("English", list.getItemAtPosition(list.getCheckedItemPosition()));
        shadowOf(list).performItemClick(0);
        // Row 0 is Deutsch, so skipping IT did not change which language the other rows stand for.
        assertEquals("DE", languages.selectedLanguage);
    }

    @Test
    public void infoPagesShowTheirContentRefreshedFromTheServer() {
        clickHeaderButton("Impressum");
        DialogFragment impressum = dialog("infoDialog");
        assertEquals("Impressum", text(impressum, R.id.textview_dialog_title));
        // The first text may come from the stored copy, and settle lets the server refresh finish.
        NewsDashboardTest.settle();
        assertTrue(text(impressum, R.id.textview_info).contains("Fachwelt Verlag GmbH"));
        // The powered-by line is shown for Impressum and hidden for Datenschutz.
        assertEquals(View.VISIBLE, impressum.getView().findViewById(R.id.view_info_powered_by).getVisibility());

        // after recreation the dialog shows the same page, read from its arguments
        controller.recreate();
        // After recreation the dialog is found again under the same tag.
        DialogFragment again = dialog("infoDialog");
        assertEquals("Impressum", text(again, R.id.textview_dialog_title));
        assertTrue(text(again, R.id.textview_info).contains("Fachwelt Verlag GmbH"));
        NewsDashboardTest.settle();                  // its refresh ends before it is closed
        // Dismissed so that the next header click opens a new dialog under the same tag.
        again.dismiss();

        // another page shows its own content; each page keeps its own stored copy
        clickHeaderButton("Datenschutz");
        DialogFragment privacy = dialog("infoDialog");
        NewsDashboardTest.settle();
        assertTrue(text(privacy, R.id.textview_info).contains("Merkzettel"));
        assertEquals(View.GONE, privacy.getView().findViewById(R.id.view_info_powered_by).getVisibility());
        SharedPreferences stored = PreferenceManager.getDefaultSharedPreferences(controller.get());
        // Each page is stored under its own preference key, so the second page did not overwrite
        // the first.
        assertTrue(stored.getString("impressum", "").contains("Fachwelt Verlag GmbH"));
        assertTrue(stored.getString("datenschutz", "").contains("Merkzettel"));
    }

    @Test
    public void anInfoPageClosedBeforeItsRefreshEndsStillStoresIt() throws Exception {
        CountDownLatch held = new CountDownLatch(1);
        // A task waiting on the latch occupies AsyncTask's serial executor, which runs one task at
        // a time. Work queued behind it waits until the latch is released.
        AsyncTask.SERIAL_EXECUTOR.execute(() -> { try { held.await(); } catch (InterruptedException e) { } });
        try {
            clickHeaderButton("Impressum");
            dialog("infoDialog").dismiss();           // closed while its download waits
            shadowOf(Looper.getMainLooper()).idle();
        } finally {
            // Released in finally so the executor is never left blocked for later tests.
            held.countDown();
        }
        NewsDashboardTest.settle();
        // The page was stored although its dialog was gone before the download ran.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(controller.get()).getString("impressum", "").contains("Fachwelt Verlag GmbH"));
    }

    private void clickHeaderButton(String title) {
        // Every TextView child of the header whose text equals the title is clicked.
        android.view.ViewGroup header = (android.view.ViewGroup) controller.get().searchTeaserView;
        for (int i = 0; i < header.getChildCount(); i++) {
            if (header.getChildAt(i) instanceof TextView && title.equals(((TextView) header.getChildAt(i)).getText().toString())) {
                header.getChildAt(i).performClick();
            }
        }
    }

    /**
     * Throws a ClassCastException if the view with this id is not a TextView.
     */
    private static String text(DialogFragment dialog, int id) {
        return ((TextView) dialog.getView().findViewById(id)).getText().toString();
    }

    @Test
    public void externalContentLoadsItsUrlWithABackBarAfterALink() {
        controller.get().selectComponent(5);
        shadowOf(Looper.getMainLooper()).idle();
        WebView web = controller.get().findViewById(R.id.webview_html);
        ShadowWebView engine = shadowOf(web);
        // Opening the tab loads its configured start page.
        assertEquals(INDEX, engine.getLastLoadedUrl());
        View navigation = controller.get().findViewById(R.id.view_webview_navigation);
        // The navigation bar stays hidden on the start page.
        assertEquals(View.GONE, navigation.getVisibility());

        follow(web, INDEX, PAGE2);
        // After following a link the back bar appears.
        assertEquals(View.VISIBLE, navigation.getVisibility());

        controller.get().findViewById(R.id.button_webview_back).performClick();
        // The shadow's back step is followed by the page-finished callback a real engine would
        // send. That callback is what updates the bar.
        engine.getWebViewClient().onPageFinished(web, web.getUrl());
        assertEquals(INDEX, web.getUrl());
        assertEquals(View.GONE, navigation.getVisibility());
    }

    /** What the web engine does when a link on the loaded page is tapped. */
    private static void follow(WebView web, String from, String to) {
        ShadowWebView engine = shadowOf(web);
        engine.pushEntryToHistory(from);
        // The client must take the link over, returning true and loading it itself.
        assertTrue(engine.getWebViewClient().shouldOverrideUrlLoading(web, to));
        assertEquals(to, engine.getLastLoadedUrl());
        engine.pushEntryToHistory(to);
        // The history entry is pushed before the page-finished callback, so the client sees the
        // new page as current.
        engine.getWebViewClient().onPageFinished(web, to);
    }

    @Test
    public void theBrowsersBackAndForwardFollowItsHistory() {
        Intent intent = new Intent().putExtra("URL_TO_LOAD", INDEX).putExtra("TITLE", "Fachwelt").putExtra("OPEN_IN_BROWSER_ENABLED", true);
        // The activity is set up with the page, the title and the open-in-browser flag as intent
        // extras.
        ExternalWebViewActivity browser = Robolectric.buildActivity(ExternalWebViewActivity.class, intent).setup().get();
        WebView web = browser.findViewById(R.id.webview_html);
        assertEquals("Fachwelt", ((TextView) browser.findViewById(R.id.textview_main_title)).getText().toString());
        assertEquals(INDEX, shadowOf(web).getLastLoadedUrl());

        follow(web, INDEX, PAGE2);
        // The back and forward items are found by their icon paths, which the activity uses as
        // item titles.
        browser.onOptionsItemSelected(menuItem(browser, "menu/icon_arrow_back.svg"));
        assertEquals(INDEX, web.getUrl());
        browser.onOptionsItemSelected(menuItem(browser, "menu/icon_arrow.svg"));
        assertEquals(PAGE2, web.getUrl());

        browser.onOptionsItemSelected(menuItem(browser, "menu/icon_share.svg"));       // the page in another browser
        Intent share = shadowOf(browser).getNextStartedActivity();
        // Sharing opens the current page through ACTION_VIEW in another app.
        assertEquals(Intent.ACTION_VIEW, share.getAction());
        assertEquals(PAGE2, share.getDataString());

        browser.findViewById(R.id.image_button_reader_back).performClick();
        assertTrue(browser.isFinishing());
        // The reader back button finishes the activity with RESULT_OK.
        assertEquals(Activity.RESULT_OK, shadowOf(browser).getResultCode());
    }

    /** The menu as the activity builds it now (share, back, forward), and the item of that title. */
    private static MenuItem menuItem(ExternalWebViewActivity browser, String title) {
        // A fresh menu is built on each call, so the items reflect the activity's current state.
        // The assertion checks that all three items are there before one is picked.
        RoboMenu menu = new RoboMenu(browser);
        browser.onCreateOptionsMenu(menu);
        assertEquals(3, menu.size());
        return menu.findMenuItem(title);
    }
}
