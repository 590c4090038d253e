package com.dratano.gallerynext.app;

/**
 * A drawer row that selects how media is shown. The cluster type names the view: 2 events, 1
 * albums, 33 all media.
 */
public class DrawerViewTypeItem extends DrawerItem {
    private final int mClusterType;

    public DrawerViewTypeItem(int clusterType, String label, int iconResId) {
        super(label, iconResId);
        mClusterType = clusterType;
    }

    @Override
    public int getType() {
        return 1;
    }

    public int getClusterType() {
        return mClusterType;
    }
}
