/*
 * Adds a query for the package to UpdateEngine and starts it at once; the callback answers 2 while
 * the request has no infos and sets flags[0] to whether the check is manual, and onResult always
 * toasts "No newer version". autoUpdate repeats silent queries on the main looper every interval.
 */
package com.qihoo.appstore.common.updatesdk.lib;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.qihoo.appstore.common.update.UpdateCallback;
import com.qihoo.appstore.common.update.UpdateEngine;
import com.qihoo.appstore.common.update.UpdateRequest;
import com.qihoo.appstore.common.utils.ContextUtils;
import com.qihoo.appstore.common.utils.DebugUtils;

/**
 * Stand-in for the app-store update SDK's entry point (the SDK is not served by a registry). It
 * runs the given UpdateEngine; with no store to ask, every answer is "no newer version", which
 * a manual check shows.
 */
public class UpdateHelper {
    private static final int RESULT_NO_UPDATE = 2;
    private static final UpdateHelper INSTANCE = new UpdateHelper();

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private boolean mInited;

    public static UpdateHelper getInstance() {
        return INSTANCE;
    }

    public void init(Context context, int themeColor) {
        ContextUtils.setApplicationContext(context);
        if (!mInited) {
            UpdateEngine.getInstance().init(context);
            mInited = true;
        }
    }

    public void setDebugMode(boolean debug) {
        DebugUtils.setDebug(debug);
    }

    public void manualUpdate(String packageName) {
        query(packageName, true);
    }

    /**
     * Asks now and then every interval, silently.
     */
    public void autoUpdate(final String packageName, boolean force, final long interval) {
        query(packageName, false);
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                query(packageName, false);
                mHandler.postDelayed(this, interval);
            }
        }, interval);
    }

    private void query(String packageName, final boolean manual) {
        UpdateEngine engine = UpdateEngine.getInstance();
        int id = engine.addRequest(packageName, new UpdateCallback() {
            @Override
            public int query(UpdateRequest request, Boolean[] flags) {
                flags[0] = manual;
                return request.infos.isEmpty() ? RESULT_NO_UPDATE : 1;
            }

            @Override
            public void onResult(boolean hasUpdate, int code, UpdateRequest request, Object data) {
                Toast.makeText(ContextUtils.getApplicationContext(), "No newer version", Toast.LENGTH_SHORT).show();
            }
        });
        engine.startQuery(ContextUtils.getApplicationContext(), id);
    }
}
