/*
 * Runs the app's catalogue sync, ChannelIndexParser, against the channel index the configured
 * server delivers, either unchanged or edited by string replacement. Each edited index is served
 * by a loopback HttpServer that lives only for one sync. The first test resyncs with a magazine
 * whose id is upper case and whose version is newer, and checks which books survive and what they
 * keep. The second test breaks a price or a download size and checks that one skips the edition
 * while the other aborts the whole sync without writing.
 */
package de.seltatec.android.core.xml;

import static de.seltatec.android.KioskTests.app;
import static de.seltatec.android.KioskTests.book;
import static de.seltatec.android.KioskTests.syncCatalogue;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import de.seltatec.android.domain.book.Book;
import de.seltatec.android.domain.book.BookCategory;

import io.realm.Realm;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The catalogue sync's rules, over the server's channel index and a second run on a copy of it
 * whose magazine id is upper case and whose version is newer.
 */
@RunWith(RobolectricTestRunner.class)
public class ChannelIndexParserTest {

    /**
     * A sorted set of ids makes the comparison independent of Realm's result order. Any element
     * that is neither a Book nor a BookCategory fails with a ClassCastException.
     */
    private static Set<String> ids(Iterable<?> list) {
        Set<String> ids = new TreeSet<>();
        for (Object o : list) ids.add(o instanceof Book ? ((Book) o).getId() : ((BookCategory) o).getId());
        return ids;
    }

    /** The server's channel index. */
    private static String serversIndex() throws Exception {
        // The URL comes from the library provider's ChannelIndexUrl parameter.
        String url = app().libraryProvider.getParameters().optString("ChannelIndexUrl");
        URLConnection connection = new URL(url).openConnection();
        // The server expects HTTP Basic authentication: Base64 of "user:password" after the word
        // Basic.
        connection.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString("kiosk:kiosk-lesen".getBytes("UTF-8")));
        try (InputStream in = connection.getInputStream()) {
            // The whole body is read and decoded as UTF-8, so the edits below work on the text of
            // the index.
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** A sync over this channel index, served by a server of its own. */
    private static void parse(String index) throws Exception {
        // Port 0 lets the system pick a free port on the loopback address, so parallel runs do not
        // collide.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            // Every path gets the same body, whatever file name the parser asks for.
            byte[] body = index.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            // The URL is built from the address actually bound. The server is stopped as soon as
            // this call returns, so the parser must finish its downloads before returning.
            new ChannelIndexParser(app(), app().authenticator).parseChannelIndex("http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort() + "/channelindex.xml");
        } finally {
            // stop(0) closes the server immediately without waiting for open exchanges.
            server.stop(0);
        }
    }

    @Test
    public void syncKeepsValidBooksWithMappedRulesAndUpdatesKnownOnes() throws Exception {
        // Syncs the catalogue once first, so that the edited run meets books that are already
        // stored.
        syncCatalogue();
        Realm realm = Realm.getDefaultInstance();
        // Marks the magazine as downloaded at version 1 so that the second sync can show it keeps
        // the state and reports an update.
        realm.executeTransaction(r -> {
            book("fw-2024-05").setInstallationState(Book.InstallationState.DOWNLOADED.getValue());
            book("fw-2024-05").setVersion("1");
        });

        // If the literal tag is not found, replace leaves the index unchanged and the assertions
        // below fail. The edit is therefore also a check on the server's index.
        parse(serversIndex().replace("<edition id=\"fw-2024-05\" status=\"active\" folder=\"fw-2024-05\" version=\"1.0\">",
                "<edition id=\"FW-2024-05\" status=\"active\" folder=\"fw-2024-05\" version=\"2.0\">"));
        // refresh makes this thread's Realm see what the sync wrote.
        realm.refresh();

        // expired (fw-2023-12) and not yet valid (sonderheft-lueftung) books are gone, ids lower case
        assertEquals(Set.of("fw-2024-05", "praxishandbuch-haustechnik", "produktkatalog-2024"), ids(realm.where(Book.class).findAll()));
        // a known book keeps its state and learns of the newer version
        Book magazine = book("fw-2024-05");
        assertEquals(Book.InstallationState.DOWNLOADED.getValue(), magazine.getInstallationState());
        // The feed's version "2.0" is expected to be stored as "2", newer than the stored "1".
        assertEquals("2", magazine.getLatestVersion());
        assertTrue(magazine.updateAvailable());
        // filed under its category and every parent; the category left without books is gone
        assertEquals(Set.of("0", "10", "11"), ids(magazine.getCategories()));
        assertEquals("10", realm.where(BookCategory.class).equalTo("id", "11").findFirst().getParentCategory().getId());
        assertNull(realm.where(BookCategory.class).equalTo("id", "12").findFirst());

        Book handbook = book("praxishandbuch-haustechnik");
        assertEquals(2499, handbook.getPrice());
        assertEquals(List.of("premium"), new ArrayList<>(handbook.getPermissions()));
        // allPermissions holds each permission followed by "|", so a single permission is
        // "premium|".
        assertEquals(Set.of("praxishandbuch-haustechnik"), ids(realm.where(Book.class).equalTo("allPermissions", "premium|").findAll()));
        assertEquals(List.of("abo-fachbuch", "fachbuch-einzel"), new ArrayList<>(handbook.getSubscriptions()));
    }

    @Test
    public void aSkippedEditionLeavesItsBookAsStoredAndAFailedSyncLeavesTheNextOneWorking() throws Exception {
        syncCatalogue();
        // The index is fetched once and each run below edits its own copy.
        String index = serversIndex();

        // a price that does not parse skips the magazine's edition
        parse(index.replace("<title>Die Fachwelt 05/2024</title>", "<title>Neu</title>")
                .replaceFirst("(?s)(<edition id=\"fw-2024-05\".*?<price>)[^<]*", "$1gratis"));
        // The title was also edited in that index, yet it stays as stored. The bad price made the
        // sync skip the whole edition, not just the price.
        Book magazine = book("fw-2024-05");
        assertEquals("Die Fachwelt 05/2024", magazine.getTitle());
        assertEquals(Set.of("0", "10", "11"), ids(magazine.getCategories()));
        assertEquals(List.of("abo-fachwelt"), new ArrayList<>(magazine.getSubscriptions()));

        // a download size that does not parse stops the sync, which writes nothing
        assertThrows(NumberFormatException.class, () -> parse(index.replace("<title>Die Fachwelt 05/2024</title>", "<title>Neu</title>")
                .replaceFirst("(?s)(<edition id=\"fw-2024-05\".*?<download size=\")\\d+", "$1groß")));
        // The aborted sync left the stored title untouched.
        assertEquals("Die Fachwelt 05/2024", book("fw-2024-05").getTitle());
        // With only the title edited, the next sync succeeds and writes it.
        parse(index.replace("<title>Die Fachwelt 05/2024</title>", "<title>Neu</title>"));
        assertEquals("Neu", book("fw-2024-05").getTitle());
    }
}
