package de.seltatec.android.view;

import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import de.seltatec.android.SeltatecAndroidApplication;

import io.realm.Realm;

/**
 * Base of the app's dialogs: the application, a Realm instance, the component from the argument
 * "appComponentId" and, when shown from the main screen, that activity.
 */
public class AppComponentDialogFragment extends DialogFragment
{
    protected SeltatecAndroidApplication	app;
    protected Realm							realm;
    protected MainActivity					parentActivity;
    protected int							appComponentId;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        app = (SeltatecAndroidApplication) requireActivity().getApplication();
        // Each instance opens its own Realm and closes it in onDestroy.
        realm = Realm.getDefaultInstance();

        // Only set when shown from MainActivity; otherwise parentActivity stays null.
        if(getActivity() instanceof MainActivity)
        {
            parentActivity = (MainActivity) getActivity();
        }
        // Without arguments appComponentId stays 0.
        if(getArguments() != null)
        {
            appComponentId = getArguments().getInt("appComponentId");
        }

        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();

        realm.close();
    }
}
