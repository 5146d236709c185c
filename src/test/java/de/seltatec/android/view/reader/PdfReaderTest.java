/*
 * Tests the PDF reader under Robolectric, starting each test from a downloaded sample book of 8
 * pages opened in its default mode. Pages are WebViews inside a ViewPager, each tagged "page" plus
 * its item number. A page's HTML is read from its last loadDataWithBaseURL, and taps on it are
 * made through its JavaScript interface. Activities that the reader starts are taken one by one
 * from the shadow application. Background work such as unpacking and searching runs on AsyncTask's
 * serial executor, and awaitTasks waits for it. Native graphics mode makes decoded bitmaps hold
 * real pixels, which the rendering test needs.
 */
package de.seltatec.android.view.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.github.rubensousa.previewseekbar.PreviewSeekBar;
import androidx.viewpager.widget.ViewPager;

import de.diefachwelt.kiosk.R;
import de.seltatec.android.SeltatecAndroidApplication;
import de.seltatec.android.basket.BasketProvider;
import de.seltatec.android.contentprovider.ContentProviderExternalFile;
import de.seltatec.android.domain.basket.Product;
import de.seltatec.android.domain.book.Book;
import de.seltatec.android.domain.book.hotspots.HotspotInfoPopup;
import de.seltatec.android.view.html.ExternalWebViewActivity;
import de.seltatec.android.view.media.VideoPlayerActivity;
import de.seltatec.android.view.reader.epubreader.EpubReaderFragment;
import de.seltatec.android.view.reader.pdfreader.PdfReaderFragment;
import de.seltatec.android.view.reader.pdfreader.enrichments.HotspotVideoPlayerDialogFragment;
import de.seltatec.android.view.reader.pdfreader.search.SearchFragment;
import de.seltatec.android.view.reader.pdfreader.slideshow.SlideshowActivity;

import io.realm.Realm;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

