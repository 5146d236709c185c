/*
 * An Application subclass that builds app-wide state before any other part of the app runs.
 * onCreate creates the covers and books folders, sets up Realm with its schema version and
 * migration, then reads the raw appsettings resource, decrypts it with XOREncryption and parses it
 * into an ApplicationConfigurationPlist. From that configuration it sets up the language, app
 * components and providers in a fixed order. The results sit in public fields that other code
 * reads through the application object. Realm has to be set up before the configuration is loaded,
 * because initLanguage counts Book objects through the default Realm instance.
 */
package de.seltatec.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.LocaleList;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import de.diefachwelt.kiosk.R;
import de.seltatec.android.basket.BasketProvider;
import de.seltatec.android.core.AppComponent;
import de.seltatec.android.core.configuration.ApplicationConfiguration;
import de.seltatec.android.core.configuration.ApplicationConfigurationPlist;
import de.seltatec.android.core.database.DatabaseMigration;
import de.seltatec.android.core.download.DownloadProvider;
import de.seltatec.android.core.events.ApplicationLanguageChangedEvent;
import de.seltatec.android.core.security.HttpAuthenticator;
import de.seltatec.android.core.utils.encryption.XOREncryption;
import de.seltatec.android.core.utils.network.WebUtils;
import de.seltatec.android.domain.book.Book;
import de.seltatec.android.domain.book.BookCategory;
import de.seltatec.android.domain.book.hotspots.Hotspot;
import de.seltatec.android.library.LibraryProvider;
import de.seltatec.android.login.LoginProvider;
import de.seltatec.android.news.AppComponentNews;
import de.seltatec.android.statistics.DefaultStatisticsProvider;
import de.seltatec.android.statistics.StatisticsProvider;
import de.seltatec.android.store.StoreProvider;
import de.seltatec.android.view.html.ExternalWebViewActivity;

import io.realm.Realm;
import io.realm.RealmConfiguration;
import io.realm.RealmQuery;
import io.realm.Sort;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.Authenticator;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Locale;

import de.greenrobot.event.EventBus;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import org.apache.commons.io.IOUtils;

import org.apache.commons.lang3.StringUtils;

public class SeltatecAndroidApplication extends Application
{
    /**
     * Filled in configuration order by initAppComponents; each component's id equals its index, so
     * getAppComponent(id) returns that component.
     */
    public ArrayList<AppComponent>		appComponents;

    /**
     * Absolute paths set by createContentDirectories, below the app's private content folder.
     */
    public String							coversPath;
    public String							booksPath;

    public ApplicationConfiguration			configuration;
    public JSONArray						languages;
    /**
     * Stays null only if neither a stored preference nor initLanguage's fallback chose a language;
     * setLanguage and changeLanguage replace it.
     */
    public JSONObject						currentLanguage;

    /**
     * Set to the last component flagged InitialSelection; stays null if no component is flagged.
     */
    public AppComponent						initialComponent;
    /**
     * Null unless the configured username is not blank; see initAuthenticator.
     */
    public HttpAuthenticator				authenticator;
    public LoginProvider					loginProvider;
    public BasketProvider                   basketProvider;
    /**
     * Set when a component's ControllerClass contains ".shop.". That component object is also
     * stored in appComponents, and if several match, the last one wins.
     */
    public LibraryProvider					libraryProvider;
    public StoreProvider					storeProvider;
    public DownloadProvider					downloadProvider;
    /**
     * Never null once initStatisticsProvider has run, because it falls back to
     * DefaultStatisticsProvider.
     */
    public StatisticsProvider               statisticsProvider;
    public Hotspot activeHotspot;
    public String activeBookId;


