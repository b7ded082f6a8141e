/*
 * Drives the main screen's transitions with ValueAnimators. The main button slides toward the
 * bottom while shrinking from 170 to 70 dp, or back up to 95 dp while growing to 170 dp, as the m
 * and camera buttons fade in opposite directions. The aperture methods animate the overlay by
 * writing static factors on MbApertureView and invalidating it on each frame. Each of these static
 * factors is shared by every reader of the class, so a later animation on the same factor
 * overwrites it. Update listeners skip frames once the activity is no longer started.
 */
package com.renravel.sdk.screens.initiation;

import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.graphics.Point;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;

import com.renravel.sdk.R;
import com.renravel.sdk.utils.UiUtils;

public final class MainActivityAnimations {

    /**
     * Length in milliseconds of every aperture open or close animation, half the 500 ms used for
     * the button moves.
     */
    private static final int APERTURE_ANIMATION_DURATION = 250;

    public static void moveMainButtonDown(final MainActivity activity) {

        AnimatorSet animatorSet = new AnimatorSet();

        final View mainButton = activity.getViewById(R.id.mbuy_main_button);

        // Both sizes are converted to pixels because they feed layout params, which are in pixels.
        final float startSize = UiUtils.dpToPixels(170);
        final float endSize = UiUtils.dpToPixels(70);

        float startPointInPx = mainButton.getY();
        int screenHeightInDp = UiUtils.getScreenHeight();
        float screenHeightInPx = UiUtils.dpToPixels(screenHeightInDp);
        // The screen height is treated as dp and converted. The end y leaves room for the shrunken
        // button plus a 25 pixel gap; note that 25 is raw pixels, not dp. With a density factor of
        // 2 and a 640 dp screen: 1280 − 140 − 25 = 1115 px.
        float endPointInPx = screenHeightInPx - endSize - 25;
        ValueAnimator moveAnimator = ValueAnimator.ofFloat(startPointInPx, endPointInPx);
        moveAnimator.setDuration(500);
        moveAnimator.setStartDelay(0);
        moveAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // Frames are skipped once the activity is no longer started, so views are not
                // moved while it is stopped. The animator itself keeps running.
                if (activity.isStarted()) {
                    float y = (Float) animation.getAnimatedValue();
                    mainButton.setY(y);
                    mainButton.invalidate();
                }
            }
        });

        // resize
        ValueAnimator sizeAnimator = ValueAnimator.ofFloat(startSize, endSize);
        sizeAnimator.setDuration(500);
        sizeAnimator.setStartDelay(0);
        sizeAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @SuppressWarnings("SuspiciousNameCombination")
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {

                if (activity.isStarted()) {
                    float size = (Float) animation.getAnimatedValue();

                    ViewGroup.LayoutParams params = mainButton.getLayoutParams();
                    // Width and height get the same truncated value, which keeps the button square
                    // at every frame.
                    params.width = (int) size;
                    params.height = (int) size;
                    mainButton.setLayoutParams(params);
                    mainButton.invalidate();
                }
            }
        });

        // play().with() starts the move and resize together. Both last 500 ms, so they also finish
        // together.
        animatorSet.play(moveAnimator).with(sizeAnimator);
        animatorSet.start();

        UiUtils.fade(activity, R.id.mbuy_m_button, 500, false, 0);
        UiUtils.fade(activity, R.id.mbuy_camera_button, 500, true, 0);
    }

    public static void moveMainButtonUp(final MainActivity activity, final boolean withAnimations) {

        final float startSize = UiUtils.dpToPixels(70);
        final float endSize = UiUtils.dpToPixels(170);

        final View mainButton = activity.getViewById(R.id.mbuy_main_button);
        float startPointInPx = mainButton.getY();
        // The raised position is a fixed 95 dp from the top, whatever the screen height.
        float endPointInPx = UiUtils.dpToPixels(95);

        if (withAnimations) {
            AnimatorSet animatorSet = new AnimatorSet();

            ValueAnimator moveAnimator = ValueAnimator.ofFloat(startPointInPx, endPointInPx);
            moveAnimator.setDuration(500);
            moveAnimator.setStartDelay(0);
            moveAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    if (activity.isStarted()) {
                        float y = (Float) animation.getAnimatedValue();
                        mainButton.setY(y);
                        mainButton.invalidate();
                    }
                }
            });

            // resize
            ValueAnimator sizeAnimator = ValueAnimator.ofFloat(startSize, endSize);
            sizeAnimator.setDuration(500);
            sizeAnimator.setStartDelay(0);
            sizeAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @SuppressWarnings("SuspiciousNameCombination")
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    if (activity.isStarted()) {
                        float size = (Float) animation.getAnimatedValue();

                        ViewGroup.LayoutParams params = mainButton.getLayoutParams();
                        params.width = (int) size;
                        params.height = (int) size;
                        mainButton.setLayoutParams(params);
                        mainButton.invalidate();
                    }
                }
            });

            animatorSet.play(moveAnimator).with(sizeAnimator);
            animatorSet.start();

            UiUtils.fade(activity, R.id.mbuy_m_button, 500, true, 0);
            UiUtils.fade(activity, R.id.mbuy_camera_button, 500, false, 0);

        } else {

            // Without animations, the final state is applied at once: m button fully opaque,
            // camera button transparent, and main button resized to 170 dp. The main button's y
            // position is not changed in this branch.
            View mButton = activity.getViewById(R.id.mbuy_m_button);
            View cameraButton = activity.getViewById(R.id.mbuy_camera_button);
            mButton.setAlpha(1);
            cameraButton.setAlpha(0);
            ViewGroup.LayoutParams params = mainButton.getLayoutParams();
            params.width = (int) endSize;
            params.height = (int) endSize;
            mainButton.setLayoutParams(params);
            mainButton.setVisibility(View.VISIBLE);
            mButton.setVisibility(View.VISIBLE);

        }

    }

    public static void openApertureHorizontal(final MainActivity activity, final boolean opposite) {

        final MbApertureView overlayView = (MbApertureView) activity.getViewById(R.id.mbuy_overlay);

        Point screenSize = retrieveScreenSize(activity);
        final int APERTURE_MARGIN = (int) UiUtils.dpToPixels(15);
        // Maximum horizontal opening is half the screen width minus a 15 dp margin. For example,
        // at 1080 px wide with a density factor of 3: 540 − 45 = 495 px.
        final int maxOpenWidth = (screenSize.x / 2) - APERTURE_MARGIN;

        ValueAnimator animation = ValueAnimator.ofFloat(0, 1);
        animation.setDuration(APERTURE_ANIMATION_DURATION);
        animation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float animatedFraction = animation.getAnimatedFraction();

                // When opposite is set, the factor runs from the maximum down to 0, which closes
                // the aperture. Otherwise it runs from 0 up to the maximum, which opens it.
                if (opposite) {
                    MbApertureView.FACTOR_X = (1.0F - animatedFraction) * maxOpenWidth;
                } else {
                    MbApertureView.FACTOR_X = maxOpenWidth * animatedFraction;
                    // A fraction above 0.9999 counts as the end of the opening. The scan line
                    // animation starts only on the opening path, never when closing.
                    if (animatedFraction > 0.9999) {
                        //when animation ended
                        overlayView.startScanLineAnimation();
                    }
                }

                overlayView.invalidate();
            }
        });

        animation.start();
    }

    public static void openApertureUp(final MainActivity activity, final boolean opposite) {

        final View overlayView = activity.getViewById(R.id.mbuy_overlay);

        Point screenSize = retrieveScreenSize(activity);
        final int APERTURE_MARGIN = (int) UiUtils.dpToPixels(70);
        // Upward opening is capped at half the screen height minus a 70 dp margin. For example, at
        // 1920 px tall with a density factor of 3: 960 − 210 = 750 px.
        final int maxOpenHeight = (screenSize.y / 2) - APERTURE_MARGIN;

        ValueAnimator animation = ValueAnimator.ofFloat(0, 1);
        animation.setDuration(APERTURE_ANIMATION_DURATION);
        animation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                MbApertureView.FACTOR_UP = animation.getAnimatedFraction() * maxOpenHeight;

                // opposite reverses the direction in the same way as the horizontal aperture,
                // driving FACTOR_UP from the maximum back to 0.
                if (opposite) {
                    MbApertureView.FACTOR_UP = (1.0F - animation.getAnimatedFraction()) * maxOpenHeight;
                } else {
                    MbApertureView.FACTOR_UP = animation.getAnimatedFraction() * maxOpenHeight;
                }

                overlayView.invalidate();
            }
        });
        animation.start();
    }

    public static void openApertureDown(final MainActivity activity, final boolean opposite) {

        final View overlayView = activity.getViewById(R.id.mbuy_overlay);

        Point screenSize = retrieveScreenSize(activity);
        final int APERTURE_MARGIN = (int) UiUtils.dpToPixels(120);

        // The downward opening uses a larger 120 dp margin, so it opens less than the upward one
        // on the same screen. At 1920 px tall with a density factor of 3: 960 − 360 = 600 px.
        final int maxOpenHeight = (screenSize.y / 2) - APERTURE_MARGIN;


        ValueAnimator animation = ValueAnimator.ofFloat(0, 1);
        animation.setDuration(APERTURE_ANIMATION_DURATION);
        animation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                if (opposite) {
                    MbApertureView.FACTOR_DOWN = (1.0F - animation.getAnimatedFraction()) * maxOpenHeight;
                } else {
                    MbApertureView.FACTOR_DOWN = animation.getAnimatedFraction() * maxOpenHeight;
                }
                overlayView.invalidate();
            }
        });
        animation.start();
    }

    /**
     * Reads the default display size in pixels into a new Point. The aperture methods halve it to
     * get their maximum openings.
     */
    private static Point retrieveScreenSize(MainActivity activity) {
        Display display = activity.getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        return size;
    }

}
