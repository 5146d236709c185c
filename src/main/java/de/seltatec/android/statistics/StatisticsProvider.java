package de.seltatec.android.statistics;

import android.content.Context;

import de.seltatec.android.domain.book.Book;
import de.seltatec.android.domain.book.hotspots.Hotspot;

import java.net.URL;

/**
 * Logs screens, page views, hotspot taps and scans to a statistics service.
 */
public abstract class StatisticsProvider
{
    /**
     * Sets the service up with a Context. A subclass that needs no setup may leave it empty, as
     * DefaultStatisticsProvider does.
     */
    public abstract void initialize(Context context);

    public abstract void logHotspotSelect(Book book, int currentPage, Hotspot hotspot);

    public abstract void logPageView(Book book, int currentPage);

    public abstract void logScan(String qrContent);

    public abstract void logScreenView(String screen, URL url);
}
