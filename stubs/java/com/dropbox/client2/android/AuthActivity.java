// Stand-in for com.dropbox.client2.android.AuthActivity of the Dropbox Android SDK (API v1). It
// plays the sign-in service: instead of showing Dropbox's page it walks the OAuth 1.0 steps
// against the servers the session names (request token, the user's approval, access token) and
// finishes, which hands control back to the activity that started it.
package com.dropbox.client2.android;

import android.app.Activity;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import com.dropbox.client2.RESTUtility;
import com.dropbox.client2.exception.DropboxException;
import com.dropbox.client2.session.AccessTokenPair;
import com.dropbox.client2.session.AppKeyPair;
import com.dropbox.client2.session.Session;

/**
 * Obtains an access token pair for the app key pair in the intent and keeps it for
 * {@link AndroidAuthSession#finishAuthentication()}.
 */
public class AuthActivity extends Activity {
    private static final String TAG = "AuthActivity";

    static final String EXTRA_CONSUMER_KEY = "CONSUMER_KEY";
    static final String EXTRA_CONSUMER_SECRET = "CONSUMER_SECRET";
    static final String EXTRA_ACCESS_TYPE = "ACCESS_TYPE";

    /**
     * The token pair of the last successful run, null until one succeeds.
     */
    static volatile AccessTokenPair sResult;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppKeyPair appKeys = new AppKeyPair(getIntent().getStringExtra(EXTRA_CONSUMER_KEY),
                getIntent().getStringExtra(EXTRA_CONSUMER_SECRET));
        final AndroidAuthSession session = new AndroidAuthSession(appKeys,
                Session.AccessType.valueOf(getIntent().getStringExtra(EXTRA_ACCESS_TYPE)));

        new AsyncTask<Void, Void, AccessTokenPair>() {
            @Override
            protected AccessTokenPair doInBackground(Void... voids) {
                try {
                    AccessTokenPair requestToken = parseTokens(RESTUtility.execute("POST",
                            session.getAPIServer(), "/oauth/request_token", 1, null, session));
                    // The user's approval on the web server, as the browser would ask for it.
                    RESTUtility.execute("GET", session.getWebServer(), "/oauth/authorize", 1,
                            new String[] { "oauth_token", requestToken.key }, null);
                    session.setAccessTokenPair(requestToken);
                    return parseTokens(RESTUtility.execute("POST", session.getAPIServer(),
                            "/oauth/access_token", 1, null, session));
                } catch (DropboxException e) {
                    Log.w(TAG, "Dropbox authentication failed", e);
                    return null;
                }
            }

            @Override
            protected void onPostExecute(AccessTokenPair tokens) {
                sResult = tokens;
                finish();
            }
        }.execute();
    }

    /**
     * Reads "oauth_token=..&oauth_token_secret=.." replies.
     */
    private static AccessTokenPair parseTokens(String reply) throws DropboxException {
        Uri uri = Uri.parse("?" + reply);
        String key = uri.getQueryParameter("oauth_token");
        String secret = uri.getQueryParameter("oauth_token_secret");
        if (key == null || secret == null) {
            throw new DropboxException("No token in reply: " + reply);
        }
        return new AccessTokenPair(key, secret);
    }
}
