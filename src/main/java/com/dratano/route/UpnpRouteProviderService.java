/*
 * Media route provider service that finds UPnP devices with Cling and publishes one
 * remote-playback route per device and supported service type. An active discovery request in the
 * remote playback category starts a UpnpService search. After that, each registry add, update or
 * remove event rebuilds the whole route descriptor from the registry. Route ids encode the service
 * type and the device UDN, and onCreateRouteController decodes them to build the matching
 * controller from serviceRoutes. A new discovery request, or onDestroy, shuts the previous
 * UpnpService down first.
 */
package com.dratano.route;

import android.content.Context;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.support.v7.media.MediaControlIntent;
import android.support.v7.media.MediaRouteDescriptor;
import android.support.v7.media.MediaRouteDiscoveryRequest;
import android.support.v7.media.MediaRouteProvider;
import android.support.v7.media.MediaRouteProviderDescriptor;
import android.support.v7.media.MediaRouteProviderService;
import android.support.v7.media.MediaRouter;
import android.util.Log;

import java.util.Collection;
import java.util.Hashtable;

import org.fourthline.cling.UpnpService;
import org.fourthline.cling.UpnpServiceImpl;
import org.fourthline.cling.model.message.header.STAllHeader;
import org.fourthline.cling.model.meta.Device;
import org.fourthline.cling.model.meta.RemoteDevice;
import org.fourthline.cling.model.meta.Service;
import org.fourthline.cling.model.types.ServiceType;
import org.fourthline.cling.model.types.UDN;
import org.fourthline.cling.registry.Registry;
import org.fourthline.cling.registry.RegistryListener;

public class UpnpRouteProviderService extends MediaRouteProviderService {
    IntentFilter controlFilter;
    /**
     * Current UpnpService, or null while no active scan runs; updateDescriptor returns early and
     * onCreateRouteController defers to the base provider while it is null.
     */
    UpnpService upnp;

    /**
     * Each entry pairs a service type with the description shown on its routes and the controller
     * it creates. A device offering both types yields two routes.
     */
    private static ServiceRoute serviceRoutes[] = new ServiceRoute[] {
            new ServiceRoute(new ServiceType("schemas-upnp-org", "AVTransport", 1), "DLNA") {
                @Override
                protected MediaRouteProvider.RouteController onCreateRouteController(Context context, UpnpService upnp, Service service) {
                    return new ClingRouteController(context, service);
                }
            },
            new ServiceRoute(new ServiceType("roku-com", "ecp", 1), "Roku") {
                @Override
                protected MediaRouteProvider.RouteController onCreateRouteController(Context context, UpnpService upnp, Service service) {
                    return new RokuRouteController(context, service);
                }
            },
    };

    private abstract static class ServiceRoute {
        ServiceType serviceType;
        String description;
        public ServiceRoute(ServiceType serviceType, String description) {
            this.serviceType = serviceType;
            this.description = description;
        }

        protected abstract MediaRouteProvider.RouteController onCreateRouteController(Context context, UpnpService upnp, Service service);
    }

    class UpnpRouteProvider extends MediaRouteProvider {
        UpnpRouteProvider() {
            super(UpnpRouteProviderService.this);
        }

        /**
         * Every add, update or remove rebuilds the full route list from the registry's current
         * contents instead of patching a single route.
         */
        RegistryListener listener = new DummyUpnpListener() {
            @Override
            public void remoteDeviceAdded(Registry registry, RemoteDevice device) {
                updateDescriptor();
            }

            @Override
            public void remoteDeviceUpdated(Registry registry, RemoteDevice device) {
                updateDescriptor();
            }

            @Override
            public void remoteDeviceRemoved(Registry registry, RemoteDevice device) {
                updateDescriptor();
            }
        };

