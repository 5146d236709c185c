/*
 * Tests the EPUB reader inside ReaderContainerActivity under Robolectric by acting as its web page
 * and checking what the reader sends back. Each test starts from a downloaded book opened in EPUB
 * mode. The pageLoaded and bridge helpers play the page's part, by finishing the page load and by
 * calling the JavaScript interface's methods. lastScript and lastUrl read the reader's replies,
 * which go out either through evaluated JavaScript or through a javascript: URL. What the reader
 * keeps is read back from the Book record in the default Realm and from the default shared
 * preferences.
 */
package de.seltatec.android.view.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import de.diefachwelt.kiosk.R;
import de.seltatec.android.SeltatecAndroidApplication;
import de.seltatec.android.domain.book.Book;
import de.seltatec.android.view.reader.epubreader.EpubReaderFragment;

import io.realm.Realm;

import java.io.File;
import java.lang.reflect.Method;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The EPUB reader: the calls it sends to its page and what it does with the page's answers. */
@RunWith(RobolectricTestRunner.class)
public class EpubReaderTest {

    /**
     * Two top-level entries, the second with one subitem, so the flattened chapter list has three
     * rows; the second label's newline and outer spaces must come out as "Schwerpunkt
     * Wärmepumpen".
     */
    private static final String TOC = "[{\"label\":\"Titel und Editorial\",\"href\":\"titel.xhtml\",\"subitems\":[]},"
            + "{\"label\":\" Schwerpunkt\\n Wärmepumpen \",\"href\":\"kapitel1.xhtml\",\"subitems\":[{\"label\":\"Marktüberblick\",\"href\":\"kapitel1.xhtml#markt\",\"subitems\":[]}]}]";

    /**
     * Replaced whenever a test reopens the book, so the helpers always look at the newest screen.
     */
    private ReaderContainerActivity activity;

    @Before
    public void openMagazineAsEpub() throws Exception {
        ReaderBooks.download("fw-2024-05", "Die Fachwelt 05/2024");
        // Passing "EPUB" as the mode opens the EPUB reader rather than the book's default.
        activity = ReaderBooks.open("fw-2024-05", "EPUB", null).get();
    }

    private WebView webView() {
        return activity.findViewById(R.id.webview_epub);
    }

    /** The page has loaded: the WebView client starts the book. */
    private void pageLoaded() throws Exception {
        // Finishing the load of the bundled index page is what makes the reader send its loadEpub
        // call.
        shadowOf(webView()).getWebViewClient().onPageFinished(webView(), "file:///android_asset/epubreader/index.html");
        ReaderBooks.settle();
    }

    /** Calls the bridge as the page's script would. */
    private void bridge(String method, Object... args) throws Exception {
        Object bridge = shadowOf(webView()).getJavascriptInterface("JSInterface");
        // Every declared method with that name is invoked with the same arguments, so an overload
        // with another signature would throw on invoke.
        for (Method m : bridge.getClass().getDeclaredMethods()) {
            if (m.getName().equals(method)) {
                // Lets reflection reach the method even when the interface class or the method is
                // not public.
                m.setAccessible(true);
                m.invoke(bridge, args);
            }
        }
        // Lets the UI work that the bridge call posts take effect before the caller asserts.
        ReaderBooks.settle();
    }

    private String lastScript() {
        // Replies sent through evaluateJavascript show up here; the exact string, including any
        // trailing semicolon, is what the tests compare.
        return shadowOf(webView()).getLastEvaluatedJavascript();
    }

    private String lastUrl() {
        // Replies sent with loadUrl and a javascript: URL show up here instead of in lastScript.
        return shadowOf(webView()).getLastLoadedUrl();
    }

    private View submenu(int i) throws Exception {
        // The menu button is clicked only while the menu is hidden, so later calls in the same
        // test do not click it again.
        if (activity.findViewById(R.id.layout_reader_container_menu).getVisibility() != View.VISIBLE) {
            activity.findViewById(R.id.image_button_reader_container_menu).performClick();
        }
        activity.findViewById(R.id.layout_reader_container_menu_icons).findViewWithTag("submenuButton" + i).performClick();
        ReaderBooks.settle();
        // The selected submenu's fragment is found by the tag "submenu" plus the same number as
        // its button.
        return activity.getSupportFragmentManager().findFragmentByTag("submenu" + i).getView();
    }

    private Book book() {
        return Realm.getDefaultInstance().where(Book.class).equalTo("id", "fw-2024-05").findFirst();
    }

