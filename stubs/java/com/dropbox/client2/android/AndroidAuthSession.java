// Stand-in for com.dropbox.client2.android.AndroidAuthSession of the Dropbox Android SDK (API v1).
// The servers come from the system property "gallerynext.dropbox.url"; when it is set, the API,
// content and web servers are all that one base URL.
package com.dropbox.client2.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.dropbox.client2.session.AccessTokenPair;
import com.dropbox.client2.session.AppKeyPair;
import com.dropbox.client2.session.Session;

import org.apache.http.client.methods.HttpGet;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * A session that links through {@link AuthActivity} and signs requests with OAuth 1.0 PLAINTEXT.
 */
public class AndroidAuthSession implements Session {
    private static final String SERVER_SETTING = "gallerynext.dropbox.url";

    private final AppKeyPair mAppKeyPair;
    private final AccessType mAccessType;
    private AccessTokenPair mAccessTokenPair;

    public AndroidAuthSession(AppKeyPair appKeyPair, AccessType type) {
        mAppKeyPair = appKeyPair;
        mAccessType = type;
    }

    public void setAccessTokenPair(AccessTokenPair accessTokenPair) {
        mAccessTokenPair = accessTokenPair;
    }

    @Override
    public AccessTokenPair getAccessTokenPair() {
        return mAccessTokenPair;
    }

    @Override
    public AppKeyPair getAppKeyPair() {
        return mAppKeyPair;
    }

    @Override
    public AccessType getAccessType() {
        return mAccessType;
    }

    @Override
    public boolean isLinked() {
        return mAccessTokenPair != null;
    }

    @Override
    public void sign(HttpGet request) {
        StringBuilder header = new StringBuilder("OAuth oauth_version=\"1.0\"");
        header.append(", oauth_signature_method=\"PLAINTEXT\"");
        header.append(", oauth_consumer_key=\"").append(encode(mAppKeyPair.key)).append('"');
        String tokenSecret = "";
        if (mAccessTokenPair != null) {
            header.append(", oauth_token=\"").append(encode(mAccessTokenPair.key)).append('"');
            tokenSecret = mAccessTokenPair.secret;
        }
        header.append(", oauth_signature=\"").append(encode(mAppKeyPair.secret)).append('&')
                .append(encode(tokenSecret)).append('"');
        request.addHeader("Authorization", header.toString());
    }

    @Override
    public String getAPIServer() {
        return System.getProperty(SERVER_SETTING, "https://api.dropbox.com");
    }

    @Override
    public String getContentServer() {
        return System.getProperty(SERVER_SETTING, "https://api-content.dropbox.com");
    }

    @Override
    public String getWebServer() {
        return System.getProperty(SERVER_SETTING, "https://www.dropbox.com");
    }

    /**
     * Opens {@link AuthActivity}, which obtains a token pair for this app. The caller picks it up
     * with {@link #authenticationSuccessful()} and {@link #finishAuthentication()} when it resumes.
     */
    public void startAuthentication(Context context) {
        AuthActivity.sResult = null;
        Intent intent = new Intent(context, AuthActivity.class);
        intent.putExtra(AuthActivity.EXTRA_CONSUMER_KEY, mAppKeyPair.key);
        intent.putExtra(AuthActivity.EXTRA_CONSUMER_SECRET, mAppKeyPair.secret);
        intent.putExtra(AuthActivity.EXTRA_ACCESS_TYPE, mAccessType.name());
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /**
     * True when the last authentication ended with a token pair.
     */
    public boolean authenticationSuccessful() {
        return AuthActivity.sResult != null;
    }

    /**
     * Sets the token pair of the last successful authentication on this session.
     *
     * @throws IllegalStateException when no authentication succeeded
     */
    public void finishAuthentication() throws IllegalStateException {
        AccessTokenPair result = AuthActivity.sResult;
        if (result == null) {
            throw new IllegalStateException("Dropbox authentication did not succeed");
        }
        AuthActivity.sResult = null;
        setAccessTokenPair(result);
    }

    private static String encode(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8").replace("+", "%20").replace("*", "%2A")
                    .replace("%7E", "~");
        } catch (UnsupportedEncodingException e) {
            throw new AssertionError(e);
        }
    }
}
