/*
 * Groups gallery images into time-based moments and tags them with reverse-geocoded places. Both
 * are stored as extra columns on the images table and read back through an SQL view that merges
 * the copies of each photo. execSQL adds those columns, the geocache table and the view. The query
 * methods then filter the view by moment name and, unless every data source is selected, by an
 * authority substring. A change notification on the provider URI starts MomentService, whose
 * background thread names recent and older photos and schedules a rerun at the next midnight; when
 * a geocoder exists, it then geocodes photos in batches and spreads each place to photos taken
 * near it in time.
 */
package com.dratano.gallerynext.data;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;

import com.dratano.gallerynext.R;
import com.dratano.gallerynext.util.DateUtils;
import com.dratano.gallerynext.util.ReverseGeocoder;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.concurrent.Semaphore;

public class MomentGroupStrategy extends AbstractGroupingStrategy {
    /**
     * TAG is also the key MomentService uses to fetch this strategy from GroupManager, so renaming
     * the class changes that lookup key.
     */
    public static final String TAG = MomentGroupStrategy.class.getSimpleName();
    /**
     * Name of the view built in execSQL, with one row per normalized_id; every read query in this
     * class goes through it.
     */
    private static final String VIEW = TAG + "_view";
    public static final String MOMENTS_TABLE = "moments";
    private static final String MOMENTS_CACHE_TABLE = "moments_cache";
    public static final String GEOCACHE_TABLE = "geocache";
    /**
     * Notified after any step that changes moment names or geocache data, and only when rows
     * actually changed, so listeners can reload.
     */
    public static final Uri GROUPING_NOTIFICATION_URI =
            Uri.parse("content://com.dratano.gallerynext.providers/grouping_finished");
    /**
     * Half-width of the time window used by addGeoCacheToSimilar: 15 * 60 * 1000 = 900000 ms on
     * each side of a geocoded photo.
     */
    private static final long GROUP_TIME_CLAMP = 15 * 60 * 1000L; // 15min
    /**
     * Alias of the view column that comma-joins the authorities of all copies of one
     * normalized_id; the LIKE filters match a data source's authority anywhere in that list.
     */
    private final static String COLUMN_AUTHORITIES = "authorities";
    /**
     * Shared preferences keys for the end time of the last full pass and of the last geocoding
     * pass that placed something.
     */
    private static final String KEY_LAST_UPDATE = "last-update-time";
    private static final String KEY_GEO_LAST_UPDATE = "last-geo-update-time";
    /**
     * Enables the verbose timing logs in MomentService.
     */
    private static final boolean DEBUG = true;
    /**
     * Upper bound on one pass's wake lock: 5 * 60 * 1000 = 300000 ms; after that the lock drops by
     * itself even if releaseWakeLock is never reached.
     */
    private static final int WAKE_LOCK_TIMEOUT = 5 * 60 * 1000; // ms  5 min
    /**
     * Static so every instance and service pass shares one lock; created lazily in
     * acquireWakeLock.
     */
    private static PowerManager.WakeLock sWakeLock;
    private ReverseGeocoder mReverseGeocoder;

