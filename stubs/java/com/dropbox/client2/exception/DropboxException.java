// Stand-in for com.dropbox.client2.exception.DropboxException of the Dropbox Android SDK (API v1).
package com.dropbox.client2.exception;

/**
 * Any failure of a Dropbox call: network, HTTP status or an unreadable reply.
 */
public class DropboxException extends Exception {
    public DropboxException(String detailMessage) {
        super(detailMessage);
    }

    public DropboxException(String detailMessage, Throwable cause) {
        super(detailMessage, cause);
    }
}
