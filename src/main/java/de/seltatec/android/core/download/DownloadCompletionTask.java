/*
 * Finishes a successful download off the main thread. It finds the Book whose stored downloadId
 * matches, moves the file that DownloadProvider wrote into the books directory, and marks the book
 * downloaded in Realm. Back on the main thread, it drops the entry from DownloadManager and tells
 * the library provider which book arrived. DownloadReceiver creates and runs it for each
 * successful download.
 */
package de.seltatec.android.core.download;

import android.app.DownloadManager;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;

import de.seltatec.android.SeltatecAndroidApplication;
import de.seltatec.android.core.utils.io.FileUtils;
import de.seltatec.android.domain.book.Book;

import io.realm.Realm;

import java.io.File;

import org.apache.commons.lang3.StringUtils;

public class DownloadCompletionTask extends AsyncTask<Void, Void, Void> {
    private SeltatecAndroidApplication application;
    private long downloadId;
    private Book book;
    /**
     * Kept as a plain String because onPostExecute runs after the realm is closed; it stays null
     * when no book matches, and that null is still passed on.
     */
    private String bookId;

    public DownloadCompletionTask(SeltatecAndroidApplication app, long downloadId) {
        this.application = app;
        this.downloadId = downloadId;
    }

    @Override
    protected Void doInBackground(Void... voids) {
        Realm realm = Realm.getDefaultInstance();

        try {
            // DownloadProvider stores the download id as an int, so the lookup narrows it the same
            // way.
            book = realm.where(Book.class).equalTo("downloadId", (int) downloadId).findFirst();

            if (book != null) {
                bookId = book.getId();

                // move download file to book path
                String bookUrl = book.getDownloadUrl();
                String fileName = StringUtils.substringAfterLast(bookUrl, "/");
                String extension = StringUtils.substringAfterLast(fileName.toLowerCase(), ".");
                // Both names follow DownloadProvider's rule, the book id plus the lowercased
                // extension of the URL's last segment, so the two must change together.
                File toFile = new File(application.booksPath, book.getId() + "." + extension);
                File fromFile = new File(application.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), bookId + "." + extension);

                // If the source file is missing nothing is moved, but the book is still marked
                // downloaded below.
                if (fromFile.exists()) {
                    if (toFile.exists()) toFile.delete();

                    Log.d("READER", "moving: " + fromFile.getAbsolutePath() + " to: " + toFile.getAbsolutePath());
                    FileUtils.moveFile(fromFile, toFile);
                }

                // set installation state of book to downloaded
                realm.executeTransaction(new Realm.Transaction() {
                    @Override
                    public void execute(Realm realm) {
                        book.setDownloadProgress(100);
                        book.setInstallationState(Book.InstallationState.DOWNLOADED.getValue());
                        book.setOnWishList(false);
                        book.setVersion(book.getLatestVersion());
                    }
                });
            }
        } catch (Exception e) {
            // Any failure, a failed move included, lands here before the transaction runs, so the
            // book keeps its in-progress state.
            Log.e("READER", "could not move downloaded file to book directory");
            e.printStackTrace();
        } finally {
            realm.close();
        }

        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        DownloadManager dm = (DownloadManager) application.getSystemService(Context.DOWNLOAD_SERVICE);
        // Runs on the main thread after doInBackground; remove clears the DownloadManager entry
        // once the file has been moved away.
        dm.remove(downloadId);
        application.libraryProvider.onBookDownloaded(bookId);
    }
}
