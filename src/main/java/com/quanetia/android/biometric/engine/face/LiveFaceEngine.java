/*
 * Wraps a native face-recognition service as one shared engine that loads a license, starts the
 * engine and keeps its handle, turns camera or BGR images into face templates, and compares two
 * templates into a score. getInstance returns the single instance, and init must run before
 * anything else: it hands the license to the native layer and only then starts the engine. Every
 * engine call first checks the stored handle and a destroyed flag. destroy terminates the handle
 * and resets it to zero, so a later init or license import starts over. Settings reach the native
 * layer as decimal text bytes keyed by numeric parameter ids.
 */
package com.quanetia.android.biometric.engine.face;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Point;
import android.os.Handler;
import android.util.Log;
import android.view.WindowManager;

import com.quanetia.android.biometric.ZKLiveFaceService;
import com.quanetia.android.biometric.device.R;
import com.quanetia.android.biometric.device.utils.ImageUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

public final class LiveFaceEngine {
    /**
     * Parameter ids passed as the second argument of the native setParameter; the detect option
     * takes a DetectMode value written as decimal text.
     */
    public static final int LIVE_FACE__SET_DETECT_OPTION = 2001;
    public static final int LIVE_FACE__SET_DETECT_ACCURACY = 2002;

    public static final int LIVE_FACE_SET_THRESHOLD_IFCAE_VERIFY = 1009;

    /**
     * Set path of the license file.
     */
    public static final int LIVE_FACE_SET_GLOBAL_LICENSE_FILENAME = 1011;
    /**
     * Set binary data buffer of license.
     */
    public static final int LIVE_FACE_SET_GLOBAL_LICENSE_DATA = 1012;

    /**
     * Default eye-distance value, in the same units that setMinEyeDistance sends to the native
     * layer.
     */
    public static final int DEFAULT_MIN_EYE_DISTANCE = 36;

    /**
     * Each constant carries the integer that setDetectMode sends to the engine; for example
     * DETECT_MODE_THUMBNAIL is 1 << 15 = 32768, sent as the five bytes "32768".
     */
    public enum DetectMode {
        DETECT_MODE_30_OFFSET_MATCH(0), DETECT_MODE_FUZZY_MATCH(0x10), DETECT_MODE_EXACT_MATCH(0x20),
        DETECT_MODE_FEATURE_EXTRACTION(0x200), DETECT_MODE_THUMBNAIL(1 << 15);

        /**
         * Mode of face detection.
         */
        private int mode;

        DetectMode(int mode) {
            this.mode = mode;
        }

        public int getMode(){
           return mode;
        }

    }

    private static final String TAG = LiveFaceEngine.class.getSimpleName();

    /**
     * Name of license file.
     */
    private static final String LICENSE_FILE_NAME = "zkliveface.lic";

    /**
     * Name of backup license file.
     */
    private static final String BACKUP_LICENSE_FILE_NAME = "zkliveface_%s.lic";

    /**
     * Path of the folder which deploy on sdcard,where the license file stored in .
     */
    public static final String LICENSE_FOLDER_SDCARD = "/sdcard/";

    /**
     * Path of the folder which deploy on data partition, where the license file stored.
     */
    public static final String LICENSE_FOLDER_DATA = "/data/";

    /**
     * Path of the folder which deploy on system partition,where the license file stored.
     */
    public static final String LICENSE_FOLDER_SYSTEM = "/system/";

    private static final String DEFAULT_LICENSE_FILE_PATH = LICENSE_FOLDER_SDCARD;

    /**
     * Volatile so that the double-checked locking in getInstance never hands out a partly
     * constructed instance.
     */
    private static volatile LiveFaceEngine sInstance;

    /**
     * Native engine handle; 0 means no engine is running, and every engine call refuses to work
     * while it is 0.
     */
    private AtomicLong mFaceEngineHandle = new AtomicLong(0);
    /**
     * Set by destroy so that in-flight or later calls see the engine as gone; it is cleared again
     * only when checkFaceAlgorithm starts a new engine.
     */
    private AtomicBoolean mDestroy = new AtomicBoolean(false);

    /**
     * Working copy of the NV21 input image.
     */
    private byte[] mBuffer = null;

    /**
     * Folder holding the license file; the init methods and importLicenseKey add a trailing
     * separator before joining the file name.
     */
    private String mLicenseFolder;

