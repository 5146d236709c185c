/*
 * Robolectric tests check BookXmlParser against book folders in the stub server's data. parse()
 * stores a new Book with the given id inside a Realm transaction and lets the parser fill it from
 * book.xml, given a list of hotspot types that is normally the configuration's settings. Tests
 * then read pages, hotspots, colours and chapters off the stored book; for split books, a page
 * stays uninitialised until parsePage reads its page_N.xml. The remaining tests build hotspots
 * from a DOM element and round-trip one through Java serialisation, and check how
 * ThumbnailsAdapter pairs page labels into rows.
 */
package de.seltatec.android.view.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;

import de.seltatec.android.SeltatecAndroidApplication;
import de.seltatec.android.core.xml.BookXmlParser;
import de.seltatec.android.domain.book.Book;
import de.seltatec.android.model.resources.File;
import de.seltatec.android.domain.book.hotspots.HotspotAudioPlayer;
import de.seltatec.android.domain.book.hotspots.HotspotInfoPopup;
import de.seltatec.android.domain.book.hotspots.HotspotMediaImage;
import de.seltatec.android.domain.book.hotspots.HotspotSlideshow;
import de.seltatec.android.domain.book.hotspots.HotspotVideoPlayer;
import de.seltatec.android.view.reader.pdfreader.thumbnails.ThumbnailsAdapter;
import de.seltatec.android.view.reader.pdfreader.thumbnails.ThumbnailsFragment;

import io.realm.Realm;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules the reader's pages rest on: book.xml / page_N.xml parsing, thumbnail pairing. */
@RunWith(RobolectricTestRunner.class)
public class BookXmlParserTest {

    /**
     * A relative path, resolved against the test's working directory.
     */
    private static final String BOOKS = "stubs/server/data/books/";

    private Book parse(String bookId, JSONArray hotspotTypes) throws Exception {
        Realm realm = Realm.getDefaultInstance();
        // A one-element array carries the stored book out of the transaction lambda.
        Book[] book = new Book[1];
        realm.executeTransaction(r -> {
            Book b = new Book();
            b.setId(bookId);
            // copyToRealmOrUpdate returns the stored copy the parser writes into. It also allows
            // the same id to be parsed twice, as the PHONECALL check does.
            book[0] = r.copyToRealmOrUpdate(b);
            try {
                new BookXmlParser(book[0], new FileInputStream(BOOKS + bookId + "/xml/book.xml"), hotspotTypes).parseBook(r);
            } catch (java.io.IOException e) {
                // The transaction lambda cannot throw a checked IOException, so it is rethrown
                // unchecked and fails the test.
                throw new IllegalStateException(e);
            }
        });
        return book[0];
    }

    private static JSONArray appTypes() {
        // The application's configured hotspot types, each an object with a "HotspotType" field.
        return ((SeltatecAndroidApplication) RuntimeEnvironment.getApplication()).configuration.getSettings();
    }

    @Test
    public void inlinePagesHotspotTypesFromTheSettingsAndColours() throws Exception {
        Book book = parse("fw-2024-05", appTypes());
        assertFalse(book.isPageSplittingEnabled());
        assertEquals(8, book.getPages().size());
        assertEquals("U4", book.getPageNumbersPrint()[7]);
        assertEquals(595, book.getSizePages().getWidth());
        // media images first, then the page's other hotspots in order; articles apart
        assertTrue(book.getPages().get(2).getHotspots().get(0) instanceof HotspotMediaImage);
        assertEquals("kapitel1.xhtml", book.getPages().get(2).getHotspotsArticles().get(0).getEpubLocation());
        HotspotSlideshow slideshow = (HotspotSlideshow) book.getPages().get(3).getHotspots().get(0);
        assertEquals(3, slideshow.getImages().size());
        assertEquals("media/sonde.jpg", slideshow.getImages().get(1).getPath());
        assertEquals("Einbau der Sonde in 120 Metern Tiefe", slideshow.getImages().get(1).getCaption());
        assertEquals("media/interview.mp4", ((HotspotVideoPlayer) book.getPages().get(4).getHotspots().get(0)).getFileMP4().getPath());
        assertEquals(Integer.valueOf(de.diefachwelt.kiosk.R.drawable.icon_hotspot_slideshow), slideshow.getIcon());
        // bgcolor with bgalpha 20 (%), frame 80 %
        assertTrue(book.isHotspotsInitiallyVisible());
        // An alpha of 20 % of 255 gives 51.
        assertEquals(Color.argb(51, 0x1E, 0x88, 0xE5), (int) book.getHotspotBackgroundColor());
        // An 80 % frame alpha gives 0.8 * 255 = 204.
        assertEquals(Color.argb(204, 0x0D, 0x47, 0xA1), (int) book.getHotspotFrameColor());

        // a type the settings do not name is skipped
        JSONArray withoutPhone = new JSONArray();
        // Builds a copy of the settings without the PHONECALL entry; the last page then parses to
        // no hotspots at all.
        for (int i = 0; i < appTypes().length(); i++) {
            JSONObject type = appTypes().getJSONObject(i);
            if (!type.getString("HotspotType").equals("PHONECALL")) withoutPhone.put(type);
        }
        assertEquals(0, parse("fw-2024-05", withoutPhone).getPages().get(7).getHotspots().size());
    }

