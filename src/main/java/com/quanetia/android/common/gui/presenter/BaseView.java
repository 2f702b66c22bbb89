/*
 * View contract that is handed its presenter of type T and supplies an Android Context.
 */
package com.quanetia.android.common.gui.presenter;

import android.content.Context;

/**
 * Base For View
 */

public interface BaseView<T> {
    void setPresenter(T presenter);
    Context getContext();
}
