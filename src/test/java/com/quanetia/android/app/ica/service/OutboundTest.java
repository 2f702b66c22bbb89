/*
 * Drives the terminal's outgoing calls against local servers from the host package. One test
 * registers through the server settings screen, then lets the core service upload stored events to
 * the platform. Another starts the full terminal, sets off a workbench match, answers the bar-code
 * scan and waits for the CA check and the door relay, while capturing standard output. A third
 * fills the events table to its maximum and waits for the core service to back it up and empty it.
 * After each test the started services are stopped and the shared test state is reset.
 */
package com.quanetia.android.app.ica.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.widget.EditText;
import android.widget.TextView;

import com.j256.ormlite.dao.Dao;
import com.quanetia.android.app.ica.DeviceConfig;
import com.quanetia.android.app.ica.R;
import com.quanetia.android.app.ica.TestState;
import com.quanetia.android.app.ica.Ui;
import com.quanetia.android.app.ica.activity.ICABaiaoruidaServerActivity;
import com.quanetia.android.app.ica.activity.ICAMainActivity;
import com.quanetia.android.app.ica.activity.ICAScanBarCodeActivity;
import com.quanetia.android.app.ica.api.XXJTUploadAPI;
import com.quanetia.android.app.ica.db.bean.Events;
import com.quanetia.android.app.ica.db.bean.Person;
import com.quanetia.android.app.ica.db.dao.EventsDao;
import com.quanetia.android.app.ica.db.dao.PersonDao;
import com.quanetia.android.app.ica.fragment.ICAWorkbenchFragment;
import com.quanetia.android.app.ica.presenter.ICAAuthenticationPresenter;
import com.quanetia.android.app.ica.utils.ICACommonUtil;
import com.quanetia.android.app.ica.utils.ICAFileIOUtils;
import com.quanetia.android.app.ica.utils.ICASharedPreferenceUtil;
import com.quanetia.android.app.ica.utils.SettingUtils;
import com.quanetia.android.biometric.device.idcard.IDCardMetadata;
import com.quanetia.android.host.CaServer;
import com.quanetia.android.host.Host;
import com.quanetia.android.host.McuPeer;
import com.quanetia.android.host.PlatformServer;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.URLEncoder;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.time.Duration;

/**
 * The calls the terminal makes: platform registration and event upload, the CA check of a
 * match, and the automatic backup when the database is full.
 */
@RunWith(RobolectricTestRunner.class)
public class OutboundTest {
    private final Context mContext = RuntimeEnvironment.getApplication();

    /**
     * Scratch folder that serves as the terminal's device folder in the workbench test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @After
    public void tearDown() {
        // Stops the services before resetting state, so a core service started by a test is not
        // left running into the next.
        Host.stopServices();
        TestState.reset();
    }

    /**
     * Fills every card field, including a 1024-byte photo, so uploads carry a complete person
     * record.
     */
    private static IDCardMetadata card() {
        IDCardMetadata card = new IDCardMetadata();
        card.setId("110101199001021234");
        card.setName("Zhang San");
        card.setGender("女");
        card.setNation("汉");
        card.setBirth("1990-01-02");
        card.setAddress("Beijing");
        card.setAuthority("Beijing PSB");
        card.setValidityTime("2010.01.01-2030.01.01");
        card.setPhotoData(new byte[1024]);
        card.setPhotoLength(1024);
        return card;
    }

