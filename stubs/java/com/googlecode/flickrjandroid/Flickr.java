// Stand-in for com.googlecode.flickrjandroid.Flickr of flickrj-android.
package com.googlecode.flickrjandroid;

import com.googlecode.flickrjandroid.oauth.OAuthInterface;
import com.googlecode.flickrjandroid.photos.PhotosInterface;
import com.googlecode.flickrjandroid.photosets.PhotosetsInterface;

import javax.xml.parsers.ParserConfigurationException;

/**
 * Entry point that hands out the API interfaces for one app key pair and transport.
 */
public class Flickr {
    private final String mApiKey;
    private final String mSharedSecret;
    private final REST mTransport;

    /**
     * Declares ParserConfigurationException as flickrj does; replies here are JSON, so it is never
     * thrown.
     */
    public Flickr(String apiKey, String sharedSecret, REST transport)
            throws ParserConfigurationException {
        mApiKey = apiKey;
        mSharedSecret = sharedSecret;
        mTransport = transport;
    }

    public OAuthInterface getOAuthInterface() {
        return new OAuthInterface(mApiKey, mSharedSecret, mTransport);
    }

    public PhotosInterface getPhotosInterface() {
        return new PhotosInterface(mApiKey, mSharedSecret, mTransport);
    }

    public PhotosetsInterface getPhotosetsInterface() {
        return new PhotosetsInterface(mApiKey, mSharedSecret, mTransport);
    }
}
