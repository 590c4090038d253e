/*
 * Builds the rows of the navigation drawer from three kinds of drawer item: section titles,
 * view-type entries with an icon, and data-source entries that show a spinning sync icon while
 * their provider syncs. getView picks a row builder from each item's type code. getItemViewType
 * and getViewTypeCount report the same codes, so list recycling hands a row back only to its own
 * kind. On each sync-state callback the adapter moves to the UI thread, asks the activity to
 * rebuild the drawer items, and invalidates the list, which re-runs the sync check for every
 * data-source row.
 */
package com.dratano.gallerynext.adapters;

import android.app.Activity;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dratano.gallerynext.R;
import com.dratano.gallerynext.app.DrawerDataSourceTypeItem;
import com.dratano.gallerynext.app.DrawerItem;
import com.dratano.gallerynext.app.DrawerTitleItem;
import com.dratano.gallerynext.app.DrawerViewTypeItem;
import com.dratano.gallerynext.app.GalleryActivity;
import com.dratano.gallerynext.data.DataSourceType;
import com.dratano.gallerynext.data.ProviderHelper;

import java.util.List;

public class DrawerAdapter extends ArrayAdapter<DrawerItem> implements ProviderHelper.ProviderSyncStateChanged {

    private final LayoutInflater mLayoutInflater;
    private final GalleryActivity mActivity;

    /**
     * The context must be a GalleryActivity, since it is cast here and later used to rebuild the
     * drawer. Registration happens here, so each adapter built starts receiving sync callbacks at
     * once.
     */
    public DrawerAdapter(Activity context, int resource, List<DrawerItem> objects) {
        super(context, resource, objects);
        mActivity = (GalleryActivity) context;
        mLayoutInflater = LayoutInflater.from(context);
        ProviderHelper.registerForProviderSyncChanges(this);
    }

    @Override
    public int getItemViewType(int position) {
        return getItem(position).getType();
    }

    @Override
    public boolean isEnabled(int position) {
        return getItem(position).isEnabled();
    }

    /**
     * The count must cover every code getItemViewType can return; the codes 0, 1 and 2 handled in
     * getView fit in a count of three.
     */
    @Override
    public int getViewTypeCount() {
        return 3;
    }

    /**
     * Builds a new animation on each call: one full turn about the icon's centre every second,
     * repeating without end, with a linear interpolator so the speed stays even.
     */
    private Animation getSyncAnimation() {
        RotateAnimation syncAnimation = new RotateAnimation(0, 360,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        syncAnimation.setRepeatCount(RotateAnimation.INFINITE);
        syncAnimation.setInterpolator(new LinearInterpolator());
        syncAnimation.setDuration(1000);
        return syncAnimation;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        DrawerItem item = getItem(position);
        switch (item.getType()) {
            case 0:
                return getSectionTitleView(convertView, parent, item);
            case 1:
                return getViewTypeView(convertView, parent, item);
            case 2:
                return getDataSourceView(convertView, parent, item);
        }
        // Reached only for a type code outside 0 to 2.
        throw new AssertionError("Unknown view type");
    }

    private View getSectionTitleView(View convertView, ViewGroup parent, DrawerItem item) {
        DrawerTitleItem titleItem = (DrawerTitleItem) item;
        TextView label = (TextView) mLayoutInflater.inflate(R.layout.drawer_separator, parent, false);
        label.setText(titleItem.getLabel());
        return label;
    }

    private View getViewTypeView(View convertView, ViewGroup parent, DrawerItem item) {
        DrawerViewTypeItem viewTypeItem = (DrawerViewTypeItem) item;

        View row = mLayoutInflater.inflate(R.layout.drawer_list_view_type_item, parent, false);
        TextView label = (TextView) row.findViewById(R.id.label);
        label.setText(viewTypeItem.getLabel());


        ImageView icon = (ImageView) row.findViewById(R.id.icon);
        icon.setImageResource(viewTypeItem.getIconResId());

        label.setTextColor(Color.WHITE);

        return row;
    }

    private View getDataSourceView(View convertView, ViewGroup parent, DrawerItem item) {
        // Only data-source rows reuse the recycled view. The recycler passes one only from the
        // same view type, so it already holds the label and the sync icon.
        View view = convertView;
        if (view == null) {
            view = View.inflate(mActivity, R.layout.drawer_list_item, null);
        }
        DrawerDataSourceTypeItem dataSourceItem = (DrawerDataSourceTypeItem) item;

        TextView label = (TextView) view.findViewById(R.id.label);
        label.setText(dataSourceItem.getLabel());
        DataSourceType dataSourceType = dataSourceItem.getDataSourceType();

        ImageView syncIcon = (ImageView) view.findViewById(R.id.sync);
        // The combined "all" source never shows the icon; for any other source, the provider's
        // current sync state decides.
        if (dataSourceType != DataSourceType.TYPE_ALL
                && ProviderHelper.isProviderSyncing(getContext(), dataSourceType)) {
            syncIcon.setVisibility(View.VISIBLE);
            Animation syncAnimation = getSyncAnimation();
            syncIcon.startAnimation(syncAnimation);
        } else {
            // A recycled row may still be spinning from an earlier binding, so its animation is
            // cleared before the icon is hidden.
            syncIcon.clearAnimation();
            syncIcon.setVisibility(View.INVISIBLE);
        }
        return view;
    }

    @Override
    public void onProviderSyncStateChanged(DataSourceType source, boolean isSyncing) {
        // The refresh is skipped once the activity is finishing or destroyed. Posting to the UI
        // thread lets the callback come from any thread. The source and flag arguments go unused
        // because the whole drawer is rebuilt.
        if (!mActivity.isDestroyed() && !mActivity.isFinishing()) {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // refresh the drawer data and redraw the list
                    mActivity.updateDrawerForProviders();
                    notifyDataSetInvalidated();
                }
            });
        }
    }
}
