package com.quanetia.android.host;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.view.TextureView;

import com.quanetia.android.app.ica.R;
import com.quanetia.android.app.ica.service.ICABiometricDeviceLoader;
import com.quanetia.android.app.ica.service.ICACoreService;
import com.quanetia.android.biometric.device.camera.CameraDevice;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * Host stand-in: plays the part of the Android system that Robolectric leaves out. It creates
 * the services the app starts or binds, hands their binders to bindService and runs their start
 * commands, delivers BOOT_COMPLETED, plugs in the terminal's USB devices, cameras and a USB disk,
 * and gives the camera preview its surface and its frames.
 */
public final class Host {
    private static final Map<Class<?>, ServiceController<? extends Service>> sServices = new HashMap<>();

    private Host() {
    }

    /**
     * Plugs in the terminal's USB devices: the ID card reader with the card the card file
     * describes, the MCU board with the distance in the distance file, the fingerprint sensor
     * with the finger in the finger file.
     */
    public static Devices attachDevices(File cardFile, File distanceFile, File fingerFile) {
        Devices devices = new Devices();
        devices.reader = new IdCardReaderPeer(cardFile);
        devices.mcu = new McuPeer(distanceFile);
        devices.fingerprint = new FingerprintPeer(fingerFile);
        ShadowHostUsbManager.attach(IdCardReaderPeer.VENDOR_ID, IdCardReaderPeer.PRODUCT_ID, devices.reader);
        ShadowHostUsbManager.attach(McuPeer.VENDOR_ID, McuPeer.PRODUCT_ID, devices.mcu);
        ShadowHostUsbManager.attach(FingerprintPeer.VENDOR_ID, FingerprintPeer.PRODUCT_ID, devices.fingerprint);
        return devices;
    }

    /**
     * Plugs in a USB disk whose files are the folder's.
     */
    public static void attachUsbDisk(File folder) {
        StorageManager storageManager = RuntimeEnvironment.getApplication().getSystemService(StorageManager.class);
        shadowOf(storageManager).addStorageVolume(new StorageVolume("usb", folder, folder, "USB disk", false, true, false,
                false, false, 0, Process.myUserHandle(), null, "USB", Environment.MEDIA_MOUNTED));
    }

    /**
     * The terminal's cameras: a back and a front one.
     */
    public static void addCameras() {
        for (int facing = Camera.CameraInfo.CAMERA_FACING_BACK; facing <= Camera.CameraInfo.CAMERA_FACING_FRONT; facing++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            info.facing = facing;
            ShadowCamera.addCameraInfo(facing, info);
        }
    }

    /**
     * Gives the camera preview of the screen its surface, as the window system does.
     */
    public static void attachCameraSurface(Activity activity) {
        TextureView view = activity.findViewById(R.id.camera_view);
        if (view != null && view.getSurfaceTextureListener() != null) {
            view.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), view.getWidth(), view.getHeight());
        }
    }

    /**
     * Hands the open camera one preview frame made from the picture, scaled to the preview size.
     *
     * @return false when no camera is previewing
     */
    public static boolean feedCameraFrame(File picture) {
        CameraDevice device = ICABiometricDeviceLoader.getLoader().getCameraDevice();
        Camera camera = device == null ? null : device.getCamera();
        if (camera == null || !shadowOf(camera).isPreviewing() || shadowOf(camera).getAddedCallbackBuffers().isEmpty()) {
            return false;
        }
        List<byte[]> buffers = shadowOf(camera).getAddedCallbackBuffers();
        byte[] frame = buffers.get(buffers.size() - 1);
        Camera.Size size = camera.getParameters().getPreviewSize();
        Bitmap bitmap = Bitmap.createScaledBitmap(BitmapFactory.decodeFile(picture.getPath()), size.width, size.height, true);
        toNv21(bitmap, frame);
        shadowOf(camera).invokePreviewCallback(frame);
        return true;
    }

    /**
     * BT.601 RGB to NV21: the Y plane, then V,U pairs of 2x2 blocks.
     */
    public static void toNv21(Bitmap bitmap, byte[] nv21) {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int[] argb = new int[w * h];
        bitmap.getPixels(argb, 0, w, 0, 0, w, h);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int c = argb[y * w + x];
                int r = (c >> 16) & 0xFF;
                int g = (c >> 8) & 0xFF;
                int b = c & 0xFF;
                nv21[y * w + x] = (byte) ((66 * r + 129 * g + 25 * b + 128 >> 8) + 16);
                if ((x & 1) == 0 && (y & 1) == 0) {
                    int uv = w * h + (y / 2) * w + x;
                    nv21[uv] = (byte) ((112 * r - 94 * g - 18 * b + 128 >> 8) + 128);
                    nv21[uv + 1] = (byte) ((-38 * r - 74 * g + 112 * b + 128 >> 8) + 128);
                }
            }
        }
    }

    public static class Devices {
        public IdCardReaderPeer reader;
        public McuPeer mcu;
        public FingerprintPeer fingerprint;
    }

    /**
     * Gives the device's data directory the size and free space of the file system that the
     * host's storage folders lie on, as a device's storage reports them through StatFs.
     */
    private static void attachStorage() {
        File storage = Environment.getExternalStorageDirectory();
        ShadowStatFs.registerStats(Environment.getDataDirectory(), blocks(storage.getTotalSpace()), blocks(storage.getFreeSpace()),
                blocks(storage.getUsableSpace()));
    }

    private static int blocks(long bytes) {
        return (int) Math.min(Integer.MAX_VALUE, bytes / ShadowStatFs.BLOCK_SIZE);
    }

    /**
     * Attaches the device's storage and creates the core service so that binding to it reaches
     * the real service.
     */
    public static ICACoreService startCoreService() {
        attachStorage();
        return (ICACoreService) service(ICACoreService.class);
    }

    /**
     * Delivers BOOT_COMPLETED as at the end of a boot: the app has no task yet, and current
     * platforms list an app only its own tasks, so it sees none.
     *
     * @return the activity the app then started, or null
     */
    public static Intent deliverBootCompleted() {
        Application app = RuntimeEnvironment.getApplication();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(app).getNextStartedActivity();
    }

    /**
     * Runs the start commands of the services the app asked to start.
     */
    public static void deliverStartedServices() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            try {
                Class<?> clazz = Class.forName(intent.getComponent() != null ? intent.getComponent().getClassName()
                        : app.getPackageManager().resolveService(intent, 0).serviceInfo.name);
                ServiceController<? extends Service> controller = controller(clazz);
                controller.withIntent(intent).startCommand(0, 0);
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /**
     * Stops the services the host created, as the system does when the process ends.
     */
    public static void stopServices() {
        List<ServiceController<? extends Service>> controllers = new ArrayList<>(sServices.values());
        sServices.clear();
        for (ServiceController<? extends Service> controller : controllers) {
            controller.destroy();
        }
    }

    private static Service service(Class<?> clazz) {
        return controller(clazz).get();
    }

    @SuppressWarnings("unchecked")
    private static ServiceController<? extends Service> controller(Class<?> clazz) {
        ServiceController<? extends Service> controller = sServices.get(clazz);
        if (controller == null) {
            controller = Robolectric.buildService((Class<? extends Service>) clazz).create();
            sServices.put(clazz, controller);
            Application app = RuntimeEnvironment.getApplication();
            Intent intent = new Intent(app, clazz);
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), controller.get().onBind(intent));
        }
        return controller;
    }
}
