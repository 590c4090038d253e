/*
 * Animates pages during a pager swipe so that they seem to zoom and fade in place instead of
 * sliding. Pages one full width or more from centre are hidden at normal size. Nearer pages are
 * pushed back against the swipe while they grow and change opacity. The direction field, which is
 * the only state kept, chooses which side fades early and which fades late.
 */
package com.dratano.gallerynext.app.fullscreenviewer;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;

import com.dratano.gallerynext.views.GalleryViewPager;

public class ZoomOutFadePageTransformer implements ViewPager.PageTransformer {
    private AccelerateInterpolator mAccelerateInterpolator = new AccelerateInterpolator();
    private DecelerateInterpolator mDecelerateInterpolator = new DecelerateInterpolator();
    private GalleryViewPager.SlideShowDirection mDirection = GalleryViewPager.SlideShowDirection.FORWARD;

    public void setDirection(GalleryViewPager.SlideShowDirection direction) {
        mDirection = direction;
    }

    @Override
    public void transformPage(View view, float position) {
        // Off-screen pages are reset to scale 1, no translation and zero opacity, so a reused page
        // starts from a known state.
        if (position <= -1.0f || position >= 1.0f) {
            view.setScaleX(1.f);
            view.setScaleY(1.f);
            view.setAlpha(0.f);
            view.setTranslationX(0.f);
        } else {
            int pageWidth = view.getWidth();
            if (mDirection == GalleryViewPager.SlideShowDirection.FORWARD) {
                if (position <= 0) {
                    float absPos = Math.abs(position);
                    // Shifting by the page's own offset cancels the pager's slide, keeping the
                    // page centred while it scales.
                    view.setTranslationX(pageWidth * absPos);
                    // With the default accelerate curve (x squared), absPos 0.6 gives (0.5)² + 1 =
                    // 1.25 scale; just before 1 the scale nears 1.69.
                    view.setScaleX(mAccelerateInterpolator.getInterpolation(absPos / 1.2f) + 1);
                    view.setScaleY(view.getScaleX());
                    // Opacity is changed only past halfway; at absPos 0.75, decelerate(0.5) =
                    // 0.75.
                    if (absPos > 0.5) {
                        view.setAlpha(mDecelerateInterpolator.getInterpolation((1 - absPos) * 2));
                    }
                } else if (position <= 1) {
                    view.setScaleX(mAccelerateInterpolator.getInterpolation(position / 1.2f) + 1);
                    view.setScaleY(view.getScaleX());
                    if (position < 0.5) {
                        // At position 0.25, decelerate(0.5) = 0.75, so alpha is 0.25.
                        view.setAlpha(1-mDecelerateInterpolator.getInterpolation(position * 2));
                    } else {
                        view.setAlpha(0);
                    }
                    view.setTranslationX(pageWidth * -position);
                }
            } else {
                // Reverse direction swaps the fade timing: the left side fades out quickly here.
                if (position <= 0) {
                    float absPos = Math.abs(position);
                    view.setScaleX(mAccelerateInterpolator.getInterpolation(absPos / 1.2f) + 1);
                    view.setScaleY(view.getScaleX());
                    if (absPos < 0.5f) {
                        view.setAlpha(1-mDecelerateInterpolator.getInterpolation(absPos * 2));
                    } else {
                        view.setAlpha(0);
                    }
                    view.setTranslationX(pageWidth * absPos);
                } else if (position <= 1) {
                    float absPos = Math.abs(position);
                    view.setTranslationX(pageWidth * -absPos);
                    view.setScaleX(mAccelerateInterpolator.getInterpolation(absPos / 1.2f) + 1);
                    view.setScaleY(view.getScaleX());
                    if (absPos > 0.5) {
                        view.setAlpha(mDecelerateInterpolator.getInterpolation((1-absPos)*2));
                    } else {
                        // The right side stays fully opaque until halfway.
                        view.setAlpha(1);
                    }
                }
            }
        }
    }
}
