// Stand-in for com.googlecode.flickrjandroid.photosets.Photosets of flickrj-android.
package com.googlecode.flickrjandroid.photosets;

import java.util.ArrayList;
import java.util.Collection;

/**
 * One page of photosets.
 */
public class Photosets {
    private final Collection<Photoset> mPhotosets = new ArrayList<>();

    public Collection<Photoset> getPhotosets() {
        return mPhotosets;
    }
}
