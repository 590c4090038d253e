// Stand-in for com.googlecode.flickrjandroid.photos.PhotoUtils of flickrj-android: reads photos
// from JSON replies.
package com.googlecode.flickrjandroid.photos;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Builds {@link Photo}s from the "photo" objects of photo lists.
 */
public final class PhotoUtils {
    /** url_* extra suffixes and the size labels they stand for. */
    private static final String[] URL_SUFFIXES = { "sq", "t", "s", "q", "m", "l", "o" };
    private static final int[] URL_LABELS = { Size.SQUARE, Size.THUMB, Size.SMALL,
            Size.LARGE_SQUARE, Size.MEDIUM, Size.LARGE, Size.ORIGINAL };

    private PhotoUtils() {
    }

    /**
     * Reads the "photo" array of a list object such as the "photos" or "photoset" of a reply.
     */
    public static PhotoList createPhotoList(JSONObject list) throws JSONException {
        PhotoList photos = new PhotoList();
        JSONArray items = list.optJSONArray("photo");
        for (int i = 0; items != null && i < items.length(); i++) {
            photos.add(createPhoto(items.getJSONObject(i)));
        }
        return photos;
    }

    public static Photo createPhoto(JSONObject json) throws JSONException {
        Photo photo = new Photo();
        photo.setId(json.getString("id"));
        photo.setTitle(json.optString("title"));
        photo.setMedia(json.optString("media", "photo"));
        photo.setRotation(json.optInt("rotation"));

        // "yyyy-MM-dd HH:mm:ss" in the photo's local time, as Flickr gives it
        String taken = json.optString("datetaken", null);
        if (taken != null) {
            try {
                photo.setDateTaken(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
                        .parse(taken));
            } catch (ParseException e) {
                photo.setDateTaken(null);
            }
        }
        if (json.has("lastupdate")) {
            photo.setLastUpdate(new Date(json.getLong("lastupdate") * 1000));
        }

        // Flickr gives 0/0 for photos without a location.
        double latitude = json.optDouble("latitude", 0);
        double longitude = json.optDouble("longitude", 0);
        if (latitude != 0 || longitude != 0) {
            photo.setGeoData(new GeoData((float) latitude, (float) longitude));
        }

        List<Size> sizes = new ArrayList<>();
        for (int i = 0; i < URL_SUFFIXES.length; i++) {
            String url = json.optString("url_" + URL_SUFFIXES[i], null);
            if (url != null) {
                sizes.add(new Size(URL_LABELS[i], json.optInt("width_" + URL_SUFFIXES[i]),
                        json.optInt("height_" + URL_SUFFIXES[i]), url));
            }
        }
        photo.setSizes(sizes);
        return photo;
    }
}
