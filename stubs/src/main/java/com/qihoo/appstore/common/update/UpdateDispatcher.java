package com.qihoo.appstore.common.update;

import com.qihoo.appstore.common.product.ApkUpdateInfo;

/**
 * Stand-in for the app-store SDK's update dispatcher (the SDK is not served by a registry): with
 * no store, no update info ever carries a download.
 */
class UpdateDispatcher {
    boolean checkUpdate(ApkUpdateInfo info) {
        return false;
    }
}
