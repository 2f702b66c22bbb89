/*
 * Keeps one shared registry of update requests, each with a sequential id and a callback, and runs
 * their queries on a dedicated background looper thread. init must run before addRequest, because
 * runQuery posts to the handler that init creates. A caller registers with addRequest, starts the
 * work with startQuery using the returned id, and may cancel with removeRequest. Results come back
 * through onQueryResult, which either answers the callback or hands the request's first info to
 * the dispatcher.
 */
package com.qihoo.appstore.common.update;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import com.qihoo.appstore.common.AppInstaller;
import com.qihoo.appstore.common.download.DownloadObserver;
import com.qihoo.appstore.common.download.model.DownloadTask;
import com.qihoo.appstore.common.product.ApkUpdateInfo;
import com.qihoo.appstore.common.utils.ContextUtils;
import com.qihoo.appstore.common.utils.DebugUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class UpdateEngine implements DownloadObserver {
    private static UpdateEngine instance = new UpdateEngine();
    /**
     * Starts at 0 and rises by one on each addRequest, so an id is never reused after its request
     * is removed.
     */
    private int requestSeq;
    private String tag = "UpdateEngine";
    UpdateDispatcher dispatcher = new UpdateDispatcher();
    Handler mainHandler = new Handler(Looper.getMainLooper());
    HandlerThread queryThread;
    Handler queryHandler;
    private List<UpdateRequest> requests = new ArrayList<>();

    public static UpdateEngine getInstance() {
        return instance;
    }

    public void init(Context context) {
        this.queryThread = new HandlerThread("query-update-info");
        this.queryThread.start();
        // Each task posted by runQuery runs on this thread's looper, not on the caller's thread.
        this.queryHandler = new Handler(this.queryThread.getLooper());
    }

    /**
     * Only stores the request; no query runs until startQuery is called with this id.
     */
    public int addRequest(String key, UpdateCallback callback) {
        DebugUtils.assertTrue(this.queryThread != null, "please call UpdateEngine.init()");
        UpdateRequest request = new UpdateRequest();
        request.key = key;
        request.id = this.requestSeq++;
        request.callback = callback;
        this.requests.add(request);
        return request.id;
    }

    public void removeRequest(int id) {
        UpdateRequest request;
        if (this.requests != null && this.requests.size() > 0) {
            Iterator<UpdateRequest> it = this.requests.iterator();
            while (true) {
                if (!it.hasNext()) {
                    request = null;
                    break;
                }
                request = it.next();
                if (request != null && request.id == id) {
                    break;
                }
            }
        } else {
            request = null;
        }
        if (request != null) {
            // The callback is cleared first, so a task already posted for this request finds
            // hasCallback false and delivers nothing.
            request.callback = null;
            this.requests.remove(request);
        }
    }

    public void startQuery(Context context, int id) {
        if (this.requests != null && this.requests.size() > 0) {
            Iterator<UpdateRequest> it = this.requests.iterator();
            while (true) {
                if (!it.hasNext()) {
                    return;
                }
                UpdateRequest request = it.next();
                if (request != null && request.id == id) {
                    runQuery(request);
                    return;
                }
            }
        }
    }

    private void runQuery(UpdateRequest request) {
        DebugUtils.check(request != null);
        if (request != null) {
            // A one-element array lets the background task set a flag that onQueryResult later
            // reads as results[0]; it starts false.
            Boolean[] results = {false};
            this.queryHandler.post(new QueryInfoTask(this, request, results));
        }
    }

    void onQueryResult(UpdateRequest request, Boolean[] results) {
        DebugUtils.log(this.tag, request.key + ": onQueryUpdateInfoSucess");
        // A query result of 2 ends here, and onResult is called only if results[0] was set. Any
        // other value checks the request's first info, so infos must not be empty in that case.
        if (2 == request.callback.query(request, results)) {
            if (results[0]) {
                request.callback.onResult(false, 2, request, null);
                return;
            }
            return;
        }
        this.dispatcher.checkUpdate(request.infos.get(0));
    }

    /**
     * Acts as the delivery gate for QueryInfoRunnable: a null request, or a callback cleared by
     * removeRequest or by an earlier delivery, stops the result.
     */
    final boolean hasCallback(UpdateRequest request) {
        return request != null && request.callback != null;
    }

    @Override
    public void onDownloadAdded(DownloadTask task) {
    }

    @Override
    public void onDownloadChange(DownloadTask task, boolean changed) {
        DebugUtils.log(this.tag, "onDownloadChange " + task.status + " " + task.currentSize + " " + task.totalSize + " " + task.url);
        // Only a download with status 200, flagged autoInstall and of task type 1 is installed;
        // every other change is only logged.
        if (task != null && task.status == 200 && task.autoInstall && 1 == task.taskType) {
            AppInstaller.getInstance().install(ContextUtils.getApplicationContext(), task);
        }
    }

    public boolean hasUpdate(ApkUpdateInfo apkUpdateInfo) {
        return this.dispatcher.checkUpdate(apkUpdateInfo);
    }
}
