/*
 * Exercises the operator-facing data screens under Robolectric against the core service and the
 * event database: data management with backups, search, event detail and the blacklist. setUp
 * starts the core service, sets operator type 2 and inserts three events: one success with bar
 * codes, then a failure and a blacklist hit for one second card. Several assertions count on
 * exactly these three. Dialogs are confirmed through ok(), and background work is waited for with
 * Ui.until. tearDown stops the services and resets shared test state.
 */
package com.quanetia.android.app.ica.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.quanetia.android.app.ica.R;
import com.quanetia.android.app.ica.TestState;
import com.quanetia.android.app.ica.Ui;
import com.quanetia.android.app.ica.db.DataTest;
import com.quanetia.android.app.ica.db.bean.Events;
import com.quanetia.android.app.ica.db.dao.BlacklistDao;
import com.quanetia.android.app.ica.db.dao.EventsDao;
import com.quanetia.android.app.ica.utils.ICAFileIOUtils;
import com.quanetia.android.app.ica.utils.ICASharedPreferenceUtil;
import com.quanetia.android.app.ica.widget.view.CalendarView;
import com.quanetia.android.host.Host;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Data management, search, event detail and the blacklist as an operator uses them.
 */
@RunWith(RobolectricTestRunner.class)
public class DataScreensTest {
    private final Context mContext = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        Host.startCoreService();
        ICASharedPreferenceUtil.setOperatorType(2);
        // An 8x8 bitmap is enough to give each event a stored picture.
        Bitmap picture = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        // The "A1,B2" argument gives this event the two bar codes the detail test counts.
        EventsDao.insert(mContext, DataTest.card("110101199001021234", "Zhang San"), picture, Events.IDENTIFY_STATUS_SUCCESS, 2, "A1,B2", null);
        // The same card is inserted twice with different statuses, so a name search finds two
        // events and a category filter can narrow them to one.
        EventsDao.insert(mContext, DataTest.card("110101198502033456", "Li Si"), picture, Events.IDENTIFY_STATUS_FAILURE, 2);
        EventsDao.insert(mContext, DataTest.card("110101198502033456", "Li Si"), picture, Events.IDENTIFY_STATUS_BLACKLIST, 2);
    }

    @After
    public void tearDown() {
        Host.stopServices();
        TestState.reset();
    }

    private static void ok() {
        // Confirms whatever dialog the screen showed last by pressing its positive button.
        Ui.click(ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE));
    }

    @Test
    public void backsTheEventsUpUnderANameAndListsTheBackup() throws Exception {
        ActivityController<ICADataManagementActivity> controller = Robolectric.buildActivity(ICADataManagementActivity.class).setup();
        // back from another screen: the pages are set up again
        controller.pause().resume();
        ICADataManagementActivity data = controller.get();
        // The three events from setUp count as used out of a shown capacity of 5000.
        assertEquals("3", Ui.text(data, R.id.tv_used_count));
        assertEquals("5000", Ui.text(data, R.id.tv_total_capacity));

        // The name dialog's view is an EditText; an empty name is refused by toast and leaves the
        // name as it was, then gate1 is accepted and shown.
        Ui.click(data.findViewById(R.id.tv_db_name_edit));
        ((EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).setText("");
        ok();
        assertEquals(data.getString(R.string.str_db_name_no_null), ShadowToast.getTextOfLatestToast());
        Ui.click(data.findViewById(R.id.tv_db_name_edit));
        ((EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).setText("gate1");
        ok();
        assertEquals("gate1", Ui.text(data, R.id.tv_db_name_content));

        // Backing up moves the events out of the database: the count drops to 0, one record row
        // appears, and the file name starts with the database name and the event count, gate1-3-.
        Ui.click(data.findViewById(R.id.btn_backup));
        Ui.until(() -> new EventsDao(mContext).getEventCount() == 0);
        Ui.until(() -> "0".equals(Ui.text(data, R.id.tv_used_count)));
        assertEquals(1, ((ViewGroup) data.findViewById(R.id.rly_data_record)).getChildCount());
        List<File> backups = ICAFileIOUtils.getXmlFile();
        assertTrue(backups.get(0).getName().startsWith("gate1-3-"));

        RecyclerView list = data.findViewById(R.id.rv_backup_list);
        Ui.until(() -> list.getAdapter().getItemCount() == 1);
        // Deleting a backup row removes its XML file before the click returns.
        Ui.click(list.getChildAt(0).findViewById(R.id.tv_db_del));
        assertTrue(ICAFileIOUtils.getXmlFile().isEmpty());

        // leaving the screen lets go of the core service
        controller.pause().stop().destroy();
        // Exactly one connection was unbound, the one the screen held on the core service.
        assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().size());
    }

    @Test
    public void onLowStorageBackUpDeletesTheOldestBackupFirst() throws Exception {
        // A backup file named in the same pattern, standing as the oldest one.
        File oldest = new File(ICAFileIOUtils.EVENT_XML_FOLDER, "old-1-20200101000000.xml");
        oldest.getParentFile().mkdirs();
        assertTrue(oldest.createNewFile());
        // With 10 of 100 blocks free on the data partition, backing up first shows a dialog and,
        // once confirmed, removes the oldest backup, so exactly one file is left.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 100, 10, 10);
        ICADataManagementActivity data = Robolectric.buildActivity(ICADataManagementActivity.class).setup().get();

        Ui.click(data.findViewById(R.id.btn_backup));
        ok();
        Ui.until(() -> new EventsDao(mContext).getEventCount() == 0);
        assertEquals(1, ICAFileIOUtils.getXmlFile().size());
        assertFalse(oldest.exists());
        // The new backup is deleted by the test, and the delete has to succeed.
        assertTrue(ICAFileIOUtils.getXmlFile().get(0).delete());
    }

    @Test
    public void searchesByNameStatusAndDay() throws Exception {
        ICASearchActivity search = Robolectric.buildActivity(ICASearchActivity.class).setup().get();
        RecyclerView results = search.findViewById(R.id.rv_serach_list);
        RecyclerView categories = search.findViewById(R.id.rv_serach_appoint);
        // The category list is filled after setup, so the test waits until its adapter exists with
        // five children.
        Ui.until(() -> categories.getAdapter() != null && categories.getChildCount() == 5);

        EditText field = search.findViewById(R.id.et_search);
        // The keyboard's search action with "Li" matches both events of the second card.
        field.setText("Li");
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        Ui.until(() -> results.getAdapter().getItemCount() == 2);

        // Category 4 narrows the two matches to one.
        Ui.click(categories.getChildAt(4));
        Ui.until(() -> results.getAdapter().getItemCount() == 1);

        // Category 1 shows the month calendar; with the activity as its listener, picking today
        // lists all three events, which were all inserted today.
        Ui.click(categories.getChildAt(1));
        CalendarView month = search.findViewById(R.id.cv_month);
        month.setOnItemClickListener(search);
        search.OnItemClick(null, new Date(), new Date(), new Date());
        Ui.until(() -> results.getAdapter().getItemCount() == 3);

        // in December, a day of the next January in the grid pages on to that January
        while (month.getSelectedCalendar().get(Calendar.MONTH) != Calendar.DECEMBER) {
            month.clickRightMonth();
        }
        // Adding one month to the selected December date gives a date in January of the next year,
        // which sits in December's grid.
        Calendar january = month.getSelectedCalendar();
        january.add(Calendar.MONTH, 1);
        search.OnItemClick(null, january.getTime(), january.getTime(), january.getTime());
        assertEquals(Calendar.JANUARY, month.getSelectedCalendar().get(Calendar.MONTH));
    }

    @Test
    public void showsOneEventWithItsBarCodes() {
        // The only success event is the one with bar codes; its id reaches the detail screen as
        // the event_id extra.
        long id = new EventsDao(mContext).filterByStatus(Events.IDENTIFY_STATUS_SUCCESS).get(0).getId();
        ICAEventDetailActivity detail = Robolectric.buildActivity(ICAEventDetailActivity.class,
                new Intent(mContext, ICAEventDetailActivity.class).putExtra("event_id", id)).setup().get();

        assertEquals("Zhang San", Ui.text(detail, R.id.tv_user_name));
        assertEquals(2, ((RecyclerView) detail.findViewById(R.id.rv_bar_code)).getAdapter().getItemCount());
    }

    @Test
    public void addsChecksEditsAndDeletesBlacklistEntries() throws Exception {
        ICABlackListActivity blacklist = Robolectric.buildActivity(ICABlackListActivity.class).setup().get();
        // The toolbar's right text opens the add form for a result.
        Ui.touch(blacklist.findViewById(R.id.tv_toolbar_right));
        Intent add = shadowOf(blacklist).getNextStartedActivityForResult().intent;
        ICAAddBlackListActivity form = Robolectric.buildActivity(ICAAddBlackListActivity.class, add).setup().get();

        // Fields are checked in a fixed order, each with its own toast: empty name, empty ID
        // number, invalid ID number, then a sex that is not recognised.
        Ui.click(form.findViewById(R.id.btn_confirm));
        assertEquals(form.getString(R.string.str_name_not_null), ShadowToast.getTextOfLatestToast());
        Ui.type(form, R.id.et_user_name, "Wang Wu");
        Ui.click(form.findViewById(R.id.btn_confirm));
        assertEquals(form.getString(R.string.str_id_card_not_null), ShadowToast.getTextOfLatestToast());
        Ui.type(form, R.id.et_id_card, "110101199001021235");
        Ui.click(form.findViewById(R.id.btn_confirm));
        assertEquals(form.getString(R.string.ica_error_invalid_identity_number), ShadowToast.getTextOfLatestToast());
        Ui.type(form, R.id.et_id_card, "110101198001010010");
        Ui.type(form, R.id.et_sex, "unknown");
        Ui.click(form.findViewById(R.id.btn_confirm));
        assertEquals(form.getString(R.string.str_sex_wrong), ShadowToast.getTextOfLatestToast());
        // Sex has to match the app's own string for man.
        Ui.type(form, R.id.et_sex, form.getString(R.string.str_man));
        Ui.click(form.findViewById(R.id.btn_confirm));
        // Confirming writes to the blacklist at once; the result is then handed to the list by the
        // test.
        assertTrue(BlacklistDao.isPersonInBlacklist(mContext, "110101198001010010"));
        shadowOf(blacklist).receiveResult(add, Activity.RESULT_OK, null);

        RecyclerView rows = blacklist.findViewById(R.id.rv_black_list);
        Ui.until(() -> rows.getChildCount() == 1);
        // Editing opens the same form filled in; confirming sets RESULT_OK, and the list still has
        // one row with the new name, so the entry was changed, not added.
        Ui.click(rows.getChildAt(0).findViewById(R.id.tv_blacklist_edit));
        Intent edit = shadowOf(blacklist).getNextStartedActivityForResult().intent;
        ICAAddBlackListActivity editForm = Robolectric.buildActivity(ICAAddBlackListActivity.class, edit).setup().get();
        assertEquals("Wang Wu", Ui.text(editForm, R.id.et_user_name));
        Ui.type(editForm, R.id.et_user_name, "Wang Liu");
        Ui.click(editForm.findViewById(R.id.btn_confirm));
        assertEquals(Activity.RESULT_OK, shadowOf(editForm).getResultCode());
        shadowOf(blacklist).receiveResult(edit, Activity.RESULT_OK, null);
        Ui.until(() -> rows.getChildCount() == 1 && "Wang Liu".equals(((TextView) rows.getChildAt(0).findViewById(R.id.tv_name)).getText().toString()));

        // Deleting takes effect at once: the table is empty right after the click.
        Ui.click(rows.getChildAt(0).findViewById(R.id.tv_blacklist_delete));
        assertTrue(new BlacklistDao(mContext).queryAll().isEmpty());
    }
}
