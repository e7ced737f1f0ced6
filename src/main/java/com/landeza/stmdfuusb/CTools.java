package com.landeza.stmdfuusb;

/**
 * Number helpers. Byte arrays hold little-endian values, as USB descriptors, DfuSe files and
 * option bytes do.
 */
public class CTools {

    public static int ByteToUInt(byte b) {
        return b & 0xFF;
    }

    public static int getUWordFromBytes(byte[] data, int offset) {
        return ByteToUInt(data[offset]) | (ByteToUInt(data[offset + 1]) << 8);
    }

    public static int getDWORDFromBytes(byte[] data, int offset) {
        return getUWordFromBytes(data, offset) | (getUWordFromBytes(data, offset + 2) << 16);
    }

    public static void setUWordToBytes(int value, byte[] data, int offset) {
        data[offset] = (byte) value;
        data[offset + 1] = (byte) (value >> 8);
    }

    public static void setDWORDToBytes(byte[] data, int offset, int value) {
        setUWordToBytes(value, data, offset);
        setUWordToBytes(value >> 16, data, offset + 2);
    }

    /**
     * Up to 16 hex digits, without prefix or sign; any other text gives defValue.
     */
    public static long hexStrToInt(String s, long defValue) {
        if (s == null || !s.matches("[0-9A-Fa-f]{1,16}")) {
            return defValue;
        }
        try {
            return Long.parseLong(s, 16);
        } catch (NumberFormatException e) {
            return defValue;
        }
    }

    public static int strToInt(String s, int defValue) {
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            return defValue;
        }
    }

    public static int circleLeftShift(int value, int count) {
        return Integer.rotateLeft(value, count);
    }

    public static long getCurrentUnixTimeStamp() {
        return System.currentTimeMillis() / 1000;
    }
}
