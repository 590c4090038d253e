// Stand-in for org.fourthline.cling.UpnpServiceConfiguration (Cling UPnP stack). The stand-in
// does no SSDP multicast; instead the configuration names the device description addresses that
// a search reads.
package org.fourthline.cling;

import java.net.URL;
import java.util.Collection;

public interface UpnpServiceConfiguration {
    /** Description (LOCATION) URLs of the devices a search looks at. */
    Collection<URL> getDeviceDescriptorURLs();
}
