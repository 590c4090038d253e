package com.dratano.gallerynext.app;

import android.app.Activity;
import android.app.Fragment;
import android.view.View;
import android.widget.AbsListView;

import com.dratano.gallerynext.data.DataSourceType;
import com.dratano.gallerynext.data.DataSourceTypeManager;
import com.dratano.gallerynext.data.ProviderHelper;
import com.dratano.gallerynext.views.HeaderGridView;

/**
 * Base of the main screen's content fragments. It keeps the chosen data source, starts the
 * provider syncs once after a fresh start, and shows progress and empty states.
 */
public abstract class GalleryFragment extends Fragment {

    /**
     * Told each time the fragment has delivered loaded data.
     */
    public interface OnDataLoadedListener {
        void onDataLoaded();
    }

    protected View mProgressContainer;
    protected HeaderGridView mGrid;
    protected AbsListView mGridView;
    protected View mEmptyView;
    protected View mEmptyButtonView;
    protected boolean mIsAttached;

    private DataSourceType mDataSourceType;
    private OnDataLoadedListener mOnDataLoadedListener;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mIsAttached = true;
        // A type set before the fragment was attached is applied now.
        if (mDataSourceType != null) {
            ((GalleryApp) activity.getApplication()).mDataSourceType = mDataSourceType;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mIsAttached = false;
    }

    /**
     * Makes the type the app's current data source. Before the fragment is attached the type is
     * kept and applied on attach.
     */
    public void setDataSourceType(DataSourceType type) {
        mDataSourceType = type;
        final Activity activity = getActivity();
        if (activity != null) {
            ((GalleryApp) activity.getApplication()).mDataSourceType = type;
        }
    }

    /**
     * Called when the user picks another data source. Subclasses reload their data.
     */
    public void onDataSourceChanged(DataSourceType dataSourceType) {
        setDataSourceType(dataSourceType);
    }

    /**
     * @return the item URI at the adapter position, or null if there is none
     */
    public abstract String getItemUri(int position);

    public void setOnDataLoadedListener(OnDataLoadedListener listener) {
        mOnDataLoadedListener = listener;
    }

    protected void dataLoaded() {
        if (mOnDataLoadedListener != null) {
            mOnDataLoadedListener.onDataLoaded();
        }
    }

    protected void showLoading(boolean loading) {
        if (mProgressContainer != null) {
            mProgressContainer.setVisibility(loading ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Hides the progress and shows the empty view when nothing was loaded.
     */
    protected void updateViewForFinished(int count) {
        showLoading(false);
        if (mEmptyView != null) {
            mEmptyView.setVisibility(count == 0 ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * For the combined source this is true while any provider syncs.
     */
    protected boolean isCurrentDataSourceSyncing() {
        final Activity activity = getActivity();
        if (activity == null) {
            return false;
        }
        final DataSourceType current = DataSourceTypeManager.getDataSourceType(activity);
        if (current != DataSourceType.TYPE_ALL) {
            return ProviderHelper.isProviderSyncing(activity, current);
        }
        for (DataSourceType type : DataSourceType.values()) {
            if (type.isProvider() && ProviderHelper.isProviderSyncing(activity, type)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Once per fresh start of the activity, starts the sync service of the local source and of
     * every authenticated provider.
     */
    protected void maybeSyncProviders() {
        final Activity activity = getActivity();
        if (!(activity instanceof GalleryActivity)
                || !((GalleryActivity) activity).doProviderSync()) {
            return;
        }
        ProviderHelper.startProviderSyncs(activity);
        ((GalleryActivity) activity).setDoProviderSync(false);
    }
}
