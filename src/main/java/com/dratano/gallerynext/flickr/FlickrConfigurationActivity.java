package com.dratano.gallerynext.flickr;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import com.dratano.gallerynext.util.GalleryUtils;
import com.googlecode.flickrjandroid.Flickr;
import com.googlecode.flickrjandroid.FlickrException;
import com.googlecode.flickrjandroid.auth.Permission;
import com.googlecode.flickrjandroid.oauth.OAuth;
import com.googlecode.flickrjandroid.oauth.OAuthToken;
import com.googlecode.flickrjandroid.people.User;

import java.io.IOException;
import java.net.URL;

/**
 * Links a Flickr account with OAuth. Started plainly, it gets a request token, opens Flickr's
 * authorisation page in the browser and finishes. Flickr then sends the browser to
 * {@link #CALLBACK_URL}, which starts this activity again; that run trades the token for an
 * access token, stores it with the user, registers the account, starts the sync and finishes.
 */
public class FlickrConfigurationActivity extends Activity {
    private static final String TAG = FlickrConfigurationActivity.class.getSimpleName();

    /**
     * The manifest routes VIEW intents for this URL to this activity.
     */
    static final String CALLBACK_URL = "gallerynext-flickr://oauth";

    private static final String PREFS_NAME = "flickr_prefs";
    private static final String KEY_TOKEN = "flickr_oauth_token";
    private static final String KEY_TOKEN_SECRET = "flickr_oauth_token_secret";
    private static final String KEY_USER_ID = "flickr_user_id";
    private static final String KEY_USERNAME = "flickr_username";
    // The request token waits here while the user is in the browser.
    private static final String KEY_REQUEST_TOKEN = "flickr_request_token";
    private static final String KEY_REQUEST_TOKEN_SECRET = "flickr_request_token_secret";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Uri data = getIntent().getData();
        if (data != null && data.toString().startsWith(CALLBACK_URL)) {
            SharedPreferences prefs = getPreferences(this);
            String token = data.getQueryParameter("oauth_token");
            String verifier = data.getQueryParameter("oauth_verifier");
            // Only a callback for the request token this app asked for goes on.
            if (token != null && verifier != null
                    && token.equals(prefs.getString(KEY_REQUEST_TOKEN, null))) {
                new AccessTokenTask(this).execute(token,
                        prefs.getString(KEY_REQUEST_TOKEN_SECRET, null), verifier);
            } else {
                Log.w(TAG, "Unexpected callback " + data);
                finish();
            }
        } else {
            new RequestTokenTask(this).execute();
        }
    }

    private static SharedPreferences getPreferences(Context ctx) {
        return ctx.getSharedPreferences(PREFS_NAME, Context.MODE_MULTI_PROCESS);
    }

    /**
     * The stored access token and user, or null when signed out.
     */
    public static OAuth getOAuthToken(Context context) {
        SharedPreferences prefs = getPreferences(context);
        String token = prefs.getString(KEY_TOKEN, null);
        String secret = prefs.getString(KEY_TOKEN_SECRET, null);
        if (token == null || secret == null) {
            return null;
        }

        User user = new User();
        user.setId(prefs.getString(KEY_USER_ID, null));
        user.setUsername(prefs.getString(KEY_USERNAME, null));
        OAuth oAuth = new OAuth();
        oAuth.setToken(new OAuthToken(token, secret));
        oAuth.setUser(user);
        return oAuth;
    }

    public static void clearPrefs(Context context) {
        // commit writes synchronously, so isProviderAuthenticated is false right after.
        getPreferences(context).edit().clear().commit();
    }

    /**
     * Gets a request token and opens the authorisation page, asking for delete permission since
     * FlickrHelper deletes photos.
     */
    private static class RequestTokenTask extends AsyncTask<Void, Void, URL> {
        private final Activity mActivity;

        RequestTokenTask(Activity activity) {
            mActivity = activity;
        }

        @Override
        protected URL doInBackground(Void... voids) {
            Flickr flickr = FlickrHelper.getInstance().getFlickr();
            if (flickr == null) {
                return null;
            }
            try {
                OAuthToken requestToken = flickr.getOAuthInterface().getRequestToken(CALLBACK_URL);
                getPreferences(mActivity).edit()
                        .putString(KEY_REQUEST_TOKEN, requestToken.getOauthToken())
                        .putString(KEY_REQUEST_TOKEN_SECRET, requestToken.getOauthTokenSecret())
                        .commit();
                return flickr.getOAuthInterface().buildAuthenticationUrl(Permission.DELETE,
                        requestToken);
            } catch (IOException | FlickrException e) {
                Log.e(TAG, "Could not get a request token", e);
                return null;
            }
        }

        @Override
        protected void onPostExecute(URL url) {
            if (mActivity.isDestroyed() || mActivity.isFinishing()) {
                return;
            }
            if (url != null) {
                mActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url.toString())));
            }
            // The callback starts a new instance.
            mActivity.finish();
        }
    }

    /**
     * Params: request token, its secret and the verifier. Stores the access token and user and
     * registers the account; then starts the sync.
     */
    private static class AccessTokenTask extends AsyncTask<String, Void, Boolean> {
        private final Activity mActivity;

        AccessTokenTask(Activity activity) {
            mActivity = activity;
        }

        @Override
        protected Boolean doInBackground(String... params) {
            Flickr flickr = FlickrHelper.getInstance().getFlickr();
            if (flickr == null) {
                return false;
            }
            try {
                OAuth oAuth = flickr.getOAuthInterface().getAccessToken(params[0], params[1],
                        params[2]);
                getPreferences(mActivity).edit()
                        .remove(KEY_REQUEST_TOKEN)
                        .remove(KEY_REQUEST_TOKEN_SECRET)
                        .putString(KEY_TOKEN, oAuth.getToken().getOauthToken())
                        .putString(KEY_TOKEN_SECRET, oAuth.getToken().getOauthTokenSecret())
                        .putString(KEY_USER_ID, oAuth.getUser().getId())
                        .putString(KEY_USERNAME, oAuth.getUser().getUsername())
                        .commit();

                // let the system know that we've got a new account
                GalleryUtils.addAccount(mActivity, FlickrHelper.getInstance().getAuthority());
                return true;
            } catch (IOException | FlickrException e) {
                Log.e(TAG, "Could not get an access token", e);
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean linked) {
            if (linked) {
                mActivity.startService(new Intent(mActivity, FlickrSyncService.class));
            }
            mActivity.finish();
        }
    }
}
