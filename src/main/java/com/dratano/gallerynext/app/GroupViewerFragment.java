/*
 * Shows the photos and videos of one group in a grid, with multi-select to delete or share them
 * and entry points to the full screen view and a slideshow. createAndShow packs bucket, title,
 * group tag and size into the arguments, which onCreate reads back. Loading happens in two stages.
 * Once the enter animation passes 70%, a placeholder task queries bare ids so the grid can show
 * the right number of cells. It then starts GroupItemsLoader, whose cursor replaces the
 * placeholder one in onLoadFinished. Header rows shift grid positions, so the click and slideshow
 * code subtract headerCount * numColumns to get adapter positions.
 */
package com.dratano.gallerynext.app;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.LoaderManager;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.content.res.Configuration;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Point;
import android.hardware.display.DisplayManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.NavUtils;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.dratano.gallerynext.R;
import com.dratano.gallerynext.adapters.PhotoGridAdapter;
import com.dratano.gallerynext.common.ActionBarAutoHide;
import com.dratano.gallerynext.common.DownloadHelper;
import com.dratano.gallerynext.common.ViewHolder;
import com.dratano.gallerynext.data.DataSourceType;
import com.dratano.gallerynext.data.DataSourceTypeManager;
import com.dratano.gallerynext.data.FullPhotoItem;
import com.dratano.gallerynext.data.GalleryLoader;
import com.dratano.gallerynext.data.GroupManager;
import com.dratano.gallerynext.data.GroupingStrategy;
import com.dratano.gallerynext.data.ProviderDatabase;
import com.dratano.gallerynext.data.ProviderWrapper;
import com.dratano.gallerynext.util.GalleryUtils;
import com.dratano.gallerynext.views.HeaderGridView;

