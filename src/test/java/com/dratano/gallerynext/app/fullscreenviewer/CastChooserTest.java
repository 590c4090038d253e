package com.dratano.gallerynext.app.fullscreenviewer;

import static org.junit.Assert.assertEquals;

import android.support.v7.media.MediaRouter;
import android.widget.ListView;

import com.dratano.host.Device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.HashSet;

@RunWith(RobolectricTestRunner.class)
public class CastChooserTest {

    @Test
    public void castShowsTheDevicesOnTheNetwork() throws Exception {
        FullscreenViewer viewer = CastHelper.launchViewer(Device.SAMPLE_PHOTOS).get();
        ListView list = CastHelper.openCast(viewer, 2);
        HashSet<String> names = new HashSet<>();
        for (int i = 0; i < 2; i++) {
            names.add(((MediaRouter.RouteInfo) list.getAdapter().getItem(i)).getName());
        }
        assertEquals(new HashSet<>(Arrays.asList("Living room Roku", "Bedroom TV")), names);
    }
}
