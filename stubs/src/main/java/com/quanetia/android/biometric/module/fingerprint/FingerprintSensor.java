package com.quanetia.android.biometric.module.fingerprint;

import android.content.Context;

import com.quanetia.android.biometric.core.device.BiometricDevice;
import com.quanetia.android.biometric.core.device.TransportType;
import com.quanetia.android.biometric.core.exception.BiometricTransportException;
import com.quanetia.android.biometric.module.fingerprint.exception.FingerprintSensorException;

import java.nio.ByteBuffer;
import java.util.Map;

/**
 * Stand-in for the vendor's match-on-module fingerprint SDK. The module keeps the template sent
 * to it and compares it with the finger on the sensor. This stand-in speaks a small protocol of
 * its own over the transport: a command byte, a 4-byte big-endian length and the data; the module
 * answers with a 4-byte big-endian result.
 */
public class FingerprintSensor extends BiometricDevice {
    static final byte CMD_CAPTURE_MODE = 0x01;
    static final byte CMD_UPLOAD_FEATURE = 0x02;
    static final byte CMD_VERIFY_RESULT = 0x03;
    private static final int TIMEOUT = 1000;
    /**
     * Answer of a transport that failed.
     */
    private static final int RESULT_IO_ERROR = -1;

    public FingerprintSensor(Context context, TransportType type, Map<String, Object> params) {
        super(context, type, params);
    }

    public void open(int index) throws FingerprintSensorException {
        try {
            transportDevice.init();
            transportDevice.open(index);
        } catch (BiometricTransportException e) {
            throw new FingerprintSensorException("open fingerprint sensor failed: " + e.getMessage());
        }
    }

    public void close(int index) throws FingerprintSensorException {
        try {
            transportDevice.close(index);
        } catch (BiometricTransportException e) {
            throw new FingerprintSensorException("close fingerprint sensor failed: " + e.getMessage());
        }
    }

    public void setFingerprintCaptureMode(int index, int mode) throws FingerprintSensorException {
        if (command(index, CMD_CAPTURE_MODE, new byte[]{(byte) mode}) != 1) {
            throw new FingerprintSensorException("set capture mode failed");
        }
    }

    /**
     * @return 1 when the module took the template
     */
    public int uploadFeature(int index, byte[] feature) {
        return command(index, CMD_UPLOAD_FEATURE, feature);
    }

    /**
     * @return 1 the finger matches, -99 it does not, -106 no finger on the sensor
     */
    public int getVerifyResult(int index) {
        return command(index, CMD_VERIFY_RESULT, new byte[0]);
    }

    private synchronized int command(int index, byte cmd, byte[] data) {
        try {
            byte[] frame = ByteBuffer.allocate(5 + data.length).put(cmd).putInt(data.length).put(data).array();
            transportDevice.write(index, frame, frame.length, TIMEOUT);
            byte[] reply = new byte[4];
            if (transportDevice.read(index, reply, reply.length, TIMEOUT) != reply.length) {
                return RESULT_IO_ERROR;
            }
            return ByteBuffer.wrap(reply).getInt();
        } catch (BiometricTransportException e) {
            return RESULT_IO_ERROR;
        }
    }
}
