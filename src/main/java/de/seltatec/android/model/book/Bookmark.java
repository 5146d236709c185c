package de.seltatec.android.model.book;

/**
 * Element type of a list the legacy Seltatec book keeps; the list is never filled.
 */
public class Bookmark {
}
