// Stand-in for com.googlecode.flickrjandroid.photos.GeoData of flickrj-android.
package com.googlecode.flickrjandroid.photos;

/**
 * Where a photo was taken.
 */
public class GeoData {
    private final float mLatitude;
    private final float mLongitude;

    public GeoData(float latitude, float longitude) {
        mLatitude = latitude;
        mLongitude = longitude;
    }

    public float getLatitude() {
        return mLatitude;
    }

    public float getLongitude() {
        return mLongitude;
    }
}
