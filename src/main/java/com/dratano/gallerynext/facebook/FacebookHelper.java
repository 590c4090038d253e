/*
 * Describes Facebook as a remote gallery source for the shared ProviderInfo contract: which sync
 * service, loader, logo and label to use, and how to sign in and out. Sign-in is handed to
 * FacebookConfigurationActivity, and the signed-in test is whether that activity has stored an
 * access token. Deleting remote media is not offered: supportsDelete is false, and
 * deleteRemoteMedia returns false without touching the database.
 */
package com.dratano.gallerynext.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;

import com.dratano.gallerynext.R;
import com.dratano.gallerynext.app.GalleryActivity;
import com.dratano.gallerynext.common.BaseLoader;
import com.dratano.gallerynext.common.ProviderInfo;
import com.dratano.gallerynext.data.DataSourceType;
import com.dratano.gallerynext.data.ProviderDatabase;
import com.dratano.gallerynext.util.GalleryUtils;

public class FacebookHelper implements ProviderInfo {

    @Override
    public Class getSyncServiceClass() {
        return FacebookSyncService.class;
    }


    @Override
    public int getLogo() {
        return R.drawable.facebook_logo;
    }

    @Override
    public BaseLoader getLoader(Context ctx) {
        return new FacebookLoader(ctx);
    }

    @Override
    public boolean isDataSourceRemote() {
        return true;
    }

    @Override
    public boolean deleteRemoteMedia(Context ctx, SQLiteDatabase database, String id) {
        // Delete not yet supported for Facebook source
        return false;
    }

    @Override
    public boolean supportsDelete() {
        return false;
    }

    /**
     * Must equal the authority that FacebookConfigurationActivity registers its account under and
     * that FacebookLoader reports, since sign-out deletes the account by this value.
     */
    @Override
    public String getAuthority() {
        return "com.dratano.gallerynext.facebook.contentprovider";
    }


    @Override
    public String getDataSourceString(Context ctx) {
        return ctx.getString(R.string.data_source_facebook);
    }

    @Override
    public void signIntoProvider(Context ctx, String... accountNames) {
        Intent facebookConfiguration = new Intent(ctx, FacebookConfigurationActivity.class);
        ctx.startActivity(facebookConfiguration);
    }

    /**
     * Reads the same preference file and key that the login callback writes. Any stored token
     * counts as authenticated, and a missing one means signed out.
     */
    @Override
    public boolean isProviderAuthenticated(Context ctx) {
        SharedPreferences sp = ctx.getSharedPreferences("facebook_service_pref",
                Activity.MODE_PRIVATE);
        String token = sp.getString("facebook_access_token", null);
        return token != null;
    }

    /**
     * Runs on a new thread. It removes the sync account, deletes every row of the Facebook album
     * table and clears the stored token and session. Only when the context is a GalleryActivity
     * does it refresh that activity's drawer, posted to the UI thread because views cannot be
     * touched from this worker.
     */
    @Override
    public void signOutFromProvider(final Context ctx, String... accountNames) {
        Thread thread = new Thread() {
            @Override
            public void run() {
                ProviderDatabase providerDatabase = ProviderDatabase.getInstance(ctx);
                SQLiteDatabase db = providerDatabase.getWritableDatabase();
                assert(db != null);

                GalleryUtils.deleteAccount(ctx, FacebookHelper.this.getAuthority());
                // Delete the albums of this account
                db.delete(DataSourceType.TYPE_FACEBOOK.getAlbumTableName(), null, null);

                FacebookConfigurationActivity.clearPrefs(ctx);

                if (ctx instanceof GalleryActivity) {
                    final GalleryActivity galleryActivity = (GalleryActivity) ctx;
                    galleryActivity.runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            galleryActivity.updateDrawerForProviders();
                        }
                    });
                }
            }
        };
        thread.start();
    }
}
