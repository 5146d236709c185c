/*
 * Builds the main screen from the application's component list. It adds one equal-width tab per
 * component, a header button per configured info page, and a language button that shows only when
 * there is more than one language. Selecting a component creates its fragment by reflection; the
 * fragment is either shown as a dialog or swapped into the content area, and then the header is
 * redrawn. currentComponentId is kept across recreation through the saved state and is passed to
 * the alert, language, newsletter and info dialogs. Store events from the EventBus mark a bought
 * book as paid in Realm.
 */
package de.seltatec.android.view;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Lifecycle;

import de.diefachwelt.kiosk.R;
import de.seltatec.android.core.AppComponent;
import de.seltatec.android.core.events.StoreTransactionEvent;
import de.seltatec.android.domain.book.Book;
import de.seltatec.android.view.books.BookDetailActivity;
import de.seltatec.android.view.common.AlertDialogFragment;
import de.seltatec.android.view.common.DefaultDialogFragment;
import de.seltatec.android.view.events.EventDetailActivity;
import de.seltatec.android.view.info.InfoDialogFragment;
import de.seltatec.android.view.news.NewsFragment;
import de.seltatec.android.view.newsletter.NewsletterDialogFragment;
import de.seltatec.android.view.reader.ReaderContainerActivity;
import de.seltatec.android.view.settings.LanguageSettingsDialogFragment;

import de.greenrobot.event.EventBus;

import io.realm.Realm;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The main screen: a header, the fragment of the selected app component and a tab per component.
 * Each component's fragment is made by the static newInstance(int) of its ControllerClass.
 */
public class MainActivity extends BasicActivity
{
    private static final String	LANGUAGE_DIALOG_TAG = "languageDialog";

    public View					searchTeaserView;

    private LinearLayout		tabsLayout;
    private TextView			titleTextView;
    /**
     * -1 means no component is selected: updateHeader then highlights no tab and shows the app
     * name.
     */
    private int					currentComponentId = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // BasicActivity sets application and realm before its own super call, so both are ready
        // for the code below.
        super.onCreate(savedInstanceState);

        setContentView(R.layout.main);

        if(getSupportActionBar() != null)
        {
            getSupportActionBar().hide();
        }

        searchTeaserView = findViewById(R.id.layout_main_header);
        titleTextView = findViewById(R.id.textview_main_title);
        tabsLayout = findViewById(R.id.layout_main_tabs);

