// Stand-in for com.googlecode.flickrjandroid.RequestContext of flickrj-android.
package com.googlecode.flickrjandroid;

import com.googlecode.flickrjandroid.oauth.OAuth;

/**
 * Per-thread state of requests: the OAuth token that signs calls made on this thread.
 */
public class RequestContext {
    private static final ThreadLocal<RequestContext> sContexts = new ThreadLocal<RequestContext>() {
        @Override
        protected RequestContext initialValue() {
            return new RequestContext();
        }
    };

    private OAuth mOAuth;

    public static RequestContext getRequestContext() {
        return sContexts.get();
    }

    public OAuth getOAuth() {
        return mOAuth;
    }

    public void setOAuth(OAuth oAuth) {
        mOAuth = oAuth;
    }
}
