/*
 * Wraps a cursor of media rows and exposes per-row values such as title, data path, coordinates,
 * date, mime and media type, normalized id and local flag. Column indexes are resolved once by
 * name in the constructor; each getter then reads the row the cursor is on at that moment, so
 * callers position the cursor first.
 */
package com.dratano.gallerynext.data;

import android.database.Cursor;
import android.provider.MediaStore;
import android.text.TextUtils;

public class PhotoItem extends AbstractGalleryItem {
    private int mColumnTitle;
    private int mColumnData;
    private int mColumnWidth;
    private int mColumnHeight;
    private int mColumnLatitude;
    private int mColumnLongitude;
    private int mColumnDateTaken;
    private int mColumnBucketName;
    private int mColumnMimeType;
    private int mColumnMediaType;
    private int mColumnAuthority;
    private int mColumnNormalizedId;
    private int mColumnLocal;
    private int mColumnContentUrl;

    /**
     * A column missing from the cursor gets index -1 from getColumnIndex; subclasses such as
     * MomentPhotoItem supply projections that match these names.
     */
    public PhotoItem(Cursor c) {
        super(c);

        mColumnTitle = c.getColumnIndex("title");
        mColumnData = c.getColumnIndex("_data");
        mColumnWidth = c.getColumnIndex("width");
        mColumnHeight = c.getColumnIndex("height");
        mColumnLatitude = c.getColumnIndex("latitude");
        mColumnLongitude = c.getColumnIndex("longitude");
        mColumnDateTaken = c.getColumnIndex("datetaken");
        mColumnBucketName = c.getColumnIndex("bucket_display_name");
        mColumnMimeType = c.getColumnIndex("mime_type");
        mColumnMediaType = c.getColumnIndex("media_type");
        mColumnAuthority  = c.getColumnIndex("authority");
        mColumnNormalizedId = c.getColumnIndex("normalized_id");
        mColumnLocal = c.getColumnIndex("local");
        mColumnContentUrl = c.getColumnIndex("content_url");
    }

    /**
     * Reads the id column, through the index held in the base class, as text instead of a number.
     */
    public String getStringId() {
        return mCursor.getString(mColumnId);
    }

    public String getTitle() {
        return mCursor.getString(mColumnTitle);
    }

    public String getData() {
        return mCursor.getString(mColumnData);
    }

    public double getLatitude() {
        return mCursor.getDouble(mColumnLatitude);
    }

    public double getLongitude() {
        return mCursor.getDouble(mColumnLongitude);
    }

    public long getDateTaken() {
        return mCursor.getLong(mColumnDateTaken);
    }

    public String getMimeType() {
        return mCursor.getString(mColumnMimeType);
    }

    public int getMediaType () {
        return mCursor.getInt(mColumnMediaType);
    }

    public String getNormalizedId() {
        return mCursor.getString(mColumnNormalizedId);
    }

    // media type 3 is video
    public boolean isVideo() {
        return getMediaType() == MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO;
    }

    /**
     * True only when the local column holds exactly the text 1; TextUtils.equals returns false
     * against null, so a null value counts as not local.
     */
    public boolean isLocal() {
        return TextUtils.equals(mCursor.getString(mColumnLocal), "1");
    }
}
