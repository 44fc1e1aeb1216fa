package com.evtatra.voicechat.callback;

/** 播放语音的回调 */
public interface PlayCallBackListener {
	/** 播放到结尾 */
	void onSuccess();

	/** 文件无法播放 */
	void onFailed(String error);
}
