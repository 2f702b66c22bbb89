package com.quanetia.android.host;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.YuvImage;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.io.OutputStream;

/**
 * Host stand-in: the JPEG encoding of camera frames that the system does on a device. The NV21
 * data inside the rectangle becomes a bitmap (BT.601, the inverse of {@link Host#toNv21}) that
 * is written as JPEG.
 */
@Implements(YuvImage.class)
public class ShadowHostYuvImage {
    @RealObject
    private YuvImage mImage;

    @Implementation
    protected boolean compressToJpeg(Rect rectangle, int quality, OutputStream stream) {
        byte[] nv21 = mImage.getYuvData();
        int[] strides = mImage.getStrides();
        int chroma = mImage.getHeight() * strides[0];
        int[] argb = new int[rectangle.width() * rectangle.height()];
        for (int y = 0; y < rectangle.height(); y++) {
            for (int x = 0; x < rectangle.width(); x++) {
                int row = rectangle.top + y;
                int col = rectangle.left + x;
                int c = 298 * ((nv21[row * strides[0] + col] & 0xFF) - 16);
                int uv = chroma + (row / 2) * strides[1] + (col & ~1);
                int e = (nv21[uv] & 0xFF) - 128;
                int d = (nv21[uv + 1] & 0xFF) - 128;
                argb[y * rectangle.width() + x] = 0xFF000000 | clip(c + 409 * e + 128) << 16
                        | clip(c - 100 * d - 208 * e + 128) << 8 | clip(c + 516 * d + 128);
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(argb, rectangle.width(), rectangle.height(), Bitmap.Config.ARGB_8888);
        return bitmap.compress(Bitmap.CompressFormat.JPEG, quality, stream);
    }

    private static int clip(int value) {
        return Math.max(0, Math.min(255, value >> 8));
    }
}
