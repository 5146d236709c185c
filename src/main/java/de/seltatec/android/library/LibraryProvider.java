package de.seltatec.android.library;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import de.seltatec.android.core.AppComponent;
import de.seltatec.android.core.xml.ChannelIndexParser;

/**
 * The shop / library component: it keeps the book catalogue in sync with the channel index
 * (Parameters key "ChannelIndexUrl"). A sync runs on its own thread; observers are told on the
 * main thread when it ended and when a download finished or failed.
 */
public class LibraryProvider extends AppComponent
{
    public enum Sorting
    {
        SORTING_DATE
    }

    /**
     * A refresh that is not forced syncs only when the last sync started longer ago than this.
     */
    private static final long	REFRESH_INTERVAL = 30 * 60 * 1000;

    private final Sorting		sorting;
    private final Handler		handler = new Handler(Looper.getMainLooper());
    private boolean				initialized = false;
    private boolean				online = true;
    private boolean				syncing = false;
    private long				lastRefresh = 0;

    public LibraryProvider(Sorting sorting)
    {
        this.sorting = sorting;
    }

    public boolean isInitialized()
    {
        return initialized;
    }

    /**
     * The first sync after the start.
     */
    public void initialize()
    {
        initialized = true;
        refresh(true);
    }

    public void refresh(boolean force)
    {
        // While a sync runs, while offline, or within 30 minutes of the last start, the request is
        // dropped, not queued. force overrides only the time check.
        if(syncing || !online || (!force && System.currentTimeMillis() - lastRefresh < REFRESH_INTERVAL))
        {
            return;
        }

        final String url = getParameters().optString("ChannelIndexUrl", null);

        // Without this parameter nothing syncs, and syncing and lastRefresh stay unchanged.
        if(url == null)
        {
            return;
        }

        syncing = true;
        // Taken before the thread starts, so the interval counts from the start of a sync, failed
        // ones included.
        lastRefresh = System.currentTimeMillis();

        new Thread(new Runnable() {
            @Override
            public void run() {
                try
                {
                    new ChannelIndexParser(application, application.authenticator).parseChannelIndex(url);
                }
                catch(Exception exception)
                {
                    Log.e("READERAPP", "could not sync the channel index: " + Log.getStackTraceString(exception));
                }
                // Observers get null data after every sync, whether it failed or not. Book ids as
                // data mark download events instead.
                notifyOnMainThread(null);
            }
        }).start();
    }

    /**
     * Offline no sync starts; coming online syncs unless the last sync is recent, whether or not
     * the shop has been opened.
     */
    public void setOnline(boolean online)
    {
        this.online = online;

        if(online)
        {
            refresh(false);
        }
    }

    public void onBookDownloaded(String bookId)
    {
        // java.util.Observable notifies nobody unless setChanged was called first.
        setChanged();
        notifyObservers(bookId);
    }

    public void onBookDownloadFailed(String bookId)
    {
        // Failure sends the same data as success, so observers cannot tell the two apart from this
        // notification.
        setChanged();
        notifyObservers(bookId);
    }

    private void notifyOnMainThread(final Object data)
    {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // syncing is cleared on the main thread before observers run, so an observer may
                // start the next refresh.
                syncing = false;
                setChanged();
                notifyObservers(data);
            }
        });
    }
}
