/*
 * Extends ViewPager with an automatic slideshow that pages back and forth between the first and
 * last page. The slideshow needs setSlideShowMode(true) before setAdapter, because setAdapter
 * checks the flag. When the adapter also has at least two pages, setAdapter installs a
 * ZoomOutFadePageTransformer and posts the stepping runnable, which then reposts itself. The
 * scroller swapped in at construction stretches each scroll to 10000 ms while the mode is on.
 * setSlideShowMode(false) cancels the runnable and restores the DepthPageTransformer.
 */
package com.dratano.gallerynext.views;

import android.content.Context;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.animation.DecelerateInterpolator;
import android.widget.Scroller;

import com.dratano.gallerynext.app.fullscreenviewer.DepthPageTransformer;
import com.dratano.gallerynext.app.fullscreenviewer.ZoomOutFadePageTransformer;

import java.lang.reflect.Field;

public class GalleryViewPager extends ViewPager {

    private boolean mSlideShowMode;
    private ZoomOutFadePageTransformer mSlideShowTransformer;
    /**
     * Current travel direction of the slideshow; it flips at either end and is copied into the
     * slideshow transformer each time it changes.
     */
    private SlideShowDirection mSlideShowDirection = SlideShowDirection.FORWARD;
    private Handler mHandler;

    public static enum SlideShowDirection {
        FORWARD, BACKWARD
    }

    private Runnable mSlideShowRunnable = new Runnable() {
        @Override
        public void run() {
            // Clears any other queued run first, so only one stepping chain stays pending even if
            // setAdapter posts again.
            mHandler.removeCallbacks(mSlideShowRunnable);
            if (!mSlideShowMode) {
                return;
            }

            // Bounces at the ends: with four pages moving forward from page 3, the direction flips
            // to BACKWARD and the pager goes to page 2; moving backward from page 0, it flips to
            // FORWARD and goes to page 1.
            int position = getCurrentItem();
            if (mSlideShowDirection == SlideShowDirection.FORWARD) {
                if (position >= getAdapter().getCount() - 1) {
                    mSlideShowDirection = SlideShowDirection.BACKWARD;
                    mSlideShowTransformer.setDirection(mSlideShowDirection);
                    position--;
                } else {
                    position++;
                }
            } else {
                if (position <= 0) {
                    mSlideShowDirection = SlideShowDirection.FORWARD;
                    mSlideShowTransformer.setDirection(mSlideShowDirection);
                    position++;
                } else {
                    position--;
                }
            }

            setCurrentItem(position, true);
            // Reposts every 10200 ms, 200 ms longer than the 10000 ms slideshow scroll in
            // SlideShowScroller, so each slide finishes before the next one starts.
            mHandler.postDelayed(this, 10200);
        }
    };

    public GalleryViewPager(Context context) {
        super(context);
        initScroller();
    }

    public GalleryViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        initScroller();
    }

    /**
     * Excludes the page margin from the sizes passed to the superclass.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w - getPageMargin(), h, oldw - getPageMargin(), oldh);
    }

    private void initScroller() {
        Field scroller = null;
        try {
            // Swaps ViewPager's private mScroller through reflection so that every page scroll
            // goes through SlideShowScroller. If the field is missing or inaccessible, the stack
            // trace is printed and the default scroller stays.
            scroller = ViewPager.class.getDeclaredField("mScroller");
            scroller.setAccessible(true);
            scroller.set(this, new SlideShowScroller(getContext()));
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        // The Handler binds to the looper of the thread running the constructor, so the slideshow
        // runnable runs on that thread.
        mHandler = new Handler();
        setPageTransformer(true, new DepthPageTransformer());
    }

    /**
     * Turning the mode on only sets the flag; the slideshow starts on the next setAdapter call.
     * Turning it off also drops the slideshow transformer and removes the pending step, which ends
     * the chain.
     */
    public void setSlideShowMode(boolean slideShowMode) {
        mSlideShowMode = slideShowMode;
        if (!slideShowMode) {
            mHandler.removeCallbacks(mSlideShowRunnable);
            mSlideShowTransformer = null;
            setPageTransformer(true, new DepthPageTransformer());
        }
    }

    @Override
    public void setAdapter(PagerAdapter pagerAdapter) {
        super.setAdapter(pagerAdapter);
        // Each qualifying call posts the runnable at once, so the first step runs without the
        // 10200 ms wait.
        if (mSlideShowMode && pagerAdapter != null && pagerAdapter.getCount() > 1) {
            mSlideShowTransformer = new ZoomOutFadePageTransformer();
            mSlideShowTransformer.setDirection(SlideShowDirection.FORWARD);
            setPageTransformer(true, mSlideShowTransformer);
            mHandler.post(mSlideShowRunnable);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        try {
            return super.onInterceptTouchEvent(ev);
        } catch (IllegalArgumentException e) {
            // Swallow IllegalArgumentException thrown by the superclass
            return false;
        }
    }

    public boolean inSlideShowMode() {
        return mSlideShowMode;
    }

    /**
     * As an inner class it reads the pager's mSlideShowMode at the start of each scroll, so
     * toggling the mode changes the duration of the next page change.
     */
    public class SlideShowScroller extends Scroller {

        public SlideShowScroller(Context context) {
            super(context, new DecelerateInterpolator());
        }

        @Override
        public void startScroll(int startX, int startY, int dx, int dy, int duration) {
            // Use a long scroll duration while in slideshow mode.
            super.startScroll(startX, startY, dx, dy, mSlideShowMode ? 10000 : duration);
        }
    }
}
