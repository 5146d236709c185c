/*
 * Stand-in for Realm Java 10 (io.realm:realm-android-library), whose native library loads only on
 * Android: an in-memory store kept in this process. Only the members the app calls.
 */
package io.realm;

import java.io.File;

/**
 * Which Realm file to open and how: its path (default.realm in the app's files folder), schema
 * version and migration, and whether queries and writes may run on the UI thread (Realm 10's
 * defaults: queries yes, writes no).
 */
public class RealmConfiguration {

    private static final String DEFAULT_REALM_NAME = "default.realm";

    private final String path;
    private final long schemaVersion;
    private final RealmMigration migration;
    private final boolean allowQueriesOnUiThread;
    private final boolean allowWritesOnUiThread;

    private RealmConfiguration(Builder builder) {
        this.path = builder.path;
        this.schemaVersion = builder.schemaVersion;
        this.migration = builder.migration;
        this.allowQueriesOnUiThread = builder.allowQueriesOnUiThread;
        this.allowWritesOnUiThread = builder.allowWritesOnUiThread;
    }

    String getPath() {
        return path;
    }

    long getSchemaVersion() {
        return schemaVersion;
    }

    RealmMigration getMigration() {
        return migration;
    }

    boolean isAllowQueriesOnUiThread() {
        return allowQueriesOnUiThread;
    }

    boolean isAllowWritesOnUiThread() {
        return allowWritesOnUiThread;
    }

    public static class Builder {
        private final String path;
        private long schemaVersion;
        private RealmMigration migration;
        private boolean allowQueriesOnUiThread = true;
        private boolean allowWritesOnUiThread;

        public Builder() {
            if (Realm.getApplicationContext() == null) {
                throw new IllegalStateException("Call `Realm.init(Context)` before creating a RealmConfiguration");
            }
            this.path = new File(Realm.getApplicationContext().getFilesDir(), DEFAULT_REALM_NAME).getAbsolutePath();
        }

        public Builder schemaVersion(long schemaVersion) {
            if (schemaVersion < 0) {
                throw new IllegalArgumentException("Realm schema version numbers must be 0 (zero) or higher. Yours was: " + schemaVersion);
            }
            this.schemaVersion = schemaVersion;
            return this;
        }

        public Builder migration(RealmMigration migration) {
            if (migration == null) {
                throw new IllegalArgumentException("A non-null migration must be provided");
            }
            this.migration = migration;
            return this;
        }

        public Builder allowQueriesOnUiThread(boolean allowQueriesOnUiThread) {
            this.allowQueriesOnUiThread = allowQueriesOnUiThread;
            return this;
        }

        public Builder allowWritesOnUiThread(boolean allowWritesOnUiThread) {
            this.allowWritesOnUiThread = allowWritesOnUiThread;
            return this;
        }

        public RealmConfiguration build() {
            return new RealmConfiguration(this);
        }
    }
}