/** The PDF reader on the downloaded sample magazine (8 pages, every hotspot type). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PdfReaderTest {

    private ReaderContainerActivity activity;
    /**
     * Cast to SeltatecAndroidApplication where a test needs booksPath, activeHotspot or
     * basketProvider.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void openMagazine() throws Exception {
        ReaderBooks.download("fw-2024-05", "Die Fachwelt 05/2024");
        // With no mode given, the book opens in PDF mode, as the first test confirms through
        // getLastReaderMode.
        activity = ReaderBooks.open("fw-2024-05", null, null).get();
    }

    private PdfReaderFragment reader() {
        // The cast holds only while the PDF reader is shown; after the article hotspot, the same
        // tag holds an EpubReaderFragment.
        return (PdfReaderFragment) activity.getSupportFragmentManager().findFragmentByTag("readerfragment");
    }

    private WebView currentPage() {
        ViewPager pager = activity.findViewById(R.id.readerpager);
        // In portrait, item n shows page n+1; in landscape, an item is a spread of two pages.
        return pager.findViewWithTag("page" + pager.getCurrentItem());
    }

    private String pageHtml() {
        // Images are only referenced by path in this HTML; the page's WebView client serves them
        // through shouldInterceptRequest.
        return shadowOf(currentPage()).getLastLoadDataWithBaseURL().data;
    }

    private String progress() {
        return ((TextView) activity.findViewById(R.id.textview_reader_container_pagenumbers)).getText().toString();
    }

    private void showPage(int page) throws Exception {
        // Page numbers here are 1-based; showPage(5) in landscape shows the spread "Seite 4-5".
        reader().showPage(page);
        ReaderBooks.settle();
    }

    private void tapHotspot(int page, int index) throws Exception {
        showPage(page);
        ((PdfReaderFragment.JSInterface) shadowOf(currentPage()).getJavascriptInterface("JSInterface")).hotspotClicked(page - 1, index);
        ReaderBooks.settle();
    }

    private Intent nextStarted() {
        // Each call removes the intent it returns, so consecutive taps are checked in the order
        // they started activities.
        return shadowOf(app).getNextStartedActivity();
    }

    /** Opens the side menu (first time) and selects its submenu i (1-based). */
    private Fragment submenu(int i) throws Exception {
        if (activity.findViewById(R.id.layout_reader_container_menu).getVisibility() != View.VISIBLE) {
            activity.findViewById(R.id.image_button_reader_container_menu).performClick();
        }
        activity.findViewById(R.id.layout_reader_container_menu_icons).findViewWithTag("submenuButton" + i).performClick();
        ReaderBooks.settle();
        return activity.getSupportFragmentManager().findFragmentByTag("submenu" + i);
    }

    private static void clickRow(ListView list, int row) {
        // The row's own view is passed, with both position and id set to the row number.
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
    }

    @Test
    public void opensDownloadedBookUnpackedInPdfModeAndKeepsThePage() throws Exception {
        SeltatecAndroidApplication application = (SeltatecAndroidApplication) app;
        // Unpacking leaves one PDF per page and removes the downloaded archive.
        assertTrue(new File(application.booksPath, "fw-2024-05/downloads/seite_8.pdf").exists());
        assertFalse(new File(application.booksPath, "fw-2024-05.zip").exists());
        assertNotNull(reader());
        assertEquals(8, ((ViewPager) activity.findViewById(R.id.readerpager)).getAdapter().getCount());
        assertEquals("Seite 1 von 8", progress());

        // a swipe (pager selection) moves the page, and the position is kept
        ((ViewPager) activity.findViewById(R.id.readerpager)).setCurrentItem(1);
        ReaderBooks.settle();
        assertEquals("Seite 2 von 8", progress());
        Book book = Realm.getDefaultInstance().where(Book.class).equalTo("id", "fw-2024-05").findFirst();
        assertEquals(Book.InstallationState.OPENED.getValue(), book.getInstallationState());
        assertEquals("PDF", book.getLastReaderMode());
        // The kept position is the 1-based page 2, while the pager item was 1.
        assertEquals(2, book.getLastPositionPdf());

        // the seek bar previews a page's thumbnail and goes there when let go
        PreviewSeekBar seekBar = activity.findViewById(R.id.seekbar_reader_container_progress);
        activity.loadPreview(3, 7);
        // A first argument of 3 previews page 4, so that argument is zero-based.
        assertEquals("Seite 4", ((TextView) activity.findViewById(R.id.textview_reader_container_progress_preview)).getText().toString());
        // Progress 6 is page 7 once scrubbing stops.
        seekBar.setProgress(6);
        activity.onScrubStop(seekBar);
        ReaderBooks.settle();
        assertEquals("Seite 7 von 8", progress());

        // a tap on the page hides header and footer
        ((PdfReaderFragment.JSInterface) shadowOf(currentPage()).getJavascriptInterface("JSInterface")).contentClicked();
        ReaderBooks.settle();
        assertEquals(View.GONE, activity.findViewById(R.id.layout_reader_container_header).getVisibility());
    }

    private long pageViewsLogged(int page) {
        // Counts the "FA" log lines for page views whose message ends with "|" and the page number
        // and a closing brace; the tests need exactly one, so a second log of the same move fails
        // them.
        return ShadowLog.getLogsForTag("FA").stream().filter(l -> l.msg.contains("content_type=Seitenaufruf") && l.msg.endsWith("|" + page + "}")).count();
    }

    @Test
    public void swipeSeekAndChapterJumpEachLogOnePageView() throws Exception {
        // Drops the logs written while the book opened, so only the moves below are counted.
        ShadowLog.clear();
        ((ViewPager) activity.findViewById(R.id.readerpager)).setCurrentItem(1);   // swipe to page 2
        ReaderBooks.settle();
        assertEquals(1, pageViewsLogged(2));

        PreviewSeekBar seekBar = activity.findViewById(R.id.seekbar_reader_container_progress);
        // Progress 3 is page 4.
        seekBar.setProgress(3);
        activity.onScrubStop(seekBar);
        ReaderBooks.settle();
        assertEquals("Seite 4 von 8", progress());
        assertEquals(1, pageViewsLogged(4));

        // Row 5 counts the subchapter rows, which is why "Interview" sits at row 5.
        clickRow(submenu(1).getView().findViewById(R.id.listview_reader_chapters), 5);   // "Interview", page 5
        assertEquals("Seite 5 von 8", progress());
        assertEquals(1, pageViewsLogged(5));
    }

    @Test
    public void rendersPageImageFromItsPdfWithHotspotsInTheBooksColours() throws Exception {
        String html = pageHtml();
        assertTrue(html.contains("/preview/big/1.jpg"));
        // The hotspot style takes its colour and its 0.2 opacity from the book.
        assertTrue(html.contains("background: #1e88e5;") && html.contains("opacity: 0.2;"));
        // The first hotspot on page index 0 calls the bridge with (0,1).
        assertTrue(html.contains("hotspotClicked(0,1)"));

        Uri url = Uri.parse("file://" + ((SeltatecAndroidApplication) app).booksPath + "/fw-2024-05/preview/big/1.jpg");
        // A minimal request for the page image's file URL, handed directly to the WebView client.
        WebResourceRequest request = new WebResourceRequest() {
            public Uri getUrl() { return url; }
            public boolean isForMainFrame() { return false; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
        WebResourceResponse response = shadowOf(currentPage()).getWebViewClient().shouldInterceptRequest(currentPage(), request);
        // The stream served for the preview path decodes into a real image.
        Bitmap image = BitmapFactory.decodeStream(response.getData());
        assertTrue(image.getWidth() > 100);
        int dark = 0;
        // Samples every fourth pixel in both directions and counts those with red below 128; more
        // than 20 dark samples means the page's text was drawn, not a blank image.
        for (int x = 0; x < image.getWidth(); x += 4)
            for (int y = 0; y < image.getHeight(); y += 4)
                if (Color.red(image.getPixel(x, y)) < 128) dark++;
        assertTrue("page text drawn", dark > 20);
    }

    @Test
    public void unpackingThatEndsWithoutTheReaderKeepsTheArchiveToUnpackAgain() throws Exception {
        File zip = new File(((SeltatecAndroidApplication) app).booksPath, "fw-2023-12.zip");
        ReaderBooks.download("fw-2023-12", "Die Fachwelt 12/2023");
        byte[] whole = Files.readAllBytes(zip.toPath());
        // Truncating the archive to half its length makes the unpacking fail.
        Files.write(zip.toPath(), Arrays.copyOf(whole, whole.length / 2));   // the transfer broke off halfway
        activity = ReaderBooks.open("fw-2023-12", null, null).get();
        // The failure shows an error text instead of a reader, and the archive is kept for another
        // try.
        assertEquals("Fehler beim Entpacken", ((TextView) activity.findViewById(R.id.textview_reader_progress)).getText().toString());
        assertNull(reader());
        assertTrue(zip.exists());

        // the whole download, and the reader left before its unpacking ends
        ReaderBooks.download("fw-2023-12", "Die Fachwelt 12/2023");
        CountDownLatch hold = new CountDownLatch(1);
        // This task blocks the serial executor, so the unpacking queued by the next activity
        // cannot start before that activity is destroyed.
        AsyncTask.SERIAL_EXECUTOR.execute(() -> { try { hold.await(); } catch (InterruptedException e) { } });
        Robolectric.buildActivity(ReaderContainerActivity.class, new Intent(app, ReaderContainerActivity.class).putExtra("BOOK_ID", "fw-2023-12")).setup().destroy();
        // Releasing the latch lets the queued unpacking run after its reader is gone; awaitTasks
        // then waits for it to finish.
        hold.countDown();
        awaitTasks();
        // An unpacking that ends without its reader keeps the archive, so the next open can unpack
        // it again.
        assertTrue(zip.exists());
        activity = ReaderBooks.open("fw-2023-12", null, null).get();
        // The second book has 2 pages.
        assertEquals("Seite 1 von 2", progress());
    }

    @Test
    public void bookWithoutHotspotColoursOpens() throws Exception {
        ReaderBooks.download("fw-2023-12", "Die Fachwelt 12/2023");
        activity = ReaderBooks.open("fw-2023-12", null, null).get();

        assertEquals("Seite 1 von 2", progress());
        // Without hotspot colours, the page is still rendered from its big preview image.
        assertTrue(pageHtml().contains("/preview/big/1.jpg"));
    }

    @Test
    public void hotspotsAct() throws Exception {
        tapHotspot(1, 0);   // internal link to page 3
        assertEquals("Seite 3 von 8", progress());

        tapHotspot(1, 1);   // info popup
        // The tapped info hotspot is kept on the application as activeHotspot.
        assertTrue(((HotspotInfoPopup) ((SeltatecAndroidApplication) app).activeHotspot).getText().startsWith("Das Fachmagazin"));
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("popUpDialog"));

        tapHotspot(2, 0);   // https: in-app browser
        assertEquals(ExternalWebViewActivity.class.getName(), nextStarted().getComponent().getClassName());
        tapHotspot(2, 1);   // mailto: mail app
        assertEquals("mailto:redaktion@fachwelt-verlag.example", nextStarted().getDataString());
        tapHotspot(6, 0);   // book file through the content provider
        assertTrue(nextStarted().getDataString().endsWith("/fw-2024-05/media/programm.pdf"));
        tapHotspot(8, 0);   // phone
        Intent dial = nextStarted();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:+497111234560", dial.getDataString());

        tapHotspot(4, 0);   // slideshow
        assertEquals(SlideshowActivity.class.getName(), nextStarted().getComponent().getClassName());
        // Built without the started intent, yet the slideshow shows 3 images, so its data does not
        // come from that intent.
        SlideshowActivity slideshow = Robolectric.buildActivity(SlideshowActivity.class).setup().get();
        assertEquals("Bild 1 von 3", ((TextView) slideshow.findViewById(R.id.textview_main_title)).getText().toString());
        assertEquals("Die Bohrung für die Erdwärmesonde", ((TextView) slideshow.findViewById(R.id.view_pager).findViewWithTag("caption0")).getText().toString());

        tapHotspot(4, 1);   // audio: the player dialog with the book's file
        // The player dialog is found by its type among the activity's fragments.
        Fragment player = activity.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof HotspotVideoPlayerDialogFragment).findFirst().get();
        assertTrue(shadowOf((android.widget.VideoView) player.getView().findViewById(R.id.videoview_hotspot_video_player))
                .getVideoURIString().endsWith("/fw-2024-05/media/podcast.mp3"));

        tapHotspot(5, 0);   // video on a phone: the player activity with the book's file
        Intent video = nextStarted();
        assertEquals(VideoPlayerActivity.class.getName(), video.getComponent().getClassName());
        assertTrue(video.getStringExtra("url").endsWith("/fw-2024-05/media/interview.mp4"));

        // product link: the basket provider searches, one product found is shown
        List<Object> calls = new ArrayList<>();
        ((SeltatecAndroidApplication) app).basketProvider = new RecordingBasket(calls);
        ((SeltatecAndroidApplication) app).basketProvider.setParameters(new org.json.JSONObject());
        tapHotspot(7, 0);
        // The first recorded value is the product URL that the hotspot passes to
        // startProductSearch.
        assertTrue(((String) calls.get(0)).endsWith("/products/HT-4711.html?artnr=HT-4711"));
        // Delivering exactly one product makes the reader show its detail, recorded as "detail".
        reader().onSearchResults(Collections.singletonList(new Product()), "HT-4711");
        assertEquals("detail", calls.get(1));

        // article: switches to the EPUB reader at the article's chapter
        showPage(3);
        ((PdfReaderFragment.JSInterface) shadowOf(currentPage()).getJavascriptInterface("JSInterface")).hotspotArticleClicked(2, 0);
        // The article hotspot on page index 2 opens the EPUB reader at its chapter through the
        // "initialTarget" argument.
        ReaderBooks.settle();
        EpubReaderFragment epub = (EpubReaderFragment) activity.getSupportFragmentManager().findFragmentByTag("readerfragment");
        assertEquals("kapitel1.xhtml", epub.getArguments().getString("initialTarget"));
    }

    @Test
    public void bookmarksArePerPage() throws Exception {
        showPage(2);
        // Returns true when the bookmark is added and false when it is removed.
        assertTrue(reader().toggleRightPageBookmark());
        showPage(3);
        assertFalse(activity.findViewById(R.id.image_button_reader_container_bookmark_right).isSelected());
        activity.findViewById(R.id.image_button_reader_container_bookmark_right).performClick();
        assertTrue(activity.findViewById(R.id.image_button_reader_container_bookmark_right).isSelected());
        showPage(2);
        assertTrue(activity.findViewById(R.id.image_button_reader_container_bookmark_right).isSelected());
        // Toggling page 2 again removes only its own bookmark.
        assertFalse(reader().toggleRightPageBookmark());   // removes page 2's, keeps page 3's
        Book book = Realm.getDefaultInstance().where(Book.class).equalTo("id", "fw-2024-05").findFirst();
        assertEquals(1, book.getBookmarks().size());
        // Bookmark targets are stored as 1-based page numbers in string form.
        assertEquals("3", book.getBookmarks().get(0).getTarget());
    }

    @Test
    public void menusChaptersThumbnailsEnrichmentsAndSharing() throws Exception {
        ListView chapters = submenu(1).getView().findViewById(R.id.listview_reader_chapters);
        assertEquals(9, chapters.getAdapter().getCount());   // 7 chapters and the 2 subchapters of "Schwerpunkt"
        clickRow(chapters, 5);                                  // "Interview"
        assertEquals("Seite 5 von 8", progress());

        reader().toggleRightPageBookmark();
        View thumbs = submenu(2).getView();
        ListView thumbList = thumbs.findViewById(R.id.listview_reader_thumbnails);
        // The 8 pages fill 5 rows of thumbnails.
        assertEquals(5, thumbList.getAdapter().getCount());
        ((Switch) thumbs.findViewById(R.id.switch_reader_menu_header)).setChecked(true);   // only bookmarks
        // With the switch on, only the row holding the bookmarked page 5 is left.
        assertEquals(1, thumbList.getAdapter().getCount());
        // The left thumbnail of that row goes to page 5.
        thumbList.getAdapter().getView(0, null, thumbList).findViewById(R.id.imageview_page_thumbnail_left).performClick();
        assertEquals("Seite 5 von 8", progress());

        View hotspots = submenu(4).getView();
        ListView hotspotList = hotspots.findViewById(R.id.listview_reader_enrichments);
        // The enrichments submenu (4) lists only the video.
        assertEquals(1, hotspotList.getAdapter().getCount());   // the video (the article is listed under "Artikel")
        ((Switch) hotspots.findViewById(R.id.switch_reader_menu_header)).setChecked(false);
        ReaderBooks.settle();
        // Switching the hotspots off redraws the page with hotspot opacity 0.
        assertTrue(pageHtml().contains("opacity: 0;"));
        // Submenu 5 lists the article.
        assertEquals(1, ((ListView) submenu(5).getView().findViewById(R.id.listview_reader_enrichments)).getAdapter().getCount());

        // Registering the provider under its authority lets the content resolver open the shared
        // file's URI.
        Robolectric.setupContentProvider(ContentProviderExternalFile.class, ContentProviderExternalFile.AUTHORITY);
        // The left download button shares the current page's own PDF, seite_5.pdf.
        submenu(6).getView().findViewById(R.id.button_reader_menu_sharing_download_left).performClick();
        Intent open = nextStarted();
        assertTrue(open.getDataString().endsWith("/fw-2024-05/downloads/seite_5.pdf"));
        // read through the provider (not closed: closing a descriptor needs java.io opened on this JVM)
        InputStream in = new java.io.FileInputStream(app.getContentResolver().openFileDescriptor(open.getData(), "r").getFileDescriptor());
        // A first byte of '%' shows the provider returned the PDF's content.
        assertEquals('%', in.read());   // %PDF
    }

    /** Waits until the background tasks started so far (searches, unpacking) have run, and lets their results show. */
    private static void awaitTasks() throws Exception {
        CountDownLatch done = new CountDownLatch(1);
        // The serial executor runs one task at a time in submission order, so this marker counts
        // down only after every task queued before it has run.
        AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        // Waits at most 30 seconds and fails if the queue has not drained by then.
        assertTrue(done.await(30, TimeUnit.SECONDS));
        ReaderBooks.settle();
    }

    /** Submits the query and returns the list once the search has ended. */
    private ListView search(View search, String query) throws Exception {
        ((SearchView) search.findViewById(R.id.searchview_reader)).setQuery(query, true);
        // The search runs in the background, so the list is read only after the queue has drained.
        awaitTasks();
        return search.findViewById(R.id.listview_reader_search);
    }

    @Test
    public void searchFindsTheWordOnItsPageAndHighlightsIt() throws Exception {
        View search = submenu(3).getView();
        ListView results = search(search, "Erdwärmesonde");
        assertEquals(1, results.getAdapter().getCount());
        clickRow(results, 0);
        ReaderBooks.settle();
        assertEquals("Seite 4 von 8", progress());
        assertTrue(pageHtml().contains("class=\"hssearch\""));
        ((SearchView) search.findViewById(R.id.searchview_reader)).setQuery("", false);
        ReaderBooks.settle();
        assertFalse(pageHtml().contains("class=\"hssearch\""));

        // a second query while the first still runs lists only its own hits (pages 5 and 7)
        ((SearchView) search.findViewById(R.id.searchview_reader)).setQuery("Erdwärmesonde", true);
        results = search(search, "Pufferspeicher");
        // "Pufferspeicher" is found on pages 5 and 7, and the first hit is page 5.
        assertEquals(2, results.getAdapter().getCount());
        assertEquals(5, ((SearchFragment.SearchResult) results.getAdapter().getItem(0)).getPage());
    }

    @Test
    public void searchStillSearchesTheBookAfterTheScreenIsRecreated() throws Exception {
        ActivityController<ReaderContainerActivity> controller = ReaderBooks.open("fw-2024-05", null, null);
        activity = controller.get();
        submenu(3);
        // Recreating the activity gives new fragments, so the search submenu is looked up again by
        // its tag.
        activity = controller.recreate().get();
        ReaderBooks.settle();
        ListView results = search(activity.getSupportFragmentManager().findFragmentByTag("submenu3").getView(), "Erdwärmesonde");
        assertEquals(1, results.getAdapter().getCount());
    }

    @Test
    @Config(qualifiers = "land")
    public void landscapeShowsDoublePagesCoverAlone() throws Exception {
        ViewPager pager = activity.findViewById(R.id.readerpager);
        // In landscape, the 8 pages form 5 spreads: the cover alone, three pairs, and the last
        // page alone.
        assertEquals(5, pager.getAdapter().getCount());
        assertEquals(PdfReaderFragment.ViewMode.DOUBLEPAGE, reader().viewMode);
        // Spread 0 has no left page, and its right page is page index 0.
        assertNull(reader().getLeftPage(0));
        assertEquals(0, reader().getRightPage(0).getPageIndex());
        assertEquals(3, reader().getLeftPage(2).getPageIndex());
        assertEquals(4, reader().getRightPage(2).getPageIndex());
        // Spread 4 holds only page index 7, on the left.
        assertEquals(7, reader().getLeftPage(4).getPageIndex());
        assertNull(reader().getRightPage(4));
        showPage(5);
        // The 1-based page 5 is page index 4, which is the right side of spread 2, so the spread
        // shows pages 4 and 5.
        assertEquals("Seite 4-5 von 8", progress());
        assertTrue(pageHtml().contains("/preview/big/4.jpg") && pageHtml().contains("/preview/big/5.jpg"));
        // The selection is given as 1-based page numbers.
        assertTrue(Arrays.equals(new int[] {4, 5}, reader().getPageSelection()));
    }

    /** The basket provider as the product link hotspot reaches it (the basket area's class is not in this test). */
    private static class RecordingBasket extends BasketProvider {
        /**
         * Shared with the test, which reads the recorded values in call order.
         */
        private final List<Object> calls;
        RecordingBasket(List<Object> calls) { this.calls = calls; }
        /**
         * Records the search value so the test can check the URL the hotspot passes.
         */
        @Override public void startProductSearch(android.app.Activity a, String value, boolean none, ProductSearchListener l) { calls.add(value); }
        @Override public void showProductDetail(android.app.Activity a, View p, Product product, boolean w, boolean f, boolean r) { calls.add("detail"); }
        @Override public void showProductList(android.app.Activity a, View p, List<Product> products) { calls.add("list"); }
        @Override public void addToBasket(Product product) { }
        @Override public void searchOnline(String q, android.content.Context c, ProductSearchListener l) { }
        @Override public void showProductDetailWithListener(android.app.Activity a, View p, Product product, boolean w, boolean f, boolean r, ProductSearchListener l) { }
        /**
         * Records the status popup's title, so a status popup would show up in the recorded calls.
         */
        @Override public void showStatusPopup(android.app.Activity a, View p, String t, String d, String i, ProductStatusType s) { calls.add(t); }
        @Override public void openProductUrl(android.app.Activity c, Product product) { }
        /**
         * Reports the internal basket as supported; the other overrides that record nothing do
         * nothing.
         */
        @Override public boolean isInternalBasketSupported() { return true; }
        @Override public boolean isProductGroupSearchEnabled() { return false; }
    }
}
