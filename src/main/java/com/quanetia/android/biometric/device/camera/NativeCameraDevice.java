/*
 * Drives a built-in camera through the older Camera API and turns its NV21 preview frames into
 * CameraEvent dispatches. init picks the camera whose facing matches the params. internalOpen sets
 * preview size, format, frame rate, rotation and focus, allocates the buffers and starts a preview
 * that writes into a single callback buffer. Each onPreviewFrame rotates or mirrors that buffer to
 * match the screen, copies it into the shared event and hands it to every listener; the camera
 * delivers the next frame only after onFrameProcessed queues the buffer again. mCameraLock
 * serializes open and close, while mSemaphore keeps buffer release from overlapping a frame in
 * progress.
 */
package com.quanetia.android.biometric.device.camera;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.WindowManager;

import com.quanetia.android.biometric.device.BiometricEventListener;
import com.quanetia.android.biometric.device.exception.DeviceNotFoundException;
import com.quanetia.android.biometric.device.exception.InvalidDeviceConfigException;
import com.quanetia.android.biometric.device.exception.UnavailableDeviceException;
import com.quanetia.android.biometric.device.utils.ImageUtils;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Semaphore;

/**
 * Camera device
 */
public class NativeCameraDevice extends CameraDevice implements Camera.PreviewCallback {

    private static final String TAG = NativeCameraDevice.class.getSimpleName();

    /**
     * Starting size only; internalOpen replaces it with the preview size it chooses.
     */
    public static final int PREVIEW_IMAGE_WIDTH = 1280;
    public static final int PREVIEW_IMAGE_HEIGHT = 720;

    private Context mContext;

    /**
     * VISIBLE size of camera
     */
    private int mImageWidth  = PREVIEW_IMAGE_WIDTH;

    /**
     * VISIBLE size of camera
     */
    private int mImageHeight = PREVIEW_IMAGE_HEIGHT;

    /**
     * Original size of NV21 image
     */
    private int mImageBufferLen;

    /**
     * Buffer to store the input NV21 image
     */
    private byte[] mNV21Buffer = null;
    /**
     * Buffer to store the rotated NV21 image
     */
    private byte[] mNV21RotatedBuffer = null;

    /**
     * Index of available camera device
     */
    private int mCameraIndex = -1;

    /**
     * Null while closed; set by internalOpen and cleared by internalClose.
     */
    private Camera mCamera;
    /**
     * One event reused for every frame. initBuffer creates it and releaseBuffer drops it, so
     * onPreviewFrame ignores frames while it is null.
     */
    private CameraEvent mCameraEvent;
    /**
     * Facing reported by the opened camera; it picks the portrait rotation and is copied into each
     * event.
     */
    private int mCameraFacing;

    /**
     * Screen rotation degrees
     */
    private int mDisplayRotation;
    /**
     * Screen orientation
     */
    private int mDisplayOrientation;

    /**
     * Whether need to flip mirror the image of the camera
     */
    private boolean mFlipMirror = false;

    /**
     * Whether turn on the auto-focus feature
     */
    private boolean mAutoFocus = false;

    /**
     * Whether the tablet supports rotation
     */
    private boolean mCameraRotationSupported = false;

    /**
     * Held for the whole of each frame's handling and while internalClose releases the buffers, so
     * a frame never works on buffers that are being dropped.
     */
    private Semaphore mSemaphore = new Semaphore(1);
    /**
     * Serializes internalOpen against internalClose so the camera is never being opened and
     * released at the same time.
     */
    private Semaphore mCameraLock = new Semaphore(1);

    public NativeCameraDevice(Context context) {
        super();

        mContext = context;
    }

    public Context getContext() {
        return mContext;
    }

