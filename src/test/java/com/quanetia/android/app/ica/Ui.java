package com.quanetia.android.app.ica;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.quanetia.android.app.ica.activity.ICAMainActivity;
import com.quanetia.android.host.Host;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.concurrent.Callable;

/**
 * What the screen tests do as a person and as the system would.
 */
public final class Ui {
    private Ui() {
    }

    /**
     * Runs the main looper, with its clock, until the condition holds.
     */
    public static void until(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 100 && !condition.call(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
        }
        assertTrue(condition.call());
    }

    /**
     * A tap: ButterKnife takes the next tap only once the main looper ran.
     */
    public static void click(View view) {
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * A finger on the view's centre, through the window.
     */
    public static void touch(View view) {
        assertTrue(view.isShown() && view.getWidth() > 0);
        int[] at = new int[2];
        view.getLocationInWindow(at);
        float x = at[0] + view.getWidth() / 2f;
        float y = at[1] + view.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        View window = view.getRootView();
        window.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        window.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    public static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    public static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /**
     * The terminal with its devices (files in the folder: card, distance, finger) and the main
     * screen on the workbench.
     */
    public static Host.Devices startTerminal(File folder) {
        Host.Devices devices = Host.attachDevices(new File(folder, "card"), new File(folder, "distance"), new File(folder, "finger"));
        Host.addCameras();
        Host.startCoreService();
        return devices;
    }

    public static ActivityController<ICAMainActivity> startMainScreen() {
        ActivityController<ICAMainActivity> controller = Robolectric.buildActivity(ICAMainActivity.class).setup();
        Host.deliverStartedServices();
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }
}
