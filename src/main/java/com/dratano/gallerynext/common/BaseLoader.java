package com.dratano.gallerynext.common;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;

import com.dratano.gallerynext.app.GalleryApp;
import com.dratano.gallerynext.data.ProviderDatabase;
import com.koushikdutta.async.DataEmitter;
import com.koushikdutta.async.future.Future;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.async.future.SimpleFuture;
import com.koushikdutta.async.http.AsyncHttpGet;
import com.koushikdutta.async.http.AsyncHttpRequest;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Loader;
import com.koushikdutta.ion.loader.SimpleLoader;

import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads from the content provider database.
 * Subclasses supply the authority they serve.
 */
public abstract class BaseLoader extends SimpleLoader {
    protected final SQLiteDatabase database;
    protected final GalleryApp mContext;
    /**
     * A single thread shared by all loaders, so their database lookups run one at a time, off the
     * caller's thread.
     */
    protected static final ExecutorService loaderExecutor = Executors.newSingleThreadExecutor();
    /**
     * Column order matters because getBestImage reads by index: 0 width, 1 height, 2 local, 3
     * is_original, 4 content_url, 5 authority, 6 _id.
     */
    protected static final String[] PROJECTION = {
            "width",
            "height",
            "local",
            "is_original",
            "content_url",
            "authority",
            "_id"
    };
    /**
     * Rows with local=1 come first. Within each group, smaller images come before larger ones, and
     * getBestImage depends on this order.
     */
    protected static final String ORDER_BY = String.format("%s DESC, %s ASC",
            "local",
            "total_pixels");

    public static String getIonUri(String fifeUrl, boolean thumbnail, int width, int height) {
        if (!fifeUrl.startsWith("ion://"))
            throw new AssertionError("invalid usage of getIonUri");
        return Uri.parse(fifeUrl).buildUpon()
                .appendQueryParameter("thumbnail", thumbnail ? "1" : "0")
                .appendQueryParameter("width", String.valueOf(width))
                .appendQueryParameter("height", String.valueOf(height))
                .build().toString();
    }

    public BaseLoader(Context context) {
        database = ProviderDatabase.getInstance(context).getReadableDatabase();
        mContext = (GalleryApp) context.getApplicationContext();
    }
    public abstract String getAuthority();
    /**
     * Returns the url that will service a video request.
     * @param uri  ion uri of the selected item
     * @param acquiredWebUrl the url already picked for the item
     * @param cursor cursor record referencing the current selected tile
     */
    public String getCheckedWebUrlForVideo(final Uri uri, final String acquiredWebUrl,
                                           final Cursor cursor)
            throws Exception {
        // By default acquiredWebUrl is ignored and the choice is made again from the cursor.
        return getBestImage(uri, cursor);
    }

    public String getBestImage(Uri uri, Cursor cursor) throws Exception {
        boolean isMediaTypeVideo = "video".equals(uri.getQueryParameter("type"));
        boolean isThumbnail = TextUtils.equals(uri.getQueryParameter("thumbnail"), "1");
        String w = uri.getQueryParameter("width");
        String h = uri.getQueryParameter("height");
        // A missing width or height means no size limit.
        int width = w == null ? Integer.MAX_VALUE : Integer.valueOf(w);
        int height = h == null ? Integer.MAX_VALUE : Integer.valueOf(h);
        // Reads forward from the cursor's current position, so it expects a freshly queried
        // cursor.
        while (cursor.moveToNext()) {
            // A local copy always wins.
            if (cursor.getInt(2) == 1) {
                return cursor.getString(4);
            }

            // A full-size request takes the first original and skips all other rows.
            if (!isThumbnail) {
                if (cursor.getInt(3) == 1)
                    return cursor.getString(4);
                continue;
            }

            // original videos that have thumbnails should skip this step
            // on thumbnail requests
            if (cursor.getInt(3) == 1 && isMediaTypeVideo) {
                if (isThumbnail)
                    continue;
            }

            int cw = cursor.getInt(0);
            int ch = cursor.getInt(1);
            // A thumbnail accepts the first row that is at least half the requested size in each
            // direction. For a 400x300 request, 200x150 or larger qualifies.
            if (cw >= width / 2 && ch >= height / 2) {
                return cursor.getString(4);
            }
        }

        // grab the highest res, last one in the list.
        cursor.moveToPosition(cursor.getCount() - 1);
        return cursor.getString(4);
    }

