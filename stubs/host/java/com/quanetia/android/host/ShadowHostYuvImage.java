package com.quanetia.android.host;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.YuvImage;

import com.quanetia.android.biometric.device.utils.ImageUtils;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.io.OutputStream;

/**
 * Host stand-in: the JPEG encoding of camera frames that the system does on a device. The NV21
 * frame becomes pixels through the app's own ImageUtils conversion; the part inside the
 * rectangle is written as JPEG.
 */
@Implements(YuvImage.class)
public class ShadowHostYuvImage {
    @RealObject
    private YuvImage mImage;

    @Implementation
    protected boolean compressToJpeg(Rect rectangle, int quality, OutputStream stream) {
        int[] argb = new int[mImage.getWidth() * mImage.getHeight()];
        ImageUtils.YUV420p2RGB8888(mImage.getYuvData(), argb, mImage.getWidth(), mImage.getHeight());
        Bitmap frame = Bitmap.createBitmap(argb, mImage.getWidth(), mImage.getHeight(), Bitmap.Config.ARGB_8888);
        return Bitmap.createBitmap(frame, rectangle.left, rectangle.top, rectangle.width(), rectangle.height())
                .compress(Bitmap.CompressFormat.JPEG, quality, stream);
    }
}
