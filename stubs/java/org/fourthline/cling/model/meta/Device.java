// Stand-in for org.fourthline.cling.model.meta.Device (Cling UPnP stack): a device with its
// identity, details and services.
package org.fourthline.cling.model.meta;

import org.fourthline.cling.model.types.ServiceType;

public abstract class Device {
    public abstract DeviceIdentity getIdentity();

    public abstract DeviceDetails getDetails();

    public abstract Service[] getServices();

    /** The first service of the given type, in that version or later, or null. */
    public Service findService(ServiceType serviceType) {
        for (Service service : getServices()) {
            if (service.getServiceType().implementsVersion(serviceType))
                return service;
        }
        return null;
    }

    @Override
    public String toString() {
        return "(" + getClass().getSimpleName() + ") Identity: " + getIdentity()
                + ", Name: " + getDetails().getFriendlyName();
    }
}
