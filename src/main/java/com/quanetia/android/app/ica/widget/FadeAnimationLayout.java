/*
 * Linear layout that fades itself in or out over 500 ms when show or hide is called. Visibility is
 * set only when each animation ends, so the flag lags the visible fade. isShown reports that flag
 * rather than the framework's check of ancestors.
 */
package com.quanetia.android.app.ica.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.widget.LinearLayout;

public class FadeAnimationLayout extends LinearLayout {

    private Animation mFadeInAnimation;
    private Animation mFadeOutAnimation;

    public FadeAnimationLayout(Context context) {
        super(context);
        init();
    }

    public FadeAnimationLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public FadeAnimationLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        // Decelerating fade-in from fully transparent to opaque.
        mFadeInAnimation = new AlphaAnimation(0.0f, 1.0f);
        mFadeInAnimation.setInterpolator(new DecelerateInterpolator());
        mFadeInAnimation.setDuration(500);
        mFadeInAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Set only after the fade completes, so isShown stays false while fading in.
                setVisibility(VISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        // Accelerating fade-out. The animation's alpha is dropped once it ends, so the INVISIBLE
        // set on end is what keeps the layout hidden.
        mFadeOutAnimation = new AlphaAnimation(1.0f, 0.0f);
        mFadeOutAnimation.setInterpolator(new AccelerateInterpolator());
        mFadeOutAnimation.setDuration(500);
        mFadeOutAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                setVisibility(INVISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
    }

    private void fadeIn() {
        startAnimation(mFadeInAnimation);
    }

    private void fadeOut() {
        startAnimation(mFadeOutAnimation);
    }

    /**
     * Overrides View.isShown to read only this view's own visibility and ignore parents; INVISIBLE
     * and GONE both give false.
     */
    public final boolean isShown() {
        return getVisibility() == VISIBLE;
    }

    public final void hide() {
        fadeOut();
    }

    public final void show() {
        fadeIn();
    }

}
