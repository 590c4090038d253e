// Stand-in for org.apache.http.Header of the Apache HttpClient copy that older Android releases
// ship; only the members the app calls.
package org.apache.http;

/**
 * One name/value header of a request.
 */
public interface Header {
    String getName();

    String getValue();
}
