// Stand-in for com.googlecode.flickrjandroid.photosets.PhotosetsInterface of flickrj-android.
package com.googlecode.flickrjandroid.photosets;

import android.text.TextUtils;

import com.googlecode.flickrjandroid.FlickrException;
import com.googlecode.flickrjandroid.REST;
import com.googlecode.flickrjandroid.photos.PhotoUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * The flickr.photosets.* methods the app uses.
 */
public class PhotosetsInterface {
    private final String mApiKey;
    private final String mSharedSecret;
    private final REST mTransport;

    public PhotosetsInterface(String apiKey, String sharedSecret, REST transport) {
        mApiKey = apiKey;
        mSharedSecret = sharedSecret;
        mTransport = transport;
    }

    /**
     * flickr.photosets.getList: one page of a user's sets, with title and date_update.
     */
    public Photosets getList(String userId, int perPage, int page)
            throws IOException, FlickrException, JSONException {
        Map<String, String> params = new HashMap<>();
        params.put("user_id", userId);
        params.put("per_page", String.valueOf(perPage));
        params.put("page", String.valueOf(page));
        JSONObject reply = mTransport.callMethod("flickr.photosets.getList", params, false,
                mApiKey, mSharedSecret);

        Photosets photosets = new Photosets();
        JSONArray items = reply.getJSONObject("photosets").optJSONArray("photoset");
        for (int i = 0; items != null && i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            Photoset photoset = new Photoset();
            photoset.setId(item.getString("id"));
            photoset.setTitle(item.getJSONObject("title").optString("_content"));
            // date_update is in seconds
            photoset.setLastUpdate(new Date(item.getLong("date_update") * 1000));
            photosets.getPhotosets().add(photoset);
        }
        return photosets;
    }

    /**
     * flickr.photosets.getPhotos: one page of a set's photos with the given extras.
     */
    public Photoset getPhotos(String photosetId, Set<String> extras, int privacyFilter,
            int perPage, int page) throws IOException, FlickrException, JSONException {
        Map<String, String> params = new HashMap<>();
        params.put("photoset_id", photosetId);
        params.put("per_page", String.valueOf(perPage));
        params.put("page", String.valueOf(page));
        // 0 means no filter
        if (privacyFilter > 0) {
            params.put("privacy_filter", String.valueOf(privacyFilter));
        }
        if (extras != null && !extras.isEmpty()) {
            params.put("extras", TextUtils.join(",", extras));
        }
        JSONObject reply = mTransport.callMethod("flickr.photosets.getPhotos", params, false,
                mApiKey, mSharedSecret);

        JSONObject json = reply.getJSONObject("photoset");
        Photoset photoset = new Photoset();
        photoset.setId(json.getString("id"));
        photoset.setTitle(json.optString("title"));
        // As with getNotInSet, the paging figures of the reply are not kept in the PhotoList,
        // unlike flickrj.
        photoset.setPhotoList(PhotoUtils.createPhotoList(json));
        return photoset;
    }
}
