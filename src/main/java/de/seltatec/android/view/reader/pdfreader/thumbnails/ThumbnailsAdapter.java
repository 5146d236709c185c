/*
 * Feeds a ListView of page thumbnails that either pairs pages into two-page rows or lists one
 * bookmarked page per row, depending on the mode. getView maps a row to zero-based left and right
 * page indexes, labels the row with the print page numbers and marks bookmarked pages. It then
 * loads each thumbnail file with Glide and resizes the image view to the bitmap's proportions.
 * Taps are passed on to the selection listener as 1-based page numbers. setMode and
 * setSelectedPages replace state and call notifyDataSetChanged, so the list redraws with the new
 * layout or bookmarks.
 */
package de.seltatec.android.view.reader.pdfreader.thumbnails;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import de.diefachwelt.kiosk.R;
import de.seltatec.android.GlideApp;
import de.seltatec.android.core.utils.graphics.IconDrawable;
import de.seltatec.android.view.reader.pdfreader.thumbnails.ThumbnailsFragment.ThumbnailMode;

import java.util.Date;
import java.util.TreeSet;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.signature.ObjectKey;

import org.apache.commons.lang3.StringUtils;

public class ThumbnailsAdapter extends BaseAdapter {
	
	/**
	 * Caches the row's child views in the row's tag, so recycled rows skip the findViewById
	 * lookups.
	 */
	protected class ViewHolder {
		ImageView leftThumb;
		ImageView rightThumb;
		ImageView leftBookmark;
		ImageView rightBookmark;
		TextView pageNumberView;
	};
	
	public interface PageThumbnailSelectionListener {
		void onPageSelected(int pageNumber);
	}
	
	private int pageCount;
	private String thumbsDir;
	private String[] pageNumbers;
	private Activity activity;
	private ThumbnailMode mode;
	/**
	 * Holds 1-based page numbers in ascending order. In bookmark mode the row position indexes
	 * into this order; in pages mode it only decides which bookmark icons are visible.
	 */
	private TreeSet<Integer>selectedPages = new TreeSet<Integer>();
	private IconDrawable bookmarkIcon;
	private PageThumbnailSelectionListener selectionListener;
	
	public void setSelectedPages(TreeSet<Integer> pageSet) {
		this.selectedPages = pageSet;
		this.notifyDataSetChanged();
	}
	
	public void setSelectionListener(PageThumbnailSelectionListener listener) {
		this.selectionListener = listener;
	}
	
	/**
	 * Returns the print label for a zero-based page index. It returns an empty string when no
	 * labels were given or the array is shorter than the index requires.
	 */
	private String pageLabel(int position) {
		if (this.pageNumbers == null || position >= this.pageNumbers.length) {
			return "";
		}
		return this.pageNumbers[position];
	}
	
