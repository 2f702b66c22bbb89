/*
 * Carries one camera frame to listeners: an NV21 pixel array plus its width, height and camera
 * facing, tagged as a camera event with a fixed second argument of 0. Each device reuses one
 * instance for every frame and refills it through the setters.
 */
package com.quanetia.android.biometric.device.camera;

import com.quanetia.android.biometric.device.BiometricDeviceType;
import com.quanetia.android.biometric.device.GenericBiometricEvent;

public class CameraEvent extends GenericBiometricEvent {

    private byte[] nv21ImageBuf;
    private int    width;
    private int    height;
    private int    facing;

    public CameraEvent() {
        super(BiometricDeviceType.CAMERA, 0);
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public byte[] getNv21ImageBuf() {
        return nv21ImageBuf;
    }

    /**
     * The first non-null array sets the size of the owned copy, and later calls copy into that
     * same array. A null argument leaves the current contents unchanged.
     */
    public void setNv21ImageBuf(byte[] nv21ImageBuf) {
        if(nv21ImageBuf != null && this.nv21ImageBuf == null) {
            this.nv21ImageBuf = new byte[nv21ImageBuf.length];
        }

        if(nv21ImageBuf != null) {
            System.arraycopy(nv21ImageBuf, 0, this.nv21ImageBuf, 0, nv21ImageBuf.length);
        }
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getFacing() {
        return facing;
    }

    public void setFacing(int facing) {
        this.facing = facing;
    }
}
