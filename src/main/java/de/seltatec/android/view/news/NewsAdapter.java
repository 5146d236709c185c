/*
 * Sectioned RecyclerView adapter that shows one section per NewsChannel. Each section has a header
 * row (icon, title, "show all" link), then one row per article, or a single "no entries" row when
 * the channel has none. Article rows switch between a video card for YouTube and Vimeo channels
 * and a default layout for all other types. The first header can host a horizontal slider of
 * currently valid NewsSliderItems queried from Realm; its adapter is created once and then reused.
 * Clicks on headers, articles and slider items go to the NewsGridSelectionListener; setChannels
 * swaps the data and rebinds everything.
 */
package de.seltatec.android.view.news;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.PagerSnapHelper;

import com.afollestad.sectionedrecyclerview.ItemCoord;
import com.afollestad.sectionedrecyclerview.SectionedRecyclerViewAdapter;
import com.afollestad.sectionedrecyclerview.SectionedViewHolder;

import de.diefachwelt.kiosk.R;
import de.seltatec.android.GlideApp;
import de.seltatec.android.domain.news.NewsArticle;
import de.seltatec.android.domain.news.NewsChannel;
import de.seltatec.android.domain.news.NewsSliderItem;
import de.seltatec.android.view.common.recyclerview.ItemRightOffsetDecoration;
import de.seltatec.android.view.common.recyclerview.LinePagerIndicatorDecoration;
import de.seltatec.android.view.news.slider.NewsSliderAdapter;

import io.realm.Realm;
import io.realm.RealmResults;
import io.realm.Sort;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;

import org.apache.commons.lang3.StringUtils;

public class NewsAdapter extends SectionedRecyclerViewAdapter<NewsAdapter.ViewHolder> implements NewsSliderAdapter.ClickListener {

    /**
     * Used only to read strings, colours and drawables while binding.
     */
    private Context context;
    /**
     * The section index is the index into this list, so every section lookup goes through
     * channels.get(section).
     */
    private List<NewsChannel> channels;
    private int itemLayoutId;
    private int headerLayoutId;
    /**
     * When false, the slider is hidden on every header, including the first.
     */
    private boolean showSlider;
    /**
     * May be null; every callback checks it first, so clicks are simply dropped until a listener
     * is set.
     */
    private NewsGridSelectionListener gridSelectionListener;
    /**
     * Month names follow the default locale; in English a date renders like "05. March 2021".
     * Shared by every instance because the field is static.
     */
    private static SimpleDateFormat dateFormat = new SimpleDateFormat("dd. MMMM yyyy");

    /**
     * Used only for the slider query. The adapter neither opens nor closes this instance.
     */
    private final Realm realm;

    /**
     * Created lazily on the first bind of the section-0 header while showSlider is true, then kept
     * for the adapter's lifetime.
     */
    private NewsSliderAdapter sliderAdapter;

    /**
     * One holder class serves both header and item rows. Views whose ids are absent from the
     * inflated layout stay null, so each bind method touches only the views of its own row type.
     */
    public class ViewHolder extends SectionedViewHolder implements View.OnClickListener {
        public ImageView categoryIcon;
        public TextView categoryTitle;
        public TextView showAllText;

        /**
         * Null for item rows, which is why the constructor checks it before configuring.
         */
        RecyclerView sliderView;
        private PagerSnapHelper sliderPagerHelper;

        public View defaultLayout;
        public TextView gridTitle;
        public TextView gridDate;
        public TextView gridPlatform;
        public ImageView gridImage;
        public CardView gridImageCard;
        public View gridSeparator;

        public View youtubeCard;
        public TextView youtubeTitle;
        public TextView youtubeDate;
        public TextView youtubePlatform;
        public ImageView youtubeImage;


        /**
         * The whole row is clickable; onClick then decides between header and article from the
         * holder's position.
         */
        public ViewHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(this);

            categoryIcon = itemView.findViewById(R.id.imageview_news_grid_category_icon);
            categoryTitle = itemView.findViewById(R.id.news_grid_category_title);
            showAllText = itemView.findViewById(R.id.textview_news_grid_category_showall);

