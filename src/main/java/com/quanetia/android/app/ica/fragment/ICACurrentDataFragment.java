/*
 * Shows how much of the event store is in use, lets the operator rename the backup file, and runs
 * backup and clear jobs on the events table. setValue reads the event count, draws a donut chart
 * of used against a fixed capacity of 5000 and shows the stored backup name. Backup and clear run
 * on an RxJava io thread and report back on the main thread. There they dismiss the progress
 * dialog, redraw through setValue and ask the host ICADataManagementActivity to refresh its backup
 * list. The fragment binds ICACoreService in onCreate so both actions can refuse to run while the
 * service reports an automatic backup, and it unbinds and cancels pending jobs in onDestroy.
 */
package com.quanetia.android.app.ica.fragment;

import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.quanetia.android.app.ica.ICAApplication;
import com.quanetia.android.app.ica.R;
import com.quanetia.android.app.ica.activity.ICADataManagementActivity;
import com.quanetia.android.app.ica.db.bean.Events;
import com.quanetia.android.app.ica.db.dao.EventsDao;
import com.quanetia.android.app.ica.service.ICACoreService;
import com.quanetia.android.app.ica.utils.ICACommonUtil;
import com.quanetia.android.app.ica.utils.ICAFileIOUtils;
import com.quanetia.android.app.ica.utils.ICASharedPreferenceUtil;
import com.quanetia.android.app.ica.utils.SharedPreferenceUtil;
import com.quanetia.android.app.ica.widget.dialog.ICAAlertDialog;
import com.quanetia.android.app.ica.widget.dialog.ZKCustomDialogUtils;
import com.quanetia.android.app.ica.widget.view.DountChartView;
import com.quanetia.android.app.ica.widget.view.SwipeDragLayout;
import com.quanetia.android.common.gui.app.ZKFragment;

import java.util.LinkedList;
import java.util.List;

import org.xclcharts.chart.PieData;
import org.xclcharts.renderer.XEnum;

