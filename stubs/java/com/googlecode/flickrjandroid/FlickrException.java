// Stand-in for com.googlecode.flickrjandroid.FlickrException of flickrj-android.
package com.googlecode.flickrjandroid;

/**
 * A Flickr reply with "stat":"fail", carrying its error code and message.
 */
public class FlickrException extends Exception {
    private final String mErrorCode;
    private final String mErrorMessage;

    public FlickrException(String errorCode, String errorMessage) {
        super(errorCode + ": " + errorMessage);
        mErrorCode = errorCode;
        mErrorMessage = errorMessage;
    }

    public String getErrorCode() {
        return mErrorCode;
    }

    public String getErrorMessage() {
        return mErrorMessage;
    }
}
