/*
 * Finds the voice server address in two stages and runs as a Runnable on its own thread. run()
 * downloads a JSON config, picks a random entry from its "servers" array as the relay and calls
 * tryConnectServer(). Over one socket, tryConnectServer() checks the version, logs in and asks for
 * the voice server address for Gid and Zid. On success the address goes into the static
 * VoiceMessageParam.voiceIp and voicePort; on failure run() tries the other entries in order.
 * disconnect() can be called from another thread to stop later attempts and to keep a late result
 * from being stored.
 */
package com.evtatra.voicechat.network;

import com.evtatra.voicechat.contants.VoiceMessageParam;
import com.evtatra.voicechat.model.SocketBean;
import com.evtatra.voicechat.util.ByteUtils;
import com.evtatra.voicechat.util.IpUtils;
import com.evtatra.voicechat.util.VoiceChatLog;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URL;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 获取语音服务器ip地址
 */
public class GetVoiceServerIp implements Runnable {

	/**
	 * Kept in a field so the finally block of tryConnectServer can close it on every path; each
	 * attempt opens a new socket.
	 */
	private Socket socket = null;

	/**
	 * Reply buffers match the exact reply lengths, because readFully blocks until the whole array
	 * is filled.
	 */
	byte[] loginReceive = null;
	byte[] versionReceive = null;
	byte[] receive = null;

	// 当前使用的服务器
	int curServerIndex = -1;

	/**
	 * Filled by run() from the config's "servers" array and read again by the fallback loop.
	 */
	JSONArray serverJsonArray;

	// 强制关闭当前连接。
	volatile boolean isForceDisconnect = false;

	/**
	 * Sent in the address request after a cast to short, so only the low 16 bits reach the server.
	 */
	int Gid;
	int Zid;

	String appName;
	String appVer;

	public GetVoiceServerIp(int gid, int zid, String appName, String appVer) {
		// Version reply 16 bytes, login reply 11, address reply 17; each attempt overwrites the
		// whole buffer.
		versionReceive = new byte[16];
		loginReceive = new byte[11];
		receive = new byte[17];

		Gid = gid;
		Zid = zid;

		this.appName = appName;
		this.appVer = appVer;
	}

