/*
 * Shows or hides the activity's action bar according to how the user scrolls a list, and is
 * attached as a touch listener on an AbsListView. ACTION_DOWN resets the velocity tracker and
 * records the start Y, then each ACTION_MOVE measures speed and distance from that point to
 * decide. setIsInActionMode keeps a scroll from hiding the bar while action mode is on.
 */
package com.dratano.gallerynext.common;

import android.app.ActionBar;
import android.app.Activity;
import android.graphics.Point;
import android.view.Display;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.widget.AbsListView;

public class ActionBarAutoHide implements View.OnTouchListener {

    private VelocityTracker mVelocityTracker;
    private final ActionBar mActionBar;
    private float mStartY;
    /**
     * When true, scrolls may still show the bar but never hide it.
     */
    private boolean mIsInActionMode = false;

    public ActionBarAutoHide(Activity activity) {
        mActionBar = activity.getActionBar();
        Display display = activity.getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        mVelocityTracker = VelocityTracker.obtain();
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mVelocityTracker.clear();
                mVelocityTracker.addMovement(event);
                mStartY = event.getY();
                break;

            case MotionEvent.ACTION_MOVE:
                mVelocityTracker.addMovement(event);
                mVelocityTracker.computeCurrentVelocity(1000);
                // The view must be an AbsListView or this cast throws; a list with no children
                // leaves the bar alone.
                View view = ((AbsListView)v).getChildAt(0);
                if (view == null) {
                    return false;
                }
                // The first visible child sitting at the top edge always shows the bar, whatever
                // the gesture.
                if (view.getTop() == 0) {
                    mActionBar.show();
                } else {
                    // The velocity is in pixels per second. For example, -1500 hides the bar, 300
                    // with 250px travelled shows it, and -500 over 300px changes nothing.
                    float velocityY = mVelocityTracker.getYVelocity();
                    float distanceY = Math.abs(mStartY - event.getY());
                    if ((velocityY > 0 && distanceY >= 200f)
                            || Math.abs(velocityY) > 1000) {
                        if (velocityY < 0) {
                            if (!mIsInActionMode) {
                                mActionBar.hide();
                            }
                        } else {
                            mActionBar.show();
                        }
                    }
                }
                break;

            case MotionEvent.ACTION_UP:
                break;

            case MotionEvent.ACTION_CANCEL:
                break;
        }
        // Returning false leaves the event unconsumed, so the list still scrolls.
        return false;
    }

    public void setIsInActionMode(boolean flag) {
        mIsInActionMode = flag;
    }
}
