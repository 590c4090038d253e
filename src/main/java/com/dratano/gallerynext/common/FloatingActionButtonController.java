package com.dratano.gallerynext.common;

import android.app.Activity;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;

/**
 * Shows, hides and places a floating action button. The button scales in and out; its container
 * is moved horizontally within a view of the width given by {@link #setViewWidth(int)}.
 */
public class FloatingActionButtonController {
    /** Centred in the view width. */
    public static final int ALIGN_MIDDLE = 0;
    /** At the end of the view width. */
    public static final int ALIGN_END = 2;

    private static final int SCALE_DURATION_MS = 200;
    private static final int ALIGN_DURATION_MS = 300;

    private final Activity mActivity;
    private final View mContainer;
    private final View mButton;
    private int mViewWidth;
    private boolean mScaledOut;

    public FloatingActionButtonController(Activity activity, View container, View button) {
        mActivity = activity;
        mContainer = container;
        mButton = button;
    }

    /**
     * Sets the width that {@link #align(int, int, int, boolean)} places the button in.
     */
    public void setViewWidth(int width) {
        mViewWidth = width;
    }

    /**
     * Scales the button in after the delay.
     */
    public void scaleIn(int delayMs) {
        mScaledOut = false;
        mButton.setVisibility(View.VISIBLE);
        mButton.animate().cancel();
        mButton.animate()
                .scaleX(1f)
                .scaleY(1f)
                .setStartDelay(delayMs)
                .setDuration(SCALE_DURATION_MS)
                .setInterpolator(new DecelerateInterpolator())
                .start();
    }

    /**
     * Scales the button out; once gone it no longer takes clicks.
     */
    public void scaleOut() {
        mScaledOut = true;
        mButton.animate().cancel();
        mButton.animate()
                .scaleX(0f)
                .scaleY(0f)
                .setStartDelay(0)
                .setDuration(SCALE_DURATION_MS)
                .setInterpolator(new AccelerateInterpolator())
                .withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        // A scaleIn started meanwhile keeps the button.
                        if (mScaledOut) {
                            mButton.setVisibility(View.INVISIBLE);
                        }
                    }
                })
                .start();
    }

    /**
     * Moves the button to the position ({@link #ALIGN_MIDDLE} or {@link #ALIGN_END}) within the
     * view width, shifted by the offsets in pixels.
     */
    public void align(int position, int offsetX, int offsetY, boolean animate) {
        final int width = mContainer.getWidth();
        if (mViewWidth == 0 || width == 0) {
            // Not laid out yet; the caller aligns again after the first layout.
            return;
        }
        final boolean rtl = mActivity.getResources().getConfiguration()
                .getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
        int left;
        switch (position) {
            case ALIGN_END:
                left = rtl ? 0 : mViewWidth - width;
                break;
            case ALIGN_MIDDLE:
            default:
                left = (mViewWidth - width) / 2;
                break;
        }
        final float translationX = left + offsetX - mContainer.getLeft();
        if (animate) {
            mContainer.animate()
                    .translationX(translationX)
                    .translationY(offsetY)
                    .setDuration(ALIGN_DURATION_MS)
                    .setInterpolator(new DecelerateInterpolator())
                    .start();
        } else {
            mContainer.animate().cancel();
            mContainer.setTranslationX(translationX);
            mContainer.setTranslationY(offsetY);
        }
    }
}
