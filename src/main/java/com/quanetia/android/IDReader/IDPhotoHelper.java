package com.quanetia.android.IDReader;

import android.graphics.Bitmap;

/**
 * Turns the decoded ID card photo into a Bitmap.
 */
public class IDPhotoHelper {
    public static final int PHOTO_WIDTH = 102;
    public static final int PHOTO_HEIGHT = 126;

    /**
     * @param bgr the photo as WLTService decodes it: 102x126 pixels, BGR, bottom row first
     */
    public static Bitmap Bgr2Bitmap(byte[] bgr) {
        int[] colors = new int[PHOTO_WIDTH * PHOTO_HEIGHT];
        for (int y = 0; y < PHOTO_HEIGHT; y++) {
            int src = (PHOTO_HEIGHT - 1 - y) * PHOTO_WIDTH * 3;
            for (int x = 0; x < PHOTO_WIDTH; x++, src += 3) {
                colors[y * PHOTO_WIDTH + x] = 0xFF000000 | ((bgr[src + 2] & 0xFF) << 16) | ((bgr[src + 1] & 0xFF) << 8) | (bgr[src] & 0xFF);
            }
        }
        return Bitmap.createBitmap(colors, PHOTO_WIDTH, PHOTO_HEIGHT, Bitmap.Config.ARGB_8888);
    }
}
