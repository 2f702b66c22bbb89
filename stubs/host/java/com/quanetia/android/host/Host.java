package com.quanetia.android.host;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;

import com.quanetia.android.app.ica.service.ICACoreService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * Host stand-in: plays the part of the Android system that Robolectric leaves out. It creates
 * the services the app starts or binds, hands their binders to bindService and runs their start
 * commands.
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

    public static class Devices {
        public IdCardReaderPeer reader;
        public McuPeer mcu;
        public FingerprintPeer fingerprint;
    }

    /**
     * Creates the core service so that binding to it reaches the real service.
     */
    public static ICACoreService startCoreService() {
        return (ICACoreService) service(ICACoreService.class);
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
        for (ServiceController<? extends Service> controller : sServices.values()) {
            controller.destroy();
        }
        sServices.clear();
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
            shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, clazz),
                    controller.get().onBind(new Intent(app, clazz)));
        }
        return controller;
    }
}
