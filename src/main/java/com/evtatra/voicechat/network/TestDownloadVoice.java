/*
 * Downloads one voice recording, chosen by id, from the voice server over TCP and saves it as an
 * .amr file, reporting the result to a UI Handler. run(), meant for a worker thread, connects and
 * sends a version check and then a login, continuing only when each fixed-size reply reports
 * success. It then requests the recording and reads length-prefixed fragments, collecting their
 * payloads in memory until a fragment carries the 0x02 flag bit, and then writes them to disk.
 * cancelDownload() shares mSocket with run() so that another thread can break a blocking read.
 */
package com.evtatra.voicechat.network;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.evtatra.voicechat.contants.VoiceMessageParam;
import com.evtatra.voicechat.model.VoiceFragmentBean;
import com.evtatra.voicechat.util.ByteUtils;
import com.evtatra.voicechat.util.FileUtils;
import com.evtatra.voicechat.util.VoiceChatLog;
import com.evtatra.voicechat.vcinterface.VoiceChatInterface;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;

public class TestDownloadVoice implements Runnable {
	private Socket mSocket = null;
	private Handler uiHandler;
	private long voiceId;
	private byte[] loginReceive = null;
	private byte[] voiceReceive = null;
	private byte[] versionReceive = null;
	private File file;
	/**
	 * Set true only when the final fragment arrives, which ends the read loop.
	 */
	private boolean endFlag = false;// 结束标志
	/**
	 * True from the moment the download request is sent until run() exits by any path, because the
	 * finally block clears it.
	 */
	public boolean isDownloading = false;

	ByteArrayOutputStream baos = null;
	InputStream bais = null;
	InputStream inputStream = null;
	OutputStream outputStream = null;
	DataOutputStream dos = null;

	public TestDownloadVoice(Handler uiHandler, long voiceId) {
		this.uiHandler = uiHandler;
		this.voiceId = voiceId;
		// These reply sizes are fixed: 12 bytes for login and 16 for the version check, each
		// filled by readFully, which blocks until every byte arrives or throws EOFException.
		loginReceive = new byte[12];
		versionReceive = new byte[16];

	}

