// Stand-in for org.fourthline.cling.model.message.header.STAllHeader (Cling UPnP stack): the
// "ssdp:all" search target, matching every device.
package org.fourthline.cling.model.message.header;

public class STAllHeader extends UpnpHeader {
    @Override
    public String getString() {
        return "ssdp:all";
    }
}
