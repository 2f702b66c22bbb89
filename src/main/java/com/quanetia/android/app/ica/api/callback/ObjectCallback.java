/*
 * Receives a request's outcome: done gets the parsed response and a null exception, or a null
 * response and an exception.
 */
package com.quanetia.android.app.ica.api.callback;

import com.quanetia.android.app.ica.api.exception.IZKException;
import com.quanetia.android.app.ica.api.http.ZKResponseEntity;

/**
 * 返回数据类型为对象的回调类
 *
 */
public interface ObjectCallback {
	public void done(ZKResponseEntity response, IZKException exception);
}
