package com.quanetia.android.app.ica.activity;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.quanetia.android.app.ica.R;

/**
 * Binds the slider, the brightness label and the toolbar click to the target activity. unbind
 * clears them all.
 */
public class ICAVisibleLightBrightnessActivity_ViewBinding<T extends ICAVisibleLightBrightnessActivity> implements Unbinder {
  protected T target;

  private View view2131755476;

  @UiThread
  public ICAVisibleLightBrightnessActivity_ViewBinding(final T target, View source) {
    this.target = target;

    View view;
    target.adjustBrightBar = Utils.findRequiredViewAsType(source, R.id.brightness_bar, "field 'adjustBrightBar'", SeekBar.class);
    target.currentBrightnessView = Utils.findRequiredViewAsType(source, R.id.visible_light_brightness, "field 'currentBrightnessView'", TextView.class);
    view = Utils.findRequiredView(source, R.id.lly_toolbar_right, "method 'onClick'");
    view2131755476 = view;
    // The debouncing listener drops a repeat click that arrives before the first one is handled.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    T target = this.target;
    // A second unbind throws because the target is already cleared.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.adjustBrightBar = null;
    target.currentBrightnessView = null;

    view2131755476.setOnClickListener(null);
    view2131755476 = null;

    this.target = null;
  }
}
