/*
 * Serves the analytics SQLite tables to content resolvers. onCreate maps this package's events,
 * client-id and custom-field URIs to the codes 1000, 1001 and 1002 and creates the database
 * helper. query, insert and delete then switch on that code to pick a table. Queries go through
 * SQLiteQueryBuilder with one projection map per table, inserts return a row URI and notify
 * observers, and deleting an event first removes its custom fields. Updates are refused.
 */
package com.zenralia.ambient.analytics.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

import com.zenralia.ambient.analytics.internal.AnalyticsDatabaseHelper;
import com.zenralia.ambient.internal.AnalyticsContract;

import java.util.HashMap;
import java.util.Map;

/**
 * Content provider exposing the analytics tables stored by
 * {@link com.zenralia.ambient.analytics.internal.AnalyticsDatabaseHelper}.
 */

public class AnalyticsProvider extends ContentProvider {
    /**
     * Static, and filled by onCreate; the three codes it returns drive the switch in query, insert
     * and delete.
     */
    private static final UriMatcher URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
    /**
     * These maps list the only column names a query may request for each table. SQLiteQueryBuilder
     * throws IllegalArgumentException for any other column, and a null projection selects every
     * mapped column.
     */
    private static final Map<String, String> EVENTS_PROJECTION_MAP = new HashMap<String, String>();
    private static final Map<String, String> ID_PROJECTION_MAP = new HashMap<String, String>();
    private static final Map<String, String> CUSTOM_FIELD_PROJECTION_MAP = new HashMap<String, String>();

    /**
     * Created in onCreate; query, insert and delete all open their database through it, so they
     * depend on onCreate having run.
     */
    private AnalyticsDatabaseHelper mHelper;

    @Override
    public boolean onCreate() {
        // Each contract URI is built from this app's package name, so the authorities matched
        // below differ from package to package.
        Uri events = AnalyticsContract.AnalyticsEventContract.eventsUri(getContext().getPackageName());
        Uri id = AnalyticsContract.AnalyticsIdContract.idUri(getContext().getPackageName());
        Uri customFields = AnalyticsContract.AnalyticsCustomFieldContract.customFieldsUri(getContext().getPackageName());

        // Code 1000 stands for event_table, 1001 for id_table and 1002 for event_custom_table
        // throughout this class.
        URI_MATCHER.addURI(events.getAuthority(), events.getPath(), 1000);
        URI_MATCHER.addURI(id.getAuthority(), id.getPath(), 1001);
        URI_MATCHER.addURI(customFields.getAuthority(), customFields.getPath(), 1002);

        // Every map is an identity map, so a requested column passes through under its own name.
        EVENTS_PROJECTION_MAP.put("_id", "_id");
        EVENTS_PROJECTION_MAP.put("event_category", "event_category");
        EVENTS_PROJECTION_MAP.put("event_action", "event_action");
        EVENTS_PROJECTION_MAP.put("event_time", "event_time");

        ID_PROJECTION_MAP.put("_id", "_id");
        ID_PROJECTION_MAP.put("client_id", "client_id");

        CUSTOM_FIELD_PROJECTION_MAP.put("_id", "_id");
        CUSTOM_FIELD_PROJECTION_MAP.put("event_identifier", "event_identifier");
        CUSTOM_FIELD_PROJECTION_MAP.put("event_label", "event_label");
        CUSTOM_FIELD_PROJECTION_MAP.put("event_value_text", "event_value_text");
        CUSTOM_FIELD_PROJECTION_MAP.put("event_value_float", "event_value_float");

        mHelper = new AnalyticsDatabaseHelper(getContext());
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {
        int match = URI_MATCHER.match(uri);
        SQLiteDatabase db = mHelper.getReadableDatabase();
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();

        // The match code picks both the projection map and the table. For example, the events URI
        // yields 1000, and a request for client_id is then rejected because only event_table's
        // four columns are mapped.
        switch(match) {
            case 1000:
                qb.setProjectionMap(EVENTS_PROJECTION_MAP);
                qb.setTables("event_table");
                break;
            case 1001:
                qb.setProjectionMap(ID_PROJECTION_MAP);
                qb.setTables("id_table");
                break;
            case 1002:
                qb.setProjectionMap(CUSTOM_FIELD_PROJECTION_MAP);
                qb.setTables("event_custom_table");
                break;
            default:
                break;
        }
        // No GROUP BY, HAVING or LIMIT is applied; selection and selectionArgs pass straight into
        // the WHERE clause.
        return qb.query(db, projection, selection, selectionArgs, null, null, sortOrder, null);
    }

    @Override
    public String getType(Uri uri) {
        // No MIME type is reported for any URI.
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        int match = URI_MATCHER.match(uri);
        SQLiteDatabase db = mHelper.getWritableDatabase();
        switch(match) {
            case 1000:
                // db.insert returns the new row id, or -1 on failure, and that number becomes the
                // last path segment; row 42, for example, gives the events URI followed by /42.
                long id = db.insert("event_table", null, values);
                Uri resultUri = AnalyticsContract.AnalyticsEventContract.eventsUri(getContext().getPackageName()).buildUpon().appendPath(String.valueOf(id)).build();
                // Observers are notified on the URI of the new row, not on the table URI.
                getContext().getContentResolver().notifyChange(resultUri, null);
                return resultUri;
            case 1001:
                long clientIdRowId = db.insert("id_table", null, values);
                Uri resultIdUri = AnalyticsContract.AnalyticsIdContract.idUri(getContext().getPackageName()).buildUpon().appendPath(String.valueOf(clientIdRowId)).build();
                getContext().getContentResolver().notifyChange(resultIdUri, null);
                return resultIdUri;
            case 1002:
                long customid = db.insert("event_custom_table", null, values);
                Uri resultCustomFieldsUri = AnalyticsContract.AnalyticsCustomFieldContract.customFieldsUri(getContext().getPackageName()).buildUpon().appendPath(String.valueOf(customid)).build();
                getContext().getContentResolver().notifyChange(resultCustomFieldsUri, null);
                return resultCustomFieldsUri;
            default:
                throw new UnsupportedOperationException("Unable to insert " + uri.toString());
        }
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int match = URI_MATCHER.match(uri);
        SQLiteDatabase db = mHelper.getWritableDatabase();
        switch (match) {
            // For events the caller's selection is ignored and selectionArgs must hold the event
            // _id. The same arguments first delete that event's custom-field rows by
            // event_identifier and then the event row, so no custom fields remain for a removed
            // event. The returned count covers event_table only.
            case 1000:
                //Delete custom fields associated with event
                getContext()
                        .getContentResolver()
                        .delete(AnalyticsContract
                                        .AnalyticsCustomFieldContract
                                        .customFieldsUri(getContext().getPackageName()),
                                "event_identifier=?",
                                selectionArgs);
                return db.delete("event_table", "_id=?", selectionArgs);
            case 1001:
                // Here too only selectionArgs is used, and it is matched against _id.
                return db.delete("id_table", "_id=?", selectionArgs);
            // Removes every custom-field row of one event, keyed by the event_identifier in
            // selectionArgs.
            case 1002:
                //Delete custom field
                return db.delete("event_custom_table", "event_identifier=?", selectionArgs);
            default:
                throw new UnsupportedOperationException("Cannot update uri for " + uri.toString());
        }
    }

    @Override
    public int update(Uri uri, ContentValues contentValues, String selection, String[] selectionArgs) {
        // Rows are only inserted, read or deleted; any update throws.
        throw new UnsupportedOperationException("Cannot update uri for " + uri.toString());
    }
}
