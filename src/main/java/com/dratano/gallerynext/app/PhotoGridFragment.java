/*
 * Shows gallery media in a grid of square cells under an action-bar spacer header. Tapping a cell
 * opens full-screen viewing, or returns a downloaded item in pick mode; the fragment also runs
 * slideshows and multi-select delete and share. When the view is created, a one-shot background
 * task reads image ids from the provider database and builds the adapter on that cursor. Only then
 * is the media loader started, and each loader result swaps in a new cursor. Grid positions count
 * the header's cells, so item handlers subtract header count times columns before reading the
 * adapter.
 */
package com.dratano.gallerynext.app;

import android.app.Activity;
import android.app.LoaderManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.Loader;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Point;
import android.hardware.display.DisplayManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;

import com.dratano.gallerynext.R;
import com.dratano.gallerynext.adapters.PhotoGridAdapter;
import com.dratano.gallerynext.common.ActionBarAutoHide;
import com.dratano.gallerynext.common.DownloadHelper;
import com.dratano.gallerynext.common.ViewHolder;
import com.dratano.gallerynext.data.DataSourceType;
import com.dratano.gallerynext.data.DataSourceTypeManager;
import com.dratano.gallerynext.data.FullPhotoItem;
import com.dratano.gallerynext.data.GalleryLoader;
import com.dratano.gallerynext.data.ProviderDatabase;
import com.dratano.gallerynext.data.ProviderWrapper;
import com.dratano.gallerynext.util.GalleryUtils;
import com.dratano.gallerynext.views.HeaderGridView;

import java.util.ArrayList;

