/*
 * Reads fields out of raw server replies at fixed offsets. The relay replies from the address
 * lookup keep their 4-byte length prefix, so the status byte sits at index 10, after the 6-byte
 * head; a status of 0 means success. Each method indexes the array directly, so the array must
 * hold at least the bytes read.
 */
package com.evtatra.voicechat.network;

import com.evtatra.voicechat.model.SocketBean;
import com.evtatra.voicechat.model.VoiceFragmentBean;
import com.evtatra.voicechat.model.VoiceIdBean;
import com.evtatra.voicechat.util.ByteUtils;
import com.evtatra.voicechat.util.VoiceChatLog;

/**
 * <b>向录音服务器发送数据后，获取返回数据</b>
 * 
 */
public class RtnVoiceMessage {

	/**
	 * 获取返回的录音服务器地址
	 * 
	 * @param msgData
	 * @return
	 */
	public static SocketBean getVoiceServerAddress(byte[] msgData) {
		// 从第11(N+1)个字节开始截取地址
		SocketBean socketBean = new SocketBean();
		long ip;
		int port;
		// A nonzero status returns the SocketBean made by its no-argument constructor.
		if ((msgData[10] & 0xFF) == 0) {
			byte[] ipBytes = new byte[4];
			System.arraycopy(msgData, 11, ipBytes, 0, ipBytes.length);// 复制数据
			// Masked to an unsigned long so an address whose top bit is set does not come out
			// negative.
			ip = ByteUtils.getInt(ipBytes) & 0xFFFFFFFFL;

			byte[] portBytes = new byte[2];
			System.arraycopy(msgData, 15, portBytes, 0, portBytes.length);// 复制数据
			// The mask keeps the port in 0..65535.
			port = ByteUtils.getShort(portBytes) & 0xFFFF;// 高位补0
			socketBean = new SocketBean(ip, port);
		}
		return socketBean;
	}

	/**
	 * 判断登陆是否成功
	 * 
	 * @param msgData
	 * @return
	 */
	public static boolean getLoginSuccess(byte[] msgData) {
		boolean flag = false;
		// Used for both the version and the login replies; in the 11-byte login buffer, index 10
		// is the last byte.
		if ((msgData[10] & 0xFF) == 0) {
			flag = true;
		}
		return flag;
	}

	/**
	 * 获取录音片段信息
	 * 
	 * @param msgData
	 * @return
	 */
	public static VoiceFragmentBean getVoiceData(byte[] msgData) {

		boolean isVoiceDataExist = false;
		int length = 0;
		long id = 0;
		byte frameFlag = 0;
		byte[] data = null;

		// This layout has the status at index 6, a 2-byte length at 7..8, an 8-byte id at 9..16, a
		// frame flag at 17 and audio from 18.
		if (msgData[6] == 0) {
			// voice fragment length.
			byte[] lengthByte = new byte[2];
			System.arraycopy(msgData, 7, lengthByte, 0, lengthByte.length);
			length = ByteUtils.getShort(lengthByte) & 0xFFFF;// 高位补0
			VoiceChatLog.d("语音片段的大小:" + length);

			// Rejects a length longer than what follows index 18, so the copy below stays inside
			// the array: a 118-byte message allows at most 100.
			if (length > msgData.length - 18) {
				VoiceChatLog.d("获取语音数据失败, 语音片段长度与接收数据长度不符");
				length = 0;
				return new VoiceFragmentBean(isVoiceDataExist, length, id,
						frameFlag, data);
			}
			isVoiceDataExist = true;

			// voice ID
			byte[] idBytes = new byte[8];
			System.arraycopy(msgData, 9, idBytes, 0, idBytes.length);
			id = ByteUtils.getLong(idBytes);

			// Frame Header
			byte[] frameHeader = new byte[1];
			System.arraycopy(msgData, 17, frameHeader, 0, 1);
			frameFlag = frameHeader[0];

			// Voice Data

			data = new byte[length];
			System.arraycopy(msgData, 18, data, 0, length);
		} else {
			VoiceChatLog.d("获取语音数据失败, 服务器未找到对应的语音数据");
		}

		return new VoiceFragmentBean(isVoiceDataExist, length, id, frameFlag,
				data);
	}

	/**
	 * 获取语音文件唯一的ID
	 * 
	 * @param msgData
	 * @return 上传结果及服务器返回的录音ID
	 */
	public static VoiceIdBean getVoiceId(byte[] msgData) {
		// 首先判断上传语音是否成功
		boolean isSuccess = false;// 是否上传文件成功
		long voiceId = 0;// 上传成功后, 服务器返回的唯一id号

		// Status sits at index 18, after the 8-byte id that is read from 10..17.
		if ((msgData[18] & 0xFF) == 0) {
			isSuccess = true;
			byte[] idBytes = new byte[8];
			System.arraycopy(msgData, 10, idBytes, 0, idBytes.length);
			voiceId = ByteUtils.getLong(idBytes);
		}

		return new VoiceIdBean(isSuccess, voiceId);
	}

	/**
	 * 验证接收的数据长度是否正确
	 * 
	 * @return true正确,false错误
	 */
	public static boolean checkRecieveDataSize(byte[] receiveData) {
		boolean flag = false;
		// 返回数据长度
		byte[] dataSizeByte = new byte[4];
		System.arraycopy(receiveData, 0, dataSizeByte, 0, dataSizeByte.length);
		// True when the prefix equals the rest of the buffer: a 17-byte reply must start with 13.
		if (ByteUtils.getInt(dataSizeByte) == receiveData.length - 4) {
			flag = true;
		}
		return flag;
	}

}
