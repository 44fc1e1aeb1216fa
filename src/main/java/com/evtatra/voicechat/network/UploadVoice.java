/*
 * Uploads a recorded AMR file to the voice server over a TCP socket and reports the outcome to a
 * UI Handler. The caller sets the file names with setUploadFileName and then executes run(), which
 * connects, sends a version request and then a login request, streams the file in 8192-byte
 * chunks, reads back a voice ID and renames the file after it. Handler codes are 1 with id and
 * duration on success, 0 on failure, 3 on a read timeout, and 2 from cancelUpload. cancelUpload,
 * called from another thread, reads the same socket field to interrupt run().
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
import java.net.SocketAddress;
import java.net.SocketTimeoutException;

public class UploadVoice implements Runnable {

	private Socket socket = null;// 连接上传服务器的socket

	private Context context;
	/*
	 * 保存读取的结果
	 */
	private byte[] loginReceive = null;

	/*
	 * 保存读取的结果
	 */
	private byte[] voiceReceive = null;

	private byte[] versionReceive = null;

	private int nChunkCount;
	private String amrfileName;
	private String wavfileName;

	private File file = null;
	private FileInputStream fileInputStream = null;

	// 是否正在上传
	public boolean isUploading = false;

	InputStream inputStream = null;
	OutputStream outputStream = null;
	DataOutputStream dos = null;

	/**
	 * Set from the server's final reply after a successful upload, and used as the new file name.
	 */
	public long voiceID;
	private Handler uiHandler;

	/**
	 * The reply buffers are sized once here. readFully in run() blocks until exactly 16 version
	 * bytes and 12 login bytes arrive, so these lengths fix the expected reply sizes.
	 */
	public UploadVoice(Handler handler, Context context) {
		this.context = context;
		loginReceive = new byte[12];
		versionReceive = new byte[16];
		uiHandler = handler;
	}
	
	public void cancelUpload(){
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

		// Code 2 is sent whether or not a socket was open. If run() was blocked on the socket, the
		// close makes that call fail with an exception other than a timeout, so run() also sends
		// 0.
		uiHandler.sendEmptyMessage(2);
	}

	@Override
	public void run() {
		long voiceLength;
		VoiceChatLog.d("---------------------连接上传服务器2---------------------");
		try {
			socket = new Socket();
			socket.setTcpNoDelay(true);//禁用Nagle算法
			socket.setSoTimeout(VoiceMessageParam.SOCKET_READ_TIMEOUT);
			SocketAddress socketAddr = new InetSocketAddress(VoiceMessageParam.voiceIp, VoiceMessageParam.voicePort);
			try {
				VoiceChatLog.d("正在连接上传服务器 ip:"+VoiceMessageParam.voiceIp + " port:"+VoiceMessageParam.voicePort);
				// The connect waits at most 10000 ms. On timeout the server address is requested
				// again on this same thread, since the task's run() is called directly. The second
				// connect uses the address fields as they stand after that, through the
				// constructor's untimed connect.
				socket.connect(socketAddr,10000);
			}catch (SocketTimeoutException e) {
				socket.close(); 
				VoiceChatLog.d("连接上传服务器2超时，重新去请求服务器2的ip和端口");
				GetVoiceServerIp taskGetServerIp = 
						new GetVoiceServerIp(VoiceMessageParam.GameID, VoiceMessageParam.ZoneID, VoiceChatInterface.getAppName(), VoiceChatInterface.getAppVersion());
					taskGetServerIp.run();
				socket = new Socket(VoiceMessageParam.voiceIp,VoiceMessageParam.voicePort);
				socket.setTcpNoDelay(true);
				socket.setSoTimeout(VoiceMessageParam.SOCKET_READ_TIMEOUT);
			}
			
			inputStream = socket.getInputStream();
			outputStream = socket.getOutputStream();
			dos = new DataOutputStream(outputStream);
			
			// Each request gets its size header prepended by setMsgSizeHead before it is written.
			byte[] sendData = ReqVoiceMessage.setReqVersionMsg();
			sendData = ReqVoiceMessage.setMsgSizeHead(sendData);
			
			outputStream.write(sendData);
			outputStream.flush();

			new DataInputStream(inputStream).readFully(versionReceive);
			ByteUtils.dumpMemory("验证版本接收的数据", versionReceive);

			// The size check only logs. Whether to continue depends on getLoginSuccess, which is
			// applied to the version reply as well as to the login reply.
			if (RtnVoiceMessage.checkRecieveDataSize(versionReceive)) {
				VoiceChatLog.d("验证版本返回数据正确");
			} else {
				VoiceChatLog.d("验证版本返回数据错误");
			}

			boolean verionSuccess = RtnVoiceMessage
					.getLoginSuccess(versionReceive);
			if(verionSuccess){
				byte[] sendLoginData = ReqVoiceMessage.setReqLogin(1);
				sendLoginData = ReqVoiceMessage.setMsgSizeHead(sendLoginData);
				
				dos.write(sendLoginData);
				dos.flush();
						
						
				new DataInputStream(inputStream).readFully(loginReceive);
				ByteUtils.dumpMemory("登陆录音服务器接收的数据：", loginReceive);
	
				if (RtnVoiceMessage.checkRecieveDataSize(loginReceive)) {
					VoiceChatLog.d("验证返回数据正确");
				} else {
					VoiceChatLog.d("验证返回数据错误");
				}
	
				boolean loginSuccess = RtnVoiceMessage
						.getLoginSuccess(loginReceive);
				if (loginSuccess) {
					VoiceChatLog.d("---------------------服务器2连接成功---------------------");
					VoiceChatLog.d("---------------------开始发送录音---------------------");
					isUploading = true;
					file = new File(amrfileName);
					fileInputStream = new FileInputStream(file);
					voiceLength = file.length();
					VoiceChatLog.d("voiceLength = " + voiceLength);
					// Example: 20000 bytes gives 20000/8192 = 2 full chunks plus a remainder of
					// 3616, so 3 chunks, the last one 20000 - 2*8192 = 3616 bytes.
					if (voiceLength > 0) {
						nChunkCount = (int) (voiceLength / 8192);
					}
					if ((voiceLength % 8192) != 0) {
						nChunkCount++;
					}
					byte[] temp = new byte[8192];
					for (int i = 0; i < nChunkCount; i++) {
						int retallReadbyte = 0;
						int realReadByte;
						int nBufLen;
						if ((i + 1) == nChunkCount) { // the last chunk
							nBufLen = (int) (voiceLength - (nChunkCount - 1)
									* 8192);
						} else {
							nBufLen = 8192;
						}
						byte[] audioData = new byte[nBufLen];
						// read may return fewer bytes than asked, so this loops and appends at
						// offset retallReadbyte. The offset plus the remaining count always equals
						// the chunk size, at most 8192, so temp is large enough. A -1 before the
						// chunk is complete means the file holds fewer bytes than its measured
						// length.
						while (nBufLen > 0) {
							realReadByte = 0;
							try {
								realReadByte = fileInputStream.read(temp, retallReadbyte,nBufLen);
							} catch (Exception e) {
								e.printStackTrace();
								throw e;
							}
							if (realReadByte < 0) {
								throw new EOFException();
							}
							retallReadbyte += realReadByte;
							nBufLen -= realReadByte;
						}
						System.arraycopy(temp, 0, audioData, 0,
								audioData.length);
						VoiceChatLog.i("第" + (i + 1) + "次上传，本次上传的数据长度为"
								+ audioData.length);
						// The flag gives the chunk's position: 3 for a lone chunk, 1 for the
						// first, 0 for a middle one, 2 for the last. The single-chunk test must
						// come first, because a lone chunk is both first and last.
						if (1 == nChunkCount) {
							VoiceChatLog.i("只发一个数据包");
							sendData = ReqVoiceMessage.setUploadVoiceMsg(
									audioData, 3);
						} else if ((i + 1) == nChunkCount) {
							VoiceChatLog.i("最后一个数据包");
							sendData = ReqVoiceMessage.setUploadVoiceMsg(
									audioData, 2);
						} else if (i == 0) {
							VoiceChatLog.i("第一个数据包");
							sendData = ReqVoiceMessage.setUploadVoiceMsg(
									audioData, 1);
						} else {
							VoiceChatLog.i("中间数据包");
							sendData = ReqVoiceMessage.setUploadVoiceMsg(
									audioData, 0);
						}
						dos.write(sendData);
						dos.flush();
					}
					VoiceChatLog.i("准备接收返回数据");
					// The whole 19-byte reply is read, however many reads it takes; a connection
					// closed before that fails through the catch.
					voiceReceive = new byte[19];
					new DataInputStream(inputStream).readFully(voiceReceive);
					ByteUtils.dumpMemory("上传成功返回的数据是:", voiceReceive);
					VoiceIdBean voiceIdBean = RtnVoiceMessage.getVoiceId(voiceReceive);
					// A refused upload becomes an IOException, so the catch below reports code 0
					// like any other failure.
					if(voiceIdBean.isRtnFlag()){
						voiceID = voiceIdBean.getVoiceID();
						VoiceChatLog.d("服务器返回的语音ID："+voiceID);
					} else {
						throw new IOException("服务器拒绝了上传");
					}
					VoiceChatLog.d("voiceIdBean = "+voiceIdBean);
					//文件关闭
					if (fileInputStream != null) {
						fileInputStream.close();
						fileInputStream = null;
					}
					file = null;
					// The file is renamed to VOICE_DATA_DIR plus the voice ID plus .amr, so its
					// name carries the ID the server returned.
					FileUtils.renameFile(amrfileName,
							FileUtils.VOICE_DATA_DIR + voiceID + ".amr");
					VoiceChatLog.d("renameFile "+ amrfileName +" to " + FileUtils.VOICE_DATA_DIR + voiceID + ".amr");
					Bundle data = new Bundle();
					data.putLong("id", voiceIdBean.getVoiceID());
					data.putFloat("duration", FileUtils.duration);
					Message msg = new Message();
					msg.setData(data);
					msg.what = 1;
					uiHandler.sendMessage(msg);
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
			// Only a SocketTimeoutException, meaning a read exceeded SOCKET_READ_TIMEOUT, maps to
			// code 3. Any other failure, including a connect failure or a closed socket, maps to
			// 0.
			if(e instanceof SocketTimeoutException){
				//socket超时
				uiHandler.sendEmptyMessage(3);
			}else {
				uiHandler.sendEmptyMessage(0);
			}
			VoiceChatLog.e("UploadVoice Exception", e);
		}finally{
			// Each close sits in its own try, so one failure does not leave later resources open.
			// Nulling the fields means cancelUpload finds no socket once the run has ended.
			isUploading = false;
			try {
				if(fileInputStream != null){
					fileInputStream.close();
					fileInputStream = null;
				}
			} catch (IOException e) {
				VoiceChatLog.e("amr文件读取流关闭异常！");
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
	 * Must be called before run(). A null amrfilename makes new File throw, which run() reports as
	 * code 0.
	 */
	public void setUploadFileName(String amrfilename,String wavfileName) {
		this.amrfileName = amrfilename;
		this.wavfileName = wavfileName;
	}
}
