/*
 * Gson model of the search service's JSON answer: a page of matching books, each with its text
 * passages, plus a flag telling whether more pages exist.
 */
package de.seltatec.android.core.search.books;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class BookSearchOnlineResult {
    /**
     * Gson builds these classes through their no-argument constructors, so an answer missing
     * results or textPassages keeps the empty lists and BookSearchOnline's loops run zero times.
     */
    @SerializedName("results")
    @Expose
    public List<BookSearchOnlineResultEntry> results = new ArrayList<BookSearchOnlineResultEntry>();

    @SerializedName("hasMoreResults")
    @Expose
    public boolean hasMoreResults;


    public static class BookSearchOnlineResultEntry {
        @SerializedName("customId")
        @Expose
        public String customId;

        @SerializedName("title")
        @Expose
        public String title;

        @SerializedName("validFrom")
        @Expose
        public Date validFrom;

        @SerializedName("image")
        @Expose
        public String image;

        @SerializedName("textPassages")
        @Expose
        public List<BookSearchOnlineResultTextPassage> textPassages = new ArrayList<BookSearchOnlineResultTextPassage>();
    }

    public static class BookSearchOnlineResultTextPassage {
        @SerializedName("pageIndex")
        @Expose
        public int pageIndex;

        @SerializedName("extract")
        @Expose
        public String extract;
    }
}