    @Test
    public void registersWithThePlatformFromItsScreenAndSendsEvents() throws Exception {
        int port = Ui.freePort();
        PlatformServer platform = new PlatformServer(port);
        platform.start();
        // The platform server is stopped in finally, even when an assertion fails.
        try {
            final ICABaiaoruidaServerActivity activity = Robolectric.buildActivity(ICABaiaoruidaServerActivity.class).setup().get();
            Ui.click(activity.findViewById(R.id.btn_test));
            // With no IP entered, the test button only raises the input-IP toast.
            assertEquals(activity.getString(R.string.str_input_ip), ShadowToast.getTextOfLatestToast());

            ((EditText) activity.findViewById(R.id.et_ip)).setText("127.0.0.1");
            ((EditText) activity.findViewById(R.id.et_port)).setText(String.valueOf(port));
            Ui.click(activity.findViewById(R.id.btn_test));
            // Waits for the connect toast before confirming, so registration runs against a
            // reachable server.
            Ui.until(() -> activity.getString(R.string.str_connect_success).equals(ShadowToast.getTextOfLatestToast()));
            Ui.click(activity.findViewById(R.id.btn_confirm));
            Ui.until(() -> activity.getString(R.string.str_register_success).equals(ShadowToast.getTextOfLatestToast()));
            // Registration keeps the port that was entered.
            assertEquals(String.valueOf(port), ICASharedPreferenceUtil.getIcaPort());

            Bitmap picture = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
            // Two events, each with a picture and a second bitmap.
            EventsDao.insert(mContext, card(), picture, Events.IDENTIFY_STATUS_SUCCESS, 2, "", picture);
            EventsDao.insert(mContext, card(), picture, Events.IDENTIFY_STATUS_SUCCESS, 2, "", picture);
            Host.startCoreService();
            Ui.until(() -> {
                // Advances the main looper's clock by 60 seconds on each poll, so scheduled upload
                // work comes due. The poll ends once the platform holds 2 records under the SIM
                // serial.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
                return platform.records(ICACommonUtil.getSimSerialNumber()) == 2;
            });
            // After the uploads, no event is left waiting to be sent.
            Ui.until(() -> new EventsDao(mContext).queryBySendFlag().isEmpty());
        } finally {
            platform.stop();
        }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aMatchAtTheWorkbenchPassesTheCaCheckAndOpensTheDoor() throws Exception {
        // The device configuration file must be in external storage before DeviceConfig.init reads
        // it.
        Files.copy(new File("examples/zkbioid_config.xml").toPath(),
                new File(Environment.getExternalStorageDirectory(), "zkbioid_config.xml").toPath());
        DeviceConfig.init(mContext);
        int port = Ui.freePort();
        // The CA server is given the upload API's app key.
        CaServer ca = new CaServer(port, XXJTUploadAPI.APP_KEY);
        ca.start();
        SettingUtils.setCaServerUrl(mContext, "http://127.0.0.1");
        SettingUtils.setCaServerPort(mContext, port);
        Host.Devices devices = Ui.startTerminal(tmp.getRoot());
        ActivityController<ICAMainActivity> controller = Ui.startMainScreen();
        ICAMainActivity activity = controller.get();
        try {
            Files.copy(new File("examples/card.properties").toPath(), new File(tmp.getRoot(), "card").toPath());
            Host.attachCameraSurface(activity);
            File face = new File("examples/face.png");
            // Feeds the face image repeatedly until the identity state shows the identify-face
            // message.
            Ui.until(() -> Host.feedCameraFrame(face) && activity.getString(R.string.ica_identify_message_identify_face)
                    .equals(((TextView) activity.findViewById(R.id.identity_state_view)).getText().toString()));

            // The face engine's licence check refuses every licence: the match starts behind it.
            ICAAuthenticationPresenter presenter = null;
            // Takes the workbench fragment's private presenter. If no such fragment exists,
            // presenter stays null and the reflective call below throws.
            for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
                if (fragment instanceof ICAWorkbenchFragment) {
                    Field field = ICAWorkbenchFragment.class.getDeclaredField("mPresenter");
                    field.setAccessible(true);
                    presenter = (ICAAuthenticationPresenter) field.get(fragment);
                }
            }
            // what the upload prints stays free of the person's data
            ByteArrayOutputStream printed = new ByteArrayOutputStream();
            PrintStream stdout = System.out;
            // Auto-flushing capture of standard output for the upload check further on.
            System.setOut(new PrintStream(printed, true));
            // Calls the private success handler directly with the session's card and the current
            // preview frame.
            Method match = ICAAuthenticationPresenter.class.getDeclaredMethod("onIdentifySucceeded", IDCardMetadata.class, byte[].class, int.class, int.class);
            match.setAccessible(true);
            match.invoke(presenter, presenter.getCurrentAuthenticationInfo().getIDCardInfo(), presenter.getCurrentPreviewFrame(),
                    presenter.getPreviewFrameWidth(), presenter.getPreviewFrameHeight());
            // A match first opens the scan screen for a result. The reply hands back one code.
            Intent scan = shadowOf(activity).getNextStartedActivityForResult().intent;
            assertEquals(ICAScanBarCodeActivity.class.getName(), scan.getComponent().getClassName());
            shadowOf(activity).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra(ICAScanBarCodeActivity.EXTRA_RESULT, "CODE1"));

            // The door is open once the relay pin reads 1, and the CA server then counts exactly
            // one passed check.
            Ui.until(() -> Integer.valueOf(1).equals(devices.mcu.gpio(McuPeer.GPIO_RELAY)));
            assertEquals(1, ca.passed());
            System.setOut(stdout);
            // Encodes the newest event's picture as a string, then URL-encodes it in UTF-8. Its
            // absence from the output shows the upload printed no picture data.
            String picture = URLEncoder.encode(ICACommonUtil.bitmapToString(new EventsDao(mContext).findNew().getPicture()), "utf-8");
            assertFalse(printed.toString("UTF-8").contains(picture));
        } finally {
            // Takes the main screen through pause, stop and destroy, then stops the CA server,
            // even on failure.
            controller.pause().stop().destroy();
            ca.stop();
        }
    }

    @Test
    public void backsTheEventsUpWhenTheDatabaseIsFull() throws Exception {
        // Fills the table to exactly MAX_RECORD_NUM events in one batch. All events share one
        // person, with dates 0 to MAX_RECORD_NUM-1.
        final Dao<Events, Long> dao = new EventsDao(mContext).getDao();
        final Person person = Person.createNew("110101199001021234", "Zhang San");
        new PersonDao(mContext).getDao().create(person);
        dao.callBatchTasks(() -> {
            for (int i = 0; i < EventsDao.MAX_RECORD_NUM; i++) {
                Events event = new Events();
                event.setPerson(person);
                event.setDate(i);
                dao.create(event);
            }
            return null;
        });
        // The core service is started only once the table is full.
        Host.startCoreService();

        Ui.until(() -> {
            // Advances the clock 60 seconds per poll until the backup has emptied the table.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
            return new EventsDao(mContext).getEventCount() == 0;
        });
        File backup = ICAFileIOUtils.getXmlFile().get(0);
        // The backup name starts with "events-" and then the number of events, MAX_RECORD_NUM.
        assertTrue(backup.getName().startsWith("events-" + EventsDao.MAX_RECORD_NUM + "-"));
    }
}
