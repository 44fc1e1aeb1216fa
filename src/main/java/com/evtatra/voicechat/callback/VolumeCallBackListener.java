/*
 * Receives a recording's current loudness as a double.
 */
package com.evtatra.voicechat.callback;

/** 录音音量的回调 */
public interface VolumeCallBackListener {
	void onVolume(double volume);
}
