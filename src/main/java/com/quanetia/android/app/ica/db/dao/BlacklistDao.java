/*
 * Manages blacklist rows, each linking to a Person row through the person_id column. The static
 * insert overloads first find or create the Person by identity number, then add a blacklist row
 * only when none already points at that person, returning true only in that case.
 * isPersonInBlacklist answers by identity number with a raw join count. The blacklist row itself
 * is written with createOrUpdate on the Dao rather than BaseDao.insert, so that write sends no
 * ContentObserver notification.
 */
package com.quanetia.android.app.ica.db.dao;

import android.content.Context;
import android.text.TextUtils;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.GenericRawResults;
import com.quanetia.android.app.ica.db.bean.Blacklist;
import com.quanetia.android.app.ica.db.bean.Person;
import com.quanetia.android.biometric.device.idcard.IDCardMetadata;

import java.io.IOException;
import java.sql.SQLException;
import java.util.List;

public class BlacklistDao extends BaseDao {

    public BlacklistDao(Context context) {
        super(context);
    }

    @Override
    public Dao getDao() throws SQLException {
        return databaseHelper.getDao(Blacklist.class);
    }

    /**
     * Looks up blacklist rows by person_id; any match, even several, means the person is already
     * listed.
     */
    public boolean isPersonExists(long personId) throws SQLException {
        List<Blacklist> blacklist = getDao().queryForEq("person_id", personId);
        return !(blacklist == null || blacklist.isEmpty());
    }

    public static boolean insert(Context context, String identityNumber, String name) {
        boolean inserted = false;
        // Person.createNew builds the entity; when it returns null nothing is written and false
        // comes back.
        Person person = Person.createNew(identityNumber, name);
        if (null != person) {
            // Reuses an existing Person with the same identity number so a second Person row for
            // it is not created.
            Person p = PersonDao.queryByIdentityNumber(context, identityNumber);
            if (null == p) {
                PersonDao pd = new PersonDao(context);
                try {
                    pd.getDao().create(person);
                } catch (SQLException e) {
                    e.printStackTrace();
                    // If the Person insert fails, the method returns false before any blacklist
                    // row is attempted.
                    return inserted;
                }
            } else {
                // Copies the stored id onto the new object so the blacklist row references the
                // existing Person row rather than an unsaved one.
                person.setId(p.getId());
            }
            Blacklist blacklist = new Blacklist();
            blacklist.setPerson(person);
            BlacklistDao bd = new BlacklistDao(context);
            try {
                // Duplicate guard: a person already blacklisted gets false here and no row is
                // written.
                if (!bd.isPersonExists(person.getId())) {
                    bd.getDao().createOrUpdate(blacklist);
                    inserted = true;
                }
            } catch (SQLException e) {
                // Lookup or write failures are printed and reported as false; a Person row created
                // above stays in place.
                e.printStackTrace();
            }
        }
        return inserted;
    }

    public static boolean insert(Context context, IDCardMetadata idCardInfo) {
        boolean inserted = false;
        // Requires card metadata with a non-empty id, which is used as the identity number; a
        // missing Person is created through PersonDao.insert, and a null from it ends with false.
        if (null != idCardInfo && !TextUtils.isEmpty(idCardInfo.getId())) {
            Person person = PersonDao.queryByIdentityNumber(context, idCardInfo.getId());
            if (null == person) {
                person = PersonDao.insert(context, idCardInfo);
            }
            if (null != person) {
                Blacklist blacklist = new Blacklist();
                blacklist.setPerson(person);
                BlacklistDao bd = new BlacklistDao(context);
                try {
                    if (!bd.isPersonExists(person.getId())) {
                        bd.getDao().createOrUpdate(blacklist);
                        inserted = true;
                    }
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
        }
        return inserted;
    }

    /**
     * Same flow as the identity-number overload but with a caller-built Person; when a matching
     * row exists, the caller's object has its id overwritten with the stored one.
     */
    public static boolean insert(Context context, Person person) {
        boolean inserted = false;
        if (null != person) {
            Person p = PersonDao.queryByIdentityNumber(context, person.getIdentityNumber());
            if (null == p) {
                PersonDao pd = new PersonDao(context);
                try {
                    pd.getDao().create(person);
                } catch (SQLException e) {
                    e.printStackTrace();
                    return inserted;
                }
            } else {
                person.setId(p.getId());
            }
            Blacklist blacklist = new Blacklist();
            blacklist.setPerson(person);
            BlacklistDao bd = new BlacklistDao(context);
            try {
                if (!bd.isPersonExists(person.getId())) {
                    bd.getDao().createOrUpdate(blacklist);
                    inserted = true;
                }
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
        return inserted;
    }

    public static boolean isPersonInBlacklist(Context context, IDCardMetadata idCardInfo) {
        boolean result = false;
        // Null metadata or an empty id counts as not listed.
        if (null != idCardInfo && !TextUtils.isEmpty(idCardInfo.getId())) {
            result = isPersonInBlacklist(context, idCardInfo.getId());
        }
        return result;
    }

    public static boolean isPersonInBlacklist(Context context, String identityNumber) {
        boolean result = false;
        if (!TextUtils.isEmpty(identityNumber)) {
            BlacklistDao bd = new BlacklistDao(context);
            GenericRawResults<String[]> rawResults = null;
            try {
                // Counts Person rows joined to blacklist rows for this identity number; the first
                // column of the first result row holds the count as a string, so "0" gives false
                // and "1" gives true.
                rawResults = bd.getDao().queryRaw("select COUNT(p.id) from person p, blacklist b where p.id=b.person_id and p.identity_number=?", identityNumber);
                if (null != rawResults) {
                    List<String[]> results = rawResults.getResults();
                    if (null != results && !results.isEmpty()) {
                        String[] resultArray = results.get(0);
                        if (null != resultArray && resultArray.length != 0) {
                            // Returns false early on a zero count; an empty result list also
                            // leaves false, and the finally block still runs.
                            if ("0".equals(resultArray[0])) {
                                return result;
                            }
                            result = true;
                        }
                    }
                }
            } catch (SQLException e) {
                // A query failure is printed and yields false.
                e.printStackTrace();
            } finally {
                // Closes the raw results on every path, including the early return.
                if (null != rawResults) {
                    try {
                        rawResults.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return result;
    }


}
