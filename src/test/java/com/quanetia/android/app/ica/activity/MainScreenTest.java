/*
 * Runs the main screen against the simulated terminal and checks the tab bar, back handling, login
 * gating, the settings list and the identification flow. Card, fingerprint, finger and distance
 * readings are fed by writing files into the terminal root, and the outcome is read from the
 * identity status text through status(). setUp starts the terminal and then the main screen.
 * tearDown destroys the activity before stopping services and resetting state. Moving away from
 * the workbench page, or a re-logon intent, goes through a login screen started for a result.
 */
package com.quanetia.android.app.ica.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.quanetia.android.app.ica.R;
import com.quanetia.android.app.ica.TestState;
import com.quanetia.android.app.ica.Ui;
import com.quanetia.android.app.ica.db.DataTest;
import com.quanetia.android.app.ica.db.bean.Events;
import com.quanetia.android.app.ica.db.dao.BlacklistDao;
import com.quanetia.android.app.ica.db.dao.EventsDao;
import com.quanetia.android.app.ica.fragment.ICASettingItemsFragment;
import com.quanetia.android.app.ica.utils.ICASharedPreferenceUtil;
import com.quanetia.android.app.ica.widget.TransientBottomTabLayout;
import com.quanetia.android.host.Host;
import com.quanetia.android.host.McuPeer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