import rx.Observable;
import rx.Observer;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class ICACurrentDataFragment extends ZKFragment
        implements DountChartView.IDountChartTouchListener {

    @BindView(R.id.tv_db_name)
    TextView tvDbName;
    @BindView(R.id.tv_db_name_content)
    TextView tvDbNameContent;
    @BindView(R.id.view_diver)
    View viewDiver;
    @BindView(R.id.rly_data_record)
    RelativeLayout rlyDataRecord;
    @BindView(R.id.lly_used)
    LinearLayout llyUsed;
    @BindView(R.id.tv_used_count)
    TextView tvUsedCount;
    @BindView(R.id.lly_un_use)
    LinearLayout llyUnUse;
    @BindView(R.id.tv_un_use_count)
    TextView tvUnUseCount;
    @BindView(R.id.lly_total_capacity)
    LinearLayout llyTotalCapacity;
    @BindView(R.id.tv_total_capacity)
    TextView tvTotalCapacity;
    @BindView(R.id.rly_db)
    RelativeLayout rlyDb;
    @BindView(R.id.sdl_db_name)
    SwipeDragLayout sdlDbName;
    @BindView(R.id.btn_backup)
    Button btnBackup;
    @BindView(R.id.btn_clear)
    Button btnClear;

    /**
     * Event count read by the latest setValue. Backup uses it both to refuse an empty table and as
     * the count handed to createXML.
     */
    private int currentSize;
    /**
     * Fixed capacity the chart measures against; the unused count is this value minus currentSize.
     */
    private static final int DATABASE_SIZE = 5000;
    private EventsDao mEventsDao;
    /**
     * Backup file name, loaded from preference key default_event_bak_file_name with events as the
     * default and changed through the edit dialog.
     */
    private String dataName;
    /**
     * Kept so onDestroy can unsubscribe and stop results from arriving after the fragment is gone.
     */
    private Subscription mBackupSubscription;
    private Subscription mClearSubscription;

    /**
     * Stays null until the binding completes and after a disconnect. The button handlers treat
     * null as no automatic backup in progress.
     */
    private ICACoreService backgroundService = null;
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            backgroundService = ((ICACoreService.IServiceBinder) service).getIService();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            backgroundService = null;
        }
    };

    /**
     * Sets the tab label and selector icon from resources before the fragment is attached.
     */
    public static ICACurrentDataFragment newInstance(Context context) {
        ICACurrentDataFragment fragment = new ICACurrentDataFragment();
        fragment.setLabel(context.getString(R.string.ica_tab_current_data));
        Drawable icon = context.getResources().getDrawable(R.drawable.ica_tab_data_management_selector);
        fragment.setIcon(icon);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Binding here pairs with the unbind in onDestroy, so the service reference spans the
        // fragment's whole life rather than just its view.
        connectService();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.ica_layout_current_data, container, false);
        ButterKnife.bind(this, view);

        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // setValue needs the ButterKnife-bound views, so it runs only after onCreateView has bound
        // them.
        setValue();
    }

    /**
     * 设置初始值
     */
    private void setValue() {
        // A fresh EventsDao is created on each call. setValue also runs after clear and backup, so
        // the count, the chart and the name all reflect the table's new state.
        mEventsDao = new EventsDao(getActivity());
        currentSize = mEventsDao.getEventCount();
        setDataRecord(currentSize, DATABASE_SIZE - currentSize);
        dataName = SharedPreferenceUtil.getString(getActivity(), "default_event_bak_file_name", "events");
        tvDbNameContent.setText(dataName);
    }

    /**
     * 设置环形图已用与未使用
     */
    public void setDataRecord(int used, int unUse) {
        // Example: used 1200 and unUse 3800 give total 5000 and percent 24.0, so the grey slice
        // gets 76.0, the green slice 24.0 and the center reads 24.0%. From setValue the total is
        // always DATABASE_SIZE, so the division never sees zero there.
        int total = used + unUse;
        double percent = used * 100. / total;
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        DountChartView dountChartView = new DountChartView(getActivity());
        dountChartView.setTag(1);
        dountChartView.setmIDountChartTouchListener(this);
        LinkedList<PieData> lPieData = new LinkedList<PieData>();
        // The unused share is added first and the used share second, and both slices get empty
        // label text.
        lPieData.add(new PieData("", "", 100.0 - percent, getResources().getColor(R.color.color_dedede)));
        lPieData.add(new PieData("", "", percent, getResources().getColor(R.color.color_7ac143)));

        dountChartView.setlPieData(lPieData);
        dountChartView.getChart().setInitialAngle(20);
        dountChartView.getChart().setCenterText(percent + "%");
        dountChartView.getChart().getLabelPaint().setTextSize(this.getResources().getDimensionPixelSize(
                R.dimen.common_textsize_24_sp));
        dountChartView.getChart().getLabelPaint().setColor(getResources().getColor(R.color.color_7ac243));
        dountChartView.getChart().setLabelStyle(XEnum.SliceLabelStyle.INSIDE);
        dountChartView.getChart().setInnerRadius(DountChartView.INNER_DOUNT_RADIO);
        dountChartView.getChart().ActiveListenItemClick();
        dountChartView.getChart().showClikedFocus();
        dountChartView.initView();
        // The chart was tagged 1 so this lookup finds the previous one. The first call removes
        // nothing, and every later call swaps the old chart for the new one instead of stacking
        // them.
        rlyDataRecord.removeView(rlyDataRecord.findViewWithTag(1));
        rlyDataRecord.addView(dountChartView, layoutParams);

        tvUsedCount.setText(used + "");
        tvUnUseCount.setText(unUse + "");
        tvTotalCapacity.setText(total + "");
    }

    /**
     * Touch callbacks from the chart are accepted but ignored.
     */
    @Override
    public void onDountChartTouch(int tag, int position) {

    }

    @OnClick({R.id.tv_db_name_edit, R.id.btn_backup, R.id.btn_clear})
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_db_name_edit: {
                ZKCustomDialogUtils.cancelTry();

                ICAAlertDialog.Builder builder = new ICAAlertDialog.Builder(getActivity());
                final EditText et = new EditText(getActivity());

                builder.setTitle(R.string.str_action_edit);
                et.setText(dataName);
                et.selectAll();

                builder.setCustomView(et);
                builder.setPositiveButton(getString(R.string.str_ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        CharSequence text = et.getEditableText();
                        // An empty name is rejected with a toast and the previous name is kept.
                        // Otherwise the new name is persisted and shown at once, and the next
                        // backup uses it.
                        if (TextUtils.isEmpty(text)) {
                            Toast.makeText(getActivity(), R.string.str_db_name_no_null, Toast.LENGTH_SHORT).show();
                        } else {
                            dataName = text.toString();
                            SharedPreferenceUtil.setStringValue(getActivity(), "default_event_bak_file_name", dataName);
                            tvDbNameContent.setText(dataName);
                        }
                    }
                });

                builder.setNegativeButton(getString(R.string.str_cancle), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                });
                builder.create().show();
                break;
            }
            case R.id.btn_backup:
                // Operator type 0 is refused and any other type may back up. After that, an empty
                // table, a running automatic backup and low storage are checked in that order, and
                // each one stops or delays the manual backup.
                if (ICASharedPreferenceUtil.getOperatorType() == 0) {
                    Toast.makeText(getActivity(), R.string.str_user_no_permission, Toast.LENGTH_SHORT).show();
                } else {
                    if (currentSize == 0) {
                        Toast.makeText(getActivity(), R.string.str_db_is_empty, Toast.LENGTH_SHORT).show();
                    } else {
                        if (backgroundService != null && backgroundService.isAutoBackupEvents()) {
                            // auto backup trigged
                            Toast.makeText(getActivity(), R.string.str_db_auto_backup_trigger, Toast.LENGTH_SHORT).show();
                        } else {
                            // On low storage the user must confirm. Confirming deletes the oldest
                            // backup file to make room and then backs up, while cancelling does
                            // nothing.
                            if (ICAFileIOUtils.isLowMemory()) {
                                // alert low memory
                                ICAAlertDialog.Builder dlg = new ICAAlertDialog.Builder(getActivity());
                                dlg.setTitle(android.R.string.dialog_alert_title);
                                dlg.setMessage(R.string.ica_message_low_memory);

                                dlg.setPositiveButton(getString(R.string.str_ok), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        ICAFileIOUtils.deleteOldestBackupFile();
                                        backup();
                                    }
                                });
                                dlg.setNegativeButton(getString(R.string.str_cancle), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                    }
                                });
                                dlg.create().show();
                            } else {
                                backup();
                            }
                        }
                    }
                }
                break;
            case R.id.btn_clear: {
                // Only operator type 2 may clear. Unlike backup, clearing is allowed even when the
                // table is already empty.
                if (ICASharedPreferenceUtil.getOperatorType() != 2) {
                    Toast.makeText(getActivity(), R.string.str_user_no_permission, Toast.LENGTH_SHORT).show();
                } else {
                    if (backgroundService != null && backgroundService.isAutoBackupEvents()) {
                        // auto backup trigged
                        Toast.makeText(getActivity(), R.string.str_db_auto_backup_trigger, Toast.LENGTH_SHORT).show();
                    } else {
                        ZKCustomDialogUtils.show(getActivity(), 0);

                        // deleteAll runs on the io scheduler, and its result is delivered on the
                        // main thread, where touching views and the activity is allowed.
                        mClearSubscription = Observable.create(new Observable.OnSubscribe<Boolean>() {
                            @Override
                            public void call(Subscriber<? super Boolean> subscriber) {
                                // If this call throws, the error reaches onError on the main
                                // thread instead of onNext.
                                boolean result = mEventsDao.deleteAll();
                                subscriber.onNext(result);
                                subscriber.onCompleted();
                            }
                        }).subscribeOn(Schedulers.io())
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribe(new Observer<Boolean>() {
                                    @Override
                                    public void onCompleted() {
                                    }

                                    @Override
                                    public void onError(Throwable e) {
                                        ZKCustomDialogUtils.cancel();
                                        e.printStackTrace();
                                        Toast.makeText(getActivity(), R.string.str_clear_current_data_fail, Toast.LENGTH_SHORT).show();
                                    }

                                    @Override
                                    public void onNext(Boolean result) {
                                        ZKCustomDialogUtils.cancel();
                                        if (result) {
                                            // On success the view is redrawn from the emptied
                                            // table and the host activity refreshes its backup
                                            // list. This cast requires the host to be
                                            // ICADataManagementActivity.
                                            setValue();
                                            ((ICADataManagementActivity) getActivity()).refreshBackupFragment();
                                            Toast.makeText(getActivity(), R.string.str_clear_current_data_success, Toast.LENGTH_SHORT).show();
                                        } else {
                                            Toast.makeText(getActivity(), R.string.str_clear_current_data_fail, Toast.LENGTH_SHORT).show();
                                        }
                                    }
                                });
                    }
                }
            }
            break;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        disconnectService();
        // Unsubscribing stops a backup or clear that is still running from calling back into this
        // destroyed fragment.
        if (mBackupSubscription != null && !mBackupSubscription.isUnsubscribed()) {
            mBackupSubscription.unsubscribe();
        }

        if (mClearSubscription != null && !mClearSubscription.isUnsubscribed()) {
            mClearSubscription.unsubscribe();
        }
    }

    /**
     * Writes every event to an XML backup named dataName off the main thread. Only when createXML
     * reports success does it empty the table, so the backup moves the events out rather than
     * copying them.
     */
    private void backup() {
        ZKCustomDialogUtils.show(getActivity(), 0);

        mBackupSubscription = Observable.create(new Observable.OnSubscribe<Boolean>() {
            @Override
            public void call(Subscriber<? super Boolean> subscriber) {
                List<Events> datas = mEventsDao.getAllEvents();
                // currentSize is the count from the last setValue, not a fresh count of datas.
                boolean result = ICACommonUtil.createXML(datas, dataName, currentSize);
                subscriber.onNext(result);
                subscriber.onCompleted();
            }
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Boolean>() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        // A thrown error only dismisses the progress dialog. No failure toast is
                        // shown and the table is left as it was.
                        ZKCustomDialogUtils.cancel();
                    }

                    @Override
                    public void onNext(Boolean result) {
                        ZKCustomDialogUtils.cancel();
                        if (result) {
                            // The delete runs on the main thread and its return value is not used;
                            // setValue then recounts whatever remains.
                            mEventsDao.deleteAll();
                            setValue();
                            ((ICADataManagementActivity) getActivity()).refreshBackupFragment();
                            Toast.makeText(getActivity(), R.string.str_back_up_success, Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(getActivity(), R.string.str_back_up_fail, Toast.LENGTH_SHORT).show();
                        }
                    }
                });
    }

    /**
     * Uses the application context so the binding is not tied to the activity, and
     * BIND_AUTO_CREATE starts the service if it is not running.
     */
    private void connectService() {
        Context context = ICAApplication.getContext();
        if (context != null) {
            Intent intent = new Intent();
            intent.setClass(context, ICACoreService.class);
            context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
    }

    private void disconnectService() {
        if (backgroundService != null) {
            // Biometric devices are closed through the service while the reference is still valid.
            // The reference is then dropped so later clicks see no service.
            backgroundService.closeBiometricDevices();
            backgroundService = null;
        }
        // connectService bound only when the application context was there.
        Context context = ICAApplication.getContext();
        if (context != null) {
            context.unbindService(serviceConnection);
        }
    }
}
