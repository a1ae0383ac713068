/*
 * Converts between hex text and byte arrays, and renders or strips ASCII control characters. All
 * methods are static, and the only shared state is the fixed name table. hexValue maps single
 * digits for both hex parsers, toHexString delegates to toHexStringSep, and escapeControlChars
 * looks names up in CONTROL_NAMES.
 */
package com.brivavio.sledtool;

import android.util.SparseArray;

public class HexUtils
{
	/**
	 * Returns the digit's index in 0-9A-F; any other character, lowercase letters included, gives
	 * -1.
	 */
	private static byte hexValue (char digit)
	{
		String hexstr = "0123456789ABCDEF";
		return (byte)hexstr.indexOf(digit);
	}
	
	/**
	 * 将16进制字符串转换成字节数组
	 * @param hexstr 16进制字符串，不能为空，可以有空格
	 * @param buffer 接收字节缓冲区
	 * @param bufLen 接收缓冲区长度
	 * @return 实际转换的字节数
	 */
	public static int fillBytesFromHex(String hexstr, byte[] buffer, int bufLen)
	{
		hexstr = hexstr.replace(" ", "");
		
		// Converts the smaller of bufLen and the number of digit pairs. A lone digit is padded, so
		// "A" gives one byte 0x0A, while "ABC" gives one byte 0xAB and drops the trailing C.
		int retLen = bufLen;
		if (retLen > hexstr.length() / 2)
		{
			retLen = hexstr.length() / 2;
			if (hexstr.length() == 1)
			{
				retLen = 1;
				hexstr = "0" + hexstr;
			}
		}
		
		char[] hstr = hexstr.toCharArray();
		int i, pos;
	
		for (i = 0; i < retLen; i++)
		{
			pos = i * 2;
			buffer[i] = (byte)(hexValue(hstr[pos]) << 4 | hexValue(hstr[pos + 1]));
		}
		
		return retLen;
	}
	
	/**
	 * 将字节数组转为16进制字符串
	 * @param buffer 字节数组
	 * @param size 需要转换的长度
	 * @return 16进制字符串
	 */
	public static String toHexString(byte[] buffer, int size)
	{
		return toHexStringSep(buffer, size, "");
	}
	
	/**
	 * 将字节数组按指定分隔符分隔后转换成16进制字符串
	 * @param buffer 字节数组
	 * @param size 需要转换的长度
	 * @param sep 分隔符
	 * @return 16进制字符串
	 */
	public static String toHexStringSep(byte[] buffer, int size, String sep)
	{
		StringBuilder retStr = new StringBuilder("");
		for (int i=0; i<size; i++)
		{
			// Masking with 0xff maps a negative byte into 0..255, so -1 becomes "ff"; a single
			// digit is zero-padded.
			String hex = Integer.toHexString(buffer[i] & 0xff);
			if (hex.length()==1)
				hex = "0" + hex;
			retStr.append(hex + sep);
		}
		// With sep " ", the bytes {0x0A, 0xFF} build "0a ff ", then trim and upper case give "0A
		// FF".
		return retStr.toString().trim().toUpperCase();
	}

	public static byte[] hexToBytes(String str){
		if(str == null || str.equals("")){
			return null;
		}
		byte[] buffer = new byte[str.length()/2];

		// Upper-casing lets hexValue map lowercase digits; an odd-length string loses its last
		// character.
		str = str.toUpperCase();
		int length = str.length() / 2;
		char[] hexChars = str.toCharArray();
		for (int i = 0; i < length; i++) {
			int pos = i * 2;
			buffer[i] = (byte) (hexValue(hexChars[pos]) << 4 | hexValue(hexChars[pos + 1]));
		}

		return buffer;
	}

	/**
	 * Holds a name for every code 0..31 and for 0x7F, which are exactly the characters
	 * escapeControlChars replaces.
	 */
	private static SparseArray<String> CONTROL_NAMES = new SparseArray<String>();
	static {
		CONTROL_NAMES.put(0, "null");
		CONTROL_NAMES.put(1, "soh");
		CONTROL_NAMES.put(2, "stx");
		CONTROL_NAMES.put(3, "etx");
		CONTROL_NAMES.put(4, "eot");
		CONTROL_NAMES.put(5, "enq");
		CONTROL_NAMES.put(6, "ack");
		CONTROL_NAMES.put(7, "bel");
		CONTROL_NAMES.put(8, "bs");
		CONTROL_NAMES.put(9, "ht");
		CONTROL_NAMES.put(10, "lf");
		CONTROL_NAMES.put(11, "vt");
		CONTROL_NAMES.put(12, "ff");
		CONTROL_NAMES.put(13, "cr");
		CONTROL_NAMES.put(14, "so");
		CONTROL_NAMES.put(15, "si");
		CONTROL_NAMES.put(16, "dle");
		CONTROL_NAMES.put(17, "dc1");
		CONTROL_NAMES.put(18, "dc2");
		CONTROL_NAMES.put(19, "dc3");
		CONTROL_NAMES.put(20, "dc4");
		CONTROL_NAMES.put(21, "nak");
		CONTROL_NAMES.put(22, "syn");
		CONTROL_NAMES.put(23, "etb");
		CONTROL_NAMES.put(24, "can");
		CONTROL_NAMES.put(25, "em");
		CONTROL_NAMES.put(26, "sub");
		CONTROL_NAMES.put(27, "esc");
		CONTROL_NAMES.put(28, "fs");
		CONTROL_NAMES.put(29, "gs");
		CONTROL_NAMES.put(30, "rs");
		CONTROL_NAMES.put(31, "us");
		CONTROL_NAMES.put(0x7F, "del");
	}

	/**
	 * 控制字符转换为显示字符串
	 */
	public static String escapeControlChars(String data) {
		// Null and empty input both give an empty string.
		String ret = "";
		if (data != null && data.length() != 0) {
			StringBuilder b = new StringBuilder();
			for (char c : data.toCharArray()) {
				if (c < 32 || c == 0x7F) {
					// The char widens to an int key, so a carriage return becomes "<cr>".
					b.append('<').append(CONTROL_NAMES.get(c,"")).append('>');
				}
				else {
					b.append(c);
				}
			}
			ret = b.toString();
		}
		return ret;
	}

	/**
	 * 剥离控制字符
	 */
	public static String stripControlChars(String data) {
		StringBuilder b = new StringBuilder(data);
		int i = 0;
		while (i < b.length()) {
			char c = b.charAt(i);
			if (c < 32 || c == 0x7F) {
				// i is not advanced after a delete, so runs of consecutive control characters are
				// all removed.
				b.deleteCharAt(i);
			}
			else {
				i++;
			}
		}
		// The original reference is returned when nothing was removed; data must not be null, or
		// the StringBuilder constructor throws.
		if (b.length() != data.length()) {
			data = b.toString();
		}
		return data;
	}
}
