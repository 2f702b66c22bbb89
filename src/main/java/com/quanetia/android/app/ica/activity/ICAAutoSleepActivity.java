/*
 * Lets the user pick a screen-sleep timeout from a list and applies it to the system settings.
 * onCreate reads the labels and the stored index and builds the RecyclerView adapter from them. On
 * OK the adapter's current selection is stored and mapped through strs_sleep_time_values to a
 * timeout. That timeout is written to the system settings, and the result goes back to the caller
 * before the screen finishes.
 */
package com.quanetia.android.app.ica.activity;

import android.content.Intent;
import android.os.BatteryManager;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.quanetia.android.app.ica.DeviceConfig;
import com.quanetia.android.app.ica.R;
import com.quanetia.android.app.ica.adapter.ICASleepTimeAdapter;
import com.quanetia.android.app.ica.model.ICASleepTimeItemList;
import com.quanetia.android.app.ica.utils.ICASharedPreferenceUtil;
import com.quanetia.android.common.gui.app.ZKActivity;

public class ICAAutoSleepActivity extends ZKActivity {

    @BindView(R.id.rv_sleep_time)
    RecyclerView rvSleepTime;

    protected String[] items;
    protected int selectIndex;
    private ICASleepTimeAdapter mAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_icaauto_sleep);
        ButterKnife.bind(this);
        setValue();
        initRecycleView();
    }

    public void setValue(){
        items = getResources().getStringArray(R.array.strs_sleep_time);
        // The stored index becomes the adapter's initially selected position among the labels read
        // just above.
        selectIndex = ICASharedPreferenceUtil.getSleepTime();
    }

    private void initRecycleView() {
        rvSleepTime.setLayoutManager(new LinearLayoutManager(this));
        rvSleepTime.setHasFixedSize(true);
        rvSleepTime.setItemAnimator(new DefaultItemAnimator());
        mAdapter = new ICASleepTimeAdapter(this, ICASleepTimeItemList.getSleepTimeCategoryList(items, selectIndex));
        rvSleepTime.setAdapter(mAdapter);
    }

    @OnClick(R.id.btn_ok)
    public void onClick() {
        // Operator type 0 is refused; any other type may apply the change.
        if (ICASharedPreferenceUtil.getOperatorType() == 0) {
            Toast.makeText(this, getString(R.string.str_user_no_permission), Toast.LENGTH_SHORT).show();
        } else {
            final Intent mIntent = new Intent();
            // The chosen index goes back to the caller as the result intent's flags, not as an
            // extra.
            mIntent.setFlags(mAdapter.getSelectIndex());
            int[] screenOffTimeoutArray = getResources().getIntArray(R.array.strs_sleep_time_values);
            // The label and value arrays are parallel: the entry at an index in each belongs to
            // the same choice. The value is later written as SCREEN_OFF_TIMEOUT, which Android
            // reads in milliseconds.
            int screenOffTimeout = screenOffTimeoutArray[mAdapter.getSelectIndex()];
            ICASharedPreferenceUtil.setSleepTime(mAdapter.getSelectIndex());
            if (DeviceConfig.keepScreenOnWhilePluggedIn()) {
                try {
                    // With -1 the device stays awake while plugged into AC or USB; any other
                    // choice writes 0, which turns that off. A RuntimeException here is printed,
                    // and the remaining steps still run.
                    Settings.Global.putInt(getContentResolver(), Settings.Global.STAY_ON_WHILE_PLUGGED_IN,
                            (screenOffTimeout == -1) ? BatteryManager.BATTERY_PLUGGED_AC | BatteryManager.BATTERY_PLUGGED_USB : 0);
                } catch (RuntimeException e) {
                    e.printStackTrace();
                }
            }
            // -1 means never sleep
            if (screenOffTimeout == -1) screenOffTimeout = Integer.MAX_VALUE;
            Settings.System.putInt(getContentResolver(),Settings.System.SCREEN_OFF_TIMEOUT,screenOffTimeout);
            setResult(RESULT_OK, mIntent);
            finish();
        }
    }

}
