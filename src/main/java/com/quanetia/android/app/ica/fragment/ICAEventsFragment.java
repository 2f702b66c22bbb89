/*
 * Shows stored Events records in a RecyclerView through ICAContrastRecordAdapter, with an edit
 * mode in which rows can be selected, all selected and deleted. onViewCreated builds the DAO and
 * adapter and registers on the default EventBus, and onDestroyView unregisters. refresh() loads
 * every record from EventsDao off the main thread and hands the list to the adapter on the main
 * thread. setEditModule, doDelete, onBackPressed and the reload keep the select-all row, its icon
 * and the host's title-right state in step with the adapter's edit flag; the host is cast to
 * ICAMainActivity, so it must be one.
 */
package com.quanetia.android.app.ica.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.quanetia.android.app.ica.R;
import com.quanetia.android.app.ica.activity.ICAMainActivity;
import com.quanetia.android.app.ica.activity.ICASearchActivity;
import com.quanetia.android.app.ica.adapter.ICAContrastRecordAdapter;
import com.quanetia.android.app.ica.db.bean.Events;
import com.quanetia.android.app.ica.db.dao.EventsDao;
import com.quanetia.android.app.ica.utils.ICASharedPreferenceUtil;
import com.quanetia.android.app.ica.widget.dialog.ZKCustomDialogUtils;
import com.quanetia.android.common.gui.app.ZKFragment;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action0;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

/**
 * 比对列表
 */
public class ICAEventsFragment extends ZKFragment {

    @BindView(R.id.rv_friend_list)
    RecyclerView rvEventList;
    @BindView(R.id.iv_select_all)
    ImageView ivSelectAll;
    @BindView(R.id.lly_select_all)
    LinearLayout llySelectAll;

    /**
     * Created in initRecycleView, so it stays null until the view exists; isEdit, onEvent, onClick
     * and getEvents check for that.
     */
    ICAContrastRecordAdapter mRecordAdapter;
    private EventsDao mEventsDao;
    /**
     * Holds the latest load so onDestroy can cancel it; each new load replaces the previous
     * reference.
     */
    private Subscription mSubscription;