    private void createContentDirectories()
    {
        File					dir;

        // getDir creates the private content folder if needed and returns it.
        dir = getDir("content", Context.MODE_PRIVATE);

        File					coversDir;

        coversDir = new File(dir.getAbsolutePath() + File.separator + "covers");
        // The mkdir result is not checked, so a folder left by an earlier run is reused as it is.
        coversDir.mkdir();

        coversPath = coversDir.getAbsolutePath();

        File					booksDir;

        booksDir = new File(dir.getAbsolutePath() + File.separator + "books");
        booksDir.mkdir();

        booksPath = booksDir.getAbsolutePath();
    }

    /**
     * Returns the language entry chosen before, or null. With exactly one configured language that
     * entry is returned without reading preferences. Otherwise the stored code is uppercased and
     * compared with each entry's Language field, so a stored "de" matches an entry "DE". Null
     * means nothing is stored or nothing matches.
     */
    private JSONObject findCurrentLanguage()
    {
        JSONArray languages = configuration.getLanguages();

        if(languages.length() == 1)
        {
            return languages.optJSONObject(0);
        }

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

        String language = prefs.getString("lvb_preferences_user_language", null);

        if(language == null)
        {
            return null;
        }
        else
        {
            for(int i = 0; i < languages.length(); i++)
            {
                JSONObject iterator = languages.optJSONObject(i);

                if(iterator.optString("Language").equals(language.toUpperCase()))
                {
                    return iterator;
                }
            }
        }

        return null;
    }

    /**
     * Returns the first entry whose Default flag is true; a missing flag counts as false. Returns
     * null if no entry has it.
     */
    private JSONObject findDefaultLanguage()
    {
        JSONArray languages = configuration.getLanguages();

        for(int i = 0; i < languages.length(); i++)
        {
            JSONObject iterator = languages.optJSONObject(i);

            if(iterator.optBoolean("Default", false) == true)
            {
                return iterator;
            }
        }

        return null;
    }

    /**
     * Walks the device locales in the user's order and returns the first configured entry whose
     * Language matches a locale's language code in upper case. With locales fr-FR then en-US and
     * configured DE and EN, FR finds nothing and EN matches. Falls back to findDefaultLanguage.
     */
    private JSONObject findDeviceLanguage()
    {
        JSONArray languages = configuration.getLanguages();

        LocaleList locales = this.getResources().getConfiguration().getLocales();

        for(int i = 0; i < locales.size(); i++)
        {
            Locale locale = locales.get(i);

            String deviceLanguage = locale.getLanguage().toUpperCase();

            for(int j = 0; j < languages.length(); j++)
            {
                JSONObject iterator = languages.optJSONObject(j);

                if(iterator.optString("Language").equals(deviceLanguage))
                {
                    return iterator;
                }
            }
        }

        return findDefaultLanguage();
    }

    /**
     * Builds one AppComponent per configuration entry. getString, getBoolean and getJSONObject
     * throw JSONException on a missing key, which stops the loop and fails onCreate.
     */
    private void initAppComponents() throws JSONException
    {
        this.appComponents = new ArrayList<AppComponent>();

        JSONArray components = this.configuration.getAppComponents();

        // Runs alongside o and always has the same value, giving ids 0 to n-1 in list order.
        int i = 0;

        for(int o = 0; o < components.length(); o++)
        {
            JSONObject appComponentEntry = components.getJSONObject(o);

            AppComponent appComponent;

            // The component class is chosen by text in ControllerClass: ".news." gives
            // AppComponentNews, ".shop." gives a LibraryProvider sorted by date, and anything else
            // a plain AppComponent.
            if(appComponentEntry.getString("ControllerClass").contains(".news."))
            {
                appComponent = new AppComponentNews();
            }
            else if(appComponentEntry.getString("ControllerClass").contains(".shop."))
            {
                appComponent = this.libraryProvider = new LibraryProvider(LibraryProvider.Sorting.SORTING_DATE);
            }
            else
            {
                appComponent = new AppComponent();
            }

            appComponent.setId(i);
            appComponent.application = this;
            appComponent.setName(appComponentEntry.getString("Name"));
            appComponent.setControllerClass(appComponentEntry.getString("ControllerClass"));
            appComponent.setXibName(appComponentEntry.getString("XIBName"));
            appComponent.setIconClass(appComponentEntry.getString("IconClass"));
            appComponent.setInitialSelection(appComponentEntry.getBoolean("InitialSelection"));
            appComponent.setGlobalLibraryProvider(appComponentEntry.getBoolean("GlobalLibraryProvider"));
            // The key is read as spelled here, so the configuration must use this exact name.
            appComponent.setGlobalSearchProvider(appComponentEntry.getBoolean("GloablSearchProvider"));

            if(appComponent.isInitialSelection())
            {
                this.initialComponent = appComponent;
            }

            appComponent.setSubtitle("");
            // Parameters is required; an entry without it throws JSONException.
            appComponent.setParameters(appComponentEntry.getJSONObject("Parameters"));

            this.appComponents.add(appComponent);

            i++;

            Log.i("READERAPP", "------> added appComponent " + appComponent.getName() + " with id: " + appComponent.getId() + " and class: " + appComponent.getClass());
        }
    }

