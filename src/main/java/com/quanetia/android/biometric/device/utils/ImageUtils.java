package com.quanetia.android.biometric.device.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class ImageUtils {

    static {
        // Runs on first use of the class; every native method below depends on this library.
        System.loadLibrary("ImageUtils");
    }

    private ImageUtils() {
    }

    /**
     * 颠倒图片
     *
     * @param src       原始数据
     * @param dst       dst数据
     * @param width     width
     * @param height    height
     * @param channelNum 通道数量
     */
    public static void verticalImage(byte[] src, byte[] dst, int width, int height, int channelNum) {
        for (int h = 0; h < height; h++) {
            // Row h is copied to row height-h-1; both buffers need width*height*channelNum bytes.
            System.arraycopy(src, h * width * channelNum, dst, (height - h - 1) * width * channelNum, width * channelNum);
        }
    }
    /**
     * 将NV21格式图片转换为RGB888格式
     *
     * @param yuv       yuv 数据
     * @param rgb       最终生成的rgb数据
     * @param width     图片宽度
     * @param height    图片高度
     */
    public static void YUV_NV21_TO_RGB(byte[] yuv, byte[] rgb, int width, int height) {
        final int frameSize = width * height;
        int[] rgba = new int[3];

        int a = 0;
        for (int i = 0; i < height; i++) {
            for (int j = 0; j < width; j++) {
                int r = 0, g = 0, b = 0;

                int y1 = yuv[i * width + j] & 0xff;
                // VU 交错排列, 每两行两列共用一组
                int v1 = yuv[(i >> 1) * width + frameSize + (j & ~1) + 0] & 0xff;
                int u1 = yuv[(i >> 1) * width + frameSize + (j & ~1) + 1] & 0xff;

                // Clamping Y at 16 keeps (y1 - 16) non-negative, so black-level and darker samples
                // all map to 0 before the chroma terms are added.
                y1 = y1 < 16 ? 16 : y1;

                // With Y=235 and U=V=128 this gives 1.164*219 = 254.9, which truncates to 254;
                // results are clamped to 0..255 below.
                r = (int) (1.164f * (y1 - 16) + 1.596f * (v1 - 128));
                g = (int) (1.164f * (y1 - 16) - 0.813f * (v1 - 128) - 0.391f * (u1 - 128));
                b = (int) (1.164f * (y1 - 16) + 2.018f * (u1 - 128));

                if (r < 0) {
                    r = 0;
                } else if (r > 255) {
                    r = 255;
                }

                if (g < 0) {
                    g = 0;
                } else if (g > 255) {
                    g = 255;
                }

                if (b < 0) {
                    b = 0;
                } else if (b > 255) {
                    b = 255;
                }

                rgba[0] = r;
                rgba[1] = g;
                rgba[2] = b;

                // Output is packed R,G,B with 3 bytes per pixel, so rgb must hold at least
                // width*height*3 bytes.
                rgb[a++] = (byte) rgba[0];
                rgb[a++] = (byte) rgba[1];
                rgb[a++] = (byte) rgba[2];
            }
        }
    }

    /**
     * NV21转Bitmap方法一
     *
     * @param nv21      nv21
     * @param width     width
     * @param height    height
     * @return Bitmap
     */
    public static Bitmap yuvImage2Bitmap(byte[] nv21, int width, int height) {
        Bitmap bitmap = null;
        // A null buffer or a non-positive size returns null without touching the buffer.
        if (nv21 == null || width <= 0 || height <= 0) {
            return null;
        }
        YuvImage image = null;
        BitmapFactory.Options factoryOptions = new BitmapFactory.Options();

        factoryOptions.inJustDecodeBounds = true;
        image = new YuvImage(nv21, ImageFormat.NV21, width, height, null);
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // The whole frame goes through a JPEG round trip at quality 100, so the result is
        // lossy-decoded.
        image.compressToJpeg(new Rect(0, 0, width, height), 100, baos);
        byte[] rawImage = baos.toByteArray();
        BitmapFactory.Options options = new BitmapFactory.Options();
        // RGB_565 uses 2 bytes per pixel and has no alpha.
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        // decodeByteArray returns null if the JPEG bytes cannot be decoded.
        bitmap = BitmapFactory.decodeByteArray(rawImage, 0, rawImage.length, options);
        return bitmap;
    }



    public static Bitmap bgr2BitmapInverse(byte[] bgrbuf, int width, int height) {
        Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        int i = bgrbuf.length - 1;
        int h = 0;
        int w = width - 1;
        // 从缓冲区末尾倒序读取, 每行从右向左填充像素
        while (i >= 2) {
            // The byte at i becomes the low (blue) byte and i-2 the red byte; alpha is opaque.
            int color = 0xff000000 | (bgrbuf[i]) & 0xff;

            color += ((bgrbuf[i - 1] << 8) & 0xff00);
            color += ((bgrbuf[i - 2] << 16) & 0xff0000);

            // If the buffer holds more than width*height triples, h reaches height and setPixel
            // throws.
            bmp.setPixel(w--, h, color);
            if (w < 0) {
                w = width - 1;
                h++;
            }
            i -= 3;
        }
        return bmp;
    }


    /**
     * bgr数据转bitmap
     *
     * @param bgrbuf bgr数据
     * @param width  width
     * @param height height
     * @return Bitmap
     */
    public static Bitmap bgr2Bitmap(byte[] bgrbuf, int width, int height) {
        Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        int nrOfPixels = bgrbuf.length / 3; // Three bytes per pixel.
        int pixels[] = new int[nrOfPixels];
        for (int i = 0; i < nrOfPixels; i++) {
            // Byte 3i is used as red and 3i+2 as blue; Color.rgb sets alpha to 255.
            int r = (bgrbuf[3 * i]) & 0xFF;
            int g = (bgrbuf[3 * i + 1]) & 0xFF;
            int b = (bgrbuf[3 * i + 2]) & 0xFF;
            pixels[i] = Color.rgb(r, g, b);
        }
        // setPixels reads width*height entries, so bgrbuf needs at least width*height*3 bytes or
        // this throws.
        bmp.setPixels(pixels, 0 /* offset */, width /* stride */, 0, 0, width, height);

        return bmp;
    }


    /**
     * 将bitmap保存到本地文件中
     *
     * @param filePath 本地文件名称
     * @param bm       bitmap数据
     */
    public static void saveBitmap(String filePath, Bitmap bm) {
        BufferedOutputStream os = null;
        try {
            os = new BufferedOutputStream(new FileOutputStream(filePath));
            bm.compress(Bitmap.CompressFormat.JPEG, 100, os);
            os.flush();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (os != null) {
                try {
                    os.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * @param yuv     yuv420 buf
     * @param luminance       luminance
     * @param width     图片宽度
     * @param height    图片高度
     */
    public static native void YUV420p2YLuminance(byte[] yuv, byte[] luminance, int width, int height);
    /**
     * Image YUV420sp 转 Image BGR
     *
     * @param yuv420sp  yuv数据
     * @param rgba      转换后的数据
     * @param width     图片宽度
     * @param height    图片高度
     */
    public static native void YUV420sp2BGR(byte[] yuv420sp, byte[] rgba, int width, int height);

    /**
     * yuv420 NV12
     *
     * @param yuv420p   yuv420p data
     * @param yuv420sp  yuv420sp saved data
     * @param width     图片宽度
     * @param height    图片高度
     */
    public static native void YUV420p2YUV420sp(byte[] yuv420p, byte[] yuv420sp, int width, int height);
    /**
     * nv21 向左旋转270度
     *
     * @param nv21      原始NV21数据
     * @param rotate270 旋转270度生成的数据
     * @param width     原始图片宽度
     * @param height    原始图片高度
     */
    public static native void rotateNV21Degree270(byte[] nv21, byte[] rotate270, int width, int height);
    /**
     * 灰度图 向左旋转90度
     *
     * @param luminanceBuf      原始灰度图数据
     * @param rotate90 旋转90度生成的数据
     * @param width     原始图片宽度
     * @param height    原始图片高度
     */
    public static native void luminanceRotate90(byte[] luminanceBuf, byte[] rotate90, int width, int height);
    /**
     * 灰度图 旋转-90度
     *
     * @param luminanceBuf      原始灰度图数据
     * @param rotateNegative90 旋转-90度生成的数据
     * @param width     原始图片宽度
     * @param height    原始图片高度
     */
    public static native void luminanceRotateNegative90(byte[] luminanceBuf, byte[] rotateNegative90, int width, int height);
    public static native void NV212RGB(byte[] yuv, byte[] rgb, int width, int height);

    /**
     * 剪裁RGB图片
     *
     * @param rgba      原始RGB图片
     * @param crop      裁剪出来的图片
     * @param origWidth 原始图片宽度
     * @param origHeigh 原始图片高度
     * @param cropX     剪裁X坐标
     * @param cropY     剪裁Y坐标
     * @param cropSize  剪裁大小
     */
    public static native void cropRGBImage(int[] rgba, int[] crop, int origWidth, int origHeight, int cropX, int cropY, int cropSize);



    /**
     * YUV420p图片转成RGBA8888图片
     *
     * @param yuv420p   原始YUV420p图片数据
     * @param rgba      转换后的RGBA8888图片数据
     * @param width     原始图片宽度
     * @param height    原始图片高度
     */
    public static native void YUV420p2RGB8888(byte[] yuv420p, int[] rgba, int width, int height);
    /**
     * nv21 向左旋转180度
     *
     * @param nv21      原始NV21数据
     * @param rotate180 旋转180度生成的数据
     * @param width     原始图片宽度
     * @param height    原始图片高度
     */
    public static native void rotateNV21Degree180(byte[] nv21, byte[] rotate180, int width, int height);
    public static native void rotateNV21Degree90(byte[] nv21, byte[] rotate90, int width, int height);

    public static native void YUV420pRotate90(byte[] yuv420p, byte[] rotate90, int width, int height);
    public static native void YUV420pRotate270(byte[] yuv420p, byte[] rotate270, int width, int height);
    public static native void YUV420pRotateNegative90(byte[] yuv420p, byte[] rotateNegative90, int width, int height);


    /**
     * 旋转NV21数据
     *
     * @param dataBuf   原始NV21数据
     * @param rotated   旋转后生成的NV21数据
     * @param imgWidth  原始图片宽度
     * @param imgHeight 原始图片高度
     * @param degree    顺时针旋转度数
     * @param mirror    是否将数据镜像处理
     */
    public static native void rotateNV21(byte[] dataBuf, byte[] rotated, int imgWidth, int imgHeight, int degree, boolean mirror);


    /**
     * 旋转NV21数据
     *
     * @param yuv       原始NV21数据
     * @param rotated   旋转后生成的NV21数据
     * @param imgWidth  原始图片宽度
     * @param imgHeight 原始图片高度
     * @param ext       顺时针旋转度数 0-360度
     */
    public static native void rotateNV21Ext(byte[] yuv, byte[] rotated, int imgWidth, int imgHeight, int ext);
}
