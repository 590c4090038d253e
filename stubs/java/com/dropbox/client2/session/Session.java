// Stand-in for com.dropbox.client2.session.Session of the Dropbox Android SDK (API v1).
package com.dropbox.client2.session;

import org.apache.http.client.methods.HttpGet;

/**
 * Holds the keys of a Dropbox link and the servers requests go to.
 */
public interface Session {

    /**
     * The root a session reaches. toString gives the root's name as used in request paths.
     */
    enum AccessType {
        DROPBOX("dropbox"),
        APP_FOLDER("sandbox");

        private final String mRoot;

        AccessType(String root) {
            mRoot = root;
        }

        @Override
        public String toString() {
            return mRoot;
        }
    }

    AppKeyPair getAppKeyPair();

    AccessTokenPair getAccessTokenPair();

    AccessType getAccessType();

    /**
     * True once an access token pair is set.
     */
    boolean isLinked();

    /**
     * Adds one OAuth "Authorization" header for the app key pair and the current token pair.
     */
    void sign(HttpGet request);

    /**
     * Base URLs (scheme, host and port) of the API, content and web servers.
     */
    String getAPIServer();

    String getContentServer();

    String getWebServer();
}