    /**
     * Handler() binds callbacks to the looper of the thread running the constructor, so the
     * strategy must be built on a looper thread; each change notification starts MomentService.
     */
    private final ContentObserver mMediaContentObserver = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange) {
           preCacheGroups();
        }
    };

    public MomentGroupStrategy(Context context) {
        super(context);
        mReverseGeocoder = new ReverseGeocoder(context);
        // Registration is for the exact URI only (notifyForDescendants is false), so changes
        // reported on child URIs do not trigger regrouping.
        context.getContentResolver().registerContentObserver(ProviderWrapper.PROVIDER_NOTIFICATION_URI,
                false, mMediaContentObserver);
    }

    @Override
    public GroupedItem getGroupedItemCursor(Context context) {
        SQLiteDatabase db = ProviderDatabase.getInstance(context).getReadableDatabase();
        final DataSourceType dataSourceType = DataSourceTypeManager.getDataSourceType(context);

        // Only rows that already have a moment name appear; for a single source the LIKE looks for
        // its authority inside the joined authorities, e.g. authority x gives authorities LIKE
        // '%x%' AND moment_name IS NOT NULL.
        String selection = "moment_name IS NOT NULL";
        if (dataSourceType != DataSourceType.TYPE_ALL) {
            selection = String.format("%s LIKE '%s%s%s' AND %s IS NOT NULL",
                                                COLUMN_AUTHORITIES, "%", dataSourceType.getAuthority(), "%",
                                                "moment_name");
        }

        // Grouping by the bucket expression yields one row per moment and place, newest
        // sort_column first; sort_column is the alias defined by getSort.
        Cursor data = db.query(VIEW,
                                getGroupedItemProjection(),
                                selection,
                                null,
                                getGroupBucketProjection(),
                                null,
                                "sort_column DESC");
        GroupedItem groupedItem = new GroupedItem(data);
        buildGroupCache(context, groupedItem);
        return groupedItem;
    }

    @Override
    public GroupedPhotoItem getPhotoItemCursorForBucket(Context context, String bucket,
                                                        GalleryLoader.MediaType mediaType) {
        SQLiteDatabase db = ProviderDatabase.getInstance(context).getReadableDatabase();
        String mediaTypeSelection = "";
        // Values follow MediaStore media types, where 1 is image and 3 is video; the trailing AND
        // joins the prefix to buildSelection's clause, and any other media type adds no filter.
        if (mediaType == GalleryLoader.MediaType.IMAGES_ONLY) {
            mediaTypeSelection = "media_type=1 AND ";
        } else if (mediaType == GalleryLoader.MediaType.VIDEOS_ONLY) {
            mediaTypeSelection = "media_type=3 AND ";
        }
        // The only placeholder is bucket=? from buildSelection, which is bound to the bucket
        // argument.
        Cursor data = db.query(VIEW,
                getProjectionForGroup(),
                mediaTypeSelection + buildSelection(context, DataSourceTypeManager.getDataSourceType(context)),
                new String[]{bucket},
                null,
                null,
                "DATETAKEN DESC");
        // forces the query to run before handing the cursor out
        data.getCount();
        return new GroupedPhotoItem(data);
    }

    @Override
    public MediaInfoItem getMediaInfoCursorForStrategy(Context context) {
        SQLiteDatabase db = ProviderDatabase.getInstance(context).getReadableDatabase();

        String selection = "moment_name IS NOT NULL";
        // Same source filter as getGroupedItemCursor, appended after the moment condition instead
        // of before it.
        if (DataSourceTypeManager.getDataSourceType(context) != DataSourceType.TYPE_ALL) {
            selection += String.format(" AND %s LIKE '%s%s%s'",
                    COLUMN_AUTHORITIES, "%", DataSourceTypeManager.getDataSourceType(context).getAuthority(), "%");
        }

        // Newest first, with the bucket expression as a tie-breaker so rows with equal timestamps
        // come out in bucket order.
        Cursor data = db.query(VIEW, MediaInfoItem.getProjection(getGroupBucketProjection()),
                selection,
                null,
                null,
                null,
                "DATETAKEN DESC, " + getGroupBucketProjection());
        return new MediaInfoItem(data);
    }

    @Override
    public String getNameColumnProjection() {
        return "moment_name";
    }

    @Override
    public String getDescriptionColumnProjection() {
        // Returns an SQL expression, not a value: 'pretty_name, city, state' when a pretty name
        // exists, else 'city, state', e.g. Pier, Springfield, IL or Springfield, IL; under SQL
        // concatenation a NULL city or state makes the whole result NULL.
        final String prettyName = "pretty_name";
        final String city = "city";
        final String state = "state";
        return String.format(
                "CASE WHEN %1$s IS NOT NULL THEN %1$s || ', ' || %2$s || ', ' || %3$s ELSE %2$s || ', ' || %3$s END",
                prettyName, city, state);
    }

    @Override
    public String getGroupBucketProjection() {
        // The bucket key joins the moment name and geocache id with a pipe, e.g. Today|7, or
        // Today|-1 for photos without a place, so one moment splits into one bucket per place.
        return String.format("%s||'|'||%s", "moment_name", "geocache_id");
    }

    @Override
    public String getCacheTableName() {
        return MOMENTS_CACHE_TABLE;
    }

    @Override
    public void handleLocaleChange() {
        // Moment names are localized strings and place names come from the geocoder, so on a
        // worker thread every image loses its moment name and geocache id, and the geocache table
        // is emptied.
        Thread t = new Thread() {
            public void run() {
                SQLiteDatabase database = ProviderDatabase.getInstance(mContext).getWritableDatabase();
                ContentValues contentValues = new ContentValues();

                contentValues.putNull("moment_name");
                contentValues.put("geocache_id", Integer.valueOf(-1));
                database.update("images", contentValues, null, null);
                database.delete(GEOCACHE_TABLE, null, null);

                mContext.getContentResolver().notifyChange(GROUPING_NOTIFICATION_URI, null);
                // This provider notification also reaches mMediaContentObserver, which starts
                // MomentService to rebuild the names in the new locale.
                mContext.getContentResolver().notifyChange(ProviderWrapper.PROVIDER_NOTIFICATION_URI, null);
            }
        };
        t.start();
    }

    @Override
    public void execSQL(SQLiteDatabase sqLiteDatabase) {
        // The view is dropped first because it is defined over images columns; moments and
        // moments_cache are rebuilt from scratch.
        sqLiteDatabase.execSQL("DROP VIEW IF EXISTS " + VIEW);

        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS moments");
        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS moments_cache");

        // The geocache table and its indexes use IF NOT EXISTS, so cached places survive a rerun.
        buildGeoCacheTable(sqLiteDatabase);
        buildGroupCacheTable(sqLiteDatabase);

        // Precondition: images must not yet have these columns, since SQLite rejects ADD COLUMN
        // for an existing name and execSQL would throw.
        sqLiteDatabase.execSQL(String.format("ALTER TABLE %s ADD COLUMN %s TEXT;",
                        "images", "moment_name"));
        sqLiteDatabase.execSQL(String.format("CREATE INDEX IF NOT EXISTS %1$s_index on %2$s(%1$s);",
                        "moment_name", "images"));
        // geocache_id defaults to -1, the marker every geocoding query uses for a photo with no
        // place yet.
        sqLiteDatabase.execSQL(String.format("ALTER TABLE %s ADD COLUMN %s INTEGER DEFAULT -1;",
                        "images", "geocache_id"));
        sqLiteDatabase.execSQL(String.format("CREATE INDEX IF NOT EXISTS %1$s_index on %2$s(%1$s);",
                        "geocache_id", "images"));
        sqLiteDatabase.execSQL(String.format("ALTER TABLE %s ADD COLUMN %s TEXT;",
                        "images", "pretty_name"));
        sqLiteDatabase.execSQL(String.format("CREATE INDEX IF NOT EXISTS %1$s_index on %2$s(%1$s);",
                        "pretty_name", "images"));
        sqLiteDatabase.execSQL(String.format("ALTER TABLE %s ADD COLUMN %s TEXT;",
                        "images", "city"));
        sqLiteDatabase.execSQL(String.format("ALTER TABLE %s ADD COLUMN %s TEXT;",
                        "images", "state"));
        sqLiteDatabase.execSQL(String.format("ALTER TABLE %s ADD COLUMN %s TEXT;",
                        "images", "country"));

        // View columns: rows that share a normalized_id collapse into one, with max() picking
        // local, is_original, the coordinates, geocache_id and moment_name across the copies,
        // while the other columns come from one of the grouped rows.
        ArrayList<String> imagesColumn = new ArrayList<String>();
        imagesColumn.add("_id");
        imagesColumn.add("date_added");
        imagesColumn.add("date_modified");
        imagesColumn.add("datetaken");
        imagesColumn.add("mime_type");
        imagesColumn.add("title");
        imagesColumn.add("orientation");
        imagesColumn.add("bucket_id");
        imagesColumn.add("bucket_display_name");
        imagesColumn.add("_size");
        imagesColumn.add("media_type");
        imagesColumn.add("width");
        imagesColumn.add("height");
        imagesColumn.add(String.format("max(%1$s) AS %1$s", "local"));
        imagesColumn.add(String.format("max(%1$s) AS %1$s", "is_original"));
        imagesColumn.add("hidden");
        imagesColumn.add("normalized_id");
        imagesColumn.add("authority");
        imagesColumn.add("account_id");
        imagesColumn.add("total_pixels");
        imagesColumn.add("last_updated");

        // content_url is assembled in SQL for each group; its local part is SUM(local), the count
        // of copies flagged local, and its type is video only when media_type equals MediaStore's
        // video type.
        String columnContentUri = "'ion://%s/' || %s || '?type=' || %s || '&local=' || %s || '&datetaken=' || %s || '&lastUpdate=' || %s as %s";
        String contentUri = String.format(columnContentUri,
                "com.dratano.gallerynext.all",
                "normalized_id",
                String.format("CASE WHEN %s=%s THEN 'video' ELSE 'image' END", "media_type",
                        MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO),
                String.format("SUM(%s)", "local"),
                "datetaken",
                "last_updated",
                "content_url");
        imagesColumn.add(contentUri);
        // Comma-joined authorities of every copy; the LIKE filters in this class search this
        // string.
        imagesColumn.add("group_concat(authority) AS " + COLUMN_AUTHORITIES);
        imagesColumn.add(String.format("max(%s) AS %s", "longitude", "longitude"));
        imagesColumn.add(String.format("max(%s) AS %s", "latitude", "latitude"));
        imagesColumn.add(String.format("max(%s) AS %s", "geocache_id", "geocache_id"));
        imagesColumn.add("pretty_name");
        imagesColumn.add("city");
        imagesColumn.add("state");
        imagesColumn.add("country");
        imagesColumn.add(String.format("max(%s) AS %s", "moment_name", "moment_name"));

        // Hidden rows are removed before grouping, so a normalized_id whose copies are all hidden
        // has no view row.
        String sql = "CREATE VIEW " + VIEW + " AS SELECT " + TextUtils.join(",", imagesColumn) +
                " FROM images WHERE hidden=0" +
                " GROUP BY normalized_id" +
                " ORDER BY is_original DESC, " +
                "local DESC, " +
                "datetaken DESC;";
        sqLiteDatabase.execSQL(sql);
    }

    private String buildSelection(Context context, DataSourceType dataSourceType) {
        // bucket=? is left for the caller's selection args; for a single source the authority
        // filter is appended as in getGroupedItemCursor.
        String selection = "moment_name IS NOT NULL AND bucket=?";
        if (dataSourceType == DataSourceType.TYPE_ALL) {
            return selection;
        }

        return selection + String.format(" AND %s LIKE '%s%s%s'",
                COLUMN_AUTHORITIES, "%",
                DataSourceTypeManager.getDataSourceType(context).getAuthority(), "%");
    }

    @Override
    public void preCacheGroups() {
        // Only starts the service; the actual work runs on MomentService's thread.
        MomentService.preCacheGroup(mContext);
    }

    @Override
    public String getSort() {
        // Provides the sort_column alias that getGroupedItemCursor orders by, so moments sort by
        // datetaken.
        return "datetaken AS sort_column";
    }

    private void buildGeoCacheTable(SQLiteDatabase sqLiteDatabase) {
        ArrayList<String> columns = new ArrayList<>();
        // latitude and longitude are NOT NULL, so an insert without a location fails; each column
        // gets its own index for the range lookup in lookupLocation.
        columns.add("_id INTEGER PRIMARY KEY AUTOINCREMENT");
        columns.add("pretty_name TEXT");
        columns.add("city TEXT");
        columns.add("state TEXT");
        columns.add("country TEXT");
        columns.add("latitude INTEGER NOT NULL");
        columns.add("longitude INTEGER NOT NULL");

        String sql = "CREATE TABLE IF NOT EXISTS " + GEOCACHE_TABLE + " (";
        sqLiteDatabase.execSQL(sql + TextUtils.join(",", columns) + ");");

        ArrayList<String> indexColumns = new ArrayList<>();
        indexColumns.add("latitude");
        indexColumns.add("longitude");
        for (String column : indexColumns) {
            // Yields the index names latitude_index and longitude_index.
            sqLiteDatabase.execSQL("CREATE INDEX IF NOT EXISTS " + (column.replace(",", "_") + "_index") +
                    " on " + GEOCACHE_TABLE + "(" + column + ");");
        }
    }

    /**
     * Loops through each month in the db and applies a moment name based on the time range
     */
    private void generateMoments() {
        SQLiteDatabase database = ProviderDatabase.getInstance(mContext).getWritableDatabase();
        if (database == null) {
            return;
        }
        int rowCount = 0;
        Cursor momentCursor = null;
        // Only months before the current one are named here; current-month photos get relative
        // names from updateRecentMoments.
        final long searchTime = DateUtils.getMinimumThisMonthTime();
        try {
            // Groups by local year-month text of the form YYYY-MM; datetaken is in milliseconds,
            // so it is divided by 1000 for unixepoch.
            String formatDateSQL =
                    "strftime('%Y-%m', datetime(DATETAKEN/1000, 'unixepoch', 'localtime'))";
            String columns[] = new String[] { formatDateSQL + " AS month", "max(datetaken) AS datetaken" };
            // Only unnamed, visible originals decide which months need a name, giving one cursor
            // row per month with its latest datetaken.
            momentCursor = database.query("images",
                    columns,
                    "moment_name IS NULL AND datetaken < " + searchTime
                            + " AND is_original=1"
                            + " AND hidden=0",
                    null,
                    formatDateSQL,
                    null,
                    "datetaken DESC");

            if (momentCursor != null) {
                ContentValues cv = new ContentValues();
                while(momentCursor.moveToNext()) {
                    String month = momentCursor.getString(0);
                    long start = momentCursor.getLong(1);
                    // Start and end are both the month's latest photo time, so the name is derived
                    // from that single instant.
                    String momentName = DateUtils.makeMomentNameFromRange(mContext, start, start);
                    cv.put("moment_name", momentName);
                    // The update matches the whole month by the same strftime expression, so every
                    // row of that month gets the name, hidden or not and named or not.
                    rowCount += database.update("images", cv, formatDateSQL + "=?",
                            new String[]{month});
                }
            }
        } finally {
            if (momentCursor != null) {
                momentCursor.close();
            }
        }

        if  (rowCount > 0) {
            mContext.getContentResolver().notifyChange(GROUPING_NOTIFICATION_URI, null);
        }
    }

    /**
     * Relative names go first; removeNonRecentMoments then clears those labels from photos now
     * older than this month, so generateMoments, which the service runs next, can give them month
     * names.
     */
    private void updateRecentMoments() {
        updateRecentMoments(
                mContext.getString(R.string.today),
                DateUtils.getMinimumTodayTime(),
                DateUtils.getMaximumTodayTime());
        updateRecentMoments(
                mContext.getString(R.string.yesterday),
                DateUtils.getMinimumYesterdayTime(),
                DateUtils.getMaximumYesterdayTime());
        updateRecentMoments(
                mContext.getString(R.string.this_week),
                DateUtils.getMinimumThisWeekTime(),
                DateUtils.getMaximumThisWeekTime());
        updateRecentMoments(
                mContext.getString(R.string.this_month),
                DateUtils.getMinimumThisMonthTime(),
                DateUtils.getMaximumThisMonthTime());
        removeNonRecentMoments();
    }

    private void updateRecentMoments(String momentName, long minTime, long maxTime) {
        SQLiteDatabase database = ProviderDatabase.getInstance(mContext).getWritableDatabase();
        if (database != null) {
            ContentValues momentValues = new ContentValues();
            momentValues.put("moment_name", momentName);
            // Both bounds are inclusive; the (IS NULL OR !=) test is needed because a plain != is
            // never true against NULL in SQL, and it keeps already-named rows out of updateCount
            // so the notification fires only on a real change.
            int updateCount = database.update("images", momentValues,
                    String.format("%s >= %s AND %s <= %s AND (%s IS NULL OR %s !=?)",
                                "datetaken",
                                minTime,
                                "datetaken",
                                maxTime,
                                "moment_name",
                                "moment_name"),
                    new String[]{momentName});

            if (updateCount > 0) {
                mContext.getContentResolver().notifyChange(GROUPING_NOTIFICATION_URI, null);
            }
        }
    }

    private void removeNonRecentMoments() {
        SQLiteDatabase database = ProviderDatabase.getInstance(mContext).getWritableDatabase();
        if (database != null) {
            ContentValues momentValues = new ContentValues();
            momentValues.putNull("moment_name");
            // The localized labels are inlined through sqlEscapeString because the text may
            // contain quotes; any row before the start of this month still carrying one of them is
            // reset to NULL.
            long thisMonth = DateUtils.getMinimumThisMonthTime();
            int updateCount = database.update("images", momentValues,
                    String.format("%s < %s AND (%s = %s OR %s = %s OR %s = %s OR %s = %s)",
                                    "datetaken",
                                    thisMonth,
                                    "moment_name",
                                    DatabaseUtils.sqlEscapeString(mContext.getString(R.string.today)),
                                    "moment_name",
                                    DatabaseUtils.sqlEscapeString(mContext.getString(R.string.yesterday)),
                                    "moment_name",
                                    DatabaseUtils.sqlEscapeString(mContext.getString(R.string.this_week)),
                                    "moment_name",
                                    DatabaseUtils.sqlEscapeString(mContext.getString(R.string.this_month))),
                    null);

            if (updateCount > 0) {
                mContext.getContentResolver().notifyChange(GROUPING_NOTIFICATION_URI, null);
            }
        }
    }

    private void acquireWakeLock() {
        // The lock is created once and acquired only when not already held, so repeated calls
        // never stack; the timeout bounds each hold.
        if (sWakeLock == null) {
            PowerManager pm = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
            sWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
        }
        if (!sWakeLock.isHeld()) {
            sWakeLock.acquire(WAKE_LOCK_TIMEOUT);
        }
    }

    private void releaseWakeLock() {
        // The isHeld check matters because the timeout may already have released the lock, and
        // releasing an unheld wake lock throws.
        if (sWakeLock != null && sWakeLock.isHeld()) {
            sWakeLock.release();
        }
    }

    private boolean hasGeocoder() {
        // False when there is no ReverseGeocoder or it reports no geocoder, which makes the
        // service skip all geocoding.
        return mReverseGeocoder != null ? mReverseGeocoder.hasGeocoder() : false;
    }

    private long getLastUpdateTimestamp() {
        // The preferences file is named after the package; the default of 0 means no pass has
        // finished yet.
        SharedPreferences sharedPreferences = mContext.getSharedPreferences(
                mContext.getPackageName(), Context.MODE_PRIVATE);

        return sharedPreferences.getLong(KEY_LAST_UPDATE, 0L);
    }

    private void setLastUpdateTimestamp(long timestamp) {
        SharedPreferences sharedPreferences = mContext.getSharedPreferences(
                mContext.getPackageName(), Context.MODE_PRIVATE);
        // commit writes synchronously on the calling thread, which here is the service worker.
        sharedPreferences.edit().putLong(KEY_LAST_UPDATE, timestamp).commit();
    }

    private long getLastGeoUpdateTimestamp() {
        SharedPreferences sharedPreferences = mContext.getSharedPreferences(
                mContext.getPackageName(), Context.MODE_PRIVATE);
        // With no stored value the cutoff is now, so on the first run every row whose
        // last_geo_update is earlier qualifies.
        return sharedPreferences.getLong(KEY_GEO_LAST_UPDATE, System.currentTimeMillis());
    }

    private void setLastGeoUpdateTimestamp(long timestamp) {
        SharedPreferences sharedPreferences = mContext.getSharedPreferences(
                mContext.getPackageName(), Context.MODE_PRIVATE);
        sharedPreferences.edit().putLong(KEY_GEO_LAST_UPDATE, timestamp).commit();
    }

    /**
     * Returns the number of images rows that received a place; rows skipped for lack of a place
     * are not counted.
     */
    private int generateGeoCacheForPhotos() {
         SQLiteDatabase database = ProviderDatabase.getInstance(mContext).getWritableDatabase();
        if (database == null) {
            return 0;
        }
        int updateCount = 0;
        Cursor geoItemCursor = null;
        boolean hasMoreItems = true;
        // The cutoff is read once; each processed row gets last_geo_update set to now, which is
        // not below the cutoff, so it drops out of the next batch, and the loop ends when a query
        // returns no rows.
        long updateTime = getLastGeoUpdateTimestamp();
        while (hasMoreItems) {
            try {
                // Up to 500 rows, one per normalized_id, newest first; photos still named Today
                // are left for a later pass, and moment_name != ? also excludes rows whose moment
                // name is NULL.
                geoItemCursor = database.query("images",
                                MomentPhotoItem.getProjection(),
                                "latitude IS NOT NULL AND longitude IS NOT NULL" +
                                  " AND geocache_id=-1" +
                                  " AND hidden=0" +
                                  " AND is_original=1" +
                                  " AND last_geo_update<?" +
                                  " AND moment_name!=?",
                                new String[]{String.valueOf(updateTime),
                                        mContext.getString(R.string.today)},
                                "normalized_id",
                                null,
                                "datetaken DESC",
                                "500");
                if (geoItemCursor == null) {
                    hasMoreItems = false;
                    continue;
                }
                hasMoreItems = geoItemCursor.getCount() > 0;
                // Wraps the same cursor, so its getters read whichever row geoItemCursor is on.
                MomentPhotoItem photoItemCursor = new MomentPhotoItem(geoItemCursor);
                ContentValues imageContentValues = new ContentValues();
                while (geoItemCursor.moveToNext()) {
                    imageContentValues.clear();
                    // The timestamp is set on both paths, so every queried row leaves the batch.
                    imageContentValues.put("last_geo_update", System.currentTimeMillis());
                    ReverseGeocoder.PrettyPlace prettyPlace =
                            getPrettyPlace(photoItemCursor.getLatitude(), photoItemCursor.getLongitude());
                    // With no place, or a place with id -1 that is not in the cache, only the
                    // row's timestamp is written, so the row is not retried until the geo cutoff
                    // moves past that stamp.
                    if (prettyPlace == null || prettyPlace.getGeocacheId() == -1) {
                        // No data so mark it was skipped.
                        database.update("images",
                                imageContentValues,
                                "normalized_id=?" +
                                         " AND moment_name!=?",
                                new String[]{photoItemCursor.getNormalizedId(),
                                             mContext.getString(R.string.today)});
                        continue;
                    }

                    imageContentValues.put("geocache_id", prettyPlace.getGeocacheId());
                    imageContentValues.put("pretty_name", prettyPlace.getName());
                    imageContentValues.put("city", prettyPlace.getCity());
                    imageContentValues.put("state", prettyPlace.getState());
                    imageContentValues.put("country", prettyPlace.getCountry());

                    // Updating by normalized_id writes the place to every copy of the photo, not
                    // just the queried original.
                    int rowChanged = database.update("images",
                            imageContentValues,
                            "normalized_id=?" +
                                    " AND moment_name!=?",
                            new String[]{photoItemCursor.getNormalizedId(),
                                         mContext.getString(R.string.today)});
                    updateCount += rowChanged;
                }
            } finally {
                if (geoItemCursor != null) {
                    geoItemCursor.close();
                }
            }
        }

        if (updateCount > 0) {
            mContext.getContentResolver().notifyChange(GROUPING_NOTIFICATION_URI, null);
        }
        return updateCount;
    }

    /**
     * Spreads known places to unplaced photos taken nearby in time, working through batches of up
     * to 300 geocoded source rows.
     */
    private void addGeoCacheToSimilar() {
        SQLiteDatabase database = ProviderDatabase.getInstance(mContext).getWritableDatabase();
        long updateTime = getLastGeoUpdateTimestamp();
        int updateCount = 0;
        boolean hasResults = true;
        if (database != null) {
            Cursor geoItemCursor = null;
            while (hasResults) {
                try {
                    geoItemCursor = database.query("images",
                            MomentPhotoItem.getProjection(),
                            "geocache_id!=-1" +
                                    " AND latitude IS NOT NULL AND longitude IS NOT NULL" +
                                    " AND last_geo_update<?" +
                                    " AND is_original=1" +
                                    " AND hidden=0" +
                                    " AND moment_name!=?",
                            new String[]{String.valueOf(updateTime), mContext.getString(R.string.today)},
                            "normalized_id",
                            null,
                            "datetaken DESC",
                            "300");
                    if (geoItemCursor == null) {
                        hasResults = false;
                        continue;
                    }
                    hasResults = geoItemCursor.getCount() > 0;
                    MomentPhotoItem photoItemCursor = new MomentPhotoItem(geoItemCursor);
                    while (photoItemCursor.moveToNext()) {
                        ContentValues imageContentValues = new ContentValues();
                        imageContentValues.put("geocache_id", photoItemCursor.getGeoCacheId());
                        imageContentValues.put("pretty_name", photoItemCursor.getGeoName());
                        imageContentValues.put("city", photoItemCursor.getCity());
                        imageContentValues.put("state", photoItemCursor.getState());
                        imageContentValues.put("country", photoItemCursor.getCountry());
                        imageContentValues.put("last_geo_update", System.currentTimeMillis());

                        // The window is inclusive: for datetaken T it covers T - 900000 to T +
                        // 900000 ms; only rows still at geocache_id -1 take the place, so when
                        // windows overlap the source processed first (the newest) wins.
                        String timeWhere = String.format("%s >= %s AND %s <= %s",
                                "datetaken", photoItemCursor.getDateTaken() - GROUP_TIME_CLAMP,
                                "datetaken", photoItemCursor.getDateTaken() + GROUP_TIME_CLAMP);
                        long rowUpdated = database.update("images",
                                imageContentValues,
                                timeWhere +
                                        " AND geocache_id=-1" +
                                        " AND moment_name!=?",
                                new String[]{mContext.getString(R.string.today)});
                        updateCount += rowUpdated;

                        // Stamping the source's normalized_id takes it out of the next batch, so
                        // the loop reaches an empty query and stops.
                        ContentValues contentValues = new ContentValues();
                        contentValues.put("last_geo_update", System.currentTimeMillis());
                        database.update("images",
                                contentValues,
                                "normalized_id=?",
                                new String[]{photoItemCursor.getNormalizedId()});
                    }
                } finally {
                    if (geoItemCursor != null) {
                        geoItemCursor.close();
                    }
                }
            }
        }

        if (updateCount > 0) {
            mContext.getContentResolver().notifyChange(GROUPING_NOTIFICATION_URI, null);
        }
    }

    /**
     * Wraps one point in a set so that single points and sets go through the same lookup.
     */
    private ReverseGeocoder.PrettyPlace getPrettyPlace(double latitude, double longitude) {
        ReverseGeocoder.SetLatLong newSet = new ReverseGeocoder.SetLatLong();
        newSet.addLatLong(latitude, longitude);
        return getPrettyPlace(newSet);
    }

    private ReverseGeocoder.PrettyPlace getPrettyPlace(ReverseGeocoder.SetLatLong set) {
        // The cache is searched around the set's average point; the geocoder is called only on a
        // miss, and its result is then cached.
        ReverseGeocoder.LatLong latLong = set.getAverageLatLong();
        GeoCacheItem.GeoCacheHolder geoCache = lookupLocation(latLong.latitude, latLong.longitude);
        if (geoCache != null) {
            return new ReverseGeocoder.PrettyPlace(geoCache.getId(), geoCache.getName(),
                    geoCache.getCity(), geoCache.getState(), geoCache.getCountry(),
                    geoCache.getLatitude(), geoCache.getLongitude());
        } else {
            return generatePrettyPlace(set);
        }
    }

    private ReverseGeocoder.PrettyPlace generatePrettyPlace(ReverseGeocoder.SetLatLong set) {
        // A null from the geocoder is passed back as null, which callers treat as no place.
        ReverseGeocoder.PrettyPlace prettyPlace = mReverseGeocoder.makePrettyPlace(set);
        return prettyPlace != null ? cachePrettyPlace(prettyPlace) : null;
    }

    private ReverseGeocoder.PrettyPlace cachePrettyPlace(ReverseGeocoder.PrettyPlace prettyPlace) {
        // Invalid places are returned without being cached.
        if (prettyPlace == null || !prettyPlace.isValid()) {
            return prettyPlace;
        }
        // Name and location are optional; without a location the NOT NULL coordinates make insert
        // return -1, and the place comes back with whatever id it already had.
        SQLiteDatabase database = ProviderDatabase.getInstance(mContext).getReadableDatabase();
        if (database != null) {
            ContentValues contentValues = new ContentValues();
            if (prettyPlace.hasName()) {
                contentValues.put("pretty_name", prettyPlace.getName());
            }
            contentValues.put("city", prettyPlace.getCity());
            contentValues.put("state", prettyPlace.getState());
            contentValues.put("country", prettyPlace.getCountry());
            if (prettyPlace.hasLocation()) {
                contentValues.put("latitude", prettyPlace.getLatitude());
                contentValues.put("longitude", prettyPlace.getLongitude());
            }
            long newId = database.insert(GEOCACHE_TABLE, null, contentValues);
            if (newId != -1) { // return the new pretty place with the id.
                return new ReverseGeocoder.PrettyPlace(newId, prettyPlace);
            }
        }

        return prettyPlace;
    }

    private GeoCacheItem.GeoCacheHolder lookupLocation(double latitude, double longitude) {
        Cursor geoCacheCursor = null;
        SQLiteDatabase database = ProviderDatabase.getInstance(mContext).getReadableDatabase();
        // Builds a search box around the point; a null box means no cache lookup.
        ReverseGeocoder.LatLonRect latLonRect = ReverseGeocoder.LatLonRect.newInstance(latitude, longitude);
        if (latLonRect == null) {
            return null;
        }
        if (database != null) {
            // The bounds are inlined numbers and inclusive; the query returns at most one row, so
            // any cached place inside the box is reused.
            String latitudeWhereClause = String.format("%s >= %s AND %s <= %s AND %s >= %s AND %s <= %s",
                                            "latitude",
                                            latLonRect.getMinLatitude(),
                                            "latitude",
                                            latLonRect.getMaxLatitude(),
                                            "longitude",
                                            latLonRect.getMinLongitude(),
                                            "longitude",
                                            latLonRect.getMaxLongitude());
            try {
                geoCacheCursor = database.query(GEOCACHE_TABLE,
                                        GeoCacheItem.getProjection(),
                                        latitudeWhereClause,
                                        null,
                                        null,
                                        null,
                                        null,
                                        "1");
                if (geoCacheCursor == null) {
                    return null;
                }
                GeoCacheItem geoCacheItem = new GeoCacheItem(geoCacheCursor);
                return geoCacheItem.getGeoCache(); // return the only item in the cache.
            } finally {
                if (geoCacheCursor != null) {
                    geoCacheCursor.close();
                }
            }
        }

        return null;
    }

    /**
     * Started service with its own worker thread; each start request adds one permit to
     * queueCounter until a pass serves it.
     */
    public static class MomentService extends Service {
        private static final String TAG = MomentService.class.getSimpleName();
        Semaphore queueCounter = new Semaphore(0);

        @Override
        public IBinder onBind(Intent intent) {
            // Not bindable; work is triggered only through startService.
            return null;
        }

        public static void preCacheGroup(Context context) {
            // Each call adds one request; requests that arrive while a pass is running are merged
            // into later passes.
            Intent i = new Intent(context, MomentService.class);
            context.startService(i);
        }

        @Override
        public synchronized int onStartCommand(final Intent intent, int flags, int startId) {
            // A count of 1 after release means no worker holds unserved permits, so a new thread
            // starts; otherwise the running worker picks the request up.
            queueCounter.release();
            if (queueCounter.availablePermits() == 1) { // start up the thread.
                new Thread() {
                    @Override
                    public void run() {
                        onHandleIntent(intent);
                    }
                }.start();
            }
            // START_STICKY asks the system to recreate the service if it is killed, in which case
            // it is restarted with a null intent.
            return START_STICKY;
        }

        /**
         * Each loop iteration is one full pass; permits records how many requests that pass
         * serves.
         */
        protected void onHandleIntent(Intent intent) {
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
            while (queueCounter.availablePermits() != 0) {
                int permits = queueCounter.availablePermits();
                long timeStart = System.currentTimeMillis();
                if (DEBUG) {
                    Log.v(TAG, "Grouping moments");
                }

                MomentGroupStrategy strategy = (MomentGroupStrategy) GroupManager.getInstance(getApplicationContext())
                        .getGroupingStrategy(MomentGroupStrategy.TAG);
                // Pass order: wake lock, relative names, month names, midnight alarm, then
                // geocoding and propagation.
                strategy.acquireWakeLock();
                strategy.updateRecentMoments();
                strategy.generateMoments();
                Intent i = new Intent(getApplicationContext(), MomentService.class);
                // Rescheduled on every pass so that relative names shift at the next local
                // midnight.
                scheduleMomentsRegroup(getApplicationContext(), i);

                if (DEBUG) {
                    Log.v(TAG, "Moment grouping done in " + (System.currentTimeMillis() - timeStart) + "ms");
                }
                if (strategy.hasGeocoder()) {
                    int geocodedCount;
                    if (DEBUG) {
                        Log.v(TAG, "Generating geocache");
                    }
                    geocodedCount = strategy.generateGeoCacheForPhotos();
                    if (DEBUG) {
                        Log.v(TAG, "Geocaching done in " + (System.currentTimeMillis() - timeStart) + "ms");
                    }

                    // The geo cutoff advances only when this pass placed something; otherwise rows
                    // stamped as skipped keep last_geo_update above the old cutoff and are not
                    // retried.
                    if (geocodedCount > 0) {
                        timeStart = System.currentTimeMillis();
                        if (DEBUG) {
                            Log.v(TAG, "Adding geocache to similar");
                        }
                        strategy.addGeoCacheToSimilar();
                        strategy.setLastGeoUpdateTimestamp(System.currentTimeMillis());
                        if (DEBUG) {
                            Log.v(TAG, "Similar geocaching done in " + (System.currentTimeMillis() - timeStart) + "ms");
                        }
                    }
                } else {
                    if (DEBUG) {
                        Log.v(TAG, "No geocoder present. Skipping");
                    }
                }

                // releaseWakeLock runs only when the pass returns normally; after an exception the
                // lock is left to its 5-minute timeout.
                strategy.setLastUpdateTimestamp(System.currentTimeMillis());
                strategy.releaseWakeLock();
                try {
                    // Queued requests collapse into one pass. For example, if 3 starts arrived
                    // before the snapshot, one pass serves all 3 and acquires 3 permits. The
                    // thread ends here when none are left, under the lock of onStartCommand, so a
                    // start either finds this thread still running or starts the next one.
                    synchronized (this) {
                        queueCounter.acquire(permits);
                        if (queueCounter.availablePermits() == 0) {
                            break;
                        }
                    }
                } catch (InterruptedException e) {
                }
            }
            // Stops the service once the worker leaves the loop.
            stopSelf();
        }

        private void scheduleMomentsRegroup(Context context, Intent i) {
            // Next local midnight: the time fields are set to 00:00:00 and one day is added;
            // milliseconds keep their current value, so the alarm lands within a second after
            // midnight.
            Calendar midnight = Calendar.getInstance();
            midnight.set(Calendar.HOUR_OF_DAY, 0); // midnight
            midnight.set(Calendar.MINUTE, 0);
            midnight.set(Calendar.SECOND, 0);
            midnight.add(Calendar.DATE, 1); // next day
            long startTime = midnight.getTimeInMillis();
            // FLAG_CANCEL_CURRENT with request code 0 cancels any earlier intent for this service,
            // so only one regroup alarm stays pending.
            PendingIntent retryPendingIntent = PendingIntent.getService(context, 0, i,
                    PendingIntent.FLAG_CANCEL_CURRENT);
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

            // RTC_WAKEUP wakes the device at that wall-clock time to start the service.
            alarmManager.set(AlarmManager.RTC_WAKEUP, startTime, retryPendingIntent);
        }
    }
}
