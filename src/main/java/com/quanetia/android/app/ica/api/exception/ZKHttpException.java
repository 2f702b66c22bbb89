/*
 * An IZKException holding a code and a message that can be passed between components as a
 * Parcelable. The Parcel constructor and writeToParcel must handle the two strings in the same
 * order, code then message, or the fields come back swapped.
 */
package com.quanetia.android.app.ica.api.exception;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 网络请求失败：HTTP 状态码或本地错误码，以及错误信息。
 */
public class ZKHttpException extends IZKException {

	public ZKHttpException(String code, String message) {
		this.code = code;
		this.message = message;
	}

	public ZKHttpException(Parcel in) {
		code = in.readString();
		message = in.readString();
	}

	@Override
	public int describeContents() {
		// No file descriptors are written, so there are no special contents to report.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(this.code);
		dest.writeString(this.message);
	}

	public static final Parcelable.Creator<ZKHttpException> CREATOR =
			new Parcelable.Creator<ZKHttpException>() {
				@Override
				public ZKHttpException createFromParcel(Parcel source) {
					return new ZKHttpException(source);
				}

				@Override
				public ZKHttpException[] newArray(int size) {
					return new ZKHttpException[size];
				}
			};
}
