/*
 * Caches a row layout's views by id so adapters can look them up without walking the tree again,
 * and keeps the row's cursor values and photo info alongside. populateViewTags runs on the
 * inflated root and registers it and every descendant that has an id. getViewFromId then reads
 * from that map.
 */
package com.dratano.gallerynext.common;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;

import com.dratano.gallerynext.views.GroupedPhotoView;

/**
 * provides a fast cache mechanism for looking up views
 */
public class ViewHolder {
    private SparseArray<View> mViewTags;
    private ContentValues mValues;
    private GroupedPhotoView.PhotoInfo mPhotoInfo;

    public ViewHolder() {
        mValues = new ContentValues();
        mViewTags = new SparseArray<>();
    }

    /**
     * Returns null for an id that was never registered, including views that had View.NO_ID.
     */
    public View getViewFromId(int rId) {
        return mViewTags.get(rId);
    }

    /**
     * Skips views without an id, judged by the view's own id rather than the id argument. A second
     * view with the same id replaces the first.
     */
    public void addView(int id, View v) {
        if (v.getId() == View.NO_ID) {
            return;
        }
        mViewTags.put(id, v);
    }

    public void populateViewTags(View v) {
        addView(v.getId(), v);
        if (v instanceof ViewGroup) {
            ViewGroup viewGroup = (ViewGroup) v;
            for (int idx = 0; idx < viewGroup.getChildCount(); idx++) {
                View child = viewGroup.getChildAt(idx);
                if (child instanceof ViewGroup) {
                    populateViewTags(child);
                } else {
                    addView(child.getId(), child);
                }
            }
        }
    }

    /**
     * Copies the cursor's current row into the one reused ContentValues. Clearing first drops
     * columns left from the previous row. The instance returned by getContentValues is overwritten
     * on the next call.
     */
    public void populateItemsFromCursor(Cursor cursor) {
        mValues.clear();
        DatabaseUtils.cursorRowToContentValues(cursor, mValues);
    }

    public ContentValues getContentValues() {
        return mValues;
    }

    public void setPhotoInfo(GroupedPhotoView.PhotoInfo photoInfo) {
        mPhotoInfo = photoInfo;
    }
}
