package de.seltatec.android;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import de.seltatec.android.core.xml.ChannelIndexParser;
import de.seltatec.android.domain.book.Book;

import io.realm.Realm;

import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;

import stubserver.StubServer;

/**
 * What the shop and book tests share: the app, the catalogue synced from the local server, and
 * waiting for background work while the main looper runs.
 */
public final class KioskTests {

    public static SeltatecAndroidApplication app() {
        return (SeltatecAndroidApplication) RuntimeEnvironment.getApplication();
    }

    /** The catalogue sync the shop starts, run here to its end. */
    public static void syncCatalogue() {
        // The server must be running before the channel index URL is fetched.
        StubServer.ensureStarted();
        new ChannelIndexParser(app(), app().authenticator).parseChannelIndex(app().libraryProvider.getParameters().optString("ChannelIndexUrl"));
        // Runs what the main looper has queued by now, so the sync ends before the test reads the
        // catalogue.
        idle();
    }

    public static Book book(String id) {
        Realm realm = Realm.getDefaultInstance();
        // Refreshed so this instance sees what other Realm instances have committed since.
        realm.refresh();
        return realm.where(Book.class).equalTo("id", id).findFirst();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Checks every 20 ms for up to 20 seconds and runs the main looper in between, so work posted
     * to the main thread can make the condition true. Throws AssertionError when time runs out.
     */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            idle();
            Thread.sleep(20);
        }
    }
}
