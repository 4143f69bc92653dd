/*
 * Keeps an ordered journal of text entries in a single SQLite table, in a file named from
 * Context2.TAG and the lower-cased store name. Rows get an autoincrement id and readAll sorts by
 * that id, so entries are read back in the order they were written. Writes always replace the
 * whole table in one transaction, and both methods are synchronized on the helper.
 */
package com.apptimize;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The SQLite file behind the entry journal of one {@link Context2}: one row per entry, in the
 * order they were written. {@link Context2Factory} has it opened ahead of use ({@link WarmupTask}).
 */
class EntryDatabase extends WarmableDatabaseHelper {
    private static final int VERSION = 1;
    private static final String TABLE = "entries";
    private static final String ID = "_id";
    private static final String BODY = "body";

    EntryDatabase(Context context, StoreNames name) {
        super(context, Context2.TAG + "." + name.name().toLowerCase(Locale.US) + ".db", VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE + " (" + ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + BODY + " TEXT NOT NULL)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // An upgrade discards all stored entries instead of migrating them.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE);
        onCreate(db);
    }

    /** Every stored entry, oldest first. */
    synchronized List<String> readAll() {
        List<String> bodies = new ArrayList<>();
        Cursor cursor = getReadableDatabase().query(TABLE, new String[]{BODY}, null, null, null, null, ID);
        try {
            while (cursor.moveToNext()) {
                bodies.add(cursor.getString(0));
            }
        } finally {
            cursor.close();
        }
        return bodies;
    }

    /** Replaces the stored entries with the given ones, in one transaction. */
    synchronized void replaceAll(List<String> bodies) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            // The delete and the inserts share one transaction, so if any insert throws
            // (insertOrThrow, or a null body hitting NOT NULL) the transaction ends unsuccessful
            // and the old rows stay. The ContentValues is reused, and each put overwrites the
            // previous body.
            db.delete(TABLE, null, null);
            ContentValues values = new ContentValues();
            for (String body : bodies) {
                values.put(BODY, body);
                db.insertOrThrow(TABLE, null, values);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }
}
