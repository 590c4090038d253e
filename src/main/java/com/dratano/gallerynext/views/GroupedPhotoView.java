/*
 * A LinearLayout that shows a group header plus up to three thumbnail slots, filled from a list of
 * PhotoInfo. The constructor inflates the layout and records each slot's image and video-overlay
 * views in sparse arrays keyed by slot id. It also precomputes the pixel sizes of the slots for
 * one, two and three photos from the display width; a configuration change recomputes those sizes.
 * bindView then resets the slots, shows the containers needed for the count, sets minimum sizes
 * and texts, and starts an Ion load into each slot. The view intercepts every touch, so taps reach
 * its own click listener, which passes the group fields from the last bind to
 * GroupPhotoClickListener.
 */
package com.dratano.gallerynext.views;

import android.content.ContentValues;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.provider.MediaStore;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dratano.gallerynext.R;
import com.dratano.gallerynext.common.ViewHolder;
import com.dratano.gallerynext.util.GalleryUtils;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.builder.AnimateGifMode;
import com.koushikdutta.ion.builder.Builders;

import java.util.ArrayList;

/**
 * Class for showing groups of photos.
 */
public class GroupedPhotoView extends LinearLayout {
    private static final String TAG = GroupedPhotoView.class.getSimpleName();
    /**
     * Maps slot index 0, 1 and 2 to slot ids; its length of three caps how many photos are sized
     * and loaded.
     */
    private final int[] mImageViewIds = new int[] { R.id.one, R.id.two, R.id.three };
    private final SparseArray<ImageView> mImageViews = new SparseArray<ImageView>();
    private final SparseArray<View> mOverlays = new SparseArray<View>();
    /**
     * Keyed by the number of shown photos, 1 to 3; each array gives the size for each slot in slot
     * order.
     */
    private final SparseArray<ThumbnailSize[]> mThumbSizes = new SparseArray<ThumbnailSize[]>();
    /**
     * Color resource ids that resetViews applies as slot backgrounds, by slot index.
     */
    private final ArrayList<Integer> mBackgroundColors;

    private TextView mTitle;
    private TextView mSummary;
    private TextView mCount;
    private int mViewWidth;

    private ViewGroup mGridParent;
    private View mContainerOne;
    private View mContainerTwo;
    private View mContainerThree;
    private View mHeaderView;

    private GroupPhotoClickListener mGroupPhotoClickListener;

    private String mName;
    private String mDecription;
    private String mBucket;
    private int mGroupSize;
    /**
     * Attached only to this view itself, so the photo argument is always this GroupedPhotoView;
     * name, description, bucket and size come from the last bindView call.
     */
    private OnClickListener mClickListener = new OnClickListener() {
        @Override
        public void onClick(View view) {
            if(mGroupPhotoClickListener != null) {
                mGroupPhotoClickListener.onClick(
                        GroupedPhotoView.this,
                        view, mName, mDecription, mBucket, mGroupSize);
            }
        }
    };

    public static class PhotoInfo implements Comparable<PhotoInfo> {
        private String contentUri;
        private int mediaType;
        private String itemUri;
        private long dateTaken;

        public PhotoInfo(String contentUri, int mediaType, long dateTaken) {
            this.contentUri = contentUri;
            this.mediaType = mediaType;
            this.dateTaken = dateTaken;
        }

        /**
         * Builds the URI from the stored content URI and the requested size, with the second
         * argument fixed to true, and keeps the result in itemUri as well as returning it.
         */
        public String getItemUri(int width, int height) {
            itemUri = GalleryUtils.getItemUri(contentUri, true, isVideo(), width, height);
            return itemUri;
        }

        public boolean isVideo() {
            // The result decides the overlay and the kind of item URI.
            return mediaType == MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO;
        }

        @Override
        public int compareTo(PhotoInfo otherPhoto) {
            // Orders photos by dateTaken ascending; signum folds the difference to -1, 0 or 1, so
            // 5000 against 2000 gives 1.
            return Long.signum(this.dateTaken - otherPhoto.dateTaken);
        }
    }

