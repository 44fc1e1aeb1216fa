/*
 * Reports a voice download's outcome for the given voice id.
 */
package com.evtatra.voicechat.callback;

/** 下载语音文件的回调 */
public interface DownloadCallBackListener {
	void onSuccess(long voiceId);

	void onFailed(long voiceId, String error);
}
