/*
 * Receives a recording's total time once the recording stops.
 */
package com.evtatra.voicechat.callback;

/** 停止录音的回调 */
public interface StopCallBackListener {
	void totalTime(float time);
}
