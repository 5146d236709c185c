/*
 * Reacts to the system's download-complete broadcast by reading the finished download's status. A
 * success is handed to DownloadCompletionTask. A failure resets the matching book to pending with
 * zero progress, removes the download and reports the failure to the library provider. Downloads
 * in any other state are left alone.
 */
package de.seltatec.android.core.download;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.util.Log;

import de.seltatec.android.SeltatecAndroidApplication;
import de.seltatec.android.domain.book.Book;

import io.realm.Realm;

public class DownloadReceiver extends BroadcastReceiver {
    private static final String logTag = DownloadReceiver.class.getName();

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        if (action.equals(DownloadManager.ACTION_DOWNLOAD_COMPLETE)) {
            // Only acts inside this application class; under another Application the broadcast is
            // ignored.
            if (context.getApplicationContext() instanceof SeltatecAndroidApplication == false) {
                return;
            }
            SeltatecAndroidApplication app = (SeltatecAndroidApplication) context.getApplicationContext();

            // A broadcast without the extra yields 0 as the id.
            long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0);
            DownloadManager downloadManager = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);

            DownloadManager.Query q = new DownloadManager.Query();
            q.setFilterById(downloadId);
            Cursor cursor = downloadManager.query(q);

            // An empty cursor, as for a download that has already been removed, skips both
            // branches.
            if (cursor.moveToFirst()) {
                int status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
                if (DownloadManager.STATUS_SUCCESSFUL == status) {
                    new DownloadCompletionTask(app, downloadId).execute();
                } else if (DownloadManager.STATUS_FAILED == status) {
                    Log.d(logTag, "download failed");

                    // update installation state of book to pending
                    Realm r = Realm.getDefaultInstance();
                    // Found through the int download id that DownloadProvider stored.
                    Book b = r.where(Book.class).equalTo("downloadId", (int) downloadId).findFirst();

                    if (b != null) {
                        r.beginTransaction();
                        b.setDownloadProgress(0);
                        b.setInstallationState(Book.InstallationState.DOWNLOADPENDING.getValue());
                        r.commitTransaction();
                    }
                    // read the id while the realm is still open
                    String bookId = b != null ? b.getId() : null;
                    r.close();
                    downloadManager.remove(downloadId);

                    // Only a matched book is reported, so this path never passes a null id to the
                    // library provider.
                    if (b != null) app.libraryProvider.onBookDownloadFailed(bookId);
                }
            }

            cursor.close();
        }
    }
}
