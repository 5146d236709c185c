package de.seltatec.android.view.reader.pdfreader.chapters;

import android.os.Bundle;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import de.diefachwelt.kiosk.R;
import de.seltatec.android.domain.book.Book;
import de.seltatec.android.domain.book.BookChapter;

import io.realm.Realm;

/**
 * Shows the chapter list of a stored book and reports the chosen chapter's target page to the
 * listener.
 */
public class ChaptersFragment extends Fragment {

	// Static factory methods for instances of the ChaptersFragment.
	public static ChaptersFragment newInstance(String bookId, String[] pageNumbers) {
		ChaptersFragment f = new ChaptersFragment();

		// Pass the book id on to the Fragment.
		Bundle bundle = new Bundle();
		bundle.putString("BOOK_ID", bookId);

		// Put all Page Numbers on the bundle
		bundle.putStringArray("pageNumbersPrint",pageNumbers);

		f.setArguments(bundle);

		return f;
	}

	// Listener for chapter selections.
	public interface ChapterSelectionListener {
    void onChapterSelected(int targetPage);
	}

	// Listener instance
	private ChapterSelectionListener listener;

	// Adapter instance.
	private ChaptersAdapter adapter;

	// Database instance.
	private Realm realm;

	// Selected book.
	private Book book;

	private String bookId;

	// Chapter list.
	private ListView listView;

	public ChaptersFragment() {
	}

	public void setChapterSelectionListener(ChapterSelectionListener listener) {
		this.listener = listener;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		bookId = getArguments().getString("BOOK_ID");
		// Runs after onCreate has opened realm and after onViewCreated has found listView, so both
		// are ready here; a missing book throws below.
		book = realm.where(Book.class).equalTo("id", bookId).findFirst();

		String[] pageNumbers = getArguments().getStringArray("pageNumbersPrint");

		// Set listview adapter.
		adapter = new ChaptersAdapter(getActivity(), book.getVolumes().get(0).getSections().get(0).chapterList(true),pageNumbers);
		listView.setAdapter(adapter);

		// When selecting a entry on the chapters list...
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
				Pair<BookChapter, Integer> chapter = adapter.getItem(position);

				// Forward the target page of the chapter.
				if (listener != null)
					listener.onChapterSelected(Integer.parseInt(chapter.first.getTarget()));
			}
		});
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Opened here and closed in onDestroy, so queries are valid for the fragment's whole life.
		realm = Realm.getDefaultInstance();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.reader_menu_chapters, null);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		realm.close();
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// ListView and EmptyMessageView.
		listView = (ListView) view.findViewById(R.id.listview_reader_chapters);
		listView.setEmptyView(view.findViewById(R.id.listview_reader_chapters_empty));
	}
}
