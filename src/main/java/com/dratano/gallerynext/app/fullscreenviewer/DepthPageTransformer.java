package com.dratano.gallerynext.app.fullscreenviewer;

import android.support.v4.view.ViewPager;
import android.view.View;

/**
 * Swipe transform: the page leaving to the left slides normally, while the page coming from the
 * right stays in place, fading in and growing from 75% to full size underneath it.
 */
public class DepthPageTransformer implements ViewPager.PageTransformer {
    private static final float MIN_SCALE = 0.75f;

    @Override
    public void transformPage(View view, float position) {
        if (position < -1 || position > 1) {
            // Off-screen pages are hidden and reset, so no scale or offset left by
            // ZoomOutFadePageTransformer survives a switch out of slideshow mode.
            view.setAlpha(0.f);
            view.setTranslationX(0.f);
            view.setScaleX(1.f);
            view.setScaleY(1.f);
        } else if (position <= 0) {
            // The current page, or the one leaving to the left, uses the default slide.
            view.setAlpha(1.f);
            view.setTranslationX(0.f);
            view.setScaleX(1.f);
            view.setScaleY(1.f);
        } else {
            // Cancels the pager's slide, so the page waits in place. For example, at 0.5 it is
            // half transparent and scaled to 0.875.
            view.setAlpha(1 - position);
            view.setTranslationX(view.getWidth() * -position);
            float scale = MIN_SCALE + (1 - MIN_SCALE) * (1 - Math.abs(position));
            view.setScaleX(scale);
            view.setScaleY(scale);
        }
    }
}
