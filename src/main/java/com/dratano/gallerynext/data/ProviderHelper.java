package com.dratano.gallerynext.data;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;

import java.util.List;

/**
 * Helpers related to querying the current state of providers.
 */
public class ProviderHelper {
    private ProviderHelper() {

    }


    /**
     * Checks whether the provider service is currently running.
     *
     * @param ctx  the context
     * @param type the data source provider type
     * @return true if running, false otherwise
     */
    public static boolean isProviderSyncing(Context ctx, DataSourceType type) {
        // Matches the provider's sync service by class name against all running services.
        String className = type.getSyncServiceClass().getName();
        final ActivityManager activityManager = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
        final List<ActivityManager.RunningServiceInfo> runningServices = activityManager.getRunningServices(Integer.MAX_VALUE);

        // A null list is treated as "not syncing".
        if (runningServices == null) {
            return false;
        }

        for (ActivityManager.RunningServiceInfo service : runningServices) {
            if (className.equals(service.service.getClassName())) {
                return true;
            }
        }

        return false;
    }

    /**
     * Starts the sync service of the local source and of every authenticated provider.
     */
    public static void startProviderSyncs(Context ctx) {
        for (DataSourceType type : DataSourceType.values()) {
            if (type.isProvider() && type.isProviderAuthenticated(ctx)) {
                ctx.startService(new Intent(ctx, type.getSyncServiceClass()));
            }
        }
    }

    /**
     * Only one listener is kept. Registering replaces the previous one, and registering null stops
     * notifications. The static field keeps the listener alive until it is replaced.
     */
    private static ProviderSyncStateChanged sDrawerListener;

    /**
     * This will be used to notify the various providers when their sync state changes.
     * Only a single listener is kept.
     */
    public static interface ProviderSyncStateChanged {
        /**
         * The provider notification has changed.
         * @param type the type of provider
         * @param running true if syncing, false otherwise
         */
        public void onProviderSyncStateChanged(DataSourceType type, boolean running);
    }

    /**
     * Notify listeners related to a provider changing its state.
     * @param type the type of provider
     * @param running true if running, false otherwise
     */
    public static void notifyProvider(DataSourceType type, boolean running) {
        // With no listener registered, the state change is dropped.
        if (sDrawerListener != null) {
            sDrawerListener.onProviderSyncStateChanged(type, running);
        }
    }

    /**
     * Register for sync state changes for a provider.
     * @param drawerListener the intended listener
     */
    public static void registerForProviderSyncChanges(ProviderSyncStateChanged drawerListener) {
        sDrawerListener = drawerListener;
    }
}
