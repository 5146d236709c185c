/*
 * Checks which statistics provider the app builds from its settings, the select_content events the
 * Firebase provider logs, and the push topic subscription on a new token. providerFor edits the
 * settings object returned by getStatisticsData, clears the current provider and reruns the app's
 * private initialisation by reflection. The event test reads the provider's output from
 * Robolectric's log under the tag FA.
 */
package de.seltatec.android.statistics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import de.seltatec.android.PushNotificationProviderFirebase;
import de.seltatec.android.SeltatecAndroidApplication;
import de.seltatec.android.domain.book.Book;
import de.seltatec.android.domain.book.hotspots.HotspotLinkInternal;
import de.seltatec.android.statistics.firebase.FirebaseStatisticsProvider;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.stream.Collectors;

import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.w3c.dom.Node;

/** Statistics provider from the settings, the events it logs, and push topic subscription. */
@RunWith(RobolectricTestRunner.class)
public class StatisticsAndPushTest {

    private final SeltatecAndroidApplication app = (SeltatecAndroidApplication) RuntimeEnvironment.getApplication();

    /**
     * Clears the provider first, so the returned value is the one this call built.
     */
    private StatisticsProvider providerFor(boolean enabled, String providerClass) throws Exception {
        JSONObject settings = app.configuration.getStatisticsData();
        settings.put("Enabled", enabled).put("Provider", providerClass);
        app.statisticsProvider = null;
        // initStatisticsProvider is private, so it is found by reflection and made accessible.
        Method init = SeltatecAndroidApplication.class.getDeclaredMethod("initStatisticsProvider");
        init.setAccessible(true);
        init.invoke(app);
        return app.statisticsProvider;
    }

    @Test
    public void providerIsTheConfiguredOneWhenEnabledElseTheDefault() throws Exception {
        // With the test configuration as loaded, the app picked the Firebase provider.
        assertEquals(FirebaseStatisticsProvider.class, app.statisticsProvider.getClass());
        // When statistics are disabled, the default provider is used even though a valid class is
        // named.
        assertEquals(DefaultStatisticsProvider.class, providerFor(false, FirebaseStatisticsProvider.class.getName()).getClass());
        // An unknown class name also falls back to the default provider instead of failing.
        assertEquals(DefaultStatisticsProvider.class, providerFor(true, "de.seltatec.android.statistics.NoSuchProvider").getClass());
    }

    private static Node hotspot(String attributes) throws Exception {
        // An internal link hotspot whose target is page 5. The caller adds attributes such as an
        // id.
        String xml = "<hotspot type=\"link\" subtype=\"internal\" coords=\"10,10,100,40\" page=\"5\" " + attributes + "/>";
        return DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))).getDocumentElement();
    }

    @Test
    public void pageViewsAndHotspotsBecomeSelectContentEvents() throws Exception {
        Book book = new Book();
        book.setId("fw-2024-05");
        book.setTitle("Die Fachwelt 05/2024");
        // Clears the log so that only this test's events are counted.
        ShadowLog.clear();

        app.statisticsProvider.logPageView(book, 3);
        app.statisticsProvider.logHotspotSelect(book, 3, new HotspotLinkInternal(hotspot("id=\"hs-7\""), 3, 0));
        // A hotspot without an id is not logged, so two events are expected, not three.
        app.statisticsProvider.logHotspotSelect(book, 3, new HotspotLinkInternal(hotspot(""), 3, 1));   // no id: not logged

        // Only the lines that announce an event are kept, in the order they were logged.
        List<String> events = ShadowLog.getLogsForTag("FA").stream().map(l -> l.msg).filter(m -> m.startsWith("Logging event")).collect(Collectors.toList());
        assertEquals(2, events.size());
        assertEquals("Logging event: origin=app,name=select_content,params={content_type=Seitenaufruf,item_id=fw-2024-05,item_name=Die Fachwelt 05/2024|3}", events.get(0));
        // The item name joins book id, page, hotspot id and the target page with "|".
        assertEquals("Logging event: origin=app,name=select_content,params={content_type=Hotspot-Sprung zu anderer Seite,item_id=fw-2024-05,item_name=fw-2024-05|3|hs-7|Zielseite: 5}", events.get(1));
    }

    @Test
    public void newTokenSubscribesToTheAppTopic() {
        // The intent action and the "token" extra match what the messaging service expects for a
        // new token.
        Intent newToken = new Intent("com.google.firebase.messaging.NEW_TOKEN").putExtra("token", "token-1");
        Robolectric.buildService(PushNotificationProviderFirebase.class, newToken).create().startCommand(0, 1);
        // Runs the work the service posted to the main looper, where the subscription is logged.
        ShadowLooper.idleMainLooper();

        assertTrue(ShadowLog.getLogsForTag("READERAPP").stream().anyMatch(l -> l.msg.equals("subscribed to app topic: de.diefachwelt.kiosk")));
    }
}
