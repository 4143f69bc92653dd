/*
 * A preferences migration that puts one fixed boolean under a fixed key into the given editor. It
 * ignores the passed SharedPreferences and the owner.
 */
package com.apptimize;

import android.content.SharedPreferences;

class BooleanPreferenceWriter implements PreferencesMigration {
            final boolean value;
            final ConfigStore owner;
            final String key;

            @Override
            public void migrate(SharedPreferences sharedPreferences, SharedPreferences.Editor editor) {
                // This only puts the value; it neither commits nor applies the editor.
                editor.putBoolean(this.key, this.value);
            }

            BooleanPreferenceWriter(ConfigStore owner, String key, boolean value) {
                this.owner = owner;
                this.key = key;
                this.value = value;
            }
        }