    /**
     * A language found through the stored preference or a single configured entry is used as is,
     * and no change event is posted. Otherwise one is picked and stored through setLanguage with
     * forced set to false.
     */
    private void initLanguage()
    {
        this.languages = configuration.getLanguages();
        this.currentLanguage = findCurrentLanguage();

        Log.d("READERAPP", "----> currentAppLanguage: " + this.currentLanguage);

        if(this.currentLanguage != null)
        {
            Log.d("READERAPP", "----> currentAppLanguage identifier: " + this.currentLanguage.optString("Language"));
        }

        if(this.currentLanguage == null)
        {
            JSONObject defaultLanguage = findDefaultLanguage();

            Log.d("READERAPP", "------> defaultLanguage: " + defaultLanguage.optString("Language"));

            JSONObject deviceMatchingOrDefaultLanguage = findDeviceLanguage();

            Log.d("READERAPP", "------> deviceMatchingOrDefaultLanguage: " + deviceMatchingOrDefaultLanguage.optString("Language"));

            // Uses the default configuration that initRealm set; the instance is closed at the end
            // of this block.
            Realm realm = Realm.getDefaultInstance();
            RealmQuery<Book> query = realm.where(Book.class);
            Log.d("READERAPP", "------> number of existing books: " + query.count());

            // Keep the default language if books already exist and it differs from the device language
            if(!defaultLanguage.optString("Language").equals(deviceMatchingOrDefaultLanguage.optString("Language"))
            && query.count() > 0)
            {
                Log.d("READERAPP", "------> using defaultLanguage");
                this.setLanguage(defaultLanguage, false);
            }
            else
            {
                Log.d("READERAPP", "------> using deviceMatchingOrDefaultLanguage");
                this.setLanguage(deviceMatchingOrDefaultLanguage, false);
            }
            realm.close();
        }
    }

    /**
     * Reads and decrypts the settings, then runs the setup steps in this order. The authenticator
     * is installed before anything else, and the language and components are set before the
     * providers. The first exception stops the remaining steps and reaches onCreate.
     */
    private void loadConfiguration() throws IOException, JSONException
    {
        final InputStream inputStream = this.getResources().openRawResource(R.raw.appsettings);
        String settings = IOUtils.toString(inputStream, StandardCharsets.UTF_8);

        IOUtils.closeQuietly(inputStream);

        // The resource text is decrypted before parsing; ApplicationConfigurationPlist receives
        // the decrypted text.
        settings = XOREncryption.decrypt(settings);

        this.configuration = new ApplicationConfigurationPlist(settings);


        initAuthenticator();
        initLanguage();
        initAppComponents();
        initLoginProvider();
        initDownloadProvider();
        initStoreProvider();
        initBasketProvider();
        initStatisticsProvider();
    }