            sliderView = itemView.findViewById(R.id.recyclerview_news_slider);
            if (sliderView != null) {
                sliderView.setLayoutManager(new LinearLayoutManager(itemView.getContext(), RecyclerView.HORIZONTAL, false));
                // A boolean resource picks the slider style: with true, the slider snaps one page
                // at a time and draws a line indicator; with false, it scrolls freely with a right
                // offset after each item.
                if (itemView.getResources().getBoolean(R.bool.news_slider_paged)) {
                    sliderPagerHelper = new PagerSnapHelper();
                    sliderPagerHelper.attachToRecyclerView(sliderView);
                    sliderView.addItemDecoration(new LinePagerIndicatorDecoration());
                }
                else {
                    ItemRightOffsetDecoration itemOffsetDecoration = new ItemRightOffsetDecoration(itemView.getContext(), R.dimen.default_margin_content);
                    sliderView.addItemDecoration(itemOffsetDecoration);
                }
            }

            defaultLayout = itemView.findViewById(R.id.layout_news_grid_default);
            gridTitle = itemView.findViewById(R.id.textview_news_grid_title);
            gridDate = itemView.findViewById(R.id.textview_news_grid_date);
            gridPlatform = itemView.findViewById(R.id.textview_news_grid_platform);
            gridImage = itemView.findViewById(R.id.imageview_news_grid_image);
            gridImageCard = itemView.findViewById(R.id.cardview_news_grid_image);
            gridSeparator = itemView.findViewById(R.id.view_news_grid_separator);

            youtubeCard = itemView.findViewById(R.id.cardview_news_grid_youtube);
            youtubeTitle = itemView.findViewById(R.id.textview_news_grid_title_youtube);
            youtubeDate = itemView.findViewById(R.id.textview_news_grid_date_youtube);
            youtubePlatform = itemView.findViewById(R.id.textview_news_grid_platform_youtube);
            youtubeImage = itemView.findViewById(R.id.imageview_news_grid_youtube);
        }