	private void loadThumbnail(final ImageView thumb, String path) {
		GlideApp.withContext(thumb.getContext())
				.asBitmap()
				.load(path)
				.dontAnimate()
				.signature(new ObjectKey(new Date().getTime()))
				.listener(new RequestListener<Bitmap>() {
					@Override
					public boolean onLoadFailed(GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
						return false;
					}

					@Override
					public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
						// scale the view height to keep the bitmap's aspect ratio
						int targetWidth = thumb.getWidth();
						// Keeps the bitmap's aspect ratio at the view's current width. A 200 by
						// 300 bitmap in a view 100 wide gets height 300 * 100 / 200 = 150.
						int targetHeight = resource.getHeight() * thumb.getWidth() / resource.getWidth();
						ViewGroup.LayoutParams layoutParams = thumb.getLayoutParams();
						layoutParams.width = targetWidth;
						layoutParams.height = targetHeight;
						thumb.requestLayout();
						// Returning false lets Glide go on and set the bitmap into the view.
						return false;
					}
				})
				.into(thumb);
	}
	
	public void setMode(ThumbnailMode mode) {
		this.mode = mode;
		this.notifyDataSetChanged();
	}
	
	public ThumbnailsAdapter(Activity activity, int pageCount, String[] pageNumbers, String thumbsDir , ThumbnailMode mode) {
		this.activity = activity;
		this.pageCount = pageCount;
		this.thumbsDir = thumbsDir;
		this.pageNumbers = pageNumbers;
		this.mode = mode;
		// One shared bookmark drawable is set on every row's bookmark views.
		this.bookmarkIcon = new IconDrawable(activity, R.drawable.icon_bookmark_framed_active, null, activity.getResources().getColor(R.color.colorPrimary), Color.WHITE, 0);
	}
	
	@Override
	public int getCount() {
		// Pages mode shows page 0 alone in the first row and pairs after that, so 10 pages need 10
		// / 2 + 1 = 6 rows. Bookmark mode needs one row per bookmark.
		return mode == ThumbnailMode.PAGES ? (pageCount / 2 + 1) : selectedPages.size();
	}

	@Override
	public Object getItem(int position) {
		return position + 1;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		ViewHolder holder = null;
		
		if (v == null) {
			v = this.activity.getLayoutInflater().inflate(R.layout.reader_thumbnails_list_item, null);
			holder = new ViewHolder();
			holder.pageNumberView = (TextView) v.findViewById(R.id.textview_pagenumber);
			holder.leftThumb = (ImageView) v.findViewById(R.id.imageview_page_thumbnail_left);
			holder.rightThumb = (ImageView) v.findViewById(R.id.imageview_page_thumbnail_right);
			holder.leftBookmark = (ImageView) v.findViewById(R.id.imageview_bookmark_left);
			holder.rightBookmark = (ImageView) v.findViewById(R.id.imageview_bookmark_right);
			holder.leftBookmark.setImageDrawable(this.bookmarkIcon);
			holder.rightBookmark.setImageDrawable(this.bookmarkIcon);
			v.setTag(holder);
		} else {
			holder = (ViewHolder) v.getTag();
		}
		
		Integer leftPosition = null;
		Integer rightPosition = null;
		
		if (mode == ThumbnailMode.PAGES) {
			// Row 0 has no left page, so the first page sits on the right. Any later row r shows
			// the left index 2r-1 and, while it exists, the right index 2r.
			if (position > 0) {
				leftPosition = position * 2 - 1;
			}
			// With 10 pages, row 4 shows indexes 7 and 8. Row 5 shows only 9, because 9 < 9 fails.
			if (position * 2 - 1 < pageCount - 1) {
				rightPosition = position * 2;
			}
		} else {
			// in bookmark mode each row shows a single bookmarked page
			leftPosition = ((Integer) selectedPages.toArray()[position]) - 1;
		}
		
		String leftName = "";
		if (leftPosition != null) {
			leftName = pageLabel(leftPosition);
		}
		String rightName = "";
		if (rightPosition != null) {
			rightName = pageLabel(rightPosition);
		}
		// The dash only appears when both labels are non-empty, as in 2-3. A single page, or a
		// missing label, leaves one label shown alone.
		String connector = StringUtils.isNoneEmpty(leftName, rightName) ? "-" : "";
		holder.pageNumberView.setText(leftName + connector + rightName);
	
		// Final copy for the click listener, which sends the 1-based number back.
		final Integer leftIndex = leftPosition;
		if (leftPosition == null) {
			// INVISIBLE keeps the empty slot's space, so the remaining thumbnail stays on its own
			// side.
			holder.leftThumb.setVisibility(View.INVISIBLE);
			holder.leftBookmark.setVisibility(View.GONE);
		} else {
			holder.leftThumb.setVisibility(View.VISIBLE);
			holder.leftThumb.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (selectionListener != null) {
						selectionListener.onPageSelected(leftIndex + 1);
					}
				}
			});
			// selectedPages holds 1-based numbers, hence the +1.
			holder.leftBookmark.setVisibility(selectedPages.contains(leftPosition + 1) ? View.VISIBLE : View.GONE);
			// Thumbnail files are named by 1-based page number, so index 4 loads 5.jpg from the
			// thumbs directory.
			loadThumbnail(holder.leftThumb, thumbsDir + "/" + (leftPosition + 1) + ".jpg");
		}
		if (rightPosition == null) {
			holder.rightThumb.setVisibility(View.INVISIBLE);
			holder.rightBookmark.setVisibility(View.GONE);
		} else {
			holder.rightThumb.setVisibility(View.VISIBLE);
			final Integer rightIndex = rightPosition;
			holder.rightThumb.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (selectionListener != null) {
						selectionListener.onPageSelected(rightIndex + 1);
					}
				}
			});
			holder.rightBookmark.setVisibility(selectedPages.contains(rightPosition + 1) ? View.VISIBLE : View.GONE);
			loadThumbnail(holder.rightThumb, thumbsDir + "/" + (rightPosition + 1) + ".jpg");
		}
		v.requestLayout();
		return v;
	}

}
