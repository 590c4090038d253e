// Stand-in for org.fourthline.cling.model.meta.RemoteService (Cling UPnP stack): a service of a
// remote device, with its control URL as written in the description.
package org.fourthline.cling.model.meta;

import org.fourthline.cling.model.types.ServiceType;

import java.net.URI;

public class RemoteService extends Service {
    private final URI controlURI;

    public RemoteService(ServiceType serviceType, URI controlURI) {
        super(serviceType);
        this.controlURI = controlURI;
    }

    /** The control URL, possibly relative; see RemoteDevice.normalizeURI. */
    public URI getControlURI() {
        return controlURI;
    }

    @Override
    public RemoteDevice getDevice() {
        return (RemoteDevice) super.getDevice();
    }
}