    /**
     * Optional: without basket data basketProvider stays null. Otherwise the class named in
     * ProviderClass is created by reflection, which needs a public no-argument constructor. Any
     * failure is logged and rethrown, which stops startup.
     */
    private void initBasketProvider() {
        if(this.configuration.getBasketProviderData() != null){
            JSONObject basketProviderData = this.configuration.getBasketProviderData();
            try {
                this.basketProvider = (BasketProvider) Class.forName(basketProviderData.getString("ProviderClass")).newInstance();
                JSONObject parameters = basketProviderData.getJSONObject("Parameters");

                this.basketProvider.setParameters(parameters);

            } catch (Exception exception) {
                Log.e("READERAPP", "could not initialize basket provider: " + Log.getStackTraceString(exception));
                throw new RuntimeException(exception);
            }

            Log.i("READERAPP", "initialized basket provider: " + this.basketProvider.getClass());
        }
    }

    /**
     * Must run before loadConfiguration. Schema version 15 with DatabaseMigration lets older
     * database files be upgraded when opened. Queries and writes on the UI thread are allowed
     * because this runs on the main thread from onCreate.
     */
    private void initRealm()
    {
        Realm.init(this);

        RealmConfiguration.Builder realmConfigBuilder = new RealmConfiguration.Builder();
        realmConfigBuilder.schemaVersion(15L);
        realmConfigBuilder.migration(new DatabaseMigration());
        realmConfigBuilder.allowQueriesOnUiThread(true);
        realmConfigBuilder.allowWritesOnUiThread(true);
        RealmConfiguration realmConfig = realmConfigBuilder.build();

        Realm.setDefaultConfiguration(realmConfig);

        final Realm realm = Realm.getDefaultInstance();

        // Category id "0", titled "All", is created once and looked up on every later start.
        final BookCategory category = realm.where(BookCategory.class).equalTo("id", "0").findFirst();

        if(category == null)
        {
            final BookCategory newCategory = new BookCategory();
            newCategory.setId("0");
            newCategory.setTitle("All");

            realm.executeTransaction(new Realm.Transaction() {

                @Override
                public void execute(Realm realm) {

                    realm.copyToRealmOrUpdate(newCategory);
                }
            });
        }

        // Downloads interrupted by the previous app run are set back to pending
        final RealmQuery<Book> query = realm.where(Book.class);
        query.equalTo("installationState", Book.InstallationState.DOWNLOADINPROGRESS.getValue());

        // Each book reset from in progress to pending with zero progress runs in its own
        // transaction.
        for(final Book book: query.sort("validFrom", Sort.DESCENDING).findAll())
        {
            realm.executeTransaction(new Realm.Transaction() {

                @Override
                public void execute(Realm realm) {

                    book.setInstallationState(Book.InstallationState.DOWNLOADPENDING.getValue());
                    book.setDownloadProgress(0);
                    realm.insertOrUpdate(book);
                }
            });
        }

        realm.close();
    }

    /**
     * Unlike the other providers there is no null check, so missing download data or a missing
     * Parameters entry throws inside the try and is rethrown, which stops startup.
     */
    private void initDownloadProvider()
    {
        JSONObject downloadProviderData = this.configuration.getDownloadProviderData();

        try
        {
            JSONObject parameters = downloadProviderData.getJSONObject("Parameters");
            this.downloadProvider = new DownloadProvider(parameters);
        }
        catch (Exception exception)
        {
            Log.e("READERAPP", "could not initialize downloadProvider provider: " + Log.getStackTraceString(exception));
            throw new RuntimeException(exception);
        }

        Log.i("READERAPP", "initialized download provider: " + this.downloadProvider.getClass());
    }

    private void initAuthenticator() throws JSONException
    {
        JSONObject authenticatorInfo = this.configuration.getAuthenticationData();

        // getString throws JSONException if Username is missing, even though the value may be
        // blank.
        String username = authenticatorInfo.getString("Username");
        // Installs a process-wide default Authenticator only when StringUtils.isNotBlank accepts the username.
        if(StringUtils.isNotBlank(username))
        {
            this.authenticator = new HttpAuthenticator(authenticatorInfo.getString("Username"), authenticatorInfo.getString("Password"));
            // Authenticator.setDefault affects every java.net connection in the process that asks
            // for credentials, not only this app's own requests.
            Authenticator.setDefault(this.authenticator);
        }
    }

