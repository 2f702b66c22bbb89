package com.quanetia.android.common.gui.presenter;

/**
 * Base for presenter
 */

public interface BasePresenter {
    /**
     * start begins the presenter's work and stop ends it.
     */
    void start();
    void stop();
}
