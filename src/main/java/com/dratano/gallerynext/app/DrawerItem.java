package com.dratano.gallerynext.app;

/**
 * One row of the navigation drawer. The type tells the drawer adapter which row layout to use:
 * 0 section title, 1 view type, 2 data source. Items compare by identity.
 */
public abstract class DrawerItem {
    private final String mLabel;
    private final int mIconResId;

    protected DrawerItem(String label, int iconResId) {
        mLabel = label;
        mIconResId = iconResId;
    }

    /**
     * @return 0 for a section title, 1 for a view type, 2 for a data source
     */
    public abstract int getType();

    /**
     * Disabled rows can be neither clicked nor checked.
     */
    public boolean isEnabled() {
        return true;
    }

    public String getLabel() {
        return mLabel;
    }

    /**
     * @return the icon resource, or 0 when the row has none
     */
    public int getIconResId() {
        return mIconResId;
    }
}
