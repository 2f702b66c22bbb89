/*
 * Bottom tab bar that hides itself after a period of inactivity. Showing or deactivating the bar
 * arms a ten-second dismiss message on a main-thread handler. Touches are counted, and only every
 * tenth one re-arms the timer. activateView cancels the countdown while the bar is in use, and
 * detaching from the window cancels it as well. showView and hideView report the visibility they
 * set to the optional listener.
 */
package com.quanetia.android.app.ica.widget;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.design.widget.TabLayout;
import android.support.v4.view.animation.FastOutSlowInInterpolator;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;

import com.quanetia.android.app.ica.R;

import java.util.concurrent.atomic.AtomicInteger;

public class TransientBottomTabLayout extends TabLayout {

    /**
     * Number of counted touches after which a touch re-arms the dismiss timer.
     */
    private static final int MAX_COUNTER = 10;
    /**
     * Delay in milliseconds from arming the timer to the auto-hide.
     */
    private static final int DISMISS_TIMEOUT = 10 * 1000;

    private static final int MSG_DISMISS = 0;

    private static final Interpolator FAST_OUT_SLOW_IN_INTERPOLATOR = new FastOutSlowInInterpolator();

    private static final int ANIMATION_DURATION = 250;

    private OnVisibilityChangeListener mVisibilityChangeListener;

    /**
     * Touches since the timer was last armed or cancelled; both of those reset it to zero.
     */
    private AtomicInteger mCounter = new AtomicInteger(0);

    /**
     * Bound to the main looper, so the hide always runs on the UI thread, whichever thread armed
     * the timer.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_DISMISS:
                    try {
                        // Skipped if the bar was already hidden or made invisible in the meantime.
                        if (isShown())
                            hideView();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
            }
        }
    };

    public TransientBottomTabLayout(Context context) {
        super(context);
    }

    public TransientBottomTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TransientBottomTabLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // The touch goes to the tabs first; counting never changes the returned result.
        boolean ret = super.dispatchTouchEvent(event);
        // Example: after showView arms the timer, nine taps only raise the counter, and the tenth
        // resets it and restarts the full ten seconds. Taps also count after activateView, so ten
        // of them re-arm the cancelled timer.
        if (event.getAction() == MotionEvent.ACTION_BUTTON_PRESS || event.getAction() == MotionEvent.ACTION_DOWN)
            startDismissRunnable(false);

        return ret;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Drops a pending dismiss so the handler does not act on a detached view later.
        stopDismissRunnable();
    }

    /**
     * force arms at once; otherwise only every MAX_COUNTER-th call arms. Arming removes any
     * pending message first, so at most one dismiss is queued and the ten seconds start over.
     */
    private void startDismissRunnable(boolean force) {
        int counter = mCounter.incrementAndGet();
        if (force || counter >= MAX_COUNTER) {
            mCounter.set(0);
            mHandler.removeMessages(MSG_DISMISS);
            mHandler.sendEmptyMessageDelayed(MSG_DISMISS, DISMISS_TIMEOUT);
        }
    }

    private void stopDismissRunnable() {
        mCounter.set(0);
        mHandler.removeMessages(MSG_DISMISS);
    }

    private void animateViewIn() {
        TransientBottomTabLayout layout = this;
        Animation anim = AnimationUtils.loadAnimation(getContext(), R.anim.ica_bottom_tablayout_in);
        anim.setInterpolator(FAST_OUT_SLOW_IN_INTERPOLATOR);
        anim.setDuration(ANIMATION_DURATION);
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                layout.setVisibility(VISIBLE);
                if (mVisibilityChangeListener != null)
                    mVisibilityChangeListener.onVisibilityChange(VISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        startAnimation(anim);
    }

    private void animateViewOut() {
        TransientBottomTabLayout layout = this;
        Animation anim = AnimationUtils.loadAnimation(getContext(), R.anim.ica_bottom_tablayout_out);
        anim.setInterpolator(FAST_OUT_SLOW_IN_INTERPOLATOR);
        anim.setDuration(ANIMATION_DURATION);
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                layout.setVisibility(GONE);
                if (mVisibilityChangeListener != null)
                    mVisibilityChangeListener.onVisibilityChange(GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        startAnimation(anim);
    }

    /**
     * Only a visible bar is affected; the countdown stops without hiding the bar.
     */
    public final void activateView() {
        if (isShown())
            stopDismissRunnable();
    }

    /**
     * Restarts the full timeout on a visible bar.
     */
    public final void deactivateView() {
        if (isShown())
            startDismissRunnable(true);
    }

    /**
     * This and isHidden read only this view's own flag, so INVISIBLE counts as neither shown nor
     * hidden.
     */
    public final boolean isShown() {
        return getVisibility() == VISIBLE;
    }

    public final boolean isHidden() {
        return getVisibility() == GONE;
    }

    /**
     * Hides at once without animation and cancels any pending dismiss.
     */
    public final void hideView() {
        stopDismissRunnable();
        setVisibility(GONE);
        if (mVisibilityChangeListener != null)
            mVisibilityChangeListener.onVisibilityChange(GONE);
    }

    /**
     * When the bar is already visible this only restarts the timer and the listener is not called;
     * otherwise the bar becomes visible, the listener is notified, then the timer is armed.
     */
    public final void showView() {
        if (isShown())
            startDismissRunnable(true);
        else {
            setVisibility(VISIBLE);
            if (mVisibilityChangeListener != null)
                mVisibilityChangeListener.onVisibilityChange(VISIBLE);
            startDismissRunnable(true);
        }
    }

    /**
     * Holds one listener at a time; passing null stops notifications.
     */
    public final void setOnVisibilityChangeListener(OnVisibilityChangeListener listener) {
        mVisibilityChangeListener = listener;
    }

    public interface OnVisibilityChangeListener {
        void onVisibilityChange(int visibility);
    }

}
