/*
 * Handles the first event routes: download lists stored events, upload records one event, and
 * delete removes events. Each reads identitynum, starttime and endtime from the request parameters
 * and picks an EventsDao query by which of them are present. A time range applies only when both
 * bounds are non-empty. Event pictures are files keyed by the event's millisecond date: upload
 * writes the file under that date, download reads it back as Base64, and delete removes it for
 * each event it dropped.
 */
package com.quanetia.android.app.ica.net.httpserver.transaction;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;

import com.quanetia.android.app.ica.db.bean.Events;
import com.quanetia.android.app.ica.db.bean.Person;
import com.quanetia.android.app.ica.db.dao.EventsDao;
import com.quanetia.android.app.ica.utils.ICAFileIOUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class EventsTransaction extends TransactionBase {

    private static final String URI_EVENTS = "/smart/events";
    private static final String URI_DELETE = "/delete";
    public static final String URL_DOWNLOAD_EVENTS = URI_EVENTS + "/download/";
    public static final String URL_UPLOAD_EVENTS = URI_EVENTS + "/upload/";
    public static final String URL_DELETE_EVENTS = URI_EVENTS + URI_DELETE;


    private static final String KEY_IDENTITY_NUM = "identitynum";
    private static final String KEY_EVENT_STATUS = "eventstatus";
    private static final String KEY_EVENT_VERIFY_TYPE = "eventverifytype";
    private static final String KEY_EVENT_DATE = "eventdate";
    private static final String KEY_EVENT_PICTURE = "eventpicture";
    private static final String KEY_START_TIME = "starttime";
    private static final String KEY_END_TIME = "endtime";

    /**
     * formatDate writes this layout, and parseEventDateInMillis expects it for uploaded dates.
     */
    private static final String EVENTS_DATETIME_FORMAT = "yyyy-MM-dd HH:mm:ss";

    private static SimpleDateFormat sdf = new SimpleDateFormat(EVENTS_DATETIME_FORMAT);
    private static String formatDate(long milliseconds) {
        return sdf.format(new Date(milliseconds));
    }

    /**
     * Reads fields at fixed indexes 0-3, 5-6, 8-9, 10-11, 13-14 and 16-17. The field whose
     * substring or parse fails, and every field after it, keep the defaults 1900-01-01 23:59:59.
     * For example, "2021-03-05" sets 5 March 2021 and keeps 23:59:59, because substring(10, 12)
     * runs past the end. Null input returns the current time. Calendar.set leaves the millisecond
     * field untouched, so results carry the current clock's milliseconds.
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
            // Calendar months are zero-based, so month 1 becomes January, and a default lenient
            // Calendar rolls out-of-range values over.
            c.set(year, month - 1, day, hour, minute, second);
        }
        return c.getTimeInMillis();
    }

    /**
     * Expects "yyyy-MM-dd HH:mm:ss", the same layout formatDate writes. The fields sit at indexes
     * 0-3, 5-6, 8-9, 11-12, 14-15 and 17-18. Null input and partial failures behave as in
     * parseDateTimeInMillis.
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
     * One downloaded row: date uses yyyy-MM-dd HH:mm:ss, and picture is Base64 or null.
     */
    public static class EventBean {
        String identity_number;
        String date;
        int status;
        String picture;
    }

    public static class EventBeans {
        List<EventBean> rows;
    }

    public static EventBeans download(Context context, Map<String, String> params) {
        EventBeans eventBeans = new EventBeans();
        eventBeans.rows = new ArrayList<>();
        List<Events> eventList = null;
        String identityNumber = params.get(KEY_IDENTITY_NUM);
        String startTime = params.get(KEY_START_TIME);
        String endTime = params.get(KEY_END_TIME);

        // A non-empty identitynum selects the per-person queries. A range needs both starttime and
        // endtime, so a single bound falls back to the query without a range.
        if (!TextUtils.isEmpty(identityNumber)) {
            if (!TextUtils.isEmpty(startTime) && !TextUtils.isEmpty(endTime)) {
                long stime = parseDateTimeInMillis(startTime);
                long etime = parseDateTimeInMillis(endTime);
                eventList = EventsDao.queryByIdentityNumberAndDate(context, identityNumber, stime, etime);
            } else {
                eventList = EventsDao.queryByIdentityNumber(context, identityNumber);
            }
        } else {
            if (!TextUtils.isEmpty(startTime) && !TextUtils.isEmpty(endTime)) {
                long stime = parseDateTimeInMillis(startTime);
                long etime = parseDateTimeInMillis(endTime);
                eventList = new EventsDao(context).queryByDate(stime, etime, -1L, -1L);
            } else {
                eventList = new EventsDao(context).queryAll();
            }
        }

        // With no matches, the response still has rows as an empty list, not null.
        if (eventList == null || eventList.isEmpty()) {
            return eventBeans;
        }

        for (Events e : eventList) {
            EventBean eventBean = new EventBean();
            Person p = e.getPerson();
            // Events without a linked Person are dropped, so there may be fewer rows than matched
            // events.
            if (p == null) {
                continue;
            }
            eventBean.identity_number = p.getIdentityNumber();
            eventBean.date = formatDate(e.getDate());
            eventBean.status = e.getStatus();
            // The picture file is looked up by the event's millisecond date, the same key upload
            // writes it under. A missing file or an OutOfMemoryError while encoding leaves picture
            // null.
            byte[] data = ICAFileIOUtils.readEventPhoto(e.getDate());
            if (data != null && data.length > 0) {
                try {
                    eventBean.picture = Base64.encodeToString(data, Base64.DEFAULT);
                } catch (OutOfMemoryError error) {
                    error.printStackTrace();
                }
            }

            eventBeans.rows.add(eventBean);
        }

        return eventBeans;
    }

    public static Result upload(Context context, Map<String, String> params) {
        Result result = new Result();
        String identityNumber = params.get(KEY_IDENTITY_NUM);
        String eventDate = params.get(KEY_EVENT_DATE);
        String eventPicture = params.get(KEY_EVENT_PICTURE);
        String eventStatus = params.get(KEY_EVENT_STATUS);
        String eventVerifyType = params.get(KEY_EVENT_VERIFY_TYPE);
        // eventstatus defaults to 0 and eventverifytype to 2 when absent or not numeric, because
        // Integer.parseInt throws NumberFormatException on null as well as on bad text.
        int status = 0;
        try {
            status = Integer.parseInt(eventStatus);
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        int verifyType = 2;
        try {
            verifyType = Integer.parseInt(eventVerifyType);
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        // A null, empty or whitespace-only identity number fails before any file is written or row
        // inserted.
        if (TextUtils.isEmpty(identityNumber) || TextUtils.isEmpty(identityNumber.trim())) {
            result.fail();
            return result;
        }

        // This one timestamp is both the picture file's key and the inserted event date, so
        // download and delete can find the file again.
        long eventDateInMillis = parseEventDateInMillis(eventDate);
        byte[] eventPictureData = null;
        // Blank picture text skips the file, and the insert then gets null picture bytes.
        if (!TextUtils.isEmpty(eventPicture) && !TextUtils.isEmpty(eventPicture.trim())) {
            String eventPicturePath = ICAFileIOUtils.buildEventPhotoPath(eventDateInMillis);
            try {
                eventPictureData = Base64.decode(eventPicture, Base64.DEFAULT);
                ICAFileIOUtils.writeImageBytes(eventPicturePath, eventPictureData);
            } catch (OutOfMemoryError error) {
                error.printStackTrace();
            }
        }

        // The Result reflects the database insert alone.
        boolean isSuccess = EventsDao.insert(context, identityNumber, status, verifyType, eventDateInMillis, eventPictureData);
        if (isSuccess) {
            result.success();
        } else {
            result.fail();
        }
        return result;
    }

    public static Result delete(Context context, Map<String, String> params) {
        Result result = new Result();
        // The Result is marked success up front, and nothing below changes it, so callers see
        // success.
        result.success();
        String identityNumber = params.get(KEY_IDENTITY_NUM);
        String startTime = params.get(KEY_START_TIME);
        String endTime = params.get(KEY_END_TIME);
        List<Events> eventList = null;

        // Each branch queries the matching events before deleting them, because their dates are
        // needed afterwards to remove picture files. A query after the delete would find nothing.
        if (!TextUtils.isEmpty(identityNumber)) {
            if (!TextUtils.isEmpty(startTime) && !TextUtils.isEmpty(endTime)) {
                long stime = parseDateTimeInMillis(startTime);
                long etime = parseDateTimeInMillis(endTime);
                eventList = EventsDao.queryByIdentityNumberAndDate(context, identityNumber, stime, etime);
                EventsDao.deleteByIdentityNumberAndDate(context, identityNumber, stime, etime);
            } else {
                eventList = EventsDao.queryByIdentityNumber(context, identityNumber);
                EventsDao.deleteByIdentityNumber(context, identityNumber);
            }
        } else {
            EventsDao dao = new EventsDao(context);
            if (!TextUtils.isEmpty(startTime) && !TextUtils.isEmpty(endTime)) {
                long stime = parseDateTimeInMillis(startTime);
                long etime = parseDateTimeInMillis(endTime);
                eventList = dao.queryByDate(stime, etime, -1L, -1L);
                dao.deleteByDate(stime, etime);
            } else {
                eventList = dao.queryAll();
                dao.deleteAll();
            }
        }

        if (eventList == null || eventList.isEmpty()) {
            return result;
        }

        // Removes the picture file stored under each deleted event's date.
        for (Events e : eventList) {
            ICAFileIOUtils.deleteEventPhoto(e.getDate());
        }

        return result;
    }
}
