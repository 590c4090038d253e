package com.dratano.gallerynext.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * This is an abstract implementation that provides base functionality for the strategy classes
 * Subclasses do the following:
 *   1) Implement execSQL and create their view, using buildGroupCacheTable(db) for the cache table
 *   2) Implement getNameColumnProjection(), getDescriptionColumnProjection(), getGroupBucketProjection()
 *        - this will provide the columns to map the "name" "description" and "bucket" columns when doing a group query
 *   3) Implement getGroupedItemCursor(context) and call buildGroupCache(context, groupedItem)
 *        - after creating the groupedItem, call buildGroupCache(context, groupedItem)
 *          in order to populate the cache with albums
 *   4) Implement getPhotoItemCursorForBucket(context, bucket, mediaType)
 *        - should be a query of the current view which returns all items of the given bucket
 *   5) Implement getSort() to provide the sort column
 *   6) (optional) if the group queries need other columns, override getProjectionForGroup()
 */
public abstract class AbstractGroupingStrategy implements GroupingStrategy {

    //Max number of groups to cache in memory
    private static final int MAX_GROUP_CACHE_SIZE = 10;

    /**
     * In-memory mirror of the cache table. When buildGroupCache fills it, it holds at most
     * MAX_GROUP_CACHE_SIZE groups.
     */
    protected final ArrayList<Group> mGroupCache = new ArrayList<Group>();

    protected final Context mContext;
    AbstractGroupingStrategy(Context context) {
        mContext = context;
        // This runs inside the constructor, before subclass fields are initialised, so overrides
        // must not depend on them.
        preCacheGroups();
    }

    @Override
    public void execSQL(SQLiteDatabase db) {
        // Initialize SQL statements, this will be called during the initial setup of the main database
    }

    public void preCacheGroups() {
        // will populate the cache when added to the main gallery
    }

    @Override
    public String formatName(Context context, String name) {
        return name; //no formatting here, do nothing
    }

    @Override
    public String formatDescription(Context context, String description) {
        return description; //no formatting here, do nothing
    }

    @Override
    public void handleLocaleChange() {
        // not implemented
    }

    /**
     * Rows are grouped by the bucket column, so count(_id) is the number of items per group and
     * max(datetaken) is its newest item. The sort expression comes last and carries its own alias,
     * which ORDER BY can then use.
     */
    public String[] getGroupedItemProjection() {
        // add sort so we can perform next action (since view is sorted)
        return new String[]{"_id",
                getNameColumnProjection() + " AS name",
                getDescriptionColumnProjection() + " AS description",
                "count(_id) AS count",
                "max(datetaken) AS datetaken",
                getGroupBucketProjection() + " AS bucket",
                getSort()};
    }

    /**
     * content_url is selected twice: once aliased as _data and once under its own name.
     */
    public String[] getProjectionForGroup() {
        // IMPORTANT: If you override this method, make sure you have the following columns selected
        // _id, _data, _size, datetaken, media_type, title, authority, normalized_id, mime_type,
        // last_updated, orientation, latitude, longitude
        return new String[]{"_id", "title", "mime_type", "latitude", "longitude", "datetaken",
                "orientation", "bucket_display_name", "_size", "width", "height", "media_type",
                "local", "content_url AS _data", "authority", "normalized_id",
                getGroupBucketProjection() + " AS bucket", "content_url", "last_updated"};
    }

    /**
     * Returning null turns off every cache-table operation below. Creating, loading, clearing and
     * inserting all return early.
     */
    public String getCacheTableName() {
        // to be re-implement by subclass
        return null;
    }

    @Override
    public List<Group> getGroupCache() {
        // The cache is filled lazily from the cache table. If that table has no rows, every call
        // queries it again.
        if (mGroupCache.size() == 0) {
            populateGroupCache(mContext);
        }
        return mGroupCache;
    }

    /**
     * These columns are copied unchanged into each strategy's view, and subclasses append their
     * computed columns after them.
     */
    protected ArrayList<String> getDefaultViewColumns() {
        // never add more columns here, if more explicit access is needed then create
        // separate class implementations with their own custom query.
        ArrayList<String> viewColumns = new ArrayList<String>();
        viewColumns.add("_id");
        viewColumns.add("date_added");
        viewColumns.add("date_modified");
        viewColumns.add("datetaken");
        viewColumns.add("mime_type");
        viewColumns.add("title");
        viewColumns.add("orientation");
        viewColumns.add("bucket_id");
        viewColumns.add("bucket_display_name");
        viewColumns.add("_size");
        viewColumns.add("media_type");
        viewColumns.add("width");
        viewColumns.add("height");
        viewColumns.add("local");
        viewColumns.add("is_original");
        viewColumns.add("hidden");
        viewColumns.add("normalized_id");
        viewColumns.add("authority");
        viewColumns.add("account_id");
        viewColumns.add("total_pixels");
        viewColumns.add("last_updated");
        return viewColumns;
    }

