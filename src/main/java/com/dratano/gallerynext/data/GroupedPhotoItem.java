/*
 * Reads photo rows like PhotoItem and also resolves the index of a bucket column.
 */
package com.dratano.gallerynext.data;

import android.database.Cursor;

public class GroupedPhotoItem extends PhotoItem {
    private int mColumnBucket;
    public GroupedPhotoItem(Cursor c) {
        super(c);
        mColumnBucket = c.getColumnIndex("bucket");
    }
}
