/*
 * Error reported when a response body cannot be turned into the response entity. Its code is
 * always PARSE_JSON_EXCEPTION_CODE and its message comes from an app string resource. Like the
 * other error types, it is written to and read from a Parcel as code then message.
 */
package com.quanetia.android.app.ica.api.exception;

import android.os.Parcel;
import android.os.Parcelable;

import com.quanetia.android.app.ica.ICAApplication;
import com.quanetia.android.app.ica.R;

public class ZKParseJsonException extends IZKException {

    public ZKParseJsonException(){
        this.code=PARSE_JSON_EXCEPTION_CODE;
        // Needs the application context to be available at construction time; the text is the
        // str_networkBusy resource, not a description of the parse failure.
        this.message = ICAApplication.getContext().getString(R.string.str_networkBusy);
        // Falls back to the fixed English text when the resource lookup yields null.
        if (this.message == null){
            this.message = PARSE_JSON_ERROR;
        }

    }

    private static final String PARSE_JSON_ERROR = "Wrong json string format";

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.code);
        dest.writeString(this.message);


    }
    /**
     * Reads code then message to match writeToParcel; this path skips the resource lookup.
     */
    public ZKParseJsonException(Parcel in){
        code=in.readString();
        message=in.readString();
    }

    public static final Parcelable.Creator<ZKParseJsonException> CREATOR =
            new Parcelable.Creator<ZKParseJsonException>(){
                @Override
                public ZKParseJsonException createFromParcel(
                        Parcel source) {
                    return new ZKParseJsonException(source);
                }

                @Override
                public ZKParseJsonException[] newArray(int size) {
                    return new ZKParseJsonException[size];
                }
            };
}
