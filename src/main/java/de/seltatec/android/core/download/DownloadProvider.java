/*
 * Starts a book download through the system DownloadManager and tracks its progress in Realm.
 * startDownload reads the Book by id and queues a request that saves the file in the app's
 * external Downloads directory, named after the book id plus the URL's extension. It records the
 * returned download id and an in-progress state on the book. A background thread then polls
 * DownloadManager for that id and writes the percentage to the book until the download succeeds,
 * fails or disappears. Completion is handled by DownloadReceiver and DownloadCompletionTask, which
 * find the book by the same stored id.
 */
package de.seltatec.android.core.download;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.database.Cursor;
import android.database.CursorIndexOutOfBoundsException;
import android.net.Uri;
import android.os.Environment;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import de.diefachwelt.kiosk.R;
import de.seltatec.android.SeltatecAndroidApplication;
import de.seltatec.android.domain.book.Book;
import de.seltatec.android.model.User;

import io.realm.Realm;

import org.json.JSONObject;

import org.apache.commons.lang3.StringUtils;

public class DownloadProvider {
    private static final String logTag = DownloadProvider.class.getName();
    protected final JSONObject parameters;

    public DownloadProvider(JSONObject parameters) {
        this.parameters = parameters;
    }

    /**
     * Does nothing when offline; otherwise expects a stored Book with this id, whose title and URL
     * are read directly.
     */
    public void startDownload(String bookId, User user, Activity activity) {
        final SeltatecAndroidApplication application = (SeltatecAndroidApplication) activity.getApplication();
        boolean isOnline = application.checkInternetConnection(activity);

        if (isOnline) {
            Realm realm = Realm.getDefaultInstance();
            Book b = realm.where(Book.class).equalTo("id", bookId).findFirst();

            // show toast for download explicitly
            application.showToast(String.format(application.getResources().getString(R.string.lvb_library_download_started), b.getTitle()), Toast.LENGTH_SHORT);

            // start download
            DownloadManager downloadManager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
            String downloadUrl = b.getDownloadUrl();
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(downloadUrl));

            if (application.authenticator != null) {
                // HTTP Basic credentials are the user name and password joined by a colon, then
                // Base64 without line breaks so the header value stays on one line.
                String userpassword = application.authenticator.getPasswordAuthentication().getUserName() + ":" + String.valueOf(application.authenticator.getPasswordAuthentication().getPassword());
                String encodedAuthorization = Base64.encodeToString(userpassword.getBytes(), Base64.NO_WRAP);
                request.addRequestHeader("Authorization", "Basic " + encodedAuthorization);
            }

            request.setTitle(b.getTitle());
            // The description carries the book id, while the system notification stays hidden.
            request.setDescription(b.getId());
            request.setVisibleInDownloadsUi(true);
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_HIDDEN);

            String bookUrl = b.getDownloadUrl();
            String fileName = StringUtils.substringAfterLast(bookUrl, "/");
            // A URL ending in /Issue.PDF gives the extension pdf and the file <id>.pdf; with no
            // dot in the last segment the extension is empty. DownloadCompletionTask rebuilds this
            // name to find the file.
            String extension = StringUtils.substringAfterLast(fileName.toLowerCase(), ".");

            request.setDestinationInExternalFilesDir(activity, Environment.DIRECTORY_DOWNLOADS, b.getId() + "." + extension);
            // The long id is narrowed to int here and in each downloadId lookup in Realm.
            int downloadId = (int) downloadManager.enqueue(request);

            // update book installation state
            realm.beginTransaction();
            // Committed before the polling thread starts, so that thread's own Realm instance
            // already sees the in-progress state.
            b.setInstallationState(Book.InstallationState.DOWNLOADINPROGRESS.getValue());
            b.setDownloadId(downloadId);
            realm.commitTransaction();
            realm.close();

            // update progress of the download in background
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // The thread opens its own Realm and re-reads the book by id, because Realm
                    // objects cannot cross threads and the caller's instance is already closed.
                    Realm bgRealm = Realm.getDefaultInstance();
                    Book book = bgRealm.where(Book.class).equalTo("id", bookId).findFirst();
                    int lastProgress = 0;
                    boolean running = true;

                    while (running) {
                        DownloadManager.Query q = new DownloadManager.Query();
                        q.setFilterById(downloadId);

                        Cursor cursor = downloadManager.query(q);
                        cursor.moveToFirst();

                        try {
                            // When the download has been removed the cursor has no row, so this
                            // first getInt throws CursorIndexOutOfBoundsException and the loop
                            // ends.
                            int bytesDownloaded = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                            int bytesTotal = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));

                            int status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
                            // Pending, running and paused downloads keep the loop polling.
                            if (status == DownloadManager.STATUS_SUCCESSFUL || status == DownloadManager.STATUS_FAILED)
                                running = false;
                            if (status == DownloadManager.STATUS_FAILED) {
                                Log.d(logTag, "download failed, reason: " + cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_REASON)));
                            }
                            // Percent from bytes; the long multiply keeps bytes*100 from
                            // overflowing int, e.g. 3,000,000 of 12,000,000 bytes gives 25. While
                            // the total is still unknown (-1) or zero the progress counts as 0.
                            int currentDownloadProgress = bytesTotal > 0 ? Math.round((bytesDownloaded * 100L) / bytesTotal) : 0;

                            // Progress is written only in steps of at least 5 points over
                            // lastProgress, which takes the book's stored value as it was before
                            // this write.
                            if (currentDownloadProgress - lastProgress >= 5) {
                                lastProgress = book.getDownloadProgress();
                                bgRealm.beginTransaction();
                                book.setDownloadProgress(currentDownloadProgress);
                                bgRealm.commitTransaction();
                            }
                        } catch (CursorIndexOutOfBoundsException e) {
                            Log.d(logTag, "download error: " + e.getMessage());
                            running = false;
                        }
                        cursor.close();
                    }
                    bgRealm.close();
                }
            }).start();
        }
    }
}
