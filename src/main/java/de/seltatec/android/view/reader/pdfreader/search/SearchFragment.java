/*
 * Searches a downloaded book for a submitted query on a background AsyncTask and lists the hits.
 * Each page of the book is stored as its own one-page PDF. The book id, page size and page count
 * come from the fragment arguments or from saved state. onViewCreated must run first, because it
 * builds the adapter, views and book path that the task and the listeners use. Each page is opened
 * with Pdfium and searched, and every hit line is split into a rectangle and an excerpt. The hits
 * are published one by one to the adapter on the UI thread. Tapping a row hands its SearchResult
 * to the selection listener, and clearing the query tells the listener to reset.
 */
package de.seltatec.android.view.reader.pdfreader.search;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.shockwave.pdfium.PdfDocument;
import com.shockwave.pdfium.PdfiumCore;

import de.diefachwelt.kiosk.R;
import de.seltatec.android.SeltatecAndroidApplication;

import java.io.File;

import org.apache.commons.lang3.StringUtils;

public class SearchFragment extends Fragment {

	/**
	 * One hit: a 1-based page number, a rectangle made of the first four comma-separated values of
	 * the hit line, and the excerpt text.
	 */
	public class SearchResult {

		private String excerpt;
		private int page;
		private String rect;

		public String getRect() {
			return rect;
		}

		public String getExcerpt() {
			return excerpt;
		}

		public int getPage() {
			return page;
		}

		public SearchResult(int page, String rect, String excerpt) {
			this.page = page;
			this.rect = rect;
			this.excerpt = excerpt;
		}

	}

	/**
	 * params[0] is the query; each hit travels to the UI thread as a progress value.
	 */
	private class SearchTask extends AsyncTask<String, SearchResult, Void> {

		Activity activity;

		@Override
		protected Void doInBackground(String... params) {

			try {
				PdfiumCore core = new PdfiumCore(activity);

				// Cancellation is checked only between pages, so a cancelled task can still
				// publish hits from the page it is on; onProgressUpdate drops those.
				for (int i = 1; i <= pageCount && !isCancelled(); i++) {

					// Pfad zur Seite
					String path = bookPath + File.separator + "downloads"
							+ File.separator + "seite_" + (i) + ".pdf";
					// Laden der Seite
					File file = new File(path);
					// For page 3 this opens <bookPath>/downloads/seite_3.pdf. If the file is
					// missing, open throws and the catch ends the whole search, so later pages are
					// not searched.
					ParcelFileDescriptor descriptor = ParcelFileDescriptor.open(
							file, ParcelFileDescriptor.MODE_READ_ONLY);
					PdfDocument pdf = core.newDocument(descriptor);
					// Every page file holds a single page, so page index 0 is always the one
					// searched.
					core.openPage(pdf, 0);
					// Suchen nach query in Seite 0
					String result[] = core.searchPage(pdf, 0, params[0], bookWidth,
							bookHeight);

					for (String line : result) {
						// Example: "10,20,30,40,Some text, more" gives rect "10,20,30,40" and
						// excerpt "Some text, more". Only the first four tokens form the rect;
						// commas inside the text stay in the excerpt.
						String[] tokens = StringUtils.split(line, ",");
						String rect = tokens[0] + "," + tokens[1] + ","
								+ tokens[2] + "," + tokens[3];
						// Line breaks become spaces, and normalizeSpace then collapses runs of
						// whitespace and trims the ends.
						String excerpt = StringUtils.substringAfter(line, rect + ",").trim()
								.replaceAll("\\r\\n|\\r|\\n", " ");
						excerpt = StringUtils.normalizeSpace(excerpt);
						SearchResult res = new SearchResult(i, rect, excerpt);
						// The hit is delivered to onProgressUpdate on the UI thread.
						publishProgress(res);
					}
					// Each page document is closed before the next page's document is opened.
					core.closeDocument(pdf);

				}
			} catch (Exception e) {
				// Hits published before the failure stay in the list.
				Log.e("SELTATEC", "search failed: " + e.getMessage());
				e.printStackTrace();
			}

			return null;
		}

		public SearchTask(Activity activity) {
			this.activity = activity;
		}

		@Override
		protected void onPreExecute() {
			// Runs on the UI thread before the background work starts, so the previous query's
			// hits are gone before new ones arrive.
			adapter.clearResults();
		}

		@Override
		protected void onPostExecute(Void result) {
			// A cancelled task does not reach this; AsyncTask calls onCancelled instead, so only a
			// finished search updates the empty text.
			updateVisibility();
		}

		@Override
		protected void onProgressUpdate(SearchResult... result) {
			// A hit of a search that a newer one has replaced is dropped.
			if (isCancelled()) {
				return;
			}
			adapter.addResult(result[0]);
			updateVisibility();
		}

	}