	/**
	 * Called from another thread to stop a download. Closing the socket makes a read blocked in
	 * run() fail; before run() opens it and after run() there is none.
	 */
	public void cancelDownload() {
		// 关闭下载
		try {
			Socket socket = mSocket;
			if (socket != null) {
				socket.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Message 2 carries no id bundle and is sent whether or not a socket was open.
		uiHandler.sendEmptyMessage(2);

	}

	@Override
	public void run() {
		VoiceChatLog.d("---------------------连接下载服务器2---------------------");
		int sizeData = 0;
		Bundle bundle = new Bundle();
		bundle.putLong("id", voiceId);
		Message message = new Message();
		message.setData(bundle);
		// This one message, carrying voiceId under "id", is sent by every path: what 0 on failure,
		// 3 on a read timeout, 1 once the file is written whole.
		message.what = 0;
		try {
			// 1.请求连接下载服务器 2.发送验证版本指令
			mSocket = new Socket();
			mSocket.setTcpNoDelay(true);
			// This read timeout applies to every read below, and expiry ends in message 3 through
			// the outer catch.
			mSocket.setSoTimeout(VoiceMessageParam.SOCKET_READ_TIMEOUT);
			InetSocketAddress address = new InetSocketAddress(
					VoiceMessageParam.voiceIp, VoiceMessageParam.voicePort);
			try {
				VoiceChatLog.d("正在连接下载服务器 ip:"
						+ VoiceMessageParam.voiceIp + " port:"
						+ VoiceMessageParam.voicePort);
				mSocket.connect(address, 10000);
			} catch (SocketTimeoutException e) {
				// 连接超时，重新去请求服务器的ip和端口
				mSocket.close();
				VoiceChatLog.d("连接下载服务器2超时，重新去请求服务器2的ip和端口");
				// GetVoiceServerIp runs synchronously on this thread, then a new socket is built
				// from VoiceMessageParam.voiceIp and voicePort without the 10000 ms connect limit;
				// any failure here falls to the outer catch.
				GetVoiceServerIp getVoiceServerIp = new GetVoiceServerIp(VoiceMessageParam.GameID, VoiceMessageParam.ZoneID, VoiceChatInterface.getAppName(),
						VoiceChatInterface.getAppVersion());
				getVoiceServerIp.run();

				mSocket = new Socket(VoiceMessageParam.voiceIp,
						VoiceMessageParam.voicePort);
				mSocket.setTcpNoDelay(true);
				mSocket.setSoTimeout(VoiceMessageParam.SOCKET_READ_TIMEOUT);
			}
			inputStream = mSocket.getInputStream();
			outputStream = mSocket.getOutputStream();
			dos = new DataOutputStream(outputStream);
			byte[] versionMsg = ReqVoiceMessage.setReqVersionMsg();
			outputStream.write(ReqVoiceMessage.setMsgSizeHead(versionMsg));
			outputStream.flush();
			new DataInputStream(inputStream).readFully(versionReceive);

			ByteUtils.dumpMemory("下载验证版本接收的数据", versionReceive);
			// The size check is only logged, and the decision rests on getLoginSuccess alone.
			VoiceChatLog
					.d(RtnVoiceMessage.checkRecieveDataSize(versionReceive) ? "下载验证版本返回数据正确"
							: "下载验证版本返回数据错误");
			if (RtnVoiceMessage.getLoginSuccess(versionReceive)) {
				byte[] loginMsg = ReqVoiceMessage.setReqLogin(2);
				dos.write(ReqVoiceMessage.setMsgSizeHead(loginMsg));
				dos.flush();
				new DataInputStream(inputStream).readFully(loginReceive);

				ByteUtils.dumpMemory("登陆录音服务器接收的数据：", loginReceive);
				VoiceChatLog
						.d(RtnVoiceMessage.checkRecieveDataSize(loginReceive) ? "下载登陆返回数据正确"
								: "下载登陆返回数据错误");
				if (RtnVoiceMessage.getLoginSuccess(loginReceive)) {
					VoiceChatLog.d("---------------------下载服务器2连接成功---------------------");
					// 5.发送下载语音请求
					VoiceChatLog.d("---------------------开始下载录音---------------------");
					isDownloading = true;
					byte[] download = ReqVoiceMessage
							.setMsgSizeHead(ReqVoiceMessage
									.setDownloadVoiceMsg(voiceId));
					dos.write(download);
					dos.flush();
					ByteUtils.dumpMemory("请求下载的录音文件：", download);
					
					baos = new ByteArrayOutputStream();
					int size = 0;

					// 下载录音
					byte[] sizeByte = new byte[4];
					while (!endFlag) {
						// 先读取四字节的数据长度
						VoiceChatLog.i("准备接收语音数据");
						// Each fragment starts with a 4-byte length decoded by ByteUtils.getInt,
						// and a negative length throws and ends as message 0.
						new DataInputStream(inputStream).readFully(sizeByte);
						sizeData = ByteUtils.getInt(sizeByte);

						VoiceChatLog.i("sizeData = " + sizeData);
						if (sizeData < 0) {
							throw new IOException("invalid data length: " + sizeData);
						}
						ByteArrayOutputStream fragmentStream = new ByteArrayOutputStream();
						// The body is read in chunks of at most 8192 bytes, for example 20000
						// bytes as reads of up to 8192, 8192 and 3616; read may return fewer
						// bytes, and -1 means the stream closed mid-fragment. A length of 0 skips
						// the loop and parses an empty body.
						byte[] chunk = new byte[Math.min(sizeData, 8192)];
						while (sizeData > 0) {
							int hasRead = 0;
							try {
								hasRead = inputStream.read(chunk, 0,
										Math.min(chunk.length, sizeData));
							} catch (Exception e) {
								e.printStackTrace();
								throw e;
							}
							if (hasRead < 0) {
								throw new EOFException();
							}
							fragmentStream.write(chunk, 0, hasRead);
							sizeData = sizeData - hasRead;
						}
						voiceReceive = fragmentStream.toByteArray();
						VoiceFragmentBean voiceFragment = RtnVoiceMessage.getVoiceData(voiceReceive);
						VoiceChatLog.i("voiceFragment = " + voiceFragment);
						// A fragment with a false return flag ends the download with message 0,
						// and no file is written.
						if (!voiceFragment.isRtnFlag()) {
							//下载服务器2接收录音失败
							VoiceChatLog.e("---------------------下载服务器2接收录音失败---------------------");
							uiHandler.sendMessage(message);
							return;
						}
						baos.write(voiceFragment.getDataByte());
						baos.flush();
						// This sum of fragment sizes is later compared with the written file's
						// length, so message 1 is sent only on an exact match, and otherwise what
						// stays 0.
						size = size + voiceFragment.getSize();
						// Until bit 0x02 is seen, the loop reads another length prefix.
						if ((voiceFragment.getFragmentFlag() & 0x02) == 0) {
							VoiceChatLog.e("录音文件下载还未结束");
						} else {
							endFlag = true;
							bais = new ByteArrayInputStream(baos.toByteArray());
							// The whole recording is held in memory and written out in one call.
							FileUtils.writeFile(FileUtils.VOICE_DATA_DIR + voiceId + ".amr", bais);
							VoiceChatLog.d("完成下载");
						}
					}
					file = new File(FileUtils.VOICE_DATA_DIR, voiceId + ".amr");
					if (file.length() == size) {
						message.what = 1;
					}
					uiHandler.sendMessage(message);
				} else {
					// 下载服务器2登陆失败
					VoiceChatLog.e("---------------------下载服务器2登陆失败---------------------");
					uiHandler.sendMessage(message);
					return;
				}
			} else {
				// 下载服务器2验证版本失败
				VoiceChatLog.e("---------------------下载服务器2验证版本失败---------------------");
				uiHandler.sendMessage(message);
				return;
			}
		} catch (Exception e) {
			// Only SocketTimeoutException gives 3; any other exception gives 0, including the one
			// raised when cancelDownload closes the socket during a read, which follows its
			// message 2.
			if (e instanceof SocketTimeoutException) {
				message.what = 3;
				uiHandler.sendMessage(message);
			} else {
				uiHandler.sendMessage(message);
			}
			return;
		} finally {
			// The finally block also runs after each early return above, and every close has its
			// own try, so one failing close does not skip the rest.
			isDownloading = false;
			try {
				if (bais != null) {
					bais.close();
					bais = null;
				}
			} catch (IOException e) {
				VoiceChatLog.e("amr文件存储流关闭异常！");
			}
			try {
				if (baos != null) {
					baos.close();
					baos = null;
				}
			} catch (IOException e) {
				VoiceChatLog.e("字节流关闭异常！");
			}
			try {
				if (inputStream != null) {
					inputStream.close();
					inputStream = null;
				}
			} catch (IOException e) {
				VoiceChatLog.e("socket读取流关闭异常！");
			}
			try {
				if (dos != null) {
					dos.close();
					dos = null;
				}
			} catch (IOException e) {
				VoiceChatLog.e("data输出流关闭异常");
			}
			try {
				if (outputStream != null) {
					outputStream.close();
					outputStream = null;
				}
			} catch (IOException e) {
				VoiceChatLog.e("socket输出流关闭异常！");
			}
			try {
				if (mSocket != null) {
					mSocket.close();
					mSocket = null;
				}
			} catch (IOException e) {
				VoiceChatLog.e("socket关闭异常！");
			}
		}
	}
}
