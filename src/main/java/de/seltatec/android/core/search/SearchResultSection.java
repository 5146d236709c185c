package de.seltatec.android.core.search;

import java.util.ArrayList;
import java.util.List;

/**
 * One section of a SearchResult: a list of books (or products), or the hits inside one book's PDF
 * pages; the title may be null for sections that follow one with the same heading.
 */
public class SearchResultSection {

    public enum ResultSectionType {
        BOOKS, PDF
    }

    private ResultSectionType type;
    /**
     * Null when the previous section has the same heading.
     */
    private String title;
    /**
     * For PDF sections, this is the book whose pages hold the hits.
     */
    private String bookTitle;
    /**
     * Final and handed out directly: entries are added through getEntries.
     */
    private final List<SearchResultEntry> entries = new ArrayList<SearchResultEntry>();

    public ResultSectionType getType() {
        return type;
    }

    public void setType(ResultSectionType type) {
        this.type = type;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getBookTitle() {
        return bookTitle;
    }

    public void setBookTitle(String bookTitle) {
        this.bookTitle = bookTitle;
    }

    public List<SearchResultEntry> getEntries() {
        return entries;
    }
}
