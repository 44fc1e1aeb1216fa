/*
 * Pairs an upload's success flag with the returned voice id; both are fixed at construction.
 */
package com.evtatra.voicechat.model;

/**
 * 上传结果及服务器返回的语音ID
 */
public class VoiceIdBean {
	private boolean rtnFlag;
	private long voiceID;

	public VoiceIdBean(boolean rtnFlag, long voiceID) {
		this.rtnFlag = rtnFlag;
		this.voiceID = voiceID;
	}

	public boolean isRtnFlag() {
		return rtnFlag;
	}

	public long getVoiceID() {
		return voiceID;
	}
}
