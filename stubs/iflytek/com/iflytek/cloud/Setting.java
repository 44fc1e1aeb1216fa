/*
 * Stand-in for the iFlytek speech SDK (com.iflytek.cloud), whose Android jar no registry serves and
 * whose cloud recogniser cannot be reached here. Only the members the voice-chat SDK calls.
 */
package com.iflytek.cloud;

public class Setting {
	/** The stand-in writes no log of its own, so there is nothing to show or hide. */
	public static void setShowLog(boolean show) {
	}
}
