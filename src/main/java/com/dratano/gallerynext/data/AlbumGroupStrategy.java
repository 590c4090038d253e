package com.dratano.gallerynext.data;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.dratano.gallerynext.R;

import java.util.ArrayList;

/**
 * Implements grouping by albums
 */
public class AlbumGroupStrategy extends AbstractGroupingStrategy {
    public final static String TAG = AlbumGroupStrategy.class.getSimpleName();

    private final static String ALBUMS_CACHE_TABLE = "albums_cache";
    //this defines the view that will be used
    private final static String VIEW = TAG + "_view";
    /**
     * Matched exactly and case-sensitively against bucket_display_name in both getSort and
     * formatName.
     */
    private static final String CAMERA_ALBUM = "Camera";

    public AlbumGroupStrategy(Context context) {
        super(context);
    }

    /**
     * Dropping the cache table here discards all cached albums. buildGroupCacheTable then
     * recreates the table empty.
     */
    @Override
    public void execSQL(SQLiteDatabase db) {
        // Drop the view if it exists (to re-create it)
        db.execSQL("DROP VIEW IF EXISTS " + VIEW);

        //drop cache table
        db.execSQL("DROP TABLE IF EXISTS " + ALBUMS_CACHE_TABLE);

        buildGroupCacheTable(db);

        ArrayList<String> columns = getDefaultViewColumns();
        //build the content url to have a reference to open the item in ion
        String contentURL = String.format("'ion://%s/' || %s || '?type=' || %s || " +
                "'&local=' || %s || '&datetaken=' || %s || '&lastUpdate=' || " +
                "%s as %s", "com.dratano.gallerynext.all",
                "normalized_id",
                String.format("CASE WHEN %s=%s THEN 'video' ELSE 'image' END",
                        "media_type",
                        MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO),
                "local", "datetaken",
                "last_updated", "content_url");

        columns.add(contentURL);
        columns.add("longitude");
        columns.add("latitude");

        StringBuilder createViewBuilder = new StringBuilder();
        createViewBuilder.append("CREATE VIEW ").append(VIEW).append(" AS SELECT ");
        //add list of columns as sql
        createViewBuilder.append(TextUtils.join(",", columns));
        createViewBuilder.append(" FROM ").append("images");
        //show only visible data that is not hidden and original
        createViewBuilder.append(" WHERE ").append("hidden")
                .append("=0").append(" AND ").append("is_original")
                .append("=1").append(" ORDER BY ").append("local")
                .append(" DESC, "). append("datetaken").append(" DESC");
        createViewBuilder.append(";");
        //finally execute statement
        db.execSQL(createViewBuilder.toString());
    }

    /**
     * A null name throws NullPointerException. Only the exact string "Camera" is replaced by the
     * localized label.
     */
    @Override
    public String formatName(Context context, String name) {
        //return local customized name for camera
        if (name.equals(CAMERA_ALBUM)) {
            //check for camera and make localizable
            return context.getString(R.string.camera);
        }
        return super.formatName(context, name);
    }

    /**
     * Here description holds the authority, because of getDescriptionColumnProjection. The result
     * is empty outside TYPE_ALL, and also for an authority no source is registered under.
     */
    @Override
    public String formatDescription(Context context, String description) {
        // add data source name to group, if viewing all data sources
        DataSourceType currentDataSource =
                DataSourceTypeManager.getDataSourceType(context);
        if (currentDataSource != DataSourceType.TYPE_ALL) {
            // no need to do display mapping by provider,don't return anything
            return "";
        }
        DataSourceType dataSourceType =
                DataSourceTypeManager.getProviderForAuthority(description);
        return (dataSourceType != null) ? dataSourceType.getDataSourceString(context) : "";
    }

    @Override
    public String getNameColumnProjection() {
        //sets up the mapping of the column type==name, ie bucket_display_name==name
        return "bucket_display_name";
    }

    @Override
    public String getGroupBucketProjection() {
        //with album grouping your groupings are by bucket_display name not bucket,
        //so albums of the same name from multiple sources are grouped together
        return "bucket_display_name";
    }

    @Override
    public String getDescriptionColumnProjection() {
        // for albums description will be data source
        return "authority";
    }

    @Override
    public String getCacheTableName() {
        return ALBUMS_CACHE_TABLE;
    }

    /**
     * The camera branch yields a quoted text value, while every other branch yields the integer
     * datetaken. SQLite orders any TEXT above any INTEGER, so under DESC the camera album comes
     * first whatever its dates.
     */
    @Override
    public String getSort() {
        //The camera album gets the largest sort value so that it comes first
        //when ordering by sort_column descending, all other albums sort by datetaken
        return String.format("CASE WHEN %s='%s' THEN '%s' ELSE %s END",
                getGroupBucketProjection(), CAMERA_ALBUM, Long.MAX_VALUE,
                "datetaken") + " AS sort_column";
    }

