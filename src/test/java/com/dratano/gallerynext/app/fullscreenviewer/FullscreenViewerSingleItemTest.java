/*
 * Opens the fullscreen viewer with a view intent for one sample JPEG, then checks two things: the
 * pager holds exactly that one item, and Ion loads the image at its original size. It uses the
 * Viewer helpers, whose open method settles the device until the pager has an adapter and a page
 * at its scroll position.
 */
package com.dratano.gallerynext.app.fullscreenviewer;

import static com.dratano.gallerynext.app.fullscreenviewer.Viewer.currentPage;
import static com.dratano.gallerynext.app.fullscreenviewer.Viewer.idleUntil;
import static com.dratano.gallerynext.app.fullscreenviewer.Viewer.open;
import static com.dratano.gallerynext.app.fullscreenviewer.Viewer.pager;
import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.graphics.Point;
import android.net.Uri;
import android.widget.ImageView;

import com.dratano.gallerynext.R;
import com.dratano.host.Device;
import com.koushikdutta.ion.Ion;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FullscreenViewerSingleItemTest {

    @Test
    public void viewIntentShowsThatOneItem() throws Exception {
        File photo = new File(Device.install(Device.SAMPLE_PHOTOS), "Holidays/beach.jpg");
        FullscreenViewer viewer = open(new Intent(Intent.ACTION_VIEW)
                .setDataAndType(Uri.fromFile(photo), "image/jpeg"));
        assertEquals(1, pager(viewer).getAdapter().getCount());
        ImageView full = (ImageView) currentPage(pager(viewer)).findViewById(R.id.full_image);
        // Ion loads the bitmap asynchronously, so its info is polled through up to five device
        // settles before being read.
        idleUntil(() -> Ion.with(full).getBitmapInfo() != null);
        assertEquals(new Point(320, 240), Ion.with(full).getBitmapInfo().originalSize);
    }
}
