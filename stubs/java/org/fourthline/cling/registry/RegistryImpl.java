// Stand-in for org.fourthline.cling.registry.RegistryImpl (Cling UPnP stack): an in-memory,
// thread-safe registry of remote devices keyed by UDN.
package org.fourthline.cling.registry;

import org.fourthline.cling.model.meta.Device;
import org.fourthline.cling.model.meta.RemoteDevice;
import org.fourthline.cling.model.types.ServiceType;
import org.fourthline.cling.model.types.UDN;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Remote devices never expire here, unlike Cling, whose maintenance thread drops devices once
 * their max-age lapses.
 */
public class RegistryImpl implements Registry {
    private final List<RegistryListener> listeners = new CopyOnWriteArrayList<RegistryListener>();
    private final LinkedHashMap<UDN, RemoteDevice> devices = new LinkedHashMap<UDN, RemoteDevice>();
    private boolean shutdown;

    @Override
    public void addListener(RegistryListener listener) {
        listeners.add(listener);
    }

    @Override
    public void addDevice(RemoteDevice device) {
        RemoteDevice previous;
        synchronized (this) {
            if (shutdown)
                return;
            previous = devices.put(device.getIdentity().getUdn(), device);
        }
        // Listeners run synchronously on the calling thread, whereas Cling hands each notification
        // to its listener executor.
        for (RegistryListener listener : listeners) {
            if (previous == null)
                listener.remoteDeviceAdded(this, device);
            else
                listener.remoteDeviceUpdated(this, device);
        }
    }

    @Override
    public boolean removeDevice(RemoteDevice device) {
        synchronized (this) {
            if (shutdown || devices.remove(device.getIdentity().getUdn()) == null)
                return false;
        }
        for (RegistryListener listener : listeners)
            listener.remoteDeviceRemoved(this, device);
        return true;
    }

    @Override
    public synchronized Collection<RemoteDevice> getRemoteDevices() {
        return new ArrayList<RemoteDevice>(devices.values());
    }

    @Override
    public synchronized Collection<Device> getDevices(ServiceType serviceType) {
        ArrayList<Device> result = new ArrayList<Device>();
        for (RemoteDevice device : devices.values()) {
            if (device.findService(serviceType) != null)
                result.add(device);
        }
        return result;
    }

    /**
     * The rootOnly flag is ignored, while Cling searches embedded devices when it is false.
     */
    @Override
    public synchronized Device getDevice(UDN udn, boolean rootOnly) {
        return devices.get(udn);
    }

    /** Clears the devices without telling the listeners of each removal. */
    @Override
    public void shutdown() {
        synchronized (this) {
            if (shutdown)
                return;
        }
        for (RegistryListener listener : listeners)
            listener.beforeShutdown(this);
        synchronized (this) {
            shutdown = true;
            devices.clear();
        }
        for (RegistryListener listener : listeners)
            listener.afterShutdown();
    }
}
