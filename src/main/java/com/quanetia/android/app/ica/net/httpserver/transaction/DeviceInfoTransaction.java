/*
 * Builds a DeviceInfoBean for the device-info route from several sources: the app version from the
 * package manager, the build serial, the SAM id from the biometric device loader, and license
 * state and hardware id from the face engine. A lookup that throws leaves its field null instead
 * of failing the request.
 */
package com.quanetia.android.app.ica.net.httpserver.transaction;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.quanetia.android.app.ica.service.ICABiometricDeviceLoader;
import com.quanetia.android.biometric.engine.face.LiveFaceEngine;

import java.util.Map;

public class DeviceInfoTransaction extends TransactionBase {

    private static final String URI_VERSION = "/smart";
    private static final String URI_DEVICE_INFO = "/device-info/";

    public static final String URL_GET_DEVICE_INFO = URI_VERSION + URI_DEVICE_INFO;

    public static class DeviceInfoBean {
        String app_version;
        String serial_no;
        String sam_id;
        int is_license_registered;
        String hardware_id;
    }

    public static DeviceInfoBean getDeviceInfo(Context context, Map<String, String> params) {
        DeviceInfoBean deviceInfoBean = new DeviceInfoBean();
        final PackageManager pm = context.getPackageManager();
        try {
            // If the package is not found, app_version stays null.
            PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
            deviceInfoBean.app_version = pi.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        deviceInfoBean.serial_no = Build.SERIAL;
        try {
            // Any exception from the loader is caught, so a failed lookup gives a null sam_id
            // rather than an error.
            deviceInfoBean.sam_id = ICABiometricDeviceLoader.getLoader().getSamId();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Set to 1 when the face engine reports it is initialized, otherwise 0.
        deviceInfoBean.is_license_registered = LiveFaceEngine.getInstance().isInited() ? 1 : 0;
        deviceInfoBean.hardware_id = LiveFaceEngine.getInstance().getHardwareId();
        return deviceInfoBean;
    }

}
