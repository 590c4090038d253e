// Stand-in for org.fourthline.cling.UpnpService (Cling UPnP stack): the running stack, with its
// registry of known devices and its control point.
package org.fourthline.cling;

import org.fourthline.cling.controlpoint.ControlPoint;
import org.fourthline.cling.registry.Registry;

public interface UpnpService {
    UpnpServiceConfiguration getConfiguration();

    Registry getRegistry();

    ControlPoint getControlPoint();

    /** Stops searching and clears the registry; listeners are not told of removed devices. */
    void shutdown();
}
