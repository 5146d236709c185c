/*
 * Lists hotspots as rows with an icon, a title and a subtitle. setHotspots filters the given list
 * into visibleHotspots, dropping media images and repeated articles, and then notifies the list.
 * getView chooses a bind method by hotspot subtype, lets a non-blank tooltip label or text replace
 * what that method set, and finally takes the icon from the shared iconCache by the hotspot's icon
 * resource id. Article rows hide both icon and subtitle, and page labels come from the optional
 * printed page-number array.
 */
package de.seltatec.android.view.reader.pdfreader.enrichments;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import de.diefachwelt.kiosk.R;
import de.seltatec.android.core.utils.graphics.IconDrawable;
import de.seltatec.android.domain.book.hotspots.Hotspot;
import de.seltatec.android.domain.book.hotspots.HotspotArticle;
import de.seltatec.android.domain.book.hotspots.HotspotAudioPlayer;
import de.seltatec.android.domain.book.hotspots.HotspotInfoPopup;
import de.seltatec.android.domain.book.hotspots.HotspotLinkExternal;
import de.seltatec.android.domain.book.hotspots.HotspotLinkInternal;
import de.seltatec.android.domain.book.hotspots.HotspotMediaImage;
import de.seltatec.android.domain.book.hotspots.HotspotPhonecall;
import de.seltatec.android.domain.book.hotspots.HotspotProductDetail;
import de.seltatec.android.domain.book.hotspots.HotspotSlideshow;
import de.seltatec.android.domain.book.hotspots.HotspotVideoPlayer;
import de.seltatec.android.model.resources.File;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class EnrichmentsAdapter extends BaseAdapter {

	private Activity activity;
	private List<? extends Hotspot> hotspots;
	private List<Hotspot> visibleHotspots = new ArrayList<>();
	/**
	 * Kept in step with visibleHotspots: entry k holds the position in hotspots of visible row k.
	 */
	private List<Integer> visibleIndexes = new ArrayList<>();

	private String[] pageNumbers;

	private IconDrawable cartIcon;
	private IconDrawable infoPopupIcon;
	private IconDrawable audioIcon;
	private IconDrawable linkExternalIcon;
	private IconDrawable linkInternalIcon;
	private IconDrawable mailIcon;
	private IconDrawable slideshowIcon;
	private IconDrawable videoIcon;
	private IconDrawable fileIcon;
	private IconDrawable articleIcon;
	private IconDrawable phonecallIcon;

	/**
	 * Static, so shared by every adapter; each constructor replaces all entries with icons built
	 * on its own activity, and the most recently constructed adapter's icons serve all of them.
	 */
	private static Map<Integer, IconDrawable> iconCache = new HashMap<>();

	/**
	 * The filtered list is rebuilt before notifying, so the list view reads counts and items that
	 * already match the new source list.
	 */
	public void setHotspots(List<? extends Hotspot> hotspots) {
		this.hotspots = hotspots;
		rebuildVisibleHotspots();
		notifyDataSetChanged();
	}

	public EnrichmentsAdapter(Activity activity, List<Hotspot> hotspots, final String[] pageNumbers) {
		this.activity = activity;

		// Runs before pageNumbers and the icons are assigned; that is possible because rebuilding
		// and notifying read neither.
		setHotspots(hotspots);

		this.pageNumbers = pageNumbers;

		// Hotspot icons.
		cartIcon = new IconDrawable(activity, R.drawable.icon_hotspot_cart, Color.WHITE, Color.LTGRAY, Color.LTGRAY,
				3);
		infoPopupIcon = new IconDrawable(activity, R.drawable.icon_hotspot_info_popup, Color.WHITE, Color.LTGRAY,
				Color.LTGRAY, 1);
		audioIcon = new IconDrawable(activity, R.drawable.icon_hotspot_audio_player, Color.WHITE, Color.LTGRAY,
				Color.LTGRAY, 1);
		linkExternalIcon = new IconDrawable(activity, R.drawable.icon_hotspot_link_external, Color.WHITE, Color.LTGRAY,
				Color.LTGRAY, 1);
		linkInternalIcon = new IconDrawable(activity, R.drawable.icon_hotspot_link_internal, Color.WHITE, Color.LTGRAY,
				Color.LTGRAY, 2);
		mailIcon = new IconDrawable(activity, R.drawable.icon_hotspot_mail, Color.WHITE, Color.LTGRAY, Color.LTGRAY, 1);
		slideshowIcon = new IconDrawable(activity, R.drawable.icon_hotspot_slideshow, Color.WHITE, Color.LTGRAY,
				Color.LTGRAY, 3);
		videoIcon = new IconDrawable(activity, R.drawable.icon_hotspot_video_player, Color.WHITE, Color.LTGRAY,
				Color.LTGRAY, 1);
		fileIcon = new IconDrawable(activity, R.drawable.icon_hotspot_file, Color.WHITE, Color.LTGRAY, Color.LTGRAY, 1);
		articleIcon = new IconDrawable(activity, R.drawable.icon_hotspot_article, Color.WHITE, Color.LTGRAY,
				Color.LTGRAY, 1);
		phonecallIcon = new IconDrawable(activity, R.drawable.icon_hotspot_phonecall, Color.WHITE, Color.LTGRAY,
				Color.LTGRAY, 1);

		// Keys are drawable resource ids, the same ids a hotspot reports from getIcon, which is
		// how getView finds a row's icon.
		iconCache.put(R.drawable.icon_hotspot_cart, cartIcon);
		iconCache.put(R.drawable.icon_hotspot_info_popup, infoPopupIcon);
		iconCache.put(R.drawable.icon_hotspot_audio_player, audioIcon);
		iconCache.put(R.drawable.icon_hotspot_link_external, linkExternalIcon);
		iconCache.put(R.drawable.icon_hotspot_link_internal, linkInternalIcon);
		iconCache.put(R.drawable.icon_hotspot_mail, mailIcon);
		iconCache.put(R.drawable.icon_hotspot_slideshow, slideshowIcon);
		iconCache.put(R.drawable.icon_hotspot_video_player, videoIcon);
		iconCache.put(R.drawable.icon_hotspot_file, fileIcon);
		iconCache.put(R.drawable.icon_hotspot_article, articleIcon);
		iconCache.put(R.drawable.icon_hotspot_phonecall, phonecallIcon);
	}

	@Override
	public int getCount() {
		return visibleHotspots.size();
	}

	@Override
	public Hotspot getItem(int position) {
		return visibleHotspots.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// Same recycling pattern as elsewhere: inflate only without a recycled row and keep the
		// holder in the view tag.
		if (convertView == null) {
			holder = new ViewHolder();

			convertView = activity.getLayoutInflater().inflate(R.layout.reader_hotspots_list_item, null);

			holder.iconView = (ImageView) convertView.findViewById(R.id.imageview_reader_hotspots_icon);
			holder.titleView = (TextView) convertView.findViewById(R.id.textview_reader_hotspots_title);
			holder.subtitleView = (TextView) convertView.findViewById(R.id.textview_reader_hotspots_subtitle);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		Hotspot hotspot = visibleHotspots.get(position);

		// Because rows are recycled, the other branch must set icon and subtitle VISIBLE again, or
		// a row last used for an article would stay without them.
		if (hotspot instanceof HotspotArticle) {
			holder.iconView.setVisibility(View.GONE);
			holder.subtitleView.setVisibility(View.GONE);

			bindArticle(holder, (HotspotArticle) hotspot);
		} else {
			holder.iconView.setVisibility(View.VISIBLE);
			holder.subtitleView.setVisibility(View.VISIBLE);

			if (hotspot instanceof HotspotLinkExternal)
				bindLinkExternal(holder, (HotspotLinkExternal) hotspot);
			else if (hotspot instanceof HotspotLinkInternal)
				bindLinkInternal(holder, (HotspotLinkInternal) hotspot);
			else if (hotspot instanceof HotspotProductDetail)
				bindProductDetail(holder, (HotspotProductDetail) hotspot);
			else if (hotspot instanceof HotspotSlideshow)
				bindSlideshow(holder, (HotspotSlideshow) hotspot);
			else if (hotspot instanceof HotspotVideoPlayer)
				bindVideoPlayer(holder, (HotspotVideoPlayer) hotspot);
			else if (hotspot instanceof HotspotAudioPlayer)
				bindAudioPlayer(holder, (HotspotAudioPlayer) hotspot);
			else if (hotspot instanceof HotspotInfoPopup)
				bindInfoPopup(holder, (HotspotInfoPopup) hotspot);
			else if (hotspot instanceof HotspotPhonecall)
				bindPhonecall(holder, (HotspotPhonecall) hotspot);
			else {
				// Unknown subtypes clear the texts left from the row's previous use; INVISIBLE
				// hides the icon but keeps its space in the layout.
				holder.titleView.setText("");
				holder.subtitleView.setText("");
				holder.iconView.setVisibility(View.INVISIBLE);
			}

			// These run after the bind method, so a non-blank tooltip label or text takes
			// precedence over the type-specific title and subtitle.
			if (StringUtils.isNotBlank(hotspot.getTooltipLabel()))
				holder.titleView.setText(hotspot.getTooltipLabel());

			if (StringUtils.isNotBlank(hotspot.getTooltipText()))
				holder.subtitleView.setText(hotspot.getTooltipText());

			// This drawable replaces any icon a bind method set; its bounds take the view's
			// current size, which is 0 by 0 before the first layout pass.
			IconDrawable iconDrawable = iconCache.get(hotspot.getIcon());
			iconDrawable.setBounds(0, 0, holder.iconView.getWidth(), holder.iconView.getHeight());
			holder.iconView.setImageDrawable(iconDrawable);
		}

		convertView.requestLayout();

		return convertView;
	}

	private void bindArticle(ViewHolder holder, HotspotArticle hotspot) {
		// Articles show the tooltip label when it is not blank and fall back to the article title.
		boolean hasTooltip = StringUtils.isNotBlank(hotspot.getTooltipLabel());
		holder.titleView.setText(hasTooltip ? hotspot.getTooltipLabel() : hotspot.getTitle());
	}

	private void bindAudioPlayer(ViewHolder holder, HotspotAudioPlayer hotspot) {
		holder.titleView.setText(activity.getResources().getString(R.string.lvb_reader_productlist_audio));
		holder.subtitleView.setText(getFileLabel(hotspot.getFile()));
	}

	private void bindInfoPopup(ViewHolder holder, HotspotInfoPopup hotspot) {
		holder.titleView.setText("Detailinformationen");
		holder.titleView.setText(activity.getResources().getString(R.string.lvb_reader_productlist_detailinfo));
		holder.subtitleView.setText(hotspot.getTitle());
	}

	private void bindLinkExternal(ViewHolder viewHolder, HotspotLinkExternal hotspot) {
		// The scheme checks run on a lowercased copy so "MAILTO:" or "HTTPS:" also match, while
		// the displayed text keeps the original URL.
		String url = hotspot.getUrl().toLowerCase();
		boolean isMail = url.startsWith("mailto");
		boolean isUrl = url.startsWith("http:") || url.startsWith("https:");
		// For example, "files/report.pdf" is neither, so the title is built with "PDF" and the
		// subtitle shows "pdf" from extractExtension.
		if (!isMail && !isUrl) {
			// Neither mail nor web link: treat it as a file.
			viewHolder.titleView.setText(activity.getResources().getString(R.string.lvb_reader_productlist_file,
					StringUtils.substringAfterLast(hotspot.getUrl(), ".").toUpperCase()));
			viewHolder.subtitleView.setText(extractExtension(hotspot.getUrl()));

			linkExternalIcon.setBounds(0, 0, viewHolder.iconView.getWidth(), viewHolder.iconView.getHeight());
			viewHolder.iconView.setImageDrawable(linkExternalIcon);
		} else if (isMail) {
			viewHolder.titleView.setText(activity.getResources().getString(R.string.lvb_reader_productlist_email));
			// Drops the first seven characters, the length of "mailto:", leaving the address; a
			// shorter URL gives an empty string.
			viewHolder.subtitleView.setText(StringUtils.substring(hotspot.getUrl(), 7));

			mailIcon.setBounds(0, 0, viewHolder.iconView.getWidth(), viewHolder.iconView.getHeight());
			viewHolder.iconView.setImageDrawable(mailIcon);
		} else {
			viewHolder.titleView
					.setText(activity.getResources().getString(R.string.lvb_reader_productlist_link_external));
			viewHolder.subtitleView.setText(hotspot.getUrl());

			linkExternalIcon.setBounds(0, 0, viewHolder.iconView.getWidth(), viewHolder.iconView.getHeight());
			viewHolder.iconView.setImageDrawable(linkExternalIcon);
		}
	}

	private void bindLinkInternal(ViewHolder holder, HotspotLinkInternal hotspot) {
		holder.titleView.setText(activity.getResources().getString(R.string.lvb_reader_productlist_link_internal));

		// The target page is one-based, so page 12 reads index 11 of the printed page labels.
		int page = hotspot.getTargetPageNumber() - 1;

		holder.subtitleView.setText(activity.getString(R.string.lvb_reader_productlist_page, getPageNumber(page)));
	}

	private void bindPhonecall(ViewHolder holder, HotspotPhonecall hotspot) {
		holder.titleView.setText(activity.getResources().getString(R.string.lvb_reader_productlist_phonecall));
		holder.subtitleView.setText(hotspot.getNumber());
	}

	private void bindProductDetail(ViewHolder holder, HotspotProductDetail hotspot) {
		holder.titleView.setText("Info zu Artikelnr.: " + hotspot.getProduct().getArticleNumber());
		holder.subtitleView.setText(hotspot.getProduct().getName());
	}

	private void bindSlideshow(ViewHolder holder, HotspotSlideshow hotspot) {
		holder.titleView.setText(activity.getResources().getString(R.string.lvb_reader_productlist_slideshow));
		// Only more than one image uses the plural string with the count; one image and an empty
		// list both show the singular string.
		holder.subtitleView.setText(hotspot.getImages().size() > 1
				? activity.getResources().getString(R.string.lvb_reader_productlist_pictures, hotspot.getImages().size())
				: activity.getResources().getString(R.string.lvb_reader_productlist_picture));
	}

	private void bindVideoPlayer(ViewHolder holder, HotspotVideoPlayer hotspot) {
		holder.titleView.setText(activity.getResources().getString(R.string.lvb_reader_productlist_video));

		// A YouTube id wins over a Vimeo id; only when both are empty is the MP4 file's extension
		// shown.
		if (StringUtils.isNotEmpty(hotspot.getYoutubeId()))
			holder.subtitleView.setText("YouTube");
		else if (StringUtils.isNotEmpty(hotspot.getVimeoId()))
			holder.subtitleView.setText("Vimeo");
		else
			holder.subtitleView.setText(getFileLabel(hotspot.getFileMP4()));
	}

	private String getFileLabel(File file) {
		// Offline files are labelled from their path, others from their name; "/media/clip.mp4"
		// gives "mp4".
		return extractExtension(file.getLocation() == File.Location.OFFLINE ? file.getPath() : file.getName());
	}

	/**
	 * Takes the text after the last slash and returns the last dot part when it splits into two,
	 * e.g. "a.mp3" gives "mp3", or the last two dot parts when it splits into exactly three, e.g.
	 * "a.tar.gz" gives "tar.gz"; any other count gives "".
	 */
	private String extractExtension(String name) {
		// When the name has no slash, substringAfterLast yields an empty string, so the result is
		// empty too.
		name = StringUtils.substringAfterLast(name, "/");
		String[] tokens = name.split("\\.");
		if (tokens.length == 3)
			return tokens[1] + "." + tokens[2];
		if (tokens.length == 2)
			return tokens[1];

		return "";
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

	/**
	 * i counts every source item, skipped ones included, so visibleIndexes maps rows back to
	 * source positions. For [article T at L1, media image, article T at L2, link], rows are the
	 * first article and the link, with indexes 0 and 3.
	 */
	private void rebuildVisibleHotspots() {
		visibleHotspots.clear();
		visibleIndexes.clear();

		int i = 0;

		String lastTitle = "";
		String lastLocation = "";
		for (Hotspot hotspot : hotspots) {
			if (hotspot instanceof HotspotArticle) {
				HotspotArticle article = (HotspotArticle) hotspot;

				// An article is dropped when its title or its location equals that of the last
				// kept article; other hotspots do not reset these values, so an article after a
				// link is still compared with the article before it.
				if (article.getTitle().equals(lastTitle) || article.getEpubLocation().equals(lastLocation)) {
					i++;
					continue;
				}

				lastTitle = article.getTitle();
				lastLocation = article.getEpubLocation();

				visibleHotspots.add(hotspot);
				visibleIndexes.add(i++);
			} else if (hotspot instanceof HotspotMediaImage) {
				i++;
			} else {
				visibleHotspots.add(hotspot);
				visibleIndexes.add(i++);
			}
		}
	}

	/**
	 * Holds the row's views so recycled rows skip the lookups; created once per inflated row.
	 */
	protected class ViewHolder {
		TextView titleView;
		TextView subtitleView;
		ImageView iconView;
	}
}
