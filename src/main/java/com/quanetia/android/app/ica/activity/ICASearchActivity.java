/*
 * Drives a search screen over stored Events records. A 3-column grid of categories posts an
 * ICASearchAppointItem, and onEvent receives it to set selectIndex and switch between the grid,
 * the calendar and the result list. search(status, downDate) runs one EventsDao query on the io
 * scheduler with a progress dialog, then refreshes mRecordAdapter on the main thread and hides the
 * grid or calendar when rows come back. The text of tvCancle doubles as screen state: confirm,
 * back or cancel decides what a tap on it does in onClick. EventBus registration in onCreate is
 * paired with unregistering in onDestroy.
 */
package com.quanetia.android.app.ica.activity;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.quanetia.android.app.ica.R;
import com.quanetia.android.app.ica.adapter.ICAContrastRecordAdapter;
import com.quanetia.android.app.ica.adapter.ICASearchAppointAdapter;
import com.quanetia.android.app.ica.db.bean.Events;
import com.quanetia.android.app.ica.db.dao.EventsDao;
import com.quanetia.android.app.ica.model.ICASearchAppointItem;
import com.quanetia.android.app.ica.model.ICASearchAppointItemList;
import com.quanetia.android.app.ica.utils.ICACommonUtil;
import com.quanetia.android.app.ica.widget.dialog.ZKCustomDialogUtils;
import com.quanetia.android.app.ica.widget.view.CalendarView;
import com.quanetia.android.app.ica.widget.view.EmptyRecyclerView;
import com.quanetia.android.common.gui.app.ZKActivity;

import java.util.Calendar;
import java.util.Date;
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
 * Implements the CalendarView callbacks so day taps and flings on cvMonth arrive in OnItemClick
 * and onGestureFling.
 */
public class ICASearchActivity extends ZKActivity implements CalendarView.OnItemClickListener, CalendarView.OnGestureListener{

    @BindView(R.id.tv_cancle)
    TextView tvCancle;
    @BindView(R.id.tv_search_title)
    TextView tvSearchTitle;
    @BindView(R.id.rv_serach_appoint)
    RecyclerView rvSerachAppoint;
    @BindView(R.id.et_search)
    EditText etSearch;
    @BindView(R.id.tv_calendar_center)
    TextView tvCalendarCenter;
    @BindView(R.id.rly_calendar_content)
    RelativeLayout rlyCalendarContent;
    @BindView(R.id.cv_month)
    CalendarView cvMonth;
    @BindView(R.id.rly_calendar)
    RelativeLayout rlyCalendar;
    @BindView(R.id.rv_serach_list)
    EmptyRecyclerView rvSerachList;

    /**
     * Grid adapter for the search categories; created only once cvMonth has been laid out.
     */
    private ICASearchAppointAdapter mAdapter;
    /**
     * Result list adapter; stays null until initRecyclerView runs, and search does nothing while
     * it is null.
     */
    private ICAContrastRecordAdapter mRecordAdapter;
    //查询结果隐藏的是日历（按日期查询）还是九宫格
    private boolean hideFromDate;
    //选中的九宫格的索引
    private int selectIndex;

    private View emptyView;
    /**
     * Holds the most recent query so onDestroy can unsubscribe it.
     */
    private Subscription mSubscription;

