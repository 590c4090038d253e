// Stands in for a DLNA media renderer on 127.0.0.1: GET /description.xml gives the device
// description with the AVTransport:1 service; its control URL answers the SOAP actions
// SetAVTransportURI, Play, Pause, Stop, Seek, GetTransportInfo and GetPositionInfo, keeping the
// transport state. On Play it fetches CurrentURI from the phone as a renderer would. Point the app
// at it with System.setProperty("gallerynext.cast.devices", renderer.getDescriptionUrl()).
package com.dratano.host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.xml.parsers.DocumentBuilderFactory;

public class DlnaRenderer implements Closeable {
    public static final String SERVICE_TYPE = "urn:schemas-upnp-org:service:AVTransport:1";
    private static final String CONTROL_PATH = "/upnp/control/AVTransport1";
    private static final String SOAP_NS = "http://schemas.xmlsoap.org/soap/envelope/";

    /** One SOAP action received: its name and arguments, in order. */
    public static final class Action {
        public final String name;
        public final Map<String, String> args;

        Action(String name, Map<String, String> args) {
            this.name = name;
            this.args = Collections.unmodifiableMap(args);
        }

        @Override
        public String toString() {
            return name + " " + args;
        }
    }

    private final HttpServer mServer;
    private final ExecutorService mFetcher = Executors.newSingleThreadExecutor();
    private final String mName;
    private final String mUdn = UUID.randomUUID().toString();
    private final List<Action> mActions = new ArrayList<>();
    private final List<MediaFetch> mFetches = new ArrayList<>();

    private String mState = "NO_MEDIA_PRESENT";
    private String mUri = "";
    private String mMetaData = "";
    private long mPositionMillis;
    private long mPlayingSince;

    public DlnaRenderer(String friendlyName) throws IOException {
        mName = friendlyName;
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mServer.createContext("/", this::handle);
        mServer.start();
    }

    /** E.g. "http://127.0.0.1:40123/description.xml". */
    public String getDescriptionUrl() {
        return "http://127.0.0.1:" + mServer.getAddress().getPort() + "/description.xml";
    }

    public String getFriendlyName() {
        return mName;
    }

    /** SOAP actions received, in order. */
    public synchronized List<Action> getActions() {
        return new ArrayList<>(mActions);
    }

    /** Media fetched on Play, in order. */
    public synchronized List<MediaFetch> getFetches() {
        return new ArrayList<>(mFetches);
    }

    /** The UPnP transport state, e.g. "PLAYING" or "PAUSED_PLAYBACK". */
    public synchronized String getTransportState() {
        return mState;
    }

    public synchronized String getCurrentUri() {
        return mUri;
    }

    /** The DIDL-Lite metadata given with the current URI. */
    public synchronized String getCurrentUriMetaData() {
        return mMetaData;
    }

    /** Waits until at least count fetches are done; returns false on timeout. */
    public synchronized boolean awaitFetches(int count, long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (mFetches.size() < count) {
            long left = end - System.currentTimeMillis();
            if (left <= 0) {
                return false;
            }
            wait(left);
        }
        return true;
    }