    /**
     * With several cameras, picks the first index whose facing equals the KEY_CAMERA_FACING value.
     * With exactly one camera, index 0 is used regardless of facing. With none, mCameraIndex stays
     * -1 and internalOpen later returns false. The facing, flip, auto-focus and rotation entries
     * must all be present, because each is unboxed and a missing one throws NullPointerException.
     */
    @Override
    public void init(int deviceIndex, Map<String, Object> params) {
        super.init(deviceIndex, params);

        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        int id = 0;
        int numberOfCameras = Camera.getNumberOfCameras();
        if (numberOfCameras != 1) {
            while (id < numberOfCameras) {
                Camera.getCameraInfo(id, cameraInfo);
                if (cameraInfo.facing == (Integer)mParams.get(KEY_CAMERA_FACING)) {
                    mCameraIndex = id;
                    Log.i(TAG, "CameraInfo:" + cameraInfo);
                    break;
                }
                id ++;
            }
        } else {
            mCameraIndex = id;
        }

        mFlipMirror = (Boolean) mParams.get(KEY_CAMERA_FLIP_MIRROR);
        mAutoFocus = (Boolean) mParams.get(KEY_CAMERA_AUTO_FOCUS);
        mCameraRotationSupported = (Boolean) mParams.get(KEY_CAMERA_ROTATION_SUPPORTED);
    }

    @Override
    public void free() {
        super.free();
        releaseBuffer();
    }

    /**
     * Allocates each buffer only when it is null or empty, so buffers persist across calls until
     * releaseBuffer. A newly created event gets its first copy of the NV21 buffer. Returns false
     * only when allocation runs out of memory.
     */
    private boolean initBuffer() {
        boolean res = false;
        try {
            if (null == mNV21RotatedBuffer || 0 == mNV21RotatedBuffer.length) {
                mNV21RotatedBuffer = new byte[mImageBufferLen];
            }

            if (null == mNV21Buffer || 0 == mNV21Buffer.length) {
                mNV21Buffer = new byte[mImageBufferLen];
            }

            if(mCameraEvent == null) {
                mCameraEvent = new CameraEvent();
                mCameraEvent.setNv21ImageBuf(mNV21Buffer);
            }
            res = true;
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        }
        return res;
    }

    /**
     * Drops the references so the arrays can be collected; the next initBuffer allocates them
     * again at the current mImageBufferLen.
     */
    private void releaseBuffer() {
        if (null != mNV21RotatedBuffer)
            mNV21RotatedBuffer = null;

        if (null != mNV21Buffer)
            mNV21Buffer = null;

        if(mCameraEvent != null)
            mCameraEvent = null;
    }

