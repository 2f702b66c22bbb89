package com.quanetia.android.app.ica.utils;

import android.util.Base64;
import android.util.Log;

import com.quanetia.android.app.ica.api.XXJTUploadAPI;

import java.nio.charset.Charset;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

/**
 * DES for the personal fields sent to the CA server: DES/ECB/PKCS5Padding over UTF-8, keyed with
 * the first eight bytes of the app key, Base64 without line breaks.
 */
public class DesUtils {
    private static final String TAG = DesUtils.class.getSimpleName();
    private static final Charset UTF_8 = Charset.forName("UTF-8");

    public static String encode(String text) {
        if (text == null) {
            return null;
        }
        try {
            byte[] key = Arrays.copyOf(XXJTUploadAPI.APP_KEY.getBytes(UTF_8), 8);
            Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, SecretKeyFactory.getInstance("DES").generateSecret(new DESKeySpec(key)));
            return Base64.encodeToString(cipher.doFinal(text.getBytes(UTF_8)), Base64.NO_WRAP);
        } catch (Exception e) {
            Log.e(TAG, "encode failed", e);
            return null;
        }
    }
}
