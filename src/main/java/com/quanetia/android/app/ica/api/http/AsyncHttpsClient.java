/*
 * Holds one AsyncHttpClient shared by the app's network layer. The client is a static field
 * created when the class loads. The private constructor runs once, through getInstance, and
 * installs the default SSL socket factory on that client. The anonymous subclass only passes
 * newAsyncHttpRequest through to the library.
 */
package com.quanetia.android.app.ica.api.http;

import android.content.Context;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpRequest;

import com.loopj.android.http.ResponseHandlerInterface;

import java.security.KeyStore;

import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.HttpContext;

public class AsyncHttpsClient {
    private static AsyncHttpsClient instance;
    private KeyStore keyStore;
    public static AsyncHttpClient mAsyncHttpClient =  new AsyncHttpClient(){
    	@Override
		 protected AsyncHttpRequest newAsyncHttpRequest(
				 DefaultHttpClient client, HttpContext httpContext,
				 HttpUriRequest uriRequest, String contentType,
				 ResponseHandlerInterface responseHandler, Context context) {
			return super.newAsyncHttpRequest(client, httpContext, uriRequest, contentType, responseHandler, context);
		 }
    };

    private AsyncHttpsClient(){
    	// Changes the shared static client, so every holder of mAsyncHttpClient sees this factory
    	// from then on.
    	mAsyncHttpClient.setSSLSocketFactory(SSLSocketFactory.getSocketFactory());
    }

    public static AsyncHttpsClient getInstance() {
    	// Built on the first call and returned unchanged by later calls.
    	if (instance == null) {
    		instance = new AsyncHttpsClient();
    	} 
    	return instance;
    }
    
    public AsyncHttpClient getHttpsClient() {
    	return mAsyncHttpClient;
    }
}
