// Stand-in for org.fourthline.cling.model.meta.Service (Cling UPnP stack): a service of a device.
package org.fourthline.cling.model.meta;

import org.fourthline.cling.model.types.ServiceType;

public abstract class Service {
    private final ServiceType serviceType;
    private Device device;

    /**
     * Cling's constructor also takes a service ID, actions and state variables.
     */
    protected Service(ServiceType serviceType) {
        this.serviceType = serviceType;
    }

    public ServiceType getServiceType() {
        return serviceType;
    }

    public Device getDevice() {
        return device;
    }

    void setDevice(Device device) {
        this.device = device;
    }

    @Override
    public String toString() {
        return "(" + getClass().getSimpleName() + ") " + serviceType;
    }
}
