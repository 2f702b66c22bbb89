package com.quanetia.android.host;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import fi.iki.elonen.NanoHTTPD;

/**
 * Host stand-in helper: the body of a request to one of the outside servers, as sent. The
 * terminal labels its JSON bodies as forms, so they are read raw.
 */
final class Bodies {
    private Bodies() {
    }

    static String read(NanoHTTPD.IHTTPSession session) {
        String length = session.getHeaders().get("content-length");
        if (length == null) {
            return "";
        }
        byte[] body = new byte[Integer.parseInt(length)];
        try {
            new DataInputStream(session.getInputStream()).readFully(body);
        } catch (IOException e) {
            return "";
        }
        return new String(body, StandardCharsets.UTF_8);
    }

    static Map<String, String> form(String body) {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                try {
                    form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                } catch (UnsupportedEncodingException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        return form;
    }
}
