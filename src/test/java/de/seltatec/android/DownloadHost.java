package de.seltatec.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.net.Uri;
import android.util.Pair;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDownloadManager;

/**
 * The system's part of DownloadManager, which Robolectric's leaves out: each request not yet
 * finished is fetched (with its headers) into its destination, its row marked successful (or
 * failed on an HTTP error) and DOWNLOAD_COMPLETE broadcast with its id. Until the transfer knows
 * the total size it is reported as unknown (-1), as the system does.
 */
public final class DownloadHost {

    /**
     * Set in robolectric.properties: a new request's total size is unknown, and the query's cursor
     * reads its number columns as ints too (Robolectric's answers getInt for the status alone).
     */
    @Implements(DownloadManager.class)
    public static class ShadowSystemDownloadManager extends ShadowDownloadManager {
        @Implementation
        @Override
        protected long enqueue(DownloadManager.Request request) {
            // Reported as unknown (-1) until transferPending knows the real size.
            shadowOf(request).setTotalSize(-1);
            return super.enqueue(request);
        }

        @Implementation
        @Override
        protected Cursor query(DownloadManager.Query query) {
            return new CursorWrapper(super.query(query)) {
                @Override
                public int getInt(int column) {
                    // Only the status column keeps the int read; every other column is read
                    // through getLong and narrowed to int.
                    return column == getColumnIndex(DownloadManager.COLUMN_STATUS) ? super.getInt(column) : (int) getLong(column);
                }
            };
        }
    }

    /**
     * The system numbers downloads from 1, Robolectric's from 0, which is also the download id of
     * every book that was never downloaded.
     */
    public static void startIdsAtOne(Context context) {
        DownloadManager manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        // The first request takes id 0 and is removed at once, so the next real download gets id
        // 1.
        manager.remove(manager.enqueue(new DownloadManager.Request(Uri.parse("http://localhost/"))));
    }

    /**
     * Returns how many downloads were handled, or 0 when none was pending. The ids are collected
     * and the cursor closed before any row is changed.
     */
    public static int transferPending(Context context) throws Exception {
        DownloadManager manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        List<Long> pending = new ArrayList<>();
        try (Cursor cursor = manager.query(new DownloadManager.Query())) {
            while (cursor.moveToNext()) {
                int status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
                // A download counts as pending while it is neither successful nor failed.
                if (status != DownloadManager.STATUS_SUCCESSFUL && status != DownloadManager.STATUS_FAILED) {
                    pending.add(cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_ID)));
                }
            }
        }
        for (long id : pending) {
            ShadowDownloadManager.ShadowRequest request = shadowOf(shadowOf(manager).getRequest(id));
            HttpURLConnection connection = (HttpURLConnection) new URL(request.getUri().toString()).openConnection();
            for (Pair<String, String> header : request.getRequestHeaders()) {
                connection.setRequestProperty(header.first, header.second);
            }
            // Only 200 counts as success. Any other code, including other 2xx codes, marks the
            // download failed.
            if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                File target = new File(request.getDestination().getPath());
                // The destination folder may not exist yet, so it is created before copying.
                target.getParentFile().mkdirs();
                try (InputStream in = connection.getInputStream()) {
                    Files.copy(in, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
                }
                // Total size and bytes so far are both set to the file length, so progress reads
                // as complete.
                request.setTotalSize(target.length());
                request.setBytesSoFar(target.length());
                request.setStatus(DownloadManager.STATUS_SUCCESSFUL);
            } else {
                request.setStatus(DownloadManager.STATUS_FAILED);
            }
            connection.disconnect();
            // Sent for every handled id, success or failure, and limited to the app's own package.
            context.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                    .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id).setPackage(context.getPackageName()));
        }
        return pending.size();
    }
}
