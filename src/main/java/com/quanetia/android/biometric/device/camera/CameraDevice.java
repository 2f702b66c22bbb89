package com.quanetia.android.biometric.device.camera;

import android.hardware.Camera;
import android.util.SparseIntArray;
import android.view.Surface;

import com.quanetia.android.biometric.device.AbstractBiometricRunnableDevice;

/**
 * Base for camera devices; subclasses deliver frames as CameraEvent objects and declare their kind
 * through getType. The KEY_* names are keys into the init parameter map.
 */
public abstract class CameraDevice extends AbstractBiometricRunnableDevice {


    public static final String KEY_CAMERA_FACING         = "camera_facing";
    public static final String KEY_CAMERA_FLIP_MIRROR    = "camera_flip_mirror";
    public static final String KEY_SURFACE_HOLDER        = "surface_holder";
    public static final String KEY_SURFACE_TEXTURE       = "surface_texture";
    /**
     * Whether turn on the auto-focus feature
     */
    public static final String KEY_CAMERA_AUTO_FOCUS     = "camera_auto_focus";

    /**
     * Whether the tablet supports rotation
     */
    public static final String KEY_CAMERA_ROTATION_SUPPORTED = "camera_rotation_supported";

    /**
     * Camera device type: native camera device
     */
    public static final int CAMERA_DEVICE_TYPE_NATIVE = 0;
    /**
     * Camera device type: native camera device based on Android 5.0 Framework
     */
    public static final int CAMERA_DEVICE_TYPE_NATIVE_V21 = 1;

    /**
     * Camera device type: USB camera device
     */
    public static final int CAMERA_DEVICE_TYPE_USB = 2;

    /**
     * Screen display rotation constant to degrees
     */
    public static final SparseIntArray DISPLAY_ORIENTATIONS = new SparseIntArray();

    static {
        DISPLAY_ORIENTATIONS.put(Surface.ROTATION_0, 0);
        DISPLAY_ORIENTATIONS.put(Surface.ROTATION_90, 90);
        DISPLAY_ORIENTATIONS.put(Surface.ROTATION_180, 180);
        DISPLAY_ORIENTATIONS.put(Surface.ROTATION_270, 270);
    }

    /**
     * Returns null unless a subclass exposes an android.hardware.Camera.
     */
    public Camera getCamera() { return null; }

    /**
     * Get the type of the camera device, you must override this method
     * @return type of the camera device
     */
    public abstract int getType();

    /**
     * Notification: frame processed.
     */
    public abstract void onFrameProcessed();
}
