/*
 * Reads group summary rows from a cursor: id, name, description, item count, bucket key and date
 * taken, each taken from the current row.
 */
package com.dratano.gallerynext.data;

import android.database.Cursor;

public class GroupedItem extends AbstractGalleryItem {

    private int mColumnId;
    private int mColumnName;
    private int mColumnDescription;
    private int mColumnCount;
    private int mColumnBucket;
    private int mColumnDateTaken;

    public GroupedItem(Cursor c) {
        super(c);

        mColumnId = c.getColumnIndex("_id");
        mColumnName = c.getColumnIndex("name");
        mColumnDescription = c.getColumnIndex("description");
        mColumnCount = c.getColumnIndex("count");
        mColumnBucket = c.getColumnIndex("bucket");
        mColumnDateTaken = c.getColumnIndex("datetaken");
    }

    /**
     * Reads the _id column through the index found in this constructor.
     */
    @Override
    public long getId() {
        return mCursor.getLong(mColumnId);
    }

    public String getName() {
        return mCursor.getString(mColumnName);
    }

    public String getDescription() {
        return mCursor.getString(mColumnDescription);
    }

    public int getBucketCount() {
        return mCursor.getInt(mColumnCount);
    }

    public String getBucket() {
        return mCursor.getString(mColumnBucket);
    }

    public long getDateTaken() {
        return mCursor.getLong(mColumnDateTaken);
    }

    /**
     * Copies the current row into a new Group with an empty photo list; the cursor can then move
     * or close without changing it.
     */
    public Group getGroup() {
        return new Group(getName(), getDescription(), getBucket(), getBucketCount(), getDateTaken());
    }
}