	/**
	 * 
	 * @return true 连接成功
	 */
	private boolean tryConnectServer() {

		// Becomes true only once the address reply has been read and stored; every exception path
		// returns false.
		boolean isConnected = false;
		try {
			// Connects to whatever relay run() last set through
			// VoiceMessageParam.setServerAddress, so that call must come first.
			socket = new Socket(VoiceMessageParam.SERVER_IP,
					VoiceMessageParam.SERVER_PORT);
			// With this timeout, a short reply makes readFully throw instead of blocking forever;
			// the catch below turns that into a failed attempt.
			socket.setSoTimeout(VoiceMessageParam.SOCKET_READ_TIMEOUT);

			InputStream socketIn = socket.getInputStream();
			OutputStream socketOut = socket.getOutputStream();

			// 验证版本号
			socketOut.write(ReqVoiceMessage.setMsgSizeHead(ReqVoiceMessage
					.setReqVersionMsg()));
			socketOut.flush();

			// The size check after this read only logs, so a mismatched length prefix does not
			// stop the exchange.
			new DataInputStream(socketIn).readFully(versionReceive);
			ByteUtils.dumpMemory("验证版本接收的数据", versionReceive);
			VoiceChatLog.d(RtnVoiceMessage.checkRecieveDataSize(versionReceive) ? "验证版本返回数据正确"
					: "验证版本返回数据错误");

			// 验证版本是否通过
			if (RtnVoiceMessage.getLoginSuccess(versionReceive)) {
				// The login request is just the 6-byte head for message 900 inside the 4-byte
				// length prefix.
				socketOut.write(ReqVoiceMessage.setMsgSizeHead(ReqVoiceMessage
						.setVoiceMessageHead(ReqVoiceMessage.SLB_LOGIN_REQ)));
				socketOut.flush();

				new DataInputStream(socketIn).readFully(loginReceive);
				ByteUtils.dumpMemory("登陆中转服务器接收的数据：", loginReceive);
				VoiceChatLog.d(RtnVoiceMessage.checkRecieveDataSize(loginReceive) ? "验证返回数据正确"
						: "验证返回数据错误");

				// 服务器登陆验证
				if (RtnVoiceMessage.getLoginSuccess(loginReceive)) {
					VoiceChatLog
							.d("---------------------服务器1连接成功---------------------");

					VoiceChatLog.d("---------------------请求IP地址---------------------");
					socketOut.write(ReqVoiceMessage.setMsgSizeHead(ReqVoiceMessage
							.setReqAddressMsg(Gid, Zid)));// gid, 区id
					socketOut.flush();

					if (socket.isConnected()) {// 验证socket是否完全连接

						if (!socket.isInputShutdown()) {// 验证是否断开输入
							// Address reply layout: 4-byte prefix, 6-byte head, status at index
							// 10, IPv4 at 11..14 and port at 15..16.
							new DataInputStream(socketIn).readFully(receive);
							ByteUtils.dumpMemory("请求录音服务器IP接收的数据：", receive);
							VoiceChatLog
									.d(RtnVoiceMessage
											.checkRecieveDataSize(receive) ? "验证返回数据正确"
											: "验证返回数据错误");

							SocketBean socketAddress = RtnVoiceMessage
									.getVoiceServerAddress(receive);
							VoiceChatLog.d("录音服务器IP---："
									+ socketAddress.getIp());
							VoiceChatLog.d("录音服务器IP---："
									+ IpUtils.long2StringIp(socketAddress
											.getIp()));
							VoiceChatLog.d("录音服务器端口---："
									+ socketAddress.getPort());

							// 保存服务器地址, unless a newer lookup has taken over
							if (isForceDisconnect) {
								// If disconnect() was called while this lookup waited, the result
								// stays out of the shared static address.
								return false;
							}
							// Stored as dotted text in static fields shared with the rest of the
							// program; this is the class's only output.
							VoiceMessageParam.voiceIp = IpUtils
									.long2StringIp(socketAddress.getIp());
							VoiceMessageParam.voicePort = socketAddress
									.getPort();

							VoiceChatLog
									.d("----------服务器1获取IP地址成功------------");
							isConnected = true;// 连接成功

						}
					} else {
						VoiceChatLog.e("-------服务器1验证版本失败--------------");
					}
					// 服务器登陆验证失败
				} else {
					VoiceChatLog.e("----------服务器1登陆失败--------------");
				}
				// 验证版本号失败
			} else {
				VoiceChatLog.e("----------服务器1验证版本失败-------------");

			}

		} catch (Exception e) {
			VoiceChatLog.e("GetVoiceServerIp Exception", e);
			e.printStackTrace();
		} finally {
			try {
				// Runs after success, failure and exception alike, so no socket outlives an
				// attempt; the field is nulled even if close throws.
				if (socket != null) {
					socket.close();
					socket = null;
					VoiceChatLog.d("socket 关闭");
				}
			} catch (Exception e) {
				VoiceChatLog.e("socket 关闭异常");
				socket = null;
			}
		}
		return isConnected;
	}

	/**
	 * 标记强制断开, 不再保存服务器地址, 停止继续尝试连接其他服务器
	 */
	public void disconnect() {
		VoiceChatLog
				.d("---------------------强制关闭之前的连接---------------------");
		// Only sets the flag and closes no socket, so a read in progress runs until it completes
		// or times out. run() checks the flag after each fallback attempt, and tryConnectServer
		// checks it before storing a result.
		isForceDisconnect = true;
	}