    /**
     * Optional like the basket provider: without login data loginProvider stays null. The created
     * provider receives its parameters, controller class and the configuration's login options,
     * and any failure stops startup.
     */
    private void initLoginProvider()
    {
        if(this.configuration.getLoginProviderData() != null)
        {
            JSONObject loginProviderData = this.configuration.getLoginProviderData();

            try
            {
                this.loginProvider = (LoginProvider) Class.forName(loginProviderData.getString("ProviderClass")).newInstance();
                this.loginProvider.setParameters(loginProviderData.getJSONObject("Parameters"));
                this.loginProvider.setControllerClass(loginProviderData.getString("ControllerClass"));
                this.loginProvider.setLoginOptions(this.configuration.getLoginOptions());

            }
            catch(Exception exception)
            {
                Log.e("READERAPP", "could not initialize login provider: " + Log.getStackTraceString(exception));
                throw new RuntimeException(exception);
            }

            Log.i("READERAPP", "initialized login provider: " + this.loginProvider.getClass());
        }
    }

    /**
     * Failures here are only logged, not rethrown. With Enabled true but Provider empty,
     * Class.forName("") throws, the error is logged and DefaultStatisticsProvider is used.
     * initialize(this) runs on whichever provider results.
     */
    private void initStatisticsProvider() {

        JSONObject data = this.configuration.getStatisticsData();

        if(data != null && data.optBoolean("Enabled", false) == true) {
            try {

                this.statisticsProvider = (StatisticsProvider) Class.forName(data.optString("Provider", "")).newInstance();

            } catch (Exception exception) {
                Log.e("READERAPP", "could not initiate statistics provider: " + exception.getMessage());
            }
        }
        if(this.statisticsProvider == null){
            this.statisticsProvider = new DefaultStatisticsProvider();
        }

        this.statisticsProvider.initialize(this);
    }

    private void initStoreProvider()
    {
        if(this.configuration.getStoreProviderData() != null)
        {
            JSONObject storeProviderData = this.configuration.getStoreProviderData();

            try
            {
                this.storeProvider = (StoreProvider) Class.forName(storeProviderData.getString("ProviderClass")).newInstance();
                JSONObject parameters = storeProviderData.getJSONObject("Parameters");

                // Credentials from the authentication data are added to the store parameters; a
                // missing field becomes an empty string.
                parameters.put("Username", this.configuration.getAuthenticationData().optString("Username", ""));
                parameters.put("Password", this.configuration.getAuthenticationData().optString("Password", ""));

                this.storeProvider.setConfig(parameters);

            }
            catch(Exception exception)
            {
                Log.e("READERAPP", "could not initialize store provider: " + Log.getStackTraceString(exception));
                throw new RuntimeException(exception);
            }

            Log.i("READERAPP", "initialized store provider: " + this.storeProvider.getClass());
        }
    }

    /**
     * Stores the entry's Language code, or "DE" if the entry has none, in the shared preferences
     * that findCurrentLanguage reads on the next start. commit writes before returning. It then
     * posts an ApplicationLanguageChangedEvent with the entry and the forced flag on the default
     * EventBus.
     */
    private void setLanguage(JSONObject info, boolean forced)
    {
        this.currentLanguage = info;

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor edit = prefs.edit();

        edit.putString("lvb_preferences_user_language", this.currentLanguage.optString("Language", "DE"));
        edit.commit();


        ApplicationLanguageChangedEvent event = new ApplicationLanguageChangedEvent();

        event.setLanguage(info);
        event.setForced(forced);
        EventBus.getDefault().post(event);
    }

