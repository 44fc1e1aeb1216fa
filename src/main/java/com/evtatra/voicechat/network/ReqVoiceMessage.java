/*
 * Builds the byte messages the client sends to the relay and voice servers. Each builder starts
 * from setVoiceMessageHead, which writes a 6-byte head: a fixed major id, a minor id mapped from
 * the message constant, and a timestamp in seconds. The message fields follow at fixed offsets.
 * setMsgSizeHead then prepends the 4-byte body length. setUploadVoiceMsg writes that prefix
 * itself, so its result must not be wrapped again.
 */
package com.evtatra.voicechat.network;

import com.evtatra.voicechat.util.ByteUtils;
import com.evtatra.voicechat.util.VoiceChatLog;

/**
 * 向录音服务器请求数据的类
 * 
 */
public class ReqVoiceMessage {

	/** 登陆进行验证验证消息 */
	public final static short SLB_LOGIN_REQ = 900;
	
	/** 中转服务器返回录音服务器IP端口 消息ID*/
	public final static short SLB_GET_CONF_REQ = 901;
	
	/** 向录音服务器登陆验证，发送本区服务器数据ID给录音服务器*/
	public final static short VOICE_LOGIN_REQ = 902;
	
	/** 向录音服务器上传录音数据*/
	public final static short VOICE_UPLOAD_REQ = 903;
	
	/** 向录音服务器获取录音数据*/
	public final static short VOICE_DOWNLOAD_REQ = 904;
	
	/** 向中转服务器发送验证版本消息*/
	public final static short SLB_VERIFY_VER_REQ = 905;

	
	/**
	 * 设置获取录音服务器IP地址消息
	 * 
	 * @param Gid
	 * @param Zid
	 * @return
	 */
	public static byte[] setReqAddressMsg(int Gid, int Zid) {
		// 6 字节消息头 + gid + zid + vtype

		byte[] data = new byte[6 + 2 + 2 + 2];
		// Offsets below are written as the position in the framed message minus the 4-byte prefix
		// that setMsgSizeHead adds later, so 10 - 4 = 6 is the first byte after the head.
		byte[] msgBytes = setVoiceMessageHead(ReqVoiceMessage.SLB_GET_CONF_REQ);
		System.arraycopy(msgBytes, 0, data, 0, msgBytes.length);

		// The cast to short truncates: a Gid of 70000 goes out as 4464.
		byte[] Gidbytes = ByteUtils.getBytes((short) Gid);
		System.arraycopy(Gidbytes, 0, data, 10 - 4, Gidbytes.length);
		byte[] Zidbytes = ByteUtils.getBytes((short) Zid);
		System.arraycopy(Zidbytes, 0, data, 12 - 4, Zidbytes.length);

		// vtype写死 10
		byte[] vtype = ByteUtils.getBytes((short) 10);
		// vtype fills bytes 10 and 11, the last two of the 12-byte body.
		System.arraycopy(vtype, 0, data, 12 - 2, vtype.length);
		return data;
	}

	
	
	/**
	 * 向录音服务器发送验证登陆消息
	 * 
	 */
	public static byte[] setReqLogin(int msgResult) {
		// 6 字节消息头 + msgResult

		byte[] data = new byte[6 + 1];
		byte[] msgBytes = setVoiceMessageHead(ReqVoiceMessage.VOICE_LOGIN_REQ);
		System.arraycopy(msgBytes, 0, data, 0, msgBytes.length);
		byte[] result = new byte[1];
		// Only the low byte of msgResult is sent, so 256 goes out as 0.
		result[0] = (byte) (msgResult & 0xFF);
		System.arraycopy(result, 0, data, 10 - 4, result.length);

		return data;
	}

	/**
	 * 向中转服务器发送版本信息用来验证
	 */
	public static byte[] setReqVersionMsg() {

		// 6 字节消息头 + Puin + version + 1字节标志

		byte[] data = new byte[6 + 4 + 4 + 1];
		byte[] msgBytes = setVoiceMessageHead(ReqVoiceMessage.SLB_VERIFY_VER_REQ);
		System.arraycopy(msgBytes, 0, data, 0, msgBytes.length);
		// The 15-byte body holds the head, puin at 6..9, the version at 10..13 and one flag byte
		// at 14.
		byte[] puinBytes = ByteUtils.getBytes(0);//自己的uid
		System.arraycopy(puinBytes, 0, data, 10 - 4, puinBytes.length);
		byte[] versionBytes = ByteUtils.getBytes(20140403);//客户端最大版本号
		System.arraycopy(versionBytes, 0, data, 14 - 4, versionBytes.length);
		byte[] oldGameFlagBytes = ByteUtils.getBytes((short)0);//是否老游戏接入
		// Only the first byte of the short's encoding is copied into the one-byte flag slot.
		System.arraycopy(oldGameFlagBytes, 0, data, 15 - 1, 1);

		return data;
	}

