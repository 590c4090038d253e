package com.dratano.gallerynext.app.fullscreenviewer;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.zenralia.ambient.camera.Effect;
import com.dratano.gallerynext.R;
import com.dratano.gallerynext.common.ViewHolder;
import com.dratano.gallerynext.data.CameraPluginEffectsManager;
import com.dratano.gallerynext.data.FullPhotoItem;
import com.dratano.gallerynext.util.GalleryUtils;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.bitmap.BitmapInfo;
import com.koushikdutta.ion.builder.AnimateGifMode;
import com.koushikdutta.ion.builder.Builders;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import uk.co.senab.photoview.PhotoView;

/**
 * Adapter to populate the viewpager with multiple full screen mediaitems
 */
class FullscreenAdapter extends PagerAdapter {

    /**
     * Used to inform FullScreenViewer that the current page is loaded
     * This is necessary to make the ViewHolder contains item-correct data
     */
    public interface CurrentPageLoadedListener {
        /**
         * Receives null when the pager reports no primary page object.
         */
        void currentPageLoaded(ViewHolder viewHolder);
    }

    /**
     * Stores the position values with respect to the index from the photoitem cursor
     */
    private List<Integer> mItemIndexes = new ArrayList<Integer>() {
        // Inserts in ascending order, so addPage keeps pager order equal to cursor order. A
        // duplicate value is inserted beside the existing one, not rejected.
        @Override
        public boolean add(Integer object) {
            // A negative result encodes the insertion point as ~point, e.g. -3 means insert at
            // index 2.
            int where = Collections.binarySearch(this, object);
            if (0 > where) {
                where = ~where;
            }
            // Positional insert; the two-argument add is not overridden, so it bypasses this
            // sorting.
            super.add(where, object);
            return true;
        }
    };

    private final Ion mFullImageIon;
    private FullscreenViewer mActivity;
    private CurrentPageLoadedListener mListener;
    private FullPhotoItem mPhotoItem;

    private int mThumbnailWidth;
    private int mThumbnailHeight;
    private String mClickedImageUri;

    // the uri of the image when in non-multi image mode
    private final Uri mSingleUri;

    public FullscreenAdapter(FullscreenViewer activity, Uri uri,
            CurrentPageLoadedListener listener) {
        mActivity = activity;
        mListener = listener;
        mSingleUri = uri;
        mFullImageIon = Ion.getInstance(mActivity.getApplicationContext(),
                "fullimage_cache");
    }

    public FullscreenAdapter(FullscreenViewer activity,
            CurrentPageLoadedListener listener) {

        mActivity = activity;

        Bundle b = mActivity.getIntent().getExtras();
        mThumbnailWidth = b.getInt(".imageWidth", 256);
        mThumbnailHeight = b.getInt(".imageHeight", 256);
        mClickedImageUri = GalleryUtils.stripUri(b.getString(".uri"));

        mSingleUri = null;
        mFullImageIon = Ion.getInstance(mActivity.getApplicationContext(),
                "fullimage_cache");
        mListener = listener;
    }

