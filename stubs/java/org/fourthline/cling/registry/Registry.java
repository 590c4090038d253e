// Stand-in for org.fourthline.cling.registry.Registry (Cling UPnP stack): the devices known to the
// UPnP stack.
package org.fourthline.cling.registry;

import org.fourthline.cling.model.meta.Device;
import org.fourthline.cling.model.meta.RemoteDevice;
import org.fourthline.cling.model.types.ServiceType;
import org.fourthline.cling.model.types.UDN;

import java.util.Collection;

public interface Registry {
    void addListener(RegistryListener listener);

    /** Adds the device, or replaces the one with the same UDN, and tells the listeners. */
    void addDevice(RemoteDevice device);

    boolean removeDevice(RemoteDevice device);

    Collection<RemoteDevice> getRemoteDevices();

    /** Devices with a service of the given type, in that version or later. */
    Collection<Device> getDevices(ServiceType serviceType);

    /** The device with this UDN, or null; the stand-in keeps root devices only. */
    Device getDevice(UDN udn, boolean rootOnly);

    void shutdown();
}
