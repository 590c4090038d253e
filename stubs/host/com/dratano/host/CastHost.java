// Stands in for what Android does around casting that Robolectric does not: binding the app's
// route provider service for the MediaRouter (Robolectric's bindService creates no service),
// listing that bound service as running (Ion drops requests made from a service it thinks
// stopped), and the phone's Wi-Fi address, which the app puts in the media URLs it hands to
// devices (127.0.0.1, so the device stand-ins can fetch them).
package com.dratano.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.IBinder;
import android.support.v7.media.MediaRouteProviderService;

import com.dratano.route.UpnpRouteProviderService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowWifiInfo;

import java.net.InetAddress;
import java.net.UnknownHostException;

public final class CastHost {
    private CastHost() {
    }

    /**
     * Creates the app's route provider service and makes the MediaRouter's bindService hand out
     * its binder. Call before the app first calls MediaRouter.getInstance. The service counts
     * among the running services.
     */
    public static ServiceController<UpnpRouteProviderService> bindRouteProvider() {
        Application app = RuntimeEnvironment.getApplication();
        ServiceController<UpnpRouteProviderService> controller =
                Robolectric.buildService(UpnpRouteProviderService.class).create();
        ComponentName component = new ComponentName(app, UpnpRouteProviderService.class);
        Intent bind = new Intent(MediaRouteProviderService.SERVICE_INTERFACE).setComponent(component);
        IBinder binder = controller.get().onBind(bind);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, component, binder);

        Device.markBound(UpnpRouteProviderService.class.getName());
        return controller;
    }

    /** Gives the phone the Wi-Fi address 127.0.0.1. */
    public static void setWifiAddressToLoopback() {
        WifiManager wm = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = ShadowWifiInfo.newInstance();
        try {
            shadowOf(info).setInetAddress(InetAddress.getByName("127.0.0.1"));
        } catch (UnknownHostException e) {
            throw new IllegalStateException(e);
        }
        shadowOf(wm).setConnectionInfo(info);
    }
}
