/*
 * Receives an upload's result as a code plus a Bundle.
 */
package com.evtatra.voicechat.callback;

import android.os.Bundle;

/** 录音上传结果的回调 */
public interface SendCallBackListener {
	void onSend(int code, Bundle data);
}