    private void populateIndexes() {
        mItemIndexes.clear();
        if (mPhotoItem != null) {
            for (int i = 0; i < mPhotoItem.getCount(); i++) {
                // Uses the two-argument overload, which appends. Values arrive in increasing
                // order, so the list stays sorted without a binary search per row.
                mItemIndexes.add(mItemIndexes.size(), i);
            }
        }
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        ViewHolder holder = null;
        if (object != null) {
            // Reads the ViewHolder stored by setTag in instantiateItem.
            holder = (ViewHolder) ((ViewGroup) object).getTag();
        }
        mListener.currentPageLoaded(holder);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // Create a new view.
        View fullscreenView = LayoutInflater.from(mActivity).inflate(
                R.layout.placeholder_loading, null, false);

        final ViewHolder holder = new ViewHolder();

        // set this to bind the data into the holder if we ultimately load the
        // original

        StringBuilder builder = new StringBuilder();

        Effect effect = null;

        // we need to load a full image.... get the actual index...
        int index = mSingleUri != null ? position : mItemIndexes.get(position);

        if (mPhotoItem != null) {
            // Must run before populateItemsFromCursor and every mPhotoItem getter below, since
            // they read the current cursor row.
            mPhotoItem.moveToPosition(index);
        }

        if (mSingleUri != null) {
            builder.append(mSingleUri.toString());
        } else {

            holder.populateItemsFromCursor(mPhotoItem);

            builder.append(GalleryUtils.getItemUri(GalleryUtils.stripUri(mPhotoItem.getData()), false,
                    mPhotoItem.isVideo(), Integer.MAX_VALUE, Integer.MAX_VALUE));

            if (mPhotoItem.isVideo()) {
                View overlay = fullscreenView.findViewById(R.id.fullscreen_video_overlay);
                overlay.setVisibility(View.VISIBLE);
                effect = CameraPluginEffectsManager.getInstance(mActivity).getEffectByTitle(
                        mPhotoItem.getTitle());
            }

            // add the lastUpdated date to the uri to bust cache if needed
            long lastUpdate = mPhotoItem.getLastUpdated();
            // A changed lastUpdated value yields a different uri, so the full-image cache misses
            // and reloads.
            builder.append("&lastUpdate=");
            builder.append(lastUpdate);
        }

        final String fullImageUri = builder.toString();

        fullscreenView.setTag(holder);
        final PhotoView fullImage = (PhotoView) fullscreenView
                .findViewById(R.id.full_image);

        fullImage.setMaximumScale(9);
        fullImage.setOnViewTapListener(mActivity);

        final ImageView effectIcon = (ImageView) fullscreenView
                .findViewById(R.id.fullscreen_badge_icon);

        final Drawable effectIconDrawable = effect == null ? null : effect
                .getIcon(mActivity);

        // Stays null unless a cached thumbnail distinct from the thumbnail uri exists. In the
        // single-uri constructor the thumbnail sizes stay 0, so this whole lookup is skipped.
        String smallCachedUri = null;
        if (mThumbnailWidth != 0 && mThumbnailHeight != 0) {
            // first, check to see if the image has already been loaded.
            // check to see if this is the one we clicked
            if (mClickedImageUri.equals(GalleryUtils.stripUri(fullImageUri))) {
                // if it is, set the bitmap as we have it here
                String key = mActivity.getIntent().getStringExtra("bitmapInfo");

                // The key comes from the launching intent and is looked up in the default Ion
                // cache, not in mFullImageIon.
                BitmapInfo bi = Ion.getDefault(mActivity).getBitmapCache().get(key);

                if (bi != null && bi.bitmap != null) {

                    Bitmap thumbNailBitmap = bi.bitmap;

                    // Shown at once, and later reused as the full load's placeholder in the
                    // non-cached branch.
                    fullImage.setImageBitmap(thumbNailBitmap);

                }
            } else {
                // if not we look it up in the cache and fetch it
                String thumbUri = GalleryUtils.getItemUri(mPhotoItem.getData(), true,
                        mPhotoItem.isVideo(), mThumbnailWidth, mThumbnailHeight);

                smallCachedUri = GalleryUtils.getCachedUri(mActivity, thumbUri, true);
                // An unchanged uri is treated as no cached copy, so the full image is loaded
                // directly instead.
                if (smallCachedUri.equals(thumbUri)) {
                    smallCachedUri = null;
                }
            }
        }

        String mimeType;

        // Trusts the cursor's mime type only when it sits on a valid row; otherwise falls back to
        // the intent type, as in single-uri mode.
        if (mPhotoItem != null && mPhotoItem.getPosition() > -1
                && mPhotoItem.getPosition() < mPhotoItem.getCount()) {
            mimeType = mPhotoItem.getMimeType();
        } else {
            mimeType = mActivity.getIntent().getType();
        }

        final boolean deepZoom = useDeepZoom(mimeType);

        // if we found a small cached version.. load that now..
        if (smallCachedUri != null) {

            // do async load now since we know it is cached
            Ion.with(mActivity)
                    // getthe uri cached if there is one
                    .load(smallCachedUri)
                    .withBitmap()
                            // don't do gifs...
                    .animateGif(AnimateGifMode.NO_ANIMATE)
                            // everything is a bitmap since that is the only
                            // thing cached!
                    .asBitmap()
                            // set the callback
                    .setCallback(new FutureCallback<Bitmap>() {

                        // method to run on complete
                        @Override
                        public void onCompleted(Exception e, Bitmap result) {

                            // A failed thumbnail load is only logged; the full image still loads,
                            // just without the placeholder.
                            if (e != null) {
                                Log.e("FullscreenAdapter", "Error fetching cached thumb!", e);
                            }

                            // Built inside the thumbnail callback, so the full load starts only
                            // after the thumbnail is ready to serve as its placeholder.
                            Builders.IV.F<?> fullQuery = mFullImageIon
                                    .build(fullImage)
                                    .error(R.drawable.gallery_error_full);

                            if (e == null && result != null) {
                                fullQuery.placeholder(new BitmapDrawable(result));
                            }

                            if (deepZoom) {
                                fullQuery.deepZoom();
                            }

                            // finally, once all that is set we load the actual
                            // full image
                            fullQuery.load(fullImageUri).setCallback(
                                    new FutureCallback<ImageView>() {

                                        @Override
                                        public void onCompleted(Exception e, ImageView result) {
                                            if (e != null) {
                                                Log.e("FullscreenAdapter",
                                                        "Error fetching Full Image after cache!", e);
                                            } else {
                                                // Runs only after a successful load, because the
                                                // icon position depends on the loaded image's
                                                // display rect.
                                                updateEffectIcon(result, effectIcon,
                                                        effectIconDrawable);
                                            }
                                        }
                                    });

                        }
                    }
                    );
        } else { // otherwise we didn't have a cached thumb.. let's load the
                 // actual image

            final Builders.IV.F<?> fullQuery = mFullImageIon
                    .build(fullImage)
                    .animateGif(AnimateGifMode.ANIMATE);

            // Keeps the clicked thumbnail, if one was set above, visible until the full image
            // replaces it.
            if (fullImage.getDrawable() != null) {
                fullQuery.placeholder(fullImage.getDrawable());
            } else {
                fullQuery.placeholder(R.drawable.gallery_placeholder_full);
                fullQuery.error(R.drawable.gallery_error_full);
            }

            fullQuery.crossfade(true);

            if (deepZoom) {
                fullQuery.deepZoom();
            }

            fullQuery.load(fullImageUri)
                    .setCallback(new FutureCallback<ImageView>() {
                                        @Override
                                        public void onCompleted(Exception e, ImageView result) {
                                            if (e != null) {
                                                Log.e("FullscreenAdapter",
                                                        "Error fetching Full Image!", e);
                                            } else {
                                                updateEffectIcon(result, effectIcon,
                                                        effectIconDrawable);
                                            }
                                        }
                                    }
                    );
        }

        // The pager requires the page to be attached here; isViewFromObject matches it by
        // identity.
        container.addView(fullscreenView);

        return fullscreenView;
    }