	/**
	 * Null until onViewCreated runs.
	 */
	public SearchAdapter adapter;
	private String bookId;
	private String bookPath;
	private int bookWidth;
	private int bookHeight;
	private int pageCount;
	private SearchView searchView;
	private ListView listView;
	private TextView emptyView;
	private SearchTask searchTask;

	private SearchResultSelectionListener selectionListener;

	/**
	 * The bundle keys here must match those read in onViewCreated and written in
	 * onSaveInstanceState.
	 */
	public static SearchFragment newInstance(String bookId, int bookWidth, int bookHeight, int pageCount) {
		SearchFragment f = new SearchFragment();
		Bundle args = new Bundle();
		args.putString("BOOK_ID", bookId);
		args.putInt("BOOK_WIDTH", bookWidth);
		args.putInt("BOOK_HEIGHT", bookHeight);
		args.putInt("numberOfPages", pageCount);
		f.setArguments(args);
		return f;
	}

	/**
	 * The empty text is shown only when there are no results and the current query text is not
	 * empty; otherwise the list stays visible.
	 */
	private void updateVisibility() {
		final boolean emptyListVisible = adapter.getCount() == 0
				&& StringUtils.isNotEmpty(searchView.getQuery());
		listView.setVisibility(emptyListVisible ? View.GONE : View.VISIBLE);
		emptyView
				.setVisibility(emptyListVisible ? View.VISIBLE : View.GONE);
	}

	public void setSelectionListener(SearchResultSelectionListener selectionListener) {
		this.selectionListener = selectionListener;
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.reader_menu_search, null);
	}

	public void onViewCreated(View v, Bundle savedInstanceState) {

		super.onViewCreated(v, savedInstanceState);

		// Saved state wins over arguments. In the else branch the arguments bundle takes its
		// place, so the page count is read from whichever bundle was chosen.
		if (savedInstanceState != null) {
			bookId = savedInstanceState.getString("BOOK_ID");
			bookWidth = savedInstanceState.getInt("BOOK_WIDTH");
			bookHeight = savedInstanceState.getInt("BOOK_HEIGHT");
		} else {
			bookId = getArguments().getString("BOOK_ID");
			bookWidth = getArguments().getInt("BOOK_WIDTH");
			bookHeight = getArguments().getInt("BOOK_HEIGHT");
			savedInstanceState = getArguments();
		}
		pageCount = savedInstanceState.getInt("numberOfPages");
		SeltatecAndroidApplication lvbApp = (SeltatecAndroidApplication) getActivity()
				.getApplication();
		// Each page file sits under <booksPath>/<bookId>.
		bookPath = lvbApp.booksPath + File.separator + this.bookId;
		
		adapter = new SearchAdapter(getActivity());
		listView = (ListView) v.findViewById(R.id.listview_reader_search);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (selectionListener != null) {
					// Without a listener, taps on rows do nothing.
					SearchResult result = (SearchResult) adapter.getItem(position);
					selectionListener.onResultSelected(result);
				}
			}
		});
		searchView = (SearchView) v.findViewById(R.id.searchview_reader);
		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
			
			@Override
			public boolean onQueryTextSubmit(String query) {
				adapter.setQuery(query);
				// Each submit stops a running search before it starts the new one, so only the new
				// search publishes into the list.
				if (searchTask != null) {
					// cancel(false) does not interrupt the thread; the old loop stops at its next
					// page check.
					searchTask.cancel(false);
				}
				searchTask = new SearchTask(getActivity());
				searchTask.execute(query);
				// Returning false lets the SearchView also perform its default submit action.
				return false;
			}
			
			@Override
			public boolean onQueryTextChange(String newText) {
				// Only when the query text is empty and a listener is present are the results
				// cleared and the reader told to reset the search.
				if (selectionListener != null && StringUtils.isEmpty(newText)) {
					adapter.clearResults();
					updateVisibility();
					selectionListener.onSearchReset();
				}
				return false;
			}
		});
		emptyView = (TextView) v.findViewById(R.id.textview_reader_search_empty);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Written under the same keys as the arguments, so onViewCreated can read either bundle
		// the same way.
		outState.putString("BOOK_ID", bookId);
		outState.putInt("BOOK_WIDTH", bookWidth);
		outState.putInt("BOOK_HEIGHT", bookHeight);
		outState.putInt("numberOfPages", pageCount);
		super.onSaveInstanceState(outState);
	}
	
	/**
	 * 
	 * Schnittstelle zum Auswählen der gefundenen Suchergebnisse. Auf den implementierenden Klassen
	 * wird {@link #onResultSelected(SearchResult)} aufgerufen.
	 *
	 */
	public interface SearchResultSelectionListener {
		/**
		 * Wird aufgerufen, wenn ein Suchergebnis ausgewählt wird
		 * @param searchResult das ausgewählte Suchergebnis
		 */
		void onResultSelected(SearchResult searchResult);
		
		/**
		 * Wird aufgerufen, wenn die Suchanfrage geleert wird
		 */
		void onSearchReset();
	}

}