	/**
	 * 组装语音消息头
	 * 
	 * @param msgId
	 * @return
	 */
	public static byte[] setVoiceMessageHead(int msgId) {
		// 6 字节消息头 + 大消息号 + 小消息号 + 时间戳(s)
		// 大消息号-1字节 0 + 小消息号-1字节 1 + 时间戳-4字节 2
		byte[] data = new byte[6];

		// 大消息号0xFC 252
		data[0] = (byte) 0xFC;
		VoiceChatLog.d("大消息号---：252");
		// 小消息号
		switch (msgId) {
		// Each request constant maps to an odd minor id; an unknown msgId leaves byte 1 at 0
		// instead of failing.
		case ReqVoiceMessage.SLB_LOGIN_REQ:
			data[1] = 1;
			break;
		case ReqVoiceMessage.SLB_GET_CONF_REQ:
			data[1] = 3;
			break;
		case ReqVoiceMessage.VOICE_LOGIN_REQ:
			data[1] = 5;
			break;
		case ReqVoiceMessage.VOICE_UPLOAD_REQ:
			data[1] = 7;
			break;
		case ReqVoiceMessage.VOICE_DOWNLOAD_REQ:
			data[1] = 9;
			break;
		case ReqVoiceMessage.SLB_VERIFY_VER_REQ:
			data[1] = 11;
			break;
		default:
			break;
		}
		VoiceChatLog.d("小消息号---：" + data[1]);
		// 时间戳(秒)
		int time = (int) (System.currentTimeMillis() / 1000);
		VoiceChatLog.d("时间戳----：" + time);
		byte[] timeBytes = ByteUtils.getBytes(time);
		System.arraycopy(timeBytes, 0, data, 2, timeBytes.length);
		return data;
	}

	/**
	 * 组装上传录音数据的消息
	 * 
	 * @param msgData
	 *            录音数据
	 * @param fileType
	 *            3-无文件类型, 1-AMR, 2-OGG
	 * @return
	 */
	public static byte[] setUploadVoiceMsg(byte[] msgData, int fileType) {
		// 消息4字节头 + 6 字节消息头 + 数据长度 （该语音数据的大小2字节）+ fileType + msgData.length
		byte[] data = new byte[4 + 6 + 2 + 1 + msgData.length];

		// Unlike the other builders, this one writes its own length prefix: the total minus those
		// 4 bytes. For 100 bytes of audio the total is 113 and the prefix is 109.
		byte[] msgHeadBytes = ByteUtils.getBytes(data.length - 4);
		byte[] msgBytes = ReqVoiceMessage
				.setVoiceMessageHead(ReqVoiceMessage.VOICE_UPLOAD_REQ);
		byte[] voiceLengthBytes = ByteUtils.getBytes(msgData.length);
		// Any fileType other than 1, 2 or 3 is sent as 0.
		int m_fileType = 0;
		if (fileType == 3) {
			m_fileType = 3;
		} else if (fileType == 1) {
			m_fileType = 1;
		} else if (fileType == 2) {
			m_fileType = 2;
		}

		System.arraycopy(msgHeadBytes, 0, data, 0, msgHeadBytes.length);
		System.arraycopy(msgBytes, 0, data, 4, msgBytes.length);
		System.arraycopy(voiceLengthBytes, 0, data, 10, voiceLengthBytes.length);
		byte[] fileTypeBytes = new byte[] { (byte) m_fileType };
		System.arraycopy(fileTypeBytes, 0, data, 12, fileTypeBytes.length);
		// Audio starts at index 13, after the prefix, head, length field and type byte.
		System.arraycopy(msgData, 0, data, 13, msgData.length);
		return data;
	}

	/**
	 * 
	 * @param id
	 *            录音ID 8个字节
	 */
	public static byte[] setDownloadVoiceMsg(long id) {
		// 6 字节消息头 + id
		byte[] data = new byte[6 + 8];
		byte[] msgBytes = setVoiceMessageHead(ReqVoiceMessage.VOICE_DOWNLOAD_REQ);
		byte[] idDatas = ByteUtils.getBytes(id);
		// This body has no length prefix; the id fills bytes 6..13.
		System.arraycopy(msgBytes, 0, data, 4 - 4, msgBytes.length);
		System.arraycopy(idDatas, 0, data, 10 - 4, idDatas.length);
		return data;
	}

	/**
	 * 添加消息前的信息头 消息的前4个字节表示后面数据的大小
	 * 
	 * @param data
	 * @return
	 */
	public static byte[] setMsgSizeHead(byte[] data) {
		// The prefix holds only the body length: the 15-byte version body becomes 19 bytes that
		// start with 15.
		byte[] buf = new byte[data.length + 4];
		byte[] msgHeadBytes = ByteUtils.getBytes(data.length);
		System.arraycopy(msgHeadBytes, 0, buf, 0, msgHeadBytes.length);
		System.arraycopy(data, 0, buf, 4, data.length);
		ByteUtils.dumpMemory("封装完消息的长度(包括4字节的前缀)：", buf);
		return buf;
	}
}
