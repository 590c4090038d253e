/*
 * Supplies thumbnails for local videos. loadBitmap returns null for a null URL, for a URL whose
 * authority is not the local source's, and for one whose type query parameter is not video.
 * Otherwise, on Ion's bitmap executor, it resolves the URI to a path with getContentUrl and passes
 * that path to Ion's video loader. The returned SimpleFuture completes with that loader's future
 * or with any exception.
 */
package com.dratano.gallerynext.mediastore;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.dratano.gallerynext.common.BaseLoader;
import com.dratano.gallerynext.data.DataSourceType;
import com.koushikdutta.async.future.Future;
import com.koushikdutta.async.future.SimpleFuture;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.bitmap.BitmapInfo;

public class MediaStoreLoader extends BaseLoader {

    /**
     * Package-private; MediaStoreHelper.getLoader creates it.
     */
    MediaStoreLoader(Context context) {
        super(context);
    }

    @Override
    public String getAuthority() {
        return "com.dratano.gallerynext.mediastore";
    }

    @Override
    public Future<BitmapInfo> loadBitmap(final Context context, final Ion ion, final String key,
            String url, final int resizeWidth, final int resizeHeight, final boolean groupThumb) {
        if (url == null) {
            return null;
        }

        final Uri parsedUri = Uri.parse(url);
        if (!TextUtils.equals(parsedUri.getAuthority(), DataSourceType.TYPE_LOCAL.getAuthority())) {
            return null;
        }

        if (!"video".equals(parsedUri.getQueryParameter("type"))) {
            return null;
        }

        final SimpleFuture<BitmapInfo> ret = new SimpleFuture<BitmapInfo>();
        // The caller gets ret at once, while the path lookup and the video loader call run on
        // Ion's executor.
        Ion.getBitmapLoadExecutorService().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    String path = getContentUrl(parsedUri);
                    Future<BitmapInfo> future = ion.configure().getVideoLoader().loadBitmap(context, ion, key, path, resizeWidth, resizeHeight, groupThumb);
                    if (future == null)
                        throw new IllegalStateException("wtf no future for video");
                    // Completing with another future makes ret finish when the video loader's
                    // future does.
                    ret.setComplete(future);
                } catch (Exception e) {
                    // Every failure, including a missing future, completes ret with the exception
                    // instead of throwing it to the executor.
                    ret.setComplete(e);
                }
            }
        });

        return ret;
    }
}
