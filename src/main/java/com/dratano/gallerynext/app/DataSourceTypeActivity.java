package com.dratano.gallerynext.app;

import android.Manifest;
import android.content.Intent;

import com.dratano.gallerynext.data.DataSourceType;
import com.dratano.gallerynext.data.GalleryLoader;

/**
 * Base activity that reads how it was started: whether another app asked it to pick an item, and
 * which media types to show.
 */
public abstract class DataSourceTypeActivity extends PermissionCheckActivity {

    /**
     * @return true when started to pick an item and return it to the caller
     */
    public boolean isPickMode() {
        final String action = getIntent().getAction();
        return Intent.ACTION_PICK.equals(action) || Intent.ACTION_GET_CONTENT.equals(action);
    }

    /**
     * The media types to show, from the intent's MIME type: image/* gives images only, video/*
     * videos only, anything else both.
     */
    public GalleryLoader.MediaType getMediaType() {
        final String type = getIntent().getType();
        if (type != null) {
            if (type.startsWith("image/")) {
                return GalleryLoader.MediaType.IMAGES_ONLY;
            } else if (type.startsWith("video/")) {
                return GalleryLoader.MediaType.VIDEOS_ONLY;
            }
        }
        return GalleryLoader.MediaType.IMAGES_AND_VIDEOS;
    }

    /**
     * The first local sync finds no storage permission and stops at once, so it is run again as
     * soon as storage access is granted.
     */
    @Override
    protected void onPermissionGranted(String perm) {
        super.onPermissionGranted(perm);
        if (Manifest.permission.READ_EXTERNAL_STORAGE.equals(perm)) {
            startService(new Intent(this, DataSourceType.TYPE_LOCAL.getSyncServiceClass()));
        }
    }
}
