// Stand-in for com.googlecode.flickrjandroid.oauth.OAuth of flickrj-android.
package com.googlecode.flickrjandroid.oauth;

import com.googlecode.flickrjandroid.people.User;

/**
 * A granted access token together with the user it belongs to.
 */
public class OAuth {
    private OAuthToken mToken;
    private User mUser;

    public OAuthToken getToken() {
        return mToken;
    }

    public void setToken(OAuthToken token) {
        mToken = token;
    }

    public User getUser() {
        return mUser;
    }

    public void setUser(User user) {
        mUser = user;
    }
}