    /**
     * Returns the URL source for the given external media uri.
     * @param uri The external media URI from the photos provider API.
     * @return the web url for the content.
     */
    public String getContentUrl(Uri uri) throws Exception {
        String photoId = uri.getLastPathSegment();
        // The item is looked up by _id, taken from the uri's last path segment.
        Cursor cursor = database.query("images", PROJECTION,
                "_id" + "=?", new String[]{photoId}, null, null,
                ORDER_BY, null);
        try {
            // An empty result counts as an error, not as a null url.
            if (cursor == null || cursor.getCount() == 0) {
                throw new Exception("zero/null cursor");
            }
            String contentUrl = getBestImage(uri, cursor);
            return fixupContentUrl(contentUrl);
        }
        finally {
            if (cursor != null)
                cursor.close();
        }
    }

    @Override
    public Future<AsyncHttpRequest> resolve(Context context, final Ion ion, final AsyncHttpRequest req) {
        Uri uri = req.getUri();

        // not an ion content url, bail
        if (uri.getAuthority() == null || !uri.getAuthority().equals(getAuthority()))
            return null;

        final SimpleFuture<AsyncHttpRequest> ret = new SimpleFuture<AsyncHttpRequest>();
        loaderExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    Uri uri = Uri.parse(req.getUri().toString());
                    AsyncHttpRequest request = createContentRequest(uri);
                    request.setLogging(req.getLogTag(), req.getLogLevel());
                    request.logv("Gallery loader resolved.");
                    ret.setComplete(request);
                }
                catch (Exception e) {
                    // Failures complete the future with the exception instead of escaping on the
                    // executor thread.
                    ret.setComplete(e);
                }
            }
        });
        return ret;
    }

    /**
     * Ion 2.2.1 hands each loader the request as given rather than as resolved, so an ion content
     * url is resolved here and the resolved request is passed on to the loader that serves it.
     */
    @Override
    public Future<DataEmitter> load(final Ion ion, AsyncHttpRequest request,
            final FutureCallback<LoaderEmitter> callback) {
        Future<AsyncHttpRequest> resolved = resolve(mContext, ion, request);
        if (resolved == null)
            return null;
        final SimpleFuture<DataEmitter> ret = new SimpleFuture<DataEmitter>();
        resolved.setCallback(new FutureCallback<AsyncHttpRequest>() {
            @Override
            public void onCompleted(Exception e, AsyncHttpRequest result) {
                if (e != null) {
                    ret.setComplete(e);
                    callback.onCompleted(e, null);
                    return;
                }
                for (Loader loader : ion.configure().getLoaders()) {
                    Future<DataEmitter> emitter = loader.load(ion, result, callback);
                    if (emitter != null) {
                        ret.setComplete(emitter);
                        return;
                    }
                }
                e = new Exception("no loader for " + result.getUri());
                ret.setComplete(e);
                callback.onCompleted(e, null);
            }
        });
        return ret;
    }

    /**
     * Hook for subclasses. The base loader returns the url unchanged.
     */
    public String fixupContentUrl(String contentUrl) {
        return contentUrl;
    }

    public String getContentRequest(Uri uri, Map<String, String> headersOut) throws Exception {
        return getContentUrl(uri);
    }

    /**
     * Builds the request for the content url; subclasses may sign it.
     */
    public AsyncHttpRequest signRequest(String contentUrl) throws Exception {
        return new AsyncHttpGet(contentUrl);
    }


    /**
     * Picks the url first, then passes it to signRequest.
     */
    public AsyncHttpRequest createContentRequest(Uri uri) throws Exception {
        return signRequest(getContentUrl(uri));
    }
}