        @Override
        public void onClick(View v) {
            // Converts the flat adapter position into a section (channel index) and a position
            // inside that section.
            ItemCoord position = getRelativePosition();
            int channelIndex = position.section();
            int articleIndex = position.relativePos();

            if (isHeader()) {
                NewsChannel selectedChannel = channels.get(channelIndex);
                if (gridSelectionListener != null) {
                    gridSelectionListener.onChannelSelected(selectedChannel);
                }
            }
            else {
                // Ignores taps on the placeholder row. An empty channel still reports one item, so
                // relativePos 0 with zero articles ends here.
                if (articleIndex >= channels.get(channelIndex).getNewsArticles().size()) return;

                NewsArticle selectedArticle = channels.get(channelIndex).getNewsArticles().get(articleIndex);
                if (gridSelectionListener != null) {
                    gridSelectionListener.onArticleSelected(selectedArticle);
                }
            }

        }

    }

    /**
     * The channel list is kept by reference, and headerLayoutId and itemLayoutId are chosen by
     * view type in onCreateViewHolder.
     */
    public NewsAdapter(Context context, Realm realm, List<NewsChannel> channels, int headerLayoutId, int itemLayoutId,
                       boolean showSlider) {
        super();
        this.context = context;
        this.realm = realm;
        this.channels = channels;
        this.headerLayoutId = headerLayoutId;
        this.itemLayoutId = itemLayoutId;
        this.showSlider = showSlider;
        // Footers are turned off, so no footer rows are counted or bound.
        shouldShowFooters(false);
    }

    @Override
    public int getItemCount(int section) {
        // Never less than 1, so an empty channel still gets its placeholder row. For example, 0
        // articles gives 1 row and 5 articles gives 5 rows.
        return Math.max(1, channels.get(section).getNewsArticles().size());
    }

    /**
     * The ids the stable ids (NewsFragment) rest on: a channel's header, its articles, its
     * "no entries" row.
     */
    @Override
    public long getHeaderId(int section) {
        // The "header " prefix keeps header keys apart from article and "empty " keys before the
        // string is hashed to a long.
        return ("header " + channels.get(section).getId()).hashCode();
    }

    @Override
    public long getItemId(int section, int position) {
        List<NewsArticle> articles = channels.get(section).getNewsArticles();
        // The "empty " branch is reached only by the placeholder at position 0 of a channel with
        // no articles; every other row hashes its article's own id.
        return (position < articles.size() ? articles.get(position).getId() : "empty " + channels.get(section).getId()).hashCode();
    }

    @Override
    public void onBindViewHolder(final ViewHolder viewHolder, int categoryPosition, int articleposition, int position) {
        // Stays null for the placeholder row, which picks the else branch at the end of this
        // method.
        NewsArticle article = null;
        if (articleposition < channels.get(categoryPosition).getNewsArticles().size()) {
            article = channels.get(categoryPosition).getNewsArticles().get(articleposition);
        }

        if (article != null) {
            // Video channels fill the separate card and return early, so none of the
            // default-layout code below runs for them.
            if (article.getNewsChannel().getChannelType() == NewsChannel.ChannelType.YOUTUBE.getValue()
                    || article.getNewsChannel().getChannelType() == NewsChannel.ChannelType.VIMEO.getValue()) {
                viewHolder.defaultLayout.setVisibility(View.GONE);
                viewHolder.youtubeCard.setVisibility(View.VISIBLE);

                viewHolder.youtubeTitle.setText(article.getTitle());
                viewHolder.youtubeDate.setText(dateFormat.format(article.getPublicationDate()));
                // Only Vimeo rows relabel the platform text and recolour it.
                if (article.getNewsChannel().getChannelType() == NewsChannel.ChannelType.VIMEO.getValue()) {
                    viewHolder.youtubePlatform.setText("Vimeo");
                    viewHolder.youtubePlatform.setTextColor(context.getResources().getColor(R.color.colorVimeo));
                }

                // Loads the small image, center-cropped to fill the view and then rounded with a
                // 10-pixel corner radius.
                GlideApp.withContext(viewHolder.gridImage.getContext())
                        .load(article.getImageUrlSmall())
                        .transform(new CenterCrop(), new RoundedCorners(10))
                        .into(viewHolder.youtubeImage);

                return;
            }
            else {
                // Restores the default layout, date and separator, because a recycled holder may
                // last have shown a video card or the placeholder.
                viewHolder.defaultLayout.setVisibility(View.VISIBLE);
                viewHolder.youtubeCard.setVisibility(View.GONE);
                viewHolder.gridDate.setVisibility(View.VISIBLE);
                viewHolder.gridSeparator.setVisibility(View.VISIBLE);
            }


            viewHolder.gridTitle.setText(article.getTitle());

            // Contact entries put their short text in the date slot instead of a publication date.
            if (article.getNewsChannel().getChannelType() == NewsChannel.ChannelType.CONTACTS.getValue()) {
                viewHolder.gridDate.setText(article.getShorttext());
            }
            else {
                viewHolder.gridDate.setText(dateFormat.format(article.getPublicationDate()));
            }
            if (article.getNewsChannel().getChannelType() == NewsChannel.ChannelType.FACEBOOK.getValue()) {
                viewHolder.gridPlatform.setText("Facebook");
                viewHolder.gridPlatform.setTextColor(context.getResources().getColor(R.color.colorFacebook));
            }
            else if (article.getNewsChannel().getChannelType() == NewsChannel.ChannelType.EVENTS.getValue()) {
                // A null or whitespace-only city yields an empty label, so no stale text stays on
                // a recycled view.
                viewHolder.gridPlatform.setText(StringUtils.isNotBlank(article.getLocationCity()) ? article.getLocationCity() : "");
                viewHolder.gridPlatform.setTextColor(Color.BLACK);
            }
            else {
                // Cleared for all other channel types, so a Facebook or event label from an
                // earlier bind does not remain.
                viewHolder.gridPlatform.setText("");
            }

            // StringUtils.isEmpty treats null as empty, so a missing URL hides the image card
            // instead of starting a load.
            if (!StringUtils.isEmpty(article.getImageUrlSmall())) {
                viewHolder.gridImageCard.setVisibility(View.VISIBLE);
                GlideApp.withContext(viewHolder.gridImage.getContext())
                        .load(article.getImageUrlSmall())
                        .transform(new CenterCrop(), new RoundedCorners(10))
                        .into(viewHolder.gridImage);
            }
            else {
                viewHolder.gridImageCard.setVisibility(View.GONE);
            }
        }
        else {
            // Placeholder row for a channel without articles. Date and separator are hidden here;
            // the article branch shows them again on a recycled view.
            viewHolder.defaultLayout.setVisibility(View.VISIBLE);
            viewHolder.youtubeCard.setVisibility(View.GONE);

            // The title slot carries the "no entries" text. The platform label is cleared and the
            // image card hidden, so nothing from a recycled article row remains.
            viewHolder.gridTitle.setText(context.getResources().getString(R.string.lvb_common_no_entries));
            viewHolder.gridPlatform.setText("");
            viewHolder.gridImageCard.setVisibility(View.GONE);
            viewHolder.gridDate.setVisibility(View.GONE);
            viewHolder.gridSeparator.setVisibility(View.GONE);
        }
    }

    @Override
    public void onBindHeaderViewHolder(final ViewHolder viewHolder, int section, boolean isExpandable) {
        // Picks the icon by channel type. CONTACTS reuses the social icon that Facebook uses, and
        // any unlisted type falls back to the news icon.
        NewsChannel channel = channels.get(section);

        viewHolder.categoryTitle.setText(channel.getTitle());

        if (channel.getChannelType() == NewsChannel.ChannelType.EVENTS.getValue()) {
            viewHolder.categoryIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.icon_news_calendar));
        }
        else if (channel.getChannelType() == NewsChannel.ChannelType.YOUTUBE.getValue()
                || channel.getChannelType() == NewsChannel.ChannelType.VIMEO.getValue()) {
            viewHolder.categoryIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.icon_news_video));
        }
        else if (channel.getChannelType() == NewsChannel.ChannelType.FACEBOOK.getValue()) {
            viewHolder.categoryIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.icon_news_social));
        }
        else if (channel.getChannelType() == NewsChannel.ChannelType.WEBINARS.getValue()) {
            viewHolder.categoryIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.icon_news_webinars));
        }
        else if (channel.getChannelType() == NewsChannel.ChannelType.CONTACTS.getValue()) {
            viewHolder.categoryIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.icon_news_social));
        }
        else {
            viewHolder.categoryIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.icon_news_news));
        }

        // Every other header hides the slider. This matters because header holders are recycled
        // between sections, and one that once held the slider could otherwise show it under
        // another channel.
        if (section == 0 && showSlider) {

            viewHolder.sliderView.setVisibility(View.VISIBLE);

            if (sliderAdapter == null) {
                // Selects items with validFrom <= now <= validTo, ordered by position ascending.
                // The Date values are taken only at this first bind, because the adapter is then
                // reused.
                RealmResults<NewsSliderItem> sliderItems = realm
                        .where(NewsSliderItem.class)
                        .greaterThanOrEqualTo("validTo", new Date())
                        .lessThanOrEqualTo("validFrom", new Date())
                        .sort("position", Sort.ASCENDING)
                        .findAll();

                sliderAdapter = new NewsSliderAdapter(sliderItems);
                // Slider taps come back through onItemClick below.
                sliderAdapter.setClickListener(NewsAdapter.this);
            }
            // Set on every bind, since the holder bound here may be a different view from the one
            // that first received the adapter.
            viewHolder.sliderView.setAdapter(sliderAdapter);
        }
        else {
            viewHolder.sliderView.setVisibility(View.GONE);
        }

        // "Show all" appears only when the channel reports more articles than are loaded. For
        // example, 12 total with 5 loaded shows it; 5 with 5 hides it. INVISIBLE keeps the link's
        // space in the layout.
        if (channel.getNumberOfArticles() <= channel.getNewsArticles().size()) {
            viewHolder.showAllText.setVisibility(View.INVISIBLE);
        }
        else {
            viewHolder.showAllText.setVisibility(View.VISIBLE);
            viewHolder.showAllText.setText(context.getResources().getString(R.string.lvb_common_show_all));
        }
    }

    /**
     * No footers are shown.
     */
    @Override
    public void onBindFooterViewHolder(ViewHolder holder, int section) {
    }


    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Every view type other than the header, including the footer type, inflates the item
        // layout.
        int layoutId = viewType != VIEW_TYPE_HEADER ? itemLayoutId : headerLayoutId;

        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(layoutId, parent, false);

        return new ViewHolder(itemView);
    }

    @Override
    public int getSectionCount() {
        // One section per channel, so an empty list produces no rows at all.
        return channels.size();
    }

    /**
     * Only the slider item is passed on; the view and position are not used.
     */
    @Override
    public void onItemClick(View view, int position, NewsSliderItem item) {
        if (gridSelectionListener != null) {
            gridSelectionListener.onSliderItemSelected(item);
        }
    }

    /**
     * Replaces the whole list and rebinds all rows, with no diffing. Ids from getHeaderId and
     * getItemId are computed again from the new channels.
     */
    public void setChannels(List<NewsChannel> channels) {
        this.channels = channels;
        notifyDataSetChanged();
    }

    /**
     * Passing null stops all three callbacks.
     */
    public void setGridSelectionListener(NewsGridSelectionListener gridSelectionListener) {
        this.gridSelectionListener = gridSelectionListener;
    }

    /**
     * Receives header taps as onChannelSelected, article taps as onArticleSelected and slider taps
     * as onSliderItemSelected.
     */
    public interface NewsGridSelectionListener {
        void onChannelSelected(NewsChannel channel);

        void onArticleSelected(NewsArticle article);

        void onSliderItemSelected(NewsSliderItem sliderItem);
    }

}
