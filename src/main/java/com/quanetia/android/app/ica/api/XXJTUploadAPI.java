/*
 * Talks to a configured identification server through two calls. getRandomData posts fixed client
 * parameters to fetch a random number. getIDCardInfo uploads the newest stored event as an
 * authentication request tagged with the caller's business serial. Server URL and port are read
 * from SettingUtils on every call, and personal text fields are encrypted with DesUtils while the
 * pictures go as Base64.
 */
package com.quanetia.android.app.ica.api;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.loopj.android.http.RequestHandle;
import com.loopj.android.http.RequestParams;
import com.quanetia.android.app.ica.ICAApplication;
import com.quanetia.android.app.ica.api.callback.ObjectCallback;
import com.quanetia.android.app.ica.api.http.HttpConnectionUtils;
import com.quanetia.android.app.ica.api.http.MAsyncHttpClient;
import com.quanetia.android.app.ica.db.bean.Events;
import com.quanetia.android.app.ica.db.bean.Person;
import com.quanetia.android.app.ica.db.dao.EventsDao;
import com.quanetia.android.app.ica.utils.DesUtils;
import com.quanetia.android.app.ica.utils.ICACommonUtil;
import com.quanetia.android.app.ica.utils.ICAFileIOUtils;
import com.quanetia.android.app.ica.utils.SettingUtils;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.entity.StringEntity;

public class XXJTUploadAPI {

    private static final String TAG = XXJTUploadAPI.class.getSimpleName();

    //AppKey
    public static final String APP_KEY = "YOUR_APP_KEY";

    //获取随机数
    public static RequestHandle getRandomData(Class clz, ObjectCallback callback) {
        // These are sent as form parameters, not JSON: a fixed control version, an empty reader
        // version, a fixed session id and the app key.
        RequestParams paramMap = new RequestParams();
        paramMap.put("picCtlVersion", "2.0.2.2");
        paramMap.put("cardReaderVersion", "");
        paramMap.put("sessionID", "123");
        paramMap.put("appKey", APP_KEY);

        int port = SettingUtils.getCaServerPort(ICAApplication.getContext());

        return MAsyncHttpClient.post(ICAApplication.getContext(), paramMap, SettingUtils.getCaServerUrl(ICAApplication.getContext()) + ":" + port + "/identification/api/v1.0/getRandomNumber.json", callback, clz);
    }

    /**
     * @param businessSerial
     *         认证业务流水号
     * @param clz
     * @param callback
     */
    public static void getIDCardInfo(String businessSerial, Class clz, ObjectCallback callback) {
        //上传数据
        Events events = new EventsDao(ICAApplication.getContext()).findNew();
        // All values are strings, and the map is sent by HttpConnectionUtils rather than the async
        // client used by getRandomData.
        Map<String, String> postMap = new HashMap<>();
        postMap.put("idcard", DesUtils.encode(events.getPerson().getIdentityNumber()));
        postMap.put("username", DesUtils.encode(events.getPerson().getName()));
        // The validity text must contain a hyphen between the two dates; "2010.01.01-2020.01.01"
        // yields "2010.01.01" as the start and "2020.01.01" as the end, and each part goes through
        // splitToString with a dot separator before encryption.
        String validityTime = events.getPerson().getIdcardValidityTime();
        // 身份证开始日期
        postMap.put("validityStartDate", DesUtils.encode(ICACommonUtil.splitToString(validityTime.substring(0, validityTime.indexOf("-")), "\\.")));
        // 身份证过期日期
        postMap.put("validityEndDate", DesUtils.encode(ICACommonUtil.splitToString(validityTime.substring(validityTime
                .indexOf("-") + 1, validityTime.length()) , "\\.")));
        //认证方式，1位，值：8（身份证比对）
        postMap.put("authenData", "8");
        //认证后返回照片的组合图，比对照片和本地照片，base64编码
        postMap.put("picData", ICACommonUtil.bitmapToString(events.getPicture()));
        // The business serial, app key and empty mobile field are sent unencrypted.
        postMap.put("businessSerial", businessSerial);
        //酒店编码
        postMap.put("hotelAccount", SettingUtils.getCaAccount(ICAApplication.getContext()));
        postMap.put("appKey", APP_KEY);
        postMap.put("mobile", "");
        // Sex is sent as a Chinese character, and any non-male value maps to female.
        postMap.put("sex", DesUtils.encode(events.getPerson().getGender() == Person.GENDER_MALE ? "男" : "女"));
        postMap.put("nation", DesUtils.encode(events.getPerson().getNation()));
        postMap.put("birthday", DesUtils.encode(events.getPerson().getBirthday()));
        postMap.put("sunit", DesUtils.encode(events.getPerson().getIdcardAuthority()));
        postMap.put("ssdd", DesUtils.encode(events.getPerson().getAddress()));
        postMap.put("spic", ICAFileIOUtils.encodeBase64File(events.getPerson().getPhoto()));
        // The device serial number is sent under the key "Mcode".
        postMap.put("Mcode", ICACommonUtil.getSimSerialNumber());

        int port = SettingUtils.getCaServerPort(ICAApplication.getContext());

        // The response type and callback are handed on to newThreadHttpPost, and this method
        // returns nothing.
        HttpConnectionUtils.newThreadHttpPost(SettingUtils.getCaServerUrl(ICAApplication.getContext()) + ":" + port + "/identification/api/v1.0/authenticate.json", postMap, callback, clz);
    }

    /**
     * Same serialization as RegisterAPI.createStringEntity, including the debug log of the body;
     * it returns null if UTF-8 encoding fails.
     */
    public static StringEntity createStringEntity(Map<String, Object> message) {
        StringEntity stringEntity = null;
        try {
            Gson gson = new GsonBuilder().enableComplexMapKeySerialization().create();
            String data = gson.toJson(message);
            Log.d("createStringEntity", "createStringEntity:" + data);
            stringEntity = new StringEntity(data, "utf-8");
        } catch (UnsupportedEncodingException e) {

        }
        return stringEntity;
    }

}
