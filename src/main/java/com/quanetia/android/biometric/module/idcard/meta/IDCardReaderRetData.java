package com.quanetia.android.biometric.module.idcard.meta;

/**
 * A reply frame of the reader protocol (GA 467):
 * AA AA AA 96 69 | LEN (2, big-endian) = 3 + n + 1 | SW1 SW2 SW3 | DATA (n) | CHK,
 * CHK being the XOR of LEN..DATA.
 */
public class IDCardReaderRetData {
    private static final int HEADER_LEN = 7;

    private byte[] mFrame;
    private int mLen;
    private byte mSw3;

    /**
     * @return the length of the whole frame that starts in the buffer
     */
    public int preGetDataLen(byte[] in) {
        return HEADER_LEN + (((in[5] & 0xFF) << 8) | (in[6] & 0xFF));
    }

    public boolean unPacket(byte[] in) {
        if (in == null || in.length < HEADER_LEN + 4) {
            return false;
        }
        for (int i = 0; i < IDCardReaderSendData.PREAMBLE.length; i++) {
            if (in[i] != IDCardReaderSendData.PREAMBLE[i]) {
                return false;
            }
        }
        int len = preGetDataLen(in) - HEADER_LEN;
        if (len < 4 || HEADER_LEN + len > in.length) {
            return false;
        }
        mFrame = in;
        mLen = len;
        mSw3 = in[9];
        return true;
    }

    public byte getSw3() {
        return mSw3;
    }

    public int getDataLen() {
        return mLen - 4;
    }

    public void getData(byte[] out) {
        System.arraycopy(mFrame, HEADER_LEN + 3, out, 0, getDataLen());
    }

    public byte getChecksum() {
        return mFrame[HEADER_LEN + mLen - 1];
    }

    public byte calcCheckSum() {
        byte sum = 0;
        for (int i = 5; i < HEADER_LEN + mLen - 1; i++) {
            sum ^= mFrame[i];
        }
        return sum;
    }
}