    @Test
    public void splitPagesLoadTheirOwnXmlAndHiddenHotspotsUseTheRolloverColour() throws Exception {
        Book book = parse("praxishandbuch-haustechnik", appTypes());
        assertTrue(book.isPageSplittingEnabled());
        assertEquals(4, book.getPages().size());
        // A split book leaves page contents unread until parsePage is called with the page's
        // index.
        assertFalse(book.getPages().get(1).isContentInitialized());
        // Index 1 is the second page, so its content comes from page_2.xml.
        new BookXmlParser(book, new FileInputStream(BOOKS + "praxishandbuch-haustechnik/xml/page_2.xml"), appTypes()).parsePage(1);
        assertEquals(2, book.getPages().get(1).getHotspots().size());
        // bgalpha 0: hotspots start hidden, the rollover colour with its alpha (30 %) is used
        assertFalse(book.isHotspotsInitiallyVisible());
        // 30 % of 255 is 76.5, truncated to 76.
        assertEquals(Color.argb(76, 0x2E, 0x7D, 0x32), (int) book.getHotspotBackgroundColor());
        // chapters from the menu form
        assertEquals("Trinkwasserhygiene", book.getVolumes().get(0).getSections().get(0).getChapters().get(1).getTitle());
    }

    @Test
    public void secureWebMediaIsOnlineAndHotspotsKeepTheirFieldsWhenSerialised() throws Exception {
        // The hotspot element is parsed from an inline string instead of a book file.
        Element hotspot = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(
                "<hotspot coords=\"40,640,250,60\" url=\"https://media.example/podcast.mp3\"><headline>Erdwärme</headline>"
                + "<image src=\"https://media.example/sonde.jpg\"/></hotspot>"))).getDocumentElement();
        // The last constructor argument becomes the hotspot's index, as getIndex on the popup
        // later shows.
        HotspotAudioPlayer audio = new HotspotAudioPlayer(hotspot, 4, 1);
        assertEquals(File.Location.ONLINE, audio.getFile().getLocation());
        assertEquals("https://media.example/podcast.mp3", audio.getFile().getName());
        HotspotInfoPopup popup = new HotspotInfoPopup(hotspot, 4, 2);
        assertEquals(File.Location.ONLINE, popup.getImage().getLocation());

        // Writing and reading back through object streams checks that title, position and index
        // survive serialisation.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        new ObjectOutputStream(bytes).writeObject(popup);
        HotspotInfoPopup copy = (HotspotInfoPopup) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
        assertEquals("Erdwärme", copy.getTitle());
        // The y position comes from the second value of coords.
        assertEquals(640, copy.getPosition().getY());
        assertEquals(2, copy.getIndex());
    }

    @Test
    public void thumbnailRowsPairPagesAfterTheCoverUpToTheLastPage() {
        android.app.Activity activity = Robolectric.buildActivity(android.app.Activity.class).setup().get();
        String[] labels = {"1", "2", "3", "4", "5", "6", "7", "8", "9"};
        // With 9 pages the cover stands alone and the rest pair up: 1, 2-3, 4-5, 6-7, 8-9, which
        // makes 5 rows.
        ThumbnailsAdapter odd = new ThumbnailsAdapter(activity, 9, labels, "/none", ThumbnailsFragment.ThumbnailMode.PAGES);
        assertEquals(5, odd.getCount());
        assertEquals("1", text(odd, 0));
        assertEquals("2-3", text(odd, 1));
        assertEquals("8-9", text(odd, 4));
        ThumbnailsAdapter even = new ThumbnailsAdapter(activity, 8, labels, "/none", ThumbnailsFragment.ThumbnailMode.PAGES);
        // With 8 pages the last row holds only page 8: 1, 2-3, 4-5, 6-7, 8.
        assertEquals("8", text(even, 4));
    }

    private static String text(ThumbnailsAdapter adapter, int row) {
        // The row view is built without a recycled view or parent, and its page-number text is
        // read from it.
        android.view.View view = adapter.getView(row, null, null);
        return ((android.widget.TextView) view.findViewById(de.diefachwelt.kiosk.R.id.textview_pagenumber)).getText().toString();
    }
}
