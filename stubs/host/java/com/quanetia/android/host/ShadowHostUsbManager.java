/*
 * Registers each attached device's peer under the device's name, numbered from 002 in attach
 * order; openDevice hands that peer to the shadow of the new connection.
 */
package com.quanetia.android.host;

import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowUsbManager;

import java.util.HashMap;
import java.util.Map;

/**
 * Host stand-in: plugs devices into Robolectric's USB manager and connects each connection the
 * app opens to the device's peer.
 */
@Implements(UsbManager.class)
public class ShadowHostUsbManager extends ShadowUsbManager {
    private static final Map<String, UsbPeer> sPeers = new HashMap<>();

    /**
     * Attaches a device with one interface and a bulk endpoint each way, its permission granted.
     */
    public static UsbDevice attach(int vendorId, int productId, UsbPeer peer) {
        UsbInterface usbInterface = new UsbInterface(0, 0, null, UsbConstants.USB_CLASS_VENDOR_SPEC, 0, 0);
        usbInterface.setEndpoints(new Parcelable[]{
                new UsbEndpoint(UsbConstants.USB_DIR_IN | 1, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0),
                new UsbEndpoint(UsbConstants.USB_DIR_OUT | 2, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0)});
        UsbConfiguration configuration = new UsbConfiguration(1, null, 0, 0);
        configuration.setInterfaces(new Parcelable[]{usbInterface});
        String name = String.format("/dev/bus/usb/001/%03d", sPeers.size() + 2);
        UsbDevice device = new UsbDevice.Builder(name, vendorId, productId, UsbConstants.USB_CLASS_PER_INTERFACE, 0, 0,
                null, null, "1.0", new UsbConfiguration[]{configuration}, null, false, false, false, false, false)
                .build(new IUsbSerialReader.Default());
        sPeers.put(name, peer);
        // The device is added with permission already granted, so the app never has to ask the
        // user as it would on Android.
        UsbManager usbManager = RuntimeEnvironment.getApplication().getSystemService(UsbManager.class);
        ((ShadowHostUsbManager) Shadow.extract(usbManager)).addOrUpdateUsbDevice(device, true);
        return device;
    }

    @Implementation
    @Override
    protected UsbDeviceConnection openDevice(UsbDevice device) {
        UsbDeviceConnection connection = super.openDevice(device);
        ((ShadowHostUsbDeviceConnection) Shadow.extract(connection)).setPeer(sPeers.get(device.getDeviceName()));
        return connection;
    }
}
