/*
 * Loads the flat list of media rows for one data source and media filter by querying the app's own
 * images table directly, not through a content provider. loadInBackground builds the query through
 * getCursor and getQueryProjection, grouping rows by normalized_id so the same item from several
 * sources appears once. An observer registered in onStartLoading and removed in onReset reloads on
 * provider notifications, except those ending in this loader's own segment.
 */
package com.dratano.gallerynext.data;

import android.content.Context;
import android.content.CursorLoader;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Handler;
import android.provider.MediaStore;

/**
 * Responsible for loading album and photo data for ION
 */
public class GalleryLoader extends CursorLoader {
    /**
     * Handed to the base CursorLoader only to satisfy its constructor; since loadInBackground is
     * replaced, no query runs against this URI.
     */
    public static final Uri CONTENT_URI = MediaStore.Files.getContentUri("external");
    /**
     * The media type this loader's queries filter by.
     */
    private final MediaType mMediaType;

    /**
     * The Handler takes the looper of the thread that constructs the loader, so onChange runs on
     * that thread.
     */
    private final ContentObserver mContentObserver = new ContentObserver(
            new Handler()) {
        @Override
        public void onChange(boolean selfChange, Uri uri) {
            // Don't refresh the callback if the callback is from this loader
            if (mNotificationSelfSegment.equals(uri.getLastPathSegment())) {
                return;
            }
            // Forces a new load if the loader is started; otherwise it only marks the content as
            // changed for the next start.
            onContentChanged();
        }
    };

    private final DataSourceType mDataSourceType;
    private final String mNotificationSelfSegment;

    public GalleryLoader(Context context, DataSourceType dataSourceType, MediaType type,
            String notificationSelfSegment) {
        // Only the sort order matters here: getSortOrder hands datetaken DESC to getCursor, while
        // the projection and selection given to the base are unused.
        super(context, CONTENT_URI, null, null, null, "datetaken DESC");
        mDataSourceType = dataSourceType;
        mMediaType = type;
        mNotificationSelfSegment = notificationSelfSegment;
    }

    public static String[] getQueryProjection(DataSourceType dataSourceType) {
        String normalizedId = (dataSourceType == DataSourceType.TYPE_ALL) ?
                "normalized_id" :
                "_id";

        String contentProviderString = String.format("'ion://%s/' || %s || '?type=' || %s || " +
                        "'&local=' || %s || '&lastUpdate=' || " +
                        "%s  as %s", dataSourceType.getAuthority(),
                normalizedId,
                String.format("CASE WHEN %s=%s THEN 'video' ELSE 'image' END",
                        "media_type",
                        MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO),
                String.format("max(%s)", "local"),
                "last_updated",
                MediaStore.Images.ImageColumns.DATA);
        return new String[] {
                normalizedId + " AS " + MediaStore.Images.ImageColumns._ID,
                MediaStore.Images.ImageColumns.TITLE,
                MediaStore.Images.ImageColumns.MIME_TYPE,
                MediaStore.Images.ImageColumns.LATITUDE,
                MediaStore.Images.ImageColumns.LONGITUDE,
                MediaStore.Images.ImageColumns.DATE_TAKEN,
                MediaStore.Images.ImageColumns.DATE_ADDED,
                MediaStore.Images.ImageColumns.DATE_MODIFIED,
                MediaStore.Images.ImageColumns.ORIENTATION,
                MediaStore.Images.ImageColumns.BUCKET_ID,
                MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME,
                MediaStore.Images.ImageColumns.SIZE,
                MediaStore.Images.ImageColumns.WIDTH,
                MediaStore.Images.ImageColumns.HEIGHT,
                MediaStore.Files.FileColumns.MEDIA_TYPE,
                "max(local) AS local",
                contentProviderString,
                "authority",
                "normalized_id",
                "content_url",
                "last_updated"
        };
    }

    @Override
    protected void onStartLoading() {
        super.onStartLoading();
        // Descendant notifications are included, so a change under any sub-URI triggers onChange.
        // The observer is removed in onReset, and before it is registered again here.
        getContext().getContentResolver().unregisterContentObserver(mContentObserver);
        getContext().getContentResolver().registerContentObserver(
                ProviderWrapper.PROVIDER_NOTIFICATION_URI, true, mContentObserver);

    }

    @Override
    protected void onReset() {
        // CursorLoader's reset closes the loaded cursor.
        super.onReset();
        // Stops loading before unregistering, so no change notification can restart a load on a
        // reset loader.
        onStopLoading();
        getContext().getContentResolver().unregisterContentObserver(mContentObserver);
    }

    /**
     * Each optional filter starts with " and " so it can follow the fixed clause; e.g. one source
     * with IMAGES_ONLY adds authority and media_type=1 after is_original=1 AND hidden=0. Without a
     * database the result is null.
     */
    public static Cursor getCursor(Context context, DataSourceType dataSourceType,
            MediaType mediaType, String sortOrder) {
        SQLiteDatabase db = ProviderDatabase.getInstance(context).getReadableDatabase();
        if (db != null) {
            String selection = "";
            // Only add datasource and media filter if it exists
            if (dataSourceType != DataSourceType.TYPE_ALL) {
                selection += " and " + "authority"
                        + " = '" + dataSourceType.getAuthority() + "'";
            }
            if (mediaType == MediaType.IMAGES_ONLY) {
                selection += " and "
                        + MediaStore.Files.FileColumns.MEDIA_TYPE
                        + "=" + MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE;
            } else if (mediaType == MediaType.VIDEOS_ONLY) {
                selection += " and "
                        + MediaStore.Files.FileColumns.MEDIA_TYPE
                        + "=" + MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO;
            }
            String where = "is_original=1" +
                    " AND " + "hidden=0" + selection;
            return db.query("images",
                    getQueryProjection(dataSourceType),
                    where, null, "normalized_id",
                    null, sortOrder);
        }
        return null;
    }

    /**
     * Runs on the loader's background thread; getCount fills the cursor window here rather than on
     * first use by the UI.
     */
    @Override
    public Cursor loadInBackground() {
        // Pull from database so we can pre load
        Cursor cursor = getCursor(getContext(), mDataSourceType, mMediaType,
                getSortOrder());
        // This forces the cursor to load num rows right away on the bg thread (super lazy)
        cursor.getCount();
        return cursor;
    }

    /**
     * IMAGES_AND_VIDEOS adds no media_type filter in getCursor.
     */
    public enum MediaType {
        IMAGES_ONLY,
        VIDEOS_ONLY,
        IMAGES_AND_VIDEOS
    }
}
