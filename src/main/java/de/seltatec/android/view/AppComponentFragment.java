/*
 * Each component fragment gets the application, the AppComponent looked up from its argument id,
 * and a Realm instance held from onCreate to onDestroy. update is an empty Observer callback for
 * subclasses to override.
 */
package de.seltatec.android.view;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import de.seltatec.android.SeltatecAndroidApplication;
import de.seltatec.android.core.AppComponent;

import io.realm.Realm;

import java.util.Observable;
import java.util.Observer;

/**
 * Base of the fragments that show an app component; the component comes from the argument
 * "appComponentId". Observes providers that the subclass registers with.
 */
public class AppComponentFragment extends Fragment implements Observer
{
    protected SeltatecAndroidApplication	application;
    protected AppComponent					appComponent;
    protected int							appComponentId;
    protected Realm							realm;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // The fields are set before super.onCreate, so code that runs during the superclass call
        // already sees them.
        application = (SeltatecAndroidApplication) requireActivity().getApplication();

        if(getArguments() != null)
        {
            appComponentId = getArguments().getInt("appComponentId");
        }
        // Without arguments, appComponentId keeps its default 0 and the lookup uses id 0.
        appComponent = application.getAppComponent(appComponentId);
        realm = Realm.getDefaultInstance();

        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();

        // The Realm is closed only after super.onDestroy returns, so a subclass may still use it
        // in its own onDestroy before calling super.
        realm.close();
    }

    @Override
    public void update(Observable observable, Object data)
    {
    }
}
