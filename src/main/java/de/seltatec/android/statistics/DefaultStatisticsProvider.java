/*
 * Each of the five StatisticsProvider methods has an empty body: initialize keeps no reference to
 * the context, and the log calls ignore the book, page, hotspot, scan content, screen name and URL
 * they receive.
 */
package de.seltatec.android.statistics;

import android.content.Context;

import de.seltatec.android.domain.book.Book;
import de.seltatec.android.domain.book.hotspots.Hotspot;

import java.net.URL;

/**
 * Used when no statistics service is configured: logs nothing.
 */
public class DefaultStatisticsProvider extends StatisticsProvider
{
    @Override
    public void initialize(Context context)
    {
    }

    @Override
    public void logHotspotSelect(Book book, int currentPage, Hotspot hotspot)
    {
    }

    @Override
    public void logPageView(Book book, int currentPage)
    {
    }

    @Override
    public void logScan(String qrContent)
    {
    }

    @Override
    public void logScreenView(String screen, URL url)
    {
    }
}
