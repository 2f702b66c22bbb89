package com.quanetia.android.host;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.view.View;

import com.quanetia.android.app.ica.DeviceConfig;
import com.quanetia.android.app.ica.activity.ICAMainActivity;
import com.quanetia.android.app.ica.api.XXJTUploadAPI;
import com.quanetia.android.app.ica.utils.SettingUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: runs the app as Android would, with Robolectric as the host. It boots the app,
 * reads the device configuration ica.config as the app's zkbioid_config.xml, plugs in the
 * terminal's devices, starts the core service, delivers BOOT_COMPLETED, launches
 * the main screen, then keeps the main looper and its clock running for ica.seconds while the
 * camera shows ica.picture and the HTTP server answers; at the end the screen goes to ica.shot.
 * The stand-ins of the platform (ica.platform.port), of the CA server (ica.ca.port, where the
 * CA settings point) and of the feedback mail server (port 25, mails kept in ica.mail) run
 * beside it.
 * Run with: mvn test -Dtest=ICAStart -Dica.seconds=... (see the README for every property).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class ICAStart {
    private static final long TICK = 100;

    @Test
    public void start() throws Exception {
        if (System.getProperty("ica.config") != null) {
            Files.copy(new File(System.getProperty("ica.config")).toPath(),
                    new File(Environment.getExternalStorageDirectory(), "zkbioid_config.xml").toPath(), StandardCopyOption.REPLACE_EXISTING);
            DeviceConfig.init(RuntimeEnvironment.getApplication());
        }
        File picture = file("ica.picture");
        PlatformServer platform = new PlatformServer(Integer.getInteger("ica.platform.port", 8090));
        platform.start();
        CaServer ca = new CaServer(Integer.getInteger("ica.ca.port", 9852), XXJTUploadAPI.APP_KEY);
        ca.start();
        SettingUtils.setCaServerUrl(RuntimeEnvironment.getApplication(), "http://127.0.0.1");
        SettingUtils.setCaServerPort(RuntimeEnvironment.getApplication(), ca.getListeningPort());
        SmtpServer smtp = new SmtpServer(25, "feedback.sender@mail.example", "MAIL_PASSWORD_PLACEHOLDER",
                new File(System.getProperty("ica.mail", "target/ica-mail")));
        Host.attachDevices(file("ica.card"), file("ica.distance"), file("ica.finger"));
        Host.addCameras();
        if (System.getProperty("ica.udisk") != null) {
            Host.attachUsbDisk(new File(System.getProperty("ica.udisk")));
        }
        Host.startCoreService();
        Intent main = Host.deliverBootCompleted();
        if (main == null) {
            main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        }
        ICAMainActivity activity = Robolectric.buildActivity(ICAMainActivity.class, main).setup().get();
        Host.deliverStartedServices();
        shadowOf(Looper.getMainLooper()).idle();
        Host.attachCameraSurface(activity);

        long end = System.currentTimeMillis() + Long.getLong("ica.seconds", 0) * 1000;
        do {
            if (picture != null && picture.isFile()) {
                Host.feedCameraFrame(picture);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(TICK));
            Thread.sleep(TICK);
        } while (System.currentTimeMillis() < end);

        screenshot(activity.getWindow().getDecorView(), new File(System.getProperty("ica.shot", "target/ica-start.png")));
        Host.stopServices();
        platform.stop();
        ca.stop();
        smtp.stop();
    }

    private static File file(String property) {
        String path = System.getProperty(property);
        return path == null ? new File("target/ica-host/none-" + property) : new File(path);
    }

    private static void screenshot(View view, File png) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + png);
    }
}
