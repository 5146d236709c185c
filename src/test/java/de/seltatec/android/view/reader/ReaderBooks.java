package de.seltatec.android.view.reader;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import de.seltatec.android.SeltatecAndroidApplication;
import de.seltatec.android.domain.book.Book;

import io.realm.Realm;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Base64;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import stubserver.StubServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Puts a sample book in place the way the download does (the package from the local server into
 * booksPath/&lt;id&gt;.zip, the Book stored as DOWNLOADED) and opens the reader on it; used by the
 * reader tests and by the launcher (-Dkiosk.reader=&lt;id&gt;).
 */
public final class ReaderBooks {

    private ReaderBooks() {
    }

    /**
     * Calling this again for the same id replaces both the package (REPLACE_EXISTING) and the Book
     * (copyToRealmOrUpdate).
     */
    public static void download(String bookId, String title) throws Exception {
        SeltatecAndroidApplication app = (SeltatecAndroidApplication) RuntimeEnvironment.getApplication();
        String url = "http://127.0.0.1:" + StubServer.DEFAULT_PORT + "/books/" + bookId + ".zip";
        try {
            fetch(url, new File(app.booksPath, bookId + ".zip"));
        } catch (java.net.ConnectException e) {
            // the server found on the port belonged to another process that has ended: start our own
            StubServer.ensureStarted().stop();
            // This is retried only once, and a second failure reaches the caller.
            fetch(url, new File(app.booksPath, bookId + ".zip"));
        }
        // The Book is stored only once the package is on disk, so a failed fetch leaves no
        // DOWNLOADED record.
        Realm realm = Realm.getDefaultInstance();
        realm.executeTransaction(r -> {
            Book book = new Book();
            book.setId(bookId);
            book.setTitle(title);
            book.setDownloadUrl(url);
            book.setInstallationState(Book.InstallationState.DOWNLOADED.getValue());
            r.copyToRealmOrUpdate(book);
        });
        realm.close();
    }

    private static void fetch(String url, File target) throws Exception {
        StubServer.ensureStarted();
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // Basic authentication, built the same way as in ShopTest.install.
        connection.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString("kiosk:kiosk-lesen".getBytes("UTF-8")));
        try (InputStream in = connection.getInputStream()) {
            Files.copy(in, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /** Starts the reader on the book and lets the unpacking and the posted page set-up run. */
    public static ActivityController<ReaderContainerActivity> open(String bookId, String preferredMode, String initialTarget) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ReaderContainerActivity.class)
                .putExtra("BOOK_ID", bookId);
        if (preferredMode != null) intent.putExtra("preferredReaderMode", preferredMode);
        if (initialTarget != null) intent.putExtra("initialTarget", initialTarget);
        ActivityController<ReaderContainerActivity> controller = Robolectric.buildActivity(ReaderContainerActivity.class, intent).setup();
        settle();
        return controller;
    }

    /** Runs the main looper until the background tasks (unzip, search) have finished. */
    public static void settle() throws InterruptedException {
        // This runs a fixed 40 rounds with 10 ms pauses, about 400 ms in all, and nothing checks
        // that the tasks are done.
        for (int i = 0; i < 40; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            // idle runs only the tasks already due, while this also runs the delayed ones.
            ShadowLooper.runUiThreadTasksIncludingDelayedTasks();
            Thread.sleep(10);
        }
    }
}
