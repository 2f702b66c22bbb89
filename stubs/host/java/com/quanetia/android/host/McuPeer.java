package com.quanetia.android.host;

import android.hardware.usb.UsbConstants;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Host stand-in: the MCU board on USB. It keeps the value of each GPIO the app sets (relay 0x03,
 * watchdog 0x08, brightness 0x20, light 0x21) and reports each change on standard output; the
 * distance sensor (GPIO 0x70) reads the number in the distance file, or 0 without one.
 */
public class McuPeer implements UsbPeer {
    public static final int VENDOR_ID = 0x1B55;
    public static final int PRODUCT_ID = 0x0824;
    public static final int GPIO_RELAY = 0x03;
    public static final int GPIO_BRIGHTNESS = 0x20;
    public static final int GPIO_LIGHT = 0x21;
    private static final int GPIO_DISTANCE = 0x70;
    private static final int CMD_INIT = 0xE0;
    private static final int CMD_GPIO = 0xDD;

    private final File mDistanceFile;
    private final Map<Integer, Integer> mGpio = new ConcurrentHashMap<>();

    public McuPeer(File distanceFile) {
        mDistanceFile = distanceFile;
    }

    /**
     * @return the last value the app set on the GPIO, or null
     */
    public Integer gpio(int address) {
        return mGpio.get(address);
    }

    @Override
    public void receive(byte[] data) {
    }

    @Override
    public int send(byte[] buffer, int offset, int length) {
        return 0;
    }

    @Override
    public int control(int requestType, int request, int value, int index, byte[] buffer, int length) {
        if (request == CMD_INIT) {
            return 0;
        }
        if (request != CMD_GPIO) {
            return -1;
        }
        if ((requestType & UsbConstants.USB_DIR_IN) == 0) {
            Integer old = mGpio.put(index, value);
            if (old == null || old != value) {
                System.out.println(String.format("MCU: gpio 0x%02X = %d", index, value));
            }
            return 0;
        }
        if (index != GPIO_DISTANCE || buffer == null) {
            return -1;
        }
        int distance = readDistance();
        buffer[0] = (byte) distance;
        if (length > 1) {
            buffer[1] = (byte) (distance >> 8);
        }
        return length;
    }

    private int readDistance() {
        try {
            return mDistanceFile.isFile() ? Integer.parseInt(new String(Files.readAllBytes(mDistanceFile.toPath()), StandardCharsets.UTF_8).trim()) : 0;
        } catch (Exception e) {
            return 0;
        }
    }
}
