package com.quanetia.android.app.ica.utils;

import android.util.Patterns;

/**
 * Input checks for ID numbers and URLs.
 */
public class ValidationUtils {
    private static final int[] WEIGHTS = {7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2};
    private static final char[] CHECK_CODES = {'1', '0', 'X', '9', '8', '7', '6', '5', '4', '3', '2'};

    /**
     * Mainland resident ID number: 18 characters, 17 digits and the ISO 7064 MOD 11-2 check
     * character, with a real birth date at 6..13.
     */
    public static boolean validateIdentityNumberCN(String number) {
        return number != null && number.matches("[1-8]\\d{16}[\\dXx]") && isValidDate(number.substring(6, 14))
                && checkCode(number);
    }

    /**
     * Foreign permanent-resident ID number: the 15-character form (country code in three capital
     * letters, region, birth date YYMMDD at 5..10, sequence, check digit), or the 18-character
     * form that starts with 9 and checks like a resident ID number.
     */
    public static boolean validateIdentityNumberPR(String number) {
        if (number == null) {
            return false;
        }
        if (number.matches("[A-Z]{3}\\d{12}")) {
            return isValidDate("20" + number.substring(5, 11));
        }
        return number.matches("9\\d{16}[\\dXx]") && isValidDate(number.substring(6, 14)) && checkCode(number);
    }

    public static boolean validateUrl(String url) {
        return url != null && url.matches("(?i)https?://.+") && Patterns.WEB_URL.matcher(url).matches();
    }

    private static boolean checkCode(String number) {
        int sum = 0;
        for (int i = 0; i < 17; i++) {
            sum += (number.charAt(i) - '0') * WEIGHTS[i];
        }
        return Character.toUpperCase(number.charAt(17)) == CHECK_CODES[sum % 11];
    }

    private static boolean isValidDate(String yyyyMMdd) {
        java.text.SimpleDateFormat format = new java.text.SimpleDateFormat("yyyyMMdd", java.util.Locale.US);
        format.setLenient(false);
        try {
            format.parse(yyyyMMdd);
            return true;
        } catch (java.text.ParseException e) {
            return false;
        }
    }
}