    @Override
    public void close() {
        mServer.stop(0);
        mFetcher.shutdownNow();
        try {
            mFetcher.awaitTermination(5, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String method = ex.getRequestMethod();
            String path = ex.getRequestURI().getPath();
            if (method.equals("GET") && path.equals("/description.xml")) {
                RokuDevice.send(ex, 200, "text/xml; charset=\"utf-8\"", description());
            } else if (method.equals("POST") && path.equals(CONTROL_PATH)) {
                control(ex);
            } else {
                RokuDevice.send(ex, 404, "text/plain", "Not found");
            }
        } finally {
            ex.close();
        }
    }

    /**
     * Only AVTransport is listed, though the MediaRenderer:1 device type also requires
     * RenderingControl and ConnectionManager. The SCPD and event URLs named here get 404 from
     * handle, so no service description or events are served as on a real renderer.
     */
    private String description() {
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n"
                + "<root xmlns=\"urn:schemas-upnp-org:device-1-0\">\n"
                + "<specVersion><major>1</major><minor>0</minor></specVersion>\n"
                + "<device>\n"
                + "<deviceType>urn:schemas-upnp-org:device:MediaRenderer:1</deviceType>\n"
                + "<friendlyName>" + RokuDevice.escape(mName) + "</friendlyName>\n"
                + "<manufacturer>Stand-in</manufacturer>\n"
                + "<modelName>DLNA renderer stand-in</modelName>\n"
                + "<UDN>uuid:" + mUdn + "</UDN>\n"
                + "<serviceList><service>\n"
                + "<serviceType>" + SERVICE_TYPE + "</serviceType>\n"
                + "<serviceId>urn:upnp-org:serviceId:AVTransport</serviceId>\n"
                + "<SCPDURL>/AVTransport.xml</SCPDURL>\n"
                + "<controlURL>" + CONTROL_PATH + "</controlURL>\n"
                + "<eventSubURL>/upnp/event/AVTransport1</eventSubURL>\n"
                + "</service></serviceList>\n"
                + "</device>\n"
                + "</root>\n";
    }

    /** Parses the SOAP request, checks it against SOAPACTION and answers it. */
    private void control(HttpExchange ex) throws IOException {
        Element action;
        try (InputStream in = ex.getRequestBody()) {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            Document doc = factory.newDocumentBuilder().parse(in);
            Element body = first(doc.getDocumentElement(), SOAP_NS, "Body");
            action = body != null ? first(body, SERVICE_TYPE, null) : null;
        } catch (Exception e) {
            fault(ex, 402, "Invalid Args");
            return;
        }
        String soapAction = ex.getRequestHeaders().getFirst("SOAPACTION");
        if (action == null || soapAction == null
                || !soapAction.replace("\"", "").trim().equals(SERVICE_TYPE + "#" + action.getLocalName())) {
            fault(ex, 401, "Invalid Action");
            return;
        }
        Map<String, String> args = new LinkedHashMap<>();
        for (Node n = action.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) {
                args.put(n.getLocalName(), n.getTextContent());
            }
        }
        String name = action.getLocalName();
        synchronized (this) {
            mActions.add(new Action(name, args));
        }
        if (!"0".equals(args.get("InstanceID"))) {
            fault(ex, 718, "Invalid InstanceID");
            return;
        }

        String out;
        synchronized (this) {
            switch (name) {
                case "SetAVTransportURI":
                    mUri = args.getOrDefault("CurrentURI", "");
                    mMetaData = args.getOrDefault("CurrentURIMetaData", "");
                    mState = "STOPPED";
                    mPositionMillis = 0;
                    out = "";
                    break;
                case "Play":
                    if (mUri.isEmpty()) {
                        fault(ex, 701, "Transition not available");
                        return;
                    }
                    if (!mState.equals("PLAYING")) {
                        if (mState.equals("STOPPED")) {
                            final String uri = mUri;
                            // The whole URI is fetched once, and only on Play from STOPPED, rather
                            // than streamed as a renderer would. Resuming from PAUSED_PLAYBACK
                            // fetches nothing.
                            mFetcher.execute(() -> {
                                MediaFetch fetch = MediaFetch.get(uri);
                                synchronized (DlnaRenderer.this) {
                                    mFetches.add(fetch);
                                    DlnaRenderer.this.notifyAll();
                                }
                            });
                        }
                        mState = "PLAYING";
                        mPlayingSince = System.currentTimeMillis();
                    }
                    out = "";
                    break;
                case "Pause":
                    if (!mState.equals("PLAYING")) {
                        fault(ex, 701, "Transition not available");
                        return;
                    }
                    mPositionMillis = position();
                    mState = "PAUSED_PLAYBACK";
                    out = "";
                    break;
                case "Stop":
                    if (!mUri.isEmpty()) {
                        mState = "STOPPED";
                    }
                    mPositionMillis = 0;
                    out = "";
                    break;
                // Only the REL_TIME unit is accepted, whereas AVTransport also defines units such
                // as ABS_TIME and TRACK_NR. Any other unit gets error 710.
                case "Seek": {
                    long target = parseTime(args.get("Target"));
                    if (!"REL_TIME".equals(args.get("Unit")) || target < 0) {
                        fault(ex, 710, "Seek mode not supported");
                        return;
                    }
                    mPositionMillis = target;
                    mPlayingSince = System.currentTimeMillis();
                    out = "";
                    break;
                }
                case "GetTransportInfo":
                    out = "<CurrentTransportState>" + mState + "</CurrentTransportState>"
                            + "<CurrentTransportStatus>OK</CurrentTransportStatus>"
                            + "<CurrentSpeed>1</CurrentSpeed>";
                    break;
                case "GetPositionInfo": {
                    String time = formatTime(position());
                    // The duration is always NOT_IMPLEMENTED here. While PLAYING, position() keeps
                    // growing with wall-clock time, because nothing ends playback when the media
                    // runs out.
                    out = "<Track>" + (mUri.isEmpty() ? 0 : 1) + "</Track>"
                            + "<TrackDuration>NOT_IMPLEMENTED</TrackDuration>"
                            + "<TrackMetaData>" + RokuDevice.escape(mMetaData) + "</TrackMetaData>"
                            + "<TrackURI>" + RokuDevice.escape(mUri) + "</TrackURI>"
                            + "<RelTime>" + time + "</RelTime>"
                            + "<AbsTime>" + time + "</AbsTime>"
                            + "<RelCount>2147483647</RelCount>"
                            + "<AbsCount>2147483647</AbsCount>";
                    break;
                }
                default:
                    fault(ex, 401, "Invalid Action");
                    return;
            }
        }
        RokuDevice.send(ex, 200, "text/xml; charset=\"utf-8\"", envelope(
                "<u:" + name + "Response xmlns:u=\"" + SERVICE_TYPE + "\">" + out + "</u:" + name + "Response>"));
    }

