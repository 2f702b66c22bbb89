/*
 * Error carrying a caller-chosen code and message, set in the constructor and sent through a
 * Parcel as two strings, code first.
 */
package com.quanetia.android.app.ica.api.exception;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 包含错误代码 code 和错误信息 message 的异常。
 *
 */
public class ZKErrorCodeException extends IZKException {

	public ZKErrorCodeException(String code, String message){
		this.code=code;
		this.message=message;
	}


	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The Parcel constructor reads in this same order, so these two writes must stay in step
		// with it.
		dest.writeString(this.code);
		dest.writeString(this.message);


	}
	public ZKErrorCodeException(Parcel in){
		code=in.readString();
		message=in.readString();
	}

	/**
	 * Android's Parcelable machinery uses CREATOR to rebuild instances through the Parcel
	 * constructor.
	 */
	public static final Parcelable.Creator<ZKErrorCodeException> CREATOR =
			new Parcelable.Creator<ZKErrorCodeException>(){
			@Override
			public ZKErrorCodeException createFromParcel(
					Parcel source) {
				return new ZKErrorCodeException(source);
			}

			@Override
			public ZKErrorCodeException[] newArray(int size) {
            return new ZKErrorCodeException[size];
            }
        };


}
