/*
 * Reacts to a received broadcast by launching the main activity as a new task, unless auto boot is
 * disabled in settings or the main activity is already on top of the running task list. The
 * started intent carries a boot flag and a 3000 ms delay value for the activity to read.
 */
package com.quanetia.android.app.ica.service;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.quanetia.android.app.ica.activity.ICAMainActivity;
import com.quanetia.android.app.ica.utils.SettingUtils;

import java.util.List;

public final class ICABootReceiver extends BroadcastReceiver {
    private static final String TAG = ICABootReceiver.class.getName();

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(TAG, "Boot received");

        if (!SettingUtils.isAutoBootApplicationEnabled(context.getApplicationContext())
                || isTopActivityOfStack(context, ICAMainActivity.class.getName())) {
            return;
        }

        Intent i = new Intent(context, ICAMainActivity.class);
        i.putExtra("bootApp", true);
        i.putExtra("delay", 3 * 1000);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        i.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        i.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        context.startActivity(i);
    }

    /**
     * Only the first entry of getRunningTasks(1) is checked, and the result is true when its top
     * activity's class name equals clazzName.
     */
    public static boolean isTopActivityOfStack(Context context, String clazzName) {
        // An empty class name counts as being on top, which suppresses the launch. An empty task
        // list, as current platforms give an app with no task of its own, does not.
        boolean isTopOfStack = true;
        if (!TextUtils.isEmpty(clazzName)) {
            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
            isTopOfStack = tasks.size() > 0 && clazzName.equals(tasks.get(0).topActivity.getClassName());
        }

        return isTopOfStack;
    }
}
