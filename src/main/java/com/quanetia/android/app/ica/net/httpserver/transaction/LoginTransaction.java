/*
 * Checks HTTP credentials for the login endpoint and, on a match, issues a random session token.
 * login expects the authorization value as "scheme payload" and Base64-decodes the payload into
 * "name:password". It compares both parts with the expected values passed in and records the
 * outcome as a Status code and message on a Result whose data is a TokenBean. encodeToken turns
 * any string into a short MD5-based token, and encodePassword gives the MD5 digest of a password
 * as a String.
 */
package com.quanetia.android.app.ica.net.httpserver.transaction;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;

import java.math.BigInteger;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Map;

public class LoginTransaction extends TransactionBase {
    public static final String KEY_REMOTE_ADDR = "remoteaddr";
    public static final String KEY_TOKEN = "token";
    public static final String KEY_AUTH = "authorization";
    private static final String URI_BASE = "/smart";
    private static final String URI_TOKEN = "/login/";
    public static final String URL_REQUEST_TOKEN = URI_BASE + URI_TOKEN;

    /**
     * The Result's data is always a TokenBean, and its token stays null unless the name and
     * password match. Each failure sets a negative Status code: no header gives -1, a header that
     * can't be parsed gives -2, and a parsed pair that doesn't match gives -3.
     */
    public static Result login(Context context, long currentTimeMills, String usrname, String pwd, Map<String, String> params) {
        String auth = params.get(KEY_AUTH);
        Result result = new Result();
        TokenBean tokenBean = new TokenBean();
        result.setData(tokenBean);
        if (TextUtils.isEmpty(auth)) {
            result.code = Status.NO_AUTHORIZATION.status;
            result.message = Status.NO_AUTHORIZATION.description;
        } else {
            // The header must split on single spaces into exactly two parts, a scheme and its
            // Base64 payload; extra spaces or a missing payload make it a bad authorization.
            String[] authHeaders = auth.split(" ");
            if (authHeaders != null && authHeaders.length == 2) {
                if (TextUtils.isEmpty(authHeaders[1])) {
                    result.code = Status.BAD_AUTHORIZATION.status;
                    result.message = Status.BAD_AUTHORIZATION.description;
                } else {
                    byte[] authBuf = null;
                    try {
                        authBuf = Base64.decode(authHeaders[1], Base64.DEFAULT);
                    } catch (IllegalArgumentException e) {
                        // not Base64: a bad authorization below
                    }
                    if (authBuf != null && authBuf.length != 0) {
                        String authString = null;
                        try {
                            authString = new String(authBuf, "UTF-8");
                        } catch (Exception e) {
                            result.code = Status.BAD_AUTHORIZATION.status;
                            result.message = Status.BAD_AUTHORIZATION.description;
                            return result;
                        }
                        // Exactly two parts are required, so a password that holds a colon is
                        // rejected. "name:" with an empty password also fails, because split drops
                        // the trailing empty string.
                        String[] auths = authString.split(":");
                        if (auths != null && auths.length == 2) {
                            String usr = auths[0];
                            String authPwd = auths[1];

                            // A null expected name or password never matches, so in that case
                            // login reports an authorize failure.
                            if (usrname != null && usrname.equals(usr) && pwd != null && pwd.equals(authPwd)) {
                                // success
                                result.code = Status.OK.status;
                                result.message = Status.OK.description;
                                String remoteAddr = params.get(KEY_REMOTE_ADDR);
                                // 128 random bits, so the token can't be worked out from the
                                // address and the time of the login.
                                tokenBean.token = encodeToken(remoteAddr + currentTimeMills + new BigInteger(128, new SecureRandom()));
                                result.setData(tokenBean);
                            } else {
                                result.code = Status.AUTHORIZE_FAILURE.status;
                                result.message = Status.AUTHORIZE_FAILURE.description;
                            }
                        } else {
                            result.code = Status.BAD_AUTHORIZATION.status;
                            result.message = Status.BAD_AUTHORIZATION.description;
                        }
                    } else {
                        result.code = Status.BAD_AUTHORIZATION.status;
                        result.message = Status.BAD_AUTHORIZATION.description;
                    }
                }
            } else {
                result.code = Status.BAD_AUTHORIZATION.status;
                result.message = Status.BAD_AUTHORIZATION.description;
            }
        }
        return result;
    }

    public static String encodeToken(String str) {
        String token = null;
        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            // A 16-byte MD5 digest encoded with no padding and no line wrap gives a 22-character
            // token; any exception yields null.
            token = Base64.encodeToString(md5.digest(str.getBytes("utf-8")), Base64.NO_PADDING | Base64.NO_WRAP);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return token;
    }

    /**
     * Returns null for a null password or on any exception. Otherwise the raw 16 digest bytes are
     * decoded as UTF-8 into a String, not turned into hex or Base64, so compare the result only
     * with values made by this same method.
     */
    public static String encodePassword(String pwd) {
        String password = null;
        if (pwd != null) {
            try {
                MessageDigest md5 = MessageDigest.getInstance("MD5");
                byte[] encodedPwd = md5.digest(pwd.getBytes("utf-8"));
                password = new String(encodedPwd, Charset.forName("utf-8"));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return password;
    }

    /**
     * Codes written to Result.code: 0 for success and a distinct negative value for each kind of
     * failure.
     */
    public enum Status {
        OK(0, "Ok"),
        NO_AUTHORIZATION(-1, "Authorization required"),
        BAD_AUTHORIZATION(-2, "Bad authorization"),
        AUTHORIZE_FAILURE(-3, "Authorize failed");

        public final int status;
        public final String description;

        Status(int status, String description ) {
            this.status = status;
            this.description = description;
        }
    }

    public static class TokenBean {
        public String token;
    }
}
