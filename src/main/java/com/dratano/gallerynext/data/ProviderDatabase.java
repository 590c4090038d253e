/*
 * Creates and opens the app's SQLite database "provider.db" through one shared helper. onCreate
 * builds the whole schema from scratch: an accounts table, per-account settings, the images table
 * with its indexes and an update trigger, whatever each grouping strategy adds, and one album
 * table per provider type. Settings, images and album rows reference accounts with cascading
 * deletes. Those cascades take effect only because onOpen turns foreign keys on for writable
 * connections. Any version change runs onUpgrade, which drops and rebuilds every table, so stored
 * rows are discarded rather than migrated.
 */
package com.dratano.gallerynext.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import com.dratano.gallerynext.flickr.FlickrHelper;

import java.util.ArrayList;
import java.util.Collection;

public class ProviderDatabase extends SQLiteOpenHelper {
    /**
     * The single instance handed out by getInstance, created lazily under the class lock.
     */
    private static ProviderDatabase sInstance = null;
    private Context mContext;

    private ProviderDatabase(Context context) {
        // Raising the version above 51 makes the framework call onUpgrade on existing databases,
        // which recreates all tables.
        super(context, "provider.db", null, 51);
        // Keeps the application context so the singleton does not hold on to whichever Activity or
        // Service first asked for it.
        mContext = context.getApplicationContext();
    }

    public static ProviderDatabase getInstance(Context context) {
        synchronized (ProviderDatabase.class) {
            if (sInstance == null) {
                sInstance = new ProviderDatabase(context);
            }
        }
        return sInstance;
    }

