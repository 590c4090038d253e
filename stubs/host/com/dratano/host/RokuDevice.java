// Stands in for a Roku player on 127.0.0.1 (ECP over HTTP): GET / gives the device description
// with the ECP service; POST /input/15985 (the app's channel) logs the request and, for a start
// (a=sta), fetches the media URL u from the phone as the channel would; POST /keypress/<key> is
// logged. Point the app at it with
// System.setProperty("gallerynext.cast.devices", device.getDescriptionUrl()).
package com.dratano.host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class RokuDevice implements Closeable {
    private final HttpServer mServer;
    private final ExecutorService mFetcher = Executors.newSingleThreadExecutor();
    private final String mName;
    private final String mUdn = UUID.randomUUID().toString();
    private final List<String> mLog = new ArrayList<>();
    private final List<MediaFetch> mFetches = new ArrayList<>();

    public RokuDevice(String friendlyName) throws IOException {
        mName = friendlyName;
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mServer.createContext("/", this::handle);
        mServer.start();
    }

    /**
     * The description URL, e.g. "http://127.0.0.1:40123". It has no trailing slash, as the app
     * appends "/input/15985" and "/keypress/..." to it.
     */
    public String getDescriptionUrl() {
        return "http://127.0.0.1:" + mServer.getAddress().getPort();
    }

    public String getFriendlyName() {
        return mName;
    }

    /** Requests received, e.g. "POST /keypress/Play" or "POST /input/15985?t=p&a=sta&...". */
    public synchronized List<String> getLog() {
        return new ArrayList<>(mLog);
    }

    /** Media the device fetched from the phone, in order. */
    public synchronized List<MediaFetch> getFetches() {
        return new ArrayList<>(mFetches);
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
            // The app joins paths onto the description URL; "//input" is the same path.
            String path = ex.getRequestURI().getPath().replaceAll("/+", "/");
            String query = ex.getRequestURI().getRawQuery();
            synchronized (this) {
                mLog.add(method + " " + path + (query != null ? "?" + query : ""));
            }

            if (method.equals("GET") && path.equals("/")) {
                send(ex, 200, "text/xml; charset=\"utf-8\"", description());
            } else if (method.equals("POST") && path.equals("/input/15985")) {
                Map<String, String> params = parseQuery(query);
                final String u = params.get("u");
                if ("sta".equals(params.get("a")) && u != null) {
                    mFetcher.execute(() -> {
                        MediaFetch fetch = MediaFetch.get(u);
                        synchronized (RokuDevice.this) {
                            mFetches.add(fetch);
                            RokuDevice.this.notifyAll();
                        }
                    });
                }
                send(ex, 200, "text/plain", "");
            } else if (method.equals("POST") && path.startsWith("/keypress/")) {
                send(ex, 200, "text/plain", "");
            } else {
                send(ex, 404, "text/plain", "Not found");
            }
        } finally {
            ex.close();
        }
    }

    private String description() {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\n"
                + "<root xmlns=\"urn:schemas-upnp-org:device-1-0\">\n"
                + "<specVersion><major>1</major><minor>0</minor></specVersion>\n"
                + "<device>\n"
                + "<deviceType>urn:roku-com:device:player:1-0</deviceType>\n"
                + "<friendlyName>" + escape(mName) + "</friendlyName>\n"
                + "<manufacturer>Roku</manufacturer>\n"
                + "<modelName>Stand-in</modelName>\n"
                + "<UDN>uuid:" + mUdn + "</UDN>\n"
                + "<serviceList><service>\n"
                + "<serviceType>urn:roku-com:service:ecp:1</serviceType>\n"
                + "<serviceId>urn:roku-com:serviceId:ecp1-0</serviceId>\n"
                + "<controlURL/><eventSubURL/><SCPDURL>ecp_SCPD.xml</SCPDURL>\n"
                + "</service></serviceList>\n"
                + "</device>\n"
                + "</root>\n";
    }

    static Map<String, String> parseQuery(String query) throws UnsupportedEncodingException {
        Map<String, String> params = new LinkedHashMap<>();
        if (query == null) {
            return params;
        }
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
            String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
            params.put(name, value);
        }
        return params;
    }

    static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    static void send(HttpExchange ex, int code, String contentType, String body) throws IOException {
        byte[] bytes = body.getBytes("UTF-8");
        ex.getResponseHeaders().set("Content-Type", contentType);
        ex.sendResponseHeaders(code, bytes.length > 0 ? bytes.length : -1);
        if (bytes.length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(bytes);
            }
        }
    }
}
