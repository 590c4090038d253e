// Stand-in for com.googlecode.flickrjandroid.oauth.OAuthToken of flickrj-android.
package com.googlecode.flickrjandroid.oauth;

/**
 * An OAuth token and its secret.
 */
public class OAuthToken {
    private final String mOauthToken;
    private final String mOauthTokenSecret;

    public OAuthToken(String oauthToken, String oauthTokenSecret) {
        mOauthToken = oauthToken;
        mOauthTokenSecret = oauthTokenSecret;
    }

    public String getOauthToken() {
        return mOauthToken;
    }

    public String getOauthTokenSecret() {
        return mOauthTokenSecret;
    }
}
