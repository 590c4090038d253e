/*
 * Supplies the Dropbox entry of the gallery's ProviderInfo contract and the helpers the other
 * Dropbox classes share: the preferences file holding the token pair and the sync-folder set, and
 * getApi, which builds a client from the app keys and any stored tokens. Sign-in opens
 * DropboxConfiguration. Sign-out runs on a new thread that removes the account, empties the
 * Dropbox album table, clears the preferences and then refreshes the gallery drawer on the UI
 * thread. Remote delete finds an image's content_url and deletes the matching Dropbox path.
 */
package com.dratano.gallerynext.dropbox;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.dratano.gallerynext.R;
import com.dratano.gallerynext.app.GalleryActivity;
import com.dratano.gallerynext.common.BaseLoader;
import com.dratano.gallerynext.common.ProviderInfo;
import com.dratano.gallerynext.data.DataSourceType;
import com.dratano.gallerynext.data.ProviderDatabase;
import com.dratano.gallerynext.util.GalleryUtils;
import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.android.AndroidAuthSession;
import com.dropbox.client2.exception.DropboxException;
import com.dropbox.client2.session.AccessTokenPair;
import com.dropbox.client2.session.AppKeyPair;
import com.dropbox.client2.session.Session;

import java.util.ArrayList;
import java.util.Set;

public class DropboxHelper implements ProviderInfo {
    /**
     * Lower-case names: DropboxConfiguration lower-cases folder names before matching them, and
     * DropboxSyncService syncs these when no folder set was ever saved.
     */
    static final ArrayList<String> sDefaultFolders = new ArrayList<String>() {{
        add("photos");
        add("camera uploads");
        add("public");
    }};
    final static private String APP_KEY = "YOUR_DROPBOX_APP_KEY";
    final static private String APP_SECRET = "YOUR_DROPBOX_APP_SECRET";
    /**
     * DropboxLoader.fixupContentUrl fills the %s in stored content URLs from the session's access
     * type.
     */
    final static Session.AccessType ACCESS_TYPE = Session.AccessType.DROPBOX;
    public static final String AUTHORITY = "com.dratano.gallerynext.dropbox.contentprovider";

    @Override
    public String getAuthority() {
        return DropboxHelper.AUTHORITY;
    }

    @Override
    public String getDataSourceString(Context ctx) {
        return ctx.getString(R.string.data_source_dropbox);
    }

    @Override
    public void signIntoProvider(Context ctx, String... args) {
        Intent i = new Intent(ctx, DropboxConfiguration.class);
        ctx.startActivity(i);
    }

    @Override
    public boolean isProviderAuthenticated(Context ctx) {
        // Linked only when stored tokens were set, since getApi makes a new session on each call.
        return DropboxHelper.getApi(ctx).getSession().isLinked();
    }

    @Override
    public void signOutFromProvider(final Context ctx, String... account) {
        // The database and preference work runs off the caller's thread; the drawer refresh is
        // posted back to the UI thread.
        Thread t = new Thread() {
            @Override
            public void run() {
                SQLiteDatabase db = ProviderDatabase.getInstance(ctx).getWritableDatabase();

                assert (db != null);

                GalleryUtils.deleteAccount(ctx, DropboxHelper.this.getAuthority());
                db.delete(DataSourceType.TYPE_DROPBOX.getAlbumTableName(), null, null);
                DropboxConfiguration.clearPrefs(ctx);

                // Only a GalleryActivity caller gets its drawer refreshed; for other contexts the
                // data is just cleared.
                if (ctx instanceof GalleryActivity) {
                    final GalleryActivity galleryActivity = ((GalleryActivity) ctx);
                    galleryActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            galleryActivity.updateDrawerForProviders();
                        }
                    });
                }
            }
        };

        t.start();
    }

    @Override
    public Class getSyncServiceClass() {
        return DropboxSyncService.class;
    }

    @Override
    public int getLogo() {
        return R.drawable.dropbox_logo;
    }

    @Override
    public BaseLoader getLoader(Context ctx) {
        return new DropboxLoader(ctx);
    }

    @Override
    public boolean isDataSourceRemote() {
        return true;
    }

    @Override
    public boolean deleteRemoteMedia(Context ctx, SQLiteDatabase database, String id) {
        // Reads the row's content_url, e.g. "/files/%s/photos/a.jpg", and strips the "/files/%s"
        // prefix to get the Dropbox path "/photos/a.jpg".
        Cursor c = database.query("images",
                new String[] { "content_url" }, "_id=?",
                new String[] { id }, null, null, null);
        if (c != null) {
            // An id without a row has nothing to delete.
            if (!c.moveToFirst()) {
                c.close();
                return false;
            }
            String path = c.getString(0).replaceFirst("/files/%s","");
            try {
                DropboxAPI api = DropboxHelper.getApi(ctx);
                api.delete(path);
                // Returns true only when the delete call completed; a DropboxException is logged
                // and the method returns false.
                return true;
            } catch (DropboxException e) {
                e.printStackTrace();
            } finally {
                c.close();
            }
        }
        return false;
    }

    @Override
    public boolean supportsDelete() {
        return true;
    }

    /**
     * Null unless both the key and the secret are non-empty, so a partly cleared preference file
     * gives an unlinked session.
     */
    private static AccessTokenPair getTokens(Context ctx) {
        SharedPreferences pref = getPreferences(ctx);

        String key = pref.getString("dropbox_key", null);
        String secret = pref.getString("dropbox_secret", null);

        if (!TextUtils.isEmpty(key) && !TextUtils.isEmpty(secret)) {
            return new AccessTokenPair(key, secret);
        } else {
            return null;
        }
    }

    static SharedPreferences getPreferences(Context ctx) {
        // Multi-process mode makes the file reload when another process has changed it.
        return ctx.getSharedPreferences("dropbox_prefs", Context.MODE_MULTI_PROCESS);
    }

    static void setSyncFolders(Context ctx, Set<String> folders) {
        // Replaces the whole set; apply writes it asynchronously.
        getPreferences(ctx).edit().putStringSet("dropbox_sync_folders", folders).apply();
    }

    /**
     * Each call builds a new session and client, so tokens stored since the last call are picked
     * up; a caller that keeps a session must refresh it, as DropboxLoader does.
     */
    public static DropboxAPI<AndroidAuthSession> getApi(Context ctx) {
        AppKeyPair appKeys = new AppKeyPair(APP_KEY, APP_SECRET);
        AndroidAuthSession session = new AndroidAuthSession(appKeys, ACCESS_TYPE);

        AccessTokenPair tokens = getTokens(ctx);
        if (tokens != null) {
            session.setAccessTokenPair(tokens);
        }

        return new DropboxAPI<>(session);
    }
};
