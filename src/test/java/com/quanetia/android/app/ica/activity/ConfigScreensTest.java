/*
 * Drives the settings screens under Robolectric the way an administrator taps them, then checks
 * the stored preferences and the effects on the simulated terminal. A typical test opens a screen
 * with open, taps a row with clickRow, and picks up the child screen it started for a result with
 * runForResult. It then fills in the child screen and hands its result back with returnResult.
 * That order matters because the parent stores a value only once it receives the result. setUp
 * starts the terminal in a temporary folder and sets operator type 2, and tearDown stops the host
 * services and resets shared test state.
 */
package com.quanetia.android.app.ica.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.quanetia.android.app.ica.R;
import com.quanetia.android.app.ica.TestState;
import com.quanetia.android.app.ica.Ui;
import com.quanetia.android.app.ica.utils.ICASharedPreferenceUtil;
import com.quanetia.android.app.ica.utils.SettingUtils;
import com.quanetia.android.host.Host;
import com.quanetia.android.host.McuPeer;
import com.quanetia.android.host.SmtpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * The configuration screens of the settings tab as the administrator uses them.
 */
@RunWith(RobolectricTestRunner.class)
public class ConfigScreensTest {
    /**
     * The temporary folder is the terminal root given in setUp and also holds the USB disk folder
     * and the mail folder; JUnit deletes it after each test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final Context mContext = RuntimeEnvironment.getApplication();
    /**
     * Simulated peripherals returned when the terminal starts; the fill-light test reads the
     * microcontroller's GPIO values from here.
     */
    private Host.Devices mDevices;

    @Before
    public void setUp() {
        mDevices = Ui.startTerminal(tmp.getRoot());
        // Operator type 2 is let through by the screens' permission checks; the device-management
        // test drops to type 1 to see the refusal and then returns to 2.
        ICASharedPreferenceUtil.setOperatorType(2);
    }

    @After
    public void tearDown() {
        // Runs after every test, failed or not, so the next one starts with no host services
        // running and fresh shared state.
        Host.stopServices();
        TestState.reset();
    }

