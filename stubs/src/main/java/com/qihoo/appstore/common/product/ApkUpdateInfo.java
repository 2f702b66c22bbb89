package com.qihoo.appstore.common.product;

/**
 * Stand-in for the app-store SDK's update info (the SDK is not served by a registry); with no
 * store, none is ever made.
 */
public class ApkUpdateInfo {
}