    /**
     * Returns false without opening when init found no camera or Camera.open throws, and true once
     * preview has started. Order matters here: buffers are created before addCallbackBuffer, and
     * the callback is registered before startPreview so that frames land in mNV21Buffer.
     */
    @Override
    public boolean internalOpen() throws UnavailableDeviceException, DeviceNotFoundException, InvalidDeviceConfigException {
        boolean res = false;
        // If already open, close it first: before taking the lock, which internalClose takes too
        if(mCamera != null && isOpened()) {
            internalClose();
        }
        // Released only when acquired: an interrupted wait holds no permit.
        boolean acquired = false;
        try {
            mCameraLock.acquire();
            acquired = true;

            // No camera device
            if (mCameraIndex == -1) {
                return false;
            }

            try {
                mCamera = Camera.open(mCameraIndex);
            } catch (RuntimeException e) {
                return false;
            }
            Camera.Parameters parameters = mCamera.getParameters();

            List<Camera.Size> sizes = parameters.getSupportedPreviewSizes();
            for (Camera.Size size : sizes) {
                Log.i(TAG,  "Supported preview size:" + size.width + "," + size.height);
            }

            WindowManager windowManager =
                    (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
            Display display = windowManager.getDefaultDisplay();
            // Maps the Surface.ROTATION_* constant to degrees, for example ROTATION_90 to 90.
            // These degrees feed isLandscape, the frame rotation and both rotation calculations.
            int screenRotation = mDisplayRotation = DISPLAY_ORIENTATIONS.get(display.getRotation());
            mDisplayOrientation = mContext.getResources().getConfiguration().orientation;

            Log.i(TAG, "Screen display rotation:" + screenRotation);
            Log.i(TAG, "Screen display orientation:" + mDisplayOrientation);

            DisplayMetrics metrics = mContext.getResources().getDisplayMetrics();
            int screenWidth;
            int screenHeight;
            // Orders the display size the way camera sizes are ordered, with the long side as
            // width. In portrait the metrics are swapped, so 1080x1920 becomes 1920x1080.
            if (isLandscape(screenRotation)) {
                screenWidth = metrics.widthPixels;
                screenHeight = metrics.heightPixels;
            } else {
                screenWidth = metrics.heightPixels;
                screenHeight = metrics.widthPixels;
            }
            Log.i(TAG, "Display size:" + screenWidth + "," + screenHeight);

            Camera.Size previewSize = chooseOptimalSize(
                    parameters.getSupportedPreviewSizes(),
                    screenWidth, screenHeight);
            mImageWidth = previewSize.width;
            mImageHeight = previewSize.height;
            parameters.setPreviewSize(mImageWidth, mImageHeight);
            Camera.Size p = parameters.getPreviewSize();
            Log.i(TAG, "Preview size:" + p.width + "," + p.height);

            // NV21 holds a full-size Y plane plus interleaved VU at a quarter size each, so
            // 1280x720 needs 1280*720*3/2 = 1382400 bytes.
            mImageBufferLen = mImageWidth * mImageHeight * 3 / 2;
            if (mImageBufferLen <= 0) {
                Log.e(TAG, "Invalid image width(" + mImageWidth + ") or image height(" + mImageHeight +")");
            }

            parameters.setPreviewFormat(ImageFormat.NV21);

            // Sets the largest reported frame rate, for example 30 from [15, 24, 30]. If the list
            // is null or empty, the camera's default rate stays.
            List<Integer> fpsList = parameters.getSupportedPreviewFrameRates();
            int maxFps = -1;
            if (fpsList != null && !fpsList.isEmpty()) {
                for (int fps : fpsList) {
                    if (maxFps <= fps) {
                        maxFps = fps;
                    }
                }
                parameters.setPreviewFrameRate(maxFps);
            }

            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(mCameraIndex, info);
            mCameraFacing = info.facing;
            Log.i(TAG, "Camera facing:" + mCameraFacing);
            // Rotation for still pictures, which is separate from the preview display orientation
            // set after setParameters.
            parameters.setRotation(calcCameraRotation(info, screenRotation));

            // AutoFocus
            List<String> focusModes = parameters.getSupportedFocusModes();
            if (mAutoFocus && focusModes != null &&
                    focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
            }
            parameters.setAutoWhiteBalanceLock(true);
            parameters.setSceneMode(Camera.Parameters.SCENE_MODE_AUTO);
            mCamera.setParameters(parameters);

            mCamera.setDisplayOrientation(calcDisplayOrientation(info, screenRotation));

            // Initialize the buffer first
            initBuffer();

            SurfaceHolder surfaceHolder;
            // A surface holder wins when both keys are present. A failed attachment is only
            // logged, and opening continues.
            if(mParams.containsKey(KEY_SURFACE_HOLDER)) {
                surfaceHolder = (SurfaceHolder) mParams.get(KEY_SURFACE_HOLDER);
                try {
                    mCamera.setPreviewDisplay(surfaceHolder);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else if(mParams.containsKey(KEY_SURFACE_TEXTURE)) {
                SurfaceTexture surfaceTexture = (SurfaceTexture) mParams.get(KEY_SURFACE_TEXTURE);
                try {
                    mCamera.setPreviewTexture(surfaceTexture);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            // Frames are written into mNV21Buffer, the only buffer queued. Once it is filled, the
            // camera delivers no further frames until onFrameProcessed queues it again.
            mCamera.addCallbackBuffer(mNV21Buffer);
            mCamera.setPreviewCallbackWithBuffer(this);
            mCamera.startPreview();

            res = true;
        } catch (InterruptedException e) {
            // Nothing was opened.
            res = false;
        } finally {
            if (acquired) {
                mCameraLock.release();
            }
        }
        return res;
    }

    /**
     * Detaches the callback before stopping preview so no frame is handled during teardown, then
     * unlinks both preview targets and releases the camera. Always returns true, even when
     * interrupted while waiting for a lock.
     */
    @Override
    public boolean internalClose() {
        boolean acquired = false;
        try {
            mCameraLock.acquire();
            acquired = true;

            Log.i(TAG, "Close camera for now");

            if (null != mCamera) {
                mCamera.setPreviewCallbackWithBuffer(null);
                mCamera.stopPreview();
                try {
                    mCamera.setPreviewDisplay(null);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                try {
                    mCamera.setPreviewTexture(null);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                mCamera.lock();
                mCamera.release();
                mCamera = null;
            }
            // Under the frame lock too, so no frame in handling loses its buffers.
            mSemaphore.acquire();
            try {
                releaseBuffer();
            } finally {
                mSemaphore.release();
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        } finally {
            if (acquired) {
                mCameraLock.release();
            }
        }
        return true;
    }

    /**
     * Polling interval reported to the base class; this device gets its frames by callback instead
     * of polling.
     */
    @Override
    public long getWaitInterval() {
        return 50;
    }

    /**
     * Frames come through onPreviewFrame, so each run reports success without doing any work.
     */
    @Override
    public int doRun() {
        return 0;
    }

    /**
     * Ignores frames when the device is closed, before the event exists, or when data is null.
     * Pixels are read from mNV21Buffer, the queued callback buffer, rather than from the data
     * argument. Output size follows the rotation: the 0 and 180 degree cases keep width and
     * height, while 90 and 270 swap them, so a 1280x720 frame in portrait is reported as 720x1280.
     */
    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        if(data == null || mCameraEvent == null || !isOpened())
            return;

        try {
            mSemaphore.acquire();

            // With rotation supported, landscape at 270 degrees is turned 180 and mirrored only if
            // flip is set. Landscape at 90 is mirrored only if asked. Portrait is turned 270 for
            // the front camera and 90 for the others.
            if(mCameraRotationSupported) {
                if(isLandscape(mDisplayRotation)) {
                    if(mDisplayRotation == DISPLAY_ORIENTATIONS.get(Surface.ROTATION_270)) {
                        if(mFlipMirror) {
                            ImageUtils.rotateNV21(mNV21Buffer, mNV21RotatedBuffer, mImageWidth, mImageHeight, 180, true);
                            mCameraEvent.setNv21ImageBuf(mNV21RotatedBuffer);
                        } else {
                            ImageUtils.rotateNV21Degree180(mNV21Buffer, mNV21RotatedBuffer, mImageWidth, mImageHeight);
                            mCameraEvent.setNv21ImageBuf(mNV21RotatedBuffer);
                        }
                    } else {
                        if(mFlipMirror) {
                            ImageUtils.rotateNV21(mNV21Buffer, mNV21RotatedBuffer, mImageWidth, mImageHeight, 0, true);
                            mCameraEvent.setNv21ImageBuf(mNV21RotatedBuffer);
                        } else {
                            // No change is needed, so the unrotated buffer is copied straight into
                            // the event.
                            mCameraEvent.setNv21ImageBuf(mNV21Buffer);
                        }
                    }
                    mCameraEvent.setWidth(mImageWidth);
                    mCameraEvent.setHeight(mImageHeight);
                } else {
                    if(mCameraFacing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                        ImageUtils.rotateNV21Degree270(mNV21Buffer, mNV21RotatedBuffer, mImageWidth, mImageHeight);
                        mCameraEvent.setNv21ImageBuf(mNV21RotatedBuffer);
                    } else {
                        ImageUtils.rotateNV21Degree90(mNV21Buffer, mNV21RotatedBuffer, mImageWidth, mImageHeight);
                        mCameraEvent.setNv21ImageBuf(mNV21RotatedBuffer);
                    }
                    mCameraEvent.setWidth(mImageHeight);
                    mCameraEvent.setHeight(mImageWidth);
                }
            } else {
                // Without rotation support, landscape frames are always mirrored at 0 degrees and
                // portrait frames are mirrored and turned 270, whatever the facing or flip
                // setting.
                if(isLandscape(mDisplayRotation)) {
                    ImageUtils.rotateNV21(mNV21Buffer, mNV21RotatedBuffer, mImageWidth, mImageHeight, 0, true);
                    mCameraEvent.setNv21ImageBuf(mNV21RotatedBuffer);
                    mCameraEvent.setWidth(mImageWidth);
                    mCameraEvent.setHeight(mImageHeight);
                } else {
                    ImageUtils.rotateNV21(mNV21Buffer, mNV21RotatedBuffer, mImageWidth, mImageHeight, 270, true);
                    mCameraEvent.setNv21ImageBuf(mNV21RotatedBuffer);
                    mCameraEvent.setWidth(mImageHeight);
                    mCameraEvent.setHeight(mImageWidth);
                }
            }

            mCameraEvent.setFacing(mCameraFacing);

            // Listeners run inside both the frame lock and the list lock, so a slow listener holds
            // up internalClose. Every listener gets the same event object, which the next frame
            // refills.
            if(mListeners != null) {
                synchronized (mListeners) {
                    for(BiometricEventListener l : mListeners) {
                        l.onEventDispatched(mCameraEvent);
                    }
                }
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        } finally {
            mSemaphore.release();
        }
    }

    @Override
    public int getType() {
        return CAMERA_DEVICE_TYPE_NATIVE;
    }

    @Override
    public Camera getCamera() {
        return mCamera;
    }

    /**
     * Queues the single callback buffer again so the camera can deliver the next frame. Listeners
     * must call this after using each event; it does nothing once the camera or buffer is gone.
     */
    @Override
    public void onFrameProcessed() {
        if(mNV21Buffer != null && mCamera != null) {
            mCamera.addCallbackBuffer(mNV21Buffer);
        }
    }

    /**
     * Among sizes whose width/height ratio is within 0.1 of the display's, takes the one whose
     * height is closest to the display height; if none match, takes the closest height overall,
     * and ties keep the earlier size. For a 1920x1080 display, 640x480 (ratio 1.33) is skipped,
     * and 1920x1080 beats 1280x720 with a height gap of 0 against 360. Returns null when choices
     * is null.
     */
    private static Camera.Size chooseOptimalSize(List<Camera.Size> choices, int displayWidth, int displayHeight) {
        Camera.Size result = null;
        if (choices != null) {
            double tempH;
            double ref = Double.MAX_VALUE;
            double ratioRef = (double) displayWidth / (double) displayHeight;

            // Prefer sizes with a matching aspect ratio and the closest height
            for (Camera.Size size : choices) {
                double ratio = (double) size.width / (double) size.height;
                double ratioDiff = Math.abs(ratio - ratioRef);
                if (ratioDiff > 0.1) {
                    continue;
                }
                tempH = Math.abs(size.height - displayHeight);
                if (tempH < ref) {
                    ref = tempH;
                    result = size;
                }
            }

            if (null != result) {
                return result;
            }

            // Otherwise take the size with the closest height
            ref =Double.MAX_VALUE;
            for (Camera.Size size : choices) {
                tempH = Math.abs(size.height - displayHeight);
                if (tempH < ref) {
                    ref = tempH;
                    result = size;
                }
            }
        }

        return result;
    }

    /**
     * With rotation support, a rotation of 90 or 270 degrees counts as landscape. Otherwise the
     * argument is ignored and the configuration orientation read in internalOpen decides.
     */
    private boolean isLandscape(int screenRotation) {
        if(mCameraRotationSupported) {
            return screenRotation == 90 || screenRotation == 270;
        } else {
            return mDisplayOrientation == Configuration.ORIENTATION_LANDSCAPE;
        }
    }

    /**
     * Degrees to turn the preview so it shows upright, mirrored for the front camera. A front
     * sensor at 270 with the screen at 0 gives (360 - 270) % 360 = 90. A back sensor at 90 with
     * the screen at 90 gives (90 - 90 + 360) % 360 = 0.
     */
    private int calcDisplayOrientation(Camera.CameraInfo cameraInfo, int screenRotation) {
        return (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) ? (360 - (cameraInfo.orientation + screenRotation) % 360) % 360 : ((cameraInfo.orientation - screenRotation + 360) % 360);
    }

    /**
     * Rounds the screen rotation to the nearest multiple of 90, so 135 becomes 180. It then
     * subtracts this from the sensor orientation for the front camera and adds it for the back
     * camera. A back sensor at 90 with the screen at 90 gives (90 + 90) % 360 = 180.
     */
    private int calcCameraRotation(Camera.CameraInfo cameraInfo, int screenRotation) {
        int degree = (screenRotation + 45) / 90 * 90;
        return (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) ? (cameraInfo.orientation - degree + 360) % 360 : (cameraInfo.orientation + degree) % 360;
    }
}
