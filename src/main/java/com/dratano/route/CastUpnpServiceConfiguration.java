package com.dratano.route;

import android.content.Context;
import android.util.Log;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;

import org.fourthline.cling.UpnpServiceConfiguration;

/**
 * UPnP configuration for casting. The devices are looked up at the description URLs in the
 * "gallerynext.cast.devices" setting, a comma-separated list (empty by default).
 */
public class CastUpnpServiceConfiguration implements UpnpServiceConfiguration {
    static final String DEVICES_SETTING = "gallerynext.cast.devices";

    final Context context;

    public CastUpnpServiceConfiguration(Context context) {
        this.context = context;
    }

    @Override
    public Collection<URL> getDeviceDescriptorURLs() {
        ArrayList<URL> urls = new ArrayList<URL>();
        for (String location : System.getProperty(DEVICES_SETTING, "").split(",")) {
            location = location.trim();
            if (location.length() == 0)
                continue;
            try {
                urls.add(new URL(location));
            }
            catch (MalformedURLException e) {
                Log.w("UPNPSearch", "Bad device description URL: " + location);
            }
        }
        return urls;
    }
}
