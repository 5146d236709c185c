/*
 * Searches the text of downloaded books on the device. start loads the installed books, newest
 * first, resets the results and runs performSearch on a one-off background thread. Each
 * performSearch call covers the next page of pageSize books, opening each book's per-page PDF
 * files with Pdfium and collecting up to maxResults hits per book. Results, the cancelled flag and
 * the book cursor are fields shared between the worker thread and callers. Listener calls are
 * posted to the main thread through a handler that start creates, so start must run before any
 * later performSearch.
 */
package de.seltatec.android.core.search.books;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import com.shockwave.pdfium.PdfDocument;
import com.shockwave.pdfium.PdfiumCore;

import de.seltatec.android.SeltatecAndroidApplication;
import de.seltatec.android.core.search.Search;
import de.seltatec.android.core.search.SearchResultEntry;
import de.seltatec.android.core.search.SearchResultSection;
import de.seltatec.android.domain.book.Book;

import io.realm.Realm;
import io.realm.Sort;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.lang3.StringUtils;

public class BookSearchOffline extends Search {
    private static final SimpleDateFormat dateFormat = new SimpleDateFormat("dd. MMMM yyyy");
    private final Activity activity;

    private int pageCounter = 0;
    private int pageSize = 3;
    /**
     * Index in books of the next book to search; it carries over between pages and is reset only
     * by resetResults.
     */
    private int bookIndex = 0;
    private int pdfPageIndex = 0;
    /**
     * Cap on hits per book, not per search.
     */
    private int maxResults = 5;
    /**
     * Page being searched, copied from pageCounter; together with pageSize it fixes where the page
     * ends.
     */
    private int pageIndex = 0;
    private Handler handler;
    private PdfiumCore pdfiumCore;

    private class BookItem {
        public String id;
        public String coverUrl;
        public String title;
        public String dateText;

        public BookItem(String id, String coverUrl, String title, String dateText) {
            this.id = id;
            this.coverUrl = coverUrl;
            this.title = title;
            this.dateText = dateText;
        }
    }

    /**
     * Filled by loadBooks and read by index in performSearch.
     */
    private List<BookItem> books = new ArrayList<BookItem>();

    public BookSearchOffline(Activity a) {
        this.activity = a;
    }

    @Override
    public void setFilter(String filter) {
    }

    private void loadBooks() {
        books.clear();
        Realm realm = Realm.getDefaultInstance();

        // Only books whose installation state lies strictly between DOWNLOADED and DELETED are
        // searched, newest validFrom first; they are copied into BookItem so the worker thread
        // never touches this thread's Realm objects.
        for (Book book : realm.where(Book.class).greaterThan("installationState", Book.InstallationState.DOWNLOADED.getValue()).and().lessThan("installationState", Book.InstallationState.DELETED.getValue()).sort("validFrom", Sort.DESCENDING).findAll()) {
            BookItem bi = new BookItem(book.getId(), book.getCoverSmall(), book.getTitle(), dateFormat.format(book.getValidFrom()));
            books.add(bi);
        }
    }

