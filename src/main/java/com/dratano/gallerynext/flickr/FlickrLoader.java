/*
 * Loader for Flickr media that only supplies the Flickr content provider authority and inherits
 * everything else from BaseLoader.
 */
package com.dratano.gallerynext.flickr;

import android.content.Context;

import com.dratano.gallerynext.common.BaseLoader;

public class FlickrLoader extends BaseLoader {


    FlickrHelper helper = FlickrHelper.getInstance();

    public FlickrLoader(Context context) {
        super(context);
    }

    @Override
    public String getAuthority() {
        return "com.dratano.gallerynext.flickr.contentprovider";
    }
}