    private EventsDao mEventsDao;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ica_activity_search);
        ButterKnife.bind(this);
        emptyView = findViewById(R.id.id_empty_view);

        mEventsDao = new EventsDao(this);

        // Must come before any category item is posted, or onEvent will not see it.
        EventBus.getDefault().register(this);

        initCalendarView();
        addTextChanged();

        // The grid and list are not set up here but deferred to cvMonth's first global layout.
        setCvMonthComplete();
    }

    private void addTextChanged(){
        etSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // The button reads confirm only in name mode with non-empty text; a tap on confirm
                // falls through to the last branch of onClick and runs search(3).
                if(selectIndex == ICASearchAppointItemList.SEARCHAPPOINT_ITEM_NAME && !TextUtils.isEmpty(s.toString())){
                    tvCancle.setText(R.string.str_confirm);
                }else{
                    tvCancle.setText(R.string.str_back);
                }
            }
        });

        etSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handle = false;
                // Only the IME search action is handled: the keyboard is hidden and a name/barcode
                // search runs; returning true consumes the action, false lets other actions pass.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (imm.isActive()) {
                        imm.hideSoftInputFromWindow(v.getApplicationWindowToken(), 0);
                    }
                    //执行操作
                    search(3);
                    handle = true;
                }
                return handle;
            }
        });
    }

    /**
     * 日历网格view首次全局布局完成后初始化列表并隐藏日历
     */
    private void setCvMonthComplete(){
        // rlyCalendar stays visible until cvMonth has had one layout pass, then it is hidden and
        // the lists are built; removing the listener keeps this to a single run.
        cvMonth.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                rvSerachAppoint.setVisibility(View.VISIBLE);
                initRecyclerView();
                rlyCalendar.setVisibility(View.GONE);
                cvMonth.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });
    }

    private void initRecyclerView() {
        mAdapter = new ICASearchAppointAdapter(this, ICASearchAppointItemList.getSearchAppointCategoryList(this));
        // Three category cells per row.
        GridLayoutManager layoutManager = new GridLayoutManager(this, 3);
        rvSerachAppoint.setLayoutManager(layoutManager);
        rvSerachAppoint.setItemAnimator(new DefaultItemAnimator());
        rvSerachAppoint.setAdapter(mAdapter);

        // Starts with no rows; the list fills only through refresh after a query.
        mRecordAdapter = new ICAContrastRecordAdapter(this, null);

        // 使用自定义的 recyclerview
        rvSerachList.setLayoutManager(new LinearLayoutManager(this));
        rvSerachList.setHasFixedSize(true); // 让RecyclerView避免重新计算大小

        rvSerachList.setItemAnimator(new DefaultItemAnimator()); // 设置添加或删除item时的动画
        // The view found in onCreate shows while the result list has no rows.
        rvSerachList.setEmptyView(emptyView);

        rvSerachList.setAdapter(mRecordAdapter);
    }

    @Subscribe
    public void onEvent(ICASearchAppointItem searchAppointItem) {
        // The edit box is made non-focusable and cleared for every category; only name mode turns
        // focus back on. Clearing also fires afterTextChanged, which resets the button to back.
        selectIndex = searchAppointItem.getId();
        etSearch.setFocusable(false);
        etSearch.setFocusableInTouchMode(false);
        etSearch.setText("");

        // Date mode shows the calendar and hides the title and grid; every other mode does the
        // reverse.
        tvSearchTitle.setVisibility(selectIndex == ICASearchAppointItemList.SEARCHAPPOINT_ITEM_DATE ? View.GONE : View.VISIBLE);
        rvSerachAppoint.setVisibility(selectIndex == ICASearchAppointItemList.SEARCHAPPOINT_ITEM_DATE ? View.GONE : View.VISIBLE);
        rlyCalendar.setVisibility(selectIndex == ICASearchAppointItemList.SEARCHAPPOINT_ITEM_DATE ? View.VISIBLE : View.GONE);
        rlyCalendarContent.setVisibility(selectIndex == ICASearchAppointItemList.SEARCHAPPOINT_ITEM_DATE ? View.VISIBLE : View.GONE);

        switch (selectIndex) {
            case ICASearchAppointItemList.SEARCHAPPOINT_ITEM_NAME:
                etSearch.setFocusable(true);
                etSearch.setFocusableInTouchMode(true);
                etSearch.requestFocus();
                etSearch.setHint(R.string.str_search);

                ICACommonUtil.showKeyboard(this, etSearch);
                break;
            case ICASearchAppointItemList.SEARCHAPPOINT_ITEM_DATE:
                etSearch.setHint(R.string.str_please_select_date);

                ICACommonUtil.hideKeyboard(this, etSearch);

                // Date mode fills in today's date and resets the calendar, but no query runs until
                // a day is tapped.
                Calendar currCalendar = Calendar.getInstance();
                setCalendarCenterText(currCalendar);
                setSearchText(currCalendar);

                cvMonth.setCurrTime();

                tvCancle.setText(R.string.str_back);
                break;
            // The three status categories query at once with the matching Events status.
            case ICASearchAppointItemList.SEARCHAPPOINT_ITEM_COMPARISON_SUCCESS:
                etSearch.setHint(R.string.str_comparison_success);

                ICACommonUtil.hideKeyboard(this, etSearch);
                search(Events.IDENTIFY_STATUS_SUCCESS);
                break;
            case ICASearchAppointItemList.SEARCHAPPOINT_ITEM_COMPARISON_FAIL:
                etSearch.setHint(R.string.str_comparison_fail);

                ICACommonUtil.hideKeyboard(this, etSearch);
                search(Events.IDENTIFY_STATUS_FAILURE);
                break;
            case ICASearchAppointItemList.SEARCHAPPOINT_ITEM_BLACKLIST:
                etSearch.setHint(R.string.ica_setting_blacklist);

                ICACommonUtil.hideKeyboard(this, etSearch);
                search(Events.IDENTIFY_STATUS_BLACKLIST);
                break;
        }
    }

    /**
     * 查询
     * @param status 0：成功，1：失败 2：黑名单
     */
    private void search(final int status){
        // Passing a null date means results hide the grid rather than the calendar.
        search(status, null);
    }


    /**
     * 查询
     * @param status 0：成功，1：失败 2：黑名单, 3名字匹配 4日历
     * @param downDate 日历的点击日期，非日期时为null
     *
     */
    private void search(final int status, final Date downDate){

        // Before initRecyclerView has run the call is a no-op, since there is no adapter to show
        // results.
        if(mRecordAdapter !=null) {
            // Read here on the main thread: the query below runs on the io scheduler.
            final String searchText = etSearch.getText().toString();

            // Emits exactly one list and completes; a status not matched below emits null, which
            // clears the list and hides nothing.
            mSubscription = Observable.create(new Observable.OnSubscribe<List<Events>>() {
                @Override
                public void call(Subscriber<? super List<Events>> subscriber) {
                    List<Events> datas = null;
                    switch (status){
                        case Events.IDENTIFY_STATUS_SUCCESS:
                        case Events.IDENTIFY_STATUS_FAILURE:
                        case Events.IDENTIFY_STATUS_BLACKLIST:
                            datas = mEventsDao.filterByStatus(status);
                            break;
                        // Status 3 matches the typed text against name and barcode, status 4
                        // queries between the start and end times ICACommonUtil derives from the
                        // tapped date.
                        case 3:
                            datas = mEventsDao.filterNameAndBarcode(searchText);
                            break;
                        case 4:
                            Calendar calendar = Calendar.getInstance();
                            calendar.setTime(downDate);
                            datas = mEventsDao.queryByDate(ICACommonUtil.getStartTime(calendar), ICACommonUtil.getEndTime(calendar));
                            break;

                    }
                    subscriber.onNext(datas);
                    subscriber.onCompleted();
                }
            })
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .doOnSubscribe(new Action0() {
                        @Override
                        public void call() {
                            // The dialog opens when the query is subscribed and finallyDo closes
                            // it after completion or error.
                            ZKCustomDialogUtils.show(ICASearchActivity.this, 0);
                        }
                    })
                    .finallyDo(new Action0() {
                        @Override
                        public void call() {
                            ZKCustomDialogUtils.cancel();
                        }
                    })
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Action1<List<Events>>() {
                        @Override
                        public void call(List<Events> eventsList) {
                            // downDate is non-null only for calendar searches, so it tells
                            // setHideView which panel to hide.
                            mRecordAdapter.refresh(eventsList);
                            setHideView(eventsList, downDate!=null);
                        }
                    });
        }

    }




    private void initCalendarView() {
        cvMonth.setSelectMore(false);
        cvMonth.setOnItemClickListener(this);
        cvMonth.setOnGestureListener(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops a pending query so its callbacks do not touch views of the destroyed activity.
        if(mSubscription!=null && !mSubscription.isUnsubscribed()){
            mSubscription.unsubscribe();
        }
        EventBus.getDefault().unregister(this);
    }

    @OnClick({R.id.tv_cancle, R.id.ib_calendar_left, R.id.ib_calendar_right})
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.tv_cancle:
                // Cancel means results are showing: the panel that setHideView hid comes back,
                // chosen by hideFromDate, and the list is emptied.
                if (tvCancle.getText().equals(getString(R.string.str_cancle))) {
                    if (hideFromDate) {
                        rlyCalendarContent.setVisibility(View.VISIBLE);
                        rlyCalendar.setVisibility(View.VISIBLE);
                    } else {
                        tvSearchTitle.setVisibility(View.VISIBLE);
                        rvSerachAppoint.setVisibility(View.VISIBLE);
                    }
                    tvCancle.setText(R.string.str_back);
                    mRecordAdapter.refresh(null);
                }else if (selectIndex == ICASearchAppointItemList.SEARCHAPPOINT_ITEM_DATE) {
                    tvSearchTitle.setVisibility(View.VISIBLE);
                    rvSerachAppoint.setVisibility(View.VISIBLE);
                    rlyCalendar.setVisibility(View.GONE);
                    rlyCalendarContent.setVisibility(View.GONE);
                    tvCancle.setText(R.string.str_back);
                    etSearch.setText("");
                    selectIndex = -1;
                }else if (tvCancle.getText().equals(getString(R.string.str_back))) {
                    finish();
                }else{
                    search(3);
                }
                break;
            case R.id.ib_calendar_left:
                calendarLeftClick();

                break;
            case R.id.ib_calendar_right:
                calendarRightClick();
                break;
            default:
                break;
        }
    }

    /**
     * Only a non-empty result hides a panel and turns the button into cancel; a null or empty
     * result leaves the screen and button as they were. The parameter shadows the field and is
     * stored for the cancel branch of onClick.
     */
    private void setHideView(List<Events> list, boolean hideFromDate){
        if(list!=null && list.size()>0){
            tvCancle.setText(R.string.str_cancle);
            this.hideFromDate = hideFromDate;
            if (this.hideFromDate) {
                rlyCalendarContent.setVisibility(View.GONE);
                rlyCalendar.setVisibility(View.GONE);
            } else {
                tvSearchTitle.setVisibility(View.GONE);
                rvSerachAppoint.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Only single-select mode is handled; the start and end dates are not used, only the tapped
     * downDate.
     */
    @Override
    public void OnItemClick(View view, Date selectedStartDate, Date selectedEndDate, Date downDate) {
        boolean isSameMonth;
        //判断是否是同一月
        if (!cvMonth.isSelectMore()) {
            // The month to compare against is read before the same object is set to the tapped
            // date.
            Calendar curCalendar = cvMonth.getSelectedCalendar();
            // Months are counted with their year. A tap on a day of the month before the current
            // month pages left instead of searching, and a later month pages right.
            int curMonth = curCalendar.get(Calendar.YEAR) * 12 + curCalendar.get(Calendar.MONTH) + 1;

            curCalendar.setTime(downDate);
            // Example: December of year Y gives Y*12+12 and January of year Y+1 gives Y*12+13, so
            // a tap on a following-month day compares greater and pages right.
            int selectedMonth = curCalendar.get(Calendar.YEAR) * 12 + curCalendar.get(Calendar.MONTH) + 1;
            isSameMonth = selectedMonth == curMonth;

            if (!isSameMonth) {
                if (selectedMonth < curMonth) {
                    calendarLeftClick();
                } else if (selectedMonth > curMonth) {
                    calendarRightClick();
                }
            } else {
                // A day in the shown month writes that date into the box and runs the date query.
                setSearchText(curCalendar);
                search(4, downDate);
            }
        }

    }

    public void calendarLeftClick() {
        // The calendar moves back one month and returns the month now shown, which becomes the
        // header text.
        Calendar calendar = cvMonth.clickLeftMonth();
        setCalendarCenterText(calendar);
    }

    public void calendarRightClick() {
        Calendar calendar = cvMonth.clickRightMonth();
        setCalendarCenterText(calendar);
    }

    /**
     * 设置日历的文字
     *
     * @param calendar 显示的年月
     */
    public void setCalendarCenterText(Calendar calendar) {
        // Calendar.MONTH is zero-based, hence the +1 so the header shows months 1 to 12.
        tvCalendarCenter.setText(calendar.get(Calendar.YEAR) + " " + getResources().getString(R.string.date_year) + " " + (calendar.get(Calendar.MONTH) + 1) + " " + getResources().getString(R.string.date_month));
    }

    public void setSearchText(Calendar calendar) {
        // Same year and month format as the header, with the day of month appended.
        etSearch.setText(calendar.get(Calendar.YEAR) + " " + getResources().getString(R.string.date_year) + " " + (calendar.get(Calendar.MONTH) + 1) + " " + getResources().getString(R.string.date_month) +" " +   calendar.get(Calendar.DAY_OF_MONTH) + " " + getResources().getString(R.string.date_day));
    }

    @Override
    public void onGestureFling(MotionEvent e1, MotionEvent e2) {
        // A horizontal fling of more than 200 pixels changes month: finger moving left shows the
        // next month, moving right the previous; shorter flings are ignored.
        if (e1.getX() - e2.getX() > 200) {
            calendarRightClick();
        } else if (e1.getX() - e2.getX() < -200) {
            calendarLeftClick();
        }
    }
}
