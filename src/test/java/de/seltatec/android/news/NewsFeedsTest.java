package de.seltatec.android.news;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import de.seltatec.android.SeltatecAndroidApplication;
import de.seltatec.android.core.security.WebserviceAccessValidator;
import de.seltatec.android.core.xml.InitialAppMessageParser;
import de.seltatec.android.core.xml.NewsSliderParser;
import de.seltatec.android.domain.news.NewsArticle;
import de.seltatec.android.domain.news.NewsChannel;
import de.seltatec.android.domain.news.NewsSliderItem;
import de.seltatec.android.news.datasource.rss.NewsDataSourceRss;

import io.realm.Realm;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TreeSet;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.StubServer;

/**
 * The rules of the feeds behind the news dashboard: the RSS channels, the slider, the start-up
 * message and signed web service URLs.
 */
@RunWith(RobolectricTestRunner.class)
public class NewsFeedsTest {

    /**
     * One day in milliseconds, 86,400,000. The L suffix makes the product a long.
     */
    private static final long DAY = 24 * 3600 * 1000L;

    private Realm realm;

    @Before
    public void open() {
        // The feed URLs below point at this stub server, which must be running first.
        StubServer.ensureStarted();
        realm = Realm.getDefaultInstance();
    }

    @After
    public void close() {
        realm.close();
    }

    /**
     * Returns null when no article with this id is stored.
     */
    private NewsArticle article(String id) {
        return realm.where(NewsArticle.class).equalTo("id", id).findFirst();
    }

    @Test
    public void rssChannelsStoreTheirItemsByTheFeedsRules() throws Exception {
        SeltatecAndroidApplication app = (SeltatecAndroidApplication) RuntimeEnvironment.getApplication();
        // The source is built from the first entry of component 0's NewsLanguages, with the app's
        // library provider and configuration.
        NewsDataSourceRss source = new NewsDataSourceRss(app.getAppComponent(0).getParameters().getJSONArray("NewsLanguages").getJSONObject(0), app.libraryProvider, app.configuration);
        source.refresh(true);
        // Running the sync twice checks that the article count below does not double.
        source.refresh(true);                        // a second sync replaces the channel's articles

        // ids per channel; both date forms (ISO news-1, RFC 822 news-2) read
        assertEquals(4, realm.where(NewsArticle.class).equalTo("newsChannel.id", "news").findAll().size());
        // news-1 carries an ISO date and news-2 an RFC 822 date. Both must parse to the same time
        // line, two days apart.
        NewsArticle iso = article("news_news-1"), rfc = article("news_news-2");
        assertEquals(2 * DAY, iso.getPublicationDate().getTime() - rfc.getPublicationDate().getTime());
        // validity from the feed, or open-ended
        assertEquals(rfc.getPublicationDate(), rfc.getValidFrom());
        // The feed gives news-2 a validity window of 33 days.
        assertEquals(33 * DAY, rfc.getValidTo().getTime() - rfc.getValidFrom().getTime());
        // Date(1) stands for an open start when the feed gives no validity.
        assertEquals(new Date(1), iso.getValidFrom());
        // the first JPEG enclosure is the picture; short text = description, long text = content
        assertEquals("http://127.0.0.1:18765/images/news/foerderung.jpg", iso.getImageUrlSmall());
        assertEquals(iso.getImageUrlSmall(), iso.getImageUrlBig());
        // news-3 has no JPEG enclosure, so no picture URL is stored.
        assertNull(article("news_news-3").getImageUrlSmall());
        assertEquals("Die Bundesförderung für effiziente Gebäude läuft weiter.", iso.getShorttext());
        assertTrue(iso.getLongtext().startsWith("<p>"));
        // Here the short text keeps its HTML markup.
        assertEquals("<p>Immer mehr Betriebe bilden selbst aus.</p>", article("news_news-3").getShorttext());

        // events carry their place and time span
        NewsArticle event = article("events_event-1");
        assertEquals("Stuttgart", event.getLocationCity());
        assertEquals("48.7784", event.getLocationLatitude());
        // The event's validity starts in the future, taken from its time span.
        assertTrue(event.getValidFrom().after(new Date()));
        // a webinar ends when it starts
        for (String webinar : new String[]{"webinars_webinar-1", "webinars_webinar-3"}) {
            assertEquals(article(webinar).getPublicationDate(), article(webinar).getValidTo());
        }

        // the channel lists only the articles still valid
        List<String> listed = new ArrayList<>();
        for (String channel : new String[]{"news", "events", "webinars"}) {
            for (NewsArticle a : realm.where(NewsChannel.class).equalTo("id", channel).findFirst().getNewsArticles()) listed.add(a.getId());
        }
        // 7 of the stored articles are still valid across the three channels. The expired ones are
        // stored but not listed.
        assertEquals(7, listed.size());
        assertFalse(listed.contains("news_news-4") || listed.contains("events_event-3") || listed.contains("webinars_webinar-3"));
    }

