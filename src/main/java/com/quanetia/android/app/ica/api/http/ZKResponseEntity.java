package com.quanetia.android.app.ica.api.http;

import com.google.gson.Gson;

/**
 * A server's JSON reply: code, message, result and the data, which analysisResult turns into
 * the class the call expects.
 */
public class ZKResponseEntity {
    private int code;
    private String message;
    private String result;
    private Object data;

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public String getResult() {
        return result;
    }

    public Object getData() {
        return data;
    }

    public void analysisResult(Class clz) {
        if (data != null) {
            Gson gson = new Gson();
            data = gson.fromJson(gson.toJsonTree(data), clz);
        }
    }
}
