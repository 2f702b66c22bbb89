/*
 * Stores people read from ID cards. The static insert turns card metadata into a Person, writes
 * the card photo to an avatar file and saves the row, while queryByIdentityNumber looks a person
 * up by identity number. The static methods create their own PersonDao from the given context, and
 * instance methods use the inherited query. deleteAll also removes the avatar files once the table
 * is cleared.
 */
package com.quanetia.android.app.ica.db.dao;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.quanetia.android.app.ica.db.bean.Person;
import com.quanetia.android.app.ica.service.ICABiometricDeviceLoader;
import com.quanetia.android.app.ica.utils.ICAFileIOUtils;
import com.quanetia.android.biometric.device.idcard.IDCardMetadata;

import java.sql.SQLException;
import java.util.List;

public class PersonDao extends BaseDao {

    public PersonDao(Context context) {
        super(context);
    }

    @Override
    public Dao getDao() throws SQLException {
        return databaseHelper.getDao(Person.class);
    }

    /**
     * Returns the first person whose identity_number equals the argument, or null when none
     * matches or the query throws.
     */
    public static Person queryByIdentityNumber(Context context, final String identityNumber) {
        PersonDao dao = new PersonDao(context);

        try {
            Dao<Person, Integer> personDao = dao.getDao();
            QueryBuilder<Person, Integer> queryBuilder = personDao.queryBuilder();
            queryBuilder.where().eq("identity_number", identityNumber);
            PreparedQuery<Person> pq = queryBuilder.prepare();

            List<Person> personList = personDao.query(pq);
            if (personList != null && !personList.isEmpty()) {
                return personList.get(0);
            }
        } catch (SQLException ex) {
            ex.printStackTrace();
        }

        return null;
    }

    public static Person insert(Context context, IDCardMetadata idCardInfo) {
        return insert(context, idCardInfo, null);
    }

    /**
     * Returns null without touching disk or database when the card is missing, its id is empty or
     * createNew yields null. The avatar is written before the row is saved, so a failed save still
     * leaves the file on disk while the method returns null.
     */
    public static Person insert(Context context, IDCardMetadata idCardInfo, Bitmap photoBitmap) {
        if (idCardInfo == null || TextUtils.isEmpty(idCardInfo.getId())) {
            return null;
        }

        // generate database bean
        Person person = Person.createNew(idCardInfo);
        if (person == null) {
            return null;
        }

        // write avatar image
        if (idCardInfo.getPhotoLength() > 0) {
            // build output file path
            String path = ICAFileIOUtils.buildPersonAvatarPath(person.getIdentityNumber());
            Bitmap bitmap = photoBitmap;
            // When the caller supplied no bitmap, the ID card device decodes the photo bytes from
            // the card.
            if (bitmap == null) {
                bitmap = ICABiometricDeviceLoader.getLoader().getIDCardDevice()
                        .decodePhoto(idCardInfo.getPhotoData());
            }

            if (bitmap != null) {
                // write bitmap file
                ICAFileIOUtils.writeBitmap(path, bitmap);
                person.setPhoto(path); // save avatar file path
                // The bitmap is recycled even when it came from the caller, so the caller must not
                // draw it afterwards.
                bitmap.recycle();
            }
        }

        PersonDao dao = new PersonDao(context);
        try {
            Dao<Person, Integer> personDao = dao.getDao();
            personDao.createOrUpdate(person);
        } catch (SQLException ex) {
            ex.printStackTrace();
            person = null;
        }

        return person;
    }

    /**
     * Uses LIKE with the name exactly as given, so partial matches need the caller to include %
     * wildcards. Returns null if the query throws.
     */
    public List<Person> filterByName(String name) {
        List<Person> infoList = null;

        try {
            QueryBuilder<Person, Integer> mQueryBuilder = getDao().queryBuilder();
            Where<Person, Integer> mWhere = mQueryBuilder.where();
            mWhere.like("name", name);

            PreparedQuery<Person> mPreQuery = mQueryBuilder.prepare();

            infoList = query(mPreQuery);
        } catch (SQLException e) {
            e.printStackTrace();
        }

        return infoList;
    }

    @Override
    public boolean deleteAll() throws SQLException {
        // Avatar files are deleted only after the table clear reports success, so a failed clear
        // keeps the photos for the rows that survive.
        boolean ret = super.deleteAll();
        if (ret) {
            ICAFileIOUtils.deleteAllPersonAvatar();
        }

        return ret;
    }
}
