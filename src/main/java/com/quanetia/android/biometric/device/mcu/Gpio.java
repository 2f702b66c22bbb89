/*
 * Writes a value string to a file path, such as a sysfs GPIO line, logging a failed write as a
 * warning instead of throwing and closing the stream in finally whenever it was opened.
 */
package com.quanetia.android.biometric.device.mcu;

import android.util.Log;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * GPIO lines the board exposes as sysfs files.
 */
public class Gpio {
    private static final String TAG = Gpio.class.getSimpleName();

    public static void doWriteFile_led(String path, String value) {
        FileOutputStream out = null;
        try {
            // FileOutputStream truncates the file; the value's bytes use the platform default
            // charset.
            out = new FileOutputStream(path);
            out.write(value.getBytes());
        } catch (IOException e) {
            Log.w(TAG, "write " + path + " failed: " + e.getMessage());
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
