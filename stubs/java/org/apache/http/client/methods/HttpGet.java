// Stand-in for org.apache.http.client.methods.HttpGet of the Apache HttpClient copy that older
// Android releases ship; only the members the app and the Dropbox stand-in call.
package org.apache.http.client.methods;

import org.apache.http.Header;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

/**
 * A GET request that only carries its URI and headers; nothing is sent from here.
 */
public class HttpGet {
    private final URI mUri;
    private final List<Header> mHeaders = new ArrayList<>();

    public HttpGet(String uri) {
        mUri = URI.create(uri);
    }

    public URI getURI() {
        return mUri;
    }

    public void addHeader(final String name, final String value) {
        mHeaders.add(new Header() {
            @Override
            public String getName() {
                return name;
            }

            @Override
            public String getValue() {
                return value;
            }
        });
    }

    /**
     * Headers whose name matches, ignoring case, in the order they were added.
     */
    public Header[] getHeaders(String name) {
        List<Header> result = new ArrayList<>();
        for (Header header : mHeaders) {
            if (header.getName().equalsIgnoreCase(name)) {
                result.add(header);
            }
        }
        return result.toArray(new Header[result.size()]);
    }
}
