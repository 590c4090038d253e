// Stand-in for com.googlecode.flickrjandroid.photos.PhotoList of flickrj-android.
package com.googlecode.flickrjandroid.photos;

import java.util.ArrayList;

/**
 * One page of photos.
 */
public class PhotoList extends ArrayList<Photo> {
}
