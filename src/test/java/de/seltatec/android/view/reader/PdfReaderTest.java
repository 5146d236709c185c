package de.seltatec.android.view.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import androidx.viewpager.widget.ViewPager;

import de.diefachwelt.kiosk.R;
import de.seltatec.android.SeltatecAndroidApplication;
import de.seltatec.android.domain.book.Book;
import de.seltatec.android.view.reader.pdfreader.PdfReaderFragment;

import io.realm.Realm;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h1280dp-port")
public class PdfReaderTest {

    @Test
    public void opensDownloadedBookInPdfMode() throws Exception {
        ReaderBooks.download("fw-2024-05", "Die Fachwelt 05/2024");
        ActivityController<ReaderContainerActivity> controller = ReaderBooks.open("fw-2024-05", null, null);
        ReaderContainerActivity activity = controller.get();
        SeltatecAndroidApplication app = (SeltatecAndroidApplication) RuntimeEnvironment.getApplication();

        assertTrue(new File(app.booksPath, "fw-2024-05/downloads/seite_8.pdf").exists());
        assertFalse(new File(app.booksPath, "fw-2024-05.zip").exists());
        Book book = Realm.getDefaultInstance().where(Book.class).equalTo("id", "fw-2024-05").findFirst();
        assertEquals(Book.InstallationState.OPENED.getValue(), book.getInstallationState());
        assertEquals("PDF", book.getLastReaderMode());
        PdfReaderFragment fragment = (PdfReaderFragment) activity.getSupportFragmentManager().findFragmentByTag("readerfragment");
        assertNotNull(fragment);
        ViewPager pager = activity.findViewById(R.id.readerpager);
        assertEquals(8, pager.getAdapter().getCount());
        WebView page = (WebView) pager.findViewWithTag("page0");
        String html = shadowOf(page).getLastLoadDataWithBaseURL().data;
        System.out.println(html);
    }
}
