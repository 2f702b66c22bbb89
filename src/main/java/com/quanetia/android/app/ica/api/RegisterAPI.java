/*
 * Registers this device with an inspection server by posting a JSON description of it to the
 * registry endpoint. The short register overload falls back to the host and port saved in shared
 * preferences. The full overload collects the serial number, model, app version, local IP, SAM id
 * and face-engine license state into a map, which createStringEntity serializes. testRegister
 * sends a bodyless post to the same endpoint for an explicit host and port.
 */
package com.quanetia.android.app.ica.api;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.loopj.android.http.RequestHandle;
import com.quanetia.android.app.ica.ICAApplication;
import com.quanetia.android.app.ica.api.callback.ObjectCallback;
import com.quanetia.android.app.ica.api.http.MAsyncHttpClient;
import com.quanetia.android.app.ica.service.ICABiometricDeviceLoader;
import com.quanetia.android.app.ica.utils.ICACommonUtil;
import com.quanetia.android.app.ica.utils.ICASharedPreferenceUtil;
import com.quanetia.android.app.ica.utils.NetworkUtils;
import com.quanetia.android.biometric.engine.face.LiveFaceEngine;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.entity.StringEntity;

public class RegisterAPI {

    public static RequestHandle register(ObjectCallback callback) {
        // Passing null forces the fallback to the saved address.
        return register(null, null, callback);
    }

    public static RequestHandle register(String host, String port, ObjectCallback callback) {
        // If either argument is empty, both are replaced by the saved values; with a host given
        // and an empty port, the host from preferences is used too.
        if (TextUtils.isEmpty(host) || TextUtils.isEmpty(port)) {
            host = ICASharedPreferenceUtil.getIcaIp();
            port = ICASharedPreferenceUtil.getIcaPort();
            if (TextUtils.isEmpty(host) || TextUtils.isEmpty(port)) {
                // No request is made and null is returned when no usable address is known, so
                // callers must check for null.
                return null;
            }
        }

        Context context = ICAApplication.getContext();

        PackageManager manager = context.getPackageManager();
        // 获取包信息
        PackageInfo info = null;
        try {
            info = manager.getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // version name
        String versionName = info.versionName;
        Map<String, Object> message = new HashMap<>();
        message.put("sn", ICACommonUtil.getSimSerialNumber());
        message.put("devName", Build.MODEL);
        message.put("appVersion", versionName);
        // The communication type is the fixed value "3", and the port, user name and password
        // fields are sent blank.
        message.put("commType", "3");
        message.put("comPort", "");
        String ip = NetworkUtils.getLocalIpAddress();
        // A missing local IP is sent as an empty string, so the field always has a value.
        if (TextUtils.isEmpty(ip)) ip = "";
        message.put("comAddress", ip);
        message.put("commUserName", "");
        message.put("commPwd", "");
        message.put("samId", ICABiometricDeviceLoader.getLoader().getSamId());
        message.put("hardwareId", LiveFaceEngine.getInstance().getHardwareId());
        // License registration is reported as 1 when the face engine is initialised and 0
        // otherwise.
        message.put("isLicenseRegistered", LiveFaceEngine.getInstance().isInited() ? 1 : 0);

        StringEntity requestEntity = createStringEntity(message);
        String url = "http://" + host + ":" + port;
        return MAsyncHttpClient.post(context, requestEntity, url + "/inspection/push/registry?SN=" + ICACommonUtil.getSimSerialNumber(), callback);
    }

    public static RequestHandle testRegister(String host, String port, ObjectCallback callback) {
        RequestHandle requestHandle = null;
        // Unlike register, there is no fallback to saved settings; an empty host or port returns
        // null without any request.
        if (!TextUtils.isEmpty(host) && !TextUtils.isEmpty(port)) {
            String url = "http://" + host + ":" + port;
            requestHandle = MAsyncHttpClient.post(ICAApplication.getContext(), null, url + "/inspection/push/registry?SN=" + ICACommonUtil.getSimSerialNumber(), callback);
        }
        return requestHandle;
    }

    public static StringEntity createStringEntity(Map<String, Object> message) {
        StringEntity stringEntity = null;
        try {
            // enableComplexMapKeySerialization only changes how non-string keys are written; with
            // the string keys used here, the result is a plain JSON object.
            Gson gson = new GsonBuilder().enableComplexMapKeySerialization().create();
            String data = gson.toJson(message);
            // The full request body, device identifiers included, is written to the debug log.
            Log.d("createStringEntity", "createStringEntity:" + data);
            stringEntity = new StringEntity(data, "utf-8");
        } catch (UnsupportedEncodingException e) {

        }
        return stringEntity;
    }

}
