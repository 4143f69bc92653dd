package com.apptimize;

import android.content.SharedPreferences;

class BooleanPreferenceWriter implements PreferencesMigration {
            final boolean value;
            final ConfigStore owner;
            final String key;

            @Override
            public void migrate(SharedPreferences sharedPreferences, SharedPreferences.Editor editor) {
                editor.putBoolean(this.key, this.value);
            }

            BooleanPreferenceWriter(ConfigStore configStore, String str, boolean z) {
                this.owner = configStore;
                this.key = str;
                this.value = z;
            }
        }
