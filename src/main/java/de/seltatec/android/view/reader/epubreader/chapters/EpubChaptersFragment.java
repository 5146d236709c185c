/*
 * Shows an EPUB's chapter tree as a flat, indented list and reports taps to a registered listener.
 * The chapter list arrives through newInstance's arguments and is written back in
 * onSaveInstanceState. onActivityCreated reads it from the saved state if there is one, else from
 * the arguments. It then flattens the list depth-first into (chapter, level) pairs for
 * EpubChaptersAdapter. onViewCreated binds the ListView before onActivityCreated uses it,
 * following the fragment lifecycle order.
 */
package de.seltatec.android.view.reader.epubreader.chapters;

import android.os.Bundle;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import de.diefachwelt.kiosk.R;

import java.util.ArrayList;
import java.util.List;

public class EpubChaptersFragment extends Fragment {

	private ListView listView;
	private EpubChaptersAdapter adapter;
	private ArrayList<EpubChapter> chapters;
	private EpubChapterSelectionListener selectionListener;

	// Depth-first: each chapter is followed by its sub-chapters, paired with its nesting level
	private void addFlattened(List<Pair<EpubChapter, Integer>> result,
			EpubChapter chapter, int level) {
		result.add(new Pair<EpubChapter, Integer>(chapter, level));

		for (EpubChapter sub : chapter.getChildren()) {
			addFlattened(result, sub, level + 1);
		}
	}

	/**
	 * Starts each top-level chapter at level 0; e.g. roots A (children A1, A2) and B yield A/0,
	 * A1/1, A2/1, B/0.
	 */
	private List<Pair<EpubChapter, Integer>> flattenChapters() {
		List<Pair<EpubChapter, Integer>> result = new ArrayList<Pair<EpubChapter, Integer>>();
		for (EpubChapter chapter : chapters) {
			addFlattened(result, chapter, 0);
		}
		return result;
	}

	public static EpubChaptersFragment newInstance(
			ArrayList<EpubChapter> chapters) {
		EpubChaptersFragment fragment = new EpubChaptersFragment();
		Bundle args = new Bundle();
		// The same key is read in onActivityCreated and written in onSaveInstanceState, so all
		// three must stay in step.
		args.putSerializable("epubChapters", chapters);
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * Can be set at any time; taps made while no listener is set are ignored.
	 */
	public void setSelectionListener(EpubChapterSelectionListener listener) {
		this.selectionListener = listener;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Bundle dataBundle = savedInstanceState != null ? savedInstanceState
				: getArguments();

		chapters = (ArrayList<EpubChapter>) dataBundle
				.getSerializable("epubChapters");

		adapter = new EpubChaptersAdapter(getActivity(), flattenChapters());
		listView.setAdapter(adapter);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The list position indexes the flattened list directly, so a tap on a nested
				// chapter reports that sub-chapter, not its parent.
				EpubChapter selected = adapter.getItem(position).first;
				if (selectionListener != null) {
					selectionListener.onChapterSelected(selected);
				}
			}
		});
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.epubreader_menu_chapters, null);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putSerializable("epubChapters", chapters);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		listView = (ListView) view
				.findViewById(R.id.listview_epubreader_chapters);
		// The empty view is shown in place of the list while the adapter has no rows.
		listView.setEmptyView(view
				.findViewById(R.id.listview_epubreader_chapters_empty));
	}

	public interface EpubChapterSelectionListener {
		public void onChapterSelected(EpubChapter chapter);
	}

}
