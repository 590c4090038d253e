/*
 * Stand-in for the device's geocoding backend behind android.location.Geocoder: it answers a
 * reverse lookup with the nearest place of a places file (stubs/places.csv), if one lies within
 * 25 km. Without places loaded the device has no geocoder. Registered in robolectric.properties.
 */
package com.dratano.host;

import android.location.Address;
import android.location.Geocoder;
import android.location.Location;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

@Implements(Geocoder.class)
public class PlacesGeocoder {
    private static final float MAX_DISTANCE_M = 25000;
    private static final List<String[]> sPlaces = new ArrayList<>();

    /** Loads lines of latitude,longitude,name,city,state,country; # starts a comment. */
    public static void load(File csv) throws IOException {
        sPlaces.clear();
        for (String line : Files.readAllLines(csv.toPath(), StandardCharsets.UTF_8)) {
            if (!line.isEmpty() && !line.startsWith("#")) {
                sPlaces.add(line.split(","));
            }
        }
    }

    @Implementation
    protected static boolean isPresent() {
        return !sPlaces.isEmpty();
    }

    @Implementation
    protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
        String[] nearest = null;
        float best = MAX_DISTANCE_M;
        float[] distance = new float[1];
        for (String[] p : sPlaces) {
            Location.distanceBetween(latitude, longitude, Double.parseDouble(p[0]),
                    Double.parseDouble(p[1]), distance);
            if (distance[0] <= best) {
                best = distance[0];
                nearest = p;
            }
        }
        if (nearest == null) {
            return Collections.emptyList();
        }
        Address a = new Address(Locale.getDefault());
        a.setLatitude(Double.parseDouble(nearest[0]));
        a.setLongitude(Double.parseDouble(nearest[1]));
        a.setFeatureName(nearest[2]);
        a.setLocality(nearest[3]);
        a.setAdminArea(nearest[4]);
        a.setCountryName(nearest[5]);
        return Collections.singletonList(a);
    }

    @Resetter
    public static void reset() {
        sPlaces.clear();
    }
}
