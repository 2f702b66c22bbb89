/*
 * Checks the storage and helper code directly against the Robolectric application, with no screens
 * involved. The events DAO is driven through insert, query, filter and delete, with event pictures
 * written to and removed from disk, and a low-storage case that prunes the oldest event pictures.
 * Other tests cover the authentication session's buffers, the presenter's semaphore when a waiting
 * thread is interrupted, the blacklist and operator DAOs, XML backup file naming, preference
 * settings and their reset, identity-number and URL validation, and whole-day time ranges. Every
 * test is followed by TestState.reset, so each one starts from the state that call restores.
 */
package com.quanetia.android.app.ica.db;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Environment;

import com.quanetia.android.app.ica.TestState;
import com.quanetia.android.app.ica.db.bean.Events;
import com.quanetia.android.app.ica.db.dao.BlacklistDao;
import com.quanetia.android.app.ica.db.dao.EventsDao;
import com.quanetia.android.app.ica.db.dao.OperatorDao;
import com.quanetia.android.app.ica.db.dao.PersonDao;
import com.quanetia.android.app.ica.model.ICAAuthenticationInfo;
import com.quanetia.android.app.ica.presenter.ICAAuthenticationPresenter;
import com.quanetia.android.app.ica.utils.ICACommonUtil;
import com.quanetia.android.app.ica.utils.ICAFileIOUtils;
import com.quanetia.android.app.ica.utils.ICASharedPreferenceUtil;
import com.quanetia.android.app.ica.utils.ValidationUtils;
import com.quanetia.android.biometric.device.idcard.IDCardMetadata;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.Semaphore;

