package com.daimajia.swipe;

import android.content.Context;
import android.util.AttributeSet;

import com.quanetia.android.app.ica.widget.view.SwipeDragLayout;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for AndroidSwipeLayout's SwipeLayout (a library no registry serves), on the app's own
 * SwipeDragLayout: the first child is the surface, the second the action it uncovers.
 */
public class SwipeLayout extends SwipeDragLayout {
    private final Map<SwipeListener, SwipeDragLayout.SwipeListener> mSwipeListeners = new HashMap<>();

    public SwipeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void addSwipeListener(final SwipeListener listener) {
        SwipeDragLayout.SwipeListener adapter = new SwipeDragLayout.SwipeListener() {
            @Override
            public void onStartOpen(SwipeDragLayout layout) {
                listener.onStartOpen(SwipeLayout.this);
            }

            @Override
            public void onStartClose(SwipeDragLayout layout) {
                listener.onStartClose(SwipeLayout.this);
            }

            // Only onStartOpen and onStartClose reach the listener; the library's SwipeListener
            // also hears updates, open, close and hand release, which this stub drops.
            @Override
            public void onUpdate(SwipeDragLayout layout, float percent) {
            }

            @Override
            public void onOpened(SwipeDragLayout layout) {
            }

            @Override
            public void onClosed(SwipeDragLayout layout) {
            }

            @Override
            public void onCancel(SwipeDragLayout layout) {
            }

            @Override
            public void onClick(SwipeDragLayout layout) {
            }
        };
        mSwipeListeners.put(listener, adapter);
        addListener(adapter);
    }

    public void removeSwipeListener(SwipeListener listener) {
        removeListener(mSwipeListeners.remove(listener));
    }

    public interface SwipeListener {
        void onStartOpen(SwipeLayout layout);

        void onStartClose(SwipeLayout layout);
    }
}
