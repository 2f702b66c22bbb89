/*
 * Wraps the shared AsyncHttpClient from AsyncHttpsClient for GET and POST calls. The low-level get
 * and post methods set headers and take a library response handler. The ObjectCallback overloads
 * wrap the callback in a handler bound to the main looper, parse the body with Gson into a
 * ZKResponseEntity, and map parse failures to ZKParseJsonException and HTTP failures to
 * ZKHttpException. The api-based post builds its URL from the IP and port saved in
 * ICASharedPreferenceUtil before handing off.
 */
package com.quanetia.android.app.ica.api.http;

import android.content.Context;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestHandle;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.ResponseHandlerInterface;
import com.quanetia.android.app.ica.R;
import com.quanetia.android.app.ica.api.callback.ObjectCallback;
import com.quanetia.android.app.ica.api.exception.IZKException;
import com.quanetia.android.app.ica.api.exception.ZKHttpException;
import com.quanetia.android.app.ica.api.exception.ZKParseJsonException;
import com.quanetia.android.app.ica.utils.ICASharedPreferenceUtil;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.message.BasicHeader;

/**
 * 网络接口类。
 *
 */
public class MAsyncHttpClient {

    private static final String KEY_ACCEPT = "Accept";
    private static final String KEY_CONNECTION = "Connection";
    private static final String TAG = MAsyncHttpClient.class.getCanonicalName();
    /**
     * Going through getInstance makes sure the SSL socket factory has been installed; the client
     * is shared, so header and timeout changes made here apply to every request it sends.
     */
    private static AsyncHttpClient asyncHttpClient = AsyncHttpsClient.getInstance().getHttpsClient();
    public static String urlPrefix = "http://auth.idplatform.example:";

    private static final String KEY_CONTENTTYPE = "Content-Type";
    private static final String DEFAULT_CONTENTTYPE = "application/x-www-form-urlencoded;charset=utf-8";
    public static final String FORM_CONTENTTYPE = "multipart/form-data";

    //获取随机数地址
    public final static String URL_SUFFIX_RANDOMDATA = "/identification/api/v1.0/getRandomNumber.json";
    //认证地址
    public final static String URL_SUFFIX_AUTHENTICATE = "/identification/api/v1.0/authenticate.json";

    /**
     * Both suffixes end in SN=, so a value is appended straight onto the query.
     */
    public final static String URL_SUFFIX_RECVT = "/inspection/push/rtlog?SN=";
    public final static String URL_SUFFIX_REGISTER = "/inspection/push/registry?SN=";

    public static final String UTF8 = "utf-8";

    /**
     * Used as the error code when the saved IP or port is missing.
     */
    public static final String STATUS_CODE = "100";

    /**
     * Sends an Accept-Charset header and empty RequestParams, so any query must already be in
     * subUrl, which the library takes as the full URL.
     */
    public static RequestHandle get(Context context, String subUrl, ResponseHandlerInterface responseHandler) {
        Log.d(TAG, "GET url:" + subUrl);
        BasicHeader header = new BasicHeader("Accept-Charset", UTF8);

        RequestParams params = new RequestParams();
        return asyncHttpClient.get(context, subUrl, new Header[]{header}, params, responseHandler);
    }

    public static RequestHandle post(Context context, String subUrl, HttpEntity entity, ResponseHandlerInterface responseHandler) {
        Log.d(TAG, "POST url:" + subUrl);
        BasicHeader contentType = new BasicHeader(KEY_CONTENTTYPE, DEFAULT_CONTENTTYPE);
        // addHeader changes the shared client, so these four headers and the 20 second timeout
        // below stay set and also go out with later get calls.
        asyncHttpClient.addHeader("Accept-Encoding", "gzip");
        asyncHttpClient.addHeader("Content-Encoding", "gzip");
        asyncHttpClient.addHeader(KEY_CONNECTION, "keep-alive");
        asyncHttpClient.addHeader(KEY_ACCEPT, "*/*");
        asyncHttpClient.setTimeout(20 * 1000);
        return asyncHttpClient.post(context, subUrl, new Header[]{contentType}, entity, "application/json", responseHandler);
    }

