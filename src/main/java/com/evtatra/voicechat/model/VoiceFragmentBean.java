/*
 * Carries one parsed download fragment: a success flag, size, id, fragment flag and payload. The
 * constructor stores the given payload array itself, without copying, and getDataByte hands out
 * that same array.
 */
package com.evtatra.voicechat.model;

/**
 * 下载时服务器返回的一个语音片段
 */
public class VoiceFragmentBean {
	private boolean rtnFlag;
	private int size;
	private long id;
	private byte fragmentFlag;
	private byte[] dataByte;

	public VoiceFragmentBean(boolean rtnFlag, int size, long id, byte fragmentFlag, byte[] dataByte) {
		this.rtnFlag = rtnFlag;
		this.size = size;
		this.id = id;
		this.fragmentFlag = fragmentFlag;
		this.dataByte = dataByte;
	}

	public boolean isRtnFlag() {
		return rtnFlag;
	}

	public int getSize() {
		return size;
	}

	public byte getFragmentFlag() {
		return fragmentFlag;
	}

	public byte[] getDataByte() {
		return dataByte;
	}
}
