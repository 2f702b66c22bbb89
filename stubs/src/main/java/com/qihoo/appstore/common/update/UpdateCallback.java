package com.qihoo.appstore.common.update;

/**
 * Stand-in for the app-store SDK's update callback (the SDK is not served by a registry).
 */
public interface UpdateCallback {
    /**
     * @return 2 when there is no update; flags[0] set asks for onResult
     */
    int query(UpdateRequest request, Boolean[] flags);

    void onResult(boolean hasUpdate, int code, UpdateRequest request, Object data);
}
