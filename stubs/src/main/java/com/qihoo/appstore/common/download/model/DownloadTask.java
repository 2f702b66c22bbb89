package com.qihoo.appstore.common.download.model;

/**
 * Stand-in for the app-store SDK's download task (the SDK is not served by a registry).
 */
public class DownloadTask {
    public int status;
    public long currentSize;
    public long totalSize;
    public String url;
    public boolean autoInstall;
    public int taskType;
}