    @Override
    public GroupedItem getGroupedItemCursor(Context context) {
        DataSourceType dataSourceType = DataSourceTypeManager.getDataSourceType(context);
        SQLiteDatabase db = ProviderDatabase.getInstance(context).getReadableDatabase();
        String dataSourceFilter = null;
        // Under TYPE_ALL no filter is applied, so albums with the same display name from every
        // source merge into one grouped row.
        if (dataSourceType != DataSourceType.TYPE_ALL) {
            //for faster performance filter out at the by data source, if needed
            dataSourceFilter = String.format("%s = '%s'", "authority",
                    dataSourceType.getAuthority());
        }
        //IMPORTANT: the projection has to contain result named name, bucket, description, _id, count
        //   otherwise when wrapped cursor is wrapped it will fail to pull the data back
        Cursor groupedItems = db.query(VIEW, getGroupedItemProjection(), dataSourceFilter,
                null, "bucket", null, "sort_column DESC");
        groupedItems.getCount(); //force loading of cursor window (so closing the db doesn't prevent quick cached load)
        groupedItems.setNotificationUri(context.getContentResolver(),
                ProviderWrapper.PROVIDER_NOTIFICATION_URI);
        // buildGroupCache moves through the cursor but puts it back at its starting position
        // before it is returned.
        GroupedItem groupedItem = new GroupedItem(groupedItems);
        //build cache to allow quick (ui-thread) search by name
        buildGroupCache(context, groupedItem);
        return groupedItem;
    }

    /**
     * Albums are matched by display name, so same-named albums from several sources come back
     * together unless a single source is selected. Returns null when there is no readable
     * database.
     */
    @Override
    public GroupedPhotoItem getPhotoItemCursorForBucket(Context context, String bucket,
                                                        GalleryLoader.MediaType type) {
        DataSourceType dataSourceType = DataSourceTypeManager.getDataSourceType(context);
        SQLiteDatabase db = ProviderDatabase.getInstance(context).getReadableDatabase();
        Cursor photoItems = null;
        if (db != null) {
            String dataSourceFilter = "";
            if (dataSourceType != DataSourceType.TYPE_ALL) {
                dataSourceFilter = String.format(" AND %s = '%s'", "authority",
                        dataSourceType.getAuthority());
            }
            String mediaTypeFilter = "";
            if (type == GalleryLoader.MediaType.IMAGES_ONLY) {
                // 1 and 3 are MediaStore's image and video media types. Each filter ends in " AND
                // " so it can prefix the rest, and IMAGES_AND_VIDEOS adds no filter.
                mediaTypeFilter = "media_type=1 AND ";
            } else if (type == GalleryLoader.MediaType.VIDEOS_ONLY) {
                mediaTypeFilter = "media_type=3 AND ";
            }

            String where = mediaTypeFilter + "hidden=0" +
                    " AND " + "bucket_display_name=?"
                    + dataSourceFilter;
            // bucket is bound as a selection argument, so quotes in album names need no escaping.
            // DATETAKEN DESC replaces the view's local-first ordering.
            photoItems = db.query(
                            VIEW,
                            getProjectionForGroup(),
                            where,
                            new String[]{bucket},
                            null, null, "DATETAKEN DESC"
            );
            photoItems.setNotificationUri(context.getContentResolver(),
                    ProviderWrapper.PROVIDER_NOTIFICATION_URI);
            // Force load to prevent error when database is closed sync fast to this point
            photoItems.getCount();
            return new GroupedPhotoItem(photoItems);
        }
        return null;
    }

    /**
     * Returns every item in the view for the current data source, with the album-name column
     * passed into the MediaInfoItem projection. Returns null when there is no readable database.
     */
    @Override
    public MediaInfoItem getMediaInfoCursorForStrategy(Context context) {
        DataSourceType dataSourceType = DataSourceTypeManager.getDataSourceType(context);
        SQLiteDatabase db = ProviderDatabase.getInstance(context).getReadableDatabase();
        Cursor mediaInfo = null;
        if (db != null) {
            String dataSourceFilter = "";
            if (dataSourceType != DataSourceType.TYPE_ALL) {
                dataSourceFilter = String.format(" AND %s = '%s'", "authority",
                        dataSourceType.getAuthority());
            }
            String where = "hidden=0" + dataSourceFilter;
            //sort by datetaken (newest first), then by album name
            String sortOrder = "DATETAKEN DESC, " +
                    getGroupBucketProjection();
            mediaInfo = db.query(VIEW, MediaInfoItem.getProjection(getGroupBucketProjection()),
                    where, null, null, null, sortOrder);

            mediaInfo.setNotificationUri(context.getContentResolver(),
                    ProviderWrapper.PROVIDER_NOTIFICATION_URI);
            // Force load to prevent error when database is closed sync fast to this point
            mediaInfo.getCount();
            return new MediaInfoItem(mediaInfo);
        }
        return null;
    }
}
