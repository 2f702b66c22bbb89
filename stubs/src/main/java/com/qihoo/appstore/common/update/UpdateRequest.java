package com.qihoo.appstore.common.update;

import com.qihoo.appstore.common.product.ApkUpdateInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the app-store SDK's update request (the SDK is not served by a registry): the
 * package asked about and the update infos the store answered.
 */
public class UpdateRequest {
    public String key;
    public int id;
    public UpdateCallback callback;
    public List<ApkUpdateInfo> infos = new ArrayList<>();
}
