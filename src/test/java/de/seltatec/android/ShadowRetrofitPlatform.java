package de.seltatec.android;

import java.lang.reflect.Constructor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The host's answer to Retrofit's "am I on Android?" (it asks whether the VM is Dalvik): Retrofit
 * takes its Android platform, which delivers enqueued calls' callbacks on the main thread, as on a
 * device. Set for all tests and the launcher in robolectric.properties.
 */
@Implements(className = "retrofit2.Platform", isInAndroidSdk = false)
public class ShadowRetrofitPlatform {

    @Implementation
    protected static Object findPlatform() throws Exception {
        // Platform$Android is reached by name and its declared no-argument constructor made
        // accessible; any reflection failure is thrown on out of findPlatform.
        Constructor<?> android = Class.forName("retrofit2.Platform$Android").getDeclaredConstructor();
        android.setAccessible(true);
        return android.newInstance();
    }
}
