package com.dratano.gallerynext.views;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.util.SparseBooleanArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.WrapperListAdapter;

import java.util.ArrayList;

/**
 * A GridView with header views above the items. Each header fills a whole row: it takes the
 * row's first grid position and stretches over the others, which hold empty fillers. Grid
 * positions therefore count {@link #getHeaderViewCount()} × {@link #getNumColumns()} header
 * positions before the first item, while {@link #getCheckedItemPositions()} reports positions of
 * the adapter passed to {@link #setAdapter(ListAdapter)}.
 */
public class HeaderGridView extends GridView {

    private static class FixedViewInfo {
        View view;
        ViewGroup container;
        final ArrayList<View> fillers = new ArrayList<View>();
        Object data;
        boolean isSelectable;
    }

    private final ArrayList<FixedViewInfo> mHeaderViewInfos = new ArrayList<FixedViewInfo>();
    // No initializers below: GridView's constructor already calls setNumColumns.
    private int mRequestedNumColumns;
    private HeaderViewGridAdapter mWrapper;

    public HeaderGridView(Context context) {
        super(context);
    }

    public HeaderGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HeaderGridView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Adds a header row above the items, below any headers already added.
     *
     * @param data the object returned by getItemAtPosition for the header
     * @param isSelectable whether the header can be clicked and checked
     */
    public void addHeaderView(View v, Object data, boolean isSelectable) {
        final FixedViewInfo info = new FixedViewInfo();
        info.container = new FullWidthLayout(getContext());
        info.container.addView(v);
        info.view = v;
        info.data = data;
        info.isSelectable = isSelectable;
        mHeaderViewInfos.add(info);
        if (mWrapper != null) {
            mWrapper.notifyDataSetChanged();
        }
    }

    /**
     * @return true if the view was a header and has been removed
     */
    public boolean removeHeaderView(View v) {
        for (int i = 0; i < mHeaderViewInfos.size(); i++) {
            final FixedViewInfo info = mHeaderViewInfos.get(i);
            if (info.view == v) {
                mHeaderViewInfos.remove(i);
                info.container.removeView(v);
                if (mWrapper != null) {
                    mWrapper.notifyDataSetChanged();
                }
                return true;
            }
        }
        return false;
    }

    public int getHeaderViewCount() {
        return mHeaderViewInfos.size();
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        mWrapper = adapter == null ? null : new HeaderViewGridAdapter(adapter);
        super.setAdapter(mWrapper);
    }

    @Override
    public void setNumColumns(int numColumns) {
        super.setNumColumns(numColumns);
        mRequestedNumColumns = numColumns;
        updateHeaderColumns();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // With auto-fit the column count is only known after measuring.
        updateHeaderColumns();
    }

    /**
     * Checked positions of the adapter passed to {@link #setAdapter(ListAdapter)}, i.e. without
     * the header positions. The result is a copy.
     */
    @Override
    public SparseBooleanArray getCheckedItemPositions() {
        final SparseBooleanArray checked = super.getCheckedItemPositions();
        final int offset = mWrapper == null ? 0 : mWrapper.getHeaderPositionCount();
        if (checked == null || offset == 0) {
            return checked;
        }
        final SparseBooleanArray adapterChecked = new SparseBooleanArray(checked.size());
        for (int i = 0; i < checked.size(); i++) {
            final int position = checked.keyAt(i) - offset;
            if (position >= 0) {
                adapterChecked.put(position, checked.valueAt(i));
            }
        }
        return adapterChecked;
    }

    private int getColumnsForHeaders() {
        final int columns = mRequestedNumColumns > 0 ? mRequestedNumColumns : getNumColumns();
        return Math.max(columns, 1);
    }

    private void updateHeaderColumns() {
        if (mWrapper != null && mWrapper.mNumColumns != getColumnsForHeaders()) {
            mWrapper.mNumColumns = getColumnsForHeaders();
            mWrapper.notifyDataSetChanged();
        }
    }

