/*
 * Describes the device's own storage as a gallery data source. The source has a fixed authority
 * and a localized name. It is always authenticated, so signing in and out do nothing. It is not
 * remote and supports delete. It names MediaStoreSync as its sync service and hands out a new
 * MediaStoreLoader for each request.
 */
package com.dratano.gallerynext.mediastore;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.dratano.gallerynext.R;
import com.dratano.gallerynext.common.BaseLoader;
import com.dratano.gallerynext.common.ProviderInfo;
import com.dratano.gallerynext.data.GalleryLoader;

public class MediaStoreHelper implements ProviderInfo {

    @Override
    public String getAuthority() {
        return "com.dratano.gallerynext.mediastore";
    }

    @Override
    public String getDataSourceString(Context context) {
        return context.getString(R.string.data_source_local);
    }

    @Override
    public void signIntoProvider(Context context, String... params) {
    }

    @Override
    public boolean isProviderAuthenticated(Context context) {
        return true;
    }

    @Override
    public void signOutFromProvider(Context context, String... params) {
    }

    @Override
    public Class getSyncServiceClass() {
        return MediaStoreSync.class;
    }

    @Override
    public int getLogo() {
        return 0;
    }

    @Override
    public BaseLoader getLoader(Context context) {
        return new MediaStoreLoader(context);
    }

    @Override
    public boolean isDataSourceRemote() {
        return false;
    }

    @Override
    public boolean deleteRemoteMedia(Context context, SQLiteDatabase db, String itemID) {
        Uri itemUri = Uri.withAppendedPath(GalleryLoader.CONTENT_URI, itemID);
        // Deletes through the content resolver at GalleryLoader.CONTENT_URI with the item id
        // appended, and reports success only when at least one row was removed.
        int deleted = context.getContentResolver().delete(itemUri, null, null);
        return deleted > 0;
    }

    @Override
    public boolean supportsDelete() {
        return true;
    }
}