    /**
     * Same steps as the HttpEntity version, but the body comes from RequestParams.
     */
    public static RequestHandle post(Context context, String subUrl, RequestParams entity, ResponseHandlerInterface responseHandler) {
        Log.d(TAG, "POST url:" + subUrl);
        BasicHeader contentType = new BasicHeader(KEY_CONTENTTYPE, DEFAULT_CONTENTTYPE);
        asyncHttpClient.addHeader("Accept-Encoding", "gzip");
        asyncHttpClient.addHeader("Content-Encoding", "gzip");
        asyncHttpClient.addHeader(KEY_CONNECTION, "keep-alive");
        asyncHttpClient.addHeader(KEY_ACCEPT, "*/*");
        asyncHttpClient.setTimeout(20 * 1000);

        return asyncHttpClient.post(context, subUrl, new Header[]{contentType}, entity, "application/json", responseHandler);
    }

    /**
     * 用已保存的 IP 和端口拼接地址并发起请求，IP 或端口为空时回调错误。
     */
    public static RequestHandle post(Context context, String api, HttpEntity entity, final ObjectCallback callback) {
        RequestHandle handle = null;
        String ip = ICASharedPreferenceUtil.getIcaIp();
        String port = ICASharedPreferenceUtil.getIcaPort();
        if (!TextUtils.isEmpty(ip) && !TextUtils.isEmpty(port)) {
            String spec = "http://" + ip + ":" + port + api;
            // The entity-before-spec argument order selects the ObjectCallback-wrapping overload
            // below.
            handle = MAsyncHttpClient.post(context, entity, spec, callback);
        } else {
            // This error callback runs at once on the caller's thread, not through the main
            // looper.
            IZKException e = new ZKHttpException(STATUS_CODE, context.getString(R.string.str_ip_address_empty));
            callback.done(null, e);
        }
        // Null when no request was sent, so callers must check it before cancelling.
        return handle;
    }

    public static RequestHandle post(final Context context, HttpEntity entity,
                                     String spec, final ObjectCallback callback) {

        // Binding the handler to the main looper makes onSuccess and onFailure, and so the
        // callback, run on the UI thread.
        ResponseHandlerInterface responseHandler = new AsyncHttpResponseHandler(Looper.getMainLooper()) {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                try {
                    Log.d(TAG, "preferFeature success response:" + new String(responseBody, "utf-8"));
                    // Decoding and Gson errors are caught below; an empty body gives a null
                    // entity, which reaches the callback with a null exception.
                    ZKResponseEntity entity = new Gson().fromJson(new String(responseBody, "utf-8"), ZKResponseEntity.class);
                    callback.done(entity, null);
                } catch (Exception e) {
                    Log.e(TAG, Log.getStackTraceString(e));
                    // The reported message is the resource text; the cause appears only in the
                    // log.
                    IZKException ex = new ZKParseJsonException();
                    callback.done(null, ex);
                }

            }

            @Override
            public void onFailure(int statusCode, Header[] headers,
                                  byte[] responseBody, Throwable error) {

                Log.e(TAG, "preferFeature fail code:" + statusCode);
                // The HTTP status becomes the code as a string, so 500 gives "500"; the message
                // comes from the library's Throwable.
                IZKException e = new ZKHttpException("" + statusCode, error.getMessage());
                callback.done(null, e);
            }

        };

        // Resolves to the low-level HttpEntity post, which adds the shared headers and timeout.
        return MAsyncHttpClient.post(context, spec, entity, responseHandler);
    }


    public static RequestHandle post(final Context context, RequestParams entity,
                                     String spec, final ObjectCallback callback, final Class classz) {

        // Same handler as the HttpEntity version, plus the analysisResult step when classz is
        // given.
        ResponseHandlerInterface responseHandler = new AsyncHttpResponseHandler(Looper.getMainLooper()) {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                try {
                    Log.d(TAG, "preferFeature success response:" + new String(responseBody, "utf-8"));
                    ZKResponseEntity entity = new Gson().fromJson(new String(responseBody, "utf-8"), ZKResponseEntity.class);
                    // With classz set, a null entity from an empty body makes this call throw, so
                    // that case is reported as a parse error instead of reaching the callback as
                    // null.
                    if (classz != null) {
                        entity.analysisResult(classz);
                    }
                    callback.done(entity, null);
                } catch (Exception e) {
                    Log.e(TAG, Log.getStackTraceString(e));
                    IZKException ex = new ZKParseJsonException();
                    callback.done(null, ex);
                }

            }

            @Override
            public void onFailure(int statusCode, Header[] headers,
                                  byte[] responseBody, Throwable error) {

                Log.e(TAG, "preferFeature fail code:" + statusCode);
                IZKException e = new ZKHttpException("" + statusCode, error.getMessage());
                callback.done(null, e);
            }

        };

        // Resolves to the low-level RequestParams post.
        return MAsyncHttpClient.post(context, spec, entity, responseHandler);
    }


}
