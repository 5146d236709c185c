/*
 * Stand-in for Realm Java 10 (io.realm:realm-android-library), whose native library loads only on
 * Android: an in-memory store kept in this process. Only the members the app calls.
 */
package io.realm.internal;

/**
 * Implemented by the proxy classes Realm generates for managed objects. This stand-in keeps managed
 * objects as instances of the model classes themselves, so no object implements it.
 */
public interface RealmObjectProxy {

    /**
     * Realm's RealmObjectProxy also declares realmGet$proxyState(). This stub declares only this
     * method.
     */
    void realm$injectObjectContext();
}
