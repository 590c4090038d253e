// Stand-in for org.fourthline.cling.model.message.header.UpnpHeader (Cling UPnP stack): a header
// of a UPnP message, here only used as a search target.
package org.fourthline.cling.model.message.header;

public abstract class UpnpHeader {
    /** The header value as sent, e.g. "ssdp:all". */
    public abstract String getString();

    @Override
    public String toString() {
        return getClass().getSimpleName() + " '" + getString() + "'";
    }
}
