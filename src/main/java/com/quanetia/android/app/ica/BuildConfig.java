package com.quanetia.android.app.ica;

public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("true");
    public static final String APPLICATION_ID = "com.quanetia.android.app.ica";
    public static final String BUILD_TYPE = "debug";
    public static final String FLAVOR = "";
    public static final int VERSION_CODE = 117;
    public static final String VERSION_NAME = "0.0.6.alpha5";
}
