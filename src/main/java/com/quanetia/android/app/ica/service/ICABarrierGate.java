/*
 * Drives a gate controller over a serial port with fixed 8-byte frames. openSerialPort must run
 * first: it opens the port and starts a reader thread that fills the shared 8-byte mResponseData,
 * advancing mReadIndex, and counts down mLatch once all 8 bytes have arrived. getGateStatus and
 * openGate reset that shared state, write a frame and wait up to 1 s on the latch, then read the
 * reply. closeSerialPort stops the reader and closes the port.
 */
package com.quanetia.android.app.ica.service;

import android.util.Log;

import com.quanetia.android.app.ica.BuildConfig;
import com.quanetia.android.biometric.device.utils.SerialPort;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Handle serial port communication.
 */
public final class ICABarrierGate {

    private static final String LOG_TAG = "SerialPort";

    private SerialPort mSerialPort = null;
    private ReadThread mReadThread;
    private boolean mIsStop = false;
    private byte[] mResponseData = new byte[8];
    private byte[] mReadBuffer = new byte[512];
    private int mReadIndex = 0;
    private CountDownLatch mLatch;
    
    /**
     * Gate type: Idle
     */
    public static final byte GATE_TYPE_IDLE = 0x00;
    /**
     * Gate type: Left
     */
    public static final byte GATE_TYPE_LEFT = 0x01;
    /**
     * Gate type: Right
     */
    public static final byte GATE_TYPE_RIGHT = 0x02;
    /**
     * Gate type: Left normal open.
     */
    public static final byte GATE_TYPE_LEFT_NORMAL_OPEN = 0x03;
    /**
     * Command: open the gate on the left.
     */
    public static final byte CMD_OPEN_LEFT_GATE = 0x01;

    /**
     * Command: open the gate on the right.
     */
    public static final byte CMD_OPEN_RIGHT_GATE = 0x02;
    
    public static final byte GATE_STATE_READY = 0x00;
    public static final byte GATE_STATE_OPENING = 0x01;
    public static final byte GATE_STATE_OPENED = 0x02;
    public static final byte GATE_STATE_CLOSING = 0x03;
    public static final byte GATE_ERROR = (byte) 0xFF;
    
    public void openSerialPort(File device) {
        try {
            // Opens the given device file with the settings 19200 and 0; if that throws, no reader
            // thread is started and mSerialPort stays as it was.
            mSerialPort = new SerialPort(device, 19200, 0);
            mReadThread = new ReadThread();
            // The flag is cleared before start because a previous closeSerialPort left it true,
            // which would end the new loop at once.
            mIsStop = false;
            mReadThread.start();
        } catch (IOException e) {
            Log.e(LOG_TAG, "Open serial port failed");
        }
    }

    public void closeSerialPort() {
        // The flag is set first so the loop ends on its next check even if the interrupt does not
        // wake a blocked read.
        mIsStop = true;

        try {
            if (mReadThread != null) {
                mReadThread.interrupt();
            }
        } catch (SecurityException e) {
            e.printStackTrace();
        }

        if (mSerialPort != null) {
            try {
                mSerialPort.getInputStream().close();
            } catch (IOException e) {
                e.printStackTrace();
            }

            try {
                mSerialPort.getOutputStream().close();
            } catch (IOException e) {
                e.printStackTrace();
            }

            mSerialPort.close();
            // Nulling the port makes the reader's null check break the loop and makes later
            // commands take their no-port path.
            mSerialPort = null;
        }
    }

    private class ReadThread extends Thread {

        @Override
        public void run() {
            super.run();

            // Runs until closeSerialPort sets the flag, the thread is interrupted, or the port
            // disappears or throws.
            while (!mIsStop && !isInterrupted()) {
                try {
                    if (mSerialPort == null || mSerialPort.getInputStream() == null) {
                        break;
                    }

                    int size = mSerialPort.getInputStream().read(mReadBuffer);
                    if (size > 0) {
                        // The copy is clamped to the space left: with mReadIndex 6 and 5 bytes
                        // read, only 2 are copied and the other 3 are dropped. Once the index
                        // reaches 8, later reads copy nothing.
                        if (mReadIndex + size > mResponseData.length) {
                            size = mResponseData.length - mReadIndex;
                        }
                        System.arraycopy(mReadBuffer, 0, mResponseData, mReadIndex, size);
                        mReadIndex += size;

                        // The latch is released only when a full 8-byte reply is present; a
                        // partial reply leaves the waiting command to time out.
                        if (mLatch != null && mReadIndex >= mResponseData.length) {
                            mLatch.countDown();
                        }
                    }

                    // An interrupt during this sleep throws, and the catch ends the thread.
                    Thread.sleep(10);
                } catch (Exception e) {
                    e.printStackTrace();
                    break;
                }
            }
        }
    }

