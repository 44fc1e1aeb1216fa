/*
 * Stand-in for the iFlytek speech SDK (com.iflytek.cloud), whose Android jar no registry serves and
 * whose cloud recogniser cannot be reached here. Only the members the voice-chat SDK calls.
 */
package com.iflytek.cloud;

public class SpeechError {
	private final int errorCode;
	private final String description;

	public SpeechError(int errorCode, String description) {
		this.errorCode = errorCode;
		this.description = description;
	}

	public String getPlainDescription(boolean withCode) {
		return withCode ? description + " (error " + errorCode + ")" : description;
	}
}
