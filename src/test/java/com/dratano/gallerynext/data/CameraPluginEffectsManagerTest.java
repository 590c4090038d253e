package com.dratano.gallerynext.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;

import com.dratano.host.Device;
import com.zenralia.ambient.camera.Effect;
import com.zenralia.ambient.core.host.AmbientHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CameraPluginEffectsManagerTest {

    @Test
    public void pluginChangeReloadsTheEffects() {
        Application app = Device.app();
        CameraPluginEffectsManager manager = CameraPluginEffectsManager.getInstance(app);
        // GalleryApp started a load at app start; without a host it finds no effects.
        Device.settle();
        assertEquals(0, manager.getEffects().size());

        // The host tells of its plugins as it comes.
        AmbientHost.install();
        Device.settle();

        assertEquals(2, manager.getEffects().size());
        Effect effect = manager.getEffectByTitle("com.zenralia.ambient.plugin.sample_8_clip.mp4");
        assertEquals("Shot with the Mono effect", effect.getShareText(app));
        assertNull(manager.getEffectByTitle("com.zenralia.ambient.plugin.sample_9_clip.mp4"));
    }
}
