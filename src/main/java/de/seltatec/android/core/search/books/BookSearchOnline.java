/*
 * Searches books through a remote web service and fills the same result layout as the offline
 * search. start resets the state and calls performSearch, which asks for the next page through
 * Retrofit and Gson. The answer arrives asynchronously and is turned into a books section plus one
 * content section per book, after which finishSearch reports the end. pendingCall remembers the
 * newest request so that answers to older ones are ignored. Listener calls are made directly on
 * the thread Retrofit delivers callbacks on.
 */
package de.seltatec.android.core.search.books;

import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import de.seltatec.android.core.search.Search;
import de.seltatec.android.core.search.SearchResultEntry;
import de.seltatec.android.core.search.SearchResultSection;

import java.text.SimpleDateFormat;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class BookSearchOnline extends Search {
    private static final SimpleDateFormat dateFormat = new SimpleDateFormat("dd. MMMM yyyy");

    private final Context context;
    private final String searchUrl;
    /**
     * Page number sent to the service; resetResults sets -1, so the first request asks for page 0.
     */
    private int page = 0;
    private int pageSize = 3;
    /**
     * Newest request sent; both callbacks compare against it by identity.
     */
    private Call<BookSearchOnlineResult> pendingCall;

    public BookSearchOnline(Context c, String searchUrl) {
        this.context = c;
        this.searchUrl = searchUrl;
    }

    @Override
    public void setFilter(String filter) {
    }

    private void finishSearch() {
        this.searching = false;

        if (cancelled) {
            this.resetResults();
        }

        cancelled = false;

        if (listener != null) {
            // Always reports false, also after a cancel or an error, which show only as cleared
            // results.
            listener.onSearchFinished(false);
        }
    }

    private void resetResults() {
        this.query = "";
        this.results.getSections().clear();
        this.hasMoreResults = true;
        this.page = -1;
    }

    @Override
    public void cancel() {
        // Only sets the flag; the pending request keeps running and its results are cleared in
        // finishSearch, unless a new search replaces the request first.
        this.cancelled = true;
    }

    @Override
    public void performSearch() {
        this.searching = true;
        this.cancelled = false;
        this.page += 1;

        if (listener != null) {
            listener.onSearchStarted();
        }

        // validFrom arrives in the yyyyMMdd pattern; the Gson and Retrofit clients are rebuilt on
        // every call.
        Gson gson = new GsonBuilder().setDateFormat("yyyyMMdd").create();

        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(searchUrl)
                .addConverterFactory(GsonConverterFactory.create(gson))
                .build();

        BookSearchOnlineService service = retrofit.create(BookSearchOnlineService.class);
        // The app's package name fills the appId path segment.
        Call<BookSearchOnlineResult> call = service.searchEditions(context.getPackageName(), query, page, pageSize);
        pendingCall = call;

        call.enqueue(new Callback<BookSearchOnlineResult>() {
            @Override
            public void onResponse(Call<BookSearchOnlineResult> call, Response<BookSearchOnlineResult> response) {
                // the answer to a request that a newer search has replaced is dropped
                if (call != pendingCall) {
                    return;
                }

                if (response.isSuccessful()) {
                    BookSearchOnlineResult r = response.body();
                    // Taken from the service rather than derived from page sizes.
                    hasMoreResults = r.hasMoreResults;

                    for (BookSearchOnlineResult.BookSearchOnlineResultEntry entry : r.results) {
                        if (results.getSections().size() == 0) {
                            SearchResultSection newSection = new SearchResultSection();
                            newSection.setType(SearchResultSection.ResultSectionType.BOOKS);
                            newSection.setTitle("Neueste Ausgaben");
                            results.getSections().add(newSection);
                        }

                        // add title for book
                        SearchResultEntry bookEntry = new SearchResultEntry();
                        bookEntry.setTitle(entry.title);
                        bookEntry.setSubtitle(dateFormat.format(entry.validFrom));
                        bookEntry.setImageUrl(entry.image);
                        bookEntry.setBookId(entry.customId);
                        results.getSections().get(0).getEntries().add(bookEntry);

                        // add new section for book contents
                        String sectionTitle = results.getSections().size() == 1 ? "Inhalte" : null;
                        SearchResultSection newSection2 = new SearchResultSection();
                        newSection2.setType(SearchResultSection.ResultSectionType.PDF);
                        newSection2.setTitle(sectionTitle);
                        newSection2.setBookTitle(entry.title);
                        results.getSections().add(newSection2);

                        // add textpassages for section
                        for (BookSearchOnlineResult.BookSearchOnlineResultTextPassage tp : entry.textPassages) {
                            SearchResultEntry textPassageEntry = new SearchResultEntry();
                            textPassageEntry.setTitle(tp.extract);
                            // The service's pageIndex is 0-based, so 0 is shown as page 1.
                            textPassageEntry.setSubtitle(Integer.toString(tp.pageIndex + 1));
                            textPassageEntry.setBookId(entry.customId);
                            results.getSections().get(results.getSections().size() - 1).getEntries().add(textPassageEntry);
                        }
                    }

                    if (listener != null)
                        listener.onResultsChanged();
                } else {
                    Log.e("READER", "------> unknown error during search");
                    // Marking an unsuccessful response as cancelled makes finishSearch clear the
                    // results; network and parsing failures below are handled the same way.
                    cancelled = true;
                }

                finishSearch();
            }

            @Override
            public void onFailure(Call<BookSearchOnlineResult> call, Throwable t) {
                if (call != pendingCall) {
                    return;
                }

                Log.e("READER", "------> error during search" + t.getLocalizedMessage(), t);
                cancelled = true;
                finishSearch();
            }
        });
    }

    @Override
    public void start(String query, int initialPageSize) {
        // page is reset inside resetResults, and query is set after it because the reset empties
        // it.
        this.pageSize = initialPageSize;
        this.searching = true;
        this.resetResults();

        this.query = query;

        performSearch();
    }
}
