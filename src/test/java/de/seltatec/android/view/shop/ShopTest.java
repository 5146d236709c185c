/*
 * Robolectric tests of the shop and library screens of MainActivity, run against the local
 * StubServer. They cover the catalogue list and its category chips, hiding books by the user's
 * permissions, the library's choice of books by installation state, online search through the
 * SearchView, and offline search over book packages unpacked on disk, including its paging and its
 * handling of stale results. Each test builds a fresh activity with showComponent, waits for the
 * asynchronous lists with waitFor, and reads the started detail Intent through Robolectric's
 * shadow.
 */
package de.seltatec.android.view.shop;

import static de.seltatec.android.KioskTests.app;
import static de.seltatec.android.KioskTests.book;
import static de.seltatec.android.KioskTests.idle;
import static de.seltatec.android.KioskTests.syncCatalogue;
import static de.seltatec.android.KioskTests.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import de.diefachwelt.kiosk.R;
import de.seltatec.android.core.search.SearchResultSection;
import de.seltatec.android.core.search.books.BookSearchOffline;
import de.seltatec.android.domain.book.Book;
import de.seltatec.android.view.MainActivity;
import de.seltatec.android.view.books.BookDetailActivity;

import io.realm.Realm;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class ShopTest {

    /**
     * ensureStarted runs before the activity is built, so the server is already answering when the
     * screen first asks for data. selectComponent switches the main screen to the requested
     * component, and idle runs the work that follows before the caller looks up views.
     */
    private MainActivity showComponent(int component) {
        StubServer.ensureStarted();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.selectComponent(component);
        idle();
        return activity;
    }

    /**
     * Titles are read from the adapter, not from views, so every item counts, including those
     * never laid out. The cast only suits item lists: the chips list has a different adapter and
     * would throw ClassCastException.
     */
    private static List<String> titles(RecyclerView list) {
        ShopItemsRecyclerViewAdapter adapter = (ShopItemsRecyclerViewAdapter) list.getAdapter();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            titles.add(adapter.getItem(i).getTitle());
        }
        return titles;
    }

    /**
     * Under Robolectric the list has no real size and binds no view holders. Measuring it and
     * laying it out at 1000 by 4000 pixels makes findViewHolderForAdapterPosition return a holder.
     * A position that does not fit into those 4000 pixels gives null and a NullPointerException.
     */
    private static void click(RecyclerView list, int position) {
        list.measure(0, 0);
        list.layout(0, 0, 1000, 4000);
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
    }

    /** Puts a book's package in place as downloaded and unpacked (the reader unpacks it). */
    private static void install(String id) throws Exception {
        // Entries are unpacked below booksPath/id with their paths kept. book(id) must already be
        // stored, which is why every caller runs syncCatalogue first.
        File dir = new File(app().booksPath, id);
        URLConnection connection = new URL(book(id).getDownloadUrl()).openConnection();
        // The same basic credentials as ReaderBooks sends, since the stub server's package
        // downloads ask for them.
        connection.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString("kiosk:kiosk-lesen".getBytes("UTF-8")));
        try (ZipInputStream zip = new ZipInputStream(connection.getInputStream())) {
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                File file = new File(dir, entry.getName());
                // Each file entry creates its own parent folders, so directory entries need no
                // separate handling and are only skipped at the copy.
                file.getParentFile().mkdirs();
                // Files.copy reads from the ZipInputStream only up to the end of the current
                // entry, so the loop moves on to the next entry cleanly.
                if (!entry.isDirectory()) Files.copy(zip, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        }
        // The state change is made inside executeTransaction, so the book is stored as INSTALLED,
        // which lets the offline search include it.
        Realm.getDefaultInstance().executeTransaction(r -> book(id).setInstallationState(Book.InstallationState.INSTALLED.getValue()));
    }

    @Test
    public void shopShowsTheCatalogueByCategoryNewestFirstAndOpensABook() throws Exception {
        MainActivity activity = showComponent(1);
        RecyclerView list = activity.findViewById(R.id.recyclerview_shop_list);
        // The catalogue arrives asynchronously, so the test waits for all three books before
        // checking their order.
        waitFor(() -> list.getAdapter().getItemCount() == 3);

        assertEquals(List.of("Die Fachwelt 05/2024", "Produktkatalog 2024", "Praxishandbuch Haustechnik"), titles(list));

        RecyclerView chips = activity.findViewById(R.id.recyclerview_shop_category_chips);
        assertEquals(4, chips.getAdapter().getItemCount());
        // Chip index 1 is the magazine category; clicking it leaves only the single magazine in
        // the list.
        assertEquals("Zeitschriften", ((ShopChipsRecyclerViewAdapter) chips.getAdapter()).getCategory(1).getTitle());
        click(chips, 1);
        assertEquals(List.of("Die Fachwelt 05/2024"), titles(list));

        click(list, 0);
        // getNextStartedActivity returns the Intent that Robolectric recorded for the click, so no
        // real activity is started.
        Intent detail = shadowOf(activity).getNextStartedActivity();
        assertEquals(BookDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("fw-2024-05", detail.getStringExtra("bookId"));
    }

    @Test
    public void hiddenUnauthorizedBooksShowForAnyOfTheUsersPermissions() throws Exception {
        // The parameter and the session are set before the activity exists, so the shop's first
        // load already applies them. With the permissions premium and handel, only one of the
        // three books remains.
        app().getAppComponent(1).getParameters().put("HideUnauthorizedPublications", true);
        app().loginProvider.createUserSession("abonnent", "lesen2024", null, new HashMap<>(Map.of("premium", "1", "handel", "1")));
        MainActivity activity = showComponent(1);
        RecyclerView list = activity.findViewById(R.id.recyclerview_shop_list);

        waitFor(() -> list.getAdapter().getItemCount() == 1);
        assertEquals(List.of("Praxishandbuch Haustechnik"), titles(list));
    }

    @Test
    public void libraryListsTheBooksDownloadedOrPending() throws Exception {
        // syncCatalogue stores the books first so that book() can change them. fw-2024-05 keeps
        // its state and so stays out of the library.
        syncCatalogue();
        Realm.getDefaultInstance().executeTransaction(r -> {
            book("produktkatalog-2024").setInstallationState(Book.InstallationState.DOWNLOADED.getValue());
            book("praxishandbuch-haustechnik").setInstallationState(Book.InstallationState.DOWNLOADPENDING.getValue());
        });

        MainActivity activity = showComponent(2);
        RecyclerView list = activity.findViewById(R.id.recyclerview_shop_list);

        // The assertion follows showComponent directly, with no waitFor, so the library must
        // already be filled once idle returns.
        assertEquals(List.of("Produktkatalog 2024", "Praxishandbuch Haustechnik"), titles(list));
    }

    @Test
    public void onlineSearchFindsThePassageAndOpensTheBookAtItsPage() throws Exception {
        MainActivity activity = showComponent(1);
        RecyclerView results = activity.findViewById(R.id.recyclerview_shop_search_result);

        ((SearchView) activity.findViewById(R.id.searchview_shop)).setQuery("Erdwärmesonde", true);
        // Passing true submits the query, which starts the online search. Four rows come back, and
        // the last row is a passage in fw-2024-05.
        waitFor(() -> results.getAdapter().getItemCount() == 4);

        click(results, 3);
        Intent detail = shadowOf(activity).getNextStartedActivity();
        assertEquals("fw-2024-05", detail.getStringExtra("bookId"));
        // A hit opens the book's detail page with the reader requested in PDF mode, and
        // initialTarget gives the hit's page, here "4".
        assertTrue(detail.getBooleanExtra("openReader", false));
        assertEquals("PDF", detail.getStringExtra("preferredReaderMode"));
        assertEquals("4", detail.getStringExtra("initialTarget"));
    }

    @Test
    public void anOnlineQueryAskedWhileTheLastOneIsPendingShowsOnlyItsOwnResults() throws Exception {
        MainActivity activity = showComponent(1);
        RecyclerView results = activity.findViewById(R.id.recyclerview_shop_search_result);
        SearchView searchView = activity.findViewById(R.id.searchview_shop);

        searchView.setQuery("Artikelnummer", true);
        // The second query is submitted before the first one's answer has been handled.
        searchView.setQuery("Erdwärmesonde", true);
        // both answers are in before the main thread takes them
        Thread.sleep(1000);
        // Four rows is the Erdwärmesonde result from the test above, so any leftover Artikelnummer
        // rows would make the count differ.
        waitFor(() -> results.getAdapter().getItemCount() == 4);
    }

    @Test
    public void offlineSearchFindsHitsInTheInstalledBooksPageByPage() throws Exception {
        syncCatalogue();
        install("fw-2024-05");
        install("produktkatalog-2024");

        MainActivity activity = showComponent(2);
        RecyclerView results = activity.findViewById(R.id.recyclerview_shop_search_result);
        ((SearchView) activity.findViewById(R.id.searchview_shop)).setQuery("Artikelnummer", true);
        // the books' section, one book, the section of its four hits
        waitFor(() -> results.getAdapter().getItemCount() == 7);

        // Row 6 is the last of the seven rows, a hit in the catalogue on page 3.
        click(results, 6);
        Intent detail = shadowOf(activity).getNextStartedActivity();
        assertEquals("produktkatalog-2024", detail.getStringExtra("bookId"));
        assertEquals("3", detail.getStringExtra("initialTarget"));

        // paging: one book per page, newest first, as the list asks for more
        BookSearchOffline search = new BookSearchOffline(activity);
        // The 1 gives pages of one book each, so the first page covers only the newest installed
        // book, fw-2024-05.
        search.start("Pufferspeicher", 1);
        waitFor(() -> !search.isSearching());
        // The list kept here is checked again after performSearch, so getSections must return the
        // live list that further pages extend.
        List<SearchResultSection> sections = search.getResults().getSections();
        assertEquals(2, sections.size());
        assertEquals("fw-2024-05", sections.get(1).getEntries().get(0).getBookId());
        assertEquals("5", sections.get(1).getEntries().get(0).getSubtitle());
        assertTrue(search.getHasMoreResults());

        search.performSearch();
        // The check follows performSearch directly, with no waitFor, so the next page is appended
        // before performSearch returns.
        assertEquals(3, sections.size());
        assertEquals("produktkatalog-2024", sections.get(2).getEntries().get(0).getBookId());
        assertFalse(search.getHasMoreResults());
    }

    @Test
    public void offlinePagingGoesOnPastABookWithoutHits() throws Exception {
        syncCatalogue();
        install("fw-2024-05");
        install("produktkatalog-2024");
        MainActivity activity = showComponent(2);

        // the newest book has no hits, so the first page is empty and the second holds the catalogue's
        BookSearchOffline search = new BookSearchOffline(activity);
        search.start("Artikelnummer", 1);
        waitFor(() -> !search.isSearching());
        // With no hits on the first page, not even the books' section exists, yet more results are
        // still reported.
        assertTrue(search.getResults().getSections().isEmpty());
        assertTrue(search.getHasMoreResults());
        search.performSearch();
        // After the second page, index 0 holds the books' section and index 1 holds the
        // catalogue's hits.
        assertEquals("produktkatalog-2024", search.getResults().getSections().get(1).getEntries().get(0).getBookId());
    }

    @Test
    public void offlineSearchesInARowShowTheRowsAsLastNotified() throws Exception {
        syncCatalogue();
        install("fw-2024-05");
        install("produktkatalog-2024");
        MainActivity activity = showComponent(2);
        RecyclerView results = activity.findViewById(R.id.recyclerview_shop_search_result);
        SearchView searchView = activity.findViewById(R.id.searchview_shop);

        // the search fills its result on its own thread; the list changes only when told
        // rows: the books' section with the books found, per book a section with its hits
        for (Map.Entry<String, Integer> search : List.of(Map.entry("Pufferspeicher", 8), Map.entry("Artikelnummer", 7))) {
            // The count is recorded before each query. After a one second sleep in which the main
            // looper does not run, it must be unchanged, and only then does it change to the
            // expected count: eight rows for Pufferspeicher, seven for Artikelnummer.
            int shown = results.getAdapter().getItemCount();
            searchView.setQuery(search.getKey(), true);
            Thread.sleep(1000);
            assertEquals(shown, results.getAdapter().getItemCount());
            waitFor(() -> results.getAdapter().getItemCount() == search.getValue());
        }
    }

    @Test
    public void libraryWithoutHitsSearchesOnlineInTheShop() throws Exception {
        // Nothing is installed, so the library search finds nothing and shows the empty layout
        // with its online button.
        MainActivity activity = showComponent(2);
        ((SearchView) activity.findViewById(R.id.searchview_shop)).setQuery("Erdwärmesonde", true);
        waitFor(() -> activity.findViewById(R.id.layout_shop_search_result_empty).isShown());

        activity.findViewById(R.id.button_search_result_empty_online).performClick();
        idle();
        assertEquals("Shop", ((TextView) activity.findViewById(R.id.textview_main_title)).getText().toString());
        RecyclerView results = activity.findViewById(R.id.recyclerview_shop_search_result);
        // The shop runs the same query online and shows the four Erdwärmesonde rows, so the query
        // is carried over.
        waitFor(() -> results.getAdapter().getItemCount() == 4);
    }
}
