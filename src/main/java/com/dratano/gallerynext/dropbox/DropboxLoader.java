/*
 * Signs the gallery's HTTP requests for Dropbox content and turns stored content paths into full
 * content-server URLs. It holds one session taken from DropboxHelper.getApi and listens to the
 * Dropbox preferences, so a change to the token key or secret swaps in a new session.
 */
package com.dratano.gallerynext.dropbox;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import com.dratano.gallerynext.common.BaseLoader;
import com.dropbox.client2.RESTUtility;
import com.dropbox.client2.android.AndroidAuthSession;
import com.koushikdutta.async.http.AsyncHttpGet;
import com.koushikdutta.async.http.AsyncHttpRequest;

import java.util.Map;

import org.apache.http.client.methods.HttpGet;

public class DropboxLoader extends BaseLoader implements SharedPreferences.OnSharedPreferenceChangeListener {

    private AndroidAuthSession mDropboxSession;
    private final DropboxHelper dropboxHelper;

    public DropboxLoader(Context ctx) {
        super(ctx);

        this.mDropboxSession = DropboxHelper.getApi(ctx).getSession();
        this.dropboxHelper = new DropboxHelper();

        DropboxHelper.getPreferences(ctx).registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public String getContentRequest(Uri uri, Map<String, String> headers) throws Exception {
        // The URL comes from the base loader; a throwaway HttpGet is signed only to copy its
        // Authorization header into headers.
        String ret = super.getContentRequest(uri, headers);

        HttpGet get = new HttpGet(ret);
        mDropboxSession.sign(get);

        // Indexing [0] requires sign to have added an Authorization header.
        headers.put("Authorization", get.getHeaders("Authorization")[0].getValue());
        return ret;
    }

    @Override
    public AsyncHttpRequest signRequest(String uri) throws Exception {
        HttpGet get = new HttpGet(uri);
        mDropboxSession.sign(get);

        AsyncHttpGet asyncHttpGet = new AsyncHttpGet(uri);
        asyncHttpGet.addHeader("Authorization", get.getHeaders("Authorization")[0].getValue());
        return asyncHttpGet;
    }

    @Override
    public String fixupContentUrl(String url) {
        // E.g. "/thumbnails/%s/photos/a.jpg?size=m" gives the path "/thumbnails/%s/photos/a.jpg"
        // and params ["size", "m"], the name-value array buildURL takes; %s becomes the session's
        // access type.
        String[] splits = url.split("\\?", 2);
        String path = splits[0];
        // urls without a query string get no parameters
        if (splits.length == 2) {
            splits = splits[1].split("=");
        } else {
            splits = new String[0];
        }

        return RESTUtility.buildURL(mDropboxSession.getContentServer(), 1,
                String.format(path, mDropboxSession.getAccessType()), splits);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Only token changes need a new session; changes to the folder set are ignored.
        if (key.equals("dropbox_key") || key.equals("dropbox_secret")) {
            this.mDropboxSession = DropboxHelper.getApi(mContext).getSession();
        }
    }

    @Override
    public String getAuthority() {
        return dropboxHelper.getAuthority();
    }
}
