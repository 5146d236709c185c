/*
 * Checks what SeltatecAndroidApplication sets up on start. This covers the app components and
 * providers named in the settings and the catch-all category. It also covers how the language is
 * chosen from a stored preference, the device locale, books on the device or a single configured
 * language. Each test uses the Application that Robolectric created for it and may call onCreate
 * again after changing preferences, database or settings. The last test swaps the settings through
 * ConfiguredApplication to remove a language or misname a provider class.
 */
package de.seltatec.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.preference.PreferenceManager;

import de.seltatec.android.basket.BasketProviderInternal;
import de.seltatec.android.domain.book.Book;
import de.seltatec.android.domain.book.BookCategory;
import de.seltatec.android.library.LibraryProvider;
import de.seltatec.android.login.DefaultLoginProvider;
import de.seltatec.android.news.AppComponentNews;
import de.seltatec.android.statistics.firebase.FirebaseStatisticsProvider;
import de.seltatec.android.store.DefaultStoreProvider;

import io.realm.Realm;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import de.diefachwelt.kiosk.R;

/**
 * The start: the Application built from the manifest reads the settings, opens the database, picks
 * the language and builds the app components and providers.
 */
@RunWith(RobolectricTestRunner.class)
public class SeltatecAndroidApplicationTest {

    private static SeltatecAndroidApplication app() {
        return (SeltatecAndroidApplication) RuntimeEnvironment.getApplication();
    }

    /**
     * settings is static, so it is reset after each test; otherwise a later test under
     * ConfiguredApplication would read changed settings.
     */
    @After
    public void realSettings() {
        ConfiguredApplication.settings = null;
    }

    @Test
    public void componentsComeFromTheSettingsInOrderWithTheInitialOneSelected() {
        SeltatecAndroidApplication app = app();

        // Ids equal positions: component i has id i, and each one holds this app as its
        // application.
        assertEquals(6, app.appComponents.size());
        for (int i = 0; i < app.appComponents.size(); i++) {
            assertEquals(i, app.getAppComponent(i).getId());
            assertSame(app, app.getAppComponent(i).application);
        }
        assertTrue(app.getAppComponent(0) instanceof AppComponentNews);
        assertTrue(app.getAppComponent(1) instanceof LibraryProvider);
        // both shop entries are library providers; the later one is the shared one
        assertSame(app.getAppComponent(2), app.libraryProvider);
        // The first component, the news one, is selected at start.
        assertSame(app.getAppComponent(0), app.initialComponent);
        assertEquals("library", app.getAppComponent(2).getParameters().optString("PresentationType"));
        assertTrue(app.authenticator != null);
        // the providers are the classes the settings name
        assertEquals(DefaultLoginProvider.class, app.loginProvider.getClass());
        assertEquals(DefaultStoreProvider.class, app.storeProvider.getClass());
        assertEquals(BasketProviderInternal.class, app.basketProvider.getClass());
        assertEquals(FirebaseStatisticsProvider.class, app.statisticsProvider.getClass());
        // The login provider names LoginDialogFragment as its dialog class.
        assertEquals("de.seltatec.android.view.login.LoginDialogFragment", app.loginProvider.getLoginDialogClassName());

        // the catch-all category exists from the first start on
        Realm realm = Realm.getDefaultInstance();
        // The category with id "0" is titled "All" right after the first start, before any
        // catalogue sync.
        assertEquals("All", realm.where(BookCategory.class).equalTo("id", "0").findFirst().getTitle());
        realm.close();
    }

    @Test
    public void withoutAChoiceTheDeviceLanguageIsTakenUnlessBooksAreStored() {
        SeltatecAndroidApplication app = app();
        // Robolectric's device language is English
        assertEquals("EN", app.currentLanguage.optString("Language"));
        // The choice made from the device language is also stored under
        // lvb_preferences_user_language.
        assertEquals("EN", PreferenceManager.getDefaultSharedPreferences(app).getString("lvb_preferences_user_language", null));

        // no stored choice, but books on the device: the default language stays
        PreferenceManager.getDefaultSharedPreferences(app).edit().clear().commit();
        Realm realm = Realm.getDefaultInstance();
        realm.executeTransaction(r -> r.createObject(Book.class, "b1"));
        realm.close();
        app.onCreate();
        assertEquals("DE", app.currentLanguage.optString("Language"));
    }

    @Test
    @Config(qualifiers = "de")
    public void aStoredChoiceWinsOverTheDeviceLanguage() {
        SeltatecAndroidApplication app = app();
        assertEquals("DE", app.currentLanguage.optString("Language"));

        // The lowercase "en" still selects the entry whose Language is "EN".
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("lvb_preferences_user_language", "en").commit();
        app.onCreate();
        assertEquals("EN", app.currentLanguage.optString("Language"));
    }

    @Test
    @Config(application = ConfiguredApplication.class)
    public void aSingleLanguageAlwaysWinsAndAMisnamedProviderStopsTheStart() throws Exception {
        SeltatecAndroidApplication app = app();
        String settings;
        // settings is still null here, so the real appsettings are read through the unchanged
        // resources.
        try (InputStream in = app.getResources().openRawResource(R.raw.appsettings)) {
            settings = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }

        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("lvb_preferences_user_language", "EN").commit();
        // (?s) lets .*? run across lines, and the lazy match stops at the first </dict>, so only
        // the dict holding Language EN is cut out. DE is then chosen even over the stored EN.
        ConfiguredApplication.settings = settings.replaceFirst("(?s)<dict>\\s*<key>Language</key>\\s*<string>EN</string>.*?</dict>", "");
        app.onCreate();
        assertEquals("DE", app.currentLanguage.optString("Language"));

        ConfiguredApplication.settings = settings.replace("de.seltatec.android.login.DefaultLoginProvider", "de.seltatec.android.login.LoginProviderDefault");
        // The null check after the failure shows that onCreate did not set the provider before
        // throwing.
        app.loginProvider = null; // as in a new process
        try {
            app.onCreate();
            fail("started without its login provider");
        } catch (RuntimeException expected) {
            assertTrue(app.loginProvider == null);
            // ExceptionUtils follows the cause chain, so the check holds however the start wraps
            // the missing-class failure.
            assertTrue(ExceptionUtils.getRootCause(expected) instanceof ClassNotFoundException);
        }

        // the store and basket providers too stop the start with their cause
        for (String provider : new String[] {"de.seltatec.android.store.DefaultStoreProvider", "de.seltatec.android.basket.BasketProviderInternal"}) {
            // Appending "Alt" turns each provider name into a class that cannot be found; both
            // fields are cleared in every round.
            ConfiguredApplication.settings = settings.replace(provider, provider + "Alt");
            app.storeProvider = null; // as in a new process
            app.basketProvider = null;
            try {
                app.onCreate();
                fail("started without " + provider);
            } catch (RuntimeException expected) {
                assertTrue(ExceptionUtils.getRootCause(expected) instanceof ClassNotFoundException);
            }
        }
    }
}
