/*
 * Pixel maths of com.quanetia.android.biometric.device.utils.ImageUtils: rotations and colour
 * conversions of camera frames. NV21 is the Y plane followed by interleaved V,U pairs; I420 is
 * the Y plane followed by the U and the V plane. Rotations are clockwise.
 */
#include <jni.h>
#include <string.h>

#define JNI(name) Java_com_quanetia_android_biometric_device_utils_ImageUtils_##name

static unsigned char clamp(int v) {
    return v < 0 ? 0 : v > 255 ? 255 : (unsigned char) v;
}

/* Where pixel (x, y) of a w x h plane lands after the rotation. */
static void rotated_position(int x, int y, int w, int h, int degree, int *dx, int *dy, int *dw) {
    switch (degree) {
    case 90:  *dx = h - 1 - y; *dy = x;         *dw = h; break;
    case 180: *dx = w - 1 - x; *dy = h - 1 - y; *dw = w; break;
    case 270: *dx = y;         *dy = w - 1 - x; *dw = h; break;
    default:  *dx = x;         *dy = y;         *dw = w; break;
    }
}

/* Rotates a plane of w x h cells of size bytes each, mirroring the source first if asked. */
static void rotate_plane(const unsigned char *src, unsigned char *dst, int w, int h, int size, int degree, int mirror) {
    int x, y, dx, dy, dw;
    for (y = 0; y < h; y++) {
        for (x = 0; x < w; x++) {
            rotated_position(mirror ? w - 1 - x : x, y, w, h, degree, &dx, &dy, &dw);
            memcpy(dst + (dy * dw + dx) * size, src + (y * w + x) * size, size);
        }
    }
}

static void rotate_nv21(JNIEnv *env, jbyteArray src, jbyteArray dst, int w, int h, int degree, int mirror) {
    unsigned char *s = (unsigned char *) (*env)->GetByteArrayElements(env, src, NULL);
    unsigned char *d = (unsigned char *) (*env)->GetByteArrayElements(env, dst, NULL);
    rotate_plane(s, d, w, h, 1, degree, mirror);
    rotate_plane(s + w * h, d + w * h, w / 2, h / 2, 2, degree, mirror);
    (*env)->ReleaseByteArrayElements(env, src, (jbyte *) s, JNI_ABORT);
    (*env)->ReleaseByteArrayElements(env, dst, (jbyte *) d, 0);
}

/* BT.601 YUV to RGB, in 8.8 fixed point. */
static void yuv_to_rgb(int y, int u, int v, unsigned char *r, unsigned char *g, unsigned char *b) {
    u -= 128;
    v -= 128;
    *r = clamp(y + ((359 * v) >> 8));
    *g = clamp(y - ((88 * u + 183 * v) >> 8));
    *b = clamp(y + ((454 * u) >> 8));
}

JNIEXPORT void JNICALL JNI(rotateNV21)(JNIEnv *env, jclass clazz, jbyteArray src, jbyteArray dst, jint w, jint h, jint degree, jboolean mirror) {
    rotate_nv21(env, src, dst, w, h, degree, mirror);
}

JNIEXPORT void JNICALL JNI(rotateNV21Degree90)(JNIEnv *env, jclass clazz, jbyteArray src, jbyteArray dst, jint w, jint h) {
    rotate_nv21(env, src, dst, w, h, 90, 0);
}

JNIEXPORT void JNICALL JNI(rotateNV21Degree180)(JNIEnv *env, jclass clazz, jbyteArray src, jbyteArray dst, jint w, jint h) {
    rotate_nv21(env, src, dst, w, h, 180, 0);
}

JNIEXPORT void JNICALL JNI(rotateNV21Degree270)(JNIEnv *env, jclass clazz, jbyteArray src, jbyteArray dst, jint w, jint h) {
    rotate_nv21(env, src, dst, w, h, 270, 0);
}