    public static ICAEventsFragment newInstance(Context context) {
        ICAEventsFragment fragment = new ICAEventsFragment();
        fragment.setLabel(context.getString(R.string.ica_page_title_events));
        fragment.setIcon(context.getResources().getDrawable(R.drawable.ica_tab_events_selector));
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.ica_fragment_events, container, false);
        ButterKnife.bind(this, view);
        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mEventsDao = new EventsDao(getActivity());
        initRecycleView();
        // Registration here pairs with the unregister in onDestroyView, so each created view
        // registers once and a rebuilt view does not register twice.
        EventBus.getDefault().register(this);
    }

    private void initRecycleView() {
        rvEventList.setLayoutManager(new LinearLayoutManager(getActivity()));

        rvEventList.setHasFixedSize(true);
        rvEventList.setItemAnimator(new DefaultItemAnimator());
        // Starts with an empty list; rows only appear after refresh() loads them.
        mRecordAdapter = new ICAContrastRecordAdapter(this, new ArrayList<>());
        rvEventList.setAdapter(mRecordAdapter);
    }

    @OnClick({R.id.lly_go_search, R.id.lly_select_all})
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.lly_go_search:
                startActivity(new Intent(getActivity(), ICASearchActivity.class));
                break;
            case R.id.lly_select_all:
                //全选
                if (mRecordAdapter != null) {
                    // Flips the icon first and then passes its new state, so a second tap
                    // unselects everything again.
                    ivSelectAll.setSelected(!ivSelectAll.isSelected());
                    mRecordAdapter.doSelectAll(ivSelectAll.isSelected());
                }
                break;
        }

    }

    /**
     * Receives any Events object posted on the default bus while the view exists and removes that
     * record from the adapter's list.
     */
    @Subscribe
    public void onEvent(Events data) {
        if (mRecordAdapter != null) {
            mRecordAdapter.doDelete(data);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Outside edit mode the title-right state is always reset to false, so an edit state left
        // over from another page does not show here.
        if (this.isEdit()) {
            ((ICAMainActivity) getActivity()).setTitleRight(mRecordAdapter.isEdit());
        } else {
            ((ICAMainActivity) getActivity()).setTitleRight(false);
        }
    }

    /**
     * Query runs on a new thread; both observeOn calls deliver to the main thread, where the
     * adapter and views may be touched.
     */
    private void getEvents(final boolean isEdit) {
        if (mRecordAdapter != null) {
            mSubscription = Observable.create(new Observable.OnSubscribe<List<Events>>() {
                @Override
                public void call(Subscriber<? super List<Events>> subscriber) {
                    List<Events> datas = ICAEventsFragment.this.mEventsDao.getAllEvents();
                    subscriber.onNext(datas);
                    subscriber.onCompleted();
                }
            }).subscribeOn(Schedulers.newThread()).observeOn(AndroidSchedulers.mainThread())
                    .doOnSubscribe(new Action0() {
                        @Override
                        public void call() {
                            // The dialog opens on subscribe, and finallyDo closes it after
                            // completion, an error or an unsubscribe, so it does not stay open
                            // after the load ends.
                            ZKCustomDialogUtils.show(getActivity(), 0);
                        }
                    }).finallyDo(new Action0() {
                        @Override
                        public void call() {
                            ZKCustomDialogUtils.cancel();
                        }
                    }).observeOn(AndroidSchedulers.mainThread()).subscribe(new Action1<List<Events>>() {
                        @Override
                        public void call(List<Events> events) {
                            mRecordAdapter.refresh(events);
                            // refresh() always passes true, so after each reload edit mode is
                            // left: adapter flag cleared, select-all row hidden, icon cleared and
                            // the list redrawn.
                            if (isEdit) {
                                ((ICAMainActivity) getActivity()).setTitleRight(false);
                                mRecordAdapter.setEdit(false);
                                llySelectAll.setVisibility(View.GONE);
                                ivSelectAll.setSelected(false);
                                mRecordAdapter.notifyDataSetChanged();
                            }
                        }
                    });
        }
    }

    public void refresh() {
        getEvents(true);
    }

    /**
     * Does nothing while the view is absent, because the bound views and the adapter exist only
     * with it.
     */
    public void setEditModule() {
        if (getView() != null) {
            mRecordAdapter.setEditModule();
            llySelectAll.setVisibility(View.VISIBLE);
            ivSelectAll.setSelected(false);
            ((ICAMainActivity) getActivity()).setTitleRight(mRecordAdapter.isEdit());
        }
    }

    public boolean isEdit() {
        return mRecordAdapter != null ? mRecordAdapter.isEdit() : false;
    }

    public void doDelete() {
        // Deleting is allowed only when the stored operator type is 2; any other type gets a
        // no-permission toast.
        if (ICASharedPreferenceUtil.getOperatorType() == 2) {
            boolean ret = mRecordAdapter.doDelete();
            // The UI leaves edit mode only when the adapter reports that the delete happened.
            if (ret) {
                ivSelectAll.setSelected(false);
                llySelectAll.setVisibility(View.GONE);
                ((ICAMainActivity) getActivity()).setTitleRight(mRecordAdapter.isEdit());
            }
        } else {
            Toast.makeText(getActivity(), R.string.str_user_no_permission, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public boolean onBackPressed() {
        boolean ret = true;
        // In edit mode, Back just leaves edit mode and returns true so the press is consumed;
        // otherwise the base class decides.
        if (this.isEdit()) {
            this.mRecordAdapter.setUnEdit();
            llySelectAll.setVisibility(View.GONE);
            ivSelectAll.setSelected(false);
            ((ICAMainActivity) getActivity()).setTitleRight(mRecordAdapter.isEdit());
        } else {
            ret = super.onBackPressed();
        }
        return ret;
    }

    /**
     * Changes only the icon, not the adapter's selection.
     */
    public void setSelectAll(boolean selected) {
        ivSelectAll.setSelected(selected);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancelling stops a pending load from calling refresh on an adapter whose fragment is
        // gone.
        if (mSubscription != null && !mSubscription.isUnsubscribed()) {
            mSubscription.unsubscribe();
        }
    }
}
