package com.dratano.gallerynext.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import com.dratano.host.Device;
import com.zenralia.ambient.analytics.AnalyticsServices;
import com.zenralia.ambient.analytics.internal.AnalyticsApiImpl;
import com.zenralia.ambient.common.api.AmbientApiClient;
import com.zenralia.ambient.common.api.CommonStatusCodes;
import com.zenralia.ambient.core.host.AmbientHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowLog;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class MetricsHelperTest {

    @Test
    public void sharesWithoutTheHostAreReportedAsUnavailable() {
        // No host: nothing serves the analytics action, so bindService fails as on a device.
        shadowOf(Device.app()).declareActionUnbindable(AnalyticsApiImpl.ACTION_BIND_ANALYTICS_SERVICE);
        AmbientApiClient failed = new AmbientApiClient.Builder(Device.app())
                .addApi(AnalyticsServices.API).build();
        failed.connect();
        // Each share tries the host again rather than taking the failed bind for a bound one.
        for (int i = 0; i < 3; i++) {
            if (i == 2) {
                // The host comes before the last share, which binds it.
                shadowOf(ShadowInstrumentation.getInstrumentation()).getUnbindableActions().clear();
                AmbientHost.install();
            }
            MetricsHelper.sendEvents(Collections.singletonList(
                    MetricsHelper.buildVideoShareEvent("VID_0002.mp4", null)));
        }
        Device.settle();
        // The client whose bind failed is not reported connected by the later bind.
        assertFalse(failed.isConnected());
        int unavailable = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("MetricsHelper")) {
            // The log names why: the result's status.
            unavailable += item.msg.equals("Analytics unavailable, dropping 1 events: "
                    + CommonStatusCodes.getStatusCodeString(CommonStatusCodes.SERVICE_MISSING)) ? 1 : 0;
        }
        assertEquals(2, unavailable);
    }
}