    /**
     * Validation failures on these screens are checked through this text of the most recent toast.
     */
    private static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    private static <T extends Activity> T open(Class<T> screen, Intent intent) {
        // setup() takes the activity through create, start, resume and visible, so its views and
        // click listeners are ready before the test touches them.
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /**
     * Runs the screen the activity started for a result and hands the result back.
     */
    private static <T extends Activity> T runForResult(Activity from, Class<T> screen) {
        // Taking the next start-for-result from the parent's shadow also removes it, so a later
        // call sees the following start; the assert fails early if the row opened a different
        // screen.
        Intent intent = shadowOf(from).getNextStartedActivityForResult().intent;
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return open(screen, intent);
    }

    private static void returnResult(Activity from, Activity screen) {
        // The child's own launch intent lets the shadow find the request code the parent used, so
        // the parent's onActivityResult gets that code together with the child's result code and
        // data.
        shadowOf(from).receiveResult(screen.getIntent(), shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
    }

    private static void clickRow(RecyclerView list, int position) {
        // A RecyclerView has no child views until it is measured and laid out, so getChildAt would
        // return null; the width is fixed at 480 and the height capped at 800, so only rows within
        // 800 pixels exist.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, 480, list.getMeasuredHeight());
        // position is a child index, which equals the adapter position only because the list has
        // not been scrolled.
        Ui.click(list.getChildAt(position));
    }

    @Test
    public void aNewPortRestartsTheHttpServer() throws Exception {
        // A port reported free on this machine, so the restarted server can bind to it.
        int port = Ui.freePort();
        ICASmartHttpServerActivity server = open(ICASmartHttpServerActivity.class, new Intent());
        RecyclerView rows = server.findViewById(R.id.setting_items);
        // Row 2 of the server's list opens the port editor for a result.
        clickRow(rows, 2);
        ICAEditServerPortActivity edit = runForResult(server, ICAEditServerPortActivity.class);
        Ui.type(edit, R.id.et_range, String.valueOf(port));
        // Saving is triggered by touching the toolbar's right text.
        Ui.touch(edit.findViewById(R.id.tv_toolbar_right));
        returnResult(server, edit);

        // The stored port and the running server must agree: a 200 from the login page on the new
        // port shows the server now listens there.
        assertEquals(port, SettingUtils.getHttpServerPort(mContext));
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/smart/login/").openConnection();
        assertEquals(200, connection.getResponseCode());
    }

    @Test
    public void theCaUrlIsCheckedAndStored() {
        ICAOtherBackgroundServerActivity ca = open(ICAOtherBackgroundServerActivity.class, new Intent());
        clickRow((RecyclerView) ca.findViewById(R.id.setting_items), 0);
        ICAEditServerUrlActivity edit = runForResult(ca, ICAEditServerUrlActivity.class);
        // Text that is not a URL is refused by toast and returns nothing, so the same edit screen
        // takes the second, valid attempt.
        Ui.type(edit, R.id.et_range, "not a url");
        Ui.click(edit.findViewById(R.id.rll_toolbar_right));
        assertEquals(edit.getString(R.string.str_invalid_url), toast());
        Ui.type(edit, R.id.et_range, "http://127.0.0.1");
        Ui.click(edit.findViewById(R.id.rll_toolbar_right));
        returnResult(ca, edit);

        // The URL is stored exactly as typed.
        assertEquals("http://127.0.0.1", SettingUtils.getCaServerUrl(mContext));
    }

    @Test
    public void parametersTakeSwitchesLimitsAndOptions() {
        ICAParameterSettingActivity parameters = open(ICAParameterSettingActivity.class, new Intent());
        // One click on the voice switch leaves the voice preference off.
        Ui.click(parameters.findViewById(R.id.ib_voice_switch));
        assertEquals(false, ICASharedPreferenceUtil.getVoiceSwitch());

        Ui.click(parameters.findViewById(R.id.lly_binocular_distance));
        ICABinocularDistanceActivity distance = runForResult(parameters, ICABinocularDistanceActivity.class);
        // 10 is refused with the distance range toast and the screen stays open; 80 is then saved
        // and read back as the integer 80.
        Ui.type(distance, R.id.et_range, "10");
        Ui.click(distance.findViewById(R.id.tv_save));
        assertEquals(distance.getString(R.string.str_binocular_distance_range), toast());
        Ui.type(distance, R.id.et_range, "80");
        Ui.click(distance.findViewById(R.id.tv_save));
        returnResult(parameters, distance);
        assertEquals(80, ICASharedPreferenceUtil.getBinocularDistance());

        Ui.click(parameters.findViewById(R.id.lly_face_similarity));
        ICAFaceSimilarityActivity similarity = runForResult(parameters, ICAFaceSimilarityActivity.class);
        // Option row 1 is stored as similarity level 1, and the parameter screen labels it "High"
        // once the result comes back.
        clickRow((RecyclerView) similarity.findViewById(R.id.rv_face_similarity), 1);
        Ui.click(similarity.findViewById(R.id.ib_option_confirm));
        returnResult(parameters, similarity);
        assertEquals(1, ICASharedPreferenceUtil.getFaceSimilarity());
        assertEquals("High", Ui.text(parameters, R.id.tv_face_similarity));

        Ui.click(parameters.findViewById(R.id.lly_verification_mode));
        ICAVerificationModeActivity mode = runForResult(parameters, ICAVerificationModeActivity.class);
        // The verification-mode screen reuses the same list id; choosing row 0 and confirming
        // stores mode 0.
        clickRow((RecyclerView) mode.findViewById(R.id.rv_face_similarity), 0);
        Ui.click(mode.findViewById(R.id.ib_option_confirm));
        returnResult(parameters, mode);
        assertEquals(0, ICASharedPreferenceUtil.getVerificationMode());
    }

    @Test
    public void deviceManagementDrivesTheFillLightLive() {
        // The first click with type 1 only gets the no-permission toast; the same button then
        // works after switching to type 2, so the operator type is read when the button is
        // clicked, not when the screen opens.
        ICASharedPreferenceUtil.setOperatorType(1);
        ICADeviceManagementActivity device = open(ICADeviceManagementActivity.class, new Intent());
        Ui.click(device.findViewById(R.id.ib_camera_flip_mirror));
        assertEquals(device.getString(R.string.str_user_no_permission), toast());

        ICASharedPreferenceUtil.setOperatorType(2);
        Ui.click(device.findViewById(R.id.ib_camera_flip_mirror));
        assertTrue(ICASharedPreferenceUtil.isCameraFlipMirrorEnabled());

        Ui.click(device.findViewById(R.id.lly_visible_light_brightness));
        ICAVisibleLightBrightnessActivity light = runForResult(device, ICAVisibleLightBrightnessActivity.class);
        ((SeekBar) light.findViewById(R.id.brightness_bar)).setProgress(70);
        // Moving the seek bar needs no save: once the main looper runs its queued work, the
        // microcontroller's brightness GPIO reads 70.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(Integer.valueOf(70), mDevices.mcu.gpio(McuPeer.GPIO_BRIGHTNESS));

        Ui.click(device.findViewById(R.id.lly_driving_length));
        // The driving-length row opens the same numeric input screen as the binocular distance; 3
        // is accepted and stored as 3.
        ICABinocularDistanceActivity lock = runForResult(device, ICABinocularDistanceActivity.class);
        Ui.type(lock, R.id.et_range, "3");
        Ui.click(lock.findViewById(R.id.tv_save));
        returnResult(device, lock);
        assertEquals(3, ICASharedPreferenceUtil.getDrivingLength());

        // the range takes decimals: a lone point is below the range, not a crash
        Ui.click(device.findViewById(R.id.lly_range_detection));
        // The range-detection row opens the same numeric screen a third time.
        ICABinocularDistanceActivity range = runForResult(device, ICABinocularDistanceActivity.class);
        Ui.type(range, R.id.et_range, ".");
        Ui.click(range.findViewById(R.id.tv_save));
        assertEquals(range.getString(R.string.str_input_range_detection), toast());
    }

    @Test
    public void autoSleepWritesTheScreenTimeout() {
        ICAAutoSleepActivity sleep = open(ICAAutoSleepActivity.class, new Intent());
        // Sleep row 2 becomes a system screen-off timeout of 600000 ms, ten minutes, while the
        // preference keeps the row index 2; the default 0 in getInt makes a missing setting fail.
        clickRow((RecyclerView) sleep.findViewById(R.id.rv_sleep_time), 2);
        Ui.click(sleep.findViewById(R.id.btn_ok));

        assertEquals(600000, Settings.System.getInt(mContext.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, 0));
        assertEquals(2, ICASharedPreferenceUtil.getSleepTime());
    }

    @Test
    public void showsTheRegistrationCodeAndImportsALicenceFromAUsbDisk() throws Exception {
        ICAImportLicenseActivity licence = open(ICAImportLicenseActivity.class, new Intent());
        // Generating the code fills the text field with something non-empty and puts an image into
        // the QR view.
        Ui.click(licence.findViewById(R.id.btn_reg_code_gen));
        assertTrue(Ui.text(licence, R.id.tv_reg_code_content).length() > 0);
        assertNotNull(((ImageView) licence.findViewById(R.id.iv_qr_code)).getDrawable());

        // With no USB disk attached, import only asks for one and starts no picker.
        Ui.click(licence.findViewById(R.id.btn_import_license));
        assertEquals(licence.getString(R.string.ica_message_insert_udisk), toast());

        File disk = tmp.newFolder("udisk");
        // Once the folder is attached as a USB disk, each import click starts a picker for a
        // result; the test answers it directly with a file URI.
        Host.attachUsbDisk(disk);
        File notLicence = new File(disk, "readme.txt");
        File lic = new File(disk, "terminal.lic");
        Files.write(notLicence.toPath(), "text".getBytes(StandardCharsets.UTF_8));
        Files.write(lic.toPath(), "a licence".getBytes(StandardCharsets.UTF_8));

        Ui.click(licence.findViewById(R.id.btn_import_license));
        Intent picker = shadowOf(licence).getNextStartedActivityForResult().intent;
        // A file that is not a licence is refused by toast.
        shadowOf(licence).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(notLicence)));
        assertEquals(licence.getString(R.string.ica_invalid_lic_file), toast());

        Ui.click(licence.findViewById(R.id.btn_import_license));
        picker = shadowOf(licence).getNextStartedActivityForResult().intent;
        shadowOf(licence).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(lic)));
        // The licence is still copied, byte for byte, to a fixed file name in external storage,
        // even though loading the face algorithm then fails with this toast.
        assertEquals(licence.getString(R.string.import_face_algorithm_failed), toast());
        File stored = new File(android.os.Environment.getExternalStorageDirectory(), "zkliveface.lic");
        assertEquals("a licence", new String(Files.readAllBytes(stored.toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void aboutSendsFeedbackByMailAndChecksForUpdates() throws Exception {
        // A local SMTP server on port 25 writes each received mail as a file into its own folder;
        // the finally block stops it even when an assertion fails.
        SmtpServer smtp = new SmtpServer(25, "feedback.sender@mail.example", "MAIL_PASSWORD_PLACEHOLDER", tmp.newFolder("mail"));
        try {
            ICAAboutUsActivity about = open(ICAAboutUsActivity.class, new Intent());
            // The version name is shown with a "V " prefix.
            assertEquals("V 0.0.6.alpha5", Ui.text(about, R.id.tv_version_name));
            Ui.click(about.findViewById(R.id.tv_zhongkong_agreement));
            // The agreement screen is started as a plain activity, not for a result.
            assertEquals(ICAZhongKongAgreementActivity.class.getName(), shadowOf(about).getNextStartedActivity().getComponent().getClassName());
            Ui.click(about.findViewById(R.id.tv_checkver));
            // The update check finishes in the background, so the test waits for the toast rather
            // than reading it at once.
            Ui.until(() -> "No newer version".equals(toast()));

            ICAQuestionActivity question = open(ICAQuestionActivity.class, new Intent());
            // An empty message is refused before any other field is looked at.
            Ui.click(question.findViewById(R.id.btn_send));
            assertEquals(question.getString(R.string.ica_error_empty_feedback_message), toast());
            Ui.type(question, R.id.ev_question, "The gate does not open for visitors with a permanent-residence card.");
            Ui.type(question, R.id.ev_name, "Zhang San");
            Ui.type(question, R.id.ev_phone, "13800138000");
            // A malformed address is refused; the mail goes out only after a valid address is
            // typed.
            Ui.type(question, R.id.ev_email, "not an address");
            Ui.click(question.findViewById(R.id.btn_send));
            assertEquals(question.getString(R.string.ica_error_invalid_email_address), toast());
            Ui.type(question, R.id.ev_email, "zhang@example.com");
            Ui.click(question.findViewById(R.id.btn_send));

            // Delivery is asynchronous; the single mail stored must carry the phone number typed
            // in the form.
            Ui.until(() -> smtp.mails().size() == 1);
            String mail = new String(Files.readAllBytes(smtp.mails().get(0).toPath()), StandardCharsets.UTF_8);
            assertTrue(mail.contains("13800138000"));
            // The success toast arrives after sending, so it is waited for as well.
            Ui.until(() -> question.getString(R.string.ica_send_feedback_success).equals(toast()));
        } finally {
            smtp.stop();
        }
    }
}
