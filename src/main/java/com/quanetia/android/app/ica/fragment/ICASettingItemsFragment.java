/*
 * Lists the setting categories from ICASettingItemList in a RecyclerView and opens the matching
 * activity when an item is clicked; the fragment itself is the adapter's click listener. It also
 * provides helpers that go back through the host activity or replace the fragment container with
 * another fragment chosen by class name.
 */
package com.quanetia.android.app.ica.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.quanetia.android.app.ica.R;
import com.quanetia.android.app.ica.activity.ICAAboutUsActivity;
import com.quanetia.android.app.ica.activity.ICAAppManagementActivity;
import com.quanetia.android.app.ica.activity.ICAAutoSleepActivity;
import com.quanetia.android.app.ica.activity.ICABlackListActivity;
import com.quanetia.android.app.ica.activity.ICADataManagementActivity;
import com.quanetia.android.app.ica.activity.ICADeviceManagementActivity;
import com.quanetia.android.app.ica.activity.ICAImportLicenseActivity;
import com.quanetia.android.app.ica.activity.ICAParameterSettingActivity;
import com.quanetia.android.app.ica.activity.ICAServerSetActivity;
import com.quanetia.android.app.ica.activity.ICAUserManagementActivity;
import com.quanetia.android.app.ica.adapter.ICASettingsAdapter;
import com.quanetia.android.app.ica.adapter.OnRecyclerViewItemClickListener;
import com.quanetia.android.app.ica.model.ICASettingItem;
import com.quanetia.android.app.ica.model.ICASettingItemList;
import com.quanetia.android.common.gui.app.ZKFragment;

/**
 * 系统设置选项列表页面Fragment
 */
public class ICASettingItemsFragment extends ZKFragment implements OnRecyclerViewItemClickListener {
    public static ICASettingItemsFragment newInstance() {
        return new ICASettingItemsFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.ica_layout_setting_list, container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(View rootView, Bundle savedInstanceState) {
        RecyclerView recyclerView = (RecyclerView) rootView.findViewById(R.id.setting_items);
        Activity activity = getActivity();
        // Builds the category list from the current activity each time the view is created.
        ICASettingsAdapter settingsAdapter = new ICASettingsAdapter(activity, ICASettingItemList.getSettingCategoryList(activity));
        settingsAdapter.setOnRecyclerViewItemClickListener(this);
        recyclerView.setAdapter(settingsAdapter);
    }

    @Override
    public void onItemClick(int position, Object obj) {
        // The cast requires the adapter to pass an ICASettingItem as the clicked object.
        ICASettingItem item = (ICASettingItem) obj;
        // Ids not listed here match no case, so the click does nothing.
        switch (item.getId()) {
            case ICASettingItemList.SETTING_ITEM_DATA_MANAGEMENT:
                //数据管理
                startActivity(new Intent(getActivity(), ICADataManagementActivity.class));
                break;
            case ICASettingItemList.SETTING_ITEM_USER_MANAGEMENT:
                //用户管理
                startActivity(new Intent(getActivity(), ICAUserManagementActivity.class));
                break;
            case ICASettingItemList.SETTING_ITEM_BLACKLIST:
                //黑名单
                startActivity(new Intent(getActivity(), ICABlackListActivity.class));
                break;
            case ICASettingItemList.SETTING_ITEM_REMOTE_SERVER:
                //服务器设置
                startActivity(new Intent(getActivity(), ICAServerSetActivity.class));
                break;
            case ICASettingItemList.SETTING_ITEM_PARAMETER_SETTING:
                //参数设置
                startActivity(new Intent(getActivity(), ICAParameterSettingActivity.class));
                break;
            case ICASettingItemList.SETTING_ITEM_SCREEN_TIMEOUT:
                //自动休眠
                startActivity(new Intent(getActivity(), ICAAutoSleepActivity.class));
                break;
            case ICASettingItemList.SETTING_ITEM_ABOUT:
                //关于我们
                startActivity(new Intent(getActivity(), ICAAboutUsActivity.class));
                break;
            case ICASettingItemList.SETTING_ITEM_APP_MANAGEMENT:
                //App管理
                startActivity(new Intent(getActivity(), ICAAppManagementActivity.class));
                break;
            case ICASettingItemList.SETTING_ITEM_DEVICE_MANAGEMENT:
                //设备管理
                startActivity(new Intent(getActivity(), ICADeviceManagementActivity.class));
                break;
            case ICASettingItemList.SETTING_ITEM_LICENSE:
                //导入授权
                startActivity(new Intent(getActivity(), ICAImportLicenseActivity.class));
                break;
        }
    }

    /**
     * Goes through the activity's Back handling, so it pops the back stack or closes the activity
     * as Back would.
     */
    public final void finishFragment() {
        getActivity().onBackPressed();
    }

    /**
     * Returns false for a null class name; otherwise the fragment is created and the method
     * returns true.
     */
    public final boolean startFragment(ZKFragment caller, String className, Bundle args) {
        if (className == null) {
            return false;
        }
        // Fragment.instantiate builds the class by name with args as its arguments; the cast
        // requires that class to be a ZKFragment.
        ZKFragment f = (ZKFragment) Fragment.instantiate(getActivity(), className, args);
        // addToBackStack lets Back restore the replaced fragment; commitAllowingStateLoss also
        // commits after the activity has saved its state, though such a change can be lost if the
        // activity is later restored.
        getActivity().getSupportFragmentManager().beginTransaction().addToBackStack(null).replace(R.id.fragment_container, f).commitAllowingStateLoss();
        return true;
    }
}
