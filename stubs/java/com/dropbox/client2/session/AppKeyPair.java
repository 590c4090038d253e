// Stand-in for com.dropbox.client2.session.AppKeyPair of the Dropbox Android SDK (API v1).
package com.dropbox.client2.session;

/**
 * The app's consumer key and secret.
 */
public final class AppKeyPair {
    public final String key;
    public final String secret;

    public AppKeyPair(String key, String secret) {
        this.key = key;
        this.secret = secret;
    }
}
