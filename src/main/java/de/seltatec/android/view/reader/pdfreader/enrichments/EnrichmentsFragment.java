/*
 * Displays the listener's current hotspots or articles, chosen by the mode, and a switch whose
 * state goes to the matching visibility callback. Mode and visibility start from the arguments of
 * newInstance, or from the saved state after recreation. The list is built in onActivityCreated,
 * after onViewCreated has found the views. updateCurrentPage refreshes the list from the listener
 * once the adapter exists. Item clicks are passed on as hotspot or article selections according to
 * the item's own type.
 */
package de.seltatec.android.view.reader.pdfreader.enrichments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import de.diefachwelt.kiosk.R;
import de.seltatec.android.domain.book.hotspots.Hotspot;
import de.seltatec.android.domain.book.hotspots.HotspotArticle;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the hotspots or the articles of the pages on screen, with a switch that shows or hides
 * them on the pages.
 */
public class EnrichmentsFragment extends Fragment {

	/**
	 * Picks the list source, the switch label and which visibility callback fires.
	 */
	public enum EnrichmentsMode {
		HOTSPOTS, ARTICLES
	}

	public interface EnrichmentsSelectionListener {
		List<Hotspot> getCurrentHotspots();

		List<HotspotArticle> getCurrentArticles();

		void onHotspotSelected(Hotspot hotspot);

		void onArticleSelected(HotspotArticle article);

		void onHotspotsVisibilityChanged(boolean visible);

		void onArticlesVisibilityChanged(boolean visible);
	}

	private EnrichmentsMode mode;
	private EnrichmentsSelectionListener selectionListener;
	private EnrichmentsAdapter adapter;
	private ListView listView;
	private Switch visibilitySwitch;
	private TextView switchLabel;

	public static EnrichmentsFragment newInstance(EnrichmentsMode mode, String[] pageNumbersPrint, Boolean visible) {
		EnrichmentsFragment fragment = new EnrichmentsFragment();
		Bundle args = new Bundle();
		args.putString("enrichmentsMode", mode.name());
		args.putStringArray("pageNumbersPrint", pageNumbersPrint);
		// No value yet means the enrichments are shown.
		args.putBoolean("visible", visible == null || visible);
		fragment.setArguments(args);
		return fragment;
	}

	public void setSelectionListener(EnrichmentsSelectionListener listener) {
		this.selectionListener = listener;
	}

	/**
	 * Reloads the list from the pages now on screen.
	 */
	public void updateCurrentPage() {
		// The adapter exists only from onActivityCreated on, so earlier calls do nothing.
		if (adapter != null) {
			adapter.setHotspots(currentItems());
		}
	}

	/**
	 * Articles fit into this list because HotspotArticle is a Hotspot. Without a listener the list
	 * stays empty, and the empty view shows.
	 */
	private List<Hotspot> currentItems() {
		List<Hotspot> items = new ArrayList<>();
		if (selectionListener != null) {
			items.addAll(mode == EnrichmentsMode.ARTICLES ? selectionListener.getCurrentArticles() : selectionListener.getCurrentHotspots());
		}
		return items;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.reader_menu_enrichments, null);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		listView = (ListView) view.findViewById(R.id.listview_reader_enrichments);
		listView.setEmptyView(view.findViewById(R.id.textview_reader_enrichments_empty));
		visibilitySwitch = (Switch) view.findViewById(R.id.switch_reader_menu_header);
		switchLabel = (TextView) view.findViewById(R.id.textview_reader_menu_header_switch);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// A saved state wins over the arguments; both carry enrichmentsMode and visible under the
		// same keys.
		Bundle bundle = savedInstanceState != null ? savedInstanceState : getArguments();
		mode = EnrichmentsMode.valueOf(bundle.getString("enrichmentsMode"));

		// The page numbers are read from the arguments only, since onSaveInstanceState does not
		// store them.
		adapter = new EnrichmentsAdapter(getActivity(), currentItems(), getArguments().getStringArray("pageNumbersPrint"));
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (selectionListener == null) {
					return;
				}
				// Chosen by the item's runtime type, not by the mode.
				Hotspot hotspot = adapter.getItem(position);
				if (hotspot instanceof HotspotArticle) {
					selectionListener.onArticleSelected((HotspotArticle) hotspot);
				} else {
					selectionListener.onHotspotSelected(hotspot);
				}
			}
		});

		switchLabel.setText(mode == EnrichmentsMode.ARTICLES ? R.string.lvb_reader_show_articles : R.string.lvb_reader_show_hotspots);
		// A missing value counts as shown, as in newInstance.
		visibilitySwitch.setChecked(bundle.getBoolean("visible", true));
		visibilitySwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Kept in the arguments too, because the fallback in onSaveInstanceState reads
				// them when the switch is null.
				getArguments().putBoolean("visible", isChecked);
				if (selectionListener == null) {
					return;
				}
				if (mode == EnrichmentsMode.ARTICLES) {
					selectionListener.onArticlesVisibilityChanged(isChecked);
				} else {
					selectionListener.onHotspotsVisibilityChanged(isChecked);
				}
			}
		});
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// mode stays null until onActivityCreated, so a state saved earlier takes the name from
		// the arguments.
		outState.putString("enrichmentsMode", mode == null ? getArguments().getString("enrichmentsMode") : mode.name());
		// The switch is likewise null until onViewCreated; once it exists, its state holds the
		// user's latest choice.
		outState.putBoolean("visible", visibilitySwitch != null ? visibilitySwitch.isChecked() : getArguments().getBoolean("visible", true));
	}
}
