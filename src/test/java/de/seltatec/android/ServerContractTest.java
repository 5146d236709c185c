package de.seltatec.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import de.seltatec.android.core.search.books.BookSearchOnlineResult;
import de.seltatec.android.core.search.books.BookSearchOnlineService;
import de.seltatec.android.core.search.products.ProductSearchOnlineResult;
import de.seltatec.android.core.search.products.ProductSearchOnlineService;
import de.seltatec.android.core.xml.ChannelIndexParserResponse;
import de.seltatec.android.core.xml.ChannelIndexParserService;
import de.seltatec.android.core.xml.NewsSliderParserResponse;
import de.seltatec.android.core.xml.NewsSliderParserService;
import de.seltatec.android.news.datasource.rss.RssResponse;
import de.seltatec.android.news.datasource.rss.RssService;
import de.seltatec.android.store.DefaultStoreProviderService;
import de.seltatec.android.store.reponse.DefaultValidateSubscriptionsResponse;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import okhttp3.Credentials;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Document;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.converter.simplexml.SimpleXmlConverterFactory;

import stubserver.StubServer;

/**
 * The local server's answers read through the app's own service interfaces and response classes:
 * the rules the catalogue sync, search, login, store and newsletter jobs rest on.
 */
public class ServerContractTest {

    private static final String BASE = "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + StubServer.DEFAULT_PORT + "/";

    private static OkHttpClient authorized;

    @BeforeClass
    public static void startServer() {
        StubServer.ensureStarted();
        String credentials = Credentials.basic("kiosk", "kiosk-lesen");
        authorized = new OkHttpClient.Builder()
                .addInterceptor(chain -> chain.proceed(chain.request().newBuilder().header("Authorization", credentials).build()))
                .build();
    }

    @SuppressWarnings("deprecation")
    private static Retrofit xml(OkHttpClient client) {
        Retrofit.Builder builder = new Retrofit.Builder().baseUrl(BASE).addConverterFactory(SimpleXmlConverterFactory.create());
        return (client != null ? builder.client(client) : builder).build();
    }

    private static Retrofit json() {
        return new Retrofit.Builder().baseUrl(BASE)
                .addConverterFactory(GsonConverterFactory.create(new com.google.gson.GsonBuilder().setDateFormat("yyyyMMdd").create()))
                .build();
    }

    private static ChannelIndexParserResponse.EditionList.Edition edition(ChannelIndexParserResponse index, String id) {
        for (ChannelIndexParserResponse.EditionList.Edition edition : index.getEditionList().getEditions()) {
            if (edition.getId().equals(id)) {
                return edition;
            }
        }
        return null;
    }

    @Test
    public void channelIndexIsBuiltFromTheBooksAndNeedsTheCredentials() throws Exception {
        String url = BASE + "channelindex.xml";
        assertEquals(401, xml(null).create(ChannelIndexParserService.class).getChannelIndex(url).execute().code());

        ChannelIndexParserResponse index = xml(authorized).create(ChannelIndexParserService.class).getChannelIndex(url).execute().body();

        ChannelIndexParserResponse.CategoryList.Category magazines = index.getCategoryList().getCategories().get(0);
        assertEquals("Zeitschriften", magazines.getTitle());
        assertEquals("11", magazines.getSubcategories().get(0).getId());

        ChannelIndexParserResponse.EditionList.Edition paid = edition(index, "praxishandbuch-haustechnik");
        assertEquals("24,99", paid.getPriceString());
        assertEquals("false", paid.getPublic());
        assertEquals("7", paid.getPermissions().getPermissions().get(0).getId());
        assertEquals("7", index.getPermissionList().getPermissions().get(0).getKey());
        assertEquals("premium", index.getPermissionList().getPermissions().get(0).getValue());
        assertEquals("1", paid.getSubscriptions().getSubscriptions().get(0).getId());
        assertEquals("inapp", paid.getSubscriptions().getSubscriptions().get(1).getType());
        assertEquals(List.of("20"), paid.getCategories().getCategoryIds());

        // the expired and the future edition are listed; their dates make the app drop them
        String today = new SimpleDateFormat("yyyyMMdd").format(new Date());
        assertTrue(edition(index, "fw-2023-12").getValidTo().getDate().compareTo(today) < 0);
        assertTrue(edition(index, "sonderheft-lueftung").getValidFrom().getDate().compareTo(today) > 0);
        assertNotNull(new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ").parse(edition(index, "fw-2024-05").getValidFrom().getExtendedDate()));

        // the package behind the download url: its size as announced, one PDF per page
        ChannelIndexParserResponse.EditionList.Edition magazine = edition(index, "fw-2024-05");
        try (Response download = authorized.newCall(new Request.Builder().url(magazine.getDownload().getUrl()).build()).execute()) {
            byte[] zip = download.body().bytes();
            assertEquals(Long.parseLong(magazine.getDownload().getSize()), zip.length);
            List<String> names = new ArrayList<>();
            try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
                for (ZipEntry entry = in.getNextEntry(); entry != null; entry = in.getNextEntry()) {
                    names.add(entry.getName());
                }
            }
            assertTrue(names.contains("xml/book.xml"));
            assertTrue(names.contains("epub.epub"));
            for (int page = 1; page <= magazine.getPageCount(); page++) {
                assertTrue(names.contains("downloads/seite_" + page + ".pdf"));
            }
        }
    }

    @Test
    public void bookSearchFindsAWordOnItsPage() throws Exception {
        BookSearchOnlineResult result = json().create(BookSearchOnlineService.class)
                .searchEditions("de.diefachwelt.kiosk", "erdwärmesonde", 0, 3).execute().body();

        assertEquals(1, result.results.size());
        assertEquals("fw-2024-05", result.results.get(0).customId);
        assertNotNull(result.results.get(0).validFrom);
        assertEquals(3, result.results.get(0).textPassages.get(0).pageIndex);
        assertTrue(result.results.get(0).textPassages.get(0).extract.contains("Erdwärmesonde"));
        assertFalse(result.hasMoreResults);
    }

