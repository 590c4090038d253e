/*
 * Resolves Facebook media URLs for BaseLoader. Photos use the base behaviour, while videos are
 * looked up on the Graph API with the stored access token to get a playable source or a preview
 * picture.
 */
package com.dratano.gallerynext.facebook;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.dratano.gallerynext.common.BaseLoader;
import com.google.gson.JsonObject;

public class FacebookLoader extends BaseLoader {
    private static final String TAG = FacebookSyncService.class.getSimpleName();

    private final Context ctx;

    public FacebookLoader(Context ctx) {
        super(ctx);
        this.ctx = ctx;
    }

    @Override
    public String getAuthority() {
        return "com.dratano.gallerynext.facebook.contentprovider";
    }

    /**
     * Returns null when no token is stored. Otherwise it fetches the Graph object and returns its
     * picture field when the URI carries thumbnail=1, and its source field in every other case.
     * For example, a URI with thumbnail=1 yields the preview image, and one with no thumbnail
     * parameter yields the video source.
     */
    @Override
    public String getCheckedWebUrlForVideo(Uri ionUri, String webUrl, Cursor c) throws Exception {
        // hit the network here, grab best image
        boolean needsThumbnail = TextUtils.equals(ionUri.getQueryParameter("thumbnail"), "1");
        String accessToken = ctx.getSharedPreferences("facebook_service_pref",
                Activity.MODE_MULTI_PROCESS)
                .getString("facebook_access_token", null);
        if (accessToken == null) {
            Log.e(TAG, "the access token is null, not right, something really bad happens ..");
            return null;
        }

        // The last path segment is the Graph object id, so a URI ending in "/123" requests
        // <Graph address>123.
        String id = ionUri.getLastPathSegment();
        String videoUrl = FacebookSyncService.getGraphUrl() + id + "?access_token="
                + accessToken;

        JsonObject jsonObject = FacebookSyncService.retrieveObjectUsingIonUtil(ctx, videoUrl);
        String newUrl = jsonObject.get("source").getAsString();
        String newThumbnail = jsonObject.get("picture").getAsString();
        if (!needsThumbnail) {
            newThumbnail = newUrl;
        }

        return newThumbnail;
    }

    @Override
    public String getBestImage(Uri uri, Cursor c) throws Exception {
        // Only a URI with type=video takes the Graph lookup; any other or missing type falls back
        // to BaseLoader.
        boolean isVideo = "video".equals(uri.getQueryParameter("type"));

        if (isVideo) {
            return getCheckedWebUrlForVideo(uri, null, c);
        } else {
            return super.getBestImage(uri, c);
        }
    }
}