    @Test
    public void opensTheEpubAndReturnsToTheKeptPosition() throws Exception {
        assertEquals("file:///android_asset/epubreader/index.html", lastUrl());
        // the page reads the book's file, and nothing in it reaches another origin
        assertTrue(webView().getSettings().getAllowFileAccessFromFileURLs());
        assertFalse(webView().getSettings().getAllowUniversalAccessFromFileURLs());
        pageLoaded();
        String epub = ((SeltatecAndroidApplication) RuntimeEnvironment.getApplication()).booksPath + "/fw-2024-05/epub.epub";
        assertTrue(new File(epub).exists());
        // With no saved settings, the arguments after the file URL are 0, "" and 0.0;
        // settingsAreSentToThePageAndKept shows them turning into 1, "Georgia" and 3.0, while the
        // last stays 2.0.
        assertEquals("loadEpub(" + JSONObject.quote("file://" + epub) + ", 0, \"\", 0.0, 2.0);", lastScript());
        assertEquals("EPUB", book().getLastReaderMode());

        bridge("ready");
        // The ready callback makes the reader ask the page for its table of contents.
        assertEquals("javascript:getToc()", lastUrl());
        bridge("pageChanged", "epubcfi(/6/6!/4/2/1:0)", "kapitel1.xhtml", "Marktüberblick");
        // Only the CFI, the first of the three pageChanged arguments, is stored as the EPUB
        // position.
        assertEquals("epubcfi(/6/6!/4/2/1:0)", book().getLastPositionEpub());

        activity = ReaderBooks.open("fw-2024-05", null, null).get();   // the last mode and place again
        pageLoaded();
        bridge("ready");
        // On ready, the reopened reader jumps to the stored CFI; this call has no trailing
        // semicolon, whereas the chapter jump does.
        assertEquals("goto(" + JSONObject.quote("epubcfi(/6/6!/4/2/1:0)") + ")", lastScript());
    }

    @Test
    public void chaptersComeFromTheTableOfContentsOnce() throws Exception {
        pageLoaded();
        bridge("initializeChapters", TOC);
        // Delivering the same contents twice must not double the list.
        bridge("initializeChapters", TOC);   // a second ready asks again
        ListView chapters = submenu(1).findViewById(R.id.listview_epubreader_chapters);
        // The two top-level entries and the one subitem.
        assertEquals(3, chapters.getAdapter().getCount());
        View row = chapters.getAdapter().getView(1, null, chapters);
        assertEquals("Schwerpunkt Wärmepumpen", ((TextView) row.findViewById(R.id.textview_reader_chapters_page_title)).getText().toString());
        // Row 2 is the subitem, so its href, including the fragment, is sent to the page.
        chapters.performItemClick(row, 2, 2);
        assertEquals("goto(\"kapitel1.xhtml#markt\");", lastScript());
    }

    @Test
    public void settingsAreSentToThePageAndKept() throws Exception {
        pageLoaded();
        View settings = submenu(2);
        ((Switch) settings.findViewById(R.id.switch_reader_menu_header)).setChecked(true);
        // The night switch is sent as a javascript: URL, not as an evaluated script.
        assertEquals("javascript:setModeNight();", lastUrl());
        ((SeekBar) settings.findViewById(R.id.seekbar_epubreader_font_size)).setProgress(4);
        // A seek bar progress of 4 reaches the page as the size 3.0.
        assertEquals("javascript:setFontSize(3.0)", lastUrl());
        ((ViewGroup) settings.findViewById(R.id.layout_epubreader_settings_fonts)).getChildAt(1).performClick();
        // The second font button (child 1) sends the font's name.
        assertEquals("setFont(\"Georgia\")", lastScript());
        android.content.SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
        // The preferences keep the mode as 1, the raw seek bar progress 4 rather than 3.0, and the
        // font's button index 1 rather than its name.
        assertEquals(1, preferences.getInt("lvb_preferences_epubreader_mode", 0));
        assertEquals(4, preferences.getInt("lvb_preferences_epubreader_font_size", 0));
        assertEquals(1, preferences.getInt("lvb_preferences_epubreader_font", 0));

        activity = ReaderBooks.open("fw-2024-05", null, null).get();
        pageLoaded();
        // Reopening sends the kept mode, font and size in loadEpub.
        assertEquals("loadEpub(" + JSONObject.quote("file://" + ((SeltatecAndroidApplication) RuntimeEnvironment.getApplication()).booksPath
                + "/fw-2024-05/epub.epub") + ", 1, \"Georgia\", 3.0, 2.0);", lastScript());
    }

    @Test
    public void switchesBetweenEpubAndPdfAtTheSamePlace() throws Exception {
        pageLoaded();
        bridge("pageChanged", "epubcfi(/6/8!/4/2/1:0)", "kapitel2.xhtml", "Interview");
        activity.findViewById(R.id.image_button_reader_container_switch_mode).performClick();
        ReaderBooks.settle();
        // The EPUB position in kapitel2.xhtml leads the PDF reader to page 5.
        assertEquals("Seite 5 von 8", ((TextView) activity.findViewById(R.id.textview_reader_container_pagenumbers)).getText().toString());

        activity.findViewById(R.id.image_button_reader_container_switch_mode).performClick();   // back, at page 5's article
        ReaderBooks.settle();
        EpubReaderFragment epub = (EpubReaderFragment) activity.getSupportFragmentManager().findFragmentByTag("readerfragment");
        // Switching back passes the chapter of page 5's article as the initial target, not the CFI
        // reported before the switch.
        assertEquals("kapitel2.xhtml", epub.getArguments().getString("initialTarget"));
        pageLoaded();
        bridge("ready");
        // The initial target is sent as a goto on ready, with no trailing semicolon.
        assertEquals("goto(\"kapitel2.xhtml\")", lastScript());
    }
}
