/*
 * Turns a combined-view Ion url, whose last path segment is a normalized_id, into a request for
 * the best stored copy of that item. getContentUrlInternal picks a row with getBestImage and notes
 * its authority. It then hands the url to that provider's loader, which can adjust it or, for
 * Facebook and Picasa videos, pick another url. createContentRequest looks the provider up again
 * so that its loader signs the request, while loadBitmap sends local video thumbnails to Ion's
 * video loader.
 */
package com.dratano.gallerynext.common;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Pair;

import com.dratano.gallerynext.data.DataSourceType;
import com.dratano.gallerynext.data.DataSourceTypeManager;
import com.koushikdutta.async.future.Future;
import com.koushikdutta.async.future.SimpleFuture;
import com.koushikdutta.async.http.AsyncHttpGet;
import com.koushikdutta.async.http.AsyncHttpRequest;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.bitmap.BitmapInfo;

/**
 * Loader for the combined view, where items sharing a normalized_id are resolved
 * to the best representative of the group.
 */
public class DedupeLoader extends BaseLoader {
    /**
     * Columns 0 to 6 keep the base class order, so getBestImage and the reads of columns 5 and 6
     * below index the right fields.
     */
    protected static final String[] PROJECTION = {
            "width",
            "height",
            "local",
            "is_original",
            "content_url",
            "authority",
            "_id",
            "account_id",
            "bucket_id"
    };

    public DedupeLoader(Context context) {
        super(context);
    }

    @Override
    public String getAuthority() {
        return "com.dratano.gallerynext.all";
    }

    /**
     * Returns the chosen row's authority together with its url, so createContentRequest can reach
     * the same provider.
     */
    Pair<String, String> getContentUrlInternal(Uri uri) throws Exception {
        String normalizedId = uri.getLastPathSegment();
        boolean isVideo = "video".equals(uri.getQueryParameter("type"));
        Cursor c = database.query("images", PROJECTION,
                "normalized_id" + "=?", new String[]{ normalizedId },
                null, null, ORDER_BY, null);
        try {
            if (c == null)
                throw new Exception("cannot find record in database");

            String acquiredWebUrl = getBestImage(uri, c);

            // getBestImage leaves the cursor on the row it chose, so this is that row's authority.
            String authority = c.getString(5);
            DataSourceType providerForAuthority = DataSourceTypeManager.getProviderForAuthority(
                    authority);
            // An unknown authority has no loader: the url is kept as is, and createContentRequest
            // sends it as a plain GET.
            if (providerForAuthority == null) {
                return new Pair<String, String>(authority, acquiredWebUrl);
            }

            BaseLoader loader = mContext.getLoaderForType(providerForAuthority);
            if (isVideo && (DataSourceType.TYPE_FACEBOOK == providerForAuthority ||
                                  DataSourceType.TYPE_PICASA == providerForAuthority)) {
                String fullUrl = "ion://" + authority + "/" + c.getString(6) + "?" +
                                         uri.getQuery();
                acquiredWebUrl = loader.getCheckedWebUrlForVideo(Uri.parse(fullUrl),
                        acquiredWebUrl, c);
            }
            return new Pair<String, String>(authority,
                    loader.fixupContentUrl(acquiredWebUrl));
        }
        finally {
            if (c != null)
                c.close();
        }
    }

    @Override
    public String getContentUrl(Uri uri) throws Exception {
        // Only the url is returned; the authority is dropped here.
        return getContentUrlInternal(uri).second;
    }

    @Override
    public AsyncHttpRequest createContentRequest(Uri uri) throws Exception {
        Pair<String, String> authorityUrlPair = getContentUrlInternal(uri);
        // A null provider means an unknown authority, and its url is sent unsigned.
        DataSourceType providerForAuthority = DataSourceTypeManager.getProviderForAuthority(
                authorityUrlPair.first);
        if (providerForAuthority == null)
            return new AsyncHttpGet(authorityUrlPair.second);

        BaseLoader loader = mContext.getLoaderForType(providerForAuthority);

        // The provider's loader builds the request, so any signing it adds applies here.
        return loader.signRequest(authorityUrlPair.second);
    }

    @Override
    public Future<BitmapInfo> loadBitmap(final Context context, final Ion ion, final String key, String uri,
                                         final int resizeWidth, final int resizeHeight,
                                         final boolean animateGif) {
        // A null result tells Ion that this loader does not handle the uri.
        if (uri == null)
            return null;
        final Uri u = Uri.parse(uri);

        // not an ion content url, bail
        if (!TextUtils.equals(u.getAuthority(), "com.dratano.gallerynext.all"))
            return null;

        // not a video ion content url, bail
        if (!"video".equals(u.getQueryParameter("type")))
            return null;

        // not a local video, bail
        if ("0".equals(u.getQueryParameter("local")))
            return null;

        // local video: load its thumbnail through the video loader
        final SimpleFuture<BitmapInfo> ret = new SimpleFuture<BitmapInfo>();
        // This runs on the shared single-thread executor that resolve also uses, so database
        // lookups run one at a time.
        loaderExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    String contentUrl = getContentUrl(u);
                    Future<BitmapInfo> work = ion.configure().getVideoLoader()
                            .loadBitmap(context, ion, key, contentUrl, resizeWidth,
                                       resizeHeight, animateGif);
                    if (work == null) {
                        throw new Exception("Unable to load video thumbnail.");
                    }
                    // The video loader's future is chained in, so ret completes when the thumbnail
                    // does.
                    ret.setComplete(work);
                } catch (Exception e) {
                    ret.setComplete(e);
                }
            }
        });
        return ret;
    }
}
