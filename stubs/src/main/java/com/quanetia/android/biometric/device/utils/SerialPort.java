package com.quanetia.android.biometric.device.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stand-in for the native serial port (the android-serialport-api class the vendor ships as a
 * JNI library). It opens the device file as plain streams; baud rate and flags are not set.
 */
public class SerialPort {
    private final FileInputStream mInputStream;
    private final FileOutputStream mOutputStream;

    public SerialPort(File device, int baudrate, int flags) throws SecurityException, IOException {
        mInputStream = new FileInputStream(device);
        mOutputStream = new FileOutputStream(device);
    }

    public InputStream getInputStream() {
        return mInputStream;
    }

    public OutputStream getOutputStream() {
        return mOutputStream;
    }

    public void close() {
        try {
            mInputStream.close();
            mOutputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
