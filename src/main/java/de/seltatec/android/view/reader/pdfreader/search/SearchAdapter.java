/*
 * Feeds search hits to a list view, one row per hit. Hits are appended one at a time, and each row
 * shows the hit's page number and its excerpt. In the excerpt, every case-insensitive occurrence
 * of the current query is wrapped in red HTML font tags and the text is framed by ellipses. Rows
 * reuse recycled views through a ViewHolder tag.
 */
package de.seltatec.android.view.reader.pdfreader.search;

import android.app.Activity;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import de.diefachwelt.kiosk.R;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class SearchAdapter extends BaseAdapter {
	
	/**
	 * getResults hands out this list itself, so changes made through it skip notifyDataSetChanged
	 * and the list view is not refreshed.
	 */
	private List<SearchFragment.SearchResult> results = new ArrayList<SearchFragment.SearchResult>();
	private Activity activity;
	/**
	 * Read on each getView call, so a new query also changes the highlighting of rows that are
	 * rendered again later.
	 */
	private String query = "";
	
	public void addResult(SearchFragment.SearchResult result) {
		results.add(result);
		notifyDataSetChanged();
	}
	
	public void clearResults() {
		results.clear();
		notifyDataSetChanged();
	}
	
	public List<SearchFragment.SearchResult> getResults() {
		return results;
	}
	
	public void setQuery(String query) {
		this.query = query;
	}

	public SearchAdapter(Activity activity) {
		this.activity = activity;
	}

	@Override
	public int getCount() {
		return results.size();
	}

	@Override
	public Object getItem(int position) {
		return results.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The row position doubles as the id; ids are not kept stable when the list is cleared.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		View v = convertView;
		// A recycled row already carries its ViewHolder as a tag, so findViewById runs only for
		// freshly inflated rows.
		if (v == null) {
			v = activity.getLayoutInflater().inflate(R.layout.reader_search_list_item, null);

			holder = new ViewHolder();
			holder.excerpt = (TextView) v.findViewById(R.id.textview_reader_search_excerpt);
			holder.pageNumber = (TextView) v.findViewById(R.id.textview_reader_search_page_number);
			
			v.setTag(holder);

		} else {
			holder = (ViewHolder) v.getTag();
		}
		SearchFragment.SearchResult result = results.get(position);
		
		/**
		 * Anführungszeichen und das Zeichen U+FFFE werden aus dem Auszug entfernt,
		 * bevor er als HTML angezeigt wird.
		 */
		String excerpt = result.getExcerpt().replace("\"", "").replace("\ufffe", "");
		// replace the actual hit
		excerpt="... "+excerpt.replaceAll("(?i)("+Pattern.quote(query)+")", "<font color='red'>$1</font>");
		

		excerpt+=" ...";
		
		// Example: query "art" and excerpt "Start" become "... St<font color='red'>art</font>
		// ...". $1 keeps the hit's own casing, and Pattern.quote makes regex characters in the
		// query match literally.
		holder.excerpt.setText(Html.fromHtml(excerpt));
		// The page number is passed to the resource format as a string.
		holder.pageNumber.setText(String.format(activity.getResources().getString(R.string.lvb_reader_toc_page), Integer.toString(result.getPage())));
		v.requestLayout();
		return v;
	}
	
	protected class ViewHolder {
		TextView excerpt;
		TextView pageNumber;
	}

}
