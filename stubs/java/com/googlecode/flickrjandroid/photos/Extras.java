// Stand-in for com.googlecode.flickrjandroid.photos.Extras of flickrj-android.
package com.googlecode.flickrjandroid.photos;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Names of the optional fields a photo list can carry ("extras").
 */
public final class Extras {
    /**
     * ALL_EXTRAS below holds only these twelve names, fewer than flickrj-android's, which also
     * lists fields such as license, owner_name and tags.
     */
    public static final String DATE_UPLOAD = "date_upload";
    public static final String DATE_TAKEN = "date_taken";
    public static final String LAST_UPDATE = "last_update";
    public static final String GEO = "geo";
    public static final String MEDIA = "media";
    public static final String URL_SQ = "url_sq";
    public static final String URL_T = "url_t";
    public static final String URL_S = "url_s";
    public static final String URL_Q = "url_q";
    public static final String URL_M = "url_m";
    public static final String URL_L = "url_l";
    public static final String URL_O = "url_o";

    /**
     * Every extra that {@link PhotoUtils} reads.
     */
    public static final Set<String> ALL_EXTRAS = Collections.unmodifiableSet(new HashSet<>(
            Arrays.asList(DATE_UPLOAD, DATE_TAKEN, LAST_UPDATE, GEO, MEDIA, URL_SQ, URL_T, URL_S,
                    URL_Q, URL_M, URL_L, URL_O)));

    private Extras() {
    }
}
