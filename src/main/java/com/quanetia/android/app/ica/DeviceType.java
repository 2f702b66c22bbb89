/*
 * Identifies the running device by matching Build.MODEL, ignoring case, against each constant's
 * model string in declaration order, returning UNKNOWN when none match, and groups the constants
 * into families. Every query re-reads Build.MODEL and rescans the constants.
 */
package com.quanetia.android.app.ica;

import android.os.Build;

public enum DeviceType {
    ID500(0, "ID500"),
    ID500B(1, "rlk6735m_65c_1_l1"),
    ID510(2, "ID510"),
    ID520(3, "ID520"),
    ID800(10, "P2000"),
    ID800B(11, "A1061L2BC"),
    GIKTECH(100, "giktech"),
    RK3288(101, "rk3288"),
    /**
     * Last in the scan, so it is also the fallback; its model is the empty string.
     */
    UNKNOWN(255, "");

    private int id;
    private String model;

    private DeviceType(int id, String model) {
        this.id = id;
        this.model = model;
    }

    public static DeviceType getDeviceType() {
        String model = Build.MODEL;
        for (DeviceType device : DeviceType.values()) {
            if (device.getModel().equalsIgnoreCase(model)) {
                return device;
            }
        }
        return UNKNOWN;
    }

    /**
     * Each family check calls getDeviceType again rather than reusing an earlier result.
     */
    public static boolean isId5xx() {
        DeviceType deviceType = getDeviceType();
        return ID500 == deviceType || ID510 == deviceType || ID500B == deviceType || ID520 == deviceType;
    }

    public static boolean isId8xx() {
        DeviceType deviceType = getDeviceType();
        return ID800 == deviceType || ID800B == deviceType;
    }

    public static boolean isGiktech() {
        DeviceType deviceType = getDeviceType();
        return GIKTECH == deviceType || RK3288 == deviceType;
    }

    public static boolean isUnknown() {
        return UNKNOWN == getDeviceType();
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getModel() {
        return model;
    }

    /**
     * Setters change the shared constant for the whole process; getDeviceType matches against the
     * new model from then on.
     */
    public void setModel(String model) {
        this.model = model;
    }
}
