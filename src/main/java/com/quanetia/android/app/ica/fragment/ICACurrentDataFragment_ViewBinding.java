package com.quanetia.android.app.ica.fragment;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.quanetia.android.app.ica.R;
import com.quanetia.android.app.ica.widget.view.SwipeDragLayout;

/**
 * Binds ICACurrentDataFragment's views and click handlers to the given root view. unbind()
 * reverses this and may be called only once.
 */
public class ICACurrentDataFragment_ViewBinding<T extends ICACurrentDataFragment> implements Unbinder {
  protected T target;

  /**
   * The clickable views are kept so that unbind() can detach their listeners.
   */
  private View view2131755386;

  private View view2131755387;

  private View view2131755381;

  @UiThread
  public ICACurrentDataFragment_ViewBinding(final T target, View source) {
    this.target = target;

    // A missing id or a view of the wrong type throws here. The quoted text names the field in
    // that error.
    target.tvDbName = Utils.findRequiredViewAsType(source, R.id.tv_db_name, "field 'tvDbName'", TextView.class);
    target.tvDbNameContent = Utils.findRequiredViewAsType(source, R.id.tv_db_name_content, "field 'tvDbNameContent'", TextView.class);
    target.rlyDb = Utils.findRequiredViewAsType(source, R.id.rly_db, "field 'rlyDb'", RelativeLayout.class);
    target.viewDiver = Utils.findRequiredView(source, R.id.view_diver, "field 'viewDiver'");
    View view = Utils.findRequiredView(source, R.id.btn_backup, "field 'btnBackup' and method 'onClick'");
    target.btnBackup = Utils.castView(view, R.id.btn_backup, "field 'btnBackup'", Button.class);
    view2131755386 = view;
    // All three clickable views go through the single target.onClick. The debouncing listener
    // drops a repeated tap that arrives in quick succession.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_clear, "field 'btnClear' and method 'onClick'");
    target.btnClear = Utils.castView(view, R.id.btn_clear, "field 'btnClear'", Button.class);
    view2131755387 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    target.rlyDataRecord = Utils.findRequiredViewAsType(source, R.id.rly_data_record, "field 'rlyDataRecord'", RelativeLayout.class);
    target.tvUsedCount = Utils.findRequiredViewAsType(source, R.id.tv_used_count, "field 'tvUsedCount'", TextView.class);
    target.llyUsed = Utils.findRequiredViewAsType(source, R.id.lly_used, "field 'llyUsed'", LinearLayout.class);
    target.tvUnUseCount = Utils.findRequiredViewAsType(source, R.id.tv_un_use_count, "field 'tvUnUseCount'", TextView.class);
    target.llyUnUse = Utils.findRequiredViewAsType(source, R.id.lly_un_use, "field 'llyUnUse'", LinearLayout.class);
    target.tvTotalCapacity = Utils.findRequiredViewAsType(source, R.id.tv_total_capacity, "field 'tvTotalCapacity'", TextView.class);
    target.llyTotalCapacity = Utils.findRequiredViewAsType(source, R.id.lly_total_capacity, "field 'llyTotalCapacity'", LinearLayout.class);
    target.sdlDbName = Utils.findRequiredViewAsType(source, R.id.sdl_db_name, "field 'sdlDbName'", SwipeDragLayout.class);
    // This view only gets a click handler and has no field on the target.
    view = Utils.findRequiredView(source, R.id.tv_db_name_edit, "method 'onClick'");
    view2131755381 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
  }

  /**
   * Subclasses that override this must call super, or the fields and listeners stay bound.
   */
  @CallSuper
  @Override
  public void unbind() {
    T target = this.target;
    // A second call throws, because target is nulled at the end of the first.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.tvDbName = null;
    target.tvDbNameContent = null;
    target.rlyDb = null;
    target.viewDiver = null;
    target.btnBackup = null;
    target.btnClear = null;
    target.rlyDataRecord = null;
    target.tvUsedCount = null;
    target.llyUsed = null;
    target.tvUnUseCount = null;
    target.llyUnUse = null;
    target.tvTotalCapacity = null;
    target.llyTotalCapacity = null;
    target.sdlDbName = null;

    // Removing the listeners stops the views from keeping the fragment alive through the anonymous
    // handlers.
    view2131755386.setOnClickListener(null);
    view2131755386 = null;
    view2131755387.setOnClickListener(null);
    view2131755387 = null;
    view2131755381.setOnClickListener(null);
    view2131755381 = null;

    this.target = null;
  }
}
