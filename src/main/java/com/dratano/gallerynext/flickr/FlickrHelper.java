/*
 * Describes Flickr as a remote gallery source for the shared ProviderInfo contract and builds
 * Flickr clients for it. Sign-in and the stored OAuth credentials come from
 * FlickrConfigurationActivity. getFlickrAuthed attaches those credentials to the request context
 * so that calls made in it are signed. Unlike the Facebook source, this one supports deletion: it
 * maps a local image row to a Flickr photo id and deletes that photo remotely. Sign-out removes
 * the account, the album rows and the stored credentials on a background thread.
 */
package com.dratano.gallerynext.flickr;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.dratano.gallerynext.R;
import com.dratano.gallerynext.app.GalleryActivity;
import com.dratano.gallerynext.common.BaseLoader;
import com.dratano.gallerynext.common.ProviderInfo;
import com.dratano.gallerynext.data.DataSourceType;
import com.dratano.gallerynext.data.ProviderDatabase;
import com.dratano.gallerynext.util.GalleryUtils;
import com.googlecode.flickrjandroid.Flickr;
import com.googlecode.flickrjandroid.FlickrException;
import com.googlecode.flickrjandroid.REST;
import com.googlecode.flickrjandroid.RequestContext;
import com.googlecode.flickrjandroid.oauth.OAuth;
import com.googlecode.flickrjandroid.oauth.OAuthToken;
import com.googlecode.flickrjandroid.photos.PhotosInterface;

import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;

import org.json.JSONException;

public final class FlickrHelper implements ProviderInfo {

    /**
     * Created on the first getInstance call and reused afterwards; FlickrLoader and
     * deleteRemoteMedia both go through it.
     */
    private static FlickrHelper instance = null;

    @Override
    public Class getSyncServiceClass() {
        return FlickrSyncService.class;
    }

    @Override
    public int getLogo() {
        return R.drawable.flickr_logo;
    }

    @Override
    public BaseLoader getLoader(Context ctx) {
        return new FlickrLoader(ctx);
    }

    @Override
    public boolean isDataSourceRemote() {
        return true;
    }

    @Override
    public boolean deleteRemoteMedia(Context ctx, SQLiteDatabase database, String id) {
        // Fetch Flickr id of image to be deleted
        Cursor c = database.query("images", new String[] { "bucket_id" },
                "_id=?", new String[] { id }, null, null, null);
        if (c != null) {
            // An id without a row has nothing to delete.
            if (!c.moveToFirst()) {
                c.close();
                return false;
            }
            String bucket = c.getString(0);
            // Removes the first occurrence of the bucket id from the row id to get the Flickr
            // photo id. For example, row id "9876543" with bucket "98" gives "76543".
            String photoId = id.replaceFirst(bucket, "");
            // Only a completed remote delete returns true. An IO, Flickr or JSON error is printed
            // and falls through to false, and the finally block closes the cursor on every path
            // out of the try.
            try {
                OAuth oauth = FlickrConfigurationActivity.getOAuthToken(ctx);
                OAuthToken token = oauth.getToken();

                Flickr flickr = FlickrHelper.getInstance().getFlickrAuthed(token.getOauthToken(),
                        token.getOauthTokenSecret());
                PhotosInterface photosInterface = flickr.getPhotosInterface();
                photosInterface.delete(photoId);
                return true;
            } catch (IOException e) {
                e.printStackTrace();
            } catch (FlickrException e) {
                e.printStackTrace();
            } catch (JSONException e) {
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
     * Creates the single helper on the first call and returns the same object after that.
     */
    public static FlickrHelper getInstance() {
        if (instance == null) {
            instance = new FlickrHelper();
        }
        return instance;
    }

    /**
     * Builds a new unauthenticated client on every call, backed by the REST transport. Returns
     * null if the XML parser configuration fails.
     */
    public Flickr getFlickr() {
        try {
            return new Flickr("YOUR_FLICKR_API_KEY", "YOUR_FLICKR_API_SECRET", new REST());
        } catch (ParserConfigurationException e) {
            return null;
        }
    }

    /**
     * Puts an OAuth object holding the given token and secret on the RequestContext from
     * getRequestContext, not on the Flickr object, so the credentials apply to requests made in
     * that context. Returns null whenever getFlickr does.
     */
    public Flickr getFlickrAuthed(String token, String secret) {
        Flickr flickr = getFlickr();
        RequestContext requestContext = RequestContext.getRequestContext();
        OAuth auth = new OAuth();
        auth.setToken(new OAuthToken(token, secret));
        requestContext.setOAuth(auth);

        return flickr;
    }

    @Override
    public String getAuthority() {
        return "com.dratano.gallerynext.flickr.contentprovider";
    }

    @Override
    public String getDataSourceString(Context ctx) {
        return ctx.getString(R.string.data_source_flickr);
    }

    @Override
    public void signIntoProvider(Context ctx, String... accountNames) {
        Intent flickrConfiguration = new Intent(ctx, FlickrConfigurationActivity.class);
        ctx.startActivity(flickrConfiguration);
    }

    /**
     * True only when stored OAuth data exists and both its token and its token secret are
     * non-null; with no stored data the result stays false.
     */
    @Override
    public boolean isProviderAuthenticated(Context ctx) {
        boolean result = false;
        OAuth oauth = FlickrConfigurationActivity.getOAuthToken(ctx);
        if (oauth != null) {
            OAuthToken authToken = oauth.getToken();
            if (authToken.getOauthToken() != null && authToken.getOauthTokenSecret() != null) {
                result = true;
            } else {
                result = false;
            }
        }
        return result;
    }

    /**
     * Follows the same steps as the Facebook sign-out on a new thread. It removes the sync
     * account, deletes every row of the Flickr album table and clears the stored credentials. It
     * then refreshes the drawer on the UI thread, but only if the context is a GalleryActivity.
     */
    @Override
    public void signOutFromProvider(final Context ctx, String... accountNames) {
        Thread thread = new Thread() {
            @Override
            public void run() {
                ProviderDatabase providerDatabase = ProviderDatabase.getInstance(ctx);
                SQLiteDatabase db = providerDatabase.getWritableDatabase();
                assert(db != null);
                GalleryUtils.deleteAccount(ctx, FlickrHelper.this.getAuthority());
                // Delete the albums of this account
                db.delete(DataSourceType.TYPE_FLICKR.getAlbumTableName(), null, null);

                FlickrConfigurationActivity.clearPrefs(ctx);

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
