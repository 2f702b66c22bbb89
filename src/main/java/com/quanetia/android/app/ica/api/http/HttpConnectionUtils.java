/*
 * Blocking HTTP helpers built on HttpURLConnection. httpPost form-encodes a map and posts it, then
 * parses the reply with Gson into a ZKResponseEntity and reports through the ObjectCallback on the
 * calling thread. newThreadHttpPost runs the same call on a new thread, so the callback fires
 * there rather than on the UI thread. httpGet returns a response body as a string.
 */
package com.quanetia.android.app.ica.api.http;

import com.google.gson.Gson;
import com.quanetia.android.app.ica.api.callback.ObjectCallback;
import com.quanetia.android.app.ica.api.exception.IZKException;
import com.quanetia.android.app.ica.api.exception.ZKHttpException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.Map;

public class HttpConnectionUtils {
    public static void httpPost(String spec, Map<String, String> params, ObjectCallback callback, final Class classz) {
        OutputStreamWriter out = null;
        BufferedReader in = null;
        StringBuffer result = new StringBuffer();
        try {
            URL url = new URL(spec);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setDoInput(true);
            conn.setUseCaches(false);
            // Both timeouts are 300000 ms, five minutes each, so a stalled server can hold the
            // calling thread that long.
            conn.setConnectTimeout(300000);
            conn.setReadTimeout(300000);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            conn.connect();
            //POST请求
            out = new OutputStreamWriter(conn.getOutputStream(), "UTF-8");
            String str = "";
            // Entries with null or empty values are dropped, and each kept pair gets a leading &.
            // Only the value is URL-encoded, so {a=1, b=, c=x y} gives &a=1&c=x+y in keySet order.
            for (String param : params.keySet()) {
                if (isNotBlank(params.get(param))) {
                    str += "&" + param + "=" + URLEncoder.encode(params.get(param), "utf-8");
                    // The name only: the values are personal data.
                    System.out.println(param);
                }
            }
            // Drops the first &, so the example body becomes a=1&c=x+y; with no kept entries the
            // body is empty.
            if (!str.isEmpty()) {
                str = str.substring(1);
            }
            System.out.println("====容量" + str.getBytes().length);
            out.write(str);
            out.flush();
            //读取响应
            in = new BufferedReader(
                    new InputStreamReader(conn.getInputStream(), "UTF-8"));
            String line;
            // readLine strips line breaks, so a multi-line reply is joined into one string before
            // parsing.
            while ((line = in.readLine()) != null) {
                result.append(line);
            }
            // An empty body makes Gson return null; with classz set, the analysisResult call then
            // throws and the catch reports it as an error.
            ZKResponseEntity entity = new Gson().fromJson(result.toString(),ZKResponseEntity.class);
            if (classz != null) {
            	entity.analysisResult(classz);
            }
            callback.done(entity, null);
        } catch (Exception e){
            // Every failure becomes a ZKHttpException with an empty code: a bad URL, an I/O error,
            // null params or a parse error. An exception thrown by callback.done itself also lands
            // here, so the callback can be called a second time.
            IZKException ex = new ZKHttpException("", e.getMessage());
            callback.done(null, ex);
        } finally {//使用finally块来关闭输出流、输入流
            // Closes the writer, then the reader; a failure while closing is only printed and does
            // not reach the callback.
            try{
                if (out != null) {
                    out.close();
                }
                if (in != null) {
                    in.close();
                }
            }catch(IOException ex){
                ex.printStackTrace();
            }
        }

    }

    public static void newThreadHttpPost(final String spec, final Map<String, String> params,
                                         final ObjectCallback callback, final Class classz){
        // The thread is neither named nor kept, so the request cannot be cancelled from here; the
        // callback runs on this worker thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                httpPost(spec, params, callback, classz);
            }
        }).start();
    }

    private static boolean isNotBlank(String string) {
        // Only null and the empty string count as blank; whitespace such as " " is kept and sent.
        return string != null && !"".equals(string);
    }

    public static String httpGet(String spec) {
        // Line breaks are removed from the body. On an IOException the trace is printed and
        // whatever was read is returned, which is an empty string if nothing was read.
        StringBuffer result = new StringBuffer();
        try {
            URL url = new URL(spec);
            URLConnection conn = url.openConnection();
            // try-with-resources closes the reader and stream even when reading fails.
            try (InputStream in = conn.getInputStream();
                 BufferedReader breader = new BufferedReader(new InputStreamReader(in, "UTF-8"))) {
                String line;
                while ((line = breader.readLine()) != null) {
                    result.append(line);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return result.toString();
    }
}
