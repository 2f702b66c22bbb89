/*
 * Stateless helpers for the terminal's screens and background work: device id, Wi-Fi switching,
 * soft keyboard, string splitting, date formatting and day boundaries. The largest part writes a
 * list of events, with each event's person, as an XML backup file. Each event becomes one element
 * with one attribute per non-null field. The file name carries the caller's name, count and
 * creation time, which splitFileName can later take apart.
 */
package com.quanetia.android.app.ica.utils;

import android.app.Activity;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.util.Xml;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.quanetia.android.app.ica.ICAApplication;
import com.quanetia.android.app.ica.db.bean.Events;
import com.quanetia.android.app.ica.db.bean.Person;

import org.xmlpull.v1.XmlSerializer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class ICACommonUtil {
    private static final String TAG = ICACommonUtil.class.getSimpleName();

    /**
     * The host's serial number, the id the HTTP server reports too.
     */
    @SuppressWarnings("deprecation")
    public static String getSimSerialNumber() {
        return Build.SERIAL;
    }

    public static void toggleWiFi(boolean enabled) {
        WifiManager wifiManager = (WifiManager) ICAApplication.getContext().getApplicationContext()
                .getSystemService(Context.WIFI_SERVICE);
        // A null manager does nothing, and the enable call is made only when the state would
        // change.
        if (wifiManager != null && wifiManager.isWifiEnabled() != enabled) {
            wifiManager.setWifiEnabled(enabled);
        }
    }

    public static void showKeyboard(Activity activity, EditText editText) {
        // Focus comes first so the input method attaches to this field before it is asked to show.
        editText.requestFocus();
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
    }

    public static void hideKeyboard(Activity activity, EditText editText) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // The field's window token picks the window whose keyboard is hidden, so the field must be
        // attached to a window.
        imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
    }

    /**
     * Splits a backup file name "name-count-time.ext" into its parts.
     */
    public static String[] splitFileName(String fileName, String separator) {
        // The separator is a regular expression, so "." must be passed as "\\.". For
        // "gate-12-99.xml" split on "-" the result is {"gate", "12", "99.xml"}, and a name
        // containing "-" gives more parts.
        return fileName == null ? null : fileName.split(separator);
    }

    public static String converTimeToDate(String pattern, long time) {
        // A new formatter on each call, because SimpleDateFormat is not thread-safe; the text
        // follows the default locale.
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date(time));
    }

    public static List<String> splitToList(String text, String separator) {
        // Null or empty text gives an empty list rather than the single empty string that split
        // would return.
        if (TextUtils.isEmpty(text)) {
            return new ArrayList<>();
        }
        // Copied into an ArrayList because Arrays.asList is fixed-size and callers may add or
        // remove items. Trailing empty parts are dropped by split.
        return new ArrayList<>(Arrays.asList(text.split(separator)));
    }

    /**
     * Drops what the regex matches: "2010.01.01" split on "\\." gives "20100101".
     */
    public static String splitToString(String text, String regex) {
        return TextUtils.join("", text.split(regex));
    }

    public static String bitmapToString(String picturePath) {
        return ICAFileIOUtils.encodeBase64File(picturePath);
    }

    public static long getStartTime(Calendar calendar) {
        // Works on a clone, so the caller's calendar keeps its time; date and time zone carry
        // over.
        Calendar day = (Calendar) calendar.clone();
        day.set(Calendar.HOUR_OF_DAY, 0);
        day.set(Calendar.MINUTE, 0);
        day.set(Calendar.SECOND, 0);
        day.set(Calendar.MILLISECOND, 0);
        return day.getTimeInMillis();
    }

    public static long getEndTime(Calendar calendar) {
        Calendar day = (Calendar) calendar.clone();
        // Set to 23:59:59.999 so that getStartTime..getEndTime covers a whole day inclusively, to
        // the millisecond.
        day.set(Calendar.HOUR_OF_DAY, 23);
        day.set(Calendar.MINUTE, 59);
        day.set(Calendar.SECOND, 59);
        day.set(Calendar.MILLISECOND, 999);
        return day.getTimeInMillis();
    }

    /**
     * Writes the events to the backup file EVENT_XML_FOLDER/name-count-millis.xml.
     */
    public static boolean createXML(List<Events> datas, String name, int count) {
        File folder = new File(ICAFileIOUtils.EVENT_XML_FOLDER);
        // A folder that cannot be made shows up as an IOException when the stream opens, which
        // returns false.
        folder.mkdirs();
        // The millisecond stamp makes each call's file distinct, for example
        // "gate-12-<millis>.xml".
        File file = new File(folder, name + "-" + count + "-" + System.currentTimeMillis() + ".xml");
        OutputStream out = null;
        try {
            out = new FileOutputStream(file);
            XmlSerializer serializer = Xml.newSerializer();
            serializer.setOutput(out, "UTF-8");
            serializer.startDocument("UTF-8", true);
            serializer.startTag(null, "events");
            // The count written is the argument, which need not match the list size.
            serializer.attribute(null, "count", String.valueOf(count));
            for (Events event : datas) {
                Person person = event.getPerson();
                serializer.startTag(null, "event");
                attribute(serializer, "id", event.getId());
                attribute(serializer, Events.COLUMN_NAME_EVENT_DATE, event.getDate());
                attribute(serializer, Events.COLUMN_NAME_EVENT_STATUS, event.getStatus());
                attribute(serializer, Events.COLUMN_NAME_VERIFY_TYPE, event.getVerifyType());
                attribute(serializer, Events.COLUMN_NAME_EVENT_BAR_CODE, event.getBarCode());
                attribute(serializer, Events.COLUMN_NAME_EVENT_PICTURE, event.getPicture());
                // An event without a person writes only its own fields.
                if (person != null) {
                    attribute(serializer, Person.COLUMN_NAME_PERSON_NAME, person.getName());
                    attribute(serializer, Person.COLUMN_NAME_PERSON_IDENTITY_NUMBER, person.getIdentityNumber());
                    attribute(serializer, Person.COLUMN_NAME_PERSON_GENDER, person.getGender());
                    attribute(serializer, Person.COLUMN_NAME_PERSON_NATIONALITY, person.getNation());
                    attribute(serializer, Person.COLUMN_NAME_PERSON_BIRTH_DATE, person.getBirthDate());
                    attribute(serializer, Person.COLUMN_NAME_PERSON_ADDRESS, person.getAddress());
                }
                serializer.endTag(null, "event");
            }
            serializer.endTag(null, "events");
            serializer.endDocument();
            return true;
        } catch (IOException e) {
            Log.e(TAG, "backup events failed", e);
            // The partly written file is deleted, so no truncated backup is left.
            file.delete();
            return false;
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Null values leave the attribute out rather than writing "null"; other values are written as
     * String.valueOf.
     */
    private static void attribute(XmlSerializer serializer, String name, Object value) throws IOException {
        if (value != null) {
            serializer.attribute(null, name, String.valueOf(value));
        }
    }
}