    protected void buildGroupCacheTable(SQLiteDatabase db) {
        //build table creation query and execute on db
        String tableName = getCacheTableName();
        if (tableName == null) {
            return; //skip no table name....
        }
        ArrayList<String> columns = new ArrayList<String>();
        // These columns mirror the grouped projection (name, description, bucket, count,
        // datetaken), so cached rows can be read back through GroupedItem.
        columns.add("_id INTEGER PRIMARY KEY AUTOINCREMENT");
        columns.add("name TEXT NOT NULL");
        columns.add("description TEXT");
        columns.add("bucket TEXT NOT NULL");
        columns.add("count INTEGER NOT NULL");
        columns.add("datetaken INTEGER NOT NULL");
        StringBuilder queryBuilder = new StringBuilder();
        queryBuilder.append("CREATE TABLE IF NOT EXISTS ").append(tableName).append(" (");
        queryBuilder.append(TextUtils.join(",", columns)).append(");");
        db.execSQL(queryBuilder.toString());
    }

    /**
     * Appends every row of the cache table without clearing mGroupCache first. With no table name
     * or no readable database, the list is left unchanged.
     */
    @Override
    public void populateGroupCache(Context context) {
        //queries cached groups
        String tableName = getCacheTableName();
        if (tableName == null) {
            return; //skip no table name....
        }
        SQLiteDatabase db = ProviderDatabase.getInstance(context).getReadableDatabase();
        if (db != null) {
            String[] projection = new String[]{"_id", "name", "description", "count",
                    "datetaken", "bucket"};
            Cursor c = null;
            try {
                c = db.query(tableName, projection, null, null, null, null, null);
                GroupedItem groupedItem = new GroupedItem(c);
                while (groupedItem.moveToNext()) {
                    mGroupCache.add(groupedItem.getGroup());
                }
            } finally {
                if (c != null) {
                    c.close();
                }
            }
        }
    }

    /**
     * The in-memory list is emptied even when there is no table name. Only the table delete
     * depends on it.
     */
    protected void clearGroupCache(Context context) {
        mGroupCache.clear();
        String tableName = getCacheTableName();
        if (tableName == null) {
            return; //skip no table name....
        }
        SQLiteDatabase db = ProviderDatabase.getInstance(context).getWritableDatabase();
        if (db != null) {
            db.delete(tableName, null, null);
        }
    }

    protected void cacheGroup(Context context, Group group) {
        //inserts single group cached groups
        String tableName = getCacheTableName();
        if (tableName == null || group == null) {
            return; //skip no table name or group is null
        }
        // The group is added to memory before the write, so the in-memory entry exists even when
        // no writable database is returned.
        mGroupCache.add(group);
        SQLiteDatabase db = ProviderDatabase.getInstance(context).getWritableDatabase();
        if (db != null) {
            ContentValues values = new ContentValues();
            values.put("name", group.getName());
            values.put("description", group.getDescription());
            values.put("bucket", group.getBucket());
            values.put("count", group.getGroupCount());
            values.put("datetaken", group.getDateTaken());
            db.insert(tableName, null, values);
        }
    }

    protected void buildGroupCache(Context context, GroupedItem groupedItem) {
        //cache top X groups for "searching" by name
        clearGroupCache(context);
        // The cache was cleared just above, so an empty or null result leaves both the list and
        // the table empty.
        if (groupedItem == null || groupedItem.getCount() == 0) {
            return;
        }
        // Caches at most 10 groups, taken from the rows after the current position. A fresh cursor
        // sits at -1, so these are its first 10 rows in sort order. The position is restored
        // afterwards.
        int pos = groupedItem.getPosition();
        for (int i=0; i < MAX_GROUP_CACHE_SIZE && groupedItem.moveToNext(); i++) {
            cacheGroup(context, groupedItem.getGroup());
        }
        groupedItem.moveToPosition(pos); //not required but added to maintain the state of the cursor
    }
}
