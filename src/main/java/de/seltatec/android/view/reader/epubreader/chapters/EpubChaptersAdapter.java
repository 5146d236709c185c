/*
 * Feeds a ListView with chapters already flattened into (chapter, level) pairs. Each row is drawn
 * as a title whose indent and weight come from the level. Rows are recycled through a ViewHolder
 * kept in the view's tag. The page-number field is always hidden.
 */
package de.seltatec.android.view.reader.epubreader.chapters;

import android.app.Activity;
import android.graphics.Typeface;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import de.diefachwelt.kiosk.R;
import de.seltatec.android.core.utils.graphics.ImageUtils;

import java.util.List;

public class EpubChaptersAdapter extends BaseAdapter {
	private Activity activity;
	/**
	 * Each pair's second value is the nesting level, starting at 0; the list is kept as passed in,
	 * not copied.
	 */
	private List<Pair<EpubChapter, Integer>> items;

	public EpubChaptersAdapter(Activity activity,
			List<Pair<EpubChapter, Integer>> items) {
		super();
		this.activity = activity;
		this.items = items;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Pair<EpubChapter, Integer> getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final ViewHolder holder;

		// A recycled row already carries its ViewHolder in the tag, so inflation and the
		// findViewById lookups only run for new rows.
		if (convertView == null) {
			convertView = activity.getLayoutInflater().inflate(
					R.layout.reader_chapters_list_item, null);

			holder = new ViewHolder();
			holder.title = (TextView) convertView
					.findViewById(R.id.textview_reader_chapters_page_title);
			holder.pageNumber = (TextView) convertView
					.findViewById(R.id.textview_reader_chapters_page_number);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		Pair<EpubChapter, Integer> item = items.get(position);
		EpubChapter chapter = item.first;
		holder.title.setText(chapter.getTitle());
		// Top-level entries (level 0) are bold and deeper ones normal; both branches set a style
		// because a recycled row may still carry the other one.
		holder.title.setTypeface(null,
				item.second == 0 ? Typeface.BOLD
						: Typeface.NORMAL);
		// Indent grows by 10 dp per level, e.g. level 2 gives 20 dp, which is converted to pixels
		// before it is used as left padding.
		int paddingDp = 10 * item.second;
		int paddingPx = ImageUtils.dpToPx(activity, paddingDp);
		holder.title.setPadding(paddingPx, 0, 0, 0);
		holder.pageNumber.setVisibility(View.GONE);

		convertView.requestLayout();

		return convertView;
	}

	protected class ViewHolder {
		TextView title;
		TextView pageNumber;
	}

}
