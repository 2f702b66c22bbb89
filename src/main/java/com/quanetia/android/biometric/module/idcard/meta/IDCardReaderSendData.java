package com.quanetia.android.biometric.module.idcard.meta;

/**
 * A command frame of the reader protocol (GA 467):
 * AA AA AA 96 69 | LEN (2, big-endian) = 3 | CMD | PARA | CHK, CHK being the XOR of LEN..PARA.
 */
public class IDCardReaderSendData {
    static final byte[] PREAMBLE = {(byte) 0xAA, (byte) 0xAA, (byte) 0xAA, (byte) 0x96, 0x69};
    private static final int PACKET_LEN = PREAMBLE.length + 2 + 3;

    private byte mCmd;
    private byte mPara;

    public void setCmd(byte cmd) {
        mCmd = cmd;
    }

    public void setPara(byte para) {
        mPara = para;
    }

    public int getPacketLen() {
        return PACKET_LEN;
    }

    public boolean packet(byte[] out) {
        if (out == null || out.length < PACKET_LEN) {
            return false;
        }
        System.arraycopy(PREAMBLE, 0, out, 0, PREAMBLE.length);
        out[5] = 0x00;
        out[6] = 0x03;
        out[7] = mCmd;
        out[8] = mPara;
        out[9] = (byte) (out[5] ^ out[6] ^ mCmd ^ mPara);
        return true;
    }
}
