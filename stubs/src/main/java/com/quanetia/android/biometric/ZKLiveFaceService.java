package com.quanetia.android.biometric;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;

import java.net.NetworkInterface;
import java.security.MessageDigest;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the vendor's face engine (a native SDK no registry serves). Its licence check
 * stays in force and refuses every licence, so init never hands out an engine handle and the app
 * runs as on an unlicensed device. The other calls work on their input: a face is the bright
 * middle of the picture, its template a 16x16 grey thumbnail, the score how alike two
 * thumbnails are (0..100).
 */
public class ZKLiveFaceService {
    private static final int OK = 0;
    private static final int ERROR_NOT_INITED = -1;
    private static final int ERROR_LICENSE = -1001;
    private static final int ERROR_PARAM = -2;
    private static final int PARAM_LICENSE_DATA = 1012;
    private static final int THUMB = 16;

    private static byte[] sLicense;
    /**
     * The face last found in each engine's picture, and the faces handed out as contexts.
     */
    private static final Map<Long, Face> sDetected = new HashMap<>();
    private static final Map<Long, Face> sContexts = new HashMap<>();
    private static long sNextContext = 1;

    private static class Face {
        final byte[] thumb;
        final int width;
        final int height;

        Face(byte[] thumb, int width, int height) {
            this.thumb = thumb;
            this.width = width;
            this.height = height;
        }
    }

    /**
     * The licence check: refuses every licence, as no licence can be had for this stand-in.
     */
    public static int init(long[] handle) {
        return ERROR_LICENSE;
    }

    public static int terminate(long handle) {
        return handle == 0 ? ERROR_NOT_INITED : OK;
    }

    public static int setParameter(long handle, int code, byte[] value, int len) {
        if (handle == 0 && code == PARAM_LICENSE_DATA) {
            sLicense = value == null ? null : java.util.Arrays.copyOf(value, len);
            return OK;
        }
        return handle == 0 ? ERROR_NOT_INITED : OK;
    }

    public static int version(byte[] buf, int[] size) {
        return put("stand-in " + Build.VERSION.RELEASE, buf, size);
    }

    /**
     * A digest of the device's serial and network hardware addresses.
     */
    public static int getHardwareId(byte[] buf, int[] size) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-1");
            digest.update(String.valueOf(Build.SERIAL).getBytes());
            for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                byte[] mac = nif.getHardwareAddress();
                if (mac != null) {
                    digest.update(mac);
                }
            }
            StringBuilder sb = new StringBuilder();
            byte[] id = digest.digest();
            for (int i = 0; i < 10; i++) {
                sb.append(String.format("%02X", id[i]));
            }
            return put(sb.toString(), buf, size);
        } catch (Exception e) {
            size[0] = 0;
            return ERROR_PARAM;
        }
    }

    public static int detectFaces(long handle, byte[] bgr, int width, int height, int[] faceCount) {
        if (handle == 0) {
            return ERROR_NOT_INITED;
        }
        byte[] thumb = thumbnail(bgr, width, height);
        int mean = 0;
        for (byte b : thumb) {
            mean += b & 0xFF;
        }
        faceCount[0] = mean / thumb.length > 16 ? 1 : 0;
        synchronized (sDetected) {
            sDetected.put(handle, faceCount[0] > 0 ? new Face(thumb, width, height) : null);
        }
        return OK;
    }

    public static synchronized int getFaceContext(long handle, int faceIndex, long[] context) {
        Face face;
        synchronized (sDetected) {
            face = sDetected.get(handle);
        }
        if (face == null || faceIndex != 0) {
            return ERROR_PARAM;
        }
        context[0] = sNextContext++;
        sContexts.put(context[0], face);
        return OK;
    }

    /**
     * The corners of the middle half of the picture.
     */
    public static synchronized int getFaceRect(long context, int[] points, int count) {
        Face face = sContexts.get(context);
        if (face == null || count < 8) {
            return ERROR_PARAM;
        }
        int w = face.width;
        int h = face.height;
        int[] corners = {w / 4, h / 4, w * 3 / 4, h / 4, w * 3 / 4, h * 3 / 4, w / 4, h * 3 / 4};
        System.arraycopy(corners, 0, points, 0, 8);
        return OK;
    }

    public static synchronized int extractTemplate(long context, byte[] template, int[] size, int[] reserved) {
        Face face = sContexts.get(context);
        if (face == null || size[0] < face.thumb.length) {
            return ERROR_PARAM;
        }
        System.arraycopy(face.thumb, 0, template, 0, face.thumb.length);
        size[0] = face.thumb.length;
        return OK;
    }

    public static synchronized int closeFaceContext(long context) {
        return sContexts.remove(context) == null ? ERROR_PARAM : OK;
    }

    /**
     * 100 for equal thumbnails, less the further apart their grey levels are.
     */
    public static int verify(long handle, byte[] template1, byte[] template2, int[] score) {
        if (handle == 0 || template1 == null || template2 == null) {
            return ERROR_NOT_INITED;
        }
        int n = THUMB * THUMB;
        long diff = 0;
        for (int i = 0; i < n; i++) {
            diff += Math.abs((template1[i] & 0xFF) - (template2[i] & 0xFF));
        }
        score[0] = (int) (100 - diff * 100 / (255L * n));
        return OK;
    }

    /**
     * Decodes an image file to BGR. With a null buffer only the size is reported.
     */
    public static int loadImage(String path, byte[] bgr, int[] width, int[] height, int[] size) {
        Bitmap bitmap = BitmapFactory.decodeFile(path);
        if (bitmap == null) {
            return ERROR_PARAM;
        }
        width[0] = bitmap.getWidth();
        height[0] = bitmap.getHeight();
        size[0] = width[0] * height[0] * 3;
        if (bgr != null) {
            int[] pixels = new int[width[0] * height[0]];
            bitmap.getPixels(pixels, 0, width[0], 0, 0, width[0], height[0]);
            for (int i = 0; i < pixels.length && i * 3 + 2 < bgr.length; i++) {
                bgr[i * 3] = (byte) pixels[i];
                bgr[i * 3 + 1] = (byte) (pixels[i] >> 8);
                bgr[i * 3 + 2] = (byte) (pixels[i] >> 16);
            }
        }
        bitmap.recycle();
        return OK;
    }

    private static int put(String text, byte[] buf, int[] size) {
        byte[] bytes = text.getBytes();
        int n = Math.min(bytes.length, buf.length);
        System.arraycopy(bytes, 0, buf, 0, n);
        size[0] = n;
        return OK;
    }

    /**
     * Mean grey level of 16x16 blocks of the middle half of a BGR picture.
     */
    private static byte[] thumbnail(byte[] bgr, int width, int height) {
        byte[] thumb = new byte[THUMB * THUMB];
        for (int ty = 0; ty < THUMB; ty++) {
            for (int tx = 0; tx < THUMB; tx++) {
                int x = width / 4 + tx * width / 2 / THUMB;
                int y = height / 4 + ty * height / 2 / THUMB;
                int i = (y * width + x) * 3;
                thumb[ty * THUMB + tx] = (byte) (((bgr[i] & 0xFF) + (bgr[i + 1] & 0xFF) + (bgr[i + 2] & 0xFF)) / 3);
            }
        }
        return thumb;
    }
}
