// Stand-in for com.googlecode.flickrjandroid.people.User of flickrj-android.
package com.googlecode.flickrjandroid.people;

/**
 * A Flickr member: the NSID and the screen name.
 */
public class User {
    private String mId;
    private String mUsername;

    public String getId() {
        return mId;
    }

    public void setId(String id) {
        mId = id;
    }

    public String getUsername() {
        return mUsername;
    }

    public void setUsername(String username) {
        mUsername = username;
    }
}
