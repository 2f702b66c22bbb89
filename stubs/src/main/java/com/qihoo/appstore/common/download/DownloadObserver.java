package com.qihoo.appstore.common.download;

import com.qihoo.appstore.common.download.model.DownloadTask;

/**
 * Stand-in for the app-store SDK's download observer (the SDK is not served by a registry).
 */
public interface DownloadObserver {
    void onDownloadAdded(DownloadTask task);

    void onDownloadChange(DownloadTask task, boolean changed);
}
