package de.seltatec.android.view;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import de.seltatec.android.SeltatecAndroidApplication;

import io.realm.Realm;

/**
 * Base of the app's activities: the application and a Realm instance that lives as long as the
 * activity.
 */
public class BasicActivity extends AppCompatActivity
{
    protected SeltatecAndroidApplication	application;
    protected Realm							realm;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        application = (SeltatecAndroidApplication) getApplication();
        // Set before super.onCreate, which may already recreate restored fragments that reach for
        // the activity.
        realm = Realm.getDefaultInstance();

        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        // Closed last, after the fragments are destroyed in super.onDestroy.
        realm.close();
    }
}
