/*
 * Supplies the rows of a table of contents, where each item is a chapter paired with an integer
 * nesting depth and is shown as a title and a page label. getView reuses recycled rows through the
 * ViewHolder stored in the view tag, bolds top-level titles and indents deeper ones, and turns the
 * chapter's one-based target into an index into the optional printed page-number array.
 */
package de.seltatec.android.view.reader.pdfreader.chapters;

import android.app.Activity;
import android.graphics.Typeface;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import de.diefachwelt.kiosk.R;
import de.seltatec.android.core.utils.graphics.ImageUtils;
import de.seltatec.android.domain.book.BookChapter;

import java.util.List;

public class ChaptersAdapter extends BaseAdapter {

	private Activity activity;
	/**
	 * Each pair holds the chapter and its depth: depth 0 is drawn bold, and every level adds 10 dp
	 * of left padding.
	 */
	private List<Pair<BookChapter, Integer>> chapters;

	/**
	 * May be null or shorter than the book; getPageNumber then yields an empty label instead of
	 * failing.
	 */
	private String[] pageNumbers;

	public ChaptersAdapter(Activity activity, List<Pair<BookChapter, Integer>> chapters, final String[] pageNumbers) {
		this.activity = activity;
		this.chapters = chapters;

		this.pageNumbers = pageNumbers;
	}

	@Override
	public int getCount() {
		return chapters.size();
	}

	@Override
	public Pair<BookChapter, Integer> getItem(int position) {
		return chapters.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// A row is inflated only when none is recycled, and its holder is kept as the tag so
		// reused rows skip the findViewById lookups.
		if (convertView == null) {
			holder = new ViewHolder();

			convertView = activity.getLayoutInflater().inflate(R.layout.reader_chapters_list_item, null);

			holder.titleView = (TextView) convertView.findViewById(R.id.textview_reader_chapters_page_title);
			holder.pageView = (TextView) convertView.findViewById(R.id.textview_reader_chapters_page_number);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		Pair<BookChapter, Integer> chapter = chapters.get(position);

		BookChapter bookChapter = chapter.first;
		holder.titleView.setText(bookChapter.getTitle());
		holder.titleView.setTypeface(null, chapter.second == 0 ? Typeface.BOLD : Typeface.NORMAL);

		// padding
		int padding = ImageUtils.dpToPx(activity, chapter.second * 10);
		// For example, depth 2 gives 20 dp converted to pixels; the page label below gets the same
		// inset so both lines stay aligned.
		holder.titleView.setPadding(padding, 0, 0, 0);

		// The target is a one-based page number in text form, so "5" becomes index 4; a
		// non-numeric target makes parseInt throw NumberFormatException.
		int page = Integer.parseInt(bookChapter.getTarget()) - 1;
		String pageLabel = String.format(activity.getResources().getString(R.string.lvb_reader_toc_page),
				getPageNumber(page));
		holder.pageView.setText(pageLabel);
		holder.pageView.setPadding(padding, 0, 0, 0);

		convertView.requestLayout();

		return convertView;
	}

	/**
	 * Returns the printed label at the index when the array exists and the index is below its
	 * length, otherwise an empty string.
	 */
	private String getPageNumber(int position) {
		if (pageNumbers != null && position < pageNumbers.length)
			return pageNumbers[position];
		return "";
	}

	protected class ViewHolder {
		TextView titleView;
		TextView pageView;
	}

}
