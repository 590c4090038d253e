/*
 * Checks how the fullscreen viewer shows and shares a video whose file name follows the sample
 * plugin effect's naming. The page's play overlay must be visible, and the badge icon must lie
 * inside the picture's display rectangle. Sharing must put the effect's text into the inner send
 * intent. After the share result comes back, the app's analytics provider must hold exactly one
 * event in the share category. A temporary photos folder is installed on the device before
 * openOnDevicePhotos opens the viewer on it.
 */
package com.dratano.gallerynext.app.fullscreenviewer;

import static com.dratano.gallerynext.app.fullscreenviewer.FullscreenViewerMenuTest.openOnDevicePhotos;
import static com.dratano.gallerynext.app.fullscreenviewer.Viewer.currentPage;
import static com.dratano.gallerynext.app.fullscreenviewer.Viewer.idleUntil;
import static com.dratano.gallerynext.app.fullscreenviewer.Viewer.pager;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.RectF;
import android.os.Looper;
import android.view.View;

import com.dratano.gallerynext.R;
import com.dratano.host.Device;
import com.zenralia.ambient.internal.AnalyticsContract.AnalyticsEventContract;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import uk.co.senab.photoview.PhotoView;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FullscreenViewerVideoTest {

    @Test
    public void effectVideoShowsPlayOverlayBadgeAndSharesItsText() throws Exception {
        // A clip named the way the sample plugin's Vintage effect (unique id 7) names its files.
        File photos = Files.createTempDirectory("photos").toFile();
        File clip = new File(photos, "Movies/com.zenralia.ambient.plugin.sample_7_clip.mp4");
        clip.getParentFile().mkdirs();
        // The clip holds a single byte; only its name and its presence in the Movies folder matter
        // to this test.
        Files.write(clip.toPath(), new byte[] {0});
        Device.install(photos);

        FullscreenViewer viewer = openOnDevicePhotos();
        View page = currentPage(pager(viewer));
        assertEquals(View.VISIBLE, page.findViewById(R.id.fullscreen_video_overlay).getVisibility());
        // The badge shows over the picture drawn on the page.
        View badge = page.findViewById(R.id.fullscreen_badge_icon);
        // The badge becomes visible only after the device settles, so idleUntil settles up to five
        // times and then asserts.
        idleUntil(() -> badge.getVisibility() == View.VISIBLE);
        RectF picture = ((PhotoView) page.findViewById(R.id.full_image)).getDisplayRect();
        assertTrue(picture.contains(new RectF(badge.getX(), badge.getY(),
                badge.getX() + badge.getWidth(), badge.getY() + badge.getHeight())));

        // Share adds the effect's share text, and the share's result sends its metrics.
        shadowOf(viewer).clickMenuItem(R.id.action_share);
        // Idling the main looper runs the work that the menu click posted, so the started activity
        // is there to be read.
        shadowOf(Looper.getMainLooper()).idle();
        IntentForResult share = shadowOf(viewer).getNextStartedActivityForResult();
        // The started intent carries the send intent in its EXTRA_INTENT extra, and the share text
        // is found there.
        Intent send = share.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Filmed with the Vintage effect", send.getStringExtra(Intent.EXTRA_TEXT).trim());
        // Delivering RESULT_OK for the share is the step that leads to the metrics event, and
        // settling lets that write finish before the query.
        shadowOf(viewer).receiveResult(share.intent, Activity.RESULT_OK, null);
        Device.settle();
        Cursor events = viewer.getContentResolver().query(
                AnalyticsEventContract.eventsUri(viewer.getPackageName()), null,
                AnalyticsEventContract.CATEGORY + "=?", new String[] {"share"}, null);
        assertEquals(1, events.getCount());
        events.close();
    }
}
