/*
 * Turns stored recognition events that have not yet been sent into JSON records and posts them to
 * the inspection log endpoint. getRecvts reads the unsent events from the database and copies
 * event and person fields into RecvtEntity objects, with both pictures Base64-encoded.
 * createStringEntity serializes that list with Gson for uploadRecvt to post. The device serial
 * number is added to the request URL and stored in each record.
 */
package com.quanetia.android.app.ica.api;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.loopj.android.http.RequestHandle;
import com.quanetia.android.app.ica.ICAApplication;
import com.quanetia.android.app.ica.R;
import com.quanetia.android.app.ica.api.callback.ObjectCallback;
import com.quanetia.android.app.ica.api.entity.RecvtEntity;
import com.quanetia.android.app.ica.api.http.MAsyncHttpClient;
import com.quanetia.android.app.ica.db.bean.Events;
import com.quanetia.android.app.ica.db.bean.Person;
import com.quanetia.android.app.ica.db.dao.EventsDao;
import com.quanetia.android.app.ica.utils.ICACommonUtil;
import com.quanetia.android.app.ica.utils.ICAFileIOUtils;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.entity.StringEntity;

public class RecvtAPI {

    private static final String TAG = RecvtAPI.class.getSimpleName();

    // 上传识别记录
    public static RequestHandle uploadRecvt(List<RecvtEntity> recvts, ObjectCallback callback) {
        // If encoding fails, the body passed to the post is null.
        StringEntity requestEntity = createStringEntity(recvts);

        // 请求URL 此参数为设备SN号
        String url = "/inspection/push/rtlog?SN=" + ICACommonUtil.getSimSerialNumber();

        return MAsyncHttpClient.post(ICAApplication.getContext(), url, requestEntity, callback);
    }

    public static StringEntity createStringEntity(List<RecvtEntity> recvts) {
        StringEntity stringEntity = null;
        try {
            // Gson writes the whole list as a single JSON array, encoded as UTF-8.
            stringEntity = new StringEntity(new Gson().toJson(recvts), "utf-8");
        } catch (UnsupportedEncodingException e) {
            
        }
        return stringEntity;
    }

    public static List<RecvtEntity> getRecvts(Context context) {
        EventsDao eventsDao = new EventsDao(context);

        //找出未上传的event
        List<Events> events = eventsDao.queryBySendFlag();
        // This stays null when there are no unsent events, and it ends up an empty list when every
        // event is skipped, so callers see both cases.
        List<RecvtEntity> recvtlist = null;

        if (events != null && events.size() != 0) {
            recvtlist = new ArrayList<RecvtEntity>();
            // 主机SN码
            String devSn = ICACommonUtil.getSimSerialNumber();
            for (Events event : events) {
                RecvtEntity recvt = new RecvtEntity();
                // The event's database id, as text, serves as the log index.
                recvt.setLogIndex(String.valueOf(event.getId()));
                recvt.setVerifyDate(ICACommonUtil.converTimeToDate(context.getString(R.string.str_date_format3), event.getDate()));
                recvt.setVerifyStatus(event.getStatus());
                recvt.setVerifyType(event.getVerifyType());
                String pictureBase64 = ICAFileIOUtils.encodeBase64File(event.getPicture());
                // An event whose capture picture cannot be encoded is skipped and not added to the
                // upload list.
                if(TextUtils.isEmpty(pictureBase64)){
                    Log.w(TAG, "picture is null---->"+event.getId());
                    continue;
                }
                // 验证照片
                recvt.setVerifyPicture(pictureBase64);
                recvt.setIdentityNumber(event.getPerson().getIdentityNumber());
                recvt.setName(event.getPerson().getName());
                String dataBase64 = ICAFileIOUtils.encodeBase64File(event.getPerson().getPhoto());
                // The same skip applies when the person's photo cannot be encoded; the half-filled
                // record is simply dropped.
                if(TextUtils.isEmpty(dataBase64)){
                    Log.w(TAG, "photo is null---->"+event.getId());
                    continue;
                }
                // 用户照片
                recvt.setPhoto(dataBase64);
                // Any gender value other than the male constant is sent as "f".
                recvt.setGender(event.getPerson().getGender() == Person.GENDER_MALE ? "m" : "f");
                recvt.setNation(event.getPerson().getNation());
                recvt.setBirthDate(event.getPerson().getBirthDate());
                recvt.setAddress(event.getPerson().getAddress());
                recvt.setAuthority(event.getPerson().getIdcardAuthority());
                recvt.setValidityTime(event.getPerson().getIdcardValidityTime());
                recvt.setDevSn(devSn);
                recvtlist.add(recvt);
            }
        }

        return recvtlist;
    }
}
