/*
 * Holds a partial CPU wake lock and a full Wi-Fi lock, taken and dropped as a pair.
 */
package com.dratano.route;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.PowerManager;
import android.util.Log;

public class WakeLock {
    private PowerManager.WakeLock wakeLock;
    private WifiManager.WifiLock wifiLock;

    public void acquire(Context context) {
        // Releasing first means a second acquire replaces the held pair instead of taking a second
        // one.
        release();
        Log.i("AllCast", "Acquiring partial lock.");

        PowerManager pm = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
        wakeLock = pm.newWakeLock(pm.PARTIAL_WAKE_LOCK, "AllCast");
        wakeLock.acquire();


        WifiManager wm = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
        wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, "AllCast");
        wifiLock.acquire();
    }

    public void release() {
        Log.i("AllCast", "Releasing locks.");
        // Each lock is released in its own try, so a failure on the Wi-Fi lock still lets the wake
        // lock go. A field stays set if its release throws.
        try {
            if (wifiLock != null) {
                wifiLock.release();
                wifiLock = null;
            }
        }
        catch (Exception e) {
        }
        try {
            if (wakeLock != null) {
                wakeLock.release();
                wakeLock = null;
            }
        }
        catch (Exception e) {
        }
    }
}
