/*
 * Decodes a reader's card reply into display strings, the photo bytes and optional fingerprint
 * bytes. The private unPacket reads the header lengths through Block, cuts the fixed-offset
 * UCS-2LE text fields with text, and turns codes into words with date, sexName and nationName. The
 * two public entry points differ only in whether the header carries a third length for the
 * fingerprint. Block, u16, text, date and sexName are also used by IDPRPCardInfo.
 */
package com.quanetia.android.biometric.module.idcard.meta;

import java.nio.charset.Charset;
import java.util.Arrays;

/**
 * A resident ID card as the reader returns it: text (256 bytes UCS-2LE: name 30, sex 2,
 * nation 4, birth 16, address 70, id 36, authority 30, valid from 16, valid to 16), the
 * WLT-compressed photo and, with the fingerprint read, the fingerprint templates.
 */
public class IDCardInfo {
    /**
     * Two bytes per character, so a 30-byte field holds up to 15 characters.
     */
    static final Charset UCS2LE = Charset.forName("UTF-16LE");
    /**
     * The text block is taken as 256 bytes whatever length the header declares; the photo is read
     * from just after it.
     */
    static final int TEXT_LEN = 256;

    /**
     * Entry n-1 names nation code n, so codes 1 to 56 map into the table.
     */
    private static final String[] NATIONS = {"汉", "蒙古", "回", "藏", "维吾尔", "苗", "彝", "壮", "布依", "朝鲜",
            "满", "侗", "瑶", "白", "土家", "哈尼", "哈萨克", "傣", "黎", "傈僳", "佤", "畲", "高山", "拉祜", "水",
            "东乡", "纳西", "景颇", "柯尔克孜", "土", "达斡尔", "仫佬", "羌", "布朗", "撒拉", "毛南", "仡佬", "锡伯",
            "阿昌", "普米", "塔吉克", "怒", "乌孜别克", "俄罗斯", "鄂温克", "德昂", "保安", "裕固", "京", "塔塔尔",
            "独龙", "鄂伦春", "赫哲", "门巴", "珞巴", "基诺"};

    private String name;
    private String sex;
    private String nation;
    private String birth;
    private String address;
    private String id;
    private String depart;
    private String validityTime;
    private byte[] photo;
    private int photolength;
    private byte[] fpdata;
    private int fplength;

    /**
     * Data of command 0x30/0x01: text length (2), photo length (2), text, photo.
     */
    public void unPacket(byte[] data, int len) {
        unPacket(data, len, false);
    }

    /**
     * Data of command 0x30/0x10: text length (2), photo length (2), fingerprint length (2), text,
     * photo, fingerprint.
     */
    public void unPacketExt(byte[] data, int len) {
        unPacket(data, len, true);
    }

    private void unPacket(byte[] data, int len, boolean withFingerprint) {
        Block block = new Block(data, len, withFingerprint);
        name = text(data, block.text, 30);
        sex = sexName(text(data, block.text + 30, 2));
        // The code is parsed as a number, so "01" and "1" both give the first entry.
        String nationCode = text(data, block.text + 32, 4);
        nation = nationName(nationCode);
        birth = date(text(data, block.text + 36, 16), "-");
        address = text(data, block.text + 52, 70);
        id = text(data, block.text + 122, 36);
        depart = text(data, block.text + 158, 30);
        // Both dates keep dots: 20200101 and 20300101 give 2020.01.01-2030.01.01.
        validityTime = date(text(data, block.text + 188, 16), ".") + "-" + date(text(data, block.text + 204, 16), ".");
        // The stored lengths are Block's clamped values, so they match the copied arrays.
        photo = block.photo();
        photolength = block.photoLen;
        // Null, not an empty array, when there is no fingerprint data, which is every 0x30/0x01
        // reply.
        fpdata = block.fingerprint();
        fplength = block.fpLen;
    }

    /**
     * Where the parts of a card's data lie.
     */
    static class Block {
        final byte[] data;
        final int text;
        final int photoLen;
        final int fpLen;

        Block(byte[] data, int len, boolean withFingerprint) {
            this.data = data;
            // The header holds two or three big-endian lengths, so text starts at byte 4 or 6.
            int head = withFingerprint ? 6 : 4;
            int textLen = u16(data, 0);
            int photo = u16(data, 2);
            int fp = withFingerprint ? u16(data, 4) : 0;
            this.text = head;
            // The declared photo length is cut to what the buffer holds after header and declared
            // text, never below zero: len 1024, head 4, text 256 and a declared 1024 give 764.
            this.photoLen = Math.max(0, Math.min(photo, len - head - textLen));
            // The fingerprint gets what is left after the photo: len 2000, head 6, text 256, photo
            // 1024 leaves at most 714.
            this.fpLen = Math.max(0, Math.min(fp, len - head - textLen - photoLen));
        }

        byte[] photo() {
            // copyOfRange fills with zero bytes if the range runs past the end of data.
            return Arrays.copyOfRange(data, text + TEXT_LEN, text + TEXT_LEN + photoLen);
        }

        byte[] fingerprint() {
            return fpLen == 0 ? null : Arrays.copyOfRange(data, text + TEXT_LEN + photoLen, text + TEXT_LEN + photoLen + fpLen);
        }
    }

    static int u16(byte[] data, int offset) {
        // Big-endian, with & 0xFF stopping sign extension: bytes 0x01 0x00 give 256.
        return ((data[offset] & 0xFF) << 8) | (data[offset + 1] & 0xFF);
    }

    static String text(byte[] data, int offset, int len) {
        // Interior NULs become spaces; leading and trailing padding is removed by trim.
        return new String(data, offset, len, UCS2LE).replace('\0', ' ').trim();
    }

    /**
     * "19900101" as "1990-01-01" (or with another separator); other text stays as it is.
     */
    static String date(String yyyyMMdd, String separator) {
        // Only exactly eight digits are reformatted; a blank or any other text passes through.
        if (yyyyMMdd.matches("\\d{8}")) {
            return yyyyMMdd.substring(0, 4) + separator + yyyyMMdd.substring(4, 6) + separator + yyyyMMdd.substring(6);
        }
        return yyyyMMdd;
    }

    static String sexName(String code) {
        // Codes other than 1 and 2, blank included, come back unchanged.
        return "1".equals(code) ? "男" : "2".equals(code) ? "女" : code;
    }

    private static String nationName(String code) {
        try {
            // parseInt rejects a blank or non-digit code, which then falls through to the raw
            // code.
            int n = Integer.parseInt(code);
            if (n >= 1 && n <= NATIONS.length) {
                return NATIONS[n - 1];
            }
            // 97 and 98 lie outside the table and get names of their own.
            if (n == 97) {
                return "其他";
            }
            if (n == 98) {
                return "外国血统中国籍人士";
            }
        } catch (NumberFormatException e) {
            // an unknown code is shown as it is
        }
        return code;
    }

    public String getName() {
        return name;
    }

    public String getSex() {
        return sex;
    }

    public String getNation() {
        return nation;
    }

    public String getBirth() {
        return birth;
    }

    public String getAddress() {
        return address;
    }

    public String getId() {
        return id;
    }

    public String getDepart() {
        return depart;
    }

    public String getValidityTime() {
        return validityTime;
    }

    public byte[] getPhoto() {
        return photo;
    }

    public int getPhotolength() {
        return photolength;
    }

    public byte[] getFpdata() {
        return fpdata;
    }

    public int getFplength() {
        return fplength;
    }
}
