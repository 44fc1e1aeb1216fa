/*
 * Remaining time arrives as a float, the time-up as an int code.
 */
package com.evtatra.voicechat.callback;

/** 录音结束前10秒及时间到的回调 */
public interface TimeOutCallBackListsener {
	void onTimeRemain(float time);

	void onTimeUp(int code);
}
