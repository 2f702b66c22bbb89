/*
 * Handles the license-import request. It reads the uploaded file named by the "content" parameter
 * into memory, sends a local import broadcast and waits, then hands the bytes to the face engine
 * and reports whether the engine accepted them. Once the empty-path check passes, the uploaded
 * file is deleted at the end whether or not the import worked.
 */
package com.quanetia.android.app.ica.net.httpserver.transaction;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.quanetia.android.app.ica.ICAApplication;
import com.quanetia.android.biometric.engine.face.LiveFaceEngine;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Map;

public class LicenseTransaction extends TransactionBase {
    private static final String URI_VERSION = "/smart";
    private static final String URI_LICENSE = "/license";
    private static final String URI_IMPORT = "/import/";
    public static final String URL_IMPORT_LICENSE = URI_VERSION + URI_LICENSE + URI_IMPORT;

    private static final String KEY_LICENSE_FILE = "content";

    /**
     * Fails at once when "content" is missing or empty. Otherwise the result follows the return
     * value of importLicenseKey, and any error while opening or reading the file becomes a
     * failure.
     */
    public static Result importLicense(Context context, Map<String, String> params) {
        Result result = new Result();
        String licenseFilePath = params.get(KEY_LICENSE_FILE);
        if (TextUtils.isEmpty(licenseFilePath)) {
            result.fail();
        } else {
            File file = new File(licenseFilePath);
            try {
                FileInputStream fis = new FileInputStream(file.getAbsolutePath());
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int readlen;
                // read returns -1 at end of file, which ends the loop, and each pass appends only
                // the readlen bytes that were filled.
                while ((readlen = fis.read(buffer, 0 ,buffer.length)) > 0) {
                    baos.write(buffer, 0, readlen);
                }
              ICAApplication.getContext().getLocalBroadcastManager().sendBroadcast(new Intent("com.quanetia.android.app.ica.action.IMPORT_LICENSE"));

              // The engine import starts only after a fixed 500 ms pause following the broadcast;
              // an interrupt is printed and the import still goes ahead.
              try {
                  Thread.sleep(500);
              } catch (InterruptedException e) {
                  e.printStackTrace();
              }

              boolean ret = LiveFaceEngine.getInstance().importLicenseKey(context, baos.toByteArray(), 0, baos.size());
                if (ret) {
                    result.success();
                } else {
                    result.fail();
                }
                baos.close();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                result.fail();
            } catch (IOException e) {
                e.printStackTrace();
                result.fail();
            } finally {
                file.delete();
            }
        }
        return result;
    }
}
