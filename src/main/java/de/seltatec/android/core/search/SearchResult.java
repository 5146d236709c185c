package de.seltatec.android.core.search;

import java.util.ArrayList;
import java.util.List;

/**
 * The result of a Search: its sections in display order, filled page by page.
 */
public class SearchResult {
    /**
     * Final and handed out directly: sections are added to the returned list itself.
     */
    private final List<SearchResultSection> sections = new ArrayList<SearchResultSection>();

    public List<SearchResultSection> getSections() {
        return sections;
    }
}