	@Override
	public void run() {
		VoiceChatLog
				.d("---------------------获取服务器地址---------------------");

		InputStream jsonIn = null;
		// 获取json
		String strJson = "";
		try {
			// CONFIG_URL is appended to directly, so it must end where a query parameter can
			// begin. The current time as id makes each request URL differ.
			URL url = new URL(
					new StringBuilder(VoiceMessageParam.CONFIG_URL)
							.append("clientSys=").append(appName)
							.append("&clientResVer=").append(appVer)
							.append("&id=").append(System.currentTimeMillis())
							.toString());
			VoiceChatLog.d(url.toString());
			jsonIn = url.openStream();
			BufferedReader reader = new BufferedReader(new InputStreamReader(
					jsonIn));
			String sLine = "";
			// Lines are joined without separators, which JSON parsing does not need.
			while ((sLine = reader.readLine()) != null) {
				strJson += sLine;
			}
			VoiceChatLog.d("服务器配置：" + strJson);
			VoiceChatLog
					.d("---------------------获取服务器地址成功，开始解析---------------------");
		} catch (Exception e) {
			e.printStackTrace();
			VoiceChatLog
					.e("---------------------获取json服务器地址异常---------------------");
			// A failed fetch ends the run with no server tried and the static address unchanged;
			// the finally block still closes the stream.
			return;
		} finally {
			try {
				if (jsonIn != null) {
					jsonIn.close();
				}
			} catch (Exception e) {
				VoiceChatLog
						.e("---------------------配置服务器据数流关闭异常---------------------");
			}
		}

		try {
			// Expects an object whose "servers" array holds entries with "ip" and "port"; bad JSON
			// or a missing key ends the run through the catch below.
			serverJsonArray = new JSONObject(strJson).getJSONArray("servers");
			Random rand = new Random(System.currentTimeMillis());
			VoiceChatLog.d("serverJsonArray length:"
					+ serverJsonArray.length());
			if (serverJsonArray.length() > 0) {
				// Random start spreads clients over relays: with 3 servers, a draw of 742 gives
				// index 742 % 3 = 2.
				curServerIndex = rand.nextInt(1000) % serverJsonArray.length();
				VoiceChatLog.d("curServerIndex is:" + curServerIndex);
				JSONObject serverInfo = serverJsonArray
						.getJSONObject(curServerIndex);
				String ip = serverInfo.getString("ip");
				int port = serverInfo.getInt("port");
				VoiceMessageParam.setServerAddress(ip, port);

				VoiceChatLog
						.d(new StringBuilder("---------------------服务器地址解析成功:ip=")
								.append(ip).append(" port=").append(port)
								.append("---------------------").toString());
			} else {
				// An empty server list ends the run without any connection.
				VoiceChatLog
						.d("---------------------服务器地址解析失败,没有获取到任何服务器地址---------------------");
				return;
			}

		} catch (JSONException e) {
			VoiceChatLog
					.d("---------------------服务器地址解析失败,请检查服务器配置文件---------------------");
			e.printStackTrace();
			return;
		}

		// 连接服务器1
		VoiceChatLog.d("---------------------连接服务器1---------------------");
		boolean bConnectSucceed = tryConnectServer();
		// 连接其他服务器
		int iFirst = 0;
		// If the random pick was index 0, the fallback starts at 1 so that relay is not tried
		// twice.
		if (0 == curServerIndex) {
			iFirst++;
		}

		// Walks the list in order and stops at the first success.
		for (int i = iFirst; i < serverJsonArray.length()
				&& !bConnectSucceed; i++) {
			VoiceChatLog
					.d("---------------------连接服务器失败，试图连接其他服务器中---------------------");
			try {
				JSONObject serverInfo = serverJsonArray.getJSONObject(i);
				String ip = serverInfo.getString("ip");
				int port = serverInfo.getInt("port");
				// Each fallback overwrites the relay address before its attempt, so after a full
				// failure VoiceMessageParam holds the last entry tried.
				VoiceMessageParam.setServerAddress(ip, port);

				VoiceChatLog
						.d(new StringBuilder("---------------------服务器地址解析成功:ip=")
								.append(ip).append(" port=").append(port)
								.append("---------------------").toString());
				bConnectSucceed = tryConnectServer();

			} catch (JSONException e) {
				VoiceChatLog
						.d("---------------------服务器地址解析失败,请检查服务器配置文件1---------------------");
				// A bad entry is skipped and the loop goes on to the next.
				e.printStackTrace();
			}
			// 跳过已经尝试过的服务器
			if (i + 1 == curServerIndex) {
				// Skips the random pick: with 3 servers and curServerIndex 1, after i = 0 this
				// sets i to 1 and the loop step makes it 2.
				i++;
			}
			// Checked only after an attempt finishes, so a disconnect stops the next attempt, not
			// the current one.
			if (isForceDisconnect) {// 强制关闭退出。
				VoiceChatLog.d("---------------------该次连接被强制关闭---------------------");
				return;
			}
		}
	}
}
