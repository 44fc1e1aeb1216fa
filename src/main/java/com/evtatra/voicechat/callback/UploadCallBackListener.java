/*
 * Gives the uploaded voice's id on success, or an error text.
 */
package com.evtatra.voicechat.callback;

/** 上传录音文件的回调 */
public interface UploadCallBackListener {
	void onSuccess(long voiceId);

	void onFailed(String error);
}
