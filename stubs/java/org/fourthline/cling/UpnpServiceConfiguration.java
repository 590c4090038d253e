// Stand-in for org.fourthline.cling.UpnpServiceConfiguration (Cling UPnP stack): the settings a
// UpnpServiceImpl is built with. The stand-in does no networking of its own, so it has none.
package org.fourthline.cling;

public interface UpnpServiceConfiguration {
}
