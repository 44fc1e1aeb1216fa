/*
 * Receives the events of one recording, from its start to its stop or error.
 */
package com.evtatra.voicechat.callback;

/** 录音的回调 */
public interface RecordCallBackListener {
	void onStart();

	void onStop(float time);

	void onError(String error);

	void onTimeRemain(float time);

	void onTimeUp(String message);

	void onVolume(double volume);
}
