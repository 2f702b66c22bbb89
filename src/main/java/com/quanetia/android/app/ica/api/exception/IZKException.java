/*
 * Abstract Parcelable base for this API's errors, holding a string code and message; subclasses
 * set both fields and supply the Parcel methods.
 */
package com.quanetia.android.app.ica.api.exception;

import android.os.Parcelable;

/**
 * zkException 的抽象基类，包含错误代码和错误信息。
 *
 */
public abstract class IZKException implements Parcelable{
  protected String message;
  protected String code;

  /**
   * Codes are strings; ZKParseJsonException uses the value "2".
   */
  public static final String HTTP_EXCEPTION_CODE  = "1";
  public static final String PARSE_JSON_EXCEPTION_CODE = "2";


  public String getCode(){
		  return code;
  }

  public String getMessage(){
	  return message;
  }




}
