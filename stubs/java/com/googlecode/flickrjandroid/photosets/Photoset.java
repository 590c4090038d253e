// Stand-in for com.googlecode.flickrjandroid.photosets.Photoset of flickrj-android, with the
// set's date_update as getLastUpdate().
package com.googlecode.flickrjandroid.photosets;

import com.googlecode.flickrjandroid.photos.PhotoList;

import java.util.Date;

/**
 * A photoset (album). Sets from getList carry title and last update; a set from getPhotos carries
 * one page of its photos.
 */
public class Photoset {
    private String mId;
    private String mTitle;
    private Date mLastUpdate;
    private PhotoList mPhotoList;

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

    public Date getLastUpdate() {
        return mLastUpdate;
    }

    public void setLastUpdate(Date lastUpdate) {
        mLastUpdate = lastUpdate;
    }

    public PhotoList getPhotoList() {
        return mPhotoList;
    }

    public void setPhotoList(PhotoList photoList) {
        mPhotoList = photoList;
    }
}