    /**
     * Get gate state.
     * 
     * @return
     *     2 bytes array taken from the response data.
     */
    public byte[] getGateStatus() {
        if (BuildConfig.DEBUG)
            Log.e(LOG_TAG, "Open gate");
        // Clearing the index and the buffer before sending keeps bytes from an earlier exchange
        // out of this reply.
        mReadIndex = 0;
        Arrays.fill(mResponseData, (byte) 0x00);
        byte[] cmdData = new byte[] { 0x01, 0x00, 0x00, 0x00, 0x00, 0x00, (byte) 0xFF, (byte) 0xFF };
        // The latch exists before the command leaves, so a quick reply counts it down.
        mLatch = new CountDownLatch(1);
        if (mSerialPort != null) {
            try {
                mSerialPort.getOutputStream().write(cmdData);
                // No reply within 1 s is a failed exchange.
                if (!mLatch.await(1000, TimeUnit.MILLISECONDS)) { // timeout: 1s
                    return new byte[] { GATE_ERROR, GATE_ERROR };
                }
            } catch (IOException | InterruptedException e) {
                Log.e(LOG_TAG, "Open gate error:" + e.getMessage());
                e.printStackTrace();
                return new byte[] { GATE_ERROR, GATE_ERROR };
            }
        } else {
            // No open port: no status to tell.
            return new byte[] { GATE_ERROR, GATE_ERROR };
        }

        // Reply bytes 2 and 3 are returned as-is; a reply of 01 00 02 00 00 00 FF FF gives {0x02,
        // 0x00}.
        byte[] ret = new byte[2];
        // Bytes 2 and 3 of the reply carry the status.
        System.arraycopy(mResponseData, 2, ret, 0, ret.length);
        return ret;
    }

    /**
     * Open gate.
     *
     * @param gateAddr
     *            command for gate.
     * @return true if succeeded.
     */
    public boolean openGate(byte gateAddr) {
        if (BuildConfig.DEBUG)
            Log.e(LOG_TAG, "Open gate");
        boolean result = false;
        mReadIndex = 0;
        Arrays.fill(mResponseData, (byte) 0x00);
        // Same frame as the status query, but with the gate address in byte 1.
        byte[] cmdData = new byte[] { 0x01, gateAddr, 0x00, 0x00, 0x00, 0x00, (byte) 0xFF, (byte) 0xFF };
        // The latch exists before the command leaves, so a quick reply counts it down.
        mLatch = new CountDownLatch(1);
        if (mSerialPort != null) {
            try {
                mSerialPort.getOutputStream().write(cmdData);
                // The timeout outcome is not checked here; the comparison below still runs on
                // whatever arrived.
                mLatch.await(1000, TimeUnit.MILLISECONDS); // timeout: 1s
            } catch (IOException | InterruptedException e) {
                Log.e(LOG_TAG, "Open gate error:" + e.getMessage());
                e.printStackTrace();
                return result;
            }
        }

        if (BuildConfig.DEBUG)
            Log.d(LOG_TAG, "Send data: " + Arrays.toString(cmdData));
        if (BuildConfig.DEBUG)
            Log.d(LOG_TAG, "Response data: " + Arrays.toString(mResponseData));
        // Success means the reply echoes the frame byte for byte. With no port the buffer stays
        // zeroed, so byte 0 differs from 0x01 and the result is false.
        result = Arrays.equals(mResponseData, cmdData);
        if (BuildConfig.DEBUG)
            Log.d(LOG_TAG, "Open gate " + gateAddr + (result ? " success" : " failure"));
        return result;
    }
}
