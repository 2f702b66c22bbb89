/*
 * Every typed getter and setter reads and writes the default preferences file.
 * getSharedPreferences also opens named files.
 */
package com.quanetia.android.app.ica.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Typed key/value store over SharedPreferences. Without a file name it uses the app's default
 * preferences, the file SettingUtils uses too, so a factory reset clears every setting.
 */
public class SharedPreferenceUtil {

    /**
     * With a null name, suffix and mode are ignored. Otherwise the file is name plus suffix, for
     * example "ica" and "_v2" give "ica_v2".
     */
    public static SharedPreferences getSharedPreferences(Context context, String name, String suffix, int mode) {
        if (name == null) {
            return PreferenceManager.getDefaultSharedPreferences(context);
        }
        return context.getSharedPreferences(suffix == null ? name : name + suffix, mode);
    }

    private static SharedPreferences get(Context context) {
        return getSharedPreferences(context, null, null, Context.MODE_PRIVATE);
    }

    /**
     * apply writes to disk in the background, but the in-memory value is updated at once, so a
     * following get sees it.
     */
    public static void setBooleanValue(Context context, String key, boolean value) {
        get(context).edit().putBoolean(key, value).apply();
    }

    /**
     * A key stored earlier under another type makes this getter throw ClassCastException; the
     * other getters behave the same.
     */
    public static boolean getBoolean(Context context, String key, boolean defValue) {
        return get(context).getBoolean(key, defValue);
    }

    public static void setIntValue(Context context, String key, int value) {
        get(context).edit().putInt(key, value).apply();
    }

    public static int getInt(Context context, String key, int defValue) {
        return get(context).getInt(key, defValue);
    }

    public static void setFloatValue(Context context, String key, float value) {
        get(context).edit().putFloat(key, value).apply();
    }

    public static float getFloat(Context context, String key, float defValue) {
        return get(context).getFloat(key, defValue);
    }

    public static void setStringValue(Context context, String key, String value) {
        get(context).edit().putString(key, value).apply();
    }

    public static String getString(Context context, String key, String defValue) {
        return get(context).getString(key, defValue);
    }
}
