/*
 * Serves the v2 event routes: download returns a page of events, and count returns how many events
 * fall in an optional time range. Download fills each row with the linked person's card details,
 * the device serial, the SAM id and Base64 images. Both methods read starttime and endtime and
 * apply a range only when both are non-empty. Download also turns page and num into an offset and
 * limit for EventsDao. Two helpers turn stored status and verify-type codes into localized text.
 */
package com.quanetia.android.app.ica.net.httpserver.transaction;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.Base64;

import com.quanetia.android.app.ica.R;
import com.quanetia.android.app.ica.db.bean.Events;
import com.quanetia.android.app.ica.db.bean.Person;
import com.quanetia.android.app.ica.db.dao.EventsDao;
import com.quanetia.android.app.ica.service.ICABiometricDeviceLoader;
import com.quanetia.android.app.ica.utils.ICAFileIOUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class EventsTransactionV2 extends TransactionBase {

    private static final String URI_VERSION = "/smart/v2";
    private static final String URI_EVENTS = "/events";

    public static final String URL_DOWNLOAD_EVENTS = URI_VERSION + URI_EVENTS + "/download/";
    public static final String URL_GET_EVENT_COUNT = URI_VERSION + URI_EVENTS + "/count/";

    private static final String KEY_START_TIME = "starttime";
    private static final String KEY_END_TIME = "endtime";

    private static final String KEY_PAGE = "page";
    private static final String KEY_NUM = "num";

    private static final String EVENTS_DATETIME_FORMAT = "yyyy-MM-dd HH:mm:ss";

    private static SimpleDateFormat sdf = new SimpleDateFormat(EVENTS_DATETIME_FORMAT);
    // Synchronized: server threads share the formatter, which is not thread-safe.
    private static synchronized String formatDate(long milliseconds) {
        return sdf.format(new Date(milliseconds));
    }

    /**
     * Only 1 maps to identify_success; 2 and every other value map to identify_blacklist.
     */
    public static String getVerifyStatusString(Context context, int verifyStatus) {
        String status;
        if (verifyStatus == 1) {
            status = context.getString(R.string.identify_success);
        } else if (verifyStatus == 2) {
            status = context.getString(R.string.identify_blacklist);
        } else {
            status = context.getString(R.string.identify_blacklist);
        }
        return status;
    }

    /**
     * verifyType is a bit set: 0x01 adds the verify_type_fp string and 0x02 the verify_type_face
     * string. For example, 3 gives both joined by "+", 2 gives only the face string, and 0 gives
     * an empty string.
     */
    public static String getVerifyTypeString(Context context, int verifyType) {
        StringBuilder verifyTypeStr = new StringBuilder();
        if ((verifyType & 0x01) != 0) {
            verifyTypeStr.append(context.getString(R.string.verify_type_fp));
        }
        if ((verifyType & 0x02) != 0) {
            // The "+" goes only between two labels, never at the start.
            if (!TextUtils.isEmpty(verifyTypeStr)) {
                verifyTypeStr.append("+");
            }
            verifyTypeStr.append(context.getString(R.string.verify_type_face));
        }
        return verifyTypeStr.toString();
    }

    /**
     * Reads hour, minute and second from indexes 10-11, 13-14 and 16-17. The field whose substring
     * or parse fails, and every field after it, keep the defaults 1900-01-01 23:59:59. Null input
     * yields the current time, and Calendar.set keeps the current milliseconds.
     */
    private static long parseDateTimeInMillis(String dateDesc) {
        Calendar c = Calendar.getInstance();
        if (dateDesc != null) {
            int year = 1900;
            int month = 1;
            int day = 1;
            int hour = 23;
            int minute = 59;
            int second = 59;
            try {
                year = Integer.parseInt(dateDesc.substring(0, 4));
                month = Integer.parseInt(dateDesc.substring(5, 7));
                day = Integer.parseInt(dateDesc.substring(8, 10));
                hour = Integer.parseInt(dateDesc.substring(10, 12));
                minute = Integer.parseInt(dateDesc.substring(13, 15));
                second = Integer.parseInt(dateDesc.substring(16, 18));
            } catch (IndexOutOfBoundsException e) {
                e.printStackTrace();
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
            c.set(year, month - 1, day, hour, minute, second);
        }
        return c.getTimeInMillis();
    }

    /**
     * Reads "yyyy-MM-dd HH:mm:ss" at indexes 0-3, 5-6, 8-9, 11-12, 14-15 and 17-18, with the month
     * shifted to Calendar's zero-based form. For example, "2021-03-05 08:30:00" becomes 5 March
     * 2021 08:30:00.
     */
    private static long parseEventDateInMillis(String dateDesc) {
        Calendar c = Calendar.getInstance();
        if (dateDesc != null) {
            int year = 1900;
            int month = 1;
            int day = 1;
            int hour = 23;
            int minute = 59;
            int second = 59;
            try {
                year = Integer.parseInt(dateDesc.substring(0, 4));
                month = Integer.parseInt(dateDesc.substring(5, 7));
                day = Integer.parseInt(dateDesc.substring(8, 10));
                hour = Integer.parseInt(dateDesc.substring(11, 13));
                minute = Integer.parseInt(dateDesc.substring(14, 16));
                second = Integer.parseInt(dateDesc.substring(17, 19));
            } catch (IndexOutOfBoundsException e) {
                e.printStackTrace();
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
            c.set(year, month - 1, day, hour, minute, second);
        }
        return c.getTimeInMillis();
    }

    /**
     * One downloaded row holds person fields, the event's status, type and date, and the device's
     * identity. photo is the person's stored avatar and verify_picture is the event's image, each
     * Base64 or null.
     */
    public static class EventBean {
        String name;
        String gender;
        String nation;
        String birth_date;
        String identity_number;
        String address;
        String authority;
        String validity_time;
        String photo;
        int verify_status;
        int verify_type;
        String verify_date;
        String verify_picture;
        String serial_no;
        String sam_id;
        String otherName;
        String licenseType;
        String licenseVer;
        String countryCode;
    }

    public static class EventBeans {
        List<EventBean> rows;
    }

    public static class EventCount {
        int count;
    }

    public static EventBeans download(Context context, Map<String, String> params) {
        EventBeans eventBeans = new EventBeans();
        eventBeans.rows = new ArrayList<>();
        List<Events> eventList = null;
        String startTime = params.get(KEY_START_TIME);
        String endTime = params.get(KEY_END_TIME);

        String page = params.get(KEY_PAGE);
        String num = params.get(KEY_NUM);

        // A missing or non-numeric page leaves both values 0, because the exception skips parsing
        // num. A bad num leaves only num at 0.
        long pageIdx = 0;
        long pageNum = 0;
        try {
            pageIdx = Long.parseLong(page);
            pageNum = Long.parseLong(num);
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        long offset = 0;
        long limit = pageNum;
        // offset is num × (page − 1) when that is positive, otherwise 0. For example, page=3 and
        // num=20 give offset 40 and limit 20; page=0 and page=1 both give offset 0, so pages start
        // at 1.
        if ((pageIdx - 1) * pageNum > 0) {
            offset = pageNum * (pageIdx - 1);
        }

        if (!TextUtils.isEmpty(startTime) && !TextUtils.isEmpty(endTime)) {
            long stime = parseDateTimeInMillis(startTime);
            long etime = parseDateTimeInMillis(endTime);
            // A limit of 0 or less, as when num is absent, turns paging off and returns every
            // matching event.
            if (offset >= 0 && limit > 0) {
                eventList = new EventsDao(context).queryByDate(stime, etime, offset, limit);
            }else {
                eventList = new EventsDao(context).queryByDate(stime, etime);
            }
        } else {
            if (offset >= 0 && limit > 0) {
                eventList = new EventsDao(context).query(offset,limit,false);
            }else {
                eventList = new EventsDao(context).queryAll();
            }
        }

        // Looked up once per request and copied into every row.
        String samId = ICABiometricDeviceLoader.getLoader().getSamId();

        if (eventList == null || eventList.isEmpty()) {
            return eventBeans;
        }

        for (Events e : eventList) {
            EventBean eventBean = new EventBean();
            Person p = e.getPerson();
            // Rows without a linked Person are skipped, so a page may hold fewer rows than the
            // limit.
            if (p == null) {
                continue;
            }
            eventBean.address = p.getAddress();
            eventBean.authority = p.getIdcardAuthority();
            eventBean.birth_date = p.getBirthDate();
            // The gender text comes from UserInfoTransaction's helper applied to the stored gender
            // code.
            eventBean.gender =  UserInfoTransaction.getGenderString(context,p.getGender());
            eventBean.identity_number = p.getIdentityNumber();
            eventBean.verify_date = formatDate(e.getDate());
            eventBean.verify_status = e.getStatus();
            eventBean.verify_type = e.getVerifyType();
            eventBean.validity_time = p.getIdcardValidityTime();
            eventBean.name = p.getName();
            eventBean.nation = p.getNation();
            // serial_no and sam_id identify this device, so they are the same in every row.
            eventBean.serial_no = Build.SERIAL;
            eventBean.sam_id = samId;
            eventBean.otherName = p.getOtherName();
            eventBean.licenseType = p.getLicenseType();
            eventBean.licenseVer = p.getLicenseVersion();
            eventBean.countryCode = p.getCountryCode();
            // The event image is found by the event's millisecond date and the avatar by identity
            // number. A missing file or an OutOfMemoryError while encoding leaves that field null.
            byte[] data = ICAFileIOUtils.readEventPhoto(e.getDate());
            if (data != null && data.length > 0) {
                try {
                    eventBean.verify_picture = Base64.encodeToString(data, Base64.DEFAULT);
                } catch (OutOfMemoryError error) {
                    error.printStackTrace();
                }
            }

            data = ICAFileIOUtils.readPersonAvatar(eventBean.identity_number);
            if (data != null && data.length > 0) {
                try {
                    eventBean.photo = Base64.encodeToString(data, Base64.DEFAULT);
                } catch (OutOfMemoryError error) {
                    error.printStackTrace();
                }
            }
            eventBeans.rows.add(eventBean);
        }

        return eventBeans;
    }

    public static EventCount count(Context context, Map<String, String> params) {
        EventCount eventCount = new EventCount();
        String startTime = params.get(KEY_START_TIME);
        String endTime = params.get(KEY_END_TIME);

        // A ranged count needs both bounds non-empty; otherwise every event is counted.
        if (!TextUtils.isEmpty(startTime) && !TextUtils.isEmpty(endTime)) {
            long stime = parseDateTimeInMillis(startTime);
            long etime = parseDateTimeInMillis(endTime);
            eventCount.count = new EventsDao(context).getEventCount(stime, etime);
        } else {
            eventCount.count = new EventsDao(context).getEventCount();
        }

        return eventCount;
    }
}