JNIEXPORT void JNICALL JNI(YUV420pRotate90)(JNIEnv *env, jclass clazz, jbyteArray src, jbyteArray dst, jint w, jint h) {
    unsigned char *s = (unsigned char *) (*env)->GetByteArrayElements(env, src, NULL);
    unsigned char *d = (unsigned char *) (*env)->GetByteArrayElements(env, dst, NULL);
    int ysize = w * h, csize = w * h / 4;
    rotate_plane(s, d, w, h, 1, 90, 0);
    rotate_plane(s + ysize, d + ysize, w / 2, h / 2, 1, 90, 0);
    rotate_plane(s + ysize + csize, d + ysize + csize, w / 2, h / 2, 1, 90, 0);
    (*env)->ReleaseByteArrayElements(env, src, (jbyte *) s, JNI_ABORT);
    (*env)->ReleaseByteArrayElements(env, dst, (jbyte *) d, 0);
}

/* I420 to NV21, the layout the app's frames use. */
JNIEXPORT void JNICALL JNI(YUV420p2YUV420sp)(JNIEnv *env, jclass clazz, jbyteArray src, jbyteArray dst, jint w, jint h) {
    unsigned char *s = (unsigned char *) (*env)->GetByteArrayElements(env, src, NULL);
    unsigned char *d = (unsigned char *) (*env)->GetByteArrayElements(env, dst, NULL);
    int i, ysize = w * h, csize = w * h / 4;
    memcpy(d, s, ysize);
    for (i = 0; i < csize; i++) {
        d[ysize + 2 * i] = s[ysize + csize + i];
        d[ysize + 2 * i + 1] = s[ysize + i];
    }
    (*env)->ReleaseByteArrayElements(env, src, (jbyte *) s, JNI_ABORT);
    (*env)->ReleaseByteArrayElements(env, dst, (jbyte *) d, 0);
}

/* NV21 to BGR, three bytes a pixel. */
JNIEXPORT void JNICALL JNI(YUV420sp2BGR)(JNIEnv *env, jclass clazz, jbyteArray src, jbyteArray dst, jint w, jint h) {
    unsigned char *s = (unsigned char *) (*env)->GetByteArrayElements(env, src, NULL);
    unsigned char *d = (unsigned char *) (*env)->GetByteArrayElements(env, dst, NULL);
    int x, y;
    for (y = 0; y < h; y++) {
        for (x = 0; x < w; x++) {
            const unsigned char *vu = s + w * h + (y / 2) * w + (x & ~1);
            unsigned char *p = d + (y * w + x) * 3;
            yuv_to_rgb(s[y * w + x], vu[1], vu[0], p + 2, p + 1, p);
        }
    }
    (*env)->ReleaseByteArrayElements(env, src, (jbyte *) s, JNI_ABORT);
    (*env)->ReleaseByteArrayElements(env, dst, (jbyte *) d, 0);
}

/* NV21 frames, as the workbench hands them, to ARGB_8888 pixels. */
JNIEXPORT void JNICALL JNI(YUV420p2RGB8888)(JNIEnv *env, jclass clazz, jbyteArray src, jintArray dst, jint w, jint h) {
    unsigned char *s = (unsigned char *) (*env)->GetByteArrayElements(env, src, NULL);
    jint *d = (*env)->GetIntArrayElements(env, dst, NULL);
    int x, y;
    unsigned char r, g, b;
    for (y = 0; y < h; y++) {
        for (x = 0; x < w; x++) {
            const unsigned char *vu = s + w * h + (y / 2) * w + (x & ~1);
            yuv_to_rgb(s[y * w + x], vu[1], vu[0], &r, &g, &b);
            d[y * w + x] = (jint) (0xFF000000u | (r << 16) | (g << 8) | b);
        }
    }
    (*env)->ReleaseByteArrayElements(env, src, (jbyte *) s, JNI_ABORT);
    (*env)->ReleaseIntArrayElements(env, dst, d, 0);
}
