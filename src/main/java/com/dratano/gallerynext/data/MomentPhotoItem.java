/*
 * Extends the photo row with moment and place data: a moment name, a geocache id and the place's
 * name, city, state and country, all read from the current cursor row.
 */
package com.dratano.gallerynext.data;

import android.database.Cursor;

public class MomentPhotoItem extends PhotoItem {

    private int mColumnMomentName;
    private int mColumnGeoCacheId;
    private int mColumnPrettyName;
    private int mColumnCity;
    private int mColumnState;
    private int mColumnCountry;

    public MomentPhotoItem(Cursor c) {
        super(c);

        mColumnMomentName = c.getColumnIndex("moment_name");
        mColumnGeoCacheId = c.getColumnIndex("geocache_id");
        mColumnPrettyName = c.getColumnIndex("pretty_name");
        mColumnCity = c.getColumnIndex("city");
        mColumnState = c.getColumnIndex("state");
        mColumnCountry = c.getColumnIndex("country");
    }

    /**
     * Its 21 columns cover the photo fields PhotoItem looks up plus the moment and place fields.
     * content_url is returned under the name _data, so PhotoItem finds it through its _data index,
     * while its lookup of content_url resolves to -1 for a cursor built this way.
     */
    public static String[] getProjection() {
        return new String[]{
                "_id",
                "title",
                "mime_type",
                "latitude",
                "longitude",
                "datetaken",
                "bucket_display_name",
                "_size",
                "width",
                "height",
                "media_type",
                "local",
                "content_url AS _data",
                "authority",
                "normalized_id",
                "moment_name",
                "geocache_id",
                "pretty_name",
                "city",
                "state",
                "country"
        };
    }


    public long getGeoCacheId() {
        return mCursor.getLong(mColumnGeoCacheId);
    }

    /**
     * Returns the place's pretty_name column, not the photo title.
     */
    public String getGeoName() {
        return mCursor.getString(mColumnPrettyName);
    }

    public String getCity() {
        return mCursor.getString(mColumnCity);
    }

    public String getState() {
        return mCursor.getString(mColumnState);
    }

    public String getCountry() {
        return mCursor.getString(mColumnCountry);
    }
}
