/*
 * Lets the first child be dragged horizontally with ViewDragHelper between its own position and
 * one action-width to the left, uncovering the second child laid out at the right end. mOffset
 * mirrors the content's left edge so that onLayout() keeps the dragged position across relayouts.
 * On release the content settles fully open or closed, and computeScroll() drives that animation.
 * Listeners hear about the start, each position update and the final open, close or cancel.
 * mOpened holds the state reached when the drag helper last went idle.
 */
package com.quanetia.android.app.ica.widget.view;

import android.content.Context;
import android.support.v4.widget.ViewDragHelper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * A row whose first child slides left to uncover the second, an action such as delete, at the
 * row's right end.
 */
public class SwipeDragLayout extends FrameLayout {
    private final ViewDragHelper mDragHelper;
    private final List<SwipeListener> mListeners = new ArrayList<>();
    private View mContent;
    private View mMenu;
    private boolean mSwipeEnabled = true;
    private boolean mOpened;
    /**
     * Content's left edge, from 0 when closed down to minus the action width when open.
     */
    private int mOffset;

    public SwipeDragLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        mDragHelper = ViewDragHelper.create(this, new ViewDragHelper.Callback() {
            @Override
            public boolean tryCaptureView(View child, int pointerId) {
                return mSwipeEnabled && child == mContent;
            }

            @Override
            public int getViewHorizontalDragRange(View child) {
                // A non-zero range lets the helper treat horizontal moves as drags on this child.
                return mMenu.getWidth();
            }

            @Override
            public int clampViewPositionHorizontal(View child, int left, int dx) {
                // Keeps the content between fully open (−menu width) and closed (0). It can never
                // move right of its resting place.
                return Math.max(-mMenu.getWidth(), Math.min(0, left));
            }

            @Override
            public void onViewCaptured(View capturedChild, int activePointerId) {
                for (SwipeListener listener : mListeners) {
                    // Tells listeners whether this drag began from the open state or the closed
                    // one.
                    if (mOpened) {
                        listener.onStartClose(SwipeDragLayout.this);
                    } else {
                        listener.onStartOpen(SwipeDragLayout.this);
                    }
                }
            }

            @Override
            public void onViewPositionChanged(View changedView, int left, int top, int dx, int dy) {
                mOffset = left;
                for (SwipeListener listener : mListeners) {
                    // Fraction uncovered: 0 closed, 1 fully open. With a 200-pixel action, left =
                    // −50 reports 0.25.
                    listener.onUpdate(SwipeDragLayout.this, -left / (float) mMenu.getWidth());
                }
            }

            @Override
            public void onViewReleased(View releasedChild, float xvel, float yvel) {
                // Any leftward fling opens and any rightward fling closes. Without velocity,
                // passing half the width decides. With a 200-pixel action, a release at −120 is
                // past −100, so it opens.
                boolean open = xvel < 0 || (xvel == 0 && mOffset < -mMenu.getWidth() / 2);
                mDragHelper.settleCapturedViewAt(open ? -mMenu.getWidth() : 0, 0);
                invalidate();
            }

            @Override
            public void onViewDragStateChanged(int state) {
                if (state != ViewDragHelper.STATE_IDLE) {
                    return;
                }
                // A drag that ends where it started is reported as cancelled. mOpened is updated
                // only after listeners are told, so they compare against the old state.
                boolean opened = mOffset != 0;
                for (SwipeListener listener : mListeners) {
                    if (opened == mOpened) {
                        listener.onCancel(SwipeDragLayout.this);
                    } else if (opened) {
                        listener.onOpened(SwipeDragLayout.this);
                    } else {
                        listener.onClosed(SwipeDragLayout.this);
                    }
                }
                mOpened = opened;
            }
        });
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mContent = getChildAt(0);
        // Taken before bringToFront() reorders the children, so the fields keep this inflation
        // order.
        mMenu = getChildAt(1);
        // the content is drawn over the action
        mContent.bringToFront();
    }

    public void setSwipeEnabled(boolean enabled) {
        mSwipeEnabled = enabled;
    }

    public void addListener(SwipeListener listener) {
        mListeners.add(listener);
    }

    public void removeListener(SwipeListener listener) {
        mListeners.remove(listener);
    }

    /**
     * Uncovers the action, sliding or at once.
     */
    public void open(boolean smooth) {
        // A zero width means the layout has not run yet, so there is nothing to slide by.
        if (mOpened || mMenu.getWidth() == 0) {
            return;
        }
        // smoothSlideViewTo() returns false when no movement is needed, which falls through to
        // setting the position directly.
        if (smooth && mDragHelper.smoothSlideViewTo(mContent, -mMenu.getWidth(), 0)) {
            postInvalidateOnAnimation();
        } else {
            mOffset = -mMenu.getWidth();
            mOpened = true;
            // The jump path reaches the final state through layout alone, so it fires no listener
            // callbacks.
            requestLayout();
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int width = right - left;
        int height = bottom - top;
        // The action is pinned to the right end at its measured width, under the content.
        mMenu.layout(width - mMenu.getMeasuredWidth(), 0, width, height);
        // Using mOffset here keeps a dragged or opened row in place when a layout pass happens.
        mContent.layout(mOffset, 0, mOffset + width, height);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return mDragHelper.shouldInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        mDragHelper.processTouchEvent(event);
        // Consuming every event keeps the drag helper fed for the whole gesture.
        return true;
    }

    @Override
    public void computeScroll() {
        // Each frame advances the settle animation until the helper reports it done. Passing true
        // has the helper post its idle-state change rather than making it while drawing.
        if (mDragHelper.continueSettling(true)) {
            postInvalidateOnAnimation();
        }
    }

    public interface SwipeListener {
        void onStartOpen(SwipeDragLayout swipeDragLayout);

        void onStartClose(SwipeDragLayout swipeDragLayout);

        void onUpdate(SwipeDragLayout swipeDragLayout, float percent);

        void onOpened(SwipeDragLayout swipeDragLayout);

        void onClosed(SwipeDragLayout swipeDragLayout);

        void onCancel(SwipeDragLayout swipeDragLayout);

        void onClick(SwipeDragLayout swipeDragLayout);
    }
}
