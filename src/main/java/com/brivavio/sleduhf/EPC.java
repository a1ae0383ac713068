/*
 * UhfDevice fills one of these per tag frame. id always has 64 bytes and len says how many are
 * used, so one object can hold any EPC up to that size.
 */
package com.brivavio.sleduhf;

/**
 * One tag as the sled reports it: the EPC bytes, their length, the signal strength, how often it
 * was read and the PC flag.
 */
public class EPC
{
    public int len;
    public int rssi;
    public int count;
    public int isPC;
    public byte[] id = new byte[64];

    /**
     * Upper-case hex of the first len bytes of id.
     */
    public String getId()
    {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < len; i++) {
            // Masking with 0xFF stops a negative byte from printing with sign bits, so byte -1
            // prints as "FF".
            sb.append(String.format("%02X", id[i] & 0xFF));
        }
        return sb.toString();
    }

    /**
     * Hex text (two digits a byte) to bytes; an odd last digit is ignored.
     */
    public static byte[] stringToByteArray(String hex)
    {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            // Throws NumberFormatException for a pair that is not hex, for example "G1".
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }
}