    private void searchBook(BookItem bi) {
        // Page numbering restarts at 0 for each book.
        pdfPageIndex = 0;

        // One PdfiumCore is created lazily and reused for all later books and searches.
        if (pdfiumCore == null) {
            pdfiumCore = new PdfiumCore(activity);
        }

        SeltatecAndroidApplication seltatecAndroidApplication = (SeltatecAndroidApplication) activity.getApplication();
        String appPath = seltatecAndroidApplication.booksPath;
        String dir = appPath + File.separator + bi.id;

        int resultsCounter = 0;
        boolean moreResults = true;

        // Stops when the search is cancelled, when the next page file is missing, or once
        // maxResults hits have been collected for this book.
        while (!cancelled && moreResults && resultsCounter < maxResults) {
            // This local pageIndex is the 1-based number in the file name, e.g. seite_1.pdf for
            // pdfPageIndex 0; it hides the field of the same name.
            int pageIndex = pdfPageIndex + 1;
            String file = dir + File.separator + "downloads" + File.separator + "seite_" + pageIndex + ".pdf";

            if (new File(file).exists() == true) {
                PdfDocument doc = null;
                try {
                    ParcelFileDescriptor fd = ParcelFileDescriptor.open(new File(file), ParcelFileDescriptor.MODE_READ_ONLY);
                    doc = pdfiumCore.newDocument(fd);

                    // Each page file is a one-page document, so only page 0 is opened and
                    // searched.
                    pdfiumCore.openPage(doc, 0);
                    for (String r : pdfiumCore.searchPage(doc, 0, query, 600, 800)) {
                        // the text follows the first four comma-separated values of a result
                        String[] parts = StringUtils.split(r, ",");
                        String textPart = parts[0] + "," + parts[1] + "," + parts[2] + "," + parts[3];
                        String text = StringUtils.substringAfter(r, textPart + ",").trim().replaceAll("\\r\\n|\\r|\\n", " ");
                        text = StringUtils.normalizeSpace(text);

                        // The first hit of the whole search creates section 0, which lists one
                        // entry per book that has hits.
                        if (this.results.getSections().size() == 0) {
                            SearchResultSection newSection = new SearchResultSection();
                            newSection.setType(SearchResultSection.ResultSectionType.BOOKS);
                            newSection.setTitle("Neueste Ausgaben");
                            this.results.getSections().add(newSection);
                        }

                        SearchResultEntry entry = new SearchResultEntry();
                        entry.setTitle(text);
                        entry.setSubtitle(Integer.toString(pageIndex));
                        entry.setBookId(bi.id);

                        // A book's first hit adds its entry to section 0 and opens its own PDF
                        // section; only the section made while section 0 is alone gets a title,
                        // and later ones get null.
                        if (resultsCounter == 0) {
                            // add title for book
                            SearchResultEntry bookEntry = new SearchResultEntry();
                            bookEntry.setTitle(bi.title);
                            bookEntry.setSubtitle(bi.dateText);
                            bookEntry.setImageUrl(bi.coverUrl);
                            bookEntry.setBookId(bi.id);
                            this.results.getSections().get(0).getEntries().add(bookEntry);

                            // add new section for book contents
                            String sectionTitle = this.results.getSections().size() == 1 ? "Inhalte" : null;
                            SearchResultSection newSection2 = new SearchResultSection();
                            newSection2.setType(SearchResultSection.ResultSectionType.PDF);
                            newSection2.setTitle(sectionTitle);
                            newSection2.setBookTitle(bi.title);
                            this.results.getSections().add(newSection2);
                        }

                        // Hits go into the last section, which belongs to the current book because
                        // books are searched one after another.
                        this.results.getSections().get(this.results.getSections().size() - 1).getEntries().add(entry);

                        if (listener != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    listener.onResultsChanged();
                                }
                            });
                        }

                        ++resultsCounter;

                        // Leaves the hit loop; the while condition then ends this book as well.
                        if (resultsCounter == maxResults) {
                            break;
                        }
                    }
                } catch (Exception e) {
                    // A page that fails to open or search is logged and skipped; pdfPageIndex
                    // still advances below, so the next page is tried.
                    Log.e("READER", "error during search in pdf", e);
                } finally {
                    if (doc != null) {
                        pdfiumCore.closeDocument(doc);
                    }
                }
                pdfPageIndex++;
            } else {
                moreResults = false;
            }
        }
    }

    private void finishSearch() {
        // More results are assumed when the search got to this page's end index, books with no
        // hits included, e.g. the second page (pageIndex 1) with pageSize 3 ends at book 6.
        boolean moreResults = bookIndex == getPageEndIndex();
        // A cancelled search reports true. Otherwise 7 books with pageSize 3 give true after pages
        // 0 and 1 (index 3 and 6 match the page end) and false after page 2, where the index stops
        // at 7 instead of 9.
        this.hasMoreResults = cancelled ? true : moreResults && hasMoreBooks();
        this.searching = false;

        // Cancelling clears the results and query and rewinds paging, so the next search starts
        // from the first book.
        if (cancelled) {
            this.resetResults();
        }

        // kept for the posted runnable, which runs after the flag is reset here
        final boolean wasCancelled = cancelled;
        cancelled = false;

        if (listener != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onSearchFinished(wasCancelled);
                }
            });
        }
    }

    private int getPageEndIndex() {
        return (pageIndex+1) * pageSize;
    }

    private boolean hasMoreBooks() {
        return bookIndex < books.size();
    }

    private void resetResults() {
        this.query = "";
        this.results.getSections().clear();
        this.hasMoreResults = true;
        // Set to -1 so the next performSearch increments it to page 0.
        this.pageCounter = -1;
        this.bookIndex = 0;
    }

    @Override
    public void cancel() {
        this.cancelled = true;

        // While a search runs only the flag is set; the worker loops check it and finishSearch
        // clears the results. When no search is running the reset happens at once.
        if (!searching) {
            resetResults();
        }
    }

    @Override
    public void performSearch() {
        this.searching = true;
        this.cancelled = false;
        // Each call moves on to the next page, continuing from the carried-over bookIndex.
        this.pageCounter += 1;
        this.pageIndex = pageCounter;

        if (listener != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onSearchStarted();
                }
            });
        }

        // With pageSize 3, page 0 searches books 0 to 2 and page 1 searches books 3 to 5; fewer
        // are searched when the list runs out or the search is cancelled.
        while (!this.cancelled && bookIndex < getPageEndIndex() && hasMoreBooks()) {
            BookItem bi = books.get(bookIndex);
            // Set before the posted callback so that getCurrentTitle names the book now being
            // searched.
            this.currentTitle = bi.title;

            // notify listener about search on book
            if (listener != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onBookSearchStarted();
                    }
                });
            }

            // search in the book
            searchBook(bi);
            bookIndex++;
        }

        // notify listener about search finished
        this.finishSearch();
    }

    @Override
    public void start(String query, int initialPageSize) {
        this.pageSize = initialPageSize;
        // searching is set before the reset and the loading, so isSearching already reports true
        // when start returns.
        this.searching = true;
        this.resetResults();

        // Assigned after resetResults, which empties the query.
        this.query = query;
        // Books are read here on the calling thread, before the worker starts.
        this.loadBooks();

        // A new single-thread executor is made for every start and shut down once its search has
        // run; the handler brings listener calls back to the main thread.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        handler = new Handler(Looper.getMainLooper());

        executor.execute(new Runnable() {
            @Override
            public void run() {
                performSearch();
            }
        });
        executor.shutdown();
    }
}
