/*
 * Acts as a USB fingerprint sensor: receive reads a command byte, an int length and that many data
 * bytes; 0x02 stores the data as the template and 0x03 checks whether it holds the finger read
 * from the finger file; send hands out each 4-byte reply once.
 */
package com.quanetia.android.host;

import java.io.File;
import java.nio.ByteBuffer;

/**
 * Host stand-in: the match-on-module fingerprint sensor on USB, speaking the protocol of the
 * FingerprintSensor stand-in. The finger on the sensor is the template in the finger file; no
 * file, no finger. It matches when the template the app uploaded holds that template.
 */
public class FingerprintPeer implements UsbPeer {
    public static final int VENDOR_ID = 0x1B55;
    public static final int PRODUCT_ID = 0x0121;
    private static final int MATCH = 1;
    private static final int NO_MATCH = -99;
    private static final int NO_FINGER = -106;

    private final File mFingerFile;
    private byte[] mFeature;
    private Integer mReply;

    public FingerprintPeer(File fingerFile) {
        mFingerFile = fingerFile;
    }

    @Override
    public synchronized void receive(byte[] frame) {
        ByteBuffer in = ByteBuffer.wrap(frame);
        byte cmd = in.get();
        byte[] data = new byte[in.getInt()];
        in.get(data);
        if (cmd == 0x02) {
            mFeature = data;
            mReply = MATCH;
        } else if (cmd == 0x03) {
            mReply = verify();
        } else {
            mReply = MATCH;
        }
    }

    private int verify() {
        if (!mFingerFile.isFile()) {
            return NO_FINGER;
        }
        byte[] finger = IdCardReaderPeer.read(mFingerFile.getPath());
        return mFeature != null && contains(mFeature, finger) ? MATCH : NO_MATCH;
    }

    private static boolean contains(byte[] feature, byte[] finger) {
        outer:
        for (int i = 0; finger.length > 0 && i + finger.length <= feature.length; i++) {
            for (int j = 0; j < finger.length; j++) {
                if (feature[i + j] != finger[j]) {
                    continue outer;
                }
            }
            return true;
        }
        return false;
    }

    @Override
    public synchronized int send(byte[] buffer, int offset, int length) {
        if (mReply == null || length < 4) {
            return 0;
        }
        ByteBuffer.wrap(buffer, offset, 4).putInt(mReply);
        mReply = null;
        return 4;
    }

    @Override
    public int control(int requestType, int request, int value, int index, byte[] buffer, int length) {
        return -1;
    }
}
