/*
 * Uploads one recorded AMR file to the voice server over a TCP socket and reports the outcome to a
 * UI Handler by message code. run() connects, sends a version request, then a login request, and
 * reads a fixed-size reply after each; it goes on only while the first byte checks pass. The file
 * is then sent in 8192-byte chunks, each tagged as first, middle, last or only, and the server's
 * 19-byte reply yields the voice ID. setUploadFileName must be called before run(), and
 * cancelUpload() may be called from another thread to close the socket mid-transfer.
 */
package com.evtatra.voicechat.network;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.evtatra.voicechat.contants.VoiceMessageParam;
import com.evtatra.voicechat.model.VoiceIdBean;
import com.evtatra.voicechat.util.ByteUtils;
import com.evtatra.voicechat.util.FileUtils;
import com.evtatra.voicechat.util.VoiceChatLog;
import com.evtatra.voicechat.vcinterface.VoiceChatInterface;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;

public class TestUploadVoice implements Runnable{
	
	private Socket socket = null;
	// 登陆返回数据
	private byte[] loginReceive = null;
	// 录音服务器返回数据
	private byte[] voiceReceive = null;
	// 版本验证返回数据
	private byte[] versionReceive = null;
	private File file = null;
	private FileInputStream fileInputStream = null;
	private String amrfileName;
	private String wavfileName;
	// 文件分片次数
	private int nChunkCount;
	// 上传成功后服务器返回的语音ID
	public long voiceID;
	// 是否正在上传文件中
	public boolean isUploading = false;
	
	private Handler uiHandler;
	private Context context;
	
	
	public TestUploadVoice(Handler uiHandler, Context context){
		this.context = context;
		// The version and login replies are each read whole into these fixed-size buffers.
		this.loginReceive = new byte[12];
		this.versionReceive = new byte[16];
		this.uiHandler = uiHandler;
	}
	/**
	 * Set in run() once connected; the finally block in run() closes each one and sets it back to
	 * null.
	 */
	InputStream inputStream = null;
	OutputStream outputStream = null;
	DataOutputStream dos = null;
	