public class GroupViewerFragment extends Fragment implements
        AdapterView.OnItemClickListener, LoaderManager.LoaderCallbacks<Cursor>,
        AbsListView.MultiChoiceModeListener, PhotoGridAdapter.SlideshowCallback {
    private static final String TAG = GroupViewerFragment.class.getSimpleName();

    /**
     * Marks notifications caused by this fragment. GroupItemsLoader's observer skips any change
     * whose last path segment equals this class name.
     */
    private static final String NOTIFICATION_URI_SELF_SEGMENT =
            GroupViewerFragment.class.getName();

    /**
     * The provider notification URI with the self segment appended. The class name has no slash,
     * so it stays one segment. Deletes started here pass this URI, and the loader's own observer
     * filters it out.
     */
    public static final Uri GROUPVIEW_PROVIDER_NOTIFICATION_URI =
            ProviderWrapper.PROVIDER_NOTIFICATION_URI
            .buildUpon()
            .appendEncodedPath(NOTIFICATION_URI_SELF_SEGMENT)
            .build();

    private PhotoGridAdapter mGroupViewerAdapter;
    private HeaderGridView mGrid;
    private String mGroupTitle;
    private String mGroupTag;
    private String mBucketName;
    /**
     * Grid cell size, computed in updateNumberOfGridColumns and handed to PhotoGridAdapter when
     * the adapter is built; cells are square.
     */
    private int mWidth;
    private int mHeight;
    private ScaleAnimation mAnimation;
    /**
     * Set by onShowSlideshow; onCreateOptionsMenu reads it to decide whether the slide menu item
     * is visible.
     */
    private boolean mShowSlideshow = false;
    private ActionBarAutoHide mActionBarAutoHide;
    private DownloadHelper mDownloadHelper;
    private TextView mEmptyView;
    /**
     * Item count the caller expects for the group. The placeholder query uses it as a row limit; 0
     * falls back to a query by bucket name.
     */
    private int mGroupSize = 0;

    /**
     * Same as the full overload, with isSingleViewer false, so the transaction goes on the back
     * stack.
     */
    public static void createAndShow(Activity context, String bucket,
            String title, String groupTag, int groupSize) {
        createAndShow(context, bucket, title, groupTag, groupSize, false);
    }

    public static void createAndShow(Activity context, String bucket,
            String title, String groupTag, int groupSize, boolean isSingleViewer) {
        GroupViewerFragment viewer = new GroupViewerFragment();
        viewer.setHasOptionsMenu(true);

        Bundle args = new Bundle();
        args.putString("bucket", bucket);
        args.putString("title", title);
        args.putString("group-tag", groupTag);
        args.putInt("group-size", groupSize);
        viewer.setArguments(args);

        FragmentManager manager = context.getFragmentManager();
        // Only one viewer can exist under TAG. A second call while one is attached builds a
        // fragment that is simply dropped.
        if (manager.findFragmentByTag(TAG) == null) {
            FragmentTransaction trans = manager.beginTransaction();
            // The enter resource is 0, so the slide-in comes from onCreateAnimator. That animator
            // is also what starts the placeholder load.
            trans.setCustomAnimations(0, R.anim.slide_out_left,
                    R.anim.slide_in_right, R.anim.slide_out_right);
            trans.add(R.id.content, viewer, TAG);
            // A single viewer has no back stack entry, so the popBackStack calls in this class
            // have no transaction of it to undo.
            if (!isSingleViewer) {
                trans.addToBackStack(null);
            }
            trans.commit();
        }
    }

    @Override
    public void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);

        Bundle args = getArguments();
        mBucketName = args.getString("bucket");
        mGroupTitle = args.getString("title");
        mGroupTag = args.getString("group-tag");
        mGroupSize = args.getInt("group-size");

        // A tag with no grouping strategy keeps the raw title unformatted.
        GroupingStrategy strategy = GroupManager.getInstance(getActivity()).getGroupingStrategy(mGroupTag);
        if (strategy != null) {
            mGroupTitle = strategy.formatName(getActivity(), mGroupTitle);
        }

        getActivity().getActionBar().setTitle(mGroupTitle.toUpperCase());

        mAnimation = new ScaleAnimation(1f, 2f, 1f, 2f,
                ScaleAnimation.RELATIVE_TO_SELF, 0.5f,
                ScaleAnimation.RELATIVE_TO_SELF, 0.5f);
        mAnimation.setDuration(30000);
        mAnimation.setInterpolator(new LinearInterpolator());

        mDownloadHelper = new DownloadHelper(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstance) {
        final View v = inflater.inflate(R.layout.group_content, null, false);

        mGrid = (HeaderGridView) v.findViewById(android.R.id.list);
        mGrid.setOnItemClickListener(this);
        mGrid.setMultiChoiceModeListener(this);

        mActionBarAutoHide = new ActionBarAutoHide(getActivity());
        mGrid.setOnTouchListener(mActionBarAutoHide);
        // Spacer the height of the action bar, so the first row starts below the overlaid bar. It
        // is not selectable and takes a full row of grid positions.
        mGrid.addHeaderView(GalleryUtils.getActionBarSpace(getActivity()), null, false);

        mEmptyView = (TextView) v.findViewById(android.R.id.empty);

        return v;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater ) {
        // The slide item's visibility is fixed when the menu is built. onLoadFinished and
        // onShowSlideshow call invalidateOptionsMenu to rebuild it with the current flag.
        inflater.inflate(R.menu.slide, menu);

        MenuItem item = menu.findItem(R.id.menu_slide);
        if (item != null) {
            item.setVisible(mShowSlideshow);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                Intent upIntent = NavUtils.getParentActivityIntent(getActivity());
                // When NavUtils says the parent would need a new task, the activity just finishes;
                // otherwise it navigates up to the parent intent.
                if (NavUtils.shouldUpRecreateTask(getActivity(), upIntent)) {
                    getActivity().finish();
                } else {
                    NavUtils.navigateUpTo(getActivity(), upIntent);
                }

                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Runs before either adapter is created, so mWidth and mHeight hold real values when
        // PhotoGridAdapter receives them.
        updateNumberOfGridColumns();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Column count and cell size are recomputed for the new screen shape.
        updateNumberOfGridColumns();
    }

    /**
     * Cell width is display width divided by column count, using integer division. For example,
     * 1080 px with 3 columns gives 360x360 cells; 1000 px with 3 gives 333, dropping 1 px.
     */
    private void updateNumberOfGridColumns() {
        int numColumns = GalleryUtils.getNumColumns(getActivity());
        mGrid.setNumColumns(numColumns);

        DisplayManager displayManager = (DisplayManager) getActivity()
                .getSystemService(Context.DISPLAY_SERVICE);
        Display display = displayManager.getDisplay(Display.DEFAULT_DISPLAY);
        Point size = new Point();
        display.getSize(size);

        mWidth = size.x / numColumns;
        mHeight = mWidth;
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Stops the zoom animation built in onCreate once the fragment leaves its activity.
        mAnimation.cancel();
    }

    @Override
    public void onDestroy() {
        Activity activity = getActivity();
        if (activity != null) {
            // ActionBarAutoHide may have hidden the bar while scrolling. It is shown again so the
            // next screen does not inherit a hidden bar.
            if (activity.getActionBar() != null) {
                activity.getActionBar().show();
            }
        }

        super.onDestroy();
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // The loader id and args are ignored. Every loader is a GroupItemsLoader for this bucket
        // and tag that also watches immediate notifications.
        return new GroupItemsLoader(getActivity(), mBucketName, mGroupTag);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader,Cursor data) {
        // The placeholder task may already have created the adapter. In that case only the cursor
        // is swapped, and the placeholder cursor closed.
        if (mGroupViewerAdapter == null) {
            mGroupViewerAdapter = new PhotoGridAdapter(getActivity(), data, this, mWidth, mHeight);
            mGrid.setAdapter(mGroupViewerAdapter);
        } else {
            mGroupViewerAdapter.changeCursor(data);
        }

        // The empty view is attached to the grid only when the load returns no rows; otherwise it
        // is hidden.
        if (data.getCount() == 0) {
            mEmptyView.setText(R.string.no_photos);
            mGrid.setEmptyView(mEmptyView);
        } else {
            mEmptyView.setVisibility(View.GONE);
        }

        // Rebuilds the menu so the slide item reflects the new data.
        getActivity().invalidateOptionsMenu();
    }

    public void onLoaderReset(Loader<Cursor> loader) {
    }

    /**
     * The keys are the grid's checked positions, which HeaderGridView reports as adapter positions.
     */
    private DownloadHelper.DownloadInfoList getCheckedItems() {
        // Positions in the array can map to false once unchecked, so each entry's value is checked
        // before the item is used.
        final SparseBooleanArray checkedItems = mGrid.getCheckedItemPositions();
        final DownloadHelper.DownloadInfoList items = new DownloadHelper.DownloadInfoList();

        // collect all checked items in a list
        for (int i = 0; i < checkedItems.size(); i++) {
            final int index = checkedItems.keyAt(i);
            final boolean isChecked = checkedItems.get(index);

            // Under TYPE_ALL the item is identified by its normalized id; other data sources use
            // its string id.
            DataSourceType dataSourceType = DataSourceTypeManager
                    .getDataSourceType(getActivity());
            boolean isAll = dataSourceType == DataSourceType.TYPE_ALL;

            if (isChecked) {
                Cursor c = (Cursor) mGroupViewerAdapter.getItem(index);
                // The adapter returns its cursor for the position, and FullPhotoItem reads the
                // row's fields from it.
                FullPhotoItem item = new FullPhotoItem(c);
                DownloadHelper.DownloadInfo info = new DownloadHelper.DownloadInfo(index,
                        TextUtils.isEmpty(item.getTitle()) ? item.getNormalizedId() : item.getTitle(),
                        item.getData(),
                        GalleryUtils.getExtensionFromMime(item.getMimeType(),
                                item.getMediaType()),
                        item.isLocal(),
                        isAll ? item.getNormalizedId() : item.getStringId(),
                        item.getMimeType());
                items.add(info);
            }
        }

        return items;
    }

    // Opens the full screen photo view for that item (when the user clicks on a
    // photo)
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
            long id) {
        // Clicks are ignored while the adapter still shows the placeholder cursor.
        if (!mGroupViewerAdapter.isInLoadingMode() && position >= 0) {
            // Converts a grid position to an adapter position. With one header and 3 columns, grid
            // position 7 is item 4.
            int pos = position - (mGrid.getHeaderViewCount() * mGrid.getNumColumns());
            Cursor cursor = (Cursor) mGroupViewerAdapter.getItem(pos);
            FullPhotoItem fullPhotoItem = new FullPhotoItem(cursor);

            Bundle bundle = new Bundle();
            bundle.putInt("start-position", pos);
            // loader-id 2 and the group tag and bucket travel to the full screen view together
            // with the start position.
            bundle.putInt("loader-id", 2);
            bundle.putString("group-tag", mGroupTag);
            bundle.putString("group-bucket", mBucketName);

            // The thumbnail and its holder are passed on as the source of the opening transition.
            ImageView image = (ImageView) view.findViewById(R.id.thumbnail_image);
            String uri = mGroupViewerAdapter.getItemUri(fullPhotoItem);
            ViewHolder holder = (ViewHolder) view.getTag();

            GalleryUtils.startFullScreenActivity(getActivity(), image, uri, bundle, holder);
        }
    }

    public void onSlideShowClick() {
        // An empty group has nothing to show, so no slideshow starts.
        int count = mGroupViewerAdapter.getCount();
        if (count == 0) {
            return;
        }

        // Find the first photo item in this group.
        int firstVisibleItemPosition = mGrid.getFirstVisiblePosition();
        int offset = mGrid.getHeaderViewCount() * mGrid.getNumColumns();
        // A first visible position still inside the header rows stands for the first item.
        int pos = Math.max(0, firstVisibleItemPosition - offset);

        Cursor cursor = (Cursor) mGroupViewerAdapter.getItem(pos);
        FullPhotoItem fullPhotoItem = new FullPhotoItem(cursor);

        // The start row is saved so the wrapper can be moved back after the scan below moves it.
        int itemPos = fullPhotoItem.getPosition();

        // The scan starts at the first visible item. If no photo follows it, firstPhotoPos stays
        // 0 and the slideshow starts at the first item.
        int firstPhotoPos = 0;
        // Scans forward from the first visible item to the first entry that is not a video.
        do {
            if (!fullPhotoItem.isVideo()) {
                firstPhotoPos = fullPhotoItem.getPosition();
                break;
            }
        } while (fullPhotoItem.moveToNext());
        // The scan ran off the end only when no photo followed, so the wrapper moves back to item
        // 0. Item 0 may itself be a video, and getItemUri reads whatever is there.
        if (fullPhotoItem.isAfterLast()) {
            fullPhotoItem.moveToPosition(firstPhotoPos);
        }

        String uri = mGroupViewerAdapter.getItemUri(fullPhotoItem);
        fullPhotoItem.moveToPosition(itemPos);

        // The item URI must carry integer width and height query parameters. Integer.parseInt
        // below throws NumberFormatException if either is missing or not a number.
        Uri photoUri = Uri.parse(uri);

        Bundle bundle = new Bundle();
        // The transition starts from the grid cell of the item the slideshow starts on.
        int imagePos = firstPhotoPos + offset;

        // getChildAt counts visible children only. A child that is not on screen gives no
        // transition view.
        View view = mGrid.getChildAt(imagePos - firstVisibleItemPosition);
        // When the target cell is off screen, both holder and image stay null and no transition
        // view is passed.
        ViewHolder holder = view != null ? (ViewHolder) view.getTag() : null;

        // Setup bundle for transition
        ImageView image = holder != null
                ? (ImageView) view.findViewById(R.id.thumbnail_image) : null;
        bundle.putInt("start-position", firstPhotoPos);
        bundle.putInt("loader-id", 2);
        bundle.putString("group-tag", mGroupTag);
        bundle.putString("group-bucket", mBucketName);
        bundle.putInt(".imageWidth", Integer.parseInt(photoUri.getQueryParameter("width")));
        bundle.putInt(".imageHeight", Integer.parseInt(photoUri.getQueryParameter("height")));
        // Marks the full screen view to start in slideshow mode from firstPhotoPos.
        bundle.putBoolean(".slideMode", Boolean.TRUE);
        GalleryUtils.startFullScreenActivity(getActivity(), image, uri, bundle, holder);
    }

    private void updateSelectedTitle(ActionMode mode) {
        int numSelected = mGrid.getCheckedItemCount();
        // The count is used both to pick the plural form and as the format argument.
        mode.setTitle(getResources().getQuantityString(
                R.plurals.number_of_items_selected,
                numSelected,
                numSelected));
    }

    @Override
    public void onItemCheckedStateChanged(ActionMode mode, int position,
            long id, boolean checked) {
        updateSelectedTitle(mode);
        // Redraws the cells so their checked look follows the new state.
        mGroupViewerAdapter.notifyDataSetChanged();
    }

    @Override
    public boolean onCreateActionMode(final ActionMode mode, Menu menu) {
        // Returning false refuses to start selection before the real cursor has replaced the
        // placeholder.
        if (mGroupViewerAdapter == null || mGroupViewerAdapter.isInLoadingMode()) {
            return false;
        }

        mActionBarAutoHide.setIsInActionMode(true);
        mode.getMenuInflater().inflate(R.menu.grid_menu, menu);

        // Delete is offered only when the current data source type supports it.
        boolean canDelete = DataSourceTypeManager
                .getDataSourceType(getActivity()).supportsDelete();
        menu.findItem(R.id.action_delete).setVisible(canDelete);
        mGroupViewerAdapter.setSelectionMode(true);
        return true;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        // The menu built in onCreateActionMode never changes, so false reports no update.
        return false;
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_delete: {
                final DownloadHelper.DownloadInfoList downloadInfos = getCheckedItems();
                // Cloned because mode.finish() below ends the selection and clears the grid's
                // checked positions, while the runnables read them later.
                final SparseBooleanArray checkedItems = mGrid.getCheckedItemPositions().clone();

                String[] uris = new String[downloadInfos.size()];
                for (int i = 0; i < downloadInfos.size(); i++) {
                    uris[i] = downloadInfos.get(i).uri;
                }

                // True when the number of selected items equals the adapter count, meaning the
                // whole group is being deleted.
                final boolean allSelected = mGroupViewerAdapter.getCount() == uris.length;

                GalleryUtils.deleteMediaItem(GROUPVIEW_PROVIDER_NOTIFICATION_URI,
                        true,
                        getActivity(),
                        new Runnable() {
                            @Override
                            public void run() {
                                // The fragment may have left its activity while the items were
                                // hidden; its grid is gone then.
                                final Activity activity = getActivity();
                                if (activity == null) {
                                    return;
                                }
                                // Pages are removed from the highest position down. Ascending
                                // removal would shift later positions: removing 2 first would move
                                // the item at 5 to 4.
                                for (int i = checkedItems.size() - 1; i >= 0; --i) {
                                    final int index = checkedItems.keyAt(i);
                                    final boolean isChecked = checkedItems.get(index);

                                    if (isChecked) {
                                        // Each removal is posted to the UI thread because it
                                        // changes the adapter behind the grid.
                                        activity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                mGroupViewerAdapter.removePage(index);
                                            }
                                        });
                                    }
                                }
                            }
                        },
                        new Runnable() {
                            @Override
                            public void run() {
                                Activity activity = getActivity();
                                // The delete service needs a live activity as its context.
                                if (activity != null && !activity.isDestroyed()) {
                                    GalleryUtils.startDeleteService(activity);

                                    // leave the group view once every item has been deleted
                                    if (allSelected && !isDetached()) {
                                        // Nothing would remain in the grid, so the viewer is
                                        // popped off the back stack.
                                        getFragmentManager().popBackStack();
                                    }
                                }
                            }
                        },
                        uris);

                mode.finish();

                return true;
            }
            case R.id.action_share: {
                // The checked items are handed to DownloadHelper as a share request, then the
                // selection ends.
                mDownloadHelper.startDownload(DownloadHelper.RequestType.SHARE,
                        getCheckedItems());

                mode.finish();
                return true;
            }
        }

        // Any other item is not handled here.
        return false;
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
        // Undoes the two mode switches made in onCreateActionMode.
        mActionBarAutoHide.setIsInActionMode(false);
        mGroupViewerAdapter.setSelectionMode(false);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Cancel all the background tasks.
        mDownloadHelper.cancelAll();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Remove current fragment if the adapter is empty
        if (mGroupViewerAdapter != null && mGroupViewerAdapter.getCount() == 0) {
            getActivity().getFragmentManager().popBackStack();
        }
    }

    /**
     * CursorLoader whose rows come from the group's GroupingStrategy rather than a content query.
     * Its observer calls onContentChanged when the provider notifies, so the loader reloads.
     */
    public static class GroupItemsLoader extends CursorLoader {
        /**
         * Last path segment to ignore, so the loader does not reload for changes its own screen
         * made.
         */
        final String mNotificationSelfSegment;
        private String mBucket;
        private String mGroupTag;
        /**
         * When true, the immediate notification URI is observed as well as the normal provider
         * URI.
         */
        private boolean mObserveImmediate;

        public GroupItemsLoader(Activity context,
                String bucket,
                String groupTag,
                String notificationSelfSegment,
                boolean observeImmediate) {
            super(context);
            mBucket = bucket;
            mGroupTag = groupTag;
            mNotificationSelfSegment = notificationSelfSegment;
            mObserveImmediate = observeImmediate;
        }

        private GroupItemsLoader(Activity context, String bucket, String groupTag) {
            // The fragment's loader ignores this class's segment and always observes the immediate
            // URI.
            this(context, bucket, groupTag, NOTIFICATION_URI_SELF_SEGMENT, true);
        }

        @Override
        protected void onStartLoading() {
            super.onStartLoading();
            // Registered anew on each start, so the registrations of an earlier start are removed.
            getContext().getContentResolver().unregisterContentObserver(mContentObserver);
            if (mObserveImmediate) {
                // The immediate URI is matched exactly, without descendants.
                getContext().getContentResolver().registerContentObserver(
                        ProviderWrapper.IMMEDIATE_PROVIDER_NOTIFICATION_URI,
                        false, mContentObserver);
            }

            // Observed with descendants, so the fragment's own notification URI also arrives and
            // is dropped by onChange.
            getContext().getContentResolver().registerContentObserver(
                    ProviderWrapper.PROVIDER_NOTIFICATION_URI, true,
                    mContentObserver);
        }

        @Override
        protected void onReset() {
            // CursorLoader's reset closes the loaded cursor.
            super.onReset();
            // Stops loading and unregisters the observer, so a reset loader gets no more change
            // callbacks.
            onStopLoading();
            getContext().getContentResolver().unregisterContentObserver(mContentObserver);
        }

        @Override
        public Cursor loadInBackground() {
            GroupingStrategy strategy = GroupManager.getInstance(getContext()).getGroupingStrategy(mGroupTag);
            Cursor cursor = strategy.getPhotoItemCursorForBucket(getContext(), mBucket,
                    GalleryLoader.MediaType.IMAGES_AND_VIDEOS);
            // Calling getCount runs the query on the background thread, so the cursor is already
            // filled when it is delivered.
            cursor.getCount();

            return cursor;
        }

        /**
         * The Handler binds to the thread that builds the loader, and onChange is delivered on
         * that thread.
         */
        private final ContentObserver mContentObserver = new ContentObserver(new Handler()) {
            @Override
            public void onChange(boolean selfChange, Uri uri) {
                 // Ignore content update from myself.
                 if (mNotificationSelfSegment.equals(uri.getLastPathSegment())) {
                     return;
                 }

                 onContentChanged();
            }
        };
    }

    /**
     * Built once per fragment. An AsyncTask can be executed only once, and a second execute()
     * throws IllegalStateException.
     */
    AsyncTask<Void, Void, Cursor> mPlaceHolderTask = new AsyncTask<Void, Void, Cursor>() {
        @Override
        protected Cursor doInBackground(Void... params) {
            Cursor cursor = null;

            SQLiteDatabase database = ProviderDatabase.getInstance(getActivity()).getReadableDatabase();
            // A positive size fetches that many image ids from any bucket, only to size the grid.
            // Otherwise it fetches the distinct ids in the bucket, with the name escaped as an SQL
            // string literal.
            if (mGroupSize > 0) {
                cursor = database.rawQuery(
                        "select _id from images limit " + mGroupSize, null);
            } else {
                cursor = database.rawQuery(
                        "select distinct _id from images where bucket_display_name = "
                            + DatabaseUtils.sqlEscapeString(mBucketName), null);
            }

            // Forces the query on the background thread rather than on first use in the UI.
            cursor.getCount();

            return cursor;
        }

        @Override
        protected void onPostExecute(Cursor data) {
            // The grid is filled with the placeholder cursor first.
            mGroupViewerAdapter = new PhotoGridAdapter(getActivity(), data, GroupViewerFragment.this, mWidth, mHeight);
            mGrid.setAdapter(mGroupViewerAdapter);

            // The loader starts only after the adapter exists, so onLoadFinished swaps the cursor
            // instead of building a second adapter.
            getLoaderManager().initLoader(0, null, GroupViewerFragment.this);
        }
    };

    @Override
    public Animator onCreateAnimator(int transit, boolean enter, int nextAnim) {
        // Entering slides the fragment in from one screen width to the right. Other transitions
        // use the default animator.
        if (enter) {
            // Get the value of the horizontal translation.
            DisplayMetrics displaymetrics = new DisplayMetrics();
            getActivity().getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
            int screenWidth = displaymetrics.widthPixels;

            // Create animator to do the horizontal translation.
            final ObjectAnimator anim = ObjectAnimator.ofFloat(this, "translationX", screenWidth, 0);
            anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    // Trigger the content loading when animation progress
                    // is beyond certain fraction.
                    if (animation.getAnimatedFraction() > 0.7) {
                        // The listener removes itself first, so the placeholder task is executed
                        // once for this animation.
                        anim.removeUpdateListener(this);
                        mPlaceHolderTask.execute();
                    }
                }
            });

            return anim;
        }

        return super.onCreateAnimator(transit, enter, nextAnim);
    }

    @Override
    public void onShowSlideshow(boolean showSlideshow) {
        // The slideshow item is shown only when the adapter asks for it and holds more than one
        // item.
        mShowSlideshow = showSlideshow && mGroupViewerAdapter != null && mGroupViewerAdapter.getCount() > 1;

        Activity activity = getActivity();
        // The menu is not rebuilt for a missing or finishing activity.
        if (activity != null && !activity.isFinishing()) {
            activity.invalidateOptionsMenu();
        }
    }
}