    @Test
    public void theSliderKeepsTheFeedsCurrentItemsOnEveryRefresh() {
        // The same URL is used for both loads, so the second load meets the items the first one
        // stored.
        String url = "http://127.0.0.1:18765/slider/de.xml?timestamp=1";
        new NewsSliderParser().loadNewsSlider(url);
        NewsSliderItem gone = new NewsSliderItem();
        gone.setId("slider-de-gone");
        // The hand-stored item is still valid for a day. The only reason for its removal is its
        // absence from the feed.
        gone.setValidTo(new Date(System.currentTimeMillis() + DAY));
        realm.executeTransaction(r -> r.copyToRealm(gone));

        // Items already stored are updated by this load.
        new NewsSliderParser().loadNewsSlider(url);      // items already stored are updated

        TreeSet<String> ids = new TreeSet<>();
        for (NewsSliderItem item : realm.where(NewsSliderItem.class).findAll()) ids.add(item.getId());
        // the expired item and the one no longer in the feed are gone
        assertEquals("[slider-de-1, slider-de-2, slider-de-3, slider-de-4]", ids.toString());
        // The line break in the title survives parsing.
        assertEquals("Die neue Fachwelt\nist da", realm.where(NewsSliderItem.class).equalTo("id", "slider-de-1").findFirst().getTitle());
        assertEquals(NewsSliderItem.SliderItemType.NEWSLETTER.getValue(), realm.where(NewsSliderItem.class).equalTo("id", "slider-de-3").findFirst().getSliderItemType());
    }

    @Test
    public void initialAppMessageNeedsATitle() {
        InitialAppMessageParser.InitialMessage message = parse("<xml><message><title>Neu</title><longtext>Text</longtext>"
                + "<button_title>OK</button_title><link_android>market://details</link_android><link_button_title>Laden</link_button_title>"
                + "<block>TRUE</block></message></xml>");
        assertEquals("Neu", message.getTitle());
        assertEquals("market://details", message.getLinkAndroid());
        assertEquals("Laden", message.getLinkButtonTitle());
        assertTrue(message.isBlock());

        // Without a title the parser returns null, even with a body and block set.
        assertNull(parse("<xml><message><longtext>Text</longtext><block>true</block></message></xml>"));
        // "TRUE" above gave true, and "nein" gives false.
        assertFalse(parse("<xml><message><title>T</title><block>nein</block></message></xml>").isBlock());
    }

    private static InitialAppMessageParser.InitialMessage parse(String xml) {
        return new InitialAppMessageParser(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))).parseMessage();
    }

    @Test
    public void signUrlAppendsTheChecksumOfTheSortedParameters() throws Exception {
        // The checksum is the MD5 of the secret followed by each key and value in key order. For
        // b=2&a=1 that is "geheim" + "a1" + "b2". The query keeps its own order and gets
        // &checksum= appended.
        assertEquals("http://h/s?b=2&a=1&checksum=" + md5("geheima1b2"), WebserviceAccessValidator.signUrl("http://h/s?b=2&a=1", "geheim", null));
        ArrayList<String> onlyA = new ArrayList<>(List.of("a"));
        // Only the keys in the list go into the checksum: "geheim" + "a1", leaving b out.
        assertEquals("http://h/s?b=2&a=1&checksum=" + md5("geheima1"), WebserviceAccessValidator.signUrl("http://h/s?b=2&a=1", "geheim", onlyA));
        ArrayList<String> keys = new ArrayList<>(List.of("b", "a"));
        // In the REST form, path segments alternate key and value, values are decoded (x%20y
        // becomes "x y") and the checksum is appended as /checksum/hash. The keys b and a are
        // still hashed in the order a, b.
        assertEquals("http://h/s/b/2/a/x%20y/checksum/" + md5("geheimax yb2"), WebserviceAccessValidator.signUrl("http://h/s/b/2/a/x%20y", "geheim", keys));
        try {
            // The REST form without a key list must throw a RuntimeException.
            WebserviceAccessValidator.signUrl("http://h/s/a/1", "geheim", null);
            fail("REST form without keys");
        } catch (RuntimeException expected) {
        }
    }

    private static String md5(String text) throws Exception {
        // Uses the same UTF-8 bytes the signer is expected to hash.
        byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
        // BigInteger(1, …) reads the digest as positive, and %032x pads to 32 hex digits, so
        // leading zero bytes are kept.
        return String.format("%032x", new BigInteger(1, digest));
    }
}
