/*
 * Holds the state shared by the offline and online book searches: the query, the running,
 * cancelled and more-results flags, the collected results and the title being searched. Starting,
 * paging and cancelling are left to subclasses. Callers register a listener to receive progress.
 */
package de.seltatec.android.core.search;

public abstract class Search {
    protected String query = "";
    protected boolean searching;
    protected boolean hasMoreResults;
    protected boolean cancelled;

    protected SearchResult results = new SearchResult();
    protected String currentTitle = null;

    public String getCurrentTitle() {
        return currentTitle;
    }

    public SearchResult getResults() {
        return results;
    }

    public String getQuery() {
        return query;
    }

    public boolean getHasMoreResults() {
        return hasMoreResults;
    }

    public boolean isSearching() {
        return searching;
    }

    public abstract void setFilter(String filter);

    public abstract void start(String query, int initialPageSize);

    public abstract void performSearch();

    public abstract void cancel();

    protected SearchListener listener;

    public void setListener(SearchListener listener) {
        this.listener = listener;
    }
}
