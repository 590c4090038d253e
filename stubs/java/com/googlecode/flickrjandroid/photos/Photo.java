// Stand-in for com.googlecode.flickrjandroid.photos.Photo of flickrj-android.
package com.googlecode.flickrjandroid.photos;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;

/**
 * A photo or video as a photo list describes it.
 */
public class Photo {
    private String mId;
    private String mTitle;
    private String mMedia = "photo";
    private Date mDateTaken;
    private Date mLastUpdate;
    private int mRotation;
    private GeoData mGeoData;
    private Collection<Size> mSizes = new ArrayList<>();

    public String getId() {
        return mId;
    }

    public void setId(String id) {
        mId = id;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    /**
     * "photo" or "video".
     */
    public String getMedia() {
        return mMedia;
    }

    public void setMedia(String media) {
        mMedia = media;
    }

    public Date getDateTaken() {
        return mDateTaken;
    }

    public void setDateTaken(Date dateTaken) {
        mDateTaken = dateTaken;
    }

    public Date getLastUpdate() {
        return mLastUpdate;
    }

    public void setLastUpdate(Date lastUpdate) {
        mLastUpdate = lastUpdate;
    }

    public int getRotation() {
        return mRotation;
    }

    public void setRotation(int rotation) {
        mRotation = rotation;
    }

    public boolean hasGeoData() {
        return mGeoData != null;
    }

    public GeoData getGeoData() {
        return mGeoData;
    }

    public void setGeoData(GeoData geoData) {
        mGeoData = geoData;
    }

    /**
     * The sizes listed with the photo (url_* extras), or those set from flickr.photos.getSizes.
     */
    public Collection<Size> getSizes() {
        return mSizes;
    }

    public void setSizes(Collection<Size> sizes) {
        mSizes = new ArrayList<>(sizes);
    }
}
