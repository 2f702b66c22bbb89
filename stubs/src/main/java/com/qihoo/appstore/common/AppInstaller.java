package com.qihoo.appstore.common;

import android.content.Context;
import android.util.Log;

import com.qihoo.appstore.common.download.model.DownloadTask;

/**
 * Stand-in for the app-store SDK's installer (the SDK is not served by a registry). With no
 * store there is never a downloaded package to install; a task handed in is only logged.
 */
public class AppInstaller {
    private static final AppInstaller INSTANCE = new AppInstaller();

    public static AppInstaller getInstance() {
        return INSTANCE;
    }

    public void install(Context context, DownloadTask task) {
        Log.i("AppInstaller", "no store to install " + task.url + " from");
    }
}
