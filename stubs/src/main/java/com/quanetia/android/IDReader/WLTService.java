package com.quanetia.android.IDReader;

/**
 * Stand-in for the vendor's WLT photo decoder (a native library no registry serves). The real
 * decoder decompresses the card's 1024-byte WLT photo; this one paints the 102x126 BGR picture,
 * bottom row first, from the compressed bytes themselves, so each card shows its own picture.
 */
public class WLTService {
    public static final int imgLength = IDPhotoHelper.PHOTO_WIDTH * IDPhotoHelper.PHOTO_HEIGHT * 3;

    /**
     * @return 1 when a picture was written, 0 for an empty photo
     */
    public static int wlt2Bmp(byte[] wlt, byte[] bgr) {
        if (wlt == null || wlt.length == 0 || bgr == null || bgr.length < imgLength) {
            return 0;
        }
        for (int i = 0; i < imgLength; i++) {
            bgr[i] = wlt[(i / 3 / IDPhotoHelper.PHOTO_WIDTH / 8 * 13 + i / 3 % IDPhotoHelper.PHOTO_WIDTH / 8) % wlt.length];
        }
        return 1;
    }
}
