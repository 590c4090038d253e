/*
 * Creates the app's SQLite analytics store on first open: an event table, a client id table, and a
 * custom field table whose rows point at an event's _id. Column names match the constants in
 * AnalyticsContract.
 */
package com.zenralia.ambient.analytics.internal;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The app's local store of analytics events, read and written through
 * {@link com.zenralia.ambient.analytics.provider.AnalyticsProvider}.
 */
public class AnalyticsDatabaseHelper extends SQLiteOpenHelper {

    /**
     * Changing this name opens a new, empty database and leaves earlier events in the old file.
     */
    private static final String DATABASE_NAME = "ambient_analytics.db";
    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade for existing databases instead of
     * onCreate.
     */
    private static final int DATABASE_VERSION = 1;

    public AnalyticsDatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Category, action and time are NOT NULL, so an event row cannot be stored without all
        // three.
        db.execSQL("CREATE TABLE event_table ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "event_category TEXT NOT NULL, "
                + "event_action TEXT NOT NULL, "
                + "event_time INTEGER NOT NULL)");
        // client_id is the column named by AnalyticsIdContract.CLIENT_ID.
        db.execSQL("CREATE TABLE id_table ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "client_id TEXT)");
        // event_identifier is the _id of the event in event_table.
        db.execSQL("CREATE TABLE event_custom_table ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "event_identifier INTEGER NOT NULL, "
                + "event_label TEXT NOT NULL, "
                + "event_value_text TEXT, "
                + "event_value_float REAL)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Only version 1 exists so far.
    }
}
