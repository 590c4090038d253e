// Stand-in for com.dropbox.client2.session.AccessTokenPair of the Dropbox Android SDK (API v1).
package com.dropbox.client2.session;

/**
 * An OAuth token and its secret, as handed out by the token endpoints.
 */
public final class AccessTokenPair {
    public final String key;
    public final String secret;

    public AccessTokenPair(String key, String secret) {
        this.key = key;
        this.secret = secret;
    }
}
