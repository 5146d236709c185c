/*
 * Callbacks a Search uses to report start, per-book progress, new results and the end.
 */
package de.seltatec.android.core.search;

public interface SearchListener {
    void onSearchStarted();

    void onSearchFinished(boolean cancelled);

    void onBookSearchStarted();

    void onResultsChanged();
}
