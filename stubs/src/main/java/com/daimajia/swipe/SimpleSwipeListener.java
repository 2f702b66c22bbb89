package com.daimajia.swipe;

/**
 * Stand-in for AndroidSwipeLayout's SimpleSwipeListener (a library no registry serves): a
 * listener that ignores every callback it does not override.
 */
public class SimpleSwipeListener implements SwipeLayout.SwipeListener {
    @Override
    public void onStartOpen(SwipeLayout layout) {
    }

    @Override
    public void onStartClose(SwipeLayout layout) {
    }
}
