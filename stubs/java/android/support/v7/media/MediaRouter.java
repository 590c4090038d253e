// Stand-in for android.support.v7.media.MediaRouter (support library mediarouter). It finds the
// route provider services of its own package, binds them, hands them the discovery request made
// from its callbacks, builds routes from the providers' descriptors, selects routes and passes
// control requests to the selected route's controller. All calls are made on the main thread.
package android.support.v7.media;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class MediaRouter {
    private static final String TAG = "MediaRouter";

    public static final int CALLBACK_FLAG_PERFORM_ACTIVE_SCAN = 1 << 0;
    public static final int UNSELECT_REASON_UNKNOWN = 0;
    public static final int UNSELECT_REASON_DISCONNECTED = 1;
    public static final int UNSELECT_REASON_STOPPED = 2;
    public static final int UNSELECT_REASON_ROUTE_CHANGED = 3;

    private static MediaRouter sInstance;

    private final Context mContext;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final ArrayList<CallbackRecord> mCallbackRecords = new ArrayList<CallbackRecord>();
    private final ArrayList<ProviderInfo> mProviders = new ArrayList<ProviderInfo>();
    private final ArrayList<RouteInfo> mRoutes = new ArrayList<RouteInfo>();
    private MediaRouteDiscoveryRequest mDiscoveryRequest;
    private RouteInfo mSelectedRoute;
    private MediaRouteProvider.RouteController mSelectedController;

    /**
     * Returns the router of the application. There is one per process; a new application context
     * (as each Robolectric test has) gets a new router.
     */
    public static MediaRouter getInstance(Context context) {
        if (context == null)
            throw new IllegalArgumentException("context must not be null");
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        // Any change of application context replaces the router here, and no thread is checked;
        // the library keeps one global router for the process and throws IllegalStateException
        // when called off the main thread.
        if (sInstance == null || sInstance.mContext != app) {
            sInstance = new MediaRouter(app);
            sInstance.bindProviderServices();
        }
        return sInstance;
    }

    private MediaRouter(Context context) {
        mContext = context;
    }

    private void bindProviderServices() {
        // The library finds provider services of every installed package and talks to them through
        // a messenger; here only this package's services, and only local binders, are reached.
        Intent query = new Intent(MediaRouteProviderService.SERVICE_INTERFACE).setPackage(mContext.getPackageName());
        List<ResolveInfo> services = mContext.getPackageManager().queryIntentServices(query, 0);
        if (services == null)
            return;
        for (ResolveInfo ri : services) {
            ServiceInfo si = ri.serviceInfo;
            if (si == null || !mContext.getPackageName().equals(si.packageName))
                continue;
            ComponentName component = new ComponentName(si.packageName, si.name);
            Intent bind = new Intent(MediaRouteProviderService.SERVICE_INTERFACE).setComponent(component);
            if (!mContext.bindService(bind, new ProviderConnection(), Context.BIND_AUTO_CREATE))
                Log.w(TAG, "Could not bind " + component);
        }
    }

    private class ProviderConnection implements ServiceConnection {
        ProviderInfo mProviderInfo;

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            if (!(service instanceof MediaRouteProviderService.ProviderBinder)) {
                Log.w(TAG, "Not a local route provider: " + name);
                return;
            }
            MediaRouteProvider provider = ((MediaRouteProviderService.ProviderBinder) service).provider;
            mProviderInfo = new ProviderInfo(provider, name != null ? name.getPackageName() : mContext.getPackageName());
            addProvider(mProviderInfo);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            if (mProviderInfo != null) {
                removeProvider(mProviderInfo);
                mProviderInfo = null;
            }
        }
    }

    void addProvider(ProviderInfo providerInfo) {
        mProviders.add(providerInfo);
        providerInfo.mProvider.mRouter = this;
        providerInfo.mProvider.setDiscoveryRequest(mDiscoveryRequest);
        updateProviderRoutes(providerInfo);
    }

    void removeProvider(ProviderInfo providerInfo) {
        providerInfo.mProvider.mRouter = null;
        providerInfo.mProvider.setDiscoveryRequest(null);
        mProviders.remove(providerInfo);
        providerInfo.mDescriptor = null;
        updateProviderRoutes(providerInfo);
    }

    /** Called by the provider on the main thread after setDescriptor. */
    void updateProviderDescriptor(MediaRouteProvider provider) {
        for (ProviderInfo providerInfo : mProviders) {
            if (providerInfo.mProvider == provider) {
                providerInfo.mDescriptor = provider.getDescriptor();
                updateProviderRoutes(providerInfo);
            }
        }
    }

    /**
     * Brings the provider's routes in line with its descriptor. A route keeps its RouteInfo
     * instance while its id stays published; a vanished selected route is unselected.
     */
    private void updateProviderRoutes(ProviderInfo providerInfo) {
        List<MediaRouteDescriptor> descriptors = providerInfo.mDescriptor != null
                ? providerInfo.mDescriptor.getRoutes() : Collections.<MediaRouteDescriptor>emptyList();
        ArrayList<RouteInfo> kept = new ArrayList<RouteInfo>();
        for (MediaRouteDescriptor descriptor : descriptors) {
            RouteInfo route = providerInfo.findRoute(descriptor.getId());
            if (route == null) {
                route = new RouteInfo(providerInfo, descriptor.getId());
                route.mDescriptor = descriptor;
                providerInfo.mRoutes.add(route);
                mRoutes.add(route);
                kept.add(route);
                dispatchRouteEvent(RouteEvent.ADDED, route);
            }
            else if (!kept.contains(route)) {
                route.mDescriptor = descriptor;
                kept.add(route);
                dispatchRouteEvent(RouteEvent.CHANGED, route);
            }
        }
        for (RouteInfo route : new ArrayList<RouteInfo>(providerInfo.mRoutes)) {
            if (kept.contains(route))
                continue;
            if (route == mSelectedRoute)
                unselectCurrent();
            providerInfo.mRoutes.remove(route);
            mRoutes.remove(route);
            dispatchRouteEvent(RouteEvent.REMOVED, route);
        }
    }

    public List<RouteInfo> getRoutes() {
        return Collections.unmodifiableList(new ArrayList<RouteInfo>(mRoutes));
    }

    /** The selected route, or null if none has been selected. */
    public RouteInfo getSelectedRoute() {
        // The library never returns null here: it always has a default route selected and throws
        // IllegalStateException if none is selected yet.
        return mSelectedRoute;
    }

    /**
     * Adds the callback, or updates its selector and flags if it was added before, and hands the
     * providers the new discovery request.
     */
    public void addCallback(MediaRouteSelector selector, Callback callback, int flags) {
        if (selector == null || callback == null)
            throw new IllegalArgumentException("selector and callback must not be null");
        CallbackRecord record = findCallbackRecord(callback);
        if (record == null) {
            record = new CallbackRecord(callback);
            mCallbackRecords.add(record);
        }
        record.mSelector = new MediaRouteSelector.Builder(record.mSelector).addSelector(selector).build();
        record.mFlags |= flags;
        updateDiscoveryRequest();
    }

    public void removeCallback(Callback callback) {
        // A null callback simply finds no record here; the library throws IllegalArgumentException
        // for it.
        CallbackRecord record = findCallbackRecord(callback);
        if (record != null) {
            mCallbackRecords.remove(record);
            updateDiscoveryRequest();
        }
    }

    private CallbackRecord findCallbackRecord(Callback callback) {
        for (CallbackRecord record : mCallbackRecords) {
            if (record.mCallback == callback)
                return record;
        }
        return null;
    }

    /** Merges all callbacks' selectors and active-scan flags; no categories means no request. */
    private void updateDiscoveryRequest() {
        MediaRouteSelector.Builder builder = new MediaRouteSelector.Builder();
        boolean activeScan = false;
        for (CallbackRecord record : mCallbackRecords) {
            builder.addSelector(record.mSelector);
            if ((record.mFlags & CALLBACK_FLAG_PERFORM_ACTIVE_SCAN) != 0)
                activeScan = true;
        }
        MediaRouteSelector selector = builder.build();
        mDiscoveryRequest = selector.isEmpty() ? null : new MediaRouteDiscoveryRequest(selector, activeScan);
        for (ProviderInfo providerInfo : mProviders)
            providerInfo.mProvider.setDiscoveryRequest(mDiscoveryRequest);
    }

    void selectRoute(RouteInfo route) {
        if (!mRoutes.contains(route)) {
            Log.w(TAG, "Ignoring attempt to select removed route: " + route);
            return;
        }
        if (!route.isEnabled()) {
            Log.w(TAG, "Ignoring attempt to select disabled route: " + route);
            return;
        }
        if (route == mSelectedRoute)
            return;
        unselectCurrent();
        mSelectedRoute = route;
        mSelectedController = route.mProvider.mProvider.onCreateRouteController(route.mDescriptorId);
        if (mSelectedController != null)
            mSelectedController.onSelect();
        dispatchRouteEvent(RouteEvent.SELECTED, route);
    }

    /** Unselects the selected route, releasing its controller; the reason is not kept. */
    public void unselect(int reason) {
        // The reason is not range-checked and no route is selected afterwards; the library throws
        // IllegalArgumentException for a reason outside 0 to 3 and selects its default route.
        unselectCurrent();
    }

    private void unselectCurrent() {
        if (mSelectedRoute == null)
            return;
        RouteInfo route = mSelectedRoute;
        if (mSelectedController != null) {
            mSelectedController.onUnselect();
            mSelectedController.onRelease();
            mSelectedController = null;
        }
        mSelectedRoute = null;
        dispatchRouteEvent(RouteEvent.UNSELECTED, route);
    }

    private enum RouteEvent { ADDED, REMOVED, CHANGED, SELECTED, UNSELECTED }

    /** Posts the event to every callback whose selector the route matches. */
    private void dispatchRouteEvent(final RouteEvent event, final RouteInfo route) {
        for (final CallbackRecord record : new ArrayList<CallbackRecord>(mCallbackRecords)) {
            if (!route.matchesSelector(record.mSelector))
                continue;
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    Callback cb = record.mCallback;
                    switch (event) {
                        case ADDED: cb.onRouteAdded(MediaRouter.this, route); break;
                        case REMOVED: cb.onRouteRemoved(MediaRouter.this, route); break;
                        case CHANGED: cb.onRouteChanged(MediaRouter.this, route); break;
                        case SELECTED: cb.onRouteSelected(MediaRouter.this, route); break;
                        case UNSELECTED: cb.onRouteUnselected(MediaRouter.this, route); break;
                    }
                }
            });
        }
    }

    private static final class CallbackRecord {
        final Callback mCallback;
        MediaRouteSelector mSelector = MediaRouteSelector.EMPTY;
        int mFlags;

        CallbackRecord(Callback callback) {
            mCallback = callback;
        }
    }

    /** Route events, delivered on the main thread. */
    public static abstract class Callback {
        public void onRouteSelected(MediaRouter router, RouteInfo route) {
        }

        public void onRouteUnselected(MediaRouter router, RouteInfo route) {
        }

        public void onRouteAdded(MediaRouter router, RouteInfo route) {
        }

        public void onRouteRemoved(MediaRouter router, RouteInfo route) {
        }

        public void onRouteChanged(MediaRouter router, RouteInfo route) {
        }
    }

    /** Result of a control request. */
    public static abstract class ControlRequestCallback {
        public void onResult(Bundle data) {
        }

        public void onError(String error, Bundle data) {
        }
    }

    /** A provider known to the router. */
    public static final class ProviderInfo {
        final MediaRouteProvider mProvider;
        final String mPackageName;
        MediaRouteProviderDescriptor mDescriptor;
        final ArrayList<RouteInfo> mRoutes = new ArrayList<RouteInfo>();

        ProviderInfo(MediaRouteProvider provider, String packageName) {
            mProvider = provider;
            mPackageName = packageName;
        }

        public String getPackageName() {
            return mPackageName;
        }

        RouteInfo findRoute(String descriptorId) {
            for (RouteInfo route : mRoutes) {
                if (route.mDescriptorId.equals(descriptorId))
                    return route;
            }
            return null;
        }
    }

    /** A route published by a provider. */
    public static final class RouteInfo {
        public static final int PLAYBACK_TYPE_LOCAL = 0;
        public static final int PLAYBACK_TYPE_REMOTE = 1;
        public static final int PLAYBACK_VOLUME_FIXED = 0;
        public static final int PLAYBACK_VOLUME_VARIABLE = 1;

        final ProviderInfo mProvider;
        final String mDescriptorId;
        MediaRouteDescriptor mDescriptor;

        RouteInfo(ProviderInfo provider, String descriptorId) {
            mProvider = provider;
            mDescriptorId = descriptorId;
        }

        public ProviderInfo getProvider() {
            return mProvider;
        }

        /** Unique id: the provider's package and the descriptor id. */
        public String getId() {
            return mProvider.getPackageName() + ":" + mDescriptorId;
        }

        public String getName() {
            return mDescriptor.getName();
        }

        public String getDescription() {
            return mDescriptor.getDescription();
        }

        public boolean isEnabled() {
            return mDescriptor.isEnabled();
        }

        /** True if any control filter has any of the selector's categories. */
        public boolean matchesSelector(MediaRouteSelector selector) {
            if (selector == null)
                throw new IllegalArgumentException("selector must not be null");
            return selector.matchesControlFilters(mDescriptor.getControlFilters());
        }

        public void select() {
            MediaRouter router = mProvider.mProvider.mRouter;
            if (router != null)
                router.selectRoute(this);
        }

        /**
         * Passes the request to the controller if this route is selected; if no controller handles
         * it, the callback gets onError(null, null).
         */
        public void sendControlRequest(Intent intent, ControlRequestCallback callback) {
            if (intent == null)
                throw new IllegalArgumentException("intent must not be null");
            MediaRouter router = mProvider.mProvider.mRouter;
            if (router != null && router.mSelectedRoute == this && router.mSelectedController != null
                    && router.mSelectedController.onControlRequest(intent, callback))
                return;
            if (callback != null)
                callback.onError(null, null);
        }

        @Override
        public String toString() {
            return "MediaRouter.RouteInfo{ id=" + getId() + ", name=" + getName() + ", description="
                    + getDescription() + ", enabled=" + isEnabled() + " }";
        }
    }
}
