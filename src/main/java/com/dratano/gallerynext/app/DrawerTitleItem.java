package com.dratano.gallerynext.app;

/**
 * A section title in the drawer. It has no icon and cannot be selected.
 */
public class DrawerTitleItem extends DrawerItem {

    public DrawerTitleItem(String label) {
        super(label, 0);
    }

    @Override
    public int getType() {
        return 0;
    }

    @Override
    public boolean isEnabled() {
        return false;
    }
}
