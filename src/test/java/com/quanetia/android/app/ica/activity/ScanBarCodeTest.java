/*
 * Shows bar codes to the scan screen by drawing each one into a white camera preview frame,
 * converting that frame to NV21 and passing it to the screen's camera preview callback. The test
 * shows two codes in turn and waits for the on-screen list to include each one. It then presses
 * done and checks that the result intent joins both codes with a comma, in the order they were
 * seen.
 */
package com.quanetia.android.app.ica.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.os.Looper;

import com.google.zxing.common.BitmapUtils;
import com.quanetia.android.app.ica.R;
import com.quanetia.android.app.ica.Ui;
import com.quanetia.android.host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;

import java.lang.reflect.Field;

/**
 * The scan screen on its own: codes the camera sees come back comma-separated.
 */
@RunWith(RobolectricTestRunner.class)
public class ScanBarCodeTest {

    /**
     * Reads the activity's private camera by reflection, so the frame is built at the preview size
     * that camera reports.
     */
    private static void show(ICAScanBarCodeActivity scan, String text) throws Exception {
        Field field = ICAScanBarCodeActivity.class.getDeclaredField("mCamera");
        field.setAccessible(true);
        Camera camera = (Camera) field.get(scan);
        Camera.Size size = camera.getParameters().getPreviewSize();
        // Scales the code to a square as tall as the preview so it fits inside the frame. For
        // example, a 640x480 preview gives a 480x480 code.
        Bitmap code = Bitmap.createScaledBitmap(BitmapUtils.create2DCode(text), size.height, size.height, false);
        Bitmap frame = Bitmap.createBitmap(size.width, size.height, Bitmap.Config.ARGB_8888);
        frame.eraseColor(0xFFFFFFFF);
        // Centres the code horizontally. With 640x480 the left offset is (640 - 480) / 2 = 80.
        new android.graphics.Canvas(frame).drawBitmap(code, (size.width - size.height) / 2f, 0, null);
        // NV21 holds a full luma plane plus a quarter-size interleaved chroma pair, so it needs
        // width*height*3/2 bytes. For 640x480 that is 460800.
        byte[] nv21 = new byte[size.width * size.height * 3 / 2];
        Host.toNv21(frame, nv21);
        ShadowCamera shadow = shadowOf(camera);
        shadow.invokePreviewCallback(nv21);
    }

    @Test
    public void returnsTheCodesItSaw() throws Exception {
        // Cameras are added before the activity is built and set up, so set-up finds one.
        Host.addCameras();
        ICAScanBarCodeActivity scan = Robolectric.buildActivity(ICAScanBarCodeActivity.class).setup().get();

        show(scan, "CODE-1");
        Ui.until(() -> "CODE-1".equals(((android.widget.TextView) scan.findViewById(R.id.tv_bar_codes)).getText().toString()));
        show(scan, "CODE-2");
        // Checks with contains rather than equality, since the list now holds both codes.
        Ui.until(() -> ((android.widget.TextView) scan.findViewById(R.id.tv_bar_codes)).getText().toString().contains("CODE-2"));
        Ui.click(scan.findViewById(R.id.btn_done));
        // Runs the queued main-thread work from the click, so the result is set before it is read.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(Activity.RESULT_OK, shadowOf(scan).getResultCode());
        assertEquals("CODE-1,CODE-2", shadowOf(scan).getResultIntent().getStringExtra("qrcode_result"));
    }
}
