// Stand-in for android.support.v7.media.MediaRouteProviderService (support library mediarouter):
// a service that the MediaRouter binds to reach the provider it creates. The router only binds
// services of its own package, so the binder is a local one exposing the provider object.
package android.support.v7.media;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

public abstract class MediaRouteProviderService extends Service {
    /** The action the service's intent filter declares. */
    public static final String SERVICE_INTERFACE = "android.media.MediaRouteProviderService";

    private MediaRouteProvider mProvider;

    public abstract MediaRouteProvider onCreateMediaRouteProvider();

    public MediaRouteProvider getMediaRouteProvider() {
        return mProvider;
    }

    /** The provider is created on the first bind, after onCreate. */
    @Override
    public IBinder onBind(Intent intent) {
        if (!SERVICE_INTERFACE.equals(intent.getAction()))
            return null;
        if (mProvider == null) {
            mProvider = onCreateMediaRouteProvider();
            if (mProvider == null)
                return null;
        }
        return new ProviderBinder(mProvider);
    }

    static final class ProviderBinder extends Binder {
        final MediaRouteProvider provider;

        ProviderBinder(MediaRouteProvider provider) {
            this.provider = provider;
        }
    }
}
