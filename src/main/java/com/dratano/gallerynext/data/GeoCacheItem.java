/*
 * Reads place records (name, city, state, country and coordinates) from a database cursor,
 * resolving each column's index once in the constructor and reading the current row on every
 * getter call. getProjection lists the columns the constructor expects, so a query built from it
 * lets every index resolve. getGeoCache turns the current row into a GeoCacheHolder, an immutable
 * copy that stays usable after the cursor moves on or is closed.
 */
package com.dratano.gallerynext.data;

import android.database.Cursor;

public class GeoCacheItem extends AbstractGalleryItem {
    private int mColumnName;
    private int mColumnCity;
    private int mColumnState;
    private int mColumnCountry;
    private int mColumnLatitude;
    private int mColumnLongitude;

    /**
     * Column indexes are looked up by name once; Cursor.getColumnIndex gives -1 for a name absent
     * from the cursor, so the cursor must carry the columns listed by getProjection.
     */
    public GeoCacheItem(Cursor c) {
        super(c);

        mColumnName = c.getColumnIndex("pretty_name");
        mColumnCity = c.getColumnIndex("city");
        mColumnState = c.getColumnIndex("state");
        mColumnCountry = c.getColumnIndex("country");
        mColumnLatitude = c.getColumnIndex("latitude");
        mColumnLongitude = c.getColumnIndex("longitude");
    }

    /**
     * Keep this list in step with the constructor: every name here except _id is looked up there.
     */
    public static String[] getProjection() {
        return new String[] {
                "_id",
                "pretty_name",
                "city",
                "state",
                "country",
                "latitude",
                "longitude"
        };
    }

    /**
     * Each getter reads whichever row the cursor is on now, so the same call can return different
     * values after the cursor moves.
     */
    public String getName() {
        return mCursor.getString(mColumnName);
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

    public double getLatitude() {
        return mCursor.getDouble(mColumnLatitude);
    }

    public double getLongitude() {
        return mCursor.getDouble(mColumnLongitude);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("GeoCacheItem").append("{")
                .append("Name=").append(getName())
                .append(", City=").append(getCity())
                .append(", State=").append(getState())
                .append(", Country=").append(getCountry())
                .append(", Latitude=").append(getLatitude())
                .append(", Longitude=").append(getLongitude()).append("}");
        return sb.toString();
    }

    /**
     * Returns null for an empty result. A cursor still before its first row is moved to the first,
     * so a fresh query yields its first record; otherwise the row the cursor already sits on is
     * copied.
     */
    public GeoCacheHolder getGeoCache() {
        if (getCount() == 0) {
            return null;
        }

        if (isBeforeFirst()) {
            if (moveToFirst()) {
                return new GeoCacheHolder(this);
            } else {
                return null;
            }
        }
        return new GeoCacheHolder(this);
    }

    public static class GeoCacheHolder {
        private final long id;
        private final String name;
        private final String city;
        private final String state;
        private final String country;
        private final double latitude;
        private final double longitude;

        private GeoCacheHolder(GeoCacheItem item) {
            id = item.getId();
            name = item.getName();
            city = item.getCity();
            state = item.getState();
            country = item.getCountry();
            latitude = item.getLatitude();
            longitude = item.getLongitude();
        }

        public long getId() {
            return id;
        }


        public String getName() {
            return name;
        }

        public String getCity() {
            return city;
        }

        public String getState() {
            return state;
        }

        public String getCountry() {
            return country;
        }

        public double getLatitude() {
            return latitude;
        }

        public double getLongitude() {
            return longitude;
        }
    }
}
