/*
 * Both outcomes carry the voice id, so one listener can serve several conversions.
 */
package com.evtatra.voicechat.callback;

/** 语音转文字的回调 */
public interface VoiceToWordCallBackListener {
	void onSuccess(long voiceId, String words);

	void onError(long voiceId, String error);
}
