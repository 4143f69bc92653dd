/*
 * Hook that migrates stored values by reading the given preferences and writing through the given
 * editor.
 */
package com.apptimize;

import android.content.SharedPreferences;

public interface PreferencesMigration {
    void migrate(SharedPreferences sharedPreferences, SharedPreferences.Editor editor);
}