    /**
     * Pixel width and height for one thumbnail slot.
     */
    protected static class ThumbnailSize {
        protected int width = 0;
        protected int height = 0;

        protected ThumbnailSize(int width, int height) {
            this.width = width;
            this.height = height;
        }
    }

    public interface GroupPhotoClickListener {
        public void onClick(GroupedPhotoView group, View photo, String name, String description,
                            String bucket, int groupSize);
    }

    public GroupedPhotoView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public GroupedPhotoView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        //get the attributes specified in attrs.xml using the name we included
        TypedArray typedArray = context.obtainStyledAttributes(attrs,
                R.styleable.GroupedPhotoView, 0, 0);
        // Used when the groupLayout attribute is absent.
        int layout = R.layout.photo_group;
        try {
            //get the layout specified in attrs.xml
            layout = typedArray.getResourceId(R.styleable.GroupedPhotoView_groupLayout,
                    R.layout.photo_group);
        } finally {
            typedArray.recycle();
        }
        // Must run before the header, title and summary lookups below, since those views exist
        // only once the layout is inflated.
        mGridParent = inflateView(layout);
        if (mGridParent == null) {
            throw new RuntimeException("Your view must have a LinearLayout whose id attribute is " +
                    "'R.id.photoGrid'");
        }
        setOnClickListener(mClickListener);
        mBackgroundColors = new ArrayList<Integer>();
        mBackgroundColors.add(R.color.poolside_light);
        mBackgroundColors.add(R.color.coral_light);
        mBackgroundColors.add(R.color.plum_light);
        mBackgroundColors.add(R.color.emerald_light);
        mBackgroundColors.add(R.color.warm_gray);
        mHeaderView = findViewById(R.id.header);
        if (mHeaderView == null) {
            throw new RuntimeException("Your view must have a View whose id attribute is " +
                    "'R.id.header'");
        }
        mTitle = (TextView)findViewById(android.R.id.title);
        if (mTitle == null) {
            throw new RuntimeException("Your view must have a TextView whose id attribute is " +
                    "'android.R.id.title'");
        }
        mSummary = (TextView)findViewById(android.R.id.summary);
        if (mSummary == null) {
            throw new RuntimeException("Your view must have a TextView whose id attribute is " +
                    "'android.R.id.summary'");
        }
        // Full display width in pixels, not this view's measured width.
        mViewWidth = getResources().getDisplayMetrics().widthPixels;
        mCount = (TextView)findViewById(R.id.count);
        // Cleared and rebuilt, so each count key holds sizes for the current width only.
        mThumbSizes.clear();
        generateThumbSizeMap();
    }

    @Override
    public void dispatchConfigurationChanged(Configuration config) {
        super.dispatchConfigurationChanged(config);
        // Display width can change on rotation, so the width is re-read and the size table rebuilt
        // for the new orientation.
        mViewWidth = getResources().getDisplayMetrics().widthPixels;
        mThumbSizes.clear();
        generateThumbSizeMap();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Returning true for every event keeps touches away from the child views, so a tap
        // anywhere triggers this view's own click listener.
        return true;
    }

    /**
     * Landscape uses half the display width, so a 1920-pixel-wide landscape display gives 960.
     */
    protected int getViewWidth() {
        return getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT ? mViewWidth :
                mViewWidth / 2;
    }

    protected void generateThumbSizeMap() {
        // 1.61803398875 is the golden ratio
        int width = getViewWidth();
        // Height is two thirds of the width: a width of 1080 gives 1080 - 360 = 720.
        int height = width - width / 3;
        for(int count = 1; count <= 3; count++) {
            ThumbnailSize[] thumbnailSizes = new ThumbnailSize[count];
            switch (count) {
                case 1:
                    thumbnailSizes[0] = new ThumbnailSize(width, height);
                    addToThumbMap(count, thumbnailSizes);
                    break;
                case 2:
                    // With width 1080 and height 720, two photos get 756 and 324 pixels wide. With
                    // three, the right column splits 720 into 444 and 275 high, one pixel short
                    // because both casts truncate.
                    thumbnailSizes[0] = new ThumbnailSize((int)Math.floor(width * 0.7),
                            height);
                    thumbnailSizes[1] = new ThumbnailSize((int)Math.floor(width * 0.3),
                            height);
                    addToThumbMap(count, thumbnailSizes);
                    break;
                case 3:
                    thumbnailSizes[0] = new ThumbnailSize((int) Math.floor(width * 0.7),
                            height);
                    thumbnailSizes[1] = new ThumbnailSize((int) Math.floor(width * 0.3),
                            (int) (height / 1.61803398875));
                    thumbnailSizes[2] = new ThumbnailSize((int) Math.floor(width * 0.3),
                            (int)(height - height / 1.61803398875));
                    addToThumbMap(count, thumbnailSizes);
                    break;
            }
        }
    }

    /**
     * Inflates with this view as the attached parent. Each of the one, two and three slots is
     * expected to hold a thumbnail_image and a video_overlay child; level_two_container is looked
     * up separately and is what configureViewForCount hides.
     */
    protected ViewGroup inflateView(int layoutId) {
        LayoutInflater.from(getContext()).inflate( layoutId, this, true);
        ViewGroup gridParent = (ViewGroup)this.findViewById(R.id.photoGrid);
        mContainerOne = gridParent.findViewById(R.id.one);
        mContainerTwo = gridParent.findViewById(R.id.level_two_container);
        mContainerThree = gridParent.findViewById(R.id.three);

        View one = gridParent.findViewById(R.id.one);
        ImageView thumbnail = (ImageView)one.findViewById(R.id.thumbnail_image);
        addToImageViewMap(R.id.one, thumbnail);
        View overlay = one.findViewById(R.id.video_overlay);
        addToOverlayMap(R.id.one, overlay);

        View two = gridParent.findViewById(R.id.two);
        thumbnail = (ImageView)two.findViewById(R.id.thumbnail_image);
        addToImageViewMap(R.id.two, thumbnail);
        overlay = two.findViewById(R.id.video_overlay);
        addToOverlayMap(R.id.two, overlay);

        View three = gridParent.findViewById(R.id.three);
        thumbnail = (ImageView)three.findViewById(R.id.thumbnail_image);
        addToImageViewMap(R.id.three, thumbnail);
        overlay = three.findViewById(R.id.video_overlay);
        addToOverlayMap(R.id.three, overlay);

        return gridParent;
    }

    /**
     * Container one is never hidden. A count of 0 or above 3 shows all three containers, and one
     * photo hides both of the others.
     */
    protected void configureViewForCount(int count) {
        switch(count) {
            case 0:
            default:
                mContainerOne.setVisibility(View.VISIBLE);
                mContainerTwo.setVisibility(View.VISIBLE);
                mContainerThree.setVisibility(View.VISIBLE);
                break;
            case 1:
                mContainerTwo.setVisibility(View.GONE);
                mContainerThree.setVisibility(View.GONE);
                break;
            case 2:
                mContainerTwo.setVisibility(View.VISIBLE);
                mContainerThree.setVisibility(View.GONE);
                break;
            case 3:
                mContainerTwo.setVisibility(View.VISIBLE);
                mContainerThree.setVisibility(View.VISIBLE);
                break;
        }
    }

    protected void addToImageViewMap(int viewId, ImageView imageView) {
        this.mImageViews.put(viewId, imageView);
    }

    protected void addToOverlayMap(int viewId, View videoOverlay) {
        this.mOverlays.put(viewId, videoOverlay);
    }

    protected void addToThumbMap(int count, ThumbnailSize[] thumbnailSizes) {
        this.mThumbSizes.put(count, thumbnailSizes);
    }

    public void bindView(int numPhotos, String bucket, String groupName, String groupDescription,
                         ArrayList<PhotoInfo> photos) {
        // Resets first so stale bitmaps and overlays are cleared, then sizes the slots before the
        // texts and images are set.
        resetViews();
        configureViewForCount(numPhotos);
        adjustViewSizesForCount(numPhotos);
        mName = groupName;
        mDecription = groupDescription;
        mBucket = bucket;
        // The group size comes from numPhotos, not from the photo list, so the count text can
        // differ from the number of loaded slots.
        mGroupSize = numPhotos;
        mTitle.setText(groupName);
        mSummary.setText(groupDescription);
        mCount.setText(getResources().getQuantityString(
                R.plurals.number_of_photos, mGroupSize, mGroupSize));
        // The summary shows only when the description is non-null and non-empty.
        if(mDecription != null && mDecription.length() > 0) {
            mSummary.setVisibility(View.VISIBLE);
        } else {
            mSummary.setVisibility(View.GONE);
        }
        loadImagesForGroup(photos);
    }

    public void setGroupPhotoClickListener(GroupPhotoClickListener listener) {
        this.mGroupPhotoClickListener = listener;
    }

    /**
     * Clamps the count to three, so a group of 5 uses the three-slot sizes; a count of 0 sizes
     * nothing.
     */
    private void adjustViewSizesForCount(int count) {
        count = Math.min(count, mImageViewIds.length);
        ThumbnailSize[] thumbnailSizes = mThumbSizes.get(count);
        for(int index = 0; index < count; index++) {
            ImageView image = mImageViews.get(mImageViewIds[index]);

            ThumbnailSize thumbnailSize = thumbnailSizes[index];
            int width = thumbnailSize.width;
            int height = thumbnailSize.height;
            image.setMinimumHeight(height);
            image.setMinimumWidth(width);
        }
    }

    /**
     * The number of slots filled is min(list size, 3), taken from the list rather than numPhotos;
     * a null list leaves the slots as resetViews left them.
     */
    private void loadImagesForGroup(ArrayList<PhotoInfo> itemUris) {
        if(itemUris == null) { return; }
        int count = Math.min(itemUris.size(), mImageViewIds.length);
        ThumbnailSize[] thumbnailSizes = mThumbSizes.get(count);
        for(int index = 0; index < count; index++) {
            ImageView image = mImageViews.get(mImageViewIds[index]);
            View overlay = mOverlays.get(mImageViewIds[index]);

            PhotoInfo photoInfo = itemUris.get(index);
            if (photoInfo.isVideo()) {
                overlay.setVisibility(View.VISIBLE);
            } else {
                overlay.setVisibility(View.GONE);
            }
            ThumbnailSize thumbnailSize = thumbnailSizes[index];
            int width = thumbnailSize.width;
            int height = thumbnailSize.height;

            ViewHolder imageHolder;
            // Reuses the holder stored in the tag by an earlier bind, so its ContentValues is
            // updated in place with the new size and photo.
            if (image.getTag() == null) {
                imageHolder = new ViewHolder();
            } else {
                imageHolder = (ViewHolder)image.getTag();
            }
            ContentValues values = imageHolder.getContentValues();
            values.put("width", Integer.valueOf(width));
            values.put("height", Integer.valueOf(height));
            imageHolder.setPhotoInfo(photoInfo);

            image.setTag(imageHolder);
            // Loads into the slot at its exact thumbnail size, center-cropped, with GIFs shown
            // unanimated and the gallery placeholder on error; the URI is built for the same size.
            Ion.with(image)
               .animateGif(AnimateGifMode.NO_ANIMATE)
               .resize(width, height)
               .centerCrop()
               .error(R.drawable.gallery_placeholder)
               .load(photoInfo.getItemUri(width, height));
        }
    }

    /**
     * Walks the slots registered in mImageViews, in mImageViewIds order, and hides each video
     * overlay until loadImagesForGroup decides again.
     */
    private void resetViews() {
        int count = mImageViews.size();
        for(int index = 0; index < count; index++) {
            ImageView image = mImageViews.get(mImageViewIds[index]);
            Ion.with(image).load(null);
            image.setImageBitmap(null);
            // Slot i takes color i, wrapping with modulo only when there are more slots than
            // colors, so slots 0 to 2 get the first three colors.
            image.setBackgroundResource(
                    mBackgroundColors.get(
                            index >= mBackgroundColors.size() ?
                            index % mBackgroundColors.size() : index));
            View video = mOverlays.get(mImageViewIds[index]);
            video.setVisibility(View.GONE);
        }
    }
}
