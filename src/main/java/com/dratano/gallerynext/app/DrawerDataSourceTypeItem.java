package com.dratano.gallerynext.app;

import com.dratano.gallerynext.data.DataSourceType;

/**
 * A drawer row that selects the data source whose media is shown.
 */
public class DrawerDataSourceTypeItem extends DrawerItem {
    private final DataSourceType mDataSourceType;

    public DrawerDataSourceTypeItem(int iconResId, String label, DataSourceType dataSourceType) {
        super(label, iconResId);
        mDataSourceType = dataSourceType;
    }

    @Override
    public int getType() {
        return 2;
    }

    public DataSourceType getDataSourceType() {
        return mDataSourceType;
    }
}
