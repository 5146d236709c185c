/*
 * Drives MainActivity under Robolectric against the stub server, which each test starts before
 * building the activity through setup(). The three tests share nothing else: each builds its own
 * controller and tears it down with pause, stop and destroy, in the order the lifecycle runs them.
 * The first checks the start screen and a tab switch, the second checks that a shown alert
 * survives recreation, and the third checks that a news refresh held back until its tab was left
 * finishes without an uncaught exception on any thread.
 */
package de.seltatec.android.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import de.diefachwelt.kiosk.R;
import de.seltatec.android.view.external.ExternalContentFragment;
import de.seltatec.android.view.news.NewsDashboardTest;
import de.seltatec.android.view.news.NewsFragment;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import stubserver.StubServer;

/**
 * The main screen shows the initial component and a tab per component; a tab switches to its
 * component.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void showsTheInitialComponentAndSwitchesWithItsTab() {
        StubServer.ensureStarted();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();

        // The start screen opens on the news component, and its name is also the title bar's text.
        assertTrue(activity.getCurrentComponentFragment() instanceof NewsFragment);
        assertEquals("News", ((TextView) activity.findViewById(R.id.textview_main_title)).getText().toString());
        LinearLayout tabs = activity.findViewById(R.id.layout_main_tabs);
        // Six tabs are built, and only the first one starts out selected.
        assertEquals(6, tabs.getChildCount());
        assertTrue(tabs.getChildAt(0).isSelected());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.button_main_language).getVisibility());

        // Tab index 5 carries component id 5, as the assertion below shows; the title changes to
        // that component's name and the selection moves off tab 0.
        tabs.getChildAt(5).performClick();

        assertTrue(activity.getCurrentComponentFragment() instanceof ExternalContentFragment);
        assertEquals(5, activity.getCurrentComponentFragment().appComponentId);
        assertEquals("Web", ((TextView) activity.findViewById(R.id.textview_main_title)).getText().toString());
        assertTrue(tabs.getChildAt(5).isSelected() && !tabs.getChildAt(0).isSelected());
        controller.pause().stop().destroy();
    }

    @Test
    public void anAlertShowsItsTextsAgainWhenTheScreenIsRecreated() {
        StubServer.ensureStarted();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        controller.get().showAlert("Titel", "Nicht verfügbar", "Abbrechen", "OK", null);
        // Idling the main looper commits the dialog fragment's transaction, so the alert exists in
        // the fragment manager before the activity is recreated.
        shadowOf(Looper.getMainLooper()).idle();

        // Recreation destroys and rebuilds the activity, and the fragment manager restores the
        // dialog under the tag "alertDialog". The texts checked below must therefore come back
        // from saved state rather than from the showAlert call.
        controller.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        View alert = ((DialogFragment) controller.get().getSupportFragmentManager().findFragmentByTag("alertDialog")).getView();
        assertEquals("Nicht verfügbar", ((TextView) alert.findViewById(R.id.textview_alert_message)).getText().toString());
        assertEquals("OK", ((TextView) alert.findViewById(R.id.button_alert_ok)).getText().toString());
        NewsDashboardTest.settle();
        controller.pause().stop().destroy();
    }

    @Test
    public void aNewsRefreshThatStartsAfterTheTabWasLeftRunsToItsEnd() throws Exception {
        StubServer.ensureStarted();
        // Uncaught exceptions arrive on worker threads, so the collecting list is safe to add to
        // from any thread.
        List<Throwable> failures = new CopyOnWriteArrayList<>();
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        // A failure on a background thread would not fail the test by itself, so the default
        // handler records it here and the finally block restores the previous one.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> failures.add(e));
        CountDownLatch held = new CountDownLatch(1);
        // SERIAL_EXECUTOR runs one task at a time. This blocker holds up every AsyncTask queued
        // behind it, including the news refresh the activity starts in setup().
        AsyncTask.SERIAL_EXECUTOR.execute(() -> { try { held.await(); } catch (InterruptedException e) { } });
        try {
            ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
            controller.get().selectComponent(1);                 // the news tab is left while its refresh waits
            shadowOf(Looper.getMainLooper()).idle();
            // Releasing the blocker lets the queued refresh run only now, after the news tab has
            // been left.
            held.countDown();
            NewsDashboardTest.settle();
            Thread.sleep(200);                                    // a failed task's thread reports after the next one started
            // Any exception a refresh thread threw while the tab was gone would show up here as a
            // list entry.
            assertEquals(List.of(), failures);
            controller.pause().stop().destroy();
        } finally {
            // This runs again in finally so the blocker ends even when setup throws; counting down
            // a latch already at zero has no effect.
            held.countDown();
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
    }
}
