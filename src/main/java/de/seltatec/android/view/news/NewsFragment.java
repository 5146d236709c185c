/*
 * Shows a grid of news channels with their current articles, plus an optional slider header, and
 * hands taps on sliders, channels and articles to the host MainActivity. When the view is created
 * it builds an RSS data source for the language picked from the component parameters, then fills
 * the adapter with detached copies of the channels and articles stored in Realm. Refreshes run in
 * a background task that loads slider items from the filled-in slider URL and refreshes the data
 * source, then reload the channels on the main thread half a second later. selectedCategoryId
 * survives recreation; it narrows the grid to one channel and lifts the per-channel article limit.
 */
package de.seltatec.android.view.news;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import de.diefachwelt.kiosk.R;
import de.seltatec.android.SeltatecAndroidApplication;
import de.seltatec.android.core.events.ApplicationLanguageChangedEvent;
import de.seltatec.android.core.utils.network.WebUtils;
import de.seltatec.android.core.xml.NewsSliderParser;
import de.seltatec.android.domain.book.Book;
import de.seltatec.android.domain.news.NewsArticle;
import de.seltatec.android.domain.news.NewsChannel;
import de.seltatec.android.domain.news.NewsSliderItem;
import de.seltatec.android.news.AppComponentNews;
import de.seltatec.android.news.datasource.rss.NewsDataSourceRss;
import de.seltatec.android.view.AppComponentFragment;
import de.seltatec.android.view.MainActivity;
import de.seltatec.android.view.common.layout.VarColumnGridLayoutManager;

import com.samskivert.mustache.Mustache;
import com.samskivert.mustache.Template;

import io.realm.Realm;
import io.realm.Sort;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import de.greenrobot.event.EventBus;

import org.json.JSONArray;
import org.json.JSONObject;

import org.apache.commons.lang3.StringUtils;

public class NewsFragment extends AppComponentFragment implements NewsAdapter.NewsGridSelectionListener {
    private SwipeRefreshLayout swipeRefreshLayout;
    private RecyclerView recyclerView;
    private NewsAdapter adapter;
    private String sliderUrl;
    /**
     * Null means dashboard mode with all channels; a channel id limits the grid to that channel.
     * It is set through setSelectedCategoryId or restored in onCreate, and it must be in place
     * before onCreateView, which reads it.
     */
    private String selectedCategoryId = null;

