package com.dratano.gallerynext.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.content.Intent;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.ListView;

import com.dratano.gallerynext.R;
import com.dratano.gallerynext.data.Group;
import com.dratano.gallerynext.views.HeaderGridView;
import com.dratano.host.Device;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/** What a user does on the main screen: start the app, pick in the drawer, tap in a grid. */
final class Screen {
    private Screen() {
    }

    /** The sample photos plus a video clip, newer than all of them, in Camera. */
    static void installWithVideo() throws IOException {
        File storage = Device.install(Device.SAMPLE_PHOTOS);
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("mp4", "video/mp4");
        Files.copy(new File(storage, "Holidays/beach.jpg").toPath(),
                new File(storage, "Camera/clip.mp4").toPath());
        Device.install(storage);
    }

    static GalleryActivity launch(Intent intent) {
        return Device.launch(GalleryActivity.class, intent);
    }

    static GalleryActivity launch() {
        return launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
    }

    /** Taps the drawer row with this label and waits for the drawer to close and load. */
    static void pick(GalleryActivity activity, String label) {
        // Robolectric draws no frames, so the drawer's slides are ended at once.
        DrawerLayout layout = (DrawerLayout) activity.findViewById(R.id.drawer_layout);
        View root = activity.findViewById(R.id.drawer_root);
        layout.openDrawer(root, false);
        ListView drawer = (ListView) activity.findViewById(R.id.left_drawer);
        for (int i = 0; i < drawer.getCount(); i++) {
            if (label.equals(((DrawerItem) drawer.getItemAtPosition(i)).getLabel())) {
                drawer.performItemClick(drawer.getChildAt(i), i, i);
                layout.closeDrawer(root, false);
                Device.settle();
                return;
            }
        }
        throw new AssertionError("no drawer row " + label);
    }

    static HeaderGridView grid(Fragment fragment) {
        return (HeaderGridView) fragment.getView().findViewById(android.R.id.list);
    }

    /** The grid position of an item, after the header row. */
    static int position(HeaderGridView grid, int item) {
        return grid.getHeaderViewCount() * grid.getNumColumns() + item;
    }

    /** Taps the cell of an item. */
    static void tap(HeaderGridView grid, int item) {
        int position = position(grid, item);
        View cell = grid.getChildAt(position - grid.getFirstVisiblePosition());
        grid.performItemClick(cell, position, grid.getItemIdAtPosition(position));
    }

    /** Taps the row of the group with this name. */
    static void tapGroup(HeaderGridView grid, String name) {
        for (int i = 0; i < grid.getCount(); i++) {
            Object item = grid.getItemAtPosition(i);
            if (item instanceof Group && name.equals(((Group) item).getName())) {
                grid.getAdapter().getView(i, null, grid).performClick();
                Device.settle();
                return;
            }
        }
        throw new AssertionError("no group " + name);
    }
}
