package com.evtatra.voicechat.util;

import java.nio.charset.Charset;

/**
 * 字节转化辅助类<br>
 * 注：采用小端字节序，对字节操作不做高低位校验
 * 
 */
public class ByteUtils {
	/**
	 * 以十六进制形式打印byte数组
	 * 
	 * @param s
	 *            字节数组的前缀符
	 * @param bytes
	 *            要打印的字节数组
	 */
	public static void dumpMemory(String s, byte[] bytes) {
		// Returns before any output when debug logging is off, so the hex dump costs nothing in
		// release builds.
		if (!VoiceChatLog.isDebug()) {
			return;
		}
		VoiceChatLog.d(s + bytes.length);
		// Each row covers 16 bytes; a 20-byte array prints rows at offsets 0000 and 0010, the
		// second holding 4 bytes.
		for (int i = 0; i * 16 < bytes.length; i++) {
			System.out.printf(" %04X: ", i * 16);
			int j;
			for (j = 0; j < 16 && i * 16 + j < bytes.length; j++) {
				byte b = bytes[i * 16 + j];
				System.out.printf("%02X ", b);
				if ((j + 1) % 8 == 0) {
					System.out.print(" ");
				}
			}
			// Pads a short last row with blanks so that its character column lines up with the
			// full rows.
			for (; j < 16; j++) {
				System.out.printf(" ");
				if ((j + 1) % 8 == 0)
					System.out.printf(" ");
			}
			System.out.printf(" ");
			for (j = 0; j < 16 && i * 16 + j < bytes.length; j++) {
				byte b = bytes[i * 16 + j];
				// Only bytes from '0' through 'z' print as themselves; spaces, control bytes and
				// all negative bytes show as '.'.
				if (b >= '0' && b <= 'z') {
					System.out.printf("%c", b);
				} else {
					System.out.printf("%c", '.');
				}
			}
			System.out.printf("\n");
		}
	}

	/**
	 * 将字符值转化为字节数组，采用小端字节序，即低字节数据存低位
	 * 
	 * @param x
	 *            字符值
	 * @return 字节数组
	 */
	public static byte[] getBytes(char x) {
		byte result[] = new byte[2];
		result[0] = (byte) x;
		result[1] = (byte) (x >> 8);
		return result;
	}

	/**
	 * Writes the IEEE 754 bit pattern as 8 little-endian bytes; getDouble reverses it.
	 */
	public static byte[] getBytes(double x) {
		return getBytes(Double.doubleToLongBits(x));
	}

	public static byte[] getBytes(float x) {
		return getBytes(Float.floatToIntBits(x));
	}

	/**
	 * 将整型值转化为字节数组，采用小端字节序，即低字节数据存低位
	 * 
	 * @param x
	 *            整型值
	 * @return 字节数组
	 */
	public static byte[] getBytes(int x) {
		byte result[] = new byte[4];

		result[0] = (byte) (x & 0xff);
		result[1] = (byte) ((x & 0xff00) >> 8);
		result[2] = (byte) ((x & 0xff0000) >> 16);
		// The mask is a negative int, so the shift is signed, but the byte cast keeps only the low
		// eight bits.
		result[3] = (byte) ((x & 0xff000000) >> 24);
		return result;
	}

	/**
	 * 将长整数值转化为字节数组，采用小端字节序，即低字节数据存低位
	 * 
	 * @param x
	 *            长整数值
	 * @return 字节数组
	 */
	public static byte[] getBytes(long x) {
		byte result[] = new byte[8];

		result[0] = (byte) (x & 0xff);
		result[1] = (byte) ((x >> 8) & 0xff);
		result[2] = (byte) ((x >> 16) & 0xff);
		result[3] = (byte) ((x >> 24) & 0xff);
		result[4] = (byte) ((x >> 32) & 0xff);
		result[5] = (byte) ((x >> 40) & 0xff);
		result[6] = (byte) ((x >> 48) & 0xff);
		result[7] = (byte) ((x >> 56) & 0xff);

		return result;
	}

