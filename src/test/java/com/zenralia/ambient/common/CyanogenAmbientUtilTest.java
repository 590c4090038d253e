/*
 * Checks that the availability check returns the same result, 1, with no host installed and with a
 * host that is installed but not signed with a pinned certificate.
 */
package com.zenralia.ambient.common;

import static org.junit.Assert.assertEquals;

import com.dratano.host.Device;
import com.zenralia.ambient.core.host.AmbientHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CyanogenAmbientUtilTest {

    @Test
    public void hostIsMissingOrUntrusted() {
        assertEquals(1, CyanogenAmbientUtil.isCyanogenAmbientAvailable(Device.app()));
        // Installed, new enough, but not signed with a pinned certificate.
        AmbientHost.install();
        assertEquals(1, CyanogenAmbientUtil.isCyanogenAmbientAvailable(Device.app()));
    }
}
