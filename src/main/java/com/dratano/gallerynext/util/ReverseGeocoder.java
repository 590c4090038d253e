package com.dratano.gallerynext.util;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.text.TextUtils;
import android.util.Log;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

/**
 * Turns photo coordinates into place names through the platform Geocoder.
 */
public class ReverseGeocoder {
    private static final String TAG = ReverseGeocoder.class.getSimpleName();

    private final Context mContext;

    public ReverseGeocoder(Context context) {
        mContext = context.getApplicationContext();
    }

    /**
     * True when the platform has a geocoding backend.
     */
    public boolean hasGeocoder() {
        return Geocoder.isPresent();
    }

    /**
     * Looks up the average point of set. Blocks on the geocoder, so it must not run on the UI
     * thread. Returns null when nothing is found; the place returned has no geocache id (-1).
     */
    public PrettyPlace makePrettyPlace(SetLatLong set) {
        LatLong point = set.getAverageLatLong();
        if (point == null || !hasGeocoder()) {
            return null;
        }
        try {
            Geocoder geocoder = new Geocoder(mContext, Locale.getDefault());
            List<Address> addresses = geocoder.getFromLocation(point.latitude, point.longitude, 1);
            if (addresses == null || addresses.isEmpty()) {
                return null;
            }
            Address address = addresses.get(0);
            String city = firstNonEmpty(address.getLocality(), address.getSubAdminArea());
            String state = firstNonEmpty(address.getAdminArea(), address.getCountryName());
            String country = address.getCountryName();
            String name = firstNonEmpty(address.getSubLocality(), address.getFeatureName());
            // A bare house number or a repeat of the city is no name of its own.
            if (name != null && (name.matches("[\\d\\s-]+") || name.equals(city)
                    || name.equals(state))) {
                name = null;
            }
            return new PrettyPlace(-1, name, city, state, country,
                    point.latitude, point.longitude);
        } catch (IOException | IllegalArgumentException e) {
            Log.w(TAG, "Reverse geocoding failed", e);
            return null;
        }
    }

    private static String firstNonEmpty(String preferred, String fallback) {
        if (!TextUtils.isEmpty(preferred)) {
            return preferred;
        }
        return TextUtils.isEmpty(fallback) ? null : fallback;
    }

    /**
     * Accumulates points and gives their average.
     */
    public static class SetLatLong {
        private double mLatitudeSum;
        private double mLongitudeSum;
        private int mCount;

        public SetLatLong() {
        }

        public void addLatLong(double latitude, double longitude) {
            mLatitudeSum += latitude;
            mLongitudeSum += longitude;
            mCount++;
        }

        /**
         * Null when no point was added.
         */
        public LatLong getAverageLatLong() {
            if (mCount == 0) {
                return null;
            }
            return new LatLong(mLatitudeSum / mCount, mLongitudeSum / mCount);
        }
    }

    public static class LatLong {
        public double latitude;
        public double longitude;

        public LatLong(double latitude, double longitude) {
            this.latitude = latitude;
            this.longitude = longitude;
        }
    }

    /**
     * A small box around a point, used to find a cached place near it.
     */
    public static class LatLonRect {
        /** Half the box side in degrees, about 1 km of latitude. */
        private static final double HALF_SIZE = 0.01;

        private final double mMinLatitude;
        private final double mMaxLatitude;
        private final double mMinLongitude;
        private final double mMaxLongitude;

        private LatLonRect(double minLat, double maxLat, double minLon, double maxLon) {
            mMinLatitude = minLat;
            mMaxLatitude = maxLat;
            mMinLongitude = minLon;
            mMaxLongitude = maxLon;
        }

        /**
         * Null for coordinates that are not a valid point.
         */
        public static LatLonRect newInstance(double latitude, double longitude) {
            if (Double.isNaN(latitude) || Double.isNaN(longitude)
                    || Math.abs(latitude) > 90 || Math.abs(longitude) > 180) {
                return null;
            }
            return new LatLonRect(
                    Math.max(-90, latitude - HALF_SIZE), Math.min(90, latitude + HALF_SIZE),
                    Math.max(-180, longitude - HALF_SIZE), Math.min(180, longitude + HALF_SIZE));
        }

        public double getMinLatitude() {
            return mMinLatitude;
        }

        public double getMaxLatitude() {
            return mMaxLatitude;
        }

        public double getMinLongitude() {
            return mMinLongitude;
        }

        public double getMaxLongitude() {
            return mMaxLongitude;
        }
    }

    /**
     * A named place. The geocache id is -1 until the place is stored in the geocache table.
     */
    public static class PrettyPlace {
        private final long mGeocacheId;
        private final String mName;
        private final String mCity;
        private final String mState;
        private final String mCountry;
        private final double mLatitude;
        private final double mLongitude;

        public PrettyPlace(long geocacheId, String name, String city, String state,
                String country, double latitude, double longitude) {
            mGeocacheId = geocacheId;
            mName = name;
            mCity = city;
            mState = state;
            mCountry = country;
            mLatitude = latitude;
            mLongitude = longitude;
        }

        /**
         * A copy of place with a new geocache id.
         */
        public PrettyPlace(long geocacheId, PrettyPlace place) {
            this(geocacheId, place.mName, place.mCity, place.mState, place.mCountry,
                    place.mLatitude, place.mLongitude);
        }

        public long getGeocacheId() {
            return mGeocacheId;
        }

        public String getName() {
            return mName;
        }

        public String getCity() {
            return mCity;
        }

        public String getState() {
            return mState;
        }

        public String getCountry() {
            return mCountry;
        }

        public double getLatitude() {
            return mLatitude;
        }

        public double getLongitude() {
            return mLongitude;
        }

        /**
         * True when the place names at least a city, state or country.
         */
        public boolean isValid() {
            return !TextUtils.isEmpty(mCity) || !TextUtils.isEmpty(mState)
                    || !TextUtils.isEmpty(mCountry);
        }

        public boolean hasName() {
            return !TextUtils.isEmpty(mName);
        }

        public boolean hasLocation() {
            return !Double.isNaN(mLatitude) && !Double.isNaN(mLongitude);
        }
    }
}
