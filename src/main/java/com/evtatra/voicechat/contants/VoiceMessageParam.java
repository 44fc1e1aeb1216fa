/*
 * Process-wide mutable settings held in static fields: game identity, config URL, relay and voice
 * server addresses, the socket timeout and the bounds on recording length.
 */
package com.evtatra.voicechat.contants;

/**
 * 语音SDK的参数: 游戏信息, 服务器地址, 超时与录音时长
 */
public class VoiceMessageParam {
	public static int GameID;
	public static int ZoneID;
	public static int UserID;

	/** 配置服务器地址, 获取中转服务器列表; 请求参数接在后面 */
	public static String CONFIG_URL = "http://config.voicechat.example/voiceWeb/getconf.php?";

	/** 中转服务器(服务器1)地址 */
	public static String SERVER_IP;
	public static int SERVER_PORT;

	/** 语音服务器(服务器2)地址, 获取之前为null */
	public static volatile String voiceIp = null;
	/**
	 * Volatile so that a value written on one thread is seen by another thread polling voiceIp.
	 */
	public static volatile int voicePort;

	/** Socket读取超时(毫秒) */
	public static int SOCKET_READ_TIMEOUT = 10000;

	/** 最长录音时间(秒) */
	public static float record_long_time = 60;
	/** 最短录音时间(秒) */
	public static float record_short_time = 1;

	public static void setServerAddress(String ip, int port) {
		SERVER_IP = ip;
		SERVER_PORT = port;
	}
}
