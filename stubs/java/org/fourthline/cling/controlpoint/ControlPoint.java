// Stand-in for org.fourthline.cling.controlpoint.ControlPoint (Cling UPnP stack). A search does
// no SSDP multicast: on a background thread it reads the description of every device address
// in the setting gallerynext.cast.devices, a comma-separated list of description URLs (empty by
// default; HTTP GET of the description XML), and adds each device to the registry, which tells
// the listeners. A device that can no longer be read is removed.
package org.fourthline.cling.controlpoint;

import org.fourthline.cling.model.message.header.UpnpHeader;
import org.fourthline.cling.model.meta.DeviceDetails;
import org.fourthline.cling.model.meta.RemoteDevice;
import org.fourthline.cling.model.meta.RemoteDeviceIdentity;
import org.fourthline.cling.model.meta.RemoteService;
import org.fourthline.cling.model.types.ServiceType;
import org.fourthline.cling.model.types.UDN;
import org.fourthline.cling.registry.Registry;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

public class ControlPoint {
    private static final Logger log = Logger.getLogger(ControlPoint.class.getName());
    private static final int TIMEOUT_MILLIS = 5000;

    private final Registry registry;
    private final ExecutorService executor = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, "cling-search");
            thread.setDaemon(true);
            return thread;
        }
    });

    public ControlPoint(Registry registry) {
        this.registry = registry;
    }

    /**
     * Reads the configured devices in the background. Every search target matches them all, as
     * "ssdp:all" (STAllHeader) does.
     */
    public void search(final UpnpHeader searchType) {
        if (executor.isShutdown())
            return;
        final Collection<URL> locations = new ArrayList<URL>();
        for (String location : System.getProperty("gallerynext.cast.devices", "").split(",")) {
            location = location.trim();
            if (location.length() == 0)
                continue;
            try {
                locations.add(new URL(location));
            }
            catch (MalformedURLException e) {
                log.warning("Bad device description URL: " + location);
            }
        }
        log.fine("Searching " + searchType + " at " + locations);
        executor.execute(new Runnable() {
            @Override
            public void run() {
                for (URL location : locations) {
                    if (executor.isShutdown())
                        return;
                    try {
                        registry.addDevice(readDevice(location));
                    }
                    catch (Exception e) {
                        log.log(Level.WARNING, "Can't read device description at " + location, e);
                        // A device leaves the registry only when a later search fails to read its
                        // description, unlike Cling, which also drops devices on byebye notices or
                        // when their announced max-age runs out.
                        for (RemoteDevice known : registry.getRemoteDevices()) {
                            if (location.equals(known.getIdentity().getDescriptorURL()))
                                registry.removeDevice(known);
                        }
                    }
                }
            }
        });
    }

    /** Stops any running search; called when the UPnP service shuts down. */
    public void shutdown() {
        executor.shutdownNow();
    }

    static RemoteDevice readDevice(URL location) throws Exception {
        Document doc;
        HttpURLConnection conn = (HttpURLConnection) location.openConnection();
        try {
            conn.setConnectTimeout(TIMEOUT_MILLIS);
            conn.setReadTimeout(TIMEOUT_MILLIS);
            int code = conn.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK)
                throw new Exception("HTTP " + code);
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            DocumentBuilder builder = factory.newDocumentBuilder();
            InputStream in = conn.getInputStream();
            try {
                doc = builder.parse(in);
            }
            finally {
                in.close();
            }
        }
        finally {
            conn.disconnect();
        }

        Element root = doc.getDocumentElement();
        // Only the root device is taken, and any embedded devices under its deviceList are
        // ignored, unlike Cling, which builds them as child devices.
        Element device = child(root, "device");
        if (device == null)
            throw new Exception("No device element");
        String udn = text(child(device, "UDN"));
        if (udn == null || udn.length() == 0)
            throw new Exception("No UDN");
        String urlBase = text(child(root, "URLBase"));
        URL baseURL = urlBase != null && urlBase.length() > 0 ? new URL(urlBase) : null;

        List<RemoteService> services = new ArrayList<RemoteService>();
        Element serviceList = child(device, "serviceList");
        if (serviceList != null) {
            // Each service keeps only its serviceType and controlURL, and its SCPDURL is never
            // fetched, unlike Cling, which downloads every service description before the device
            // is added.
            for (Element service : children(serviceList, "service")) {
                String serviceType = text(child(service, "serviceType"));
                String controlURL = text(child(service, "controlURL"));
                if (serviceType == null)
                    continue;
                try {
                    services.add(new RemoteService(ServiceType.valueOf(serviceType),
                            URI.create(controlURL != null ? controlURL : "")));
                }
                catch (IllegalArgumentException e) {
                    log.warning("Skipping service " + serviceType + ": " + e.getMessage());
                }
            }
        }

        return new RemoteDevice(
                new RemoteDeviceIdentity(UDN.valueOf(udn), location),
                new DeviceDetails(baseURL, text(child(device, "friendlyName"))),
                services.toArray(new RemoteService[services.size()]));
    }

    private static List<Element> children(Element parent, String name) {
        List<Element> result = new ArrayList<Element>();
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) {
                String local = n.getLocalName() != null ? n.getLocalName() : n.getNodeName();
                if (name.equals(local))
                    result.add((Element) n);
            }
        }
        return result;
    }

    private static Element child(Element parent, String name) {
        List<Element> found = children(parent, name);
        return found.isEmpty() ? null : found.get(0);
    }

    private static String text(Element e) {
        return e != null ? e.getTextContent().trim() : null;
    }
}
