/*
 * Shows a list of photo groups, each row a GroupedPhotoView filled with the group's count, bucket
 * and photos, plus a name and description formatted by a grouping strategy looked up once by tag.
 * Rows alternate between a normal and an inverse layout by position. A small holder records which
 * layout each row was built from, so a recycled row is reused only for the same layout.
 */
package com.dratano.gallerynext.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.dratano.gallerynext.R;
import com.dratano.gallerynext.data.Group;
import com.dratano.gallerynext.data.GroupManager;
import com.dratano.gallerynext.data.GroupingStrategy;
import com.dratano.gallerynext.views.GroupedPhotoView;

import java.util.List;

public class PhotoGroupAdapter extends ArrayAdapter<Group> {
    private static final String TAG = PhotoGroupAdapter.class.getSimpleName();
    private int mOrientation;
    private Activity mContext;
    private GroupedPhotoView.GroupPhotoClickListener mGroupPhotoClickListener;
    private GroupingStrategy mGroupingStrategy;

    public PhotoGroupAdapter(Activity context, List<Group> groups, GroupedPhotoView.GroupPhotoClickListener listener, String groupStrategyTag, int orientation) {
        super(context, 0, groups);
        mContext = context;
        mOrientation = orientation;
        mGroupPhotoClickListener = listener;
        GroupManager manager = GroupManager.getInstance(mContext);
        // The strategy is resolved once here and used for every row, so showing another grouping
        // takes a new adapter.
        mGroupingStrategy = manager.getGroupingStrategy(groupStrategyTag);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Context context = getContext();
        // Even positions use the normal layout and odd ones the inverse, so neighbouring groups
        // mirror each other.
        int resId = position % 2 == 0 ? R.layout.photo_group_item : R.layout.photo_group_item_inverse;


        GroupedViewHolder groupedViewHolder;

        // Recycling may pass back a row built from the other layout, so the layout recorded in the
        // holder must match before reuse; otherwise a new row is inflated. The tag is cast as a
        // holder set by this adapter.
        if (convertView != null && ((GroupedViewHolder) convertView.getTag()).resId == resId) {
            groupedViewHolder = (GroupedViewHolder) convertView.getTag();
        } else {
            convertView = LayoutInflater.from(context).inflate(resId, parent, false);
            groupedViewHolder = new GroupedViewHolder();
            groupedViewHolder.resId = resId;
            groupedViewHolder.view = (GroupedPhotoView) convertView;
            convertView.setTag(groupedViewHolder);
        }
        Group g = getItem(position);

        groupedViewHolder.view.bindView(g.getGroupCount(), g.getBucket(), mGroupingStrategy.formatName(context, g.getName()),
                mGroupingStrategy.formatDescription(context, g.getDescription()), g.getPhotos());
        groupedViewHolder.view.setGroupPhotoClickListener(mGroupPhotoClickListener);
        return convertView;
    }

    @Override
    public int getViewTypeCount() {
        // Matches the two layouts chosen in getView.
        return 2;
    }

    public void setOrientation(int orientation) {
        mOrientation = orientation;
    }

    private static class GroupedViewHolder {
        int resId;
        GroupedPhotoView view;
    }
}