    /**
     * Holds a header and measures itself as wide as the grid's content, so the header spans all
     * columns of its row.
     */
    private class FullWidthLayout extends FrameLayout {
        FullWidthLayout(Context context) {
            super(context);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            final HeaderGridView grid = HeaderGridView.this;
            final int width = Math.max(0,
                    grid.getMeasuredWidth() - grid.getPaddingLeft() - grid.getPaddingRight());
            super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                    heightMeasureSpec);
        }
    }

    /**
     * Fills a column of a header row. It draws nothing and is as tall as the header, so the row
     * height does not depend on which cell the grid measures.
     */
    private static class FillerView extends View {
        private final View mHeaderContainer;

        FillerView(Context context, View headerContainer) {
            super(context);
            mHeaderContainer = headerContainer;
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec),
                    mHeaderContainer.getMeasuredHeight());
        }
    }

    /**
     * Puts numColumns positions per header before the wrapped adapter's positions.
     */
    private class HeaderViewGridAdapter extends BaseAdapter implements WrapperListAdapter {
        private final ListAdapter mAdapter;
        int mNumColumns = getColumnsForHeaders();

        HeaderViewGridAdapter(ListAdapter adapter) {
            mAdapter = adapter;
        }

        int getHeaderPositionCount() {
            return mHeaderViewInfos.size() * mNumColumns;
        }

        @Override
        public ListAdapter getWrappedAdapter() {
            return mAdapter;
        }

        @Override
        public int getCount() {
            return getHeaderPositionCount() + mAdapter.getCount();
        }

        @Override
        public boolean isEmpty() {
            // Headers alone do not count, so the empty view still shows.
            return mAdapter.isEmpty();
        }

        @Override
        public boolean areAllItemsEnabled() {
            return mHeaderViewInfos.isEmpty() && mAdapter.areAllItemsEnabled();
        }

        @Override
        public boolean isEnabled(int position) {
            final int headerPositions = getHeaderPositionCount();
            if (position < headerPositions) {
                return position % mNumColumns == 0
                        && mHeaderViewInfos.get(position / mNumColumns).isSelectable;
            }
            return mAdapter.isEnabled(position - headerPositions);
        }

        @Override
        public Object getItem(int position) {
            final int headerPositions = getHeaderPositionCount();
            if (position < headerPositions) {
                return position % mNumColumns == 0
                        ? mHeaderViewInfos.get(position / mNumColumns).data : null;
            }
            return mAdapter.getItem(position - headerPositions);
        }

        @Override
        public long getItemId(int position) {
            final int headerPositions = getHeaderPositionCount();
            if (position < headerPositions) {
                return -1;
            }
            return mAdapter.getItemId(position - headerPositions);
        }

        @Override
        public boolean hasStableIds() {
            return mAdapter.hasStableIds();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final int headerPositions = getHeaderPositionCount();
            if (position < headerPositions) {
                final FixedViewInfo info = mHeaderViewInfos.get(position / mNumColumns);
                final int column = position % mNumColumns;
                if (column == 0) {
                    return info.container;
                }
                // Fillers are kept, like the header, because header views are not recycled.
                while (info.fillers.size() < column) {
                    info.fillers.add(new FillerView(getContext(), info.container));
                }
                return info.fillers.get(column - 1);
            }
            return mAdapter.getView(position - headerPositions, convertView, parent);
        }

        @Override
        public int getItemViewType(int position) {
            final int headerPositions = getHeaderPositionCount();
            if (position < headerPositions) {
                return AdapterView.ITEM_VIEW_TYPE_HEADER_OR_FOOTER;
            }
            return mAdapter.getItemViewType(position - headerPositions);
        }

        @Override
        public int getViewTypeCount() {
            return mAdapter.getViewTypeCount();
        }

        @Override
        public void registerDataSetObserver(DataSetObserver observer) {
            super.registerDataSetObserver(observer);
            mAdapter.registerDataSetObserver(observer);
        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver observer) {
            super.unregisterDataSetObserver(observer);
            mAdapter.unregisterDataSetObserver(observer);
        }
    }
}
