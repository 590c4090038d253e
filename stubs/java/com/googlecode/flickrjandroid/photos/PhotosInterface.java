// Stand-in for com.googlecode.flickrjandroid.photos.PhotosInterface of flickrj-android.
package com.googlecode.flickrjandroid.photos;

import android.text.TextUtils;

import com.googlecode.flickrjandroid.FlickrException;
import com.googlecode.flickrjandroid.REST;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The flickr.photos.* methods the app uses.
 */
public class PhotosInterface {
    private final String mApiKey;
    private final String mSharedSecret;
    private final REST mTransport;

    public PhotosInterface(String apiKey, String sharedSecret, REST transport) {
        mApiKey = apiKey;
        mSharedSecret = sharedSecret;
        mTransport = transport;
    }

    /**
     * flickr.photos.delete, sent as a POST.
     */
    public void delete(String photoId) throws IOException, FlickrException, JSONException {
        Map<String, String> params = new HashMap<>();
        params.put("photo_id", photoId);
        mTransport.callMethod("flickr.photos.delete", params, true, mApiKey, mSharedSecret);
    }

    /**
     * flickr.photos.getSizes. Calls are always signed with the thread's token, so sign is only
     * kept for flickrj's signature. Labels without a {@link Size} constant are left out.
     */
    public Collection<Size> getSizes(String photoId, boolean sign)
            throws IOException, FlickrException, JSONException {
        Map<String, String> params = new HashMap<>();
        params.put("photo_id", photoId);
        JSONObject reply = mTransport.callMethod("flickr.photos.getSizes", params, false,
                mApiKey, mSharedSecret);
        List<Size> sizes = new ArrayList<>();
        JSONArray items = reply.getJSONObject("sizes").getJSONArray("size");
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            int label = Size.labelFromName(item.getString("label"));
            if (label != -1) {
                sizes.add(new Size(label, item.optInt("width"), item.optInt("height"),
                        item.getString("source")));
            }
        }
        return sizes;
    }

    /**
     * flickr.photos.getNotInSet: the caller's photos in no set, uploaded at or after
     * minUploadDate when it is not null.
     */
    public PhotoList getNotInSet(int perPage, int page, Date minUploadDate, Set<String> extras)
            throws IOException, FlickrException, JSONException {
        Map<String, String> params = new HashMap<>();
        params.put("per_page", String.valueOf(perPage));
        params.put("page", String.valueOf(page));
        if (minUploadDate != null) {
            params.put("min_upload_date", String.valueOf(minUploadDate.getTime() / 1000));
        }
        if (extras != null && !extras.isEmpty()) {
            params.put("extras", TextUtils.join(",", extras));
        }
        JSONObject reply = mTransport.callMethod("flickr.photos.getNotInSet", params, false,
                mApiKey, mSharedSecret);
        // Only the "photo" array is read, so the page, pages, perpage and total of the reply are
        // dropped, unlike flickrj, whose PhotoList reports them.
        return PhotoUtils.createPhotoList(reply.getJSONObject("photos"));
    }
}
