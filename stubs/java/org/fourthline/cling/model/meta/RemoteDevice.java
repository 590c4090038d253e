// Stand-in for org.fourthline.cling.model.meta.RemoteDevice (Cling UPnP stack): a device found on
// the network, built from its description.
package org.fourthline.cling.model.meta;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;

public class RemoteDevice extends Device {
    private final RemoteDeviceIdentity identity;
    private final DeviceDetails details;
    private final RemoteService[] services;

    public RemoteDevice(RemoteDeviceIdentity identity, DeviceDetails details, RemoteService[] services) {
        this.identity = identity;
        this.details = details;
        this.services = services;
        for (RemoteService service : services)
            service.setDevice(this);
    }

    @Override
    public RemoteDeviceIdentity getIdentity() {
        return identity;
    }

    @Override
    public DeviceDetails getDetails() {
        return details;
    }

    @Override
    public RemoteService[] getServices() {
        return services;
    }

    /** Resolves a URI from the description against the URLBase, or else the descriptor URL. */
    public URL normalizeURI(URI relativeOrAbsoluteURI) {
        URL base = details.getBaseURL() != null ? details.getBaseURL() : identity.getDescriptorURL();
        try {
            return new URL(base, relativeOrAbsoluteURI.toString());
        }
        catch (MalformedURLException e) {
            throw new IllegalArgumentException("Can't resolve " + relativeOrAbsoluteURI + " against " + base, e);
        }
    }
}
