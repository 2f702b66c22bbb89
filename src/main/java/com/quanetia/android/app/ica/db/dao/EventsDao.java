/*
 * Stores, finds and removes event records, each tied to a Person row, along with the picture files
 * kept on disk for them. Instance methods work through the ORMLite DAO from getDao, while the
 * static helpers build their own EventsDao and PersonDao from a Context, so they can be called
 * without an instance. The Bitmap inserts first look up the person by identity number and create
 * one when none exists. They then write the picture file, keyed on the event date, and create the
 * event row. Writes that change rows report INSERT, UPDATE or DELETE through notifyContentChanged,
 * and failures are printed and turned into null, false or 0 instead of being thrown.
 */
package com.quanetia.android.app.ica.db.dao;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.dao.RawRowMapper;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.PreparedDelete;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.quanetia.android.app.ica.db.bean.Events;
import com.quanetia.android.app.ica.db.bean.Person;
import com.quanetia.android.app.ica.utils.ICAFileIOUtils;
import com.quanetia.android.biometric.device.idcard.IDCardMetadata;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class EventsDao extends BaseDao {
    public static final int MAX_RECORD_NUM = 5000;
    /**
     * Caps each send_flag batch: queryBySendFlag reads at most this many unsent events, and
     * updateSendFlag marks at most this many as sent.
     */
    public static final long SENDFLAGLIMIT = 200;

    /**
     * Hands BaseDao the ORMLite DAO for the Events table, which every instance query and delete
     * here goes through.
     */
    @Override
    public Dao getDao() throws SQLException {
        return databaseHelper.getDao(Events.class);
    }

    public EventsDao(Context context) {
        super(context);
    }

    /**
     * Returns every event, highest id first, because orderBy with false sorts descending. When the
     * query throws a SQLException it returns null rather than an empty list.
     */
    public synchronized List<Events> getAllEvents() {
        List<Events> eventsList = null;
        try {
            QueryBuilder qb = getDao().queryBuilder();
            //按时间顺序
            eventsList = qb.orderBy("id", false).query();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return eventsList;
    }

    /**
     * Returns the events whose status equals the given value, highest id first, or null on a
     * SQLException.
     */
    public List<Events> filterByStatus(int status) {
        List<Events> eventsList = null;
        try {
            QueryBuilder<Events, java.lang.Integer> qb = getDao().queryBuilder();
            // The status is passed as its decimal string, so 3 becomes "3" in the where clause.
            Where<Events, java.lang.Integer> where = qb.orderBy("id", false).where();
            where.eq("status", ""+status);

            PreparedQuery<Events> preparedQuery = qb.prepare();
            eventsList = query(preparedQuery);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return eventsList;
    }

    /**
     * Finds events whose person's name contains the given text anywhere, highest event id first,
     * joined with person data through raw SQL. The name is wrapped in percent signs, so "Ann"
     * becomes "%Ann%" and matches both "Ann" and "Joanna".
     */
    public List<Events> filterByName(Context context, String name) {
        GenericRawResults<Events> genericRawResults = null;
        List<Events> eventList = null;
        try {
            // Throws when there are no events yet, so null is returned
            List<Events> list = getDao().queryForAll();
            Events eve = list.get(0);

            // The mapper below reads columns by position, so the order of this select list is a
            // contract. Indices 0 to 12 are person fields and 13 to 18 are event fields, e.g.
            // resultColumns[13] is e.date and resultColumns[16] is e.id. Adding or moving a column
            // here means renumbering every index in mapRow.
            String query = "select p.address, " +
                    "p.birth_date, " +
                    "p.fingerprint, " +
                    "p.gender, " +
                    " p.idcard_authority, " +
                    "p.idcard_validity_time, " +
                    "p.identity_number, " +
                    "p.name, " +
                    "p.nation, " +
                    "p.photo, " +
                    "p.id, " +
                    "p.modify_time, " +
                    "p.send_flag, " +
                    "e.date," +
                    "e.picture, " +
                    "e.status,"  +
                    "e.id," +
                    "e.modify_time, " +
                    "e.send_flag from person p, events e where p.id=e.person_id and p.name like ? ORDER BY e.id DESC";
            genericRawResults = getDao().queryRaw(query, new RawRowMapper<Events>() {
                @Override
                public Events mapRow(String[] columnNames, String[] resultColumns) throws SQLException {
                    Events message = new Events();
                    Person person = new Person();

                    person.setAddress(resultColumns[0]);
                    person.setBirthDate(resultColumns[1]);
                    person.setFingerprint(resultColumns[2]);
                    // Numeric columns are parsed with valueOf, so a null or non-numeric value
                    // throws NumberFormatException. The outer catch takes any Exception, so one
                    // such row makes the whole call return null.
                    person.setGender(java.lang.Integer.valueOf(resultColumns[3]));
                    person.setIdcardAuthority(resultColumns[4]);
                    person.setIdcardValidityTime(resultColumns[5]);
                    person.setIdentityNumber(resultColumns[6]);
                    person.setName(resultColumns[7]);
                    person.setNation(resultColumns[8]);
                    person.setPhoto(resultColumns[9]);
                    person.setId(java.lang.Integer.valueOf(resultColumns[10]));
                    person.setModifyTime(Long.valueOf(resultColumns[11]));
                    person.setSendFlag(java.lang.Integer.valueOf(resultColumns[12]));

                    message.setPerson(person);
                    message.setDate(Long.valueOf(resultColumns[13]));
                    message.setPicture(resultColumns[14]);
                    message.setStatus(java.lang.Integer.valueOf(resultColumns[15]));
                    message.setId(Long.valueOf(resultColumns[16]));
                    message.setModifyTime(Long.valueOf(resultColumns[17]));
                    message.setSendFlag(java.lang.Integer.valueOf(resultColumns[18]));
                    return message;
                }
            }, "%" + name + "%");

            // When the table has events but no name matches, the loop adds nothing and an empty
            // list is returned, not null.
            if (genericRawResults != null) {
                Iterator iter = genericRawResults.iterator();
                eventList = new ArrayList<>();
                while (iter.hasNext()) {
                    Events message = (Events) iter.next();
                    eventList.add(message);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }finally {
            if (genericRawResults != null)
                try {
                    genericRawResults.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
        }
        return eventList;
    }

    /**
     * Runs the same join as filterByName, but matches the text against either the person's name or
     * the event's bar code, and the row also carries the bar code. The same wrapped value is bound
     * to both placeholders, so "123" finds an event whose bar code is "A1234" even when the name
     * holds no digits.
     */
    public List<Events> filterNameAndBarcode(String nameAndBarCode) {
        GenericRawResults<Events> genericRawResults = null;
        List<Events> eventList = null;

        try {
            // Throws when there are no events yet, so null is returned
            List<Events> list = getDao().queryForAll();
            Events eve = list.get(0);

            // Column 19 is e.bar_code, and the first 19 positions match filterByName's list. Both
            // mappers must follow any change to their select lists.
            String query = "select p.address, " +
                    "p.birth_date, " +
                    "p.fingerprint, " +
                    "p.gender, " +
                    " p.idcard_authority, " +
                    "p.idcard_validity_time, " +
                    "p.identity_number, " +
                    "p.name, " +
                    "p.nation, " +
                    "p.photo, " +
                    "p.id, " +
                    "p.modify_time, " +
                    "p.send_flag, " +
                    "e.date," +
                    "e.picture, " +
                    "e.status,"  +
                    "e.id," +
                    "e.modify_time, " +
                    "e.send_flag," +
                    "e.bar_code from person p, events e where p.id=e.person_id and (p.name like ? or e.bar_code like ?) ORDER BY e.id DESC";
            genericRawResults = getDao().queryRaw(query, new RawRowMapper<Events>() {
                @Override
                public Events mapRow(String[] columnNames, String[] resultColumns) throws SQLException {
                    Events message = new Events();
                    Person person = new Person();

                    person.setAddress(resultColumns[0]);
                    person.setBirthDate(resultColumns[1]);
                    person.setFingerprint(resultColumns[2]);
                    person.setGender(java.lang.Integer.valueOf(resultColumns[3]));
                    person.setIdcardAuthority(resultColumns[4]);
                    person.setIdcardValidityTime(resultColumns[5]);
                    person.setIdentityNumber(resultColumns[6]);
                    person.setName(resultColumns[7]);
                    person.setNation(resultColumns[8]);
                    person.setPhoto(resultColumns[9]);

                    person.setId(java.lang.Integer.valueOf(resultColumns[10]));
                    person.setModifyTime(Long.valueOf(resultColumns[11]));
                    person.setSendFlag(java.lang.Integer.valueOf(resultColumns[12]));

                    message.setPerson(person);
                    message.setDate(Long.valueOf(resultColumns[13]));
                    message.setPicture(resultColumns[14]);
                    message.setStatus(java.lang.Integer.valueOf(resultColumns[15]));
                    message.setId(Long.valueOf(resultColumns[16]));
                    message.setModifyTime(Long.valueOf(resultColumns[17]));
                    message.setSendFlag(java.lang.Integer.valueOf(resultColumns[18]));
                    message.setBarCode(resultColumns[19]);
                    return message;
                }
            }, "%" + nameAndBarCode + "%", "%" + nameAndBarCode + "%");

            if (genericRawResults != null) {
                Iterator iter = genericRawResults.iterator();
                eventList = new ArrayList<>();
                while (iter.hasNext()) {
                    Events message = (Events) iter.next();
                    eventList.add(message);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }finally {
            if (genericRawResults != null)
                try {
                    genericRawResults.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
        }
        return eventList;
    }

    /**
     * Removes one event row and its picture file. The change notice goes out only when a row was
     * actually deleted. The photo, however, is removed by the event's date whenever the event is
     * non-null; that date is the same value insert used to build the file path.
     */
    public void delete(Events event) {
        try {
            int ret = getDao().delete(event);
            if (ret > 0) notifyContentChanged(DELETE);
            if (event != null) ICAFileIOUtils.deleteEventPhoto(event.getDate());
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Calls the full insert with an empty bar code and no ID-card photo.
     */
    public static boolean insert(Context context, IDCardMetadata idCardInfo, Bitmap pictureBitmap, int status,
                                 int verifyType) {
        return insert(context, idCardInfo, pictureBitmap, status, verifyType, "",null);
    }

    /**
     * Records one event for the card holder and returns true only when the event row was created.
     * Any exception along the way, from the person lookup to writing the file or the row, is
     * caught and gives false.
     */
    public static boolean insert(Context context, IDCardMetadata idCardInfo, Bitmap pictureBitmap, int status,
                                 int verifyType, String barCodeResult, Bitmap photoBitmap)  {
        boolean result = false;

        try {
            if (idCardInfo == null || TextUtils.isEmpty(idCardInfo.getId())) {
                // Validate data
                return false;
            }

            // The identity number from the card ties repeated events to one Person row, so two
            // events from the same card share a person.
            Person person = PersonDao.queryByIdentityNumber(context, idCardInfo.getId());

            if (person == null) {
                // Insert person if we cannot find one by identity number
                person = PersonDao.insert(context, idCardInfo, photoBitmap);
            }

            // A null person from PersonDao.insert skips the event entirely, and the method returns
            // false.
            if (person != null) {
                // Create an event related to queried (or inserted) person
                Events event = new Events();
                event.setPerson(person);
                // One timestamp serves as both the event date and the key for the picture file
                // path, which lets delete find the file again from getDate.
                long date = System.currentTimeMillis();
                event.setDate(date);
                // Without a bitmap no file is written, and the event's picture stays unset.
                if (pictureBitmap != null) {
                    String picturePath = ICAFileIOUtils.buildEventPhotoPath(date);
                    ICAFileIOUtils.writeBitmap(picturePath, pictureBitmap);
                    event.setPicture(picturePath);
                }
                // A static method has no instance, so a fresh EventsDao is built here to reach
                // getDao and notifyContentChanged.
                EventsDao eventsDao = new EventsDao(context);
                event.setStatus(status);
                event.setVerifyType(verifyType);
                event.setBarCode(barCodeResult);
                eventsDao.getDao().create(event);
                eventsDao.notifyContentChanged(INSERT);

                result = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
            result = false;
        }

        return result;
    }

    /**
     * Follows the same flow as the Bitmap insert but returns the saved event instead of a flag,
     * sets no bar code and inserts a new person without a photo. A missing card id gives null.
     * Only a SQLException from creating the row is caught here, and it also turns the result into
     * null.
     */
    public static Events insertAndReturn(Context context, IDCardMetadata idCardInfo, Bitmap pictureBitmap, int status,
                                 int verifyType) {
        Events event = null;

        if (idCardInfo == null || TextUtils.isEmpty(idCardInfo.getId())) {
            // Validate data
            return null;
        }

        Person person = PersonDao.queryByIdentityNumber(context, idCardInfo.getId());

        if (person == null) {
            // Insert person if we cannot find one by identity number
            person = PersonDao.insert(context, idCardInfo);
        }

        if (person != null) {
            // Create an event related to queried (or inserted) person
            event = new Events();
            event.setPerson(person);
            long date = System.currentTimeMillis();
            event.setDate(date);
            if (pictureBitmap != null) {
                String picturePath = ICAFileIOUtils.buildEventPhotoPath(date);
                ICAFileIOUtils.writeBitmap(picturePath, pictureBitmap);
                event.setPicture(picturePath);
            }
            EventsDao eventsDao = new EventsDao(context);
            event.setStatus(status);
            event.setVerifyType(verifyType);
            try {
                eventsDao.getDao().create(event);
                eventsDao.notifyContentChanged(INSERT);
            } catch (SQLException e) {
                e.printStackTrace();
                event = null;
            }
        }

        return event;
    }
    /**
     * Counts events by loading every row into memory and taking the list size; getEventCount gets
     * the number with a SQL count instead. Returns 0 for an empty table or on a SQLException.
     */
    public int getAllEventsSize(){
        List<Events> events = null;
        int size = 0;
        try {
            events = this.getDao().queryForAll();
            if(events!=null&&events.size()!=0)
            size = events.size();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return size;
    }

    /**
     * Returns every event with no ordering set, or null on a SQLException.
     */
    @Override
    public List<Events> queryAll() {
        List<Events> eventList = null;

        try {
            eventList = getDao().queryForAll();
        } catch (SQLException e) {
            e.printStackTrace();
        }

        return eventList;

    }

    /**
     * Photo files are removed only after the parent's deleteAll reports success, so a failed table
     * delete leaves the files in place. A SQLException gives false.
     */
    @Override
    public boolean deleteAll() {
        boolean result;
        try {
            result = super.deleteAll();

            if (result) {
                ICAFileIOUtils.deleteAllEventPhoto();
            }
        } catch (SQLException e) {
            e.printStackTrace();
            result = false;
        }
        return result;
    }

    //根据时间段查询
    public List<Events> queryByDate(long startTime, long endTime) {
        List<Events> eventList = null;
        try {
            QueryBuilder<Events, java.lang.Integer> qb = getDao().queryBuilder();
            // BETWEEN includes both ends, so with start 1000 and end 2000, events dated exactly
            // 1000 or 2000 are returned. Results come highest id first, or null on a SQLException.
            Where<Events, java.lang.Integer> where = qb.orderBy("id", false).where();
            where.between("date", startTime, endTime);

            PreparedQuery<Events> preparedQuery = qb.prepare();
            eventList = query(preparedQuery);
        } catch (SQLException e) {
            e.printStackTrace();
        }

        return eventList;

    }

    //根据时间分页查询
    public List<Events> queryByDate(long startTime, long endTime, long offset, long limit) {
        List<Events> eventList = null;
        try {
            QueryBuilder<Events, java.lang.Integer> qb = getDao().queryBuilder();
            // The offset is applied for any value of 0 or more, and the limit only when positive,
            // so a limit of 0 means no limit. With offset 20 and limit 10, the call returns the
            // 21st to 30th matching events, counted in descending id order.
            if (offset >= 0) qb.offset(offset);
            if (limit > 0) qb.limit(limit);
            Where<Events, java.lang.Integer> where = qb.orderBy("id", false).where();
            where.between("date", startTime, endTime);

            PreparedQuery<Events> preparedQuery = qb.prepare();
            eventList = query(preparedQuery);
        } catch (SQLException e) {
            e.printStackTrace();
        }

        return eventList;
    }

    /**
     * Removes every event dated within the inclusive range and returns true only when at least one
     * row went. This method does not touch picture files.
     */
    public boolean deleteByDate(long startDate, long endDate) {
        boolean result = false;
        try {
            DeleteBuilder<Events , java.lang.Integer> deleteBuilder = getDao().deleteBuilder();
            deleteBuilder.where().between("date", startDate, endDate);
            PreparedDelete<Events> prepare = deleteBuilder.prepare();
            int delete = delete(prepare);
            if(delete>0){
                result = true;
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return result;
    }


    /**
     * Returns all events of the person whose identity number equals the given one, using an
     * ORMLite join on the events' person link, with no ordering set. An unknown number gives an
     * empty list; a SQLException gives null.
     */
    public static List<Events> queryByIdentityNumber(Context context, String identityNumber)  {
        List<Events> eventList = null;

        try {
            EventsDao eventsDao = new EventsDao(context);
            PersonDao personDao = new PersonDao(context);

            QueryBuilder<Person, java.lang.Integer> personQb = personDao.getDao().queryBuilder();
            personQb.where().eq("identity_number", identityNumber);

            QueryBuilder<Events, java.lang.Integer> eventsQb = eventsDao.getDao().queryBuilder();
            eventList = eventsQb.join(personQb).query();
        } catch (SQLException e) {
            e.printStackTrace();
        }

        return eventList;
    }

    /**
     * Uses the same join, narrowed to events dated within the inclusive range. The date filter
     * sits on the events builder and the identity filter on the person builder, and join combines
     * them with AND.
     */
    public static List<Events> queryByIdentityNumberAndDate(Context context, String identityNumber, long startDate, long endDate)  {
        List<Events> eventList = null;

        try {
            EventsDao eventsDao = new EventsDao(context);
            PersonDao personDao = new PersonDao(context);

            QueryBuilder<Person, java.lang.Integer> personQb = personDao.getDao().queryBuilder();
            personQb.where().eq("identity_number", identityNumber);

            QueryBuilder<Events, java.lang.Integer> eventsQb = eventsDao.getDao().queryBuilder();
            eventsQb.where().between("date", startDate, endDate);
            eventList = eventsQb.join(personQb).query();
        } catch (SQLException e) {
            e.printStackTrace();
        }

        return eventList;
    }

    /**
     * Takes the person with the identity number, or creates one named "Unnamed". A failure there
     * is only logged, and the event is still written. The picture file is always written under a
     * path built from the given date.
     */
    public static boolean insert(Context context, String identityNumber, int status, int verifyType,
                                 long date, byte[] pictureData) {

        boolean result = false;

        PersonDao personDao = new PersonDao(context);
        Person person = PersonDao.queryByIdentityNumber(context, identityNumber);
        if (person == null) {
            // A missing person is created with only the identity number and the placeholder name.
            // createOrUpdate then inserts it, or updates the row that already has its id.
            person = Person.createNew(identityNumber, "Unnamed");
            try {
                personDao.getDao().createOrUpdate(person);
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }

        // Create an event related to queried (or inserted) person
        EventsDao eventDao = new EventsDao(context);
        Events event = new Events();
        event.setDate(date);
        event.setPerson(person);
        event.setStatus(status);
        event.setVerifyType(verifyType);
        // Unlike the Bitmap inserts, the picture path is set without a null check on the data. The
        // caller's date, not the current time, names the file.
        String picturePath = ICAFileIOUtils.buildEventPhotoPath(date);
        ICAFileIOUtils.writeImageBytes(picturePath, pictureData);
        event.setPicture(picturePath);

        try {
            // createOrUpdate reports whether it inserted or updated, and the notice sent follows
            // that: created gives INSERT, otherwise UPDATE. No changed lines, a null status or a
            // SQLException all give false.
            Dao.CreateOrUpdateStatus createOrUpdateStatus = eventDao.getDao().createOrUpdate(event);
            if (createOrUpdateStatus != null && createOrUpdateStatus.getNumLinesChanged() > 0) {
                int command = createOrUpdateStatus.isCreated() ? INSERT : UPDATE;
                eventDao.notifyContentChanged(command);
                result = true;
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Returns true only when at least one event was deleted. A person with no events, or an
     * unknown number, therefore yields false, just as a SQLException does.
     */
    public static boolean deleteByIdentityNumber(Context context, String identityNumber) {
        boolean result = true;

        EventsDao eventsDao = new EventsDao(context);

        try {
            // The identity number is passed to LIKE without added wildcards, so it matches the
            // exact value unless it contains % or _ itself. Only that person's events go.
            int rowCount = eventsDao.getDao().executeRaw(
                    "delete from events where person_id in (select id from person " +
                            "where identity_number like ?) ",
                    identityNumber);
            if (rowCount > 0)
                eventsDao.notifyContentChanged(DELETE);

            if (rowCount <= 0) {
                result = false;
            }


        } catch (SQLException e) {
            e.printStackTrace();
            result = false;
        }

        return result;
    }

    /**
     * Deletes the person's events dated within the inclusive range, with the same LIKE matching on
     * the identity number as deleteByIdentityNumber. The dates are bound as decimal strings. False
     * means no row was removed or the statement failed.
     */
    public static boolean deleteByIdentityNumberAndDate(Context context, String identityNumber,
                                                        long startDate, long endDate) {
        boolean result = true;

        EventsDao eventsDao = new EventsDao(context);

        try {
            int rowDeleted = eventsDao.getDao().executeRaw("delete from events where person_id in (select id from person " +
                    "where identity_number like ?) and date between ? and ? ",
                    identityNumber, String.valueOf(startDate), String.valueOf(endDate));
            if (rowDeleted > 0)
                eventsDao.notifyContentChanged(DELETE);
            if (rowDeleted <= 0) result = false;
        } catch (SQLException e) {
            e.printStackTrace();
            result = false;
        }

        return result;
    }

    /**
     * Counts events dated within the inclusive range in SQL rather than loading them, parsing the
     * first column of the single result row to an int. Any exception, including an empty or
     * non-numeric result, leaves the count at 0.
     */
    public int getEventCount(long startDate, long endDate) {
        int total = 0;
        try {
            GenericRawResults<String[]> query = getDao()
                    .queryRaw("select count(id) from events where date between ? and ? ",
                            String.valueOf(startDate), String.valueOf(endDate));
            total = java.lang.Integer.parseInt(query.getResults().get(0)[0]);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return total;
    }

    /**
     * Returns the total number of events, counted in SQL, or 0 on any failure.
     */
    public int getEventCount() {
        int total = 0;
        try {
            GenericRawResults<String[]> query = getDao().queryRaw("select count(id) from events");
            total = java.lang.Integer.parseInt(query.getResults().get(0)[0]);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return total;
    }

    /**
     * Returns one page of events ordered by id, lowest first when asc is true. Both limit and
     * offset are always applied, so offset 0 and limit 50 return the first 50 rows of that order.
     */
    public List<Events> query(long offset, long limit, boolean asc) {
        List<Events> events = null;
        try {
            QueryBuilder<Events, java.lang.Integer> qb = getDao().queryBuilder();
            qb.limit(limit).offset(offset).orderBy("id", asc);
            events = qb.query();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return events;
    }

    /**
     * Returns up to SENDFLAGLIMIT events whose send_flag is 0, with no ordering set, or null on a
     * SQLException.
     */
    public List<Events> queryBySendFlag() {
        List<Events> events = null;
        try {
            QueryBuilder<Events, java.lang.Integer> qb = getDao().queryBuilder();
            qb.limit(SENDFLAGLIMIT).where().eq("send_flag", 0);
            events = qb.query();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return events;
    }

    /**
     * Sets send_flag to 1 on at most SENDFLAGLIMIT events that still have 0, chosen by a subquery
     * with the same filter and limit as queryBySendFlag. Returns true when at least one row
     * changed, so a call with nothing pending gives false.
     */
    public boolean updateSendFlag() {
        boolean updateFlag = false;
        try {
            String update = "UPDATE events SET send_flag = 1 WHERE "
                    + " id in (select id from events where send_flag = 0 LIMIT " + SENDFLAGLIMIT + ")";
            int result = getDao().executeRaw(update);
            if (result > 0) {
                updateFlag = true;
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return updateFlag;
    }

    /**
     * Deletes a block of events counted from the lowest id. In "limit ?, ?" the first value is the
     * offset and the second the count, so offset 0 and limit 100 remove the 100 lowest ids. It
     * notifies and returns true only when rows were removed; picture files stay.
     */
    public boolean delete(long offset, long limit) {
        boolean result = true;
        try {
            int rowCount = getDao().executeRaw(
                    "delete from events where id in (select id from events order by id asc limit ?, ?)",
                    String.valueOf(offset), String.valueOf(limit));
            if (rowCount <= 0)
                result = false;
            if (result)
                notifyContentChanged(DELETE);
        } catch (SQLException e) {
            e.printStackTrace();
            result = false;
        }
        return result;
    }

    /**
     * Loads the event with the highest id together with its person. Returns null when there are no
     * events or the query throws a SQLException.
     */
    public Events findNew() {
        Events event = null;
        try {
            // The subquery limits the join to that single event id, so at most one row comes back,
            // and only the first mapped row is used.
            GenericRawResults<Events> rawResults = getDao().queryRaw(
					"select * from person p, events e " +
							" where p.id=e.person_id and e.id in (" +
							"select id from events order by id desc limit 1)",
                    new RawRowMapper<Events>() {
                        @Override
                        public Events mapRow(String[] columnNames, String[] resultColumns)
                                throws SQLException {
                            // The columns are found by name, as their order follows the table's
                            // fields. id, modify_time and send_flag come first for the person and
                            // last for the event.
                            java.util.List<String> names = java.util.Arrays.asList(columnNames);
                            Events message = new Events();
                            Person person = new Person();
                            person.setAddress(resultColumns[names.indexOf(Person.COLUMN_NAME_PERSON_ADDRESS)]);
                            person.setBirthDate(resultColumns[names.indexOf(Person.COLUMN_NAME_PERSON_BIRTH_DATE)]);
                            person.setFingerprint(resultColumns[names.indexOf(Person.COLUMN_NAME_PERSON_FINGERPRINT)]);
                            person.setGender(java.lang.Integer.valueOf(resultColumns[names.indexOf(Person.COLUMN_NAME_PERSON_GENDER)]));
                            person.setIdcardAuthority(resultColumns[names.indexOf(Person.COLUMN_NAME_PERSON_IDCARD_AUTHORITY)]);
                            person.setIdcardValidityTime(resultColumns[names.indexOf(Person.COLUMN_NAME_PERSON_IDCARD_VALIDITY_TIME)]);
                            person.setIdentityNumber(resultColumns[names.indexOf(Person.COLUMN_NAME_PERSON_IDENTITY_NUMBER)]);
                            person.setName(resultColumns[names.indexOf(Person.COLUMN_NAME_PERSON_NAME)]);
                            person.setNation(resultColumns[names.indexOf(Person.COLUMN_NAME_PERSON_NATIONALITY)]);
                            person.setPhoto(resultColumns[names.indexOf(Person.COLUMN_NAME_PERSON_PHOTO)]);
                            person.setId(java.lang.Integer.valueOf(resultColumns[names.indexOf("id")]));
                            person.setModifyTime(Long.valueOf(resultColumns[names.indexOf("modify_time")]));
                            person.setSendFlag(java.lang.Integer.valueOf(resultColumns[names.indexOf("send_flag")]));
                            message.setPerson(person);

                            // The event's bar code and verify type are not read, so the returned
                            // event leaves them unset.
                            message.setDate(Long.valueOf(resultColumns[names.indexOf(Events.COLUMN_NAME_EVENT_DATE)]));
                            message.setPicture(resultColumns[names.indexOf(Events.COLUMN_NAME_EVENT_PICTURE)]);
                            message.setStatus(java.lang.Integer.valueOf(resultColumns[names.indexOf(Events.COLUMN_NAME_EVENT_STATUS)]));
                            message.setId(Long.valueOf(resultColumns[names.lastIndexOf("id")]));
                            message.setModifyTime(Long.valueOf(resultColumns[names.lastIndexOf("modify_time")]));
                            message.setSendFlag((java.lang.Integer.valueOf(resultColumns[names.lastIndexOf("send_flag")])));
                            return message;
                        }
                    });
            if (rawResults != null) {
                Iterator<Events> iter = rawResults.iterator();
                if (iter.hasNext())
                    event = iter.next();
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return event;
    }

    /**
     * Returns the event with the given id, matched as a decimal string, or null on a SQLException.
     */
    public Events filterByEventId(long eventId) {
	Events events = null;
	try {
        QueryBuilder<Events, java.lang.Integer> qb = getDao().queryBuilder();
        Where<Events, java.lang.Integer> where = qb.where();
        where.eq("id", ""+eventId);

        PreparedQuery<Events> preparedQuery = qb.prepare();
        events = (Events) query(preparedQuery).get(0);
    } catch (SQLException e) {
        e.printStackTrace();
    }
        return events;
    }
}