	/**
	 * 将字符串转换成字节数组，采用GBK字符编码
	 * @param s
	 *            待转换的字符串
	 * @return 字节数组
	 */
	public static byte[] getBytes(String s) {
		return getBytes(s, "GBK");
	}

	/**
	 * 将字符串转换成字节数组，使用指定的字符集进行编码
	 * 
	 * @param s
	 *            待转换的字符串
	 * @param charset
	 *            编码方式
	 * @return 字节数组
	 */
	public static byte[] getBytes(String s, String charset) {
		// Charset.forName throws for an unknown or unsupported charset name.
		return s.getBytes(Charset.forName(charset));
	}

	/**
	 * 将短整数值转化为字节数组，采用小端字节序，即低字节数据存低位
	 * 
	 * @param x
	 *            短整数值
	 * @return 字节数组
	 */
	public static byte[] getBytes(short x) {
		byte result[] = new byte[2];
		result[0] = (byte) (x & 0xff);
		result[1] = (byte) ((x & 0xff00) >> 8);

		return result;
	}

	/**
	 * @param b
	 *            二个字节数据,低字节数据在前
	 * @return 字符值
	 */
	public static char getChar(byte[] b) {
		// b[1] is sign-extended before shifting, and the mask drops the extension. For example,
		// {0x34, 0x12} gives 0x1234.
		return (char) ((b[0] & 0xff) | (b[1] << 8 & 0xff00));
	}

	public static double getDouble(byte[] bb) {
		long value = getLong(bb);
		// Logs the raw bit pattern on every call.
		VoiceChatLog.d(value);
		return Double.longBitsToDouble(value);
	}

	public static float getFloat(byte[] bb) {
		return Float.intBitsToFloat(getInt(bb));
	}

	/**
	 * @param b
	 *            四个字节数据,低字节数据在前
	 * @return int
	 */
	public static int getInt(byte[] b) {
		// Reads only b[0] to b[3]; a shorter array throws ArrayIndexOutOfBoundsException, and
		// extra bytes are ignored.
		return (b[0] & 0xff) | (b[1] << 8 & 0xff00) | (b[2] << 16 & 0xff0000)
				| (b[3] << 24 & 0xff000000);
	}

	/**
	 * 将字节数组转换为长整数
	 * 
	 * @param b
	 *            八个字节
	 * @return 长整数
	 */
	public static long getLong(byte[] b) {
		// Each byte is widened to long before shifting because an int shift by 32 or more would
		// wrap its shift count.
		return (b[0] & 0xffL) | (((long) b[1] << 8) & 0xff00L)
				| (((long) b[2] << 16) & 0xff0000L)
				| (((long) b[3] << 24) & 0xff000000L)
				| (((long) b[4] << 32) & 0xff00000000L)
				| (((long) b[5] << 40) & 0xff0000000000L)
				| (((long) b[6] << 48) & 0xff000000000000L)
				| (((long) b[7] << 56) & 0xff00000000000000L);
	}

	/**
	 * @param b
	 *            二个字节数据,低字节数据在前
	 * @return short
	 */
	public static short getShort(byte[] b) {
		return (short) ((b[0] & 0xff) | (b[1] << 8 & 0xff00));
	}

	/**
	 * 将字节数组转化成字符串
	 * 
	 * @param bytes
	 *            字节数组
	 * @param charset
	 *            字符串编码方式
	 * @return 字符串
	 */
	public static String getString(byte[] bytes, String charset) {
		return new String(bytes, Charset.forName(charset));
	}

	/**
	 * 将字节数组转化成GBK编码的字符串
	 * 
	 * @param bytes
	 *            字节数组
	 * @return 字符串
	 */
	public static String getStringGBK(byte[] bytes) {
		return ByteUtils.getString(bytes, "GBK");
	}

	/**
	 * 将字节数组转化成UTF-8编码的字符串
	 * 
	 * @param bytes
	 *            字节数组
	 * @return 字符串
	 */
	public static String getStringUTF(byte[] bytes) {
		return ByteUtils.getString(bytes, "UTF-8");
	}

}
