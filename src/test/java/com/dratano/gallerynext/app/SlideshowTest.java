/*
 * Checks the slide menu item from two places: the Media grid and a Camera album opened from
 * Albums. Each time the started intent must be in slide mode and filtered to images. It must start
 * at position 1, because position 0 holds the clip that installWithVideo adds as the newest item.
 * The grid uses loader 1; the album adds loader 2 and its bucket name.
 */
package com.dratano.gallerynext.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.dratano.gallerynext.R;
import com.dratano.gallerynext.data.AlbumGroupStrategy;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SlideshowTest {

    @Test
    public void slideshowStartsFromTheGridAndTheGroupViewer() throws Exception {
        // The newest item is a clip, then photos: the slideshow starts on the first photo.
        Screen.installWithVideo();
        GalleryActivity activity = Screen.launch();
        Screen.pick(activity, activity.getString(R.string.media));
        // clickMenuItem returns true only when the activity handled the item.
        assertTrue(shadowOf(activity).clickMenuItem(R.id.menu_slide));
        Intent slides = shadowOf(activity).getNextStartedActivity();
        assertTrue(slides.getBooleanExtra(".slideMode", false));
        assertEquals(1, slides.getIntExtra("loader-id", -1));
        // Position 0 is the clip, so the first photo, and with it the slideshow, is at position 1.
        assertEquals(1, slides.getIntExtra("start-position", -1));
        // The URI carries type=image, so the viewer pages over photos only.
        assertTrue(slides.getStringExtra(".uri").contains("type=image"));

        Screen.pick(activity, activity.getString(R.string.albums));
        Screen.tapGroup(Screen.grid(activity.getFragmentManager()
                .findFragmentByTag(AlbumGroupStrategy.TAG)), "Camera");
        assertTrue(shadowOf(activity).clickMenuItem(R.id.menu_slide));
        slides = shadowOf(activity).getNextStartedActivity();
        assertTrue(slides.getBooleanExtra(".slideMode", false));
        // The clip was copied into Camera, so it is newest there too, and the album's slideshow
        // also starts at 1.
        assertEquals(2, slides.getIntExtra("loader-id", -1));
        assertEquals("Camera", slides.getStringExtra("group-bucket"));
        assertEquals(1, slides.getIntExtra("start-position", -1));
        assertTrue(slides.getStringExtra(".uri").contains("type=image"));
    }
}
