/*
 * Checks casting the viewed photo to each of two devices. Photos are copied into one folder with
 * ".JPG" extensions. The DLNA renderer must fetch exactly once, getting image/jpeg and the shown
 * file's exact bytes. The Roku must fetch once through a fit URL ending in 1920x1080, and its body
 * must decode to a 1920 by 1080 image.
 */
package com.dratano.gallerynext.app.fullscreenviewer;

import static com.dratano.gallerynext.app.fullscreenviewer.CastHelper.await;
import static com.dratano.gallerynext.app.fullscreenviewer.CastHelper.dlna;
import static com.dratano.gallerynext.app.fullscreenviewer.CastHelper.roku;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dratano.host.Device;
import com.dratano.host.MediaFetch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;

import javax.imageio.ImageIO;

/**
 * Native graphics mode makes the app's bitmap scaling produce real pixels, which the size check on
 * the Roku fetch decodes.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CastTest {

    @Test
    public void pickedDeviceShowsTheViewedPhoto() throws Exception {
        // Upper-case extensions, as cameras write them, which the media server does not list.
        File photos = Files.createTempDirectory("photos").toFile();
        // Files from every sample subfolder go into one flat folder, so two files with the same
        // name would make Files.copy throw.
        for (File dir : Device.SAMPLE_PHOTOS.listFiles()) {
            for (File f : dir.listFiles()) {
                Files.copy(f.toPath(), new File(photos, f.getName().replace(".jpg", ".JPG")).toPath());
            }
        }
        FullscreenViewer viewer = CastHelper.launchViewer(photos).get();

        CastHelper.pick(CastHelper.openCast(viewer, 2), "Bedroom TV");
        // The renderer must fetch exactly once; a second fetch would also stop the wait from
        // ending.
        await(() -> dlna.getFetches().size() == 1);
        MediaFetch fetch = dlna.getFetches().get(0);
        assertEquals("image/jpeg", fetch.contentType);
        File shown = CastHelper.renderedFile(photos);
        // The title from the renderer picks the file, and its bytes must equal the fetched body
        // exactly.
        assertArrayEquals(Files.readAllBytes(shown.toPath()), fetch.body);

        // The Roku gets the photo fitted into its 1920x1080 screen.
        CastHelper.pick(CastHelper.openCast(viewer, 2), "Living room Roku");
        await(() -> roku.getFetches().size() == 1);
        fetch = roku.getFetches().get(0);
        // The URL is the failure message, so a mismatch shows what was fetched.
        assertTrue(fetch.url, fetch.url.contains("/fit/") && fetch.url.endsWith("/1920x1080/airplay.jpg"));
        BufferedImage sent = ImageIO.read(new ByteArrayInputStream(fetch.body));
        assertEquals("1920x1080", sent.getWidth() + "x" + sent.getHeight());
    }
}
