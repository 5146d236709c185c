/*
 * Plain in-memory page for the reader: an index, a printed label, and three hotspot lists that
 * stay empty until the page content is loaded, with a flag recording whether that has happened.
 */
package de.seltatec.android.domain.book;

import de.seltatec.android.domain.book.hotspots.Hotspot;
import de.seltatec.android.domain.book.hotspots.HotspotArticle;
import de.seltatec.android.domain.book.hotspots.HotspotSearchHighlight;

import java.util.ArrayList;
import java.util.List;

/**
 * One page of a book as book.xml (or its page_N.xml) describes it; not stored in Realm. The content
 * (hotspots, article areas) is filled when the page XML has been read.
 */
public class BookPage {

    private int pageIndex;
    private String pageNumberPrint;
    /**
     * Starts false; a caller sets it once the page XML has been read.
     */
    private boolean contentInitialized;
    private List<Hotspot> hotspots = new ArrayList<>();
    private List<HotspotArticle> hotspotsArticles = new ArrayList<>();
    /**
     * Final with no setter, unlike the two lists above, so callers change it in place and a
     * reference taken earlier stays current.
     */
    private final List<HotspotSearchHighlight> hotspotsSearchHighlights = new ArrayList<>();

    public int getPageIndex() {
        return pageIndex;
    }

    public void setPageIndex(final int pageIndex) {
        this.pageIndex = pageIndex;
    }

    public void setPageNumberPrint(final String pageNumberPrint) {
        this.pageNumberPrint = pageNumberPrint;
    }

    public boolean isContentInitialized() {
        return contentInitialized;
    }

    public void setContentInitialized(final boolean contentInitialized) {
        this.contentInitialized = contentInitialized;
    }

    public List<Hotspot> getHotspots() {
        return hotspots;
    }

    /**
     * Replaces the list, so a list obtained earlier through getHotspots no longer reflects the
     * page.
     */
    public void setHotspots(final List<Hotspot> hotspots) {
        this.hotspots = hotspots;
    }

    public List<HotspotArticle> getHotspotsArticles() {
        return hotspotsArticles;
    }

    public void setHotspotsArticles(final List<HotspotArticle> hotspotsArticles) {
        this.hotspotsArticles = hotspotsArticles;
    }

    public List<HotspotSearchHighlight> getHotspotsSearchHighlights() {
        return hotspotsSearchHighlights;
    }
}
