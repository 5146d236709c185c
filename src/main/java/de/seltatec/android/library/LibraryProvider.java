package de.seltatec.android.library;

import de.seltatec.android.core.AppComponent;

/**
 * The shop / library component: it keeps the book catalogue in sync with the channel index.
 */
public class LibraryProvider extends AppComponent
{
    public enum Sorting
    {
        SORTING_DATE
    }

    private final Sorting sorting;

    public LibraryProvider(Sorting sorting)
    {
        this.sorting = sorting;
    }
}