        void updateDescriptor() {
            UpnpService upnp = UpnpRouteProviderService.this.upnp;
            if (upnp == null)
                return;

            final MediaRouteProviderDescriptor.Builder builder = new MediaRouteProviderDescriptor.Builder();
            // routes is emptied and refilled here, so the id of a device that has left no longer
            // resolves in onCreateRouteController.
            routes.clear();

            Registry registry = upnp.getRegistry();
            for (ServiceRoute serviceRoute: serviceRoutes) {
                Collection<Device> devices = registry.getDevices(serviceRoute.serviceType);
                for (Device device: devices) {
                    try {
                        // The route id is the service type string, an at sign, then the device's
                        // UDN identifier string. onCreateRouteController splits it at the first at
                        // sign to recover the UDN.
                        String routeId = serviceRoute.serviceType.toString() + "@" + device.getIdentity().getUdn().getIdentifierString();
                        routes.put(routeId, serviceRoute);
                        // Volume is set to 100 of 100 and marked variable.
                        MediaRouteDescriptor route = new MediaRouteDescriptor.Builder(routeId, device.getDetails().getFriendlyName())
                                .addControlFilter(controlFilter)
                                .setPlaybackStream(AudioManager.STREAM_MUSIC)
                                .setDescription(serviceRoute.description)
                                .setEnabled(true)
                                .setPlaybackType(MediaRouter.RouteInfo.PLAYBACK_TYPE_REMOTE)
                                .setVolumeHandling(MediaRouter.RouteInfo.PLAYBACK_VOLUME_VARIABLE)
                                .setVolumeMax(100)
                                .setVolume(100)
                                .build();
                        builder.addRoute(route);
                    }
                    catch (Exception e) {
                        // Any failure while building a route is rethrown as an Error, which
                        // escapes the registry listener.
                        throw new Error("wtf");
                    }
                }
            }
            // setDescriptor runs on the provider's handler, not on the thread of the registry
            // listener that called updateDescriptor.
            getHandler().post(new Runnable() {
                @Override
                public void run() {
                    setDescriptor(builder.build());
                }
            });
        }

        /**
         * Maps each published route id to its ServiceRoute; only updateDescriptor fills it.
         */
        Hashtable<String, ServiceRoute> routes = new Hashtable<String, ServiceRoute>();

        @Override
        public RouteController onCreateRouteController(String routeId) {
            if (upnp == null)
                return super.onCreateRouteController(routeId);
            Registry registry = upnp.getRegistry();
            String[] parts = routeId.split("@", 2);
            if (parts.length != 2)
                return super.onCreateRouteController(routeId);
            // Passing false lets the lookup find embedded devices too, not only root devices.
            Device device = registry.getDevice(new UDN(parts[1]), false);
            if (device == null)
                return super.onCreateRouteController(routeId);

            ServiceRoute serviceRoute = routes.get(routeId);
            if (serviceRoute == null)
                return super.onCreateRouteController(routeId);

            return serviceRoute.onCreateRouteController(UpnpRouteProviderService.this, upnp, device.findService(serviceRoute.serviceType));
        }

        @Override
        public void onDiscoveryRequestChanged(MediaRouteDiscoveryRequest request) {
            super.onDiscoveryRequestChanged(request);

            // cleanup previous request
            cleanupUpnp();

            if (request == null || !request.isActiveScan())
                return;

            if (!request.getSelector().getControlCategories().contains(MediaControlIntent.CATEGORY_REMOTE_PLAYBACK)) {
                Log.i("UPNPSearch", "Not scanning for non remote playback");
                return;
            }

            Log.i("UPNPSearch", "Scanning...");
            CastUpnpServiceConfiguration configuration = new CastUpnpServiceConfiguration(getContext());
            upnp = new UpnpServiceImpl(configuration, listener);
            // Searches for all targets. Devices that answer are added to the registry, whose
            // listener then calls updateDescriptor.
            upnp.getControlPoint().search(new STAllHeader());
        }
    }

    /**
     * Exceptions from shutdown are ignored, and upnp is cleared either way.
     */
    private void cleanupUpnp() {
        if (upnp != null) {
            try {
                Log.i("UPNP", "Shutting down UPNP");
                upnp.shutdown();
            }
            catch (Exception e) {
            }
            upnp = null;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        cleanupUpnp();
        Log.i("UPNPSearch", "Destroying...");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every route descriptor shares this filter, which lists only the GALLERY_ROUTE category
        // and no actions.
        controlFilter = new IntentFilter();
        controlFilter.addCategory(LocalMediaServer.GALLERY_ROUTE);
    }

    @Override
    public MediaRouteProvider onCreateMediaRouteProvider() {
        return new UpnpRouteProvider();
    }
}