        // Tabs are added in list order, and updateHeader highlights the tab whose index equals
        // currentComponentId. Highlighting matches only when each component's id equals its
        // position in appComponents.
        for(final AppComponent component : application.appComponents)
        {
            Button tab = new Button(this);
            tab.setText(component.getName());
            tab.setAllCaps(false);
            // six labels side by side at a phone's width
            tab.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            // Only the horizontal padding is removed, which leaves the whole equal share of the
            // row for the label.
            tab.setPadding(0, tab.getPaddingTop(), 0, tab.getPaddingBottom());
            tab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectComponent(component.getId());
                }
            });
            // A width of 0 with weight 1 gives every tab the same share of the row.
            tabsLayout.addView(tab, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        }

        addInfoButtons();

        Button languageButton = findViewById(R.id.button_main_language);
        languageButton.setVisibility(application.languages.length() > 1 ? View.VISIBLE : View.GONE);
        languageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showLanguageSettings();
            }
        });

        // The fragment manager restores a shown language dialog after recreation; it is looked up
        // by its tag and given a listener again, so that saving still changes the language.
        Fragment languageDialog = getSupportFragmentManager().findFragmentByTag(LANGUAGE_DIALOG_TAG);
        if(languageDialog != null)
        {
            listenToLanguageDialog((LanguageSettingsDialogFragment) languageDialog);
        }

        // EventBus delivers StoreTransactionEvent to onEvent by its name. The matching unregister
        // happens in onDestroy.
        EventBus.getDefault().register(this);

        if(application.storeProvider != null)
        {
            // The store config's PublicKey is passed to billing, or an empty string when the key
            // is absent.
            application.storeProvider.initBilling(this, application.storeProvider.getConfig().optString("PublicKey", ""));
        }

        // The fragment manager restores the content fragment itself, so only the id is read back
        // and the tabs and title are redrawn.
        if(savedInstanceState != null)
        {
            currentComponentId = savedInstanceState.getInt("currentComponentId", -1);
            updateHeader();
        }
        else if(application.initialComponent != null)
        {
            // On a first start, the configured initial component is selected. Without one, no
            // component is selected.
            selectComponent(application.initialComponent.getId());
        }
    }

    @Override
    protected void onDestroy()
    {
        EventBus.getDefault().unregister(this);

        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        outState.putInt("currentComponentId", currentComponentId);
    }

    /**
     * Shows the component's fragment; a component whose controller is a dialog is shown on top
     * of the current one.
     */
    public void selectComponent(int componentId)
    {
        AppComponent component = application.getAppComponent(componentId);
        Fragment fragment;

        try
        {
            // The component's controller class name is resolved, and its static newInstance(int)
            // is invoked with a null target. For example, a component with id 2 gets
            // ControllerClass.newInstance(2).
            fragment = (Fragment) Class.forName(component.getControllerClass()).getMethod("newInstance", int.class).invoke(null, componentId);
        }
        catch(Exception exception)
        {
            // A missing class or method, an exception from newInstance, or a result that is not a
            // Fragment is logged, and the current selection stays as it was.
            Log.e("READERAPP", "could not create the fragment of component " + component.getName() + ": " + Log.getStackTraceString(exception));
            return;
        }

        FragmentManager fragmentManager = getSupportFragmentManager();

        // A dialog component leaves currentComponentId, the content and the highlighted tab
        // unchanged.
        if(fragment instanceof DialogFragment)
        {
            ((DialogFragment) fragment).show(fragmentManager, "component" + componentId);
            return;
        }

        // Pops every back stack entry, such as a channel added by showNewsChannel, before the
        // content is replaced.
        fragmentManager.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        // commitNow performs the swap at once, and the STARTED cap keeps the new fragment from
        // being resumed in this transaction.
        fragmentManager.beginTransaction().replace(R.id.layout_main_content, fragment, "component" + componentId)
                .setMaxLifecycle(fragment, Lifecycle.State.STARTED).commitNow();
        // Resumed once the caller is done, so that what it hands over (a pending query) is there in onResume.
        fragmentManager.beginTransaction().setMaxLifecycle(fragment, Lifecycle.State.RESUMED).commit();

        // Set only once a non-dialog fragment has been placed.
        currentComponentId = componentId;
        updateHeader();
    }

    public AppComponentFragment getCurrentComponentFragment()
    {
        // Null when the content area is empty or holds a fragment that does not extend
        // AppComponentFragment.
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.layout_main_content);

        return fragment instanceof AppComponentFragment ? (AppComponentFragment) fragment : null;
    }

    private void updateHeader()
    {
        // With currentComponentId 2, the third tab gets colorTabSelected and the others
        // colorPrimaryDark. With -1, no tab matches.
        for(int i = 0; i < tabsLayout.getChildCount(); i++)
        {
            View tab = tabsLayout.getChildAt(i);
            tab.setSelected(i == currentComponentId);
            tab.setBackgroundColor(getResources().getColor(i == currentComponentId ? R.color.colorTabSelected : R.color.colorPrimaryDark, getTheme()));
            ((Button) tab).setTextColor(getResources().getColor(R.color.colorTextPrimaryLight, getTheme()));
        }

        // Shows the selected component's name, or the app name while no component is selected.
        titleTextView.setText(currentComponentId >= 0 ? application.getAppComponent(currentComponentId).getName() : getString(R.string.app_name));
    }

    public void showAlert(String title, String message, String cancelText, String okText, DefaultDialogFragment.DialogListener listener)
    {
        // The dialog is tied to the current component, and the same "alertDialog" tag is used for
        // every alert.
        AlertDialogFragment dialog = AlertDialogFragment.newInstance(currentComponentId);
        dialog.setDialogTitle(title);
        dialog.setDialogMessage(message);
        dialog.setCancelText(cancelText);
        dialog.setOkText(okText);
        dialog.setDialogListener(listener);
        dialog.show(getSupportFragmentManager(), "alertDialog");
    }

    public void showMessage(String message, int duration)
    {
        application.showToast(message, duration);
    }

    public void showLanguageSettings()
    {
        // The dialog receives the whole language list as JSON text, plus the current language's
        // code from its Language key.
        LanguageSettingsDialogFragment dialog = LanguageSettingsDialogFragment.newLanguageDialog(currentComponentId,
                application.languages.toString(), application.currentLanguage.optString("Language"));
        listenToLanguageDialog(dialog);
        dialog.show(getSupportFragmentManager(), LANGUAGE_DIALOG_TAG);
    }

    /**
     * Saving the dialog (its only button) makes the selected language the app language.
     */
    private void listenToLanguageDialog(final LanguageSettingsDialogFragment dialog)
    {
        dialog.setDialogListener(new DefaultDialogFragment.DialogListener() {
            @Override
            public void onButtonClicked(int which) {
                // Runs for any button because which is not checked, and applies each language
                // whose Language code equals the dialog's selection.
                for(int i = 0; i < application.languages.length(); i++)
                {
                    JSONObject language = application.languages.optJSONObject(i);

                    if(language.optString("Language").equals(dialog.selectedLanguage))
                    {
                        application.changeLanguage(language, true);
                    }
                }
            }
        });
    }

    /**
     * Shows the book's detail screen; with openReader a downloaded book opens in the reader at once
     * (in the given mode, at the page autoOpenPage).
     */
    public void openBook(String bookId, Activity activity, ReaderContainerActivity.ReaderMode readerMode, String autoOpenPage,
            Boolean indexSearchAutoDisplay, String searchQuery, Integer selectedResultIndex, boolean openReader)
    {
        // The given activity starts the detail screen, and it need not be this one.
        Intent intent = new Intent(activity, BookDetailActivity.class);
        intent.putExtra("bookId", bookId);
        intent.putExtra("openReader", openReader);
        if(readerMode != null)
        {
            // The mode is sent as its enum name; the extra is left out when readerMode is null.
            intent.putExtra("preferredReaderMode", readerMode.name());
        }
        // autoOpenPage is sent as initialTarget even when it is null.
        intent.putExtra("initialTarget", autoOpenPage);
        activity.startActivity(intent);
    }

    /**
     * A single issue bought in the store is paid from now on, and waits for its download; a store
     * error's message is shown over whichever screen is in front.
     */
    public void onEvent(StoreTransactionEvent event)
    {
        // A subscription error is shown as a long toast, and the next check then returns, because
        // its type is not single-issue success.
        if(event.getEventType() == StoreTransactionEvent.StoreEventType.PURCHASE_SUBSCRIPTION_ERROR)
        {
            showMessage(event.getMessage(), Toast.LENGTH_LONG);
        }
        if(event.getEventType() != StoreTransactionEvent.StoreEventType.PURCHASE_SINGLE_ISSUE_SUCCESS)
        {
            return;
        }

        // The purchase's product id is looked up as the book's id. A purchase without a matching
        // book changes nothing.
        final Book book = realm.where(Book.class).equalTo("id", event.getProductId()).findFirst();

        if(book != null)
        {
            // A managed Realm object may only change inside a transaction; the book found above is
            // modified here.
            realm.executeTransaction(new Realm.Transaction() {
                @Override
                public void execute(Realm realm) {
                    book.setPaid(true);
                    // Only a book that is not installed moves to DOWNLOADPENDING. A book in any
                    // other state keeps that state but is still marked paid.
                    if(book.getInstallationState() == Book.InstallationState.NONE.getValue())
                    {
                        book.setInstallationState(Book.InstallationState.DOWNLOADPENDING.getValue());
                    }
                }
            });
        }
    }

    /**
     * Shows one channel of a news component alone; back returns to the dashboard.
     */
    public void showNewsChannel(int componentId, String channelId)
    {
        // The channel is set before the fragment is committed, so the fragment has it when it is
        // created.
        NewsFragment fragment = NewsFragment.newInstance(componentId);
        fragment.setSelectedCategoryId(channelId);

        // Put on the back stack, so back brings back the replaced fragment. selectComponent clears
        // such entries.
        getSupportFragmentManager().beginTransaction().replace(R.id.layout_main_content, fragment, "newsChannel").addToBackStack(null).commit();
    }

    public void showEvent(String eventId)
    {
        startActivity(new Intent(this, EventDetailActivity.class).putExtra("eventId", eventId));
    }

    /**
     * A news article opens on the news detail screen that events use.
     */
    public void showNewsArticle(String articleId)
    {
        // Uses the same detail screen as events, with the article id passed as the eventId extra.
        showEvent(articleId);
    }

    public void showNewsletter()
    {
        NewsletterDialogFragment.newInstance(currentComponentId).show(getSupportFragmentManager(), "newsletterDialog");
    }

    /**
     * A header button per entry of the settings' InfoPages opens its info dialog.
     */
    private void addInfoButtons()
    {
        JSONArray infoPages = application.configuration.getInfoPages();

        // The null check in the condition skips the loop when no InfoPages are configured.
        for(int i = 0; infoPages != null && i < infoPages.length(); i++)
        {
            final JSONObject info = infoPages.optJSONObject(i);

            // Each button is inserted before the header's last child, so the buttons keep their
            // configured order ahead of that child; the header must be a LinearLayout.
            Button button = new Button(this);
            button.setText(info.optString("Title"));
            button.setAllCaps(false);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showInfo(info);
                }
            });
            ((LinearLayout) searchTeaserView).addView(button, ((LinearLayout) searchTeaserView).getChildCount() - 1);
        }
    }

    public void showInfo(JSONObject info)
    {
        // Missing keys become empty strings, and a missing PoweredByEnabled becomes false.
        InfoDialogFragment.newInstance(currentComponentId, info.optString("Title"), info.optString("Content"),
                info.optString("ContentSyncGroup"), info.optString("SyncUrl"), info.optBoolean("PoweredByEnabled")).show(getSupportFragmentManager(), "infoDialog");
    }
}
