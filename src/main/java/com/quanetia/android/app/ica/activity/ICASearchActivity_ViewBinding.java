package com.quanetia.android.app.ica.activity;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.quanetia.android.app.ica.R;
import com.quanetia.android.app.ica.widget.view.CalendarView;
import com.quanetia.android.app.ica.widget.view.EmptyRecyclerView;

/**
 * Binds ICASearchActivity's fields and its three click targets. Every id is required, and
 * findRequiredView throws if the layout lacks one.
 */
public class ICASearchActivity_ViewBinding<T extends ICASearchActivity> implements Unbinder {
  protected T target;

  private View view2131755313;

  private View view2131755320;

  private View view2131755321;

  @UiThread
  public ICASearchActivity_ViewBinding(final T target, View source) {
    this.target = target;

    View view;
    view = Utils.findRequiredView(source, R.id.tv_cancle, "field 'tvCancle' and method 'onClick'");
    target.tvCancle = Utils.castView(view, R.id.tv_cancle, "field 'tvCancle'", TextView.class);
    view2131755313 = view;
    // All three clickable views route to target.onClick through DebouncingOnClickListener, which
    // drops rapid repeat clicks.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    target.tvSearchTitle = Utils.findRequiredViewAsType(source, R.id.tv_search_title, "field 'tvSearchTitle'", TextView.class);
    target.rvSerachAppoint = Utils.findRequiredViewAsType(source, R.id.rv_serach_appoint, "field 'rvSerachAppoint'", RecyclerView.class);
    target.etSearch = Utils.findRequiredViewAsType(source, R.id.et_search, "field 'etSearch'", EditText.class);
    target.tvCalendarCenter = Utils.findRequiredViewAsType(source, R.id.tv_calendar_center, "field 'tvCalendarCenter'", TextView.class);
    target.rlyCalendarContent = Utils.findRequiredViewAsType(source, R.id.rly_calendar_content, "field 'rlyCalendarContent'", RelativeLayout.class);
    target.cvMonth = Utils.findRequiredViewAsType(source, R.id.cv_month, "field 'cvMonth'", CalendarView.class);
    target.rlyCalendar = Utils.findRequiredViewAsType(source, R.id.rly_calendar, "field 'rlyCalendar'", RelativeLayout.class);
    target.rvSerachList = Utils.findRequiredViewAsType(source, R.id.rv_serach_list, "field 'rvSerachList'", EmptyRecyclerView.class);
    view = Utils.findRequiredView(source, R.id.ib_calendar_left, "method 'onClick'");
    view2131755320 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.ib_calendar_right, "method 'onClick'");
    view2131755321 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
  }

  @CallSuper
  @Override
  public void unbind() {
    T target = this.target;
    // unbind works once; a second call throws because target is already null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.tvCancle = null;
    target.tvSearchTitle = null;
    target.rvSerachAppoint = null;
    target.etSearch = null;
    target.tvCalendarCenter = null;
    target.rlyCalendarContent = null;
    target.cvMonth = null;
    target.rlyCalendar = null;
    target.rvSerachList = null;

    // Listeners are cleared so the views stop referencing the activity.
    view2131755313.setOnClickListener(null);
    view2131755313 = null;
    view2131755320.setOnClickListener(null);
    view2131755320 = null;
    view2131755321.setOnClickListener(null);
    view2131755321 = null;

    this.target = null;
  }
}
