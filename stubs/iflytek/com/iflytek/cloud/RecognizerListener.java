/*
 * Stand-in for the iFlytek speech SDK (com.iflytek.cloud), whose Android jar no registry serves and
 * whose cloud recogniser cannot be reached here. Only the members the voice-chat SDK calls.
 */
package com.iflytek.cloud;

import android.os.Bundle;

public interface RecognizerListener {
	void onVolumeChanged(int volume, byte[] data);

	void onBeginOfSpeech();

	void onEndOfSpeech();

	void onResult(RecognizerResult result, boolean isLast);

	void onError(SpeechError error);

	void onEvent(int eventType, int arg1, int arg2, Bundle extra);
}
