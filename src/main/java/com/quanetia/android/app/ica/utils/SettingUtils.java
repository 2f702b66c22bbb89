/*
 * Reads and writes network and startup settings in the app's default SharedPreferences, and finds
 * the device's local IPv4 address. Ports are kept as strings and parsed on read, falling back to a
 * fixed port when the stored text is not a number. The CA URL and account are plain strings with
 * fixed defaults. Auto-boot needs both a DeviceConfig flag and a user preference.
 */
package com.quanetia.android.app.ica.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.quanetia.android.app.ica.DeviceConfig;
import com.quanetia.android.app.ica.R;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

public class SettingUtils {
    private static final String PREF_HTTP_SERVER_PORT = "pref_http_server_port";

    // Returns the first non-loopback IPv4 address of the device, or null if none is found
    public static String getLocalIpAddress(Context context)
    {
        try
        {
            // Interfaces and addresses are checked in the order the system enumerates them, so
            // with several active interfaces the result depends on that order; IPv6 addresses are
            // skipped.
            for (Enumeration< NetworkInterface > en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();)
            {
                NetworkInterface intf = en.nextElement();
                for (Enumeration< InetAddress > enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();)
                {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    if (!inetAddress.isLoopbackAddress() && (inetAddress instanceof Inet4Address))
                    {
                         return inetAddress.getHostAddress().toString();
                    }
                }
            }
        }
        catch (SocketException ex)
        {
            // A SocketException while listing interfaces is logged, and the method then returns
            // null, the same result as when no address matches.
            Log.e(SettingUtils.class.getName(), ex.toString());
        }
        return null;
    }

    public static int getHttpServerPort(Context context) {
        int port = 8001;
        try {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            // A stored "8080" yields 8080, while a stored "abc" throws NumberFormatException,
            // which is caught so the 8001 default is returned. No range check is made on the
            // parsed number.
            port = Integer.parseInt(prefs.getString(PREF_HTTP_SERVER_PORT, String.valueOf(port)));
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        return port;
    }

    public static void setHttpServerPort(Context context, int port) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        // Saved as a string so that getHttpServerPort's parse reads it back unchanged.
        sp.edit().putString(PREF_HTTP_SERVER_PORT, String.valueOf(port)).commit();
    }

    public static boolean isAutoBootApplicationEnabled(Context context) {
        final String prefKey = context.getString(R.string.ica_pref_key_auto_boot_app);
        // The device flag is checked first; when it is false the preference is not read and
        // auto-boot is off. With the flag on and nothing saved, the preference defaults to true.
        return DeviceConfig.isAutoBootApplicationEnabled() &&
                PreferenceManager.getDefaultSharedPreferences(context).getBoolean(prefKey, true);
    }

    public static void enableAutoBootApplication(Context context, boolean enabled) {
        // Uses the same resource-defined key as isAutoBootApplicationEnabled, so the value written
        // here is the one that method reads.
        final String prefKey = context.getString(R.string.ica_pref_key_auto_boot_app);
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        sp.edit().putBoolean(prefKey, enabled).commit();
    }

    private static final String PREF_CA_SERVER_URL = "pref_ca_server_url";

    public static String getCaServerUrl(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(
                PREF_CA_SERVER_URL, "http://auth.ca-server.example");
    }

    public static void setCaServerUrl(Context context, String url) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        sp.edit().putString(PREF_CA_SERVER_URL, url).commit();
    }

    private static final String PREF_CA_SERVER_PORT = "pref_ca_server_port";

    public static int getCaServerPort(Context context) {
        int port = 9852;
        try {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            // Same string-to-int parse as the HTTP port, falling back to 9852 when the stored text
            // is not a number.
            port = Integer.parseInt(prefs.getString(PREF_CA_SERVER_PORT, String.valueOf(port)));
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        return port;
    }

    public static void setCaServerPort(Context context, int port) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        sp.edit().putString(PREF_CA_SERVER_PORT, String.valueOf(port)).commit();
    }

    private static final String PREF_CA_ACCOUNT = "pref_ca_account";

    public static String getCaAccount(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(
                PREF_CA_ACCOUNT, "YOUR_CA_ACCOUNT");
    }

    public static void setCaAccount(Context context, String account) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        sp.edit().putString(PREF_CA_ACCOUNT, account).commit();
    }
}
