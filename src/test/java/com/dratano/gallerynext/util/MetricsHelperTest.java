package com.dratano.gallerynext.util;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import com.dratano.host.Device;
import com.zenralia.ambient.analytics.internal.AnalyticsApiImpl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class MetricsHelperTest {

    @Test
    public void sharesWithoutTheHostAreReportedAsUnavailable() {
        // No host: nothing serves the analytics action, so bindService fails as on a device.
        shadowOf(Device.app()).declareActionUnbindable(AnalyticsApiImpl.ACTION_BIND_ANALYTICS_SERVICE);
        // Each share tries the host again rather than taking the failed bind for a bound one.
        for (int i = 0; i < 2; i++) {
            MetricsHelper.sendEvents(Collections.singletonList(
                    MetricsHelper.buildVideoShareEvent("VID_0002.mp4", null)));
        }
        int unavailable = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("MetricsHelper")) {
            unavailable += item.msg.startsWith("Analytics unavailable, dropping 1 ") ? 1 : 0;
        }
        assertEquals(2, unavailable);
    }
}
