// Stand-in for org.fourthline.cling.android.AndroidUpnpServiceConfiguration (Cling UPnP stack):
// the stack's settings on Android. The stand-in has none to give: its search reads the devices
// named by the setting gallerynext.cast.devices (see ControlPoint).
package org.fourthline.cling.android;

import org.fourthline.cling.UpnpServiceConfiguration;

public class AndroidUpnpServiceConfiguration implements UpnpServiceConfiguration {
}
