/*
 * Binds a media cursor to a grid of square thumbnails, with an index list that maps adapter
 * positions to cursor rows so pages can be dropped from view without a new query. getItem,
 * getItemId and bindView all go through that index, and bindView also moves a FullPhotoItem
 * wrapping the same cursor to the mapped row to read its type and URI. Until the first swapCursor
 * the adapter is in loading mode and binds nothing. A slideshow callback is told to show when the
 * first image row is bound, and told to hide on every cursor swap or data change.
 */
package com.dratano.gallerynext.adapters;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.provider.MediaStore;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.CursorAdapter;
import android.widget.ImageView;

import com.dratano.gallerynext.R;
import com.dratano.gallerynext.common.ViewHolder;
import com.dratano.gallerynext.data.FullPhotoItem;
import com.dratano.gallerynext.util.GalleryUtils;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.builder.AnimateGifMode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PhotoGridAdapter extends CursorAdapter {
    private LayoutInflater mInflater;
    /**
     * Created on the first bind and cleared on each cursor swap, so it wraps the cursor currently
     * in use.
     */
    private FullPhotoItem item;
    private int width, height;
    private SlideshowCallback mSlideshowCallback;
    private boolean mShowSlideshow = false;
    private boolean mSelectionMode;
    private AbsListView mHost;
    private boolean mInLoadingMode = true;
    private int mNormalizedIdIndex;

    // Keeps the cursor positions sorted on insertion
    List<Integer> mItemIndexes = new ArrayList<Integer>(){
        @Override
        public boolean add(Integer object) {
            // When the value is absent, binarySearch returns minus the insertion point minus one,
            // and ~idx recovers that point. Example: for [0,2,5], adding 3 yields -3, and ~(-3) is
            // 2, so 3 lands before 5. A duplicate goes in at the index of the match found.
            int idx = Collections.binarySearch(this, object);
            if(idx < 0)
                idx = ~idx;
            super.add(idx, object);
            return true;
        }
    };

    /**
     * Returns the shared cursor moved to the mapped row, not a copy, so callers must read its
     * values before anything else moves it.
     */
    public Object getItem(int position){
        getCursor().moveToPosition(mItemIndexes.get(position));
        return getCursor();
    }

    private void buildIndex(Cursor cursor) {
        mItemIndexes.clear();
        // The two-argument add bypasses the sorted add above, but rows are appended in ascending
        // order, so the list stays sorted and starts as the identity map from 0 to count-1.
        for(int i =0; i < cursor.getCount(); i++){
            mItemIndexes.add(mItemIndexes.size(), i);
        }
    }

    /**
     * Removes the entry at this adapter position, not the row with that number, and later
     * positions shift down while keeping their rows. Example: [0,1,2,3] after removePage(1) is
     * [0,2,3], so position 1 now shows row 2.
     */
    public void removePage(int pageNumber){
        mItemIndexes.remove(pageNumber);
        notifyDataSetChanged();
    }

    public int getCount() {
        return mItemIndexes.size();
    }

    public static String getItemUri(FullPhotoItem item, boolean crop, int width, int height) {
        return GalleryUtils.getItemUri(item.getData(), crop, item.isVideo(), width, height);
    }

    public String getItemUri(FullPhotoItem item) {
        return getItemUri(item, true, width, height);
    }

    /**
     * Uses the item's current row, so the result is only meaningful right after bindView has moved
     * the item.
     */
    public String getItemUri() {
        return getItemUri(item);
    }

    public interface SlideshowCallback {
        public void onShowSlideshow(boolean show);
    }

    public PhotoGridAdapter(Context context, Cursor c, SlideshowCallback slideshowCallback, int width, int height) {
        super(context, c, false);
        this.width = width;
        this.height = height;
        mInflater = LayoutInflater.from(context);
        this.mSlideshowCallback = slideshowCallback;
        // The index is -1 when the cursor has no normalized_id column, which makes getItemId fall
        // back to the cursor adapter's own ids.
        mNormalizedIdIndex = c.getColumnIndex("normalized_id");
        buildIndex(c);
    }

    @Override
    public Cursor swapCursor(Cursor newCursor) {
        // Loading mode is left and the index rebuilt before the superclass swaps and notifies, so
        // the rebind that follows sees the new rows already indexed.
        mInLoadingMode = false;
        mNormalizedIdIndex = newCursor.getColumnIndex("normalized_id");
        item = null;
        buildIndex(newCursor);
        mShowSlideshow = false;
        if (mSlideshowCallback != null) {
            mSlideshowCallback.onShowSlideshow(false);
        }
        return super.swapCursor(newCursor);
    }

    @Override
    public void notifyDataSetChanged() {
        // Resets the flag so the next image row bound offers the slideshow again. Selection
        // changes and switches into loading mode also pass through here.
        mShowSlideshow = false;
        if (mSlideshowCallback != null) {
            mSlideshowCallback.onShowSlideshow(false);
        }
        super.notifyDataSetChanged();
    }

    public void enableLoadingMode() {
        mInLoadingMode = true;
        notifyDataSetChanged();
    }

    public boolean isInLoadingMode() {
        return mInLoadingMode;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        // In loading mode a recycled cell keeps whatever it last showed.
        if (isInLoadingMode())
        {
            return;
        }
        if (item == null) {
            item = new FullPhotoItem(cursor);
        }
        // When bindView is called, the cursor sits at the adapter position. That position is kept
        // for the selection lookup, and the item then moves to the mapped row.
        int before = cursor.getPosition();
        item.moveToPosition(mItemIndexes.get(cursor.getPosition()));
        // The item must wrap the very cursor passed in, since the holder below reads from that
        // cursor and relies on the move just made.
        if (item != null && cursor != item.getWrappedCursor()) {
            throw new AssertionError("different cursor than what was passed in");
        }
        ViewHolder holder = (ViewHolder) view.getTag();
        holder.populateItemsFromCursor(cursor);

        ImageView iv = (ImageView) holder.getViewFromId(R.id.thumbnail_image);
        View overlay = holder.getViewFromId(R.id.video_overlay);


        int mediaType = item.getMediaType();
        if (mediaType == MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO) {
            overlay.setVisibility(View.VISIBLE);
        } else {
            overlay.setVisibility(View.GONE);
        }

        // Fires once per data change: the first image bound raises the callback, and the flag
        // blocks repeats until notifyDataSetChanged or swapCursor clears it.
        if (mSlideshowCallback != null) {
            if (!mShowSlideshow && mediaType == MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE) {
                mSlideshowCallback.onShowSlideshow(true);
                mShowSlideshow = true;
            }
        }

        String itemUri = getItemUri();
        ContentValues cv = holder.getContentValues();
        cv.put("cursor_position", cursor.getPosition());
        final int itemWidth = cv.getAsInteger("width");
        final int itemHeight = cv.getAsInteger("height");
        // Scales the media so its shorter side matches the cell width, and centerCrop then trims
        // the longer side. Example: a cell width of 200 and a 4000x3000 photo give a factor of
        // 200/3000, so the photo loads at 267x200.
        int orientedWidth = Math.min(cv.getAsInteger("width"), cv.getAsInteger("height"));
        final float scaleFactor = (float) width / (float) orientedWidth;
        final int postWidth = Math.round(itemWidth * scaleFactor);
        final int postHeight = Math.round(itemHeight * scaleFactor);
        // The scaled sizes overwrite the originals in the holder's values.
        cv.put("width", postWidth);
        cv.put("height", postHeight);

        // Clears any selection mark left on a recycled cell before deciding whether to add one.
        iv.getOverlay().clear();
        Ion.with(iv).animateGif(AnimateGifMode.NO_ANIMATE)
                .resize(postWidth, postHeight)
                .centerCrop()
                .error(R.drawable.gallery_error)
                .load(itemUri);
        if (mSelectionMode && mHost != null) {
            SparseBooleanArray array = mHost.getCheckedItemPositions();
            // Checked positions are keyed by adapter position (the grid leaves out its header
            // rows), hence before rather than the mapped row.
            if (array.get(before, false)) {
                Drawable layer = context.getResources().getDrawable(R.drawable.grid_selection);
                // Centres the mark in the cell. Example: a 200x200 cell and a 48x48 drawable give
                // bounds from 76,76 to 124,124.
                layer.setBounds(width /2 - layer.getIntrinsicWidth() / 2, height / 2 - layer.getIntrinsicHeight() / 2,
                        width /2 + layer.getIntrinsicWidth() / 2, height / 2 + layer.getIntrinsicHeight() / 2);
                iv.getOverlay().add(layer);
            }
        }
    }

    public void setSelectionMode(boolean mode) {
        mSelectionMode = mode;
        notifyDataSetChanged();
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        // The first parent seen is kept as the host whose checked positions drive the selection
        // marks.
        if (mHost == null) {
            mHost = (AbsListView) parent;
        }
        View v = mInflater.inflate(R.layout.square_thumbnail, null, false);
        // Every cell gets the fixed size passed to the constructor.
        v.setLayoutParams(new AbsListView.LayoutParams(width, height));
        ViewHolder holder = new ViewHolder();
        holder.populateViewTags(v);
        v.setTag(holder);
        return v;
    }

    @Override
    public long getItemId(int position) {
        // Positions map to cursor rows as in getItem. The list view also asks for positions
        // that a removePage has just dropped; those map to no row.
        int row = position < mItemIndexes.size() ? mItemIndexes.get(position) : -1;
        if (mNormalizedIdIndex == -1 || !getCursor().moveToPosition(row)) {
            return super.getItemId(row);
        }
        // Hashing the normalized_id string ties the id to the media item rather than its row, so
        // the id can stay the same when removals or swaps move rows.
        return getCursor().getString(mNormalizedIdIndex).hashCode();
    }
}
