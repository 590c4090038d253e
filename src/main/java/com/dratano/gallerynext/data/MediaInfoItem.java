/*
 * Reads per-photo rows used to attach previews to groups: content url, date, media type,
 * normalized id and the bucket each photo belongs to.
 */
package com.dratano.gallerynext.data;

import android.database.Cursor;

public class MediaInfoItem extends AbstractGalleryItem {
    private int mColumnData;
    private int mColumnDateTaken;
    private int mColumnMediaType;
    private int mColumnNormalizedId;
    private int mColumnBucket;

    public MediaInfoItem(Cursor c) {
        super(c);

        mColumnData = c.getColumnIndex("_data");
        mColumnMediaType = c.getColumnIndex("media_type");
        mColumnNormalizedId = c.getColumnIndex("normalized_id");
        mColumnDateTaken = c.getColumnIndex("datetaken");
        mColumnBucket = c.getColumnIndex("bucket");
    }

    /**
     * The aliases matter: content_url comes back as _data, which getContentUrl reads through
     * getData, and the bucketParam expression comes back as bucket; these are the names the
     * constructor looks up. bucketParam is pasted into the column list as is, so it must be valid
     * SQL for the queried table.
     */
    public static String[] getProjection(String bucketParam) {
        return new String[]{
                "_id",
                "datetaken",
                "media_type",
                "content_url AS _data",
                "normalized_id",
                bucketParam + " AS bucket"
        };
    }

    public String getData() {
        return mCursor.getString(mColumnData);
    }

    public String getContentUrl() {
        return getData();
    }

    public long getDateTaken() {
        return mCursor.getLong(mColumnDateTaken);
    }

    public int getMediaType() {
        return mCursor.getInt(mColumnMediaType);
    }

    public String getNormalizedId() {
        return mCursor.getString(mColumnNormalizedId);
    }

    public String getBucket() {
        return mCursor.getString(mColumnBucket);
    }
}
