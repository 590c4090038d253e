// Stand-in for android.support.v7.media.MediaRouteProvider (support library mediarouter): a source
// of routes that the MediaRouter asks to discover and to create route controllers.
package android.support.v7.media;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

public abstract class MediaRouteProvider {
    private final Context mContext;
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    private MediaRouteDiscoveryRequest mDiscoveryRequest;
    private boolean mPendingDiscoveryRequestChange;
    private MediaRouteProviderDescriptor mDescriptor;
    private boolean mPendingDescriptorChange;

    /** The router this provider publishes to, set when the router connects to it. */
    MediaRouter mRouter;

    public MediaRouteProvider(Context context) {
        if (context == null)
            throw new IllegalArgumentException("context must not be null");
        mContext = context;
    }

    public final Context getContext() {
        return mContext;
    }

    /** Handler on the main thread; the provider's callbacks run on it. */
    public final Handler getHandler() {
        return mHandler;
    }

    public final MediaRouteDiscoveryRequest getDiscoveryRequest() {
        return mDiscoveryRequest;
    }

    /**
     * Stores the request and posts onDiscoveryRequestChanged; several changes before it runs are
     * delivered once, with the latest request.
     */
    final void setDiscoveryRequest(MediaRouteDiscoveryRequest request) {
        if (mDiscoveryRequest == request || (mDiscoveryRequest != null && mDiscoveryRequest.equals(request)))
            return;
        mDiscoveryRequest = request;
        if (!mPendingDiscoveryRequestChange) {
            mPendingDiscoveryRequestChange = true;
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mPendingDiscoveryRequestChange = false;
                    onDiscoveryRequestChanged(mDiscoveryRequest);
                }
            });
        }
    }

    /** Called on the handler when the router's discovery request changes; null means stop. */
    public void onDiscoveryRequestChanged(MediaRouteDiscoveryRequest request) {
    }

    public final MediaRouteProviderDescriptor getDescriptor() {
        return mDescriptor;
    }

    /** Publishes the routes; the router rebuilds its routes from them on the main thread. */
    public final void setDescriptor(MediaRouteProviderDescriptor descriptor) {
        if (mDescriptor == descriptor)
            return;
        mDescriptor = descriptor;
        if (!mPendingDescriptorChange) {
            mPendingDescriptorChange = true;
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mPendingDescriptorChange = false;
                    if (mRouter != null)
                        mRouter.updateProviderDescriptor(MediaRouteProvider.this);
                }
            });
        }
    }

    /** Returns a controller for the route, or null if the route is unknown. */
    public RouteController onCreateRouteController(String routeId) {
        return null;
    }

    /**
     * Controls one selected route. The router calls onSelect after creating it, and onUnselect then
     * onRelease when another route is selected or the route goes away.
     */
    public static abstract class RouteController {
        public void onRelease() {
        }

        public void onSelect() {
        }

        public void onUnselect() {
        }

        /** Returns true if the request was handled; the callback is then answered by the controller. */
        public boolean onControlRequest(Intent intent, MediaRouter.ControlRequestCallback callback) {
            return false;
        }
    }
}
