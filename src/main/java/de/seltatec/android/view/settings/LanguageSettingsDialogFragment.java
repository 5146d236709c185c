/*
 * Shows a dialog listing the languages passed in as a JSON array string, and records which one the
 * user picks. newLanguageDialog packs the component id, the array text and the current identifier
 * into the arguments. onCreate parses them back and picks a fullscreen theme on screens other than
 * XLARGE. onCreateView builds one row per known identifier, checks the current language and
 * updates the public selectedLanguage on each tap, which the caller reads after the dialog closes.
 */
package de.seltatec.android.view.settings;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.cardview.widget.CardView;

import de.diefachwelt.kiosk.R;
import de.seltatec.android.view.common.DefaultDialogFragment;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class LanguageSettingsDialogFragment extends DefaultDialogFragment {

    /**
     * Parsed in onCreate from the "languages" argument; each element is read as an object with a
     * "Language" string.
     */
    private JSONArray languages;
    private String currentLanguageIdentifier;

    public String selectedLanguage = ""; // read from outside to get back the selected language

    /**
     * The framework keeps the arguments bundle with the fragment, so onCreate can read the same
     * values again after the fragment is recreated.
     */
    public static LanguageSettingsDialogFragment newLanguageDialog(int appComponentId, String languages, String currentLanguageIdentifier){
        LanguageSettingsDialogFragment fragment = new LanguageSettingsDialogFragment();

        Bundle args = new Bundle();
        args.putInt("appComponentId", appComponentId);
        args.putString("languages", languages);
        args.putString("currentLanguageIdentifier", currentLanguageIdentifier);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            // After recreation the arguments are read again, as they are kept with the fragment.
            if(savedInstanceState != null){
                // restore
                languages = new JSONArray(getArguments().getString("languages"));
                currentLanguageIdentifier = getArguments().getString("currentLanguageIdentifier");
            } else {
                // first time
                languages = new JSONArray(getArguments().getString("languages"));
                currentLanguageIdentifier = getArguments().getString("currentLanguageIdentifier");
            }
        } catch (Exception e){
        }

        // Every device_size value except "XLARGE" gets a fullscreen theme without a title bar.
        if (!getResources().getString(R.string.device_size).equals("XLARGE")) {
            setStyle(STYLE_NORMAL, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        }
    }


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);

        // requestFeature has to run before the dialog's content is set, which is why it sits here
        // and not in onCreateView.
        if (!getResources().getString(R.string.device_size).equals("XLARGE")) {
            // Do something for small/normal/large screens
            dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // createDialogView builds the view from the language_dialog layout, with the change-title
        // string as its title.
        View v = createDialogView(inflater, container, savedInstanceState, R.layout.language_dialog, getString(R.string.lvb_application_language_change_title));

        //remove background from window
        if (getDialog() != null && getDialog().getWindow() != null) {
            // A transparent window background leaves only the card view's own background visible.
            getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }

        CardView backgroundCardView = (CardView) v.findViewById(R.id.cardview_language);
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) backgroundCardView.getLayoutParams();

        // Do something for large screens -> shrink width and height
        if (getResources().getString(R.string.device_size).equals("XLARGE")) {
            // On XLARGE screens the card is sized from the display. A 1920×1200 display gives a
            // 1267×600 card: 0.66 of the width, truncated to an int, and half of the height.
            Window window = getDialog().getWindow();
            Point size = new Point();
            window.getWindowManager().getDefaultDisplay().getSize(size);
            int width = size.x;
            int height = size.y;
            layoutParams.width = (int) (width * 0.66);
            layoutParams.height = (int) (height * 0.5);
            backgroundCardView.setLayoutParams(layoutParams);
        }

        // set close button text
        setCloseButtonText(getString(R.string.lvb_application_language_change_save));

        // listview
        List<String> languageNameArray = new ArrayList<>();
        // The array index of each row's language, as unknown identifiers get no row.
        final List<Integer> languageIndexArray = new ArrayList<>();
        // The row to pre-check; it stays 0 when the current identifier is not found.
        int currentIndex = 0;

        // Rows keep array order. An element without a "Language" key throws JSONException, which
        // skips only that element.
        for (int index = 0; index < languages.length(); index++) {

            String languageIdentifier;
            try {
                languageIdentifier = languages.getJSONObject(index).getString("Language");

                String languageName = null;

                // Only these eight identifiers get a localized name. Any other identifier gets no
                // row, but its array index still counts.
                if (languageIdentifier.equals("EN")) {
                    languageName = getString(R.string.lvb_language_english);
                } else if (languageIdentifier.equals("DE")) {
                    languageName = getString(R.string.lvb_language_german);
                } else if (languageIdentifier.equals("FR")) {
                    languageName = getString(R.string.lvb_language_frensh);
                } else if (languageIdentifier.equals("AT")) {
                    languageName = getString(R.string.lvb_language_austria);
                } else if (languageIdentifier.equals("NL")) {
                    languageName = getString(R.string.lvb_language_dutch);
                } else if (languageIdentifier.equals("DA")) {
                    languageName = getString(R.string.lvb_language_danish);
                } else if (languageIdentifier.equals("NO")) {
                    languageName = getString(R.string.lvb_language_norwegian);
                } else if (languageIdentifier.equals("SV")) {
                    languageName = getString(R.string.lvb_language_swedish);
                }
                // unknown identifiers get no list entry
                if (languageName != null) {
                    languageNameArray.add(languageName);
                    languageIndexArray.add(index);
                }

                if (currentLanguageIdentifier.equals(languageIdentifier)) {
                    // Maps the array index to its row. For the array [XX, DE] with current DE, XX
                    // gets no row and DE at index 1 becomes row 0, so indexOf(1) gives 0. An
                    // unknown current identifier yields -1, which max clamps to row 0. With
                    // duplicate identifiers the last match wins.
                    currentIndex = Math.max(0, languageIndexArray.indexOf(index));
                    // Seeds the result with the current language, so closing without a tap still
                    // returns it. If the current identifier is absent, selectedLanguage stays "".
                    selectedLanguage = languageIdentifier;
                }
            } catch (JSONException e) {
            }
        }

        ListView listviewLanguage = v.findViewById(R.id.listview_language);
        // Single choice mode keeps one highlighted row, which both setItemChecked and taps move.
        listviewLanguage.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        listviewLanguage.setAdapter(new ArrayAdapter<>(getActivity(), R.layout.language_list_item, languageNameArray));

        // check current language
        listviewLanguage.setItemChecked(currentIndex, true);

        // A tap only changes selectedLanguage; nothing is stored until the caller reads the field.
        listviewLanguage.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View v, int i, long l) {
                try {
                    // Reads the array at the index of the tapped row's language.
                    selectedLanguage = languages.getJSONObject(languageIndexArray.get(i)).getString("Language");
                } catch (JSONException e) {
                }
            }
        });

        return v;
    }
}
