/*
 * Hosts the thumbnail list with a switch that flips it between all pages and bookmarked pages
 * only. Thumbnail taps are forwarded as page numbers to a listener set by the host. Configuration
 * travels in a Bundle under fixed keys: newInstance writes them as arguments in pages mode,
 * onSaveInstanceState writes the current values, and onActivityCreated reads the saved state if
 * there is one and otherwise the arguments. onActivityCreated also builds the adapter, so it
 * relies on onCreate having fetched the application and on onViewCreated having found the views.
 */
package de.seltatec.android.view.reader.pdfreader.thumbnails;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import de.diefachwelt.kiosk.R;
import de.seltatec.android.SeltatecAndroidApplication;

import java.io.File;
import java.util.ArrayList;
import java.util.TreeSet;

public class ThumbnailsFragment extends Fragment implements ThumbnailsAdapter.PageThumbnailSelectionListener {

	private ListView listView;
	private ThumbnailsAdapter adapter;
	private Switch modeSwitch;
	private TextView switchLabel;
	
	private ThumbnailSelectionListener selectionListener;
	
	private String bookId;
	private String bookDir;
	private int pageCount;
	private String[] printPages;
	private SeltatecAndroidApplication app;
	private ArrayList<Integer> bookmarkedPages;
	private ThumbnailMode mode;
	
	public enum ThumbnailMode {
		PAGES, BOOKMARKS
	}
	
	public interface ThumbnailSelectionListener {
		void onThumbnailSelected(int pageNumber);
	}
	
	/**
	 * Always starts in pages mode. The mode is stored as the enum name so that valueOf can parse
	 * it back.
	 */
	public static ThumbnailsFragment newInstance(String bookId, int pageCount, String[] pagePrintNumbers, ArrayList<Integer> bookmarkedPageNumbers) {
		ThumbnailsFragment fragment = new ThumbnailsFragment();
		Bundle arguments = new Bundle();
		arguments.putString("BOOK_ID", bookId);
		arguments.putString("thumbnailMode", String.valueOf(ThumbnailMode.PAGES));
		arguments.putInt("numberOfPages", pageCount);
		arguments.putStringArray("pageNumbersPrint", pagePrintNumbers);
		arguments.putIntegerArrayList("pageNumbersWithBookmarks", bookmarkedPageNumbers);
		fragment.setArguments(arguments);
		return fragment;
	}

	/**
	 * Writes the list into the arguments too, so a later rebuild without saved state starts from
	 * these bookmarks. Before onActivityCreated the adapter is null and only the stored copies
	 * change.
	 */
	public void setBookmarkedPages(ArrayList<Integer> bookmarkPages) {
		this.bookmarkedPages = bookmarkPages;
		getArguments().putIntegerArrayList("pageNumbersWithBookmarks", bookmarkPages);
		if (this.adapter != null) {
			// The TreeSet sorts the pages and drops duplicates, so [5, 2, 5] becomes {2, 5} and
			// bookmark row 0 shows page 2.
			TreeSet<Integer> bookmarkSet = new TreeSet<Integer>();
			bookmarkSet.addAll(bookmarkPages);
			this.adapter.setSelectedPages(bookmarkSet);
		}
	}
	
	public void setSelectionListener(ThumbnailSelectionListener listener) {
		this.selectionListener = listener;
	}
	
	@Override
	public void onPageSelected(int pageNumber) {
		if (this.selectionListener != null) {
			this.selectionListener.onThumbnailSelected(pageNumber);
		}
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Bundle bundle = savedInstanceState;
		if (bundle != null) {
			bookId = savedInstanceState.getString("BOOK_ID");
			mode = ThumbnailMode.valueOf(savedInstanceState.getString("thumbnailMode"));
			pageCount = savedInstanceState.getInt("numberOfPages");
			printPages = savedInstanceState.getStringArray("pageNumbersPrint");
		} else {
			// no saved state, use the fragment arguments
			bundle = getArguments();
			bookId = bundle.getString("BOOK_ID");
			mode = ThumbnailMode.valueOf(bundle.getString("thumbnailMode"));
			pageCount = bundle.getInt("numberOfPages");
			printPages = bundle.getStringArray("pageNumbersPrint");
		}
		// Read from whichever bundle was chosen above, so saved bookmarks take precedence over the
		// arguments.
		bookmarkedPages = bundle.getIntegerArrayList("pageNumbersWithBookmarks");
		bookDir = app.booksPath + File.separator + bookId;
		// The switch is set before its listener is attached, so restoring bookmarks mode does not
		// fire the listener and flip mode back.
		modeSwitch.setChecked(mode == ThumbnailMode.BOOKMARKS);
		adapter = new ThumbnailsAdapter(getActivity(), pageCount, printPages, bookDir + "/thumbs", this.mode);
		listView.setAdapter(adapter);
		adapter.setSelectionListener(this);
		TreeSet<Integer> bookmarkSet = new TreeSet<Integer>();
		bookmarkSet.addAll(bookmarkedPages);
		adapter.setSelectedPages(bookmarkSet);
		
		
		this.switchLabel.setText(getResources().getText(R.string.lvb_reader_show_bookmarks));
		this.modeSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Flips the stored mode instead of reading isChecked. This stays in step with the
				// switch only because the initial check state was set before the listener was
				// attached.
				mode = mode == ThumbnailMode.PAGES ? ThumbnailMode.BOOKMARKS : ThumbnailMode.PAGES;
				adapter.setMode(mode);
			}
		});
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// onActivityCreated reads booksPath from this application object, relying on onCreate
		// running first.
		app = (SeltatecAndroidApplication) getActivity().getApplication();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.reader_menu_thumbnails, null);
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("BOOK_ID", bookId);
		// Uses the same keys as newInstance, so onActivityCreated can read either bundle the same
		// way.
		outState.putString("thumbnailMode", String.valueOf(mode));
		outState.putInt("numberOfPages", pageCount);
		outState.putStringArray("pageNumbersPrint", printPages);
		outState.putIntegerArrayList("pageNumbersWithBookmarks", bookmarkedPages);
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		listView = (ListView) view.findViewById(R.id.listview_reader_thumbnails);
		modeSwitch = (Switch) view.findViewById(R.id.switch_reader_menu_header);
		switchLabel = (TextView) view.findViewById(R.id.textview_reader_menu_header_switch);
	}
	
}
