/*
 * Stores a dashboard news channel as a Realm object: its settings as plain ints and strings, plus
 * the list of its articles. ChannelType and Sorting supply the int codes for the channel kinds and
 * orders. The channel itself keeps only the ints, so nothing here stops an unknown code from being
 * stored.
 */
package de.seltatec.android.domain.news;

import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.Ignore;
import io.realm.annotations.PrimaryKey;

/**
 * Realm model for a news channel of the dashboard, configured in the app settings (Type and Sorting
 * name the enum constants); its articles come from the channel's feed.
 */
public class NewsChannel extends RealmObject {

    public enum ChannelType {
        NEWS(0), EVENTS(1), YOUTUBE(2), VIMEO(3), FACEBOOK(4), WEBINARS(5), CONTACTS(6);

        private final int value;

        /**
         * Each constant carries an explicit code (EVENTS has 1), so reordering the constants does
         * not change the stored numbers.
         */
        ChannelType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * Order of the articles by publication date.
     */
    public enum Sorting {
        ASCENDING(0), DESCENDING(1);

        private final int value;

        Sorting(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    @PrimaryKey
    private String id;
    private String title;
    /**
     * A Realm column cannot hold an enum, so the type is kept as its int code.
     */
    private int channelType;
    private int position;
    private int sorting;
    private int numberOfDashboardItems;
    private boolean requiresGlobalSubscription;
    private String url;
    /**
     * For a managed channel, Realm supplies its own list in place of this initial one; appending
     * to it then requires a write transaction.
     */
    private RealmList<NewsArticle> newsArticles = new RealmList<>();

    /**
     * Number of valid articles, set on detached copies for the dashboard; not stored.
     */
    @Ignore
    private int numberOfArticles;

    public String getId() {
        return id;
    }

    public void setId(final String id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(final String title) {
        this.title = title;
    }

    public int getChannelType() {
        return channelType;
    }

    public void setChannelType(final int channelType) {
        this.channelType = channelType;
    }

    public void setPosition(final int position) {
        this.position = position;
    }

    public int getSorting() {
        return sorting;
    }

    public void setSorting(final int sorting) {
        this.sorting = sorting;
    }

    public int getNumberOfDashboardItems() {
        return numberOfDashboardItems;
    }

    public void setNumberOfDashboardItems(final int numberOfDashboardItems) {
        this.numberOfDashboardItems = numberOfDashboardItems;
    }

    public void setRequiresGlobalSubscription(final boolean requiresGlobalSubscription) {
        this.requiresGlobalSubscription = requiresGlobalSubscription;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(final String url) {
        this.url = url;
    }

    public RealmList<NewsArticle> getNewsArticles() {
        return newsArticles;
    }

    /**
     * A channel read fresh from Realm reports 0 here until setNumberOfArticles is called on that
     * copy.
     */
    public int getNumberOfArticles() {
        return numberOfArticles;
    }

    public void setNumberOfArticles(final int numberOfArticles) {
        this.numberOfArticles = numberOfArticles;
    }
}
