/*
 * Builds the settings menu from a Context. It holds seven fixed entries, an optional
 * screen-timeout entry, app management, a separator and the about entry. Ids come from the
 * constants, and the list order differs from the id order. Building the list can also change
 * system settings: when the wake-lock option is off but keep-screen-on is configured, each call
 * writes the stay-on-while-plugged and screen-off-timeout settings.
 */
package com.quanetia.android.app.ica.model;

import android.content.Context;
import android.os.BatteryManager;
import android.provider.Settings;

import com.quanetia.android.app.ica.DeviceConfig;
import com.quanetia.android.app.ica.R;

import java.util.ArrayList;

public class ICASettingItemList extends ArrayList<ICASettingItem> {

    /**
     * -1 marks the separator made by ICASettingCategory, and real entries use 0 to 10.
     * SETTING_ITEM_BIOMETRIC is never added in this list.
     */
    public static final int SETTING_ITEM_CATEGORY             = -1;
    public static final int SETTING_ITEM_BIOMETRIC            = 0;
    public static final int SETTING_ITEM_DATA_MANAGEMENT      = 1;
    public static final int SETTING_ITEM_USER_MANAGEMENT      = 2;
    public static final int SETTING_ITEM_BLACKLIST            = 3;
    public static final int SETTING_ITEM_REMOTE_SERVER        = 4;
    public static final int SETTING_ITEM_PARAMETER_SETTING    = 5;
    public static final int SETTING_ITEM_SCREEN_TIMEOUT       = 6;
    public static final int SETTING_ITEM_ABOUT                = 7;
    public static final int SETTING_ITEM_APP_MANAGEMENT       = 8;
    public static final int SETTING_ITEM_DEVICE_MANAGEMENT    = 9;
    public static final int SETTING_ITEM_LICENSE              = 10;

    public static ICASettingItemList getSettingCategoryList(Context context) {
        ICASettingItemList settingList = new ICASettingItemList();
        // The order is data, users, blacklist, remote server, license, parameters, devices, so a
        // position does not match an id; look entries up by id.
        settingList.add(new ICASettingItem(SETTING_ITEM_DATA_MANAGEMENT , context.getString(R.string.ica_setting_data_management) , null, R.drawable.ica_ic_setting_data_management));
        settingList.add(new ICASettingItem(SETTING_ITEM_USER_MANAGEMENT , context.getString(R.string.ica_setting_user_management) , null, R.drawable.ica_ic_setting_user_management));
        settingList.add(new ICASettingItem(SETTING_ITEM_BLACKLIST       , context.getString(R.string.ica_setting_blacklist)       , null, R.drawable.ica_ic_setting_blacklist));
        settingList.add(new ICASettingItem(SETTING_ITEM_REMOTE_SERVER   , context.getString(R.string.ica_setting_remote_server)   , null, R.drawable.ica_ic_setting_remote_server));
        settingList.add(new ICASettingItem(SETTING_ITEM_LICENSE         , context.getString(R.string.ica_parameter_setting_import_license)         , null, R.drawable.ic_license));
        settingList.add(new ICASettingItem(SETTING_ITEM_PARAMETER_SETTING, context.getString(R.string.ica_setting_parameter_setting)   , null, R.drawable.ic_set_parameter));
        settingList.add(new ICASettingItem(SETTING_ITEM_DEVICE_MANAGEMENT, context.getString(R.string.ica_setting_device_management)   , null, R.drawable.ic_biometric_device));

        // The two options are checked in order, so when wake lock is enabled, keep-screen-on is
        // not applied here even if it is configured.
        if (DeviceConfig.isScreenWakeLockEnabled()) {
            // This entry is added only with the screen wake lock option. It and the about entry
            // pass an extra false to the five-argument constructor.
            settingList.add(new ICASettingItem(SETTING_ITEM_SCREEN_TIMEOUT  , context.getString(R.string.ica_setting_screen_timeout)  , null, R.drawable.ica_ic_setting_screen_timeout, false));
        } else if (DeviceConfig.keepScreenOnWhilePluggedIn()) {
            // 设置充电时屏幕常亮
            try {
                // The AC and USB flags are OR'd so the screen stays on with either charger. A
                // RuntimeException, such as a SecurityException when writing global settings is
                // not allowed, is swallowed so the list is still built.
                Settings.Global.putInt(context.getContentResolver(), Settings.Global.STAY_ON_WHILE_PLUGGED_IN, BatteryManager.BATTERY_PLUGGED_AC | BatteryManager.BATTERY_PLUGGED_USB);
            }catch (RuntimeException ign) {}
            // 关闭屏幕自动熄灭功能
            Settings.System.putInt(context.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, Integer.MAX_VALUE);
        }
        settingList.add(new ICASettingItem(SETTING_ITEM_APP_MANAGEMENT  , context.getString(R.string.ica_setting_app_management)  , null, R.drawable.ica_ic_setting_app_management));

        // The separator comes right before the last entry, which sets about apart from the rest.
        settingList.add(new ICASettingCategory());

        settingList.add(new ICASettingItem(SETTING_ITEM_ABOUT           , context.getString(R.string.ica_setting_about)           , null, R.drawable.ica_ic_setting_about, false));
        return settingList;
    }

}
