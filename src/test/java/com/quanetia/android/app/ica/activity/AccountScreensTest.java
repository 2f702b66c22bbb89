/*
 * Drives the account activities under Robolectric, checking toasts, dialogs, started intents,
 * stored preferences and database rows. Each test starts the core service through Host first and
 * afterwards stops services and closes the database helper, so data from one test does not reach
 * the next. Screens are chained by hand: a started intent is taken from the shadow activity, the
 * next activity is built from it, and its result is fed back with receiveResult.
 */
package com.quanetia.android.app.ica.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.quanetia.android.app.ica.R;
import com.quanetia.android.app.ica.TestState;
import com.quanetia.android.app.ica.Ui;
import com.quanetia.android.app.ica.db.DataTest;
import com.quanetia.android.app.ica.db.bean.Events;
import com.quanetia.android.app.ica.db.bean.Operator;
import com.quanetia.android.app.ica.db.dao.EventsDao;
import com.quanetia.android.app.ica.db.dao.OperatorDao;
import com.quanetia.android.app.ica.utils.ICASharedPreferenceUtil;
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
import org.robolectric.shadows.ShadowToast;

/**
 * Login, registration, user management and app management as an operator uses them.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountScreensTest {

    @Before
    public void setUp() {
        Host.startCoreService();
    }

    @After
    public void tearDown() {
        Host.stopServices();
        // Runs after services stop; closing the helper lets the next test open a new database.
        TestState.reset();
    }

    /**
     * Latest toast only: a click that shows no toast leaves the earlier text in place, so each
     * check must follow the click meant to show it.
     */
    private static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /**
     * Picks a role from the login screen's popup list.
     */
    private static void pickRole(ICALoginActivity login, int role) {
        // role is the row index: 0 is the operator role, as the second test shows, and 2 the
        // administrator role, as the first test's stored operator type shows.
        Ui.click(login.findViewById(R.id.rly_select_identity));
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        RecyclerView roles = popup.getContentView().findViewById(R.id.rv_identity);
        // EXACTLY fixes the width at 480, while AT_MOST lets the height grow with the rows up to
        // 800.
        roles.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.AT_MOST));
        // Laying the list out at its measured height creates the row views that getChildAt reads.
        roles.layout(0, 0, 480, roles.getMeasuredHeight());
        Ui.click(roles.getChildAt(role));
    }

    @Test
    public void anAdministratorRegistersAndLogsIn() {
        ICALoginActivity login = Robolectric.buildActivity(ICALoginActivity.class).setup().get();
        Ui.click(login.findViewById(R.id.btn_login));
        // Login with no role picked is refused with the select-identity toast.
        assertEquals(login.getString(R.string.str_select_identity), toast());

        pickRole(login, 2);
        // Picking a role with no account shows a dialog whose positive button starts registration
        // for a result.
        AlertDialog unregistered = ShadowAlertDialog.getLatestAlertDialog();
        Ui.click(unregistered.getButton(AlertDialog.BUTTON_POSITIVE));
        Intent register = shadowOf(login).getNextStartedActivityForResult().intent;
        // The picked role travels to the register form in the identity extra.
        assertEquals(2, register.getIntExtra("identity", -1));

        ICARegisterActivity registration = Robolectric.buildActivity(ICARegisterActivity.class, register).setup().get();
        // Registration checks an empty password first, then a mismatch, and succeeds only when
        // both fields agree.
        Ui.click(registration.findViewById(R.id.btn_register));
        assertEquals(registration.getString(R.string.str_please_import_password), toast());
        Ui.type(registration, R.id.et_password, "secret");
        Ui.type(registration, R.id.et_confirm_password, "secrets");
        Ui.click(registration.findViewById(R.id.btn_register));
        assertEquals(registration.getString(R.string.str_password_the_same), toast());
        Ui.type(registration, R.id.et_confirm_password, "secret");
        Ui.click(registration.findViewById(R.id.btn_register));
        assertEquals(Activity.RESULT_OK, shadowOf(registration).getResultCode());
        // The login screen gets the result only through receiveResult, given the same request
        // intent.
        shadowOf(login).receiveResult(register, Activity.RESULT_OK, shadowOf(registration).getResultIntent());

        Ui.type(login, R.id.et_password, "wrong");
        Ui.click(login.findViewById(R.id.btn_login));
        // A wrong password gives the error toast, while an empty one asks for input.
        assertEquals(login.getString(R.string.str_password_is_error), toast());
        Ui.type(login, R.id.et_password, "");
        Ui.click(login.findViewById(R.id.btn_login));
        assertEquals(login.getString(R.string.str_please_import_password), toast());
        Ui.type(login, R.id.et_password, "secret");
        Ui.click(login.findViewById(R.id.btn_login));
        // A successful login finishes with RESULT_OK and stores the picked role as the operator
        // type.
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        assertEquals(2, ICASharedPreferenceUtil.getOperatorType());
    }

    @Test
    public void theOperatorRoleLogsInWithItsStoredPassword() {
        ICALoginActivity login = Robolectric.buildActivity(ICALoginActivity.class).setup().get();
        pickRole(login, 0);
        assertEquals("Operator", ((TextView) login.findViewById(R.id.tv_identity)).getText().toString());

        // No password is typed for the operator role, yet the login goes through.
        Ui.click(login.findViewById(R.id.btn_login));
        assertEquals(0, ICASharedPreferenceUtil.getOperatorType());
        assertTrue(login.isFinishing());
    }

    @Test
    public void theAdministratorAddsAndDeletesTheSuperUser() {
        // Operator type 1 is refused the add button; type 2 below is let through.
        ICASharedPreferenceUtil.setOperatorType(1);
        ICAUserManagementActivity users = Robolectric.buildActivity(ICAUserManagementActivity.class).setup().get();
        Ui.click(users.findViewById(R.id.lly_toolbar_right));
        assertEquals(users.getString(R.string.str_user_no_permission), toast());

        ICASharedPreferenceUtil.setOperatorType(2);
        Ui.click(users.findViewById(R.id.lly_toolbar_right));
        // the scanner opens over the register form: the most recent start comes first
        assertEquals("com.google.zxing.activity.CaptureActivity", shadowOf(users).getNextStartedActivityForResult().intent.getComponent().getClassName());
        // getNextStartedActivityForResult removes each entry it returns, so this second call
        // yields the register form.
        Intent register = shadowOf(users).getNextStartedActivityForResult().intent;
        ICARegisterActivity registration = Robolectric.buildActivity(ICARegisterActivity.class, register).setup().get();
        // Opened from user management, the form's button reads Add rather than the register text.
        assertEquals(registration.getString(R.string.str_add), ((TextView) registration.findViewById(R.id.btn_register)).getText().toString());
        Ui.type(registration, R.id.et_password, "super");
        Ui.type(registration, R.id.et_confirm_password, "super");
        Ui.click(registration.findViewById(R.id.btn_register));
        shadowOf(users).receiveResult(register, Activity.RESULT_OK, shadowOf(registration).getResultIntent());
        assertEquals(View.VISIBLE, users.findViewById(R.id.sl_user_super).getVisibility());
        // The new account is stored with role 1 and password super, which OperatorDao.login
        // accepts.
        assertTrue(new OperatorDao(users).login(1, "super"));

        Ui.click(users.findViewById(R.id.tv_superuser_del));
        Ui.click(ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE));
        // Confirming the dialog removes role 1 from the database and hides its row.
        assertFalse(new OperatorDao(users).queryRoleExist(1));
        assertEquals(View.GONE, users.findViewById(R.id.sl_user_super).getVisibility());
    }

    @Test
    public void appManagementResetsSettingsAndDeletesAllData() throws Exception {
        // One event is stored first, so delete-all has something to clear.
        EventsDao.insert(RuntimeEnvironment.getApplication(), DataTest.card("110101199001021234", "Zhang San"), null, Events.IDENTIFY_STATUS_SUCCESS, 2);
        // A value other than the 4 the reset restores, so the reset is seen to act.
        ICASharedPreferenceUtil.setFaceSimilarity(0);
        ICASharedPreferenceUtil.setOperatorType(2);
        ActivityController<ICAAppManagementActivity> controller = Robolectric.buildActivity(ICAAppManagementActivity.class).setup();
        ICAAppManagementActivity app = controller.get();
        assertEquals("0.0.6.alpha5", ((TextView) app.findViewById(R.id.app_version)).getText().toString());

        Ui.click(app.findViewById(R.id.reset_factory_defaults));
        Ui.click(ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE));
        assertEquals(4, ICASharedPreferenceUtil.getFaceSimilarity());
        assertEquals(app.getString(R.string.ica_reset_factory_defaults_success), toast());

        ICASharedPreferenceUtil.setOperatorType(2);
        Ui.click(app.findViewById(R.id.delete_all_data));
        Ui.click(ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE));
        // Ui.until runs the main looper up to 100 times, 100 ms of looper time each, until no
        // events remain and an activity was started.
        Ui.until(() -> new EventsDao(app).getEventCount() == 0 && shadowOf(app).peekNextStartedActivity() != null);
        Intent relogon = shadowOf(app).getNextStartedActivity();
        // After deleting all data the app asks for a new login through the relogon extra.
        assertTrue(relogon.getBooleanExtra("relogon", false));
        // Role 0 exists after the deletion, so delete-all leaves an operator account in place.
        assertTrue(new OperatorDao(app).queryRoleExist(0));
        // leaving the screen lets go of the core service
        controller.pause().stop().destroy();
        assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().size());
    }
}
