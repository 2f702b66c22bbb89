/*
 * Answers reader command frames using the card file. receive checks the five-byte preamble and a
 * length of at least ten, reads the card file again, and builds one reply frame from the command
 * byte at offset 7 and its parameter at offset 8. send hands that reply out once, cut to the
 * caller's length, and then clears it. Each reply has a big-endian length, the status byte at
 * offset 9 and an XOR checksum of every byte from the length onward. Command 0x30 packs 256 bytes
 * of space-padded UTF-16LE text, a 1024-byte photo and, with parameter 0x10, the fingerprint file.
 */
package com.quanetia.android.host;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Properties;

/**
 * Host stand-in: a USB ID card reader (SAM module, GA 467 frames) with the card that a card file
 * describes on it; no file, no card. The file is read at every command, so a run puts a card on
 * the reader and takes it off by writing and deleting the file. Its keys (UTF-8 properties):
 * type (resident or prp), name, othername, sex (1 male, 2 female), nation (code; country code
 * for prp), birth and validfrom/validto (yyyyMMdd), address, id, authority, version, photo (a
 * file whose first 1024 bytes are the WLT photo; else the photo derives from the id) and
 * fingerprint (a file with the card's fingerprint templates; else none).
 */
public class IdCardReaderPeer implements UsbPeer {
    public static final int VENDOR_ID = 0x0400;
    public static final int PRODUCT_ID = 0xC35A;
    private static final byte[] PREAMBLE = {(byte) 0xAA, (byte) 0xAA, (byte) 0xAA, (byte) 0x96, 0x69};
    private static final byte SW_OK = (byte) 0x90;
    private static final byte SW_FOUND = (byte) 0x9F;
    private static final byte SW_NO_CARD = (byte) 0x80;
    private static final byte SW_BAD_COMMAND = 0x21;
    private static final Charset UCS2LE = Charset.forName("UTF-16LE");

    private final File mCardFile;
    private byte[] mReply;

    public IdCardReaderPeer(File cardFile) {
        mCardFile = cardFile;
    }

    @Override
    public synchronized void receive(byte[] frame) {
        if (frame.length < 10 || !Arrays.equals(Arrays.copyOf(frame, 5), PREAMBLE)) {
            return;
        }
        int cmd = frame[7] & 0xFF;
        int para = frame[8] & 0xFF;
        Properties card = readCard();
        if (cmd == 0x10 || cmd == 0x11) {
            mReply = reply(SW_OK, new byte[0]);
        } else if (cmd == 0x12) {
            mReply = reply(SW_OK, new byte[]{0x05, 0x00, 0x01, 0x00, 0x14, 0x06, 0x34, 0x01, 0x15, 0x00, 0x00, 0x00, 0x2A, 0x00, 0x00, 0x00});
        } else if (cmd == 0x20) {
            mReply = reply(card == null ? SW_NO_CARD : para == 0x01 ? SW_FOUND : SW_OK, new byte[0]);
        } else if (cmd == 0x30 && card != null) {
            mReply = reply(SW_OK, cardData(card, para == 0x10));
        } else {
            mReply = reply(SW_BAD_COMMAND, new byte[0]);
        }
    }

    @Override
    public synchronized int send(byte[] buffer, int offset, int length) {
        if (mReply == null) {
            return 0;
        }
        int count = Math.min(length, mReply.length);
        System.arraycopy(mReply, 0, buffer, offset, count);
        mReply = null;
        return count;
    }

    @Override
    public int control(int requestType, int request, int value, int index, byte[] buffer, int length) {
        return -1;
    }

    private Properties readCard() {
        if (!mCardFile.isFile()) {
            return null;
        }
        Properties card = new Properties();
        try (InputStreamReader in = new InputStreamReader(new FileInputStream(mCardFile), "UTF-8")) {
            card.load(in);
        } catch (IOException e) {
            return null;
        }
        return card;
    }

    /**
     * AA AA AA 96 69 | LEN | 00 00 SW3 | DATA | CHK
     */
    static byte[] reply(byte sw3, byte[] data) {
        int len = 3 + data.length + 1;
        byte[] frame = new byte[7 + len];
        System.arraycopy(PREAMBLE, 0, frame, 0, 5);
        frame[5] = (byte) (len >> 8);
        frame[6] = (byte) len;
        frame[9] = sw3;
        System.arraycopy(data, 0, frame, 10, data.length);
        byte chk = 0;
        for (int i = 5; i < frame.length - 1; i++) {
            chk ^= frame[i];
        }
        frame[frame.length - 1] = chk;
        return frame;
    }

    private static byte[] cardData(Properties card, boolean withFingerprint) {
        ByteArrayOutputStream text = new ByteArrayOutputStream();
        if ("prp".equals(card.getProperty("type"))) {
            field(text, card.getProperty("othername"), 120);
            field(text, card.getProperty("sex"), 2);
            field(text, card.getProperty("id"), 30);
            field(text, card.getProperty("nation"), 6);
            field(text, card.getProperty("name"), 30);
            field(text, card.getProperty("validfrom"), 16);
            field(text, card.getProperty("validto"), 16);
            field(text, card.getProperty("birth"), 16);
            field(text, card.getProperty("version"), 4);
            field(text, card.getProperty("authority"), 8);
            field(text, "I", 2);
            field(text, "", 6);
        } else {
            field(text, card.getProperty("name"), 30);
            field(text, card.getProperty("sex"), 2);
            field(text, card.getProperty("nation"), 4);
            field(text, card.getProperty("birth"), 16);
            field(text, card.getProperty("address"), 70);
            field(text, card.getProperty("id"), 36);
            field(text, card.getProperty("authority"), 30);
            field(text, card.getProperty("validfrom"), 16);
            field(text, card.getProperty("validto"), 16);
            field(text, "", 36);
        }
        byte[] photo = Arrays.copyOf(fileOrDigest(card.getProperty("photo"), card.getProperty("id")), 1024);
        byte[] fingerprint = card.getProperty("fingerprint") == null ? new byte[0] : read(card.getProperty("fingerprint"));
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        u16(data, 256);
        u16(data, photo.length);
        if (withFingerprint) {
            u16(data, fingerprint.length);
        }
        data.write(text.toByteArray(), 0, 256);
        data.write(photo, 0, photo.length);
        if (withFingerprint) {
            data.write(fingerprint, 0, fingerprint.length);
        }
        return data.toByteArray();
    }

    private static void field(ByteArrayOutputStream out, String value, int size) {
        byte[] bytes = Arrays.copyOf((value == null ? "" : value).getBytes(UCS2LE), size);
        for (int i = (value == null ? 0 : value.length() * 2); i < size; i += 2) {
            bytes[i] = ' ';
        }
        out.write(bytes, 0, size);
    }

    private static void u16(ByteArrayOutputStream out, int value) {
        out.write(value >> 8);
        out.write(value);
    }

    private static byte[] fileOrDigest(String path, String seed) {
        if (path != null) {
            return read(path);
        }
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(String.valueOf(seed).getBytes("UTF-8"));
            byte[] photo = new byte[1024];
            for (int i = 0; i < photo.length; i++) {
                photo[i] = digest[i % digest.length];
            }
            return photo;
        } catch (NoSuchAlgorithmException | IOException e) {
            throw new IllegalStateException(e);
        }
    }

    static byte[] read(String path) {
        try {
            return Files.readAllBytes(new File(path).toPath());
        } catch (IOException e) {
            throw new IllegalStateException("cannot read " + path, e);
        }
    }
}
