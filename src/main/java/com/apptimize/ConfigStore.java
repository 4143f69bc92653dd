/*
 * Singleton access to two private shared-preferences files of the application context: one for
 * strings and one for booleans. Every boolean write goes through apply, which hands the flags file
 * and a single editor to a migration object and then saves asynchronously. requestValue looks up
 * the app's version name on a background pool and returns it through a callback.
 */
package com.apptimize;

import android.content.Context;
import android.content.SharedPreferences;

/** The SDK's preference-style persistent settings (one shared-preferences file). */
class ConfigStore {
    static final String TAG = ConfigStore.class.getSimpleName();
    private static final ConfigStore INSTANCE = new ConfigStore();

    private ConfigStore() {
    }

    static ConfigStore getInstance() {
        return INSTANCE;
    }

    SharedPreferences getPreferences(Context context) {
        // Using the application context gives the same file whatever context the caller holds.
        // MODE_PRIVATE keeps the file readable only by this app.
        return context.getApplicationContext().getSharedPreferences(TAG, Context.MODE_PRIVATE);
    }

    /** Flags live in a file of their own, so that a flag and a string never share a key. */
    SharedPreferences getFlags(Context context) {
        return context.getApplicationContext().getSharedPreferences(TAG + "Flags", Context.MODE_PRIVATE);
    }

    /** Applies the change to the flags in one edit. */
    void apply(Context context, PreferencesMigration change) {
        SharedPreferences preferences = getFlags(context);
        SharedPreferences.Editor editor = preferences.edit();
        // The change reads current values and writes into the editor. Nothing is saved until
        // apply() below, so all of its edits land together.
        change.migrate(preferences, editor);
        // apply() updates the in-memory preferences at once and writes to disk asynchronously, so
        // a following getBoolean already sees the new value.
        editor.apply();
    }

    String getString(Context context, String key, String defValue) {
        return getPreferences(context).getString(key, defValue);
    }

    void putString(Context context, String key, String value) {
        // Each call opens its own editor and applies asynchronously, so several string writes are
        // not grouped into one edit.
        getPreferences(context).edit().putString(key, value).apply();
    }

    boolean getBoolean(Context context, String key, boolean defValue) {
        return getFlags(context).getBoolean(key, defValue);
    }

    void putBoolean(Context context, String key, boolean value) {
        // A single boolean uses the same one-edit path as larger flag changes.
        apply(context, new BooleanPreferenceWriter(this, key, value));
    }

    /** Computes the app's version name in the background and hands it to the callback. */
    void requestValue(Context context, ValueCallback callback) {
        ThreadPools.background.execute(new ValueRequest(context, callback));
    }

    /** Background lookup for {@link #requestValue}. */
    static final class ValueRequest implements Runnable {
        final Context context;
        final ValueCallback callback;

        ValueRequest(Context context, ValueCallback callback) {
            this.context = context;
            this.callback = callback;
        }

        @Override
        public void run() {
            // Runs on the background pool, so the callback is called on that pool's thread, not on
            // the thread that made the request.
            callback.onValue(EnvironmentUtils.getVersionName(context));
        }
    }
}
