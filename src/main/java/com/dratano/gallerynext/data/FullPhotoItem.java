package com.dratano.gallerynext.data;

import android.database.Cursor;

/**
 * Used to get a full row of information from the content provider for a single photo entry
 */
public class FullPhotoItem extends PhotoItem {
    private int mColumnDateModified;
    private int mColumnDateAdded;
    private int mColumnBucketId;
    private int mColumnOrientation;
    private int mColumnLastUpdated;

    /**
     * Caches the column indices of the wrapped cursor
     *
     * @param cursor the cursor to wrap
     */
    public FullPhotoItem(Cursor cursor) {
        super(cursor);
        // Each index is -1 when the wrapped cursor lacks that column. Queries used with this class
        // must select date_modified, date_added, bucket_id, orientation and last_updated.
        mColumnDateModified = cursor.getColumnIndex("date_modified");
        mColumnDateAdded = cursor.getColumnIndex("date_added");
        mColumnBucketId = cursor.getColumnIndex("bucket_id");
        mColumnOrientation = cursor.getColumnIndex("orientation");
        mColumnLastUpdated = cursor.getColumnIndex("last_updated");
    }

    public long getLastUpdated() {
        return mCursor.getLong(mColumnLastUpdated);
    }
}
