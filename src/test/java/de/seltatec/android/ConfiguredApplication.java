package de.seltatec.android;

import android.content.res.Resources;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import de.diefachwelt.kiosk.R;

/**
 * The app with other settings for a test: {@link #settings}, when set, is read instead of
 * res/raw/appsettings. Tests use it with @Config(application = ConfiguredApplication.class).
 */
public class ConfiguredApplication extends SeltatecAndroidApplication {

    /**
     * Static so a test can set it before the application is built. Tests put it back to null after
     * each test.
     */
    public static String settings;

    private Resources resources;

    @Override
    public Resources getResources() {
        final Resources real = super.getResources();
        if (settings == null) {
            return real;
        }
        // The wrapper is built once. Every open reads settings anew, so a test may change it
        // between onCreate calls. Only the appsettings resource is replaced; every other id goes
        // to the real resources.
        if (resources == null) {
            resources = new Resources(real.getAssets(), real.getDisplayMetrics(), real.getConfiguration()) {
                @Override
                public InputStream openRawResource(int id) {
                    return id == R.raw.appsettings ? new ByteArrayInputStream(settings.getBytes(StandardCharsets.UTF_8)) : real.openRawResource(id);
                }
            };
        }
        return resources;
    }
}
