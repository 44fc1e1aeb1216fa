/*
 * Every level, errors included, is gated by one static flag, so nothing reaches Logcat while debug
 * is off, which is the default.
 */
package com.evtatra.voicechat.util;

import android.util.Log;

/**
 * 语音SDK的日志, 统一使用一个TAG; 关闭调试时不输出
 */
public class VoiceChatLog {
	private static final String TAG = "VoiceChat";
	private static boolean debug = false;

	public static void setDebug(boolean isDebug) {
		debug = isDebug;
	}

	public static boolean isDebug() {
		return debug;
	}

	public static void d(String msg) {
		if (debug) {
			Log.d(TAG, msg);
		}
	}

	/**
	 * Formats the number and goes through the same debug gate.
	 */
	public static void d(long value) {
		d(String.valueOf(value));
	}

	public static void i(String msg) {
		if (debug) {
			Log.i(TAG, msg);
		}
	}

	public static void w(String msg) {
		if (debug) {
			Log.w(TAG, msg);
		}
	}

	public static void e(String msg) {
		if (debug) {
			Log.e(TAG, msg);
		}
	}

	public static void e(String msg, Throwable tr) {
		if (debug) {
			Log.e(TAG, msg, tr);
		}
	}
}
