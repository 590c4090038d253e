package com.dratano.gallerynext.picasa;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.dratano.gallerynext.common.BaseLoader;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.koushikdutta.async.http.AsyncHttpRequest;

/**
 * Picasa loader. Requests to the feed host carry the account's Google auth token, and video urls,
 * which expire, are fetched again from the photo's feed.
 */
public class PicasaLoader extends BaseLoader {
    private static final String TAG = PicasaLoader.class.getSimpleName();

    private final Context ctx;

    public PicasaLoader(Context ctx) {
        super(ctx);
        this.ctx = ctx;
    }

    @Override
    public String getAuthority() {
        return PicasaHelper.AUTHORITY;
    }

    /**
     * Adds "Authorization: GoogleLogin auth=<token>" for urls on the feed host, using the token of
     * the account the url was synced for. The token is never sent to other hosts.
     */
    @Override
    public AsyncHttpRequest signRequest(String contentUrl) throws Exception {
        AsyncHttpRequest request = super.signRequest(contentUrl);
        String feedHost = Uri.parse(PicasaSyncService.getFeedBaseUrl()).getAuthority();
        if (!TextUtils.equals(feedHost, Uri.parse(contentUrl).getAuthority())) {
            return request;
        }
        String accountName = null;
        Cursor c = database.rawQuery("SELECT a.name FROM images i JOIN accounts a"
                + " ON i.account_id=a.account_id WHERE i.content_url=? AND i.authority=? LIMIT 1",
                new String[]{contentUrl, getAuthority()});
        if (c != null) {
            if (c.moveToFirst()) {
                accountName = c.getString(0);
            }
            c.close();
        }
        if (accountName != null) {
            String token = PicasaConfiguration.getAuthTokenForAccount(ctx, accountName);
            if (token != null) {
                request.setHeader("Authorization", "GoogleLogin auth=" + token);
            }
        }
        return request;
    }

    /**
     * For a full-size video, asks the photo's feed for its current url and returns the largest
     * video/mpeg4 content. Thumbnails, and any failure, keep acquiredWebUrl.
     */
    @Override
    public String getCheckedWebUrlForVideo(Uri uri, String acquiredWebUrl, Cursor cursor)
            throws Exception {
        if (TextUtils.equals(uri.getQueryParameter("thumbnail"), "1")) {
            return acquiredWebUrl;
        }
        String photoId = uri.getLastPathSegment();
        String albumId = null;
        String accountName = null;
        Cursor c = database.rawQuery("SELECT i.bucket_id, a.name FROM images i JOIN accounts a"
                + " ON i.account_id=a.account_id WHERE i._id=? AND i.authority=? LIMIT 1",
                new String[]{photoId, getAuthority()});
        if (c != null) {
            if (c.moveToFirst()) {
                albumId = c.getString(0);
                accountName = c.getString(1);
            }
            c.close();
        }
        if (albumId == null || accountName == null) {
            return acquiredWebUrl;
        }

        // The photo's own feed carries the photo's media$group at feed level.
        String url = PicasaSyncService.getFeedBaseUrl() + "user/"
                + Uri.encode(PicasaSyncService.canonicalizeUsername(accountName))
                + "/albumid/" + albumId + "/photoid/" + photoId + "?imgmax=d&alt=json";
        try {
            JsonObject object = PicasaSyncService.retrieveObjectUsingIonUtil(ctx, url,
                    accountName);
            if (object == null || object.getAsJsonObject("feed") == null) {
                return acquiredWebUrl;
            }
            JsonArray mediaContent = object.getAsJsonObject("feed")
                    .getAsJsonObject("media$group").getAsJsonArray("media$content");
            String videoUrl = null;
            int width = 0;
            int height = 0;
            // The same pick as the sync: the largest video/mpeg4 content.
            for (int i = 0; i < mediaContent.size(); i++) {
                JsonObject content = mediaContent.get(i).getAsJsonObject();
                if (!"video".equals(content.get("medium").getAsString())
                        || !"video/mpeg4".equals(content.get("type").getAsString())) {
                    continue;
                }
                int w = content.get("width").getAsInt();
                int h = content.get("height").getAsInt();
                if (videoUrl == null || (w > width && h > height)) {
                    videoUrl = content.get("url").getAsString();
                    width = w;
                    height = h;
                }
            }
            return videoUrl != null ? videoUrl : acquiredWebUrl;
        } catch (Exception e) {
            Log.e(TAG, "Exception in refreshing the video url of " + photoId, e);
            return acquiredWebUrl;
        }
    }

    /**
     * Full-size videos go through getCheckedWebUrlForVideo; everything else uses the base loader.
     */
    @Override
    public String getBestImage(Uri uri, Cursor c) throws Exception {
        String url = super.getBestImage(uri, c);
        if ("video".equals(uri.getQueryParameter("type"))) {
            return getCheckedWebUrlForVideo(uri, url, c);
        }
        return url;
    }
}
