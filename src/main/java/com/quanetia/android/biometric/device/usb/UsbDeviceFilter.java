/*
 * Holds a fixed vendor and product id pair, built through create, and matches a UsbDevice only
 * when both ids are equal.
 */
package com.quanetia.android.biometric.device.usb;

import android.hardware.usb.UsbDevice;

/**
 * Matches USB devices by vendor and product id.
 */
public class UsbDeviceFilter {
    private final int mVendorId;
    private final int mProductId;

    private UsbDeviceFilter(int vendorId, int productId) {
        mVendorId = vendorId;
        mProductId = productId;
    }

    public static UsbDeviceFilter create(int vendorId, int productId) {
        return new UsbDeviceFilter(vendorId, productId);
    }

    public boolean matches(UsbDevice device) {
        return device.getVendorId() == mVendorId && device.getProductId() == mProductId;
    }

    @Override
    public String toString() {
        // %04x pads to four lower-case hex digits: vendor 0x1A and product 0x2B print as
        // 001a:002b.
        return String.format("%04x:%04x", mVendorId, mProductId);
    }
}
