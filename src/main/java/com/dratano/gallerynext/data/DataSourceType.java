/*
 * Lists every supported media source as an enum constant, each built with its own ProviderInfo
 * helper, and satisfies the ProviderInfo interface by forwarding each call to that helper. Beyond
 * forwarding, it adds two derived values: whether a constant is a single real provider, and the
 * name of that source's album table.
 */
package com.dratano.gallerynext.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.dratano.gallerynext.common.AllHelper;
import com.dratano.gallerynext.common.BaseLoader;
import com.dratano.gallerynext.common.ProviderInfo;
import com.dratano.gallerynext.dropbox.DropboxHelper;
import com.dratano.gallerynext.facebook.FacebookHelper;
import com.dratano.gallerynext.flickr.FlickrHelper;
import com.dratano.gallerynext.mediastore.MediaStoreHelper;
import com.dratano.gallerynext.picasa.PicasaHelper;

import java.util.Locale;

/**
 * An enumeration of all supported data sources. Each data source delegates to its
 * {@link ProviderInfo} helper.
 */
public enum DataSourceType implements ProviderInfo {
    /**
     * Declaration order is the order of values(), which DataSourceTypeManager uses to fill its
     * authority map; TYPE_ALL stands for all sources together rather than one provider.
     */
    TYPE_ALL(new AllHelper()),
    TYPE_LOCAL(new MediaStoreHelper()),
    TYPE_PICASA(new PicasaHelper()),
    TYPE_FLICKR(new FlickrHelper()),
    TYPE_FACEBOOK(new FacebookHelper()),
    TYPE_DROPBOX(new DropboxHelper());

    private final ProviderInfo mInfo;
    DataSourceType(ProviderInfo providerInfo) {
        mInfo = providerInfo;
    }

    /**
     * This and the following overrides pass their arguments to mInfo unchanged and return its
     * result.
     */
    @Override
    public boolean isDataSourceRemote() {
        return mInfo.isDataSourceRemote();
    }

    @Override
    public String getAuthority() {
        return mInfo.getAuthority();
    }

    @Override
    public String getDataSourceString(Context context) {
        return mInfo.getDataSourceString(context);
    }

    @Override
    public void signIntoProvider(Context callingContext, String... accounts) {
        mInfo.signIntoProvider(callingContext, accounts);
    }

    @Override
    public boolean isProviderAuthenticated(Context context) {
        return mInfo.isProviderAuthenticated(context);
    }

    @Override
    public void signOutFromProvider(Context callingContext, String... accounts) {
        mInfo.signOutFromProvider(callingContext, accounts);
    }

    @Override
    public Class getSyncServiceClass() {
        return mInfo.getSyncServiceClass();
    }

    @Override
    public int getLogo() {
        return mInfo.getLogo();
    }

    @Override
    public BaseLoader getLoader(Context context) {
        return mInfo.getLoader(context);
    }

    @Override
    public boolean supportsDelete() {
        return mInfo.supportsDelete();
    }

    @Override
    public boolean deleteRemoteMedia(Context context, SQLiteDatabase db, String normalizedId) {
        return mInfo.deleteRemoteMedia(context, db, normalizedId);
    }

    public boolean isProvider() {
        return this != TYPE_ALL;
    }

    public String getAlbumTableName() {
        return toString().toLowerCase(Locale.US) + "_albums";
    }
}
