package com.quanetia.android.host;

import android.util.Base64;

import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

import fi.iki.elonen.NanoHTTPD;

/**
 * Stand-in for the CA identity platform. getRandomNumber.json hands out a business serial to a
 * caller with an app key; authenticate.json passes (200) a check that carries an issued serial,
 * the event picture, and an ID number and name that decrypt with the app key, and rejects (500)
 * any other.
 */
public class CaServer extends NanoHTTPD {
    private final String mAppKey;
    private final Set<String> mSerials = new HashSet<>();
    private int mPassed;

    public CaServer(int port, String appKey) {
        super("127.0.0.1", port);
        mAppKey = appKey;
    }

    public synchronized int passed() {
        return mPassed;
    }

    @Override
    public synchronized Response serve(IHTTPSession session) {
        Map<String, String> form = Bodies.form(Bodies.read(session));
        if (!mAppKey.equals(first(form, "appKey"))) {
            return reply(500, "unknown app key", null);
        }
        switch (session.getUri()) {
            case "/identification/api/v1.0/getRandomNumber.json":
                String serial = UUID.randomUUID().toString();
                mSerials.add(serial);
                JsonObject data = new JsonObject();
                data.addProperty("businessSerial", serial);
                return reply(200, "ok", data);
            case "/identification/api/v1.0/authenticate.json":
                String id = decrypt(first(form, "idcard"));
                String name = decrypt(first(form, "username"));
                boolean pass = mSerials.remove(first(form, "businessSerial")) && id != null && id.matches("\\d{17}[\\dX]")
                        && name != null && !name.isEmpty() && !first(form, "picData").isEmpty();
                if (pass) {
                    mPassed++;
                }
                return pass ? reply(200, "authenticated", null) : reply(500, "authentication refused", null);
            default:
                return reply(404, "unknown path", null);
        }
    }

    private static String first(Map<String, String> form, String key) {
        String value = form.get(key);
        return value == null ? "" : value;
    }

    private String decrypt(String value) {
        try {
            Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
            byte[] key = Arrays.copyOf(mAppKey.getBytes(StandardCharsets.UTF_8), 8);
            cipher.init(Cipher.DECRYPT_MODE, SecretKeyFactory.getInstance("DES").generateSecret(new DESKeySpec(key)));
            return new String(cipher.doFinal(Base64.decode(value, Base64.NO_WRAP)), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }

    private static Response reply(int code, String message, JsonObject data) {
        JsonObject reply = new JsonObject();
        reply.addProperty("code", code);
        reply.addProperty("message", message);
        reply.add("data", data);
        return newFixedLengthResponse(Response.Status.OK, "application/json", reply.toString());
    }
}
