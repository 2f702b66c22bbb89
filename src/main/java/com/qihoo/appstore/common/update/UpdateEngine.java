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
    private int requestSeq;
    private String tag = "UpdateEngine";
    UpdateDispatcher dispatcher = new UpdateDispatcher();
    Handler mainHandler = new Handler(Looper.getMainLooper());
    HandlerThread queryThread;
    Handler queryHandler;
    private List requests = new ArrayList();

    public static UpdateEngine getInstance() {
        return instance;
    }

    public void init(Context context) {
        this.queryThread = new HandlerThread("query-update-info");
        this.queryThread.start();
        this.queryHandler = new Handler(this.queryThread.getLooper());
    }

    public int addRequest(String str, UpdateCallback callback) {
        DebugUtils.assertTrue(this.queryThread != null, "please call UpdateEngine.init()");
        UpdateRequest request = new UpdateRequest();
        request.key = str;
        int i = this.requestSeq;
        this.requestSeq = i + 1;
        request.id = i;
        request.callback = callback;
        this.requests.add(request);
        return request.id;
    }

    public void removeRequest(int i) {
        UpdateRequest request;
        if (this.requests != null && this.requests.size() > 0) {
            Iterator it = this.requests.iterator();
            while (true) {
                if (!it.hasNext()) {
                    request = null;
                    break;
                }
                request = (UpdateRequest)it.next();
                if (request != null && request.id == i) {
                    break;
                }
            }
        } else {
            request = null;
        }
        if (request != null) {
            request.callback = null;
            this.requests.remove(request);
        }
    }

    public void startQuery(Context context, int i) {
        if (this.requests != null && this.requests.size() > 0) {
            Iterator it = this.requests.iterator();
            while (true) {
                if (!it.hasNext()) {
                    return;
                }
                UpdateRequest request = (UpdateRequest)it.next();
                if (request != null && request.id == i) {
                    runQuery(request);
                    return;
                }
            }
        }
    }

    private void runQuery(UpdateRequest request) {
        DebugUtils.check(request != null);
        if (request != null) {
            Boolean[] boolArr = {false};
            this.queryHandler.post(new QueryInfoTask(this, request, boolArr));
        }
    }

    void onQueryResult(UpdateRequest request, Boolean[] boolArr) {
        DebugUtils.log(this.tag, request.key + ": onQueryUpdateInfoSucess");
        if (2 == request.callback.query(request, boolArr)) {
            if (boolArr[0].booleanValue()) {
                request.callback.onResult(false, 2, request, null);
                return;
            }
            return;
        }
        this.dispatcher.checkUpdate((ApkUpdateInfo)request.infos.get(0));
    }

    final boolean hasCallback(UpdateRequest request) {
        return request != null && request.callback != null;
    }

    @Override // com.qihoo.appstore.common.download.DownloadObserver
    public void onDownloadAdded(DownloadTask task) {
    }

    @Override // com.qihoo.appstore.common.download.DownloadObserver
    public void onDownloadChange(DownloadTask task, boolean changed) {
        DebugUtils.log(this.tag, "onDownloadChange " + task.status + " " + task.currentSize + " " + task.totalSize + " " + task.url);
        if (task != null && task.status == 200 && task.autoInstall && 1 == task.taskType) {
            AppInstaller.getInstance().install(ContextUtils.getApplicationContext(), task);
        }
    }

    public boolean hasUpdate(ApkUpdateInfo apkUpdateInfo) {
        return this.dispatcher.checkUpdate(apkUpdateInfo);
    }
}
