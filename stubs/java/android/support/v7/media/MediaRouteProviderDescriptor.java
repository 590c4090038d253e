// Stand-in for android.support.v7.media.MediaRouteProviderDescriptor (support library
// mediarouter): the list of routes a provider currently publishes.
package android.support.v7.media;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class MediaRouteProviderDescriptor {
    private final List<MediaRouteDescriptor> mRoutes;

    MediaRouteProviderDescriptor(List<MediaRouteDescriptor> routes) {
        mRoutes = Collections.unmodifiableList(routes);
    }

    public List<MediaRouteDescriptor> getRoutes() {
        return mRoutes;
    }

    @Override
    public String toString() {
        return "MediaRouteProviderDescriptor{ routes=" + mRoutes + " }";
    }

    public static final class Builder {
        private final ArrayList<MediaRouteDescriptor> mRoutes = new ArrayList<MediaRouteDescriptor>();

        public Builder() {
        }

        public Builder addRoute(MediaRouteDescriptor route) {
            if (route == null)
                throw new IllegalArgumentException("route must not be null");
            // A descriptor added twice is kept twice here; the library's builder throws
            // IllegalArgumentException when the same descriptor is added again.
            mRoutes.add(route);
            return this;
        }

        public MediaRouteProviderDescriptor build() {
            return new MediaRouteProviderDescriptor(new ArrayList<MediaRouteDescriptor>(mRoutes));
        }
    }
}
