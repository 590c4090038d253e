/*
 * Shows a grid of photo groups for the grouping strategy named by the "group-tag" argument. The
 * grid is filled first from that strategy's cache and then from a loader with id 1. onCreateView
 * builds the grid and reads the strategy name, onActivityCreated seeds the adapter from the cache
 * and starts the loader, and onLoadFinished either creates the adapter or refills the mGroups list
 * it was built on. A data source change empties that list and asks the same loader to reload.
 * Tapping a group opens a viewer for that bucket.
 */
package com.dratano.gallerynext.app;

import android.app.LoaderManager;
import android.content.Loader;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dratano.gallerynext.R;
import com.dratano.gallerynext.adapters.PhotoGroupAdapter;
import com.dratano.gallerynext.common.ActionBarAutoHide;
import com.dratano.gallerynext.data.DataSourceType;
import com.dratano.gallerynext.data.Group;
import com.dratano.gallerynext.data.GroupManager;
import com.dratano.gallerynext.data.GroupingStrategy;
import com.dratano.gallerynext.data.PhotoGroupLoader;
import com.dratano.gallerynext.util.GalleryUtils;
import com.dratano.gallerynext.views.GroupedPhotoView;
import com.dratano.gallerynext.views.HeaderGridView;

import java.util.ArrayList;
import java.util.List;

public class PhotoGroupFragment extends GalleryFragment implements GroupedPhotoView.GroupPhotoClickListener,
        LoaderManager.LoaderCallbacks<List<Group>> {

    public static final String TAG = PhotoGroupFragment.class.getSimpleName();

    private String mGroupStrategy;
    private int mOrientation;

    private View mHeader;

    /**
     * This one list instance is given to the adapter and is only cleared and refilled in place, so
     * notifyDataSetChanged shows new contents without building a new adapter.
     */
    private final ArrayList<Group> mGroups = new ArrayList<Group>();
    private PhotoGroupAdapter mPhotoGroupAdapter;

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (mPhotoGroupAdapter != null) {
            mOrientation = newConfig.orientation;
            // The adapter takes the new orientation before the grid is rebound, so the rebuilt
            // rows use it.
            mPhotoGroupAdapter.setOrientation(mOrientation);
            // Save the first visible position so that the grid view does not
            // scroll up.
            int position = mGrid.getFirstVisiblePosition();
            // Setting the same adapter again makes the grid rebuild every row for the new
            // orientation; this resets the scroll, which setSelection then restores.
            mGrid.setAdapter(mPhotoGroupAdapter);
            mGrid.setSelection(position);
            mGrid.setNumColumns(getResources()
                    .getInteger(R.integer.num_columns));
        }
        // Runs even when no adapter exists yet, so the header spacer is always rebuilt for the new
        // configuration.
        updateActionBarSpace();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.photogroup_content, container, false);

        initGrid(root);

        // getArguments() must be non-null and hold "group-tag"; onActivityCreated and the loader
        // both need the value read here.
        mGroupStrategy = getArguments().getString("group-tag");

        return root;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        view.findViewById(R.id.add_photo_source).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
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
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mOrientation = getResources().getConfiguration().orientation;

        GroupingStrategy gs = GroupManager.getInstance(getActivity()).getGroupingStrategy(mGroupStrategy);

        List<Group> groups = gs.getGroupCache();
        // With no cached groups the adapter stays null, and the first onLoadFinished creates it.
        if (groups != null && groups.size() > 0) {
            mGroups.addAll(groups);
            mPhotoGroupAdapter = new PhotoGroupAdapter(getActivity(), mGroups, this, mGroupStrategy, mOrientation);
            mGrid.setAdapter(mPhotoGroupAdapter);
        }

        // The loader starts even when the cache was used, so cached groups are replaced by fresh
        // results. Id 1 must match the id looked up in onDataSourceChanged.
        getLoaderManager().initLoader(1, null, this);
    }

    protected void initGrid(View root) {
        mProgressContainer = root.findViewById(R.id.progressContainer);
        mGrid = (HeaderGridView) root.findViewById(android.R.id.list);
        mGrid.setOnTouchListener(new ActionBarAutoHide(getActivity()));

        updateActionBarSpace();

        // The same grid is also stored in the inherited mGridView field.
        mGridView = mGrid;

        mEmptyView = root.findViewById(android.R.id.empty);
        mEmptyButtonView = root.findViewById(R.id.empty_buttons);
    }

    @Override
    public String getItemUri(int position) {
        return null;
    }

    /**
     * Removing the old spacer first leaves exactly one header after repeated calls from initGrid
     * and each configuration change. The new header is added as not selectable.
     */
    private void updateActionBarSpace() {
        if (mHeader != null) {
            mGrid.removeHeaderView(mHeader);
        }
        mHeader = GalleryUtils.getActionBarSpace(getActivity());

        mGrid.addHeaderView(mHeader, null, false);
    }

    @Override
    public void onDataSourceChanged(DataSourceType newDataSource) {
        super.onDataSourceChanged(newDataSource);

        // While mIsAttached is false nothing is reset, and the loader is not touched.
        if (mIsAttached) {
            mEmptyView.setVisibility(View.GONE);
            mGroups.clear();
            if (mPhotoGroupAdapter != null) {
                mPhotoGroupAdapter.notifyDataSetChanged();
            }
            Loader<List<Group>> loader = getLoaderManager().getLoader(1);
            if (loader != null) {
                // onContentChanged makes the loader reload, so onLoadFinished later refills
                // mGroups for the new source.
                loader.onContentChanged();
            }
        }
    }

    @Override
    public Loader<List<Group>> onCreateLoader(int id, Bundle args) {
        // The spinner appears during a sync or when there is nothing to show. With cached groups
        // and no sync, the grid stays visible while it reloads.
        if (isCurrentDataSourceSyncing() || (mPhotoGroupAdapter == null
                || mPhotoGroupAdapter.getCount() == 0)) {
            showLoading(true);
        }
        return new PhotoGroupLoader(getActivity(), mGroupStrategy);
    }

    @Override
    public void onLoadFinished(Loader<List<Group>> loader, List<Group> data) {
        // data is used without a null check, so the loader must deliver a list, possibly empty.
        updateViewForFinished(data.size());

        // On the first result with no cached groups, the adapter is built around mGroups.
        // Otherwise mGroups is replaced in place and the adapter is notified.
        if (mPhotoGroupAdapter == null) {
            mGroups.addAll(data);
            mPhotoGroupAdapter = new PhotoGroupAdapter(getActivity(), mGroups, this,
                    mGroupStrategy, mOrientation);
            mGrid.setAdapter(mPhotoGroupAdapter);
        } else {
            mGroups.clear();
            mGroups.addAll(data);
            mPhotoGroupAdapter.notifyDataSetChanged();
        }

        maybeSyncProviders();
        dataLoaded();
    }

    @Override
    public void onLoaderReset(Loader<List<Group>> loader) {
        if (mPhotoGroupAdapter != null) {
            mPhotoGroupAdapter.clear();
        }
    }

    @Override
    public void onClick(GroupedPhotoView parent, View view, String displayName, String description, String bucketId, int imageCount) {
        getActivity().getActionBar().show();
        // The strategy name goes along with the bucket id, so the viewer resolves the bucket under
        // the same grouping.
        GroupViewerFragment.createAndShow(getActivity(), bucketId, displayName, mGroupStrategy, imageCount);
    }
}
