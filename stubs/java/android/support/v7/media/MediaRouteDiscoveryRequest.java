// Stand-in for android.support.v7.media.MediaRouteDiscoveryRequest (support library
// mediarouter): what the router asks a provider to discover, and whether to scan actively.
package android.support.v7.media;

public final class MediaRouteDiscoveryRequest {
    private final MediaRouteSelector mSelector;
    private final boolean mActiveScan;

    public MediaRouteDiscoveryRequest(MediaRouteSelector selector, boolean activeScan) {
        if (selector == null)
            throw new IllegalArgumentException("selector must not be null");
        mSelector = selector;
        mActiveScan = activeScan;
    }

    public MediaRouteSelector getSelector() {
        return mSelector;
    }

    public boolean isActiveScan() {
        return mActiveScan;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof MediaRouteDiscoveryRequest))
            return false;
        MediaRouteDiscoveryRequest other = (MediaRouteDiscoveryRequest) o;
        return mSelector.equals(other.mSelector) && mActiveScan == other.mActiveScan;
    }

    @Override
    public int hashCode() {
        return mSelector.hashCode() ^ (mActiveScan ? 1 : 0);
    }

    @Override
    public String toString() {
        // Unlike the support library's toString, which also adds an isValid entry, this stub
        // prints only the selector and the scan flag.
        return "DiscoveryRequest{ selector=" + mSelector + ", activeScan=" + mActiveScan + " }";
    }
}
