package cn.pda.serialport;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Stand-in for the vendor's GPIO helper (a native library). It writes the level to the line's
 * sysfs file, /sys/class/gpio/gpio{N}/value, and ignores a board that has none.
 */
public class SerialPort {

    public void setGPIOhigh(int gpio) {
        write(gpio, "1");
    }

    public void setGPIOlow(int gpio) {
        write(gpio, "0");
    }

    private void write(int gpio, String value) {
        try (FileOutputStream out = new FileOutputStream("/sys/class/gpio/gpio" + gpio + "/value")) {
            out.write(value.getBytes());
        } catch (IOException e) {
            // no such line on this board
        }
    }
}
