// Stand-in for com.googlecode.flickrjandroid.auth.Permission of flickrj-android.
package com.googlecode.flickrjandroid.auth;

/**
 * Access levels an app asks for; toString gives the "perms" value of the authorisation page.
 */
public enum Permission {
    READ,
    WRITE,
    DELETE;

    @Override
    public String toString() {
        return name().toLowerCase();
    }
}
