/*
 * Turns packed IPv4 longs, such as SocketBean's, into dotted text; bits above 31 are ignored.
 */
package com.evtatra.voicechat.util;

public class IpUtils {
	/**
	 * 将长整数ip转为点分十进制, 第一段在最高字节: 0x7F000001 为 127.0.0.1
	 */
	public static String long2StringIp(long ip) {
		return ((ip >> 24) & 0xFF) + "." + ((ip >> 16) & 0xFF) + "."
				+ ((ip >> 8) & 0xFF) + "." + (ip & 0xFF);
	}
}