/**
 * Runs at a 1280x800 dp landscape mdpi configuration, so the screen lays out with the tablet sizes
 * these tests expect.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class MainScreenTest {
    /**
     * One ID number shared by the card file, the blacklist entry and the inserted events.
     */
    private static final String ID = "110101199001021234";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Host.Devices mDevices;
    private ActivityController<ICAMainActivity> mController;
    private ICAMainActivity mActivity;

    @Before
    public void setUp() {
        mDevices = Ui.startTerminal(tmp.getRoot());
        mController = Ui.startMainScreen();
        mActivity = mController.get();
    }

    @After
    public void tearDown() {
        // The activity goes down first, then the services and shared state.
        mController.pause().stop().destroy();
        Host.stopServices();
        TestState.reset();
    }

    private ViewPager pager() {
        return mActivity.findViewById(R.id.viewpager);
    }

    private TransientBottomTabLayout tabs() {
        return mActivity.findViewById(R.id.tabs);
    }

    private void tapTab(int position) {
        // The tab's custom view sits inside the clickable tab view, so its parent gets the click.
        Ui.click((View) tabs().getTabAt(position).getCustomView().getParent());
    }

    private void putCard() throws Exception {
        try (Writer out = new OutputStreamWriter(new FileOutputStream(new File(tmp.getRoot(), "card")), "UTF-8")) {
            // The card is plain key=value lines in a file named card in the terminal root, where
            // the simulated reader picks it up.
            out.write("name=Zhang San\nsex=2\nnation=01\nbirth=19900102\naddress=Beijing\nid=" + ID
                    + "\nauthority=Beijing PSB\nvalidfrom=20100101\nvalidto=20300101\n");
        }
    }

    private String status() {
        return ((TextView) mActivity.findViewById(R.id.identity_state_view)).getText().toString();
    }

    @Test
    public void opensOnTheWorkbenchWithATabBarThatHidesAndComesBack() {
        // The pager opens on page 1, the workbench, with three tabs; after 11 seconds of idle main
        // looper the bar is hidden.
        assertEquals(1, pager().getCurrentItem());
        assertEquals(3, tabs().getTabCount());
        assertTrue(tabs().isShown());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        assertTrue(tabs().isHidden());

        View root = mActivity.getWindow().getDecorView();
        long now = SystemClock.uptimeMillis();
        // A touch move at half the width and seven eighths of the height brings the bar back.
        MotionEvent move = MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, root.getWidth() / 2f, root.getHeight() * 7 / 8f, 0);
        move.setSource(InputDevice.SOURCE_TOUCHSCREEN);
        mActivity.dispatchTouchEvent(move);
        assertTrue(tabs().isShown());
    }

    @Test
    public void backAsksBeforeExiting() {
        // Back shows a dialog: the negative button keeps the activity running, the positive one
        // finishes it.
        mActivity.onBackPressed();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        Ui.click(dialog.getButton(AlertDialog.BUTTON_NEGATIVE));
        assertFalse(mActivity.isFinishing());

        mActivity.onBackPressed();
        Ui.click(ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE));
        assertTrue(mActivity.isFinishing());
    }

    @Test
    public void leavingTheWorkbenchNeedsALogin() {
        // Tab 2 starts the login for a result, and the pager stays on page 1 until RESULT_OK comes
        // back.
        tapTab(2);
        Intent login = shadowOf(mActivity).getNextStartedActivityForResult().intent;
        assertEquals(ICALoginActivity.class.getName(), login.getComponent().getClassName());
        assertEquals(1, pager().getCurrentItem());

        shadowOf(mActivity).receiveResult(login, Activity.RESULT_OK, null);
        assertEquals(2, pager().getCurrentItem());
        RecyclerView settings = mActivity.findViewById(R.id.setting_items);
        shadowOf(Looper.getMainLooper()).idle();
        // After login the settings list's first row is data management.
        assertEquals(mActivity.getString(R.string.ica_setting_data_management),
                ((TextView) settings.getChildAt(0).findViewById(R.id.title)).getText().toString());
        // the settings list goes with its tab: away from it, no part of it runs on
        pager().setCurrentItem(0);
        shadowOf(Looper.getMainLooper()).idle();
        for (Fragment fragment : mActivity.getSupportFragmentManager().getFragments()) {
            assertFalse(fragment instanceof ICASettingItemsFragment && fragment.isResumed());
        }

        // A new intent with relogon true sends the pager back to the workbench and starts the
        // login again.
        mActivity.onNewIntent(new Intent().putExtra("relogon", true));
        assertEquals(1, pager().getCurrentItem());
        assertEquals(ICALoginActivity.class.getName(), shadowOf(mActivity).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    @Test
    public void theSettingsTabOpensEachScreen() {
        tapTab(2);
        shadowOf(mActivity).receiveResult(shadowOf(mActivity).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        RecyclerView settings = mActivity.findViewById(R.id.setting_items);
        shadowOf(Looper.getMainLooper()).idle();
        // Expected screen for each adapter position; the null entry skips that row, and the list
        // must have exactly as many rows as entries.
        Class<?>[] screens = {ICADataManagementActivity.class, ICAUserManagementActivity.class, ICABlackListActivity.class,
                ICAServerSetActivity.class, ICAImportLicenseActivity.class, ICAParameterSettingActivity.class,
                ICADeviceManagementActivity.class, ICAAppManagementActivity.class, null, ICAAboutUsActivity.class};
        assertEquals(screens.length, settings.getAdapter().getItemCount());
        for (int i = 0; i < screens.length; i++) {
            if (screens[i] != null) {
                // Only rows scrolled into view have view holders, so each row is brought on screen
                // and laid out before it is clicked.
                settings.scrollToPosition(i);
                shadowOf(Looper.getMainLooper()).idle();
                Ui.click(settings.findViewHolderForAdapterPosition(i).itemView);
                assertEquals(screens[i].getName(), shadowOf(mActivity).getNextStartedActivity().getComponent().getClassName());
            }
        }
    }

    @Test
    public void aCardWithAFingerprintIsVerifiedByTheFingerFirst() throws Exception {
        // The card's fingerprint template is 1024 bytes all set to 5; the finger scan written
        // later is its first 512 bytes, after which the status moves on to the second face step.
        byte[] template = new byte[1024];
        java.util.Arrays.fill(template, (byte) 5);
        File fingerprint = new File(tmp.getRoot(), "card-fingerprint");
        Files.write(fingerprint.toPath(), template);
        try (Writer out = new OutputStreamWriter(new FileOutputStream(new File(tmp.getRoot(), "card")), "UTF-8")) {
            out.write("name=Zhang San\nsex=2\nnation=01\nbirth=19900102\nid=" + ID + "\nfingerprint=" + fingerprint.getPath() + "\n");
        }
        Ui.until(() -> mActivity.getString(R.string.ica_identify_message_identify_fingerprint).equals(status()));

        Files.write(new File(tmp.getRoot(), "finger").toPath(), java.util.Arrays.copyOf(template, 512));
        Ui.until(() -> mActivity.getString(R.string.ica_identify_message_identify_face2).equals(status()));
    }

    @Test
    public void aCardGoesToFaceVerificationWhichStopsAtTheLicence() throws Exception {
        putCard();
        // A card with no fingerprint goes straight to face verification and shows the card's name.
        Ui.until(() -> mActivity.getString(R.string.ica_identify_message_identify_face).equals(status()));
        assertEquals("Zhang San", ((TextView) mActivity.findViewById(R.id.name)).getText().toString());

        // A distance reading of 200 switches the light GPIO to 1, yet no event is recorded.
        Files.write(new File(tmp.getRoot(), "distance").toPath(), "200".getBytes());
        Ui.until(() -> Integer.valueOf(1).equals(mDevices.mcu.gpio(McuPeer.GPIO_LIGHT)));
        assertEquals(0, new EventsDao(mActivity).getEventCount());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aBlacklistedCardRaisesTheAlertAndIsRecorded() throws Exception {
        BlacklistDao.insert(mActivity, ID, "Zhang San");
        putCard();

        Host.attachCameraSurface(mActivity);
        File face = new File("examples/face.png");
        // A frame is fed on every check, first until the blacklist message shows and then until
        // one event is stored, with blacklist status and a non-empty picture file.
        Ui.until(() -> Host.feedCameraFrame(face) && mActivity.getString(R.string.ica_identify_message_blacklist_user).equals(status()));
        Ui.until(() -> Host.feedCameraFrame(face) && new EventsDao(mActivity).getEventCount() == 1);
        List<Events> events = new EventsDao(mActivity).getAllEvents();
        assertEquals(1, events.size());
        assertEquals(Events.IDENTIFY_STATUS_BLACKLIST, events.get(0).getStatus());
        assertTrue(events.get(0).getPicture() != null && new File(events.get(0).getPicture()).length() > 0);
    }

    @Test
    public void theEventsTabListsAndDeletesEventsAsAdministrator() throws Exception {
        // One event without a picture and one with an 8x8 picture, so the list has one row with an
        // icon and one without.
        EventsDao.insert(mActivity, DataTest.card(ID, "Zhang San"), null, Events.IDENTIFY_STATUS_SUCCESS, 2);
        EventsDao.insert(mActivity, DataTest.card("110101198502033456", "Li Si"), Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888), Events.IDENTIFY_STATUS_FAILURE, 2);
        tapTab(0);
        // The events tab also needs a login before it opens.
        shadowOf(mActivity).receiveResult(shadowOf(mActivity).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        RecyclerView list = mActivity.findViewById(R.id.rv_friend_list);
        Ui.until(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 2);
        Ui.until(() -> ((ImageView) list.getChildAt(0).findViewById(R.id.civ_head_icon)).getDrawable() != null);

        View edit = mActivity.findViewById(R.id.lly_toolbar_right);
        // With operator type 0 the edit, select, edit sequence deletes nothing; after switching
        // back to type 2, one more click on the toolbar button deletes one event.
        ICASharedPreferenceUtil.setOperatorType(0);
        Ui.click(edit);
        Ui.click(list.getChildAt(0).findViewById(R.id.lly_info));
        Ui.click(edit);
        assertEquals(2, new EventsDao(mActivity).getEventCount());

        ICASharedPreferenceUtil.setOperatorType(2);
        Ui.click(edit);
        Ui.until(() -> new EventsDao(mActivity).getEventCount() == 1);
        // the row left, of an event without a picture, shows none of the deleted event's
        Ui.until(() -> list.getAdapter().getItemCount() == 1);
        assertNull(((ImageView) list.getChildAt(0).findViewById(R.id.civ_head_icon)).getDrawable());
    }
}
