package com.dratano.gallerynext.data;

import android.database.Cursor;
import android.database.CursorWrapper;

/**
 * Wraps a cursor for retrieval of data at a later date
 */
public abstract class AbstractGalleryItem extends CursorWrapper {
    /**
     * The same cursor that is passed to CursorWrapper; getters read column values straight from
     * it.
     */
    protected Cursor mCursor;

    protected int mColumnId;

    AbstractGalleryItem(Cursor cursor) {
        super(cursor);

        if (cursor == null) {
            throw new IllegalArgumentException("Cursor cannot be null");
        }

        mCursor = cursor;
        // This is -1 when the projection has no _id column, and getId then cannot read it. Queries
        // wrapped by subclasses must select _id.
        mColumnId = mCursor.getColumnIndex("_id");
    }

    /**
     * Get the database id of the current media object
     * @return the database id of the media object
     */
    public long getId() {
        return mCursor.getLong(mColumnId);
    }
}
