package com.dratano.gallerynext.app.fullscreenviewer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.dratano.gallerynext.R;
import com.dratano.gallerynext.common.ViewHolder;
import com.dratano.gallerynext.views.GalleryViewPager;
import com.dratano.host.Device;

import org.robolectric.Robolectric;

import java.util.concurrent.Callable;

/** Opens the viewer as its callers do and finds its pages, for the viewer's tests. */
final class Viewer {

    /** Runs the app until the activity has started the viewer, and returns the viewer's intent. */
    static Intent viewerIntent(Activity activity) {
        Device.settle();
        Intent intent;
        while ((intent = shadowOf(activity).getNextStartedActivity()) != null) {
            if (FullscreenViewer.class.getName().equals(intent.getComponent().getClassName())) {
                return intent;
            }
        }
        throw new AssertionError("the viewer was not started");
    }

    /** Lets the device run and draw its windows until the condition holds. */
    static void idleUntil(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 5 && !condition.call(); i++) {
            Device.settle();
        }
        assertTrue(condition.call());
    }

    /** Starts the viewer and idles until its pager has pages. */
    static FullscreenViewer open(Intent intent) throws Exception {
        FullscreenViewer viewer = Robolectric.buildActivity(FullscreenViewer.class, intent)
                .setup().get();
        final GalleryViewPager pager = pager(viewer);
        idleUntil(() -> pager.getAdapter() != null && currentPage(pager) != null);
        return viewer;
    }

    static GalleryViewPager pager(Activity viewer) {
        return (GalleryViewPager) viewer.findViewById(R.id.pager);
    }

    /** The page laid out where the pager is scrolled to. */
    static View currentPage(GalleryViewPager pager) {
        for (int i = 0; i < pager.getChildCount(); i++) {
            View page = pager.getChildAt(i);
            if (page.getLeft() == pager.getScrollX()
                    && page.getTag() instanceof ViewHolder) {
                return page;
            }
        }
        return null;
    }

    static String data(View page) {
        return ((ViewHolder) page.getTag()).getContentValues().getAsString("_data");
    }
}
