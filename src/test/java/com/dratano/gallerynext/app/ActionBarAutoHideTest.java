/*
 * Checks that the gallery's action bar auto-hides: it hides while the grid is dragged toward its
 * end, shows again on the reverse drag, and stays shown when the drag happens while an item is
 * checked. The test seeds one preference and launches the activity on a 320x240 dp screen. It then
 * drives the grid only through drag, which sends a complete touch gesture and idles the main
 * looper, so each assertion sees the bar after its animation has run.
 */
package com.dratano.gallerynext.app;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.GridView;

import com.dratano.host.Device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w320dp-h240dp")
public class ActionBarAutoHideTest {

    @Test
    public void actionBarHidesWhileTheGridScrollsDown() throws Exception {
        Device.install(Device.SAMPLE_PHOTOS);
        // The media grid, too tall for this small screen.
        Device.app().getSharedPreferences("drawer_first_run_prefs_name", Context.MODE_PRIVATE)
                .edit().putInt("drawer_last_view_pref", 33).commit();
        GalleryActivity activity = Device.launch(GalleryActivity.class,
                new Intent(Intent.ACTION_MAIN));
        GridView grid = (GridView) activity.findViewById(android.R.id.list);
        ActionBar bar = activity.getActionBar();

        // The finger moves up from y=200 to y=20, which scrolls the grid's content down, so the
        // bar must be hidden once the gesture has settled.
        drag(grid, 200, 20);
        assertFalse(bar.isShowing());
        // The reverse gesture, from y=20 to y=200, must bring the bar back.
        drag(grid, 20, 200);
        assertTrue(bar.isShowing());

        // Not while items are selected: the bar is still there when the selection ends.
        grid.setItemChecked(grid.getCount() - 1, true);
        drag(grid, 200, 20);
        // Unchecking the last item ends the selection. The idle that follows lets any queued bar
        // animation finish before the bar is checked.
        grid.setItemChecked(grid.getCount() - 1, false);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(bar.isShowing());
    }

    /** A quick swipe of the finger from one height to another. */
    private static void drag(GridView grid, int fromY, int toY) {
        // Every event in the gesture reuses this value as its down time. Each event time then
        // advances 10 ms, so the whole gesture spans 70 ms.
        long down = SystemClock.uptimeMillis();
        grid.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 100, fromY,
                0));
        // There are six evenly spaced moves, and the multiplication comes before the integer
        // division so the last move lands exactly on toY. For a drag from 200 to 20 the moves
        // reach 170, 140, 110, 80, 50 and 20.
        for (int i = 1; i <= 6; i++) {
            grid.dispatchTouchEvent(MotionEvent.obtain(down, down + 10 * i,
                    MotionEvent.ACTION_MOVE, 100, fromY + (toY - fromY) * i / 6, 0));
        }
        // The up event comes at down+70, 10 ms after the last move at down+60, and at the same y
        // as that last move.
        grid.dispatchTouchEvent(MotionEvent.obtain(down, down + 70, MotionEvent.ACTION_UP, 100,
                toY, 0));
        // Lets the bar's animation finish.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }
}