    @Test
    public void productLookupsFindByBarcodeAndFallBackToTheGroup() throws Exception {
        ProductSearchOnlineService service = json().create(ProductSearchOnlineService.class);

        ProductSearchOnlineResult byBarcode = service.searchProduct("de.diefachwelt.kiosk", "4012345200102").execute().body();
        assertEquals("SP-2001", byBarcode.entries.get(0).articleNumber);
        assertEquals("fw-2024-05", byBarcode.entries.get(0).hotspots.get(0).id);
        assertEquals(6, byBarcode.entries.get(0).hotspots.get(0).lastPositionPdf);

        assertTrue(service.searchProduct("de.diefachwelt.kiosk", "GRP-WP").execute().body().entries.isEmpty());
        assertEquals(2, service.searchProductGroup("de.diefachwelt.kiosk", "GRP-WP").execute().body().entries.size());

        ProductSearchOnlineResult byTitle = service.searchProducts("de.diefachwelt.kiosk", "wärmepumpe", 0, 20, "EN").execute().body();
        assertEquals(1, byTitle.products.size());
        assertEquals("HT-4711", byTitle.products.get(0).articleNumber);
    }

    @Test
    public void loginRefusesAWrongPassword() throws Exception {
        Document refused = get("login?username=abonnent&password=falsch");
        assertEquals("false", text(refused, "success"));
        assertFalse(text(refused, "errorMessage").isEmpty());

        Document accepted = get("login?username=abonnent&password=lesen2024");
        assertEquals("true", text(accepted, "success"));
        assertEquals("premium", text(accepted, "permission"));
    }

    @Test
    public void subscriptionValidationGrantsOnlyASubscriber() throws Exception {
        DefaultStoreProviderService service = xml(authorized).create(DefaultStoreProviderService.class);

        DefaultValidateSubscriptionsResponse granted = service.validateSubscriptions(BASE + "subscriptions",
                subscriptionXml("abonnent", "lesen2024")).execute().body();
        assertTrue(granted.success);
        assertEquals("praxishandbuch-haustechnik", granted.validationList.validations.get(0).id);
        assertTrue(granted.validationList.validations.get(0).access);

        DefaultValidateSubscriptionsResponse denied = service.validateSubscriptions(BASE + "subscriptions",
                subscriptionXml("gast", "gast2024")).execute().body();
        assertTrue(denied.success);
        assertFalse(denied.validationList.validations.get(0).access);
    }

    @Test
    public void newsletterRefusesAWrongChecksum() throws Exception {
        String email = "leser@example.org";
        String checksum = md5("email" + email + "liste" + "NewsletterLE" + "code" + "YOUR_NEWSLETTER_SECRET");

        assertEquals("OK", getText("sys/newsletter.aspx?email=" + email + "&liste=NewsletterLE&checksum=" + checksum));
        assertFalse("OK".equals(getText("sys/newsletter.aspx?email=" + email + "&liste=NewsletterLE&checksum=" + md5("x"))));
    }

    @Test
    public void sliderAndFeedsCarryCurrentAndExpiredItems() throws Exception {
        SimpleDateFormat sliderDate = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
        List<NewsSliderParserResponse.FeedItem> slider = xml(null).create(NewsSliderParserService.class)
                .getNewsSlider(BASE + "slider/de.xml?timestamp=1").execute().body().getSlider().getItems();
        int expired = 0;
        for (NewsSliderParserResponse.FeedItem item : slider) {
            expired += sliderDate.parse(item.getValidTo()).before(new Date()) ? 1 : 0;
        }
        assertEquals(1, expired);

        RssService rss = xml(null).create(RssService.class);
        RssResponse.FeedItem event = rss.getFeed(BASE + "rss/events.xml").execute().body().getChannel().getItems().get(0);
        SimpleDateFormat rfc822 = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.ENGLISH);
        assertTrue(rfc822.parse(event.getValidFrom()).after(new Date()));
        assertEquals("Stuttgart", event.getLocationCity());
        assertEquals("image/jpeg", event.getEnclosures().get(0).getType());

        RssResponse.FeedItem news = rss.getFeed(BASE + "rss/news.xml").execute().body().getChannel().getItems().get(0);
        assertTrue(news.getContent().startsWith("<p>"));
        assertTrue(news.getPubDate().endsWith("Z"));
        assertEquals("redaktion@fachwelt-verlag.example",
                rss.getFeed(BASE + "rss/contacts.xml").execute().body().getChannel().getItems().get(0).getContactEmail());
    }

    // ---- helpers

    private static String subscriptionXml(String user, String password) {
        return "<?xml version='1.0' encoding='UTF-8' standalone='yes' ?><subscriptions><login><username>" + user + "</username><password>"
                + password + "</password><app>de.diefachwelt.kiosk</app></login><catalogs><catalog id=\"praxishandbuch-haustechnik\" version=\"1.0\">"
                + "<subscriptions>abo-fachbuch</subscriptions></catalog></catalogs></subscriptions>";
    }

    private static Document get(String path) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(BASE + path).openConnection();
        try (InputStream in = connection.getInputStream()) {
            return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
        }
    }

    private static String getText(String path) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(BASE + path).openConnection();
        InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
        try (InputStream body = in) {
            return new String(body.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static String text(Document doc, String tag) {
        return doc.getElementsByTagName(tag).item(0).getTextContent();
    }

    private static String md5(String s) throws Exception {
        return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))));
    }
}