    /** Playback position now: the last set position, plus the time played since. */
    private long position() {
        return mState.equals("PLAYING") ? mPositionMillis + System.currentTimeMillis() - mPlayingSince
                : mPositionMillis;
    }

    private static String envelope(String body) {
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
                + "<s:Envelope xmlns:s=\"" + SOAP_NS + "\" s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\">"
                + "<s:Body>" + body + "</s:Body></s:Envelope>";
    }

    private static void fault(HttpExchange ex, int code, String description) throws IOException {
        RokuDevice.send(ex, 500, "text/xml; charset=\"utf-8\"", envelope(
                "<s:Fault><faultcode>s:Client</faultcode><faultstring>UPnPError</faultstring><detail>"
                + "<UPnPError xmlns=\"urn:schemas-upnp-org:control-1-0\"><errorCode>" + code
                + "</errorCode><errorDescription>" + description + "</errorDescription></UPnPError>"
                + "</detail></s:Fault>"));
    }

    /** First child element in the namespace, with the local name (any if null). */
    private static Element first(Element parent, String ns, String localName) {
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && ns.equals(n.getNamespaceURI())
                    && (localName == null || localName.equals(n.getLocalName()))) {
                return (Element) n;
            }
        }
        return null;
    }

    static long parseTime(String time) {
        if (time == null) {
            return -1;
        }
        String[] parts = time.trim().split(":");
        if (parts.length != 3) {
            return -1;
        }
        try {
            return (Long.parseLong(parts[0]) * 3600 + Long.parseLong(parts[1]) * 60) * 1000
                    + Math.round(Double.parseDouble(parts[2]) * 1000);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    static String formatTime(long millis) {
        long s = Math.max(0, millis) / 1000;
        return String.format("%d:%02d:%02d", s / 3600, (s / 60) % 60, s % 60);
    }
}
