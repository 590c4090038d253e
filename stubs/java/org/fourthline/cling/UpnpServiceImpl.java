// Stand-in for org.fourthline.cling.UpnpServiceImpl (Cling UPnP stack): builds the registry, adds
// the listeners to it and creates the control point that fills it.
package org.fourthline.cling;

import org.fourthline.cling.controlpoint.ControlPoint;
import org.fourthline.cling.registry.Registry;
import org.fourthline.cling.registry.RegistryImpl;
import org.fourthline.cling.registry.RegistryListener;

public class UpnpServiceImpl implements UpnpService {
    protected final UpnpServiceConfiguration configuration;
    protected final Registry registry;
    protected final ControlPoint controlPoint;

    public UpnpServiceImpl(UpnpServiceConfiguration configuration, RegistryListener... registryListeners) {
        this.configuration = configuration;
        registry = new RegistryImpl();
        for (RegistryListener listener : registryListeners)
            registry.addListener(listener);
        // No router or protocol factory is built here, unlike Cling, whose constructor also starts
        // the network router; devices only reach the registry through ControlPoint.search.
        controlPoint = new ControlPoint(registry);
    }

    @Override
    public UpnpServiceConfiguration getConfiguration() {
        return configuration;
    }

    @Override
    public Registry getRegistry() {
        return registry;
    }

    @Override
    public ControlPoint getControlPoint() {
        return controlPoint;
    }

    @Override
    public synchronized void shutdown() {
        controlPoint.shutdown();
        registry.shutdown();
    }
}