    public static NewsFragment newInstance(int appComponentId) {
        NewsFragment f = new NewsFragment();
        Bundle args = new Bundle();
        // Putting the id in the arguments bundle lets it survive when the system recreates the
        // fragment.
        args.putInt("appComponentId",	appComponentId);
        f.setArguments(args);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The filter is restored here, before onCreateView, because initNewsList and
        // reloadChannels both read it.
        if (savedInstanceState != null) {
            selectedCategoryId = savedInstanceState.getString("selectedNewsCategoryId");
        }
        // Pairs with the unregister in onDestroy; while registered, onEvent receives language
        // change events.
        EventBus.getDefault().register(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.home, container, false);

        swipeRefreshLayout = (SwipeRefreshLayout)view.findViewById(R.id.swipe_refresh_layout_home);
        swipeRefreshLayout.setColorSchemeColors(getResources().getColor(R.color.colorPrimary));
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshNews(true);
            }
        });

        recyclerView = (RecyclerView) view.findViewById(R.id.recyclerview_news);

        // initNewsList must run first: it sets the data source and the adapter that reloadChannels
        // uses.
        initNewsList();
        reloadChannels();

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    public void onEvent(final ApplicationLanguageChangedEvent event) {
        // A forced change deletes every stored slider item and article in one transaction, so only
        // content fetched after the switch remains; the data source and adapter are then rebuilt
        // for the new language and a full reload is started.
        if (event.isForced()) {
            Realm realm = Realm.getDefaultInstance();
            realm.executeTransaction(new Realm.Transaction() {
                @Override
                public void execute(Realm realm) {
                    realm.delete(NewsSliderItem.class);
                    realm.delete(NewsArticle.class);
                }
            });
            realm.close();
        }
        initNewsList();
        reloadChannels();
        refreshNews(true);
    }

    @Override
    public void onResume() {
        super.onResume();

        application.statisticsProvider.logScreenView("News", null);

        // Passes reloadItems false to the data source refresh, unlike the pull-to-refresh and
        // language-change paths, which pass true.
        refreshNews(false);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("selectedNewsCategoryId", selectedCategoryId);
    }

    private void initNewsList() {
        try {
            String currentLanguage = application.currentLanguage.optString("Language", "DE");
            JSONArray newsLanguages = appComponent.getParameters().getJSONArray("NewsLanguages");
            // The first entry is the fallback, and a single entry is used without comparing
            // languages. For example, with entries DE and EN and current language EN the second is
            // chosen; with current language FR nothing matches and the DE entry at index 0 stays.
            JSONObject languageObject = newsLanguages.optJSONObject(0);
            if (newsLanguages.length() > 1) {
                for (int i = 0; i < newsLanguages.length(); i++) {
                    JSONObject languageObj = newsLanguages.optJSONObject(i);
                    if (languageObj.optString("Language").equals(currentLanguage)) {
                        languageObject = languageObj;
                        break;
                    }
                }
            }
            ((AppComponentNews) appComponent).setDataSource(new NewsDataSourceRss(languageObject, application.libraryProvider, application.configuration));
            // A blank sliderUrl turns off both the slider header in the adapter and the slider
            // download in RefreshNewsTask.
            if (appComponent.getParameters().optBoolean("NewsSliderEnabled")) {
                sliderUrl = languageObject.optString("NewsSliderUrl", "");
            } else {
                sliderUrl = "";
            }
        } catch (Exception e) {
            Log.e("SELTATEC", "could not instantiate news data source: " + Log.getStackTraceString(e));
        }

        // The header is enabled only in dashboard mode with a non-blank slider URL; the adapter
        // starts with no channels until reloadChannels fills it.
        adapter = new NewsAdapter(getActivity().getApplicationContext(), realm, new ArrayList<NewsChannel>(), R.layout.news_grid_header, R.layout.news_grid_item, selectedCategoryId == null && StringUtils.isNotBlank(sliderUrl));
        adapter.setGridSelectionListener(this);
        adapter.setHasStableIds(true);
        recyclerView.setAdapter(adapter);
        final VarColumnGridLayoutManager layoutManager = new VarColumnGridLayoutManager(this.getContext(), (int) getResources().getDimension(R.dimen.news_item_width), 1);
        // Header rows span the whole row and other items take one column; with three columns, a
        // header position returns 3 and an article returns 1.
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                if (adapter.isHeader(position)) {
                    return layoutManager.getSpanCount();
                } else {
                    return 1;
                }
            }
        });
        recyclerView.setLayoutManager(layoutManager);
    }

    @Override
    public void onSliderItemSelected(NewsSliderItem sliderItem) {
        MainActivity mainActivity = (MainActivity) getActivity();

        if (sliderItem.getSliderItemType() == NewsSliderItem.SliderItemType.NEWSLETTER.getValue()) {
            mainActivity.showNewsletter();
        } else {
            if (StringUtils.isNotBlank(sliderItem.getObjectId()) && (sliderItem.getObjectId().toLowerCase().startsWith("http://") || sliderItem.getObjectId().toLowerCase().startsWith("https://"))) {
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(sliderItem.getObjectId()));
                startActivity(i);
            } else {
                // The id is lowercased before the lookup, so a book stored under an id with
                // capital letters is not found.
                Book book = realm.where(Book.class).equalTo("id", sliderItem.getObjectId().toLowerCase()).findFirst();
                // Missing, deleted or expired books show the "catalog unavailable" alert instead
                // of opening.
                if (book == null || book.getInstallationState() == Book.InstallationState.DELETED.getValue() || book.getInstallationState() == Book.InstallationState.EXPIRED.getValue()) {
                    mainActivity.showAlert(getResources().getString(R.string.lvb_library_catalog_unavailable_title),
                            getResources().getString(R.string.lvb_library_catalog_unavailable_body),
                            null, getResources().getString(R.string.lvb_library_catalog_unavailable_button_ok), null);
                } else {
                    mainActivity.openBook(sliderItem.getObjectId().toLowerCase(), getActivity(), null, null, false, null, null, true);
                }
            }
        }
    }

    @Override
    public void onArticleSelected(NewsArticle article) {
        openArticle(article);
    }

    @Override
    public void onChannelSelected(NewsChannel channel) {
        // Opening a channel works only from the dashboard and only when the channel shows at least
        // one current article.
        if (selectedCategoryId == null && channel.getNewsArticles().size() > 0) {
            ((MainActivity) getActivity()).showNewsChannel(appComponentId, channel.getId());
        }
    }

    public void setSelectedCategoryId(String selectedCategoryId) {
        this.selectedCategoryId = selectedCategoryId;
    }

    /**
     * The open is reported to the component before navigating; articles in event channels open the
     * event view, all others open the article view.
     */
    private void openArticle(final NewsArticle article) {
        ((AppComponentNews) appComponent).onArticleOpened(article.getId());

        if (article.getNewsChannel().getChannelType() == NewsChannel.ChannelType.EVENTS.getValue()) {
            ((MainActivity) getActivity()).showEvent(article.getId());
        } else {
            ((MainActivity) getActivity()).showNewsArticle(article.getId());
        }
    }

    private void refreshNews(boolean reloadItems) {
        new RefreshNewsTask(reloadItems, (SeltatecAndroidApplication)getActivity().getApplication()).execute();
    }

    private void reloadChannels() {
        // The data source list gives the channel order and settings (type, sorting, dashboard item
        // count); the stored Realm record supplies the object that is displayed.
        List<NewsChannel> channels = ((AppComponentNews) appComponent).getDataSource().getChannels();
        List<NewsChannel> newsChannels = new ArrayList<>();

        try (Realm realm = Realm.getDefaultInstance()) {
            for (NewsChannel channel : channels) {
                // In dashboard mode a channel shows at most its configured item count; in
                // single-channel mode it shows all matching articles.
                int numberOfDashboardItemsDisplayed = selectedCategoryId == null ? channel.getNumberOfDashboardItems() : Integer.MAX_VALUE;

                if (selectedCategoryId != null && !selectedCategoryId.equals(channel.getId())) {
                    continue;
                }

                NewsChannel newsChannel = realm.where(NewsChannel.class).equalTo("id", channel.getId()).findFirst();
                // Channels with no stored record are skipped and do not appear.
                if (newsChannel == null) {
                    continue;
                }

                // A detached copy can have its article list edited and still be used after the
                // Realm closes at the end of the try block; clearing its articles does not touch
                // stored data.
                newsChannel = realm.copyFromRealm(newsChannel);
                newsChannels.add(newsChannel);

                newsChannel.getNewsArticles().clear();

                List<NewsArticle> articles;
                // Event articles only need validTo at or after now, so upcoming events appear
                // before their validFrom; other articles must also have validFrom at or before
                // now.
                if (channel.getChannelType() == NewsChannel.ChannelType.EVENTS.getValue()) {
                    articles = realm.where(NewsArticle.class).equalTo("newsChannel.id", newsChannel.getId()).greaterThanOrEqualTo("validTo", new Date()).sort("publicationDate", channel.getSorting() == NewsChannel.Sorting.ASCENDING.getValue() ? Sort.ASCENDING : Sort.DESCENDING).findAll();
                } else {
                    articles = realm.where(NewsArticle.class).equalTo("newsChannel.id", newsChannel.getId()).lessThanOrEqualTo("validFrom", new Date()).greaterThanOrEqualTo("validTo", new Date()).sort("publicationDate", channel.getSorting() == NewsChannel.Sorting.ASCENDING.getValue() ? Sort.ASCENDING : Sort.DESCENDING).findAll();
                }

                // The count covers all current articles, not only the ones shown: 12 matches with
                // a dashboard limit of 4 give numberOfArticles 12 and four copied articles.
                newsChannel.setNumberOfArticles(articles.size());

                for (int i = 0; i < Math.min(numberOfDashboardItemsDisplayed, articles.size()); i++) {
                    newsChannel.getNewsArticles().add(realm.copyFromRealm(articles.get(i)));
                }
            }
        }

        adapter.setChannels(newsChannels);

        // Stops the pull-to-refresh spinner whether or not the refresh reached the network.
        swipeRefreshLayout.setRefreshing(false);
    }

    private class RefreshNewsTask extends AsyncTask<String, Void, Void> {
        private boolean reloadItems;
        private SeltatecAndroidApplication app;

        private RefreshNewsTask(boolean reloadItems, SeltatecAndroidApplication app) {
            this.reloadItems = reloadItems;
            this.app = app;
        }

        @Override
        protected Void doInBackground(String... ignore) {
            // When offline, both refresh steps are skipped and onPostExecute still reloads the
            // grid from what is already stored.
            if (!WebUtils.isOnline(app)) {
                return null;
            }

            try {
                app.libraryProvider.setOnline(true);

                if (StringUtils.isNotBlank(sliderUrl)) {
                    // With defaultValue "", placeholders other than the timestamp (given in
                    // milliseconds) render as empty text instead of failing.
                    Template urlTemplate = Mustache.compiler().defaultValue("").compile(sliderUrl);
                    Map<String,Object> params = new HashMap<>();
                    params.put("timestamp", new Date().getTime());
                    // The template in sliderUrl stays, so the next refresh fills in a new
                    // timestamp.
                    String newsSliderUrl = urlTemplate.execute(params);
                    new NewsSliderParser().loadNewsSlider(newsSliderUrl);
                }
            } catch (Exception e) {
                Log.d("SELTATEC", "could not refresh news slider items: " + e.getLocalizedMessage());
                e.printStackTrace();
            }

            try {
                ((AppComponentNews) appComponent).getDataSource().refresh(reloadItems);
            } catch (Exception e) {
                Log.d("SELTATEC", "could not refresh news items: " + e.getLocalizedMessage());
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // Runs reloadChannels on the main thread 500 ms after the background work ends,
            // because it touches the adapter and the refresh view.
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    reloadChannels();
                }
            }, 500);
        }
    }
}