    /**
     * Runs the setup steps in the order they need and wraps any checked or unchecked exception in
     * a RuntimeException, so a setup failure stops the app at launch.
     */
    @Override
    public void onCreate()
    {
        super.onCreate();
        try
        {
            this.createContentDirectories();
            this.initRealm();
            this.loadConfiguration();
        }
        catch(Exception exception)
        {
            throw new RuntimeException(exception);
        }
    }

    /**
     * Acts only when no language is set or the code differs. With current DE, passing DE does
     * nothing, while passing EN stores it and posts the event.
     */
    public void changeLanguage(JSONObject info, boolean forced)
    {
        /* Check for new language selection */

        if(this.currentLanguage == null || this.currentLanguage.optString("Language").equals(info.optString("Language")) == false)
        {
            this.setLanguage(info, forced);
        }
    }

    public AppComponent  getAppComponent(int index)
    {
        // Throws IndexOutOfBoundsException for an index outside 0 to size-1.
        return this.appComponents.get(index);
    }

    /**
     * Returns the manifest versionName, or "" if the package lookup throws NameNotFoundException.
     */
    public String getAppVersion() {
        String appVersion;

        try
        {
            PackageInfo pInfo = this.getPackageManager().getPackageInfo(this.getPackageName(), 0);
            appVersion = pInfo.versionName;
        }
        catch (PackageManager.NameNotFoundException exception)
        {
            appVersion = "";

            Log.e("READERAPP", "could not obtain app version number: " + Log.getStackTraceString(exception));
        }

        return appVersion;
    }

    /**
     * Besides returning the result, it shows the no-internet alert when offline. That alert builds
     * an AlertDialog from this context, so the context must be able to show a window, such as an
     * Activity.
     */
    public boolean checkInternetConnection(Context context)
    {
        boolean connected;

        connected = WebUtils.isOnline(context);

        if(connected == false)
        {
            this.showNoInternetAlert(context);
        }

        return connected;
    }

    public void openExternalWebView(Activity activity, String url)
    {
        Intent i = new Intent(activity, ExternalWebViewActivity.class);
        // ExternalWebViewActivity reads the address from the "URL_TO_LOAD" extra.
        i.putExtra("URL_TO_LOAD", url);
        activity.startActivity(i);
    }

    public void sendEmail(Activity view, String address, String subject, String body)
    {
        Intent				intent;

        // ACTION_SENDTO with a mailto URI limits the chooser to apps that handle mail addresses;
        // subject and body are passed as extras.
        intent = new Intent(Intent.ACTION_SENDTO,  Uri.fromParts("mailto", address, null));
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, body);

        view.startActivity(Intent.createChooser(intent, "E-Mail versenden..."));
    }

    /**
     * Shows a message with one OK button whose listener does nothing; pressing the button closes
     * the dialog.
     */
    public void showAlert(Context context, String message)
    {
        AlertDialog dialog;

        dialog = new AlertDialog.Builder(context).create();
        dialog.setMessage(message);
        dialog.setButton(AlertDialog.BUTTON_POSITIVE, getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        dialog.show();
    }

    public void showNoInternetAlert(Context context)
    {
        this.showAlert(context, this.getResources().getString(R.string.lvb_common_error_no_internet_connection));
    }

    /**
     * Builds a toast from the custom toast layout, writes the message into its text view and shows
     * it at the bottom centre. The duration should be Toast.LENGTH_SHORT or Toast.LENGTH_LONG.
     */
    public void showToast(String message, int duration)
    {
        LayoutInflater 				inflater;
        Toast 						toast;
        View 						layout;
        TextView 					textView;

        inflater = (LayoutInflater) this.getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated without a parent, so layout parameters set on the root of the layout are not
        // applied.
        layout = inflater.inflate(R.layout.toast, null);
        textView = (TextView) layout.findViewById(R.id.text);
        textView.setText(message);

        toast = new Toast(this.getApplicationContext());
        toast.setGravity(Gravity.BOTTOM, 0, 0);

        toast.setDuration(duration);
        toast.setView(layout.findViewById(R.id.toast_layout_root));
        toast.show();
    }
}
