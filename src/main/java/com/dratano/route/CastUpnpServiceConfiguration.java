package com.dratano.route;

import android.content.Context;

import org.fourthline.cling.android.AndroidUpnpServiceConfiguration;

/**
 * UPnP configuration for casting: Cling's Android settings.
 */
public class CastUpnpServiceConfiguration extends AndroidUpnpServiceConfiguration {
    public CastUpnpServiceConfiguration(Context context) {
    }
}