    private LiveFaceEngine() {
    }

    /**
     * Get the instance of LiveFaceEngine
     *
     * @return Instance of LiveFaceEngine.
     */
    public static LiveFaceEngine getInstance() {
        // The first null check skips locking once the instance exists; the second one, inside the
        // lock, stops two threads that both saw null from creating two instances.
        if (sInstance == null) {
            synchronized (LiveFaceEngine.class) {
                if (sInstance == null) {
                    sInstance = new LiveFaceEngine();
                }
            }
        }
        return sInstance;
    }

    /**
     * Initialize the LiveFaceEngine with the default license folder.
     */
    public void init(Context context) {
        // Uses the sdcard folder, so the license is read from /sdcard/zkliveface.lic.
        init(context, LICENSE_FOLDER_SDCARD);
    }

    public void init(Context context, String licenseFolder) {
        mLicenseFolder = licenseFolder;
        // Initializes only when no handle is held, so repeated init calls keep the running engine;
        // after destroy the handle is 0 and init runs again.
        if (mFaceEngineHandle.get() == 0) {
            initFaceAlgorithm2(context);
        }
    }

    public boolean isInited() {
        // True only after a successful start and before destroy.
        return !mDestroy.get() && mFaceEngineHandle.get() != 0;
    }

    /**
     * Initialize the face algorithm and check its status; if failed, log the hardware id and show an alert dialog.
     *
     * @return If success return true, otherwise return false.
     */
    private boolean checkFaceAlgorithm(final Context context) {
        boolean ret = false;
        final byte[] hwid = new byte[128];
        long[] handle = new long[1];
        int retcode = ZKLiveFaceService.init(handle);
        // Resets the state before reading the result, so a failed start leaves the handle at 0 and
        // isInited false.
        mDestroy.set(false);
        mFaceEngineHandle.set(0);
        if (retcode == 0) {
            ret = true;
            mFaceEngineHandle.set(handle[0]);
            Log.d(TAG, "Init face engine success, the handle is " + mFaceEngineHandle);

            // Default verify threshold applied to every new engine, sent as text bytes under the
            // verify-threshold id; setIdentifyThreshold can change it later.
            String strThreshold = "509";
            ZKLiveFaceService.setParameter(mFaceEngineHandle.get(), LiveFaceEngine.LIVE_FACE_SET_THRESHOLD_IFCAE_VERIFY, strThreshold.getBytes(), strThreshold.getBytes().length);

            byte[] version = new byte[128];
            int[] versionSize = new int[1];
            ZKLiveFaceService.version(version, versionSize);
            Log.d(TAG, "Face engine version:" + new String(version, 0, versionSize[0]));

        } else {
            Log.d(TAG, "Init face engine failed:" + retcode);
            // In/out size: the native call receives the buffer capacity of 128 and writes back the
            // length of the id it stored.
            final int[] sz = {128};
            ZKLiveFaceService.getHardwareId(hwid, sz);
            Log.d(TAG, "License is invalid or not present, please contact support for license with this HwId :"
                    + new String(hwid, 0, sz[0]));

            // A dialog must be built and shown on the main thread, so the alert is posted to the
            // main looper instead of being shown from the calling thread.
            Handler handler = new Handler(context.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    String hwidlStr = new String(hwid, 0, sz[0]);
                    // Built from the application context rather than an activity, so the window
                    // type is set to a system alert before show.
                    AlertDialog dialog = new AlertDialog.Builder(context.getApplicationContext())
                            .setTitle(R.string.error_title)
                            .setMessage(R.string.error_init_face_engine_failed)
                            .setPositiveButton(android.R.string.ok, null).create();
                    dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
                    dialog.setCanceledOnTouchOutside(false);
                    dialog.show();
                }
            });

        }

        return ret;
    }


    /**
     * Load face algorithm,and check it.
     */
    private void initFaceAlgorithm(final Context context) {

        // Adds a trailing separator, so a folder of "/data" gives the path "/data/zkliveface.lic".
        if (mLicenseFolder != null && !mLicenseFolder.endsWith(File.separator)) {
            mLicenseFolder = mLicenseFolder + File.separator;
        }
        String licence_file = mLicenseFolder + LICENSE_FILE_NAME;
        Log.v(TAG, "Licence file:" + licence_file);

        // Handle 0 makes this a global setting; it must come before checkFaceAlgorithm because the
        // native init reads the license.
        ZKLiveFaceService.setParameter(0, LIVE_FACE_SET_GLOBAL_LICENSE_FILENAME, licence_file.getBytes(), licence_file.length());

        checkFaceAlgorithm(context);
    }

    /**
     * Read the license file from the license folder, pass its binary data to the SDK, then check the algorithm.
     */
    private void initFaceAlgorithm2(final Context context) {
        if (mLicenseFolder != null && !mLicenseFolder.endsWith(File.separator)) {
            mLicenseFolder = mLicenseFolder + File.separator;
        }
        // Reads the whole license file into memory and passes its bytes to the native layer, not
        // its path.
        String file = mLicenseFolder + LICENSE_FILE_NAME;
        DataInputStream bis = null;
        ByteArrayOutputStream byteOut = null;
        try {
            bis = new DataInputStream(new BufferedInputStream(new FileInputStream(file)));
            byte[] buf = new byte[8192];
            byteOut = new ByteArrayOutputStream();
            int len = 0;
            int readed = 0;
            // Reads in 8 KB chunks until read returns no more bytes; len counts the bytes
            // collected, so a 20000-byte file gives reads of 8192, 8192 and 3616.
            while ((readed = bis.read(buf, 0, buf.length)) > 0) {
                len += readed;
                byteOut.write(buf, 0, readed);
            }
            // An empty file sends nothing, and the following check then runs without license data.
            if (len > 0) {
                byte[] buffer = byteOut.toByteArray();
                int ret = ZKLiveFaceService.setParameter(0, LIVE_FACE_SET_GLOBAL_LICENSE_DATA, buffer,
                        len);
                Log.i(TAG, "set parameter:" + ret);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (byteOut != null) {
                try {
                    byteOut.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (bis != null) {
                try {
                    bis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // Runs even when the file could not be read, so a missing license still ends in the
        // failure log and the alert dialog.
        checkFaceAlgorithm(context);
    }

    /**
     * Update and import license key into the license folder, backing up any existing license file.
     *
     * @param buffer The binary data of the license.
     * @param offset The offset of input data
     * @param len    The length of data want to write.
     * @return Return true on success, or false if failed.
     */
    public boolean importLicenseKey(Context context, byte[] buffer, int offset, int len) {
        boolean ret = false;
        // Accepts 1 to 524288 bytes (512 KiB); any other length returns false without touching the
        // engine or the files.
        if (len > 0 && len <= 1024 * 512) {
            // Terminates the running engine before its license is replaced; the 200 ms pause that
            // follows gives the terminate call time to settle before the new start.
            destroy();
            try {
                Thread.sleep(200);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (mLicenseFolder != null && !mLicenseFolder.endsWith(File.separator)) {
                mLicenseFolder = mLicenseFolder + File.separator;
            }
            String licenceFile = mLicenseFolder + LICENSE_FILE_NAME;
            File license = new File(licenceFile);
            // An existing license is renamed to a backup whose name holds the current time in
            // milliseconds, so older backups are not overwritten.
            if (license.exists()) {
                license.renameTo(new File(String.format(mLicenseFolder + BACKUP_LICENSE_FILE_NAME,
                        String.valueOf(System.currentTimeMillis()))));
            }
            DataOutputStream out = null;
            try {
                // Writes only the range buffer[offset, offset + len); a write failure is logged
                // and the method still goes on to start the engine.
                out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(licenceFile)));
                out.write(buffer, offset, len);
                out.flush();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (out != null) {
                    try {
                        out.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            ZKLiveFaceService.setParameter(0, LIVE_FACE_SET_GLOBAL_LICENSE_DATA, buffer, len);
            // The result comes from starting a fresh engine, so true means the new license was
            // accepted.
            ret = checkFaceAlgorithm(context);
        }
        return ret;
    }

    /**
     * Get Engine version.
     *
     * @return The version of engine.
     */
    public String version() {
        int[] size = new int[1];
        byte[] version = new byte[128];
        // In/out size: the capacity goes in, and the version string length comes back in size[0].
        size[0] = version.length;
        int retcode = ZKLiveFaceService.version(version, size);
        // Returns null when the call fails or reports an empty version.
        if (retcode == 0 && size[0] > 0) {
            try {
                return new String(version, 0, size[0], "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Get hardware ID.
     *
     * @return Hardware ID.
     */
    public String getHardwareId() {
        String hwid = "";
        int[] sz = {128};
        byte[] hwIds = new byte[128];
        int ret = ZKLiveFaceService.getHardwareId(hwIds, sz);
        if (0 == ret) {
            // Decoded with the platform default charset; an empty string is returned when the
            // native call fails.
            hwid = new String(hwIds, 0, sz[0]);
        }
        return hwid;
    }

    /**
     * Set the threshold of face match.
     *
     * @param threshold The threshold
     * @return Return true on success or false if failed.
     */
    public boolean setIdentifyThreshold(int threshold) {
        boolean ret = false;
        if (!mDestroy.get() && mFaceEngineHandle.get() != 0) {
            // The threshold travels as decimal text, so 75 becomes the two bytes "75" with length
            // 2.
            byte[] buf = String.valueOf(threshold).getBytes();
            int retcode = ZKLiveFaceService.setParameter(mFaceEngineHandle.get(), LIVE_FACE_SET_THRESHOLD_IFCAE_VERIFY, buf, buf.length);
            if (retcode == 0) {
                ret = true;
            }
        }
        return ret;
    }

    /**
     * Set the detect mode of the SDK.
     *
     * @param detectMode The detect mode.
     * @return Return true on success or false if failed.
     */
    public boolean setDetectMode(DetectMode detectMode) {
        boolean ret = false;
        if (!mDestroy.get() && mFaceEngineHandle.get() != 0) {
            byte[] buf = String.valueOf(detectMode.getMode()).getBytes();
            int retcode = ZKLiveFaceService.setParameter(mFaceEngineHandle.get(), LIVE_FACE__SET_DETECT_OPTION, buf, buf.length);
            if (retcode == 0) {
                ret = true;
            }
        }
        return ret;
    }

    /**
     * Set the eye distance value which want to detect.
     *
     * @param eyeDistance The threshold value for detect.
     * @return Return true on success or false if failed.
     */
    public boolean setMinEyeDistance(int eyeDistance) {
        boolean ret = false;
        // Rejects zero and negative distances as well as calls made while the engine is not
        // running.
        if (!mDestroy.get() && mFaceEngineHandle.get() != 0 && eyeDistance > 0) {
            byte[] buf = String.valueOf(eyeDistance).getBytes();
            // Parameter id passed to setParameter for the minimum eye distance.
            int retcode = ZKLiveFaceService.setParameter(mFaceEngineHandle.get(), 1005, buf, buf.length);
            if (retcode == 0) {
                ret = true;
            }
        }
        return ret;
    }

    /**
     * Extract a face template from an NV21 camera image.
     *
     * @param image      camera image
     * @param width      image width
     * @param height     image height
     * @param bounds     receives the four corner points of the face, if given with length 4
     * @param flipMirror whether to mirror the image before extraction
     * @return The face template, or null if failed.
     */
    public byte[] extractTemplateFromNV21Image(byte[] image, int width, int height, Point[] bounds, boolean flipMirror) {
        // Refuses to work while the engine is not running or no image is given.
        if (image == null || mDestroy.get() || mFaceEngineHandle.get() == 0) {
            return null;
        }
        // Three bytes per pixel for the BGR output; a 640x480 image needs 921600 bytes.
        byte[] bgr = new byte[width * height * 3];
        byte[] tmpTemplate = new byte[2048];
        int[] SIZE = new int[1];
        int[] reserved = new int[1];
        int[] faceCnt = new int[1];
        long[] context = new long[1];

        if (mBuffer == null) {
            try {
                mBuffer = new byte[image.length];
            } catch (OutOfMemoryError e) {
                e.printStackTrace();
            }
        }

        if (mBuffer == null) {
            return null;
        }

        mBuffer = new byte[image.length];
        // Mirrors with a rotation of 0, so only the flip changes the frame; otherwise the frame is
        // copied unchanged, and the caller's array is never modified.
        if (flipMirror) {
            ImageUtils.rotateNV21(image, mBuffer, width, height, 0, true);
        } else {
            System.arraycopy(image, 0, mBuffer, 0, mBuffer.length);
        }

        ImageUtils.YUV420sp2BGR(mBuffer, bgr, width, height);
        if (bgr == null) {
            return null;
        }
        // The face count must be positive before a face context can be asked for.
        int errCode = ZKLiveFaceService.detectFaces(mFaceEngineHandle.get(), bgr, width, height, faceCnt);
        if (errCode != 0) {
            return null;
        }

        if (faceCnt[0] <= 0) {
            return null;
        }

        // Uses face index 0, so when several faces are detected the template comes only from the
        // first one the engine reports.
        errCode = ZKLiveFaceService.getFaceContext(mFaceEngineHandle.get(), 0, context);
        if (errCode != 0) {
            return null;
        }

        if (context[0] == 0) {
            return null;
        }

        // Each element of bounds must be a non-null Point; the eight ints are x,y pairs, so corner
        // i reads points[2i] and points[2i + 1], for example corner 2 from points[4] and
        // points[5].
        if (bounds != null && bounds.length == 4) {
            int[] points = new int[8];
            if (ZKLiveFaceService.getFaceRect(context[0], points, points.length) == 0) {
                for (int i = 0; i < 4; i++) {
                    bounds[i].set(points[i << 1], points[(i << 1) + 1]);
                }
            } else {
                // If the rectangle query fails, all four corners are set to (0, 0), so callers
                // never see stale coordinates.
                for (Point p : bounds) {
                    p.set(0, 0);
                }
            }
        }
        try {
            // In/out size for the 2048-byte template buffer; the returned array keeps its length
            // of 2048 whatever size the engine writes back.
            SIZE[0] = 2048;
            errCode = ZKLiveFaceService.extractTemplate(context[0], tmpTemplate, SIZE, reserved);
            if (errCode != 0) {
                tmpTemplate = null;
            }
        } finally {
            // The face context is closed in finally, so it is released on every path after
            // getFaceContext succeeds, including an exception.
            ZKLiveFaceService.closeFaceContext(context[0]);
        }
        return tmpTemplate;
    }


    /**
     * Same detect, first-face context and extract sequence as the NV21 method, but the caller
     * supplies BGR pixels and no corner points are filled in.
     */
    public byte[] extractTemplateFromBGRImage(byte[] bgr, int width, int height) {
        if (mDestroy.get() || mFaceEngineHandle.get() == 0 || bgr == null || width <= 0 || height <= 0) {
            return null;
        }
        byte[] tmpTemplate;
        int[] SIZE = new int[1];
        int[] reserved = new int[1];
        int[] faceCnt = new int[1];
        long[] context = new long[1];
        int errCode = ZKLiveFaceService.detectFaces(mFaceEngineHandle.get(), bgr, width, height, faceCnt);
        if (errCode != 0) {
            return null;
        }
        if (faceCnt[0] <= 0) {
            return null;
        }

        errCode = ZKLiveFaceService.getFaceContext(mFaceEngineHandle.get(), 0, context);
        if (errCode != 0) {
            return null;
        }
        if (context[0] == 0) {
            return null;
        }
        try {
            SIZE[0] = 2048;
            tmpTemplate = new byte[2048];
            errCode = ZKLiveFaceService.extractTemplate(context[0], tmpTemplate, SIZE, reserved);
            if (errCode != 0) {
                return null;
            } else {
                Log.d(TAG, "Extract face template from ID Card");
            }
        } finally {
            // Closes the face context even when extraction fails and the method returns null.
            ZKLiveFaceService.closeFaceContext(context[0]);
        }

        return tmpTemplate;
    }

    /**
     * Returns the score the engine writes into score[0]; while the engine is not running it
     * returns 0, which callers cannot tell apart from a real zero score.
     */
    public int verify(byte[] template1, byte[] template2) {
        if (mDestroy.get() || mFaceEngineHandle.get() == 0) {
            return 0;
        }

        int[] score = new int[1];
        ZKLiveFaceService.verify(mFaceEngineHandle.get(), template1, template2, score);
        return score[0];
    }

    public void destroy() {
        // Sets the flag first, so the guards in the other methods fail before the handle is
        // terminated.
        mDestroy.set(true);
        mBuffer = null;
        if (mFaceEngineHandle.get() != 0) {
            int retcode = ZKLiveFaceService.terminate(mFaceEngineHandle.get());
            Log.i(TAG, "terminate:" + retcode);
            // Resetting to 0 lets a later init or importLicenseKey start a new engine, and stops a
            // second destroy from terminating the handle again.
            mFaceEngineHandle.set(0);
        }
    }

}
