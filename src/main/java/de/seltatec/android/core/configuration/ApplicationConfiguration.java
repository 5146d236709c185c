package de.seltatec.android.core.configuration;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The app's settings: languages, app components, authentication, the providers and the reader's
 * hotspot types and share menu. Optional sections give null.
 */
public abstract class ApplicationConfiguration
{
    public abstract JSONArray getLanguages();

    /**
     * Each entry becomes one AppComponent.
     */
    public abstract JSONArray getAppComponents();

    /**
     * The plist implementation gives an empty object here instead of null, as it does for
     * getDownloadProviderData.
     */
    public abstract JSONObject getAuthenticationData();

    public abstract JSONObject getLoginProviderData();

    public abstract JSONObject getLoginOptions();

    public abstract JSONObject getDownloadProviderData();

    public abstract JSONObject getStoreProviderData();

    /**
     * Holds the BasketProvider class and its Parameters, from which the basket is created.
     */
    public abstract JSONObject getBasketProviderData();

    public abstract JSONObject getStatisticsData();

    /**
     * The hotspot types of the reader: entries with HotspotType and ModelClass.
     */
    public abstract JSONArray getSettings();

    public abstract JSONObject getShareMenuSettings();

    /**
     * The info pages of the main screen's header (imprint, privacy): entries with Title, Content,
     * ContentSyncGroup, SyncUrl and PoweredByEnabled; null when none are set.
     */
    public abstract JSONArray getInfoPages();
}