	//取消上传
	// Closing the socket closes its streams. Before run() opens it and after run() there is none.
	public void cancelUpload(){
		try {
			Socket socket = this.socket;
			if (socket != null) {
				socket.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Message 2 is sent even when there is no socket. A read or write blocked in run() then
		// fails with a socket error that is not a timeout, so run()'s catch also sends message 0
		// afterwards.
		uiHandler.sendEmptyMessage(2);
	}
	
	

	@Override
	public void run() {
		VoiceChatLog.d("---------------------连接上传服务器2---------------------");
		try {
			socket = new Socket();
			socket.setTcpNoDelay(true); // 想让发送最快
			socket.setSoTimeout(VoiceMessageParam.SOCKET_READ_TIMEOUT);

			InetSocketAddress address = new InetSocketAddress(
					VoiceMessageParam.voiceIp, VoiceMessageParam.voicePort);
			try {
				VoiceChatLog.d("正在连接上传服务器 ip:"+VoiceMessageParam.voiceIp+" port:"+VoiceMessageParam.voicePort);
				// Connection attempts are capped at 10000 ms; the read timeout set above applies
				// to every later read.
				socket.connect(address, 10000);
			} catch (SocketTimeoutException e){
				// On a connect timeout, GetVoiceServerIp runs on this same thread. The socket is
				// then rebuilt with the blocking constructor from whatever voiceIp and voicePort
				// hold afterwards, without the 10000 ms limit, and a failure there goes to the
				// outer catch.
				socket.close();
				VoiceChatLog.d("连接上传服务器2超时，重新去请求服务器2的ip和端口");
				new GetVoiceServerIp(VoiceMessageParam.GameID, VoiceMessageParam.ZoneID, VoiceChatInterface.getAppName(), VoiceChatInterface.getAppVersion()).run();
				socket = new Socket(VoiceMessageParam.voiceIp,VoiceMessageParam.voicePort);
				socket.setTcpNoDelay(true); // 想让发送最快
				socket.setSoTimeout(VoiceMessageParam.SOCKET_READ_TIMEOUT);
			}
			inputStream = socket.getInputStream();
			outputStream = socket.getOutputStream();
			dos = new DataOutputStream(outputStream);
			
			// 验证版本
			byte[] versionMsg = ReqVoiceMessage.setReqVersionMsg();
			// Each request body goes through setMsgSizeHead before it is written, both here and
			// for the login request.
			outputStream.write(ReqVoiceMessage.setMsgSizeHead(versionMsg));
			outputStream.flush();
			
			new DataInputStream(inputStream).readFully(versionReceive);
			
			ByteUtils.dumpMemory("验证版本接收的数据", versionReceive);
			// The size check only logs its verdict. Whether to continue depends only on
			// getLoginSuccess over the same reply.
			if(RtnVoiceMessage.checkRecieveDataSize(versionReceive)){
				VoiceChatLog.d("验证版本返回数据正确");
			} else {
				VoiceChatLog.d("验证版本返回数据错误");
			}
			// Any other reply sends message 0 and skips login and upload, but the finally block
			// still closes the socket.
			if (RtnVoiceMessage.getLoginSuccess(versionReceive)) {
				// 登录
				byte[] loginMsg = ReqVoiceMessage.setReqLogin(1);
				dos.write(ReqVoiceMessage.setMsgSizeHead(loginMsg));
				dos.flush();

				new DataInputStream(inputStream).readFully(loginReceive);

				ByteUtils.dumpMemory("登陆录音服务器接收的数据：", loginReceive);
				
				if(RtnVoiceMessage.checkRecieveDataSize(loginReceive)){
					VoiceChatLog.d("验证返回数据正确");
				} else {
					VoiceChatLog.d("验证返回数据错误");
				}
				
				// 判断是否登陆成功
				if (RtnVoiceMessage.getLoginSuccess(loginReceive)) {
					VoiceChatLog.d("---------------------服务器2连接成功---------------------");
					
					VoiceChatLog.d("---------------------开始发送录音---------------------");
					isUploading = true;
					file = new File(amrfileName);
					fileInputStream = new FileInputStream(file);
					// amr文件大小
					long voiceLength = file.length();
					VoiceChatLog.d("voiceLength = " + voiceLength);
					if (voiceLength > 0) {
						// Example: a 20000-byte file gives 20000 / 8192 = 2, and the remainder
						// 3616 is not 0, so nChunkCount becomes 3.
						nChunkCount = (int) (voiceLength / 8192);
					}
					if (voiceLength % 8192 != 0) {
						nChunkCount++;
					}

					byte[] chunk = new byte[8192];
					int nReadBytes = 0;
					int nUnReadBytes = 8192;
					int nRemainSend = 0;
					for (int i = 0; i < nChunkCount; i++) {
						// The last chunk holds what the full chunks leave over: 20000 - 2 * 8192 =
						// 3616 bytes in the example. If the length is an exact multiple, it comes
						// out as a full 8192.
						if (i + 1 == nChunkCount) {
							nRemainSend = (int) (voiceLength
									- (nChunkCount - 1)
									* 8192);
							nReadBytes = 0;
							nUnReadBytes = nRemainSend;

						} else {
							nRemainSend = 8192;
						}
						chunk = new byte[nRemainSend];
						byte[] buffer = new byte[8192];
						// A single read may return fewer bytes than asked for, so reading
						// continues at offset nReadBytes until the whole chunk is in buffer. A
						// negative count means the file ended before its measured length, and that
						// becomes an EOFException.
						while (nUnReadBytes > 0) {
							int bytes = 0;
							try {
								bytes = fileInputStream.read(buffer, nReadBytes,
										nUnReadBytes);
							} catch (Exception e) {
								e.printStackTrace();
								throw e;
							}
							if (bytes < 0) {
								throw new EOFException();
							}

							nReadBytes += bytes;
							nUnReadBytes -= bytes;

						}
						// Only the first chunk.length bytes of the 8192-byte buffer are sent, so
						// the shorter last chunk carries no padding.
						System.arraycopy(buffer, 0, chunk, 0, chunk.length);
						VoiceChatLog.i("第"+(i+1)+"次上传，本次上传的数据长度为" + chunk.length);
						byte[] uploadVoiceData = null;
						// The flag passed to setUploadFileMsg marks the position: 3 for a lone
						// chunk, 1 for the first, 0 for middle ones and 2 for the last. With 3
						// chunks they go 1, 0, 2.
						if (1 == nChunkCount) {
							VoiceChatLog.i("只发一个数据包");
							uploadVoiceData = ReqVoiceMessage.setUploadVoiceMsg(
									chunk, 3);
						} else if (i + 1 == nChunkCount) {
							VoiceChatLog.i("最后一个数据包");
							uploadVoiceData = ReqVoiceMessage.setUploadVoiceMsg(
									chunk, 2);
						} else if (i == 0) {
							VoiceChatLog.i("第一个数据包");
							uploadVoiceData = ReqVoiceMessage.setUploadVoiceMsg(
									chunk, 1);
						} else {
							VoiceChatLog.i("中间数据包");
							uploadVoiceData = ReqVoiceMessage.setUploadVoiceMsg(
									chunk, 0);
						}
						dos.write(uploadVoiceData);
						dos.flush();
						buffer = null;
						chunk = null;
						
						// Resetting these sets up a full 8192-byte read for the next chunk; the
						// last-chunk branch replaces nUnReadBytes.
						nReadBytes = 0;
						nUnReadBytes = 8192;
					}
					
					VoiceChatLog.i("准备接收返回数据");

					// The whole 19-byte reply is read, however many reads it takes; a connection
					// closed before that fails through the catch.
					voiceReceive = new byte[19];
					new DataInputStream(inputStream).readFully(voiceReceive);
					ByteUtils.dumpMemory("上传成功返回的数据是:", voiceReceive);
					VoiceIdBean voiceIdBean = RtnVoiceMessage
							.getVoiceId(voiceReceive);
					// A rejected upload throws here, so the outer catch sends message 0 and
					// neither the rename nor the success message happens.
					if (voiceIdBean.isRtnFlag()) {
						voiceID = voiceIdBean.getVoiceID();
						VoiceChatLog.d("服务器返回的语音ID：" + voiceID);
					} else {
						throw new IOException("服务器拒绝了上传");
					}
					
					VoiceChatLog.d("voiceIdBean = " + voiceIdBean);
					
					if (fileInputStream != null) {
						fileInputStream.close();
						fileInputStream = null;
					}
					file = null;

					// The file is renamed only after its stream is closed, and the voice ID
					// becomes the base of the new name in VOICE_DATA_DIR.
					FileUtils.renameFile(amrfileName, FileUtils.VOICE_DATA_DIR + voiceID + ".amr");
					VoiceChatLog.d("renameFile " + amrfileName + " to "
							+ FileUtils.VOICE_DATA_DIR + voiceID
							+ ".amr");
					
					Bundle bundle = new Bundle();
					bundle.putLong("id", voiceIdBean.getVoiceID());
					bundle.putFloat("duration", FileUtils.duration);
					// Message 1 carries the voice ID under "id" and FileUtils.duration under
					// "duration".
					Message message = new Message();
					message.setData(bundle);
					message.what  = 1;
					uiHandler.sendMessage(message);
					VoiceChatLog.d("---------------------上传成功---------------------");

					isUploading = false;

				} else {
					uiHandler.sendEmptyMessage(0);
					VoiceChatLog.e("---------------------上传服务器2登陆失败---------------------");
				}
			} else {
				uiHandler.sendEmptyMessage(0);
				VoiceChatLog.e("---------------------上传服务器2验证版本失败---------------------");
			}
		} catch (Exception e) {
			// A read timeout maps to message 3 and any other exception to 0. This includes
			// failures during the version check and login, before isUploading is set.
			if(e instanceof SocketTimeoutException) {
				uiHandler.sendEmptyMessage(3);
			} else {
				uiHandler.sendEmptyMessage(0);
			}
			
			VoiceChatLog.e("UploadVoice Exception", e);
		} finally {
			// Each close has its own try, so a failure closing one stream still lets the rest be
			// closed, in the order file, input, data output, output, socket.
			isUploading = false;
			try {
				if (fileInputStream != null) {
					fileInputStream.close();
					fileInputStream = null;
				}
			} catch (IOException ioe) {
				VoiceChatLog.e("amr文件读取流关闭异常！");
			}

			try {
				if (inputStream != null) {
					inputStream.close();
					inputStream = null;
				}
			} catch (IOException ioe) {
				VoiceChatLog.e("socket读取流关闭异常！");
			}

			try {
				if (dos != null) {
					dos.close();
					dos = null;
				}
			} catch (IOException ioe) {
				VoiceChatLog.e("data输出流关闭异常");
			}

			try {
				if (outputStream != null) {
					outputStream.close();
					outputStream = null;
				}
			} catch (IOException ioe) {
				VoiceChatLog.e("socket输出流关闭异常！");
			}

			try {
				if (socket != null) {
					socket.close();
					socket = null;
				}
			} catch (IOException ioe) {
				VoiceChatLog.e("socket关闭异常！");
			}

		}
	}
	
	/**
	 * This must be called before run(). It opens amrfileName only after a successful login, and a
	 * null name then fails inside the catch with message 0.
	 */
	public void setUploadFileName(String amrfileName, String wavfileName){
		this.amrfileName = amrfileName;
		this.wavfileName = wavfileName;
	}
}