    @Override
    public synchronized void onCreate(SQLiteDatabase sqLiteDatabase) {

        // Each table is dropped before it is created so that onCreate can also serve as the
        // rebuild step called from onUpgrade.
        sqLiteDatabase.execSQL("drop table if exists accounts");
        // A second account with the same authority and name makes the insert fail instead of
        // replacing the existing row.
        String table_create_query =
                "CREATE TABLE accounts ("
                        + "account_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                        + "authority TEXT NOT NULL,"
                        + "name TEXT,"
                        + "UNIQUE(authority, name) ON CONFLICT ABORT);";

        sqLiteDatabase.execSQL(table_create_query);

        sqLiteDatabase.execSQL("drop table if exists settings");
        // Rows are keyed by setting name and account, so each account holds at most one value per
        // key, and deleting the account removes its settings.
        table_create_query =
                String.format(
                        "CREATE TABLE settings ("
                        + "key TEXT NOT NULL, "
                        + "%s INTEGER NOT NULL, "
                        + "value TEXT, "
                        + "PRIMARY KEY(key, %s), "
                        + "FOREIGN KEY(%s) REFERENCES %s(%s) ON DELETE CASCADE);",
                        "account_id", "account_id", "account_id", "accounts", "account_id");

        sqLiteDatabase.execSQL(table_create_query);

        sqLiteDatabase.execSQL("drop table if exists images");

        ArrayList<String> items = new ArrayList<String>();
        items.add("_id TEXT NOT NULL");
        // date_added and date_modified default to Unix seconds, while datetaken defaults to
        // milliseconds (seconds times 1000).
        items.add("date_added DATETIME NOT NULL ON CONFLICT ABORT DEFAULT (strftime('%s', 'now'))");
        items.add("date_modified DATETIME NOT NULL ON CONFLICT ABORT DEFAULT (strftime('%s', 'now'))");
        items.add("datetaken DATETIME NOT NULL ON CONFLICT ABORT DEFAULT (strftime('%s', 'now') * 1000)");
        items.add("mime_type TEXT");
        items.add("title TEXT NOT NULL");
        items.add("orientation INTEGER");
        items.add("bucket_id TEXT");
        items.add("bucket_display_name TEXT");
        items.add("_size INTEGER");
        items.add("longitude INTEGER");
        items.add("latitude INTEGER");
        items.add("media_type INTEGER NOT NULL");
        items.add("width INTEGER NOT NULL");
        items.add("height INTEGER NOT NULL");
        items.add("local INTEGER");
        items.add("content_url TEXT NOT NULL");
        items.add("is_original INTEGER");
        items.add("hidden INTEGER DEFAULT 0");
        items.add("normalized_id TEXT NOT NULL");
        items.add("authority TEXT NOT NULL");
        items.add("account_id INTEGER NOT NULL");
        items.add("total_pixels INTEGER NOT NULL");
        // In milliseconds, as the update trigger below stamps it.
        items.add("last_updated INTEGER NOT NULL DEFAULT (strftime('%s','now')*1000)");
        items.add("last_geo_update INTEGER NOT NULL DEFAULT 0");

        // The same _id may appear more than once for an account, as long as is_original, width or
        // height differ.
        items.add(String.format("PRIMARY KEY(%s, %s, %s, %s, %s)",
                "_id",
                "is_original",
                "width",
                "height",
                "account_id"));

        items.add(String.format(
                "FOREIGN KEY(%s) REFERENCES %s(%s) ON DELETE CASCADE",
                "account_id",
                "accounts",
                "account_id"));

        table_create_query = "CREATE TABLE images (";
        sqLiteDatabase.execSQL(table_create_query + TextUtils.join(",", items) + ");");

        ArrayList<String> indexItems = new ArrayList<String>();
        indexItems.add("datetaken");
        indexItems.add("authority");
        indexItems.add("account_id");
        indexItems.add("local");
        indexItems.add("hidden");
        indexItems.add("total_pixels");
        indexItems.add("normalized_id");
        indexItems.add("last_updated");
        indexItems.add("last_geo_update");
        indexItems.add("_id");
        indexItems.add("normalized_id,hidden");
        indexItems.add("normalized_id,hidden,authority");

        // Commas become underscores in the index name, so "normalized_id,hidden" yields
        // normalized_id_hidden_index on images(normalized_id,hidden).
        for (String index : indexItems) {
            sqLiteDatabase.execSQL("CREATE INDEX " + index.replace(",", "_") + "_index on images(" + index + ");");
        }

        // Each grouping strategy runs its own statements against this database during creation,
        // using the context stored by the constructor.
        Collection<GroupingStrategy> strategies = GroupManager.getInstance(mContext.getApplicationContext()).getGroupingStrategies();
        for (GroupingStrategy strategy : strategies) {
            strategy.execSQL(sqLiteDatabase);
        }

        // The trigger matches on _id alone, so updating one row restamps last_updated on every
        // images row sharing that _id, across accounts and sizes.
        sqLiteDatabase.execSQL("CREATE TRIGGER last_update_time_trigger "
                + " AFTER UPDATE ON images FOR EACH ROW " + " BEGIN"
                + " UPDATE images "
                + " SET last_updated = strftime('%s','now')*1000 "
                + " WHERE "
                + "_id = old._id"
                + ";   "
                + "END;");

        items = new ArrayList<>();
        items.add("_id TEXT NOT NULL");
        items.add("title TEXT");
        items.add("last_update INTEGER");
        items.add("account_id TEXT NOT NULL");

        items.add(String.format(
                "FOREIGN KEY (%s) REFERENCES %s(%s) ON DELETE CASCADE",
                "account_id",
                "accounts",
                "account_id"));

        items.add(String.format(
                "PRIMARY KEY(%s, %s)",
                "_id",
                "account_id"));

        // Every provider type gets its own album table built from the same column list, keyed by
        // album _id and account_id.
        for (DataSourceType type: DataSourceTypeManager.getProviders()) {
            sqLiteDatabase.execSQL("drop table if exists " + type.getAlbumTableName());
            table_create_query = "CREATE TABLE " + type.getAlbumTableName() + " (";
            sqLiteDatabase.execSQL(table_create_query + TextUtils.join(",", items) + ");");
        }
    }

    @Override
    public void onConfigure(SQLiteDatabase db) {
        super.onConfigure(db);
        // Write-ahead logging lets readers proceed while a write is in progress.
        db.enableWriteAheadLogging();
    }

    @Override
    public void onOpen(SQLiteDatabase db) {
        super.onOpen(db);
        // Foreign-key enforcement is per connection in SQLite and off by default, so it is
        // switched on at each open; read-only connections skip it.
        if (!db.isReadOnly()) {
            db.execSQL("PRAGMA foreign_keys=ON;");
        }
    }

    @Override
    public synchronized void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
        // This check runs before onCreate rebuilds the tables, so the provider's authenticated
        // state is read first.
        if (oldVersion < 46) {
            // upgrading from before version 46 signs out of Flickr
            if (DataSourceType.TYPE_FLICKR.isProviderAuthenticated(mContext)) {
                FlickrHelper.getInstance().signOutFromProvider(mContext);
            }
        }

        onCreate(sqLiteDatabase);
    }
}
