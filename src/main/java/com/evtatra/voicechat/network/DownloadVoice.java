/*
 * Downloads one voice recording, chosen by its id, from a voice server over TCP and reports the
 * outcome to a UI Handler as a Message whose data carries that id. run() connects to the server
 * and sends a version check and then a login, each answered by a fixed-size reply. It then
 * requests the recording and reads length-prefixed packets until a fragment carries the end bit.
 * The collected bytes go to an .amr file whose length is checked against the summed fragment
 * sizes. cancelDownload() closes the shared socket field from another thread so that a blocked
 * read in run() throws, and run()'s finally block then closes and nulls every stream field.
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
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;

public class DownloadVoice implements Runnable{
	/**
	 * 下载语音数据的uiHandler
	 */
	private Handler uiHandler;
	/**
	 * Socket对象
	 */
	private Socket socket = null;
	/**
	 * 登陆接受包
	 */
	private byte[] loginReceive = null;
	/**
	 * 语音接受包
	 */
	private byte[] voiceReceive = null;
	/**
	 * 版本验证接受包
	 */
	private byte[] versionReceive = null;
	/**
	 * 当前录音文件的id
	 */
	private long voiceId;
	/**
	 * 是否结束标志
	 */
	private boolean endFlag = false;
	/**
	 * 保存文件
	 */
	private File file;
	
	/**
	 * 是否正在下载录音
	 */
	public boolean isDownloading = false;
	/**
	 * Socket输出流, 用来向服务器发送数据报
	 */
	OutputStream outputStream = null;
	/**
	 * Socket输入流
	 */
	InputStream inputStream = null;
	/**
	 * DataOutputStream
	 */
	DataOutputStream dos = null;
	/**
	 * ByteArrayOutputStream
	 */
	ByteArrayOutputStream baos = null;
	/**
	 * ByteArrayInputStream
	 */
	InputStream bais = null;
	
	/**
	 * 下载语音消息的构造函数
	 */
	public DownloadVoice(Handler uiHandler, long voiceId) {
		this.uiHandler = uiHandler;
		this.voiceId = voiceId;
		// Each reply is read with readFully, so these array sizes fix exactly how many bytes the
		// version and login replies consume; a different reply length would leave the stream out
		// of step.
		loginReceive = new byte[12];
		versionReceive = new byte[16];
	}
	
	/**
	 * 取消录音下载
	 */
	public void cancelDownload(){
		try {
			// Only the socket: closing it closes its streams, and run()'s finally, woken by it,
			// sets those fields to null at once. Before run() opens it and after run() there is none.
			Socket socket = this.socket;
			if (socket != null) {
				socket.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Closing the socket makes a read blocked in run() throw, so run() also reports a result
		// through its catch block. Like run()'s, this message carries the id: the handler reads it
		// for every code.
		Message message = uiHandler.obtainMessage(2);
		message.getData().putLong("id", voiceId);
		uiHandler.sendMessage(message);
	}

	@Override
	public void run() {
		VoiceChatLog.d("---------------------连接下载服务器2---------------------");
		// One Message is built up front and reused for every outcome; only its what code changes
		// before sending.
		Bundle bundle = new Bundle();
		bundle.putLong("id", voiceId);
		Message message = new Message();
		message.setData(bundle);
		// 0: 失败, 1: 成功, 3: 超时
		message.what = 0;

		try {
			// The socket is stored in the field before connecting, so cancelDownload can close it
			// while connect is still waiting.
			socket = new Socket();
			socket.setTcpNoDelay(true);
			socket.setSoTimeout(VoiceMessageParam.SOCKET_READ_TIMEOUT); //设置客户端socket的读取数据超时时间

			InetSocketAddress address = new InetSocketAddress(
					VoiceMessageParam.voiceIp, VoiceMessageParam.voicePort);
			try {
				VoiceChatLog.d("正在连接下载服务器 ip:" + VoiceMessageParam.voiceIp + " port:" + VoiceMessageParam.voicePort);
				// Only a SocketTimeoutException after 10000 ms triggers the retry below; any other
				// connect failure goes to the outer catch with code 0.
				socket.connect(address, 10000);
			} catch (SocketTimeoutException e) {
				// GetVoiceServerIp is run synchronously on this thread, and voiceIp and voicePort
				// are then read again; the Socket(host, port) constructor connects without the
				// 10-second limit, and a failure there lands in the outer catch.
				socket.close();
				VoiceChatLog.d("连接下载服务器2超时，重新去请求服务器2的ip和端口");
				//重新去请求服务2的ip和端口
				new GetVoiceServerIp(VoiceMessageParam.GameID, VoiceMessageParam.ZoneID, VoiceChatInterface.getAppName(), VoiceChatInterface.getAppVersion()).run();

				//重新去连接
				socket = new Socket(VoiceMessageParam.voiceIp, VoiceMessageParam.voicePort);
				socket.setTcpNoDelay(true);
				socket.setSoTimeout(VoiceMessageParam.SOCKET_READ_TIMEOUT);
			}
			
			inputStream = socket.getInputStream();
			outputStream = socket.getOutputStream();
			dos = new DataOutputStream(outputStream);

			// 验证版本协议
			byte[] sendMsg = ReqVoiceMessage.setReqVersionMsg();
			sendMsg = ReqVoiceMessage.setMsgSizeHead(sendMsg);
			outputStream.write(sendMsg);
			outputStream.flush();
			// 接收服务器回应包
			readFully(inputStream, versionReceive);
			ByteUtils.dumpMemory("下载验证版本接收的数据", versionReceive);

			// This size check only logs; whether to continue depends solely on getLoginSuccess
			// below.
			VoiceChatLog.d(RtnVoiceMessage.checkRecieveDataSize(versionReceive) ? "下载验证版本返回数据正确"
					: "下载验证版本返回数据错误");

			if (RtnVoiceMessage.getLoginSuccess(versionReceive)) {

				// 发送登陆消息给第二服务器
				sendMsg = ReqVoiceMessage.setReqLogin(2);

				dos.write(ReqVoiceMessage.setMsgSizeHead(sendMsg));
				dos.flush();

				// 接收回执包
				readFully(inputStream, loginReceive);
				ByteUtils.dumpMemory("登陆录音服务器接收的数据：", 
						loginReceive);

				VoiceChatLog.d(RtnVoiceMessage.checkRecieveDataSize(loginReceive) ? "下载登陆返回数据正确"
						: "下载登陆返回数据错误");

				if (RtnVoiceMessage.getLoginSuccess(loginReceive)) {
					VoiceChatLog.d("---------------------下载服务器2连接成功---------------------");
					VoiceChatLog.d("---------------------开始下载录音---------------------");

					// Set only after login succeeds; the finally block resets it to false on every
					// exit path, including the early return.
					isDownloading = true;

					// 请求下载语音
					byte[] verifyDownload = ReqVoiceMessage.setMsgSizeHead(ReqVoiceMessage
							.setDownloadVoiceMsg(voiceId));
					dos.write(verifyDownload);
					dos.flush();
					ByteUtils.dumpMemory("请求下载的录音文件：", verifyDownload);

					// 接收语音
					baos = new ByteArrayOutputStream();
					// Sums getSize() of each accepted fragment; the file length is compared with
					// it after the loop.
					int totalSize = 0;
					byte[] intByte = new byte[4];
					while (!endFlag) {
						// 开始接收服务器发送过来的语音包
						VoiceChatLog.i("准备接收语音数据");
						// 分别读取接收的字节数组和后面的数据
						readFully(inputStream, intByte);
						// 第一个int代表数据包的大小，读其到sizeData中
						int sizeData = ByteUtils.getInt(intByte);
						VoiceChatLog.i("sizeData = " + sizeData);
						// A negative length ends the download through the outer catch with code 0.
						if (sizeData < 0) {
							throw new IOException("invalid packet size: " + sizeData);
						}
						ByteArrayOutputStream packet = new ByteArrayOutputStream(
								Math.min(sizeData, 8192));
						byte[] buffer = new byte[8192];
						// A size of 0 skips this loop, and getVoiceData then receives an empty
						// array.
						while (sizeData > 0) {
							int count;
							try {
								// 读取剩下的语音数据
								count = inputStream.read(buffer, 0,
										Math.min(buffer.length, sizeData));
							} catch (Exception e) {
								e.printStackTrace();
								// Rethrown so that a read timeout still reaches the outer catch as
								// code 3.
								throw e;
							}
							// read returns -1 at end of stream; a packet cut short becomes an
							// EOFException and code 0.
							if (count < 0) {
								throw new EOFException();
							}
							packet.write(buffer, 0, count);
							sizeData -= count;
						}
						voiceReceive = packet.toByteArray();

						// 从字节数组中得到语音数据包
						VoiceFragmentBean voiceFragment = RtnVoiceMessage
								.getVoiceData(voiceReceive);
						VoiceChatLog.i("voiceFragment = " + voiceFragment);
						// A fragment without rtnFlag sends code 0 and returns; the finally block
						// still runs.
						if (voiceFragment.isRtnFlag()) {
							baos.write(voiceFragment.getDataByte());
							baos.flush();
							totalSize += voiceFragment.getSize();
							// 标志位0x02表示结束
							if ((voiceFragment.getFragmentFlag() & 0x02) != 0) {
								endFlag = true;
								bais = new ByteArrayInputStream(
										baos.toByteArray());
								
								FileUtils.writeFile(FileUtils.VOICE_DATA_DIR + voiceId + ".amr", bais);
								VoiceChatLog.d("完成下载");
							}else{
								VoiceChatLog.e("录音文件下载还未结束");
								continue; // 结束本次循环
							}

						} else {
							VoiceChatLog.e("---------------------下载服务器2接收录音失败---------------------");
							uiHandler.sendMessage(message);
							return; // 出现异常，不再验证文件
						}
					}

					// 验证文件的完整性
					file = new File(FileUtils.VOICE_DATA_DIR, voiceId +".amr");
					// With fragments of sizes 300 and 120, the file must be 420 bytes long; a
					// mismatch sends code 0 even though the file was written.
					if (file.length() == totalSize) {
						VoiceChatLog.d("验证接收到的文件大小正确");
						message.what = 1;
						uiHandler.sendMessage(message);
					} else {
						VoiceChatLog.e("验证接收到的文件大 小错误");
						uiHandler.sendMessage(message);
					}
				} else {
					VoiceChatLog.e("---------------------下载服务器2登陆失败---------------------");
					uiHandler.sendMessage(message);
				}

			} else {
				VoiceChatLog.e("---------------------下载服务器2验证版本失败---------------------");
				uiHandler.sendMessage(message);
			}

		} catch (Exception e) {
			//判断是不是超时
			if (e  instanceof SocketTimeoutException){
				message.what = 3;
				uiHandler.sendMessage(message);
			}else{
				uiHandler.sendMessage(message);
			}
		} finally {
			// Each close sits in its own try block, so one failure does not skip the others;
			// nulling the socket field leaves cancelDownload nothing to close afterwards.
			isDownloading = false;
			try {
				if(bais != null){
					bais.close();
					bais = null;
				}
			} catch (IOException e) {
				VoiceChatLog.e("amr文件存储流关闭异常！");
			}
			try {
				if(baos != null){
					baos.close();
					baos = null;
				}
			} catch (IOException e) {
				VoiceChatLog.e("字节流关闭异常！");
			}
			try {
				if(inputStream != null){
					inputStream.close();
					inputStream = null;
				}
			} catch (IOException e) {
				VoiceChatLog.e("socket读取流关闭异常！");
			}
			try {
				if(dos != null){
					dos.close();
					dos = null;
				}
			} catch (IOException e) {
				VoiceChatLog.e("data输出流关闭异常");
			}
			try {
				if(outputStream != null){
					outputStream.close();
					outputStream = null;
				}
			} catch (IOException e) {
				VoiceChatLog.e("socket输出流关闭异常！");
			}
			try {
				if(socket != null){
					socket.close();
					socket = null;
				}
			} catch (IOException e) {
				VoiceChatLog.e("socket关闭异常！");
			}
		}
	
}

	/**
	 * Loops because read may return fewer bytes than requested; end of stream before the array is
	 * full throws EOFException, and a zero-length array returns at once.
	 */
	private static void readFully(InputStream in, byte[] b) throws IOException {
		int off = 0;
		while (off < b.length) {
			int n = in.read(b, off, b.length - off);
			if (n < 0) {
				throw new EOFException();
			}
			off += n;
		}
	}
}