public class PhotoGridFragment extends GalleryFragment implements AdapterView.OnItemClickListener,
        AbsListView.MultiChoiceModeListener, PhotoGridAdapter.SlideshowCallback {

    public static final String TAG = PhotoGridFragment.class.getSimpleName();
    /**
     * This segment is passed to the media loader and also appended to the provider notification
     * URI below, so the loader and GRIDVIEW_PROVIDER_NOTIFICATION_URI carry the same segment.
     */
    private static final String NOTIFICATION_URI_SELF_SEGMENT = PhotoGridFragment.class.getName();
    public static final Uri GRIDVIEW_PROVIDER_NOTIFICATION_URI = ProviderWrapper
            .PROVIDER_NOTIFICATION_URI.buildUpon()
            .appendEncodedPath(NOTIFICATION_URI_SELF_SEGMENT).build();

    private static final int LOADER_MEDIA = 1;

    private int mWidth;
    private int mHeight;
    private DownloadHelper mDownloadHelper;
    private boolean mShowSlideshow = false;
    private ActionBarAutoHide mActionBarAutoHide;
    private View mHeader;

    private PhotoGridAdapter mPhotoGridAdapter;
    /**
     * onCreateLoader returns null for any id other than LOADER_MEDIA.
     */
    private LoaderManager.LoaderCallbacks<Cursor> mLoaderCallbacks = new LoaderManager.LoaderCallbacks<Cursor>() {

        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {
            Loader<Cursor> loader = null;

            switch (id) {
                case LOADER_MEDIA:
                    // The loader uses the current data-source type and the host's media type. The
                    // cast requires the host activity to be a DataSourceTypeActivity.
                    loader = new GalleryLoader(getActivity(),
                            DataSourceTypeManager.getDataSourceType(getActivity()),
                            ((DataSourceTypeActivity)getActivity()).getMediaType(),
                            NOTIFICATION_URI_SELF_SEGMENT);
                    break;
            }

            return loader;
        }

        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
            if (loader.getId() == LOADER_MEDIA) {
                // The adapter normally already exists from the placeholder task, so later results
                // only swap its cursor. It is created here only if this result arrives first.
                if (mPhotoGridAdapter == null) {
                    mPhotoGridAdapter = new PhotoGridAdapter(getActivity(), data,
                            PhotoGridFragment.this, mWidth, mHeight);
                    mGrid.setAdapter(mPhotoGridAdapter);
                } else {
                    mPhotoGridAdapter.changeCursor(data);
                }
                // Invalidating the menu lets onCreateOptionsMenu show or hide the slideshow item
                // again.
                getActivity().invalidateOptionsMenu();
                PhotoGridFragment.this.maybeSyncProviders();

                // The empty view is set only once real data has arrived, so it is not shown while
                // the grid is empty during the placeholder phase.
                mGrid.setEmptyView(mEmptyView);
                PhotoGridFragment.this.dataLoaded();
            }
        }

        @Override
        public void onLoaderReset(Loader<Cursor> loader) {
        }
    };

    /**
     * Without this flag, onCreateOptionsMenu would never be called and the slideshow item would
     * not appear.
     */
    public PhotoGridFragment() {
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mDownloadHelper = new DownloadHelper(getActivity());
    }

    @Override
    public void onPause() {
        super.onPause();
        // Cancels pending downloads, including a pick-mode download whose callback would otherwise
        // set the activity result.
        mDownloadHelper.cancelAll();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.photo_grid, null, false);
        initGrid(v);
        return v;
    }

    /**
     * Sets the shared fields (mGrid, mGridView, mProgressContainer, mEmptyView, mEmptyButtonView)
     * that the other methods read. This runs before onViewCreated, which needs mGrid for the
     * column count.
     */
    protected void initGrid(View root) {
        mProgressContainer = root.findViewById(R.id.progressContainer);
        mGrid = (HeaderGridView)root.findViewById(android.R.id.list);
        mGrid.setOnItemClickListener(this);
        mGrid.setMultiChoiceModeListener(this);
        mGridView = mGrid;
        mActionBarAutoHide = new ActionBarAutoHide(getActivity());
        mGrid.setOnTouchListener(mActionBarAutoHide);
        updateActionBarSpace();
        mEmptyView = root.findViewById(android.R.id.empty);
        mEmptyButtonView = root.findViewById(R.id.empty_buttons);
    }

    @Override
    public String getItemUri(int position) {
        // Returns null before the adapter exists or when the position is at or past its count.
        if (mPhotoGridAdapter != null && position < mPhotoGridAdapter.getCount()) {
            Cursor c = (Cursor)mPhotoGridAdapter.getItem(position);
            FullPhotoItem it = new FullPhotoItem(c);
            return mPhotoGridAdapter.getItemUri(it);
        }
        return null;
    }

    /**
     * The previous spacer is removed before a new one is added, so the grid keeps exactly one
     * header. The header is added as not selectable.
     */
    private void updateActionBarSpace() {
        if (mHeader != null) {
            mGrid.removeHeaderView(mHeader);
        }
        mHeader = GalleryUtils.getActionBarSpace(getActivity());
        mGrid.addHeaderView(mHeader, null, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        updateNumberOfGridColumns();
        view.findViewById(R.id.add_photo_source).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
               ProviderChooserFragment providerChooserFragment = new ProviderChooserFragment();
                providerChooserFragment.show(getFragmentManager(), "ProviderChooserFragment");
            }
        });

        view.findViewById(R.id.take_photo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GalleryUtils.startCameraActivity(getActivity());
            }
        });

        // Both the grid adapter and the media loader are started when this task completes. The
        // task runs once; a view made again gets the adapter the task built.
        if (mPlaceHolderTask.getStatus() == AsyncTask.Status.PENDING) {
            mPlaceHolderTask.execute();
        } else if (mPhotoGridAdapter != null) {
            mGrid.setAdapter(mPhotoGridAdapter);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        updateNumberOfGridColumns();
        updateActionBarSpace();
    }

    /**
     * Worked example: a display 1080 px wide with 3 columns gives cells of 360 × 360. The adapter
     * receives these sizes when it is created.
     */
    private void updateNumberOfGridColumns() {
        int numColumns = GalleryUtils.getNumColumns(getActivity());
        mGrid.setNumColumns(numColumns);

        DisplayManager dm =
                (DisplayManager)getActivity().getSystemService(Context.DISPLAY_SERVICE);
        Display d = dm.getDisplay(Display.DEFAULT_DISPLAY);
        Point point = new Point();
        d.getSize(point);
        // Now we need to populate our pointer with the actual dimensions based on the number of
        // columns.
        mWidth = point.x / numColumns;
        mHeight = mWidth; // we make the view square;
    }

    @Override
    public void onDataSourceChanged(DataSourceType dataSourceType) {
        super.onDataSourceChanged(dataSourceType);

        // If we receive a datasourcetype change while not attached, bail..
        if (!mIsAttached) return;
        mPhotoGridAdapter.enableLoadingMode();
        getLoaderManager().restartLoader(LOADER_MEDIA, null, mLoaderCallbacks);
    }

    /**
     * Handler when a cursor item in the grid view is clicked: the item is either launched
     * for full screen viewing or if the user is presented with a content picker, the item is
     * downloaded and returned to the picker.
     */
    @Override
    public void onItemClick(final android.widget.AdapterView<?> parent, View v, int position,
            long id) {

        if (mPhotoGridAdapter.isInLoadingMode() || position < 0) return;

        // Worked example: one header and 3 columns fill grid positions 0 to 2, so a tap at
        // position 5 reads adapter item 2.
        int offsetFromHeader = position - mGrid.getHeaderViewCount() * mGrid.getNumColumns();
        Cursor c = (Cursor)mPhotoGridAdapter.getItem(offsetFromHeader);
        FullPhotoItem it = new FullPhotoItem(c);

        // In pick mode the tapped item is downloaded, and the URI of the first downloaded item is
        // returned as RESULT_OK before the activity finishes.
        if (((DataSourceTypeActivity)getActivity()).isPickMode()) {
            DataSourceType dataSourceType = DataSourceTypeManager.getDataSourceType(getActivity());
            boolean isAll = (dataSourceType == DataSourceType.TYPE_ALL);

            // Build the download info and tell our helper to download the image and provide
            // a callback to use it
            DownloadHelper.DownloadInfoList downloadInfo = new DownloadHelper.DownloadInfoList();
            // An empty title falls back to the normalized id. For the TYPE_ALL data source the
            // normalized id is also used as the item id; otherwise the string id is used.
            downloadInfo
                    .add(new DownloadHelper.DownloadInfo(offsetFromHeader,
                            TextUtils.isEmpty(it.getTitle()) ? it.getNormalizedId() : it.getTitle(),
                            it.getData(),
                            GalleryUtils.getExtensionFromMime(it.getMimeType(), it.getMediaType()),
                            it.isLocal(),
                            isAll ? it.getNormalizedId() : it.getStringId(),
                            it.getMimeType()));
            mDownloadHelper.startDownload(DownloadHelper.RequestType.CALLBACK,
                    downloadInfo, new DownloadHelper.DownloadCallback() {

                        @Override
                        public void onDownloadCompleted(ArrayList<DownloadHelper.ContentInfo> infos) {
                            // The download may finish after the activity has been destroyed, and
                            // then no result is set.
                            if (getActivity().isDestroyed()) return;
                            Intent intent = new Intent();
                            intent.setData(infos.get(0).uri);
                            getActivity().setResult(Activity.RESULT_OK, intent);
                            getActivity().finish();
                        }
                    });
        } else {
            Bundle extra = new Bundle();
            // These extras tell the full-screen viewer which adapter index to open and which
            // loader supplies the data.
            extra.putInt("start-position", offsetFromHeader);
            extra.putInt("loader-id", LOADER_MEDIA);

            String uri = mPhotoGridAdapter.getItemUri(it);
            ImageView imageView = (ImageView)v.findViewById(R.id.thumbnail_image);
            ViewHolder vh = (ViewHolder)v.getTag();
            GalleryUtils.startFullScreenActivity(getActivity(), imageView, uri, extra, vh);
        }
    }

    public void onSlideShowClick() {
        // With no items there is nothing to show, and the cursor is never read.
        if (mPhotoGridAdapter.getCount() == 0) return;

        // Figure out the current position of the first visible item
        int position = mGrid.getFirstVisiblePosition();
        // Worked example: one header and 3 columns give an inset of 3. A first visible position of
        // 1 gives max(0, -2) = 0.
        int inset = mGrid.getHeaderViewCount() * mGrid.getNumColumns();
        // A first visible position still inside the header row stands for the first item.
        int offsetFromHeaders = Math.max(0, position - inset);
        // From here figure out the first non-video item as we start the slideshow from the
        // first non-video from this first visible item.
        Cursor c = (Cursor)mPhotoGridAdapter.getItem(offsetFromHeaders);
        FullPhotoItem it = new FullPhotoItem(c);

        // The scan below moves the item forward. Its starting position is saved so it can be
        // restored once the URI is read.
        final int originalPosition = it.getPosition();
        // start from the first item to get the url
        // that is what slideshow will be using this info on
        final int JUST_VIDEOS = 0; // all media is videos
        int firstMediaItem = JUST_VIDEOS;

        // Walks forward from the first visible item and records the position of the first item
        // that is not a video.
        loop: do {
            if (!it.isVideo()) {
                // This is a non-video item
                firstMediaItem = it.getPosition();
                break loop;
            }
        } while (it.moveToNext());
        // When only videos follow the visible item, the slideshow starts at the first item.
        if (it.isAfterLast()) {
            it.moveToPosition(firstMediaItem);
        }
        String uri = mPhotoGridAdapter.getItemUri(it);
        it.moveToPosition(originalPosition);

        Bundle extra = new Bundle();
        // Worked example: item 4 with inset 3 is grid position 7. If the first visible position is
        // 3, that is child 4.
        int viewPosition = firstMediaItem + inset;
        // getChildAt counts visible children only, so the grid position is taken relative to the
        // first visible one. The chosen child supplies the thumbnail and the size used for the
        // transition; a child that is not on screen supplies neither.
        View v = mGrid.getChildAt(viewPosition - mGrid.getFirstVisiblePosition());
        ViewHolder vh = v != null ? (ViewHolder)v.getTag() : null;
        ImageView imageView = null;
        if (vh != null) {
            imageView = (ImageView)v.findViewById(R.id.thumbnail_image);
            ContentValues values = vh.getContentValues();
            extra.putInt(".imageWidth", values.getAsInteger("width"));
            extra.putInt(".imageHeight", values.getAsInteger("height"));
        }
        extra.putInt("start-position", firstMediaItem);
        extra.putInt("loader-id", LOADER_MEDIA);
        // Marks the full-screen launch as a slideshow. The start position is the first non-video
        // item, not the visible one.
        extra.putBoolean(".slideMode", true);
        GalleryUtils.startFullScreenActivity(getActivity(), imageView, uri, extra, vh);
    }

    private void updateSelectedTitle(ActionMode mode) {
        // The plural form is chosen by the checked count, so the title reads correctly for one
        // item or many.
        int count = mGrid.getCheckedItemCount();
        mode.setTitle(getResources().getQuantityString(R.plurals.number_of_items_selected,
                count, count));
    }

    @Override
    public void onItemCheckedStateChanged(ActionMode mode, int position, long id,
            boolean checked) {
        updateSelectedTitle(mode);
        // Redraws the cells so that they show their new checked state.
        mPhotoGridAdapter.notifyDataSetChanged();
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        // Action mode is refused before the adapter exists or while it is loading. Delete is shown
        // only when the current data source supports it.
        if (mPhotoGridAdapter != null && !mPhotoGridAdapter.isInLoadingMode()) {
            mActionBarAutoHide.setIsInActionMode(true);
            MenuInflater inflater = mode.getMenuInflater();
            inflater.inflate(R.menu.grid_menu, menu);
            DataSourceType dataSourceType = DataSourceTypeManager.getDataSourceType(getActivity());
            menu.findItem(R.id.action_delete).setVisible(dataSourceType.supportsDelete());
            mPhotoGridAdapter.setSelectionMode(true);
            return true;
        }
        return false;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.slide, menu);
        MenuItem slideshowItem = menu.findItem(R.id.menu_slide);
        if (slideshowItem != null) {
            slideshowItem.setVisible(mShowSlideshow);
        }
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        // Returning false tells the framework the menu did not change.
        return false;
    }

    /**
     * Builds one download entry for each checked grid position. The array can hold positions
     * mapped to false, and these are skipped.
     */
    private DownloadHelper.DownloadInfoList getCheckedItems() {
        SparseBooleanArray selected = mGrid.getCheckedItemPositions();
        DownloadHelper.DownloadInfoList items = new DownloadHelper.DownloadInfoList();
        DataSourceType dataSourceType = DataSourceTypeManager.getDataSourceType(getActivity());
        boolean isAll = (dataSourceType == DataSourceType.TYPE_ALL);
        int size = selected.size();
        for (int i = 0; i < size; ++i) {
            int index = selected.keyAt(i);
            boolean isChecked = selected.get(index);
            if (isChecked) {
                Cursor c = (Cursor)mPhotoGridAdapter.getItem(index);
                FullPhotoItem it = new FullPhotoItem(c);
                DownloadHelper.DownloadInfo info = new DownloadHelper.DownloadInfo(index,
                        TextUtils.isEmpty(it.getTitle()) ? it.getNormalizedId() : it.getTitle(),
                        it.getData(),
                        GalleryUtils.getExtensionFromMime(it.getMimeType(), it.getMediaType()),
                        it.isLocal(),
                        isAll ? it.getNormalizedId() : it.getStringId(),
                        it.getMimeType());
                items.add(info);
            }
        }
        return items;
    }

    @Override
    public boolean onActionItemClicked(final ActionMode mode, MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_delete:
                DownloadHelper.DownloadInfoList items = getCheckedItems();
                // The positions are cloned because mode.finish() below clears the grid's choices
                // before the callbacks run.
                final SparseBooleanArray checkedItems = mGrid.getCheckedItemPositions().clone();
                String[] uris = new String[items.size()];
                for (int i = 0; i < items.size(); i++) {
                    uris[i] = items.get(i).uri;
                }
                // The first runnable removes the deleted cells from the adapter. The second starts
                // the delete service, but only while the activity is still alive.
                GalleryUtils.deleteMediaItem(GRIDVIEW_PROVIDER_NOTIFICATION_URI, true,
                        getActivity(), new Runnable() {
                            @Override
                            public void run() {
                                // The fragment may have left its activity while the items were
                                // hidden; its grid is gone then.
                                final Activity activity = getActivity();
                                if (activity == null) {
                                    return;
                                }
                                // Positions are removed from highest to lowest so each removal
                                // leaves the lower positions still to remove unchanged. For
                                // example, with 2 and 5 checked, 5 is removed first and 2 still
                                // points at the same item.
                                for (int i = checkedItems.size() - 1; i >= 0; i--) {
                                    final int index = checkedItems.keyAt(i);
                                    boolean isChecked = checkedItems.get(index);
                                    if (isChecked) {
                                        // Each removal is posted to the UI thread because it
                                        // changes the adapter behind the grid.
                                        activity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                mPhotoGridAdapter.removePage(index);
                                            }
                                        });
                                    }
                                }
                            }
                        }, new Runnable() {
                            @Override
                            public void run() {
                                Activity activity = getActivity();
                                if (activity != null && !activity.isDestroyed()) {
                                    GalleryUtils.startDeleteService(activity);
                                }
                            }
                        }, uris);
                mode.finish();
                return true;
            case R.id.action_share:
                // Downloads the checked items as a share request, then closes the selection.
                mDownloadHelper.startDownload(DownloadHelper.RequestType.SHARE, getCheckedItems());
                mode.finish();
                return true;
            default:
                return false;
        }
    }

    @Override
    protected void showLoading(boolean loading) {
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
        // Restores action-bar auto-hide and takes the adapter out of selection mode, reversing
        // onCreateActionMode.
        mActionBarAutoHide.setIsInActionMode(false);
        mPhotoGridAdapter.setSelectionMode(false);
    }

    @Override
    public void onShowSlideshow(boolean show) {
        // Set the slideshow flag to show/hide the slideshow menu item.
        mShowSlideshow = show && mPhotoGridAdapter != null && mPhotoGridAdapter.getCount() > 1;
        Activity activity = getActivity();
        if (activity != null && !activity.isFinishing()) {
            activity.invalidateOptionsMenu();
        }
    }

    /**
     * An AsyncTask can execute only once, so onViewCreated checks for PENDING before starting it.
     * It reads the id column of the images table to give the adapter a cursor before the media
     * loader's first result.
     */
    AsyncTask<Void, Void, Cursor> mPlaceHolderTask = new AsyncTask<Void, Void, Cursor>() {

        @Override
        protected Cursor doInBackground(Void... params) {
            ProviderDatabase db = ProviderDatabase.getInstance(getActivity());
            return db.getReadableDatabase().rawQuery("select _id from images", null);
        }

        @Override
        protected void onPostExecute(Cursor result) {
            // If the fragment has left its activity or been detached, the cursor is closed and
            // neither the adapter nor the loader is started.
            if (getActivity() == null || isDetached()) {
                result.close();
                return;
            }
            mPhotoGridAdapter = new PhotoGridAdapter(getActivity(), result,
                    PhotoGridFragment.this, mWidth, mHeight);
            mGrid.setAdapter(mPhotoGridAdapter);
            // The media loader starts only after the adapter exists, so onLoadFinished normally
            // just swaps the cursor.
            getLoaderManager().initLoader(LOADER_MEDIA, null, mLoaderCallbacks);
        }

    };
}