    /**
     * Updates position of effect Icon and set icon drawable
     * 
     * @param photoView imageView that's resizable
     * @param iconView imageView that holds icon
     * @param iconDrawable drawable with effect icon
     */
    private void updateEffectIcon(ImageView photoView, ImageView iconView, Drawable iconDrawable) {
        if (iconView == null) {
            return;
        }

        if (iconDrawable == null) {
            return;
        }

        // The icon is only placed and shown for a PhotoView result.
        if (photoView instanceof PhotoView) {
            PhotoView pv = (PhotoView) photoView;
            RectF displayRect = pv.getDisplayRect();
            // Aligns the icon to the drawn image edge. For example, display rect right 900 and
            // view right 1080 gives setX(-180).
            if (displayRect.right < pv.getRight()) {
                // shrink right margin
                iconView.setX(displayRect.right - pv.getRight());
            }
            if (displayRect.bottom < pv.getBottom()) {
                // shrink bottom margin
                iconView.setY(displayRect.bottom - pv.getBottom());
            }
            iconView.setImageDrawable(iconDrawable);
            iconView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public int getItemPosition(Object object) {
        // Forces the pager to rebuild every page on notifyDataSetChanged, since addPage,
        // removePage and setCursor shift the position to cursor-row mapping.
        return POSITION_NONE;
    }

    @Override
    public int getCount() {
        // In single-uri mode there is always exactly one page, regardless of the cursor.
        return mSingleUri != null ? 1 : mItemIndexes.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public void destroyItem(ViewGroup container, int index, Object object) {
        container.removeView((View) object);
    }

    /**
     * Add a page to the viewpager at the specified position
     * 
     * @param position position to add the item
     */
    public void addPage(int position) {
        // An int argument resolves to add(Integer), the sorted insert, so the value lands in order
        // rather than at this position.
        mItemIndexes.add(position);
        notifyDataSetChanged();
    }

    /**
     * Remove a page at the specified position from the viewpager
     * 
     * @param position position of the viewpager to remove
     */
    public void removePage(int position) {
        // An int argument resolves to remove(int), so this removes by list position, not by value.
        mItemIndexes.remove(position);
        notifyDataSetChanged();
    }

    public void setCursor(Cursor cr) {
        if (cr == null) {
            mPhotoItem = null;
        } else {
            // A null cursor leaves the list empty, so a multi-image pager shows zero pages.
            mPhotoItem = new FullPhotoItem(cr);
        }
        populateIndexes();
        notifyDataSetChanged();
    }

    private boolean useDeepZoom(String mimeType) {
        // Only these types get deep zoom; any other or null mime type loads normally.
        return "image/jpeg".equals(mimeType) || "image/png".equals(mimeType)
                || "image/webp".equals(mimeType);
    }
}
