// Stand-in for org.fourthline.cling.model.meta.DeviceDetails (Cling UPnP stack): the friendly name
// and the URLBase of a device description.
package org.fourthline.cling.model.meta;

import java.net.URL;

public class DeviceDetails {
    private final URL baseURL;
    private final String friendlyName;

    public DeviceDetails(URL baseURL, String friendlyName) {
        this.baseURL = baseURL;
        this.friendlyName = friendlyName;
    }

    /** The description's URLBase, or null if it has none. */
    public URL getBaseURL() {
        return baseURL;
    }

    public String getFriendlyName() {
        return friendlyName;
    }
}
