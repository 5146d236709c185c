package de.seltatec.android.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.diefachwelt.kiosk.R;
import de.seltatec.android.view.external.ExternalContentFragment;
import de.seltatec.android.view.news.NewsFragment;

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

        assertTrue(activity.getCurrentComponentFragment() instanceof NewsFragment);
        assertEquals("News", ((TextView) activity.findViewById(R.id.textview_main_title)).getText().toString());
        LinearLayout tabs = activity.findViewById(R.id.layout_main_tabs);
        assertEquals(6, tabs.getChildCount());
        assertTrue(tabs.getChildAt(0).isSelected());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.button_main_language).getVisibility());

        tabs.getChildAt(5).performClick();

        assertTrue(activity.getCurrentComponentFragment() instanceof ExternalContentFragment);
        assertEquals(5, activity.getCurrentComponentFragment().appComponentId);
        assertEquals("Web", ((TextView) activity.findViewById(R.id.textview_main_title)).getText().toString());
        assertTrue(tabs.getChildAt(5).isSelected() && !tabs.getChildAt(0).isSelected());
        controller.pause().stop().destroy();
    }
}
