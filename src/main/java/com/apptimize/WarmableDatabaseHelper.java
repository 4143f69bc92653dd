package com.apptimize;

import android.content.Context;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * A database helper that tells while it is being opened ahead of use.
 */
abstract class WarmableDatabaseHelper extends SQLiteOpenHelper {
    public boolean warmingUp = false;

    WarmableDatabaseHelper(Context context, String name, int version) {
        super(context, name, null, version);
    }
}
