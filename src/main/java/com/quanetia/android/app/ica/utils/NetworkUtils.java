package com.quanetia.android.app.ica.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.quanetia.android.app.ica.ICAApplication;

/**
 * Network state and addresses.
 */
public class NetworkUtils {

    public static boolean isConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static String getLocalIpAddress() {
        return SettingUtils.getLocalIpAddress(ICAApplication.getContext());
    }

    /**
     * The address this device is reached at from outside. No outside host is asked: a terminal
     * without a NAT in front of it is reached at its own address.
     */
    public static String getPublicIpAddress() {
        return getLocalIpAddress();
    }
}