@RunWith(RobolectricTestRunner.class)
public class DataTest {
    /**
     * Application context that every DAO call in these tests uses.
     */
    private final Context mContext = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        // Runs after every test, including failing ones.
        TestState.reset();
    }

    /**
     * Builds a minimal ID card in which only the id and name vary. Two calls with the same id
     * therefore stand for the same person, which the person count below relies on.
     */
    public static IDCardMetadata card(String id, String name) {
        IDCardMetadata card = new IDCardMetadata();
        card.setId(id);
        card.setName(name);
        card.setGender("女");
        card.setBirth("1990-01-02");
        card.setValidityTime("2010.01.01-2030.01.01");
        return card;
    }

    @Test
    public void storesEventsOfPersonsAndFindsThem() throws Exception {
        Bitmap picture = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        // Uses the longer insert form, which also takes a comma-separated bar-code string. Only
        // this event gets bar codes.
        assertTrue(EventsDao.insert(mContext, card("110101199001021234", "Zhang San"), picture, Events.IDENTIFY_STATUS_SUCCESS, Events.VERIFY_TYPE_FACE, "A1,B2", null));
        assertTrue(EventsDao.insert(mContext, card("110101199001021234", "Zhang San"), null, Events.IDENTIFY_STATUS_BLACKLIST, Events.VERIFY_TYPE_FACE));
        assertTrue(EventsDao.insert(mContext, card("110101198502033456", "Li Si"), null, Events.IDENTIFY_STATUS_FAILURE, Events.VERIFY_TYPE_FACE));

        EventsDao eventsDao = new EventsDao(mContext);
        assertEquals(3, eventsDao.getEventCount());
        List<Events> events = eventsDao.getAllEvents();
        // The list comes back newest first. The last insert is at index 0, so index 2 holds the
        // first insert, the one with bar codes and a picture.
        assertEquals("Li Si", events.get(0).getPerson().getName());
        assertEquals(1, eventsDao.filterByStatus(Events.IDENTIFY_STATUS_BLACKLIST).size());
        // A partial name matches both events of the person inserted twice.
        assertEquals(2, eventsDao.filterByName(mContext, "Zhang").size());
        // a bar code matches its own event once, with its own person
        List<Events> byBarCode = eventsDao.filterNameAndBarcode("A1");
        assertEquals(1, byBarCode.size());
        assertEquals("Zhang San", byBarCode.get(0).getPerson().getName());
        Events first = eventsDao.filterByEventId(events.get(2).getId());
        assertEquals("A1,B2", first.getBarCode());
        // The event keeps a path to a picture file written at insert time.
        assertTrue(new File(first.getPicture()).isFile());
        // Three events but only two persons: the two events with the same card id share one person
        // row.
        assertEquals(2, new PersonDao(mContext).getDao().countOf());
    }

    @Test
    public void deletesEventsWithTheirPictures() {
        EventsDao.insert(mContext, card("110101199001021234", "Zhang San"), Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888), Events.IDENTIFY_STATUS_SUCCESS, 2);
        EventsDao eventsDao = new EventsDao(mContext);
        Events event = eventsDao.getAllEvents().get(0);

        eventsDao.delete(event);

        assertEquals(0, eventsDao.getEventCount());
        // The path is still readable from the deleted object. The picture file it names must be
        // gone along with the row.
        assertFalse(new File(event.getPicture()).exists());
    }

    @Test
    public void onLowStorageTheOldestEventPicturesGoFirst() throws Exception {
        // Empties the picture folder first, so only the files created here take part in the
        // pruning.
        ICAFileIOUtils.deleteAllEventPhoto();
        File folder = new File(ICAFileIOUtils.EVENT_PHOTO_FOLDER);
        folder.mkdirs();
        // pictures are named by their event's time: 2001-09-09 has one digit fewer
        assertTrue(new File(folder, "999999999999.jpg").createNewFile());
        // Ten thirteen-digit names, from 1000000000000 to 1000000000009.
        for (int i = 0; i < 10; i++) {
            assertTrue(new File(folder, (1000000000000L + i) + ".jpg").createNewFile());
        }
        // Registers the data directory as 100 blocks with 10 free and 10 available. The insert
        // below takes this as low storage and prunes.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 100, 10, 10);

        EventsDao.insert(mContext, card("110101199001021234", "Zhang San"), Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888), Events.IDENTIFY_STATUS_SUCCESS, 2);

        // Sorted as text, "1000000000000" would come before "999999999999". Deleting the
        // twelve-digit name while keeping the newest shows the order is numeric.
        assertFalse(new File(folder, "999999999999.jpg").exists());
        assertTrue(new File(folder, "1000000000009.jpg").exists());
    }

    @Test
    public void theAuthenticationSessionTakesFramesAndFeaturesOfAnySize() {
        ICAAuthenticationInfo session = ICAAuthenticationInfo.createNew(card("110101199001021234", "Zhang San"), 102, 126);
        // Frames of 4, then 6, then 2 bytes. Each read returns exactly the last frame, so the
        // session cannot keep a buffer sized for an earlier frame.
        session.updateFrame(new byte[]{1, 2, 3, 4}, 2, 2);
        session.updateFrame(new byte[]{5, 6, 7, 8, 9, 10}, 3, 2);
        assertArrayEquals(new byte[]{5, 6, 7, 8, 9, 10}, session.getFrameBuf());
        session.updateFrame(new byte[]{1, 2}, 2, 1);
        assertArrayEquals(new byte[]{1, 2}, session.getFrameBuf());

        // Features follow the same rule: a longer one replaces a shorter one completely.
        session.setFPFeature(new byte[]{1});
        session.setFPFeature(new byte[]{2, 3});
        assertArrayEquals(new byte[]{2, 3}, session.getFPFeature());
    }

    @Test
    public void anInterruptedWaitForTheSessionTakesNoPermitBack() throws Exception {
        final ICAAuthenticationPresenter presenter = new ICAAuthenticationPresenter(null);
        Semaphore lock = ReflectionHelpers.getField(presenter, "mSemaphore");
        // Takes a permit, so the reader's getCurrentPreviewFrame has to block on the semaphore.
        lock.acquire();
        Thread reader = new Thread(new Runnable() {
            @Override
            public void run() {
                presenter.getCurrentPreviewFrame();
            }
        });
        reader.start();
        // Polls until the reader is parked in its wait, so the interrupt lands during the wait
        // itself.
        while (reader.getState() != Thread.State.WAITING) {
            Thread.sleep(10);
        }
        reader.interrupt();
        reader.join();

        // Zero permits means the interrupted reader gave back nothing it never got. A release on
        // that path would leave 1.
        assertEquals(0, lock.availablePermits());
    }

    @Test
    public void findsBlacklistedCards() {
        assertTrue(BlacklistDao.insert(mContext, card("110101199001021234", "Zhang San")));

        // Lookup goes by the card: the same id is found, a different id is not.
        assertTrue(BlacklistDao.isPersonInBlacklist(mContext, card("110101199001021234", "Zhang San")));
        assertFalse(BlacklistDao.isPersonInBlacklist(mContext, card("110101198502033456", "Li Si")));
    }

    @Test
    public void logsOperatorsInByRoleAndPassword() {
        OperatorDao operatorDao = new OperatorDao(mContext);
        // A fresh database already has an operator of role 0 but none that queryAdminExist counts.
        assertTrue(operatorDao.queryRoleExist(0));
        assertFalse(operatorDao.queryAdminExist());
        com.quanetia.android.app.ica.db.bean.Operator admin = new com.quanetia.android.app.ica.db.bean.Operator();
        admin.setRole(2);
        admin.setName("Administrator");
        admin.setPasswd("secret");
        operatorDao.create(admin);

        assertTrue(operatorDao.login(2, "secret"));
        assertFalse(operatorDao.login(2, "wrong"));
        // Login needs both the role and the password to match: the right password with role 1
        // fails.
        assertFalse(operatorDao.login(1, "secret"));
    }

    @Test
    public void backsEventsUpToANamedFileThatIsListed() {
        EventsDao.insert(mContext, card("110101199001021234", "Zhang San"), null, Events.IDENTIFY_STATUS_SUCCESS, 2);
        List<Events> events = new EventsDao(mContext).getAllEvents();

        assertTrue(ICACommonUtil.createXML(events, "gate1", events.size()));

        List<File> backups = ICAFileIOUtils.getXmlFile();
        assertEquals(1, backups.size());
        // The backup name splits on "-" into the prefix, the event count and a remainder ending in
        // .xml, for example "gate1-1-....xml".
        String[] parts = ICACommonUtil.splitFileName(backups.get(0).getName(), "-");
        assertEquals("gate1", parts[0]);
        assertEquals("1", parts[1]);
        assertTrue(parts[2].endsWith(".xml"));
    }

    @Test
    public void readsSettingsBackAndResetsThem() {
        ICASharedPreferenceUtil.setFaceSimilarity(1);
        ICASharedPreferenceUtil.setRangeDetection(0.8f);
        assertEquals(1, ICASharedPreferenceUtil.getFaceSimilarity());
        assertEquals(0.8f, ICASharedPreferenceUtil.getRangeDetection(), 0);

        // recovery puts both settings back to their defaults, 4 and 0.5.
        ICASharedPreferenceUtil.recovery();

        assertEquals(4, ICASharedPreferenceUtil.getFaceSimilarity());
        assertEquals(0.5f, ICASharedPreferenceUtil.getRangeDetection(), 0);
    }

    @Test
    public void identityNumbersFollowTheirRules() {
        assertTrue(ValidationUtils.validateIdentityNumberCN("110101199001021232"));
        // Differs from the valid number only in its last digit, so that digit is checked against
        // the first seventeen.
        assertFalse(ValidationUtils.validateIdentityNumberCN("110101199001021233"));
        // Month 02 with day 30 is refused.
        assertFalse(ValidationUtils.validateIdentityNumberCN("110101199002301234"));
        // Seventeen digits, one short, is refused.
        assertFalse(ValidationUtils.validateIdentityNumberCN("11010119900102123"));
        assertTrue(ValidationUtils.validateIdentityNumberPR("USA118503040125"));
        assertFalse(ValidationUtils.validateIdentityNumberPR("USA118513340125"));
        // An eighteen-digit resident number does not pass as a PR number.
        assertFalse(ValidationUtils.validateIdentityNumberPR("110101199001021232"));
        assertTrue(ValidationUtils.validateUrl("http://127.0.0.1"));
        // A URL needs a scheme: a bare host fails.
        assertFalse(ValidationUtils.validateUrl("127.0.0.1"));
    }

    @Test
    public void dayRangeCoversTheWholeDay() {
        Calendar day = Calendar.getInstance();
        // set leaves the seconds and milliseconds from the current time. The start and end must
        // therefore not depend on them.
        day.set(2026, Calendar.MARCH, 5, 13, 30);
        Calendar start = Calendar.getInstance();
        start.setTimeInMillis(ICACommonUtil.getStartTime(day));
        Calendar end = Calendar.getInstance();
        end.setTimeInMillis(ICACommonUtil.getEndTime(day));

        // Hour, minute and second all zero means the start is midnight of the given day.
        assertEquals(0, start.get(Calendar.HOUR_OF_DAY) + start.get(Calendar.MINUTE) + start.get(Calendar.SECOND));
        assertEquals(5, end.get(Calendar.DAY_OF_MONTH));
        // One day less one millisecond, 86,399,999 ms. The end is the last millisecond of the same
        // day, as the day-of-month check above confirms.
        assertEquals(24 * 3600 * 1000 - 1, end.getTimeInMillis() - start.getTimeInMillis());
    }
}
