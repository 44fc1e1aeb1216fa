/*
 * Stand-in for the iFlytek speech SDK (com.iflytek.cloud), whose Android jar no registry serves and
 * whose cloud recogniser cannot be reached here. Only the members the voice-chat SDK calls.
 */
package com.iflytek.cloud;

import android.content.Context;

public class SpeechUtility {
	/** The stand-in needs no app id: it reaches no service. */
	public static SpeechUtility createUtility(Context context, String params) {
		return new SpeechUtility();
	}
}
