package com.quanetia.android.app.ica.net.httpserver.transaction;

/**
 * The reply of a call: code 0 "Ok" on success, with the call's data.
 */
public class Result {
    private static final int CODE_FAIL = 1;

    int code;
    String message;
    Object data;

    public int getCode() {
        return code;
    }

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }

    public void success() {
        code = LoginTransaction.Status.OK.status;
        message = LoginTransaction.Status.OK.description;
    }

    public void fail() {
        code = CODE_FAIL;
        message = "Failed";
    }
}
