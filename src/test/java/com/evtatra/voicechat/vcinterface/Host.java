package com.evtatra.voicechat.vcinterface;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.evtatra.voicechat.contants.VoiceMessageParam;
import com.evtatra.voicechat.util.FileUtils;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.function.BooleanSupplier;

import voicehost.HostDevices;
import voiceserver.VoiceServers;

/** What the tests share: the host's stand-ins, the SDK started on them, waiting on callbacks. */
final class Host {
	static VoiceServers servers;

	/** Starts the server stand-in once, gives the host its devices and starts the SDK on them. */
	static void start() throws IOException {
		if (servers == null) {
			servers = new VoiceServers(0);
		}
		VoiceMessageParam.CONFIG_URL = servers.configUrl();
		HostDevices.install();
		VoiceChatInterface.initWithGameId(RuntimeEnvironment.getApplication(), 7, 1, 42, "test", "1.0");
	}

	/** Runs the main looper until done holds, for at most 10 s. */
	static void await(String what, BooleanSupplier done) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while (!done.getAsBoolean()) {
			assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
	}

	static File file(String name) {
		return new File(FileUtils.VOICE_DATA_DIR + name);
	}

	static void write(String name, byte[] data) throws IOException {
		try (FileOutputStream out = new FileOutputStream(file(name))) {
			out.write(data);
		}
	}

	/** A voice server's upload reply: size 15, head, id 0, byte 18 = 1 (rejected). */
	static final byte[] REJECTED = {15, 0, 0, 0, (byte) 0xFC, 8, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1};

	interface Script {
		void play(InputStream in, OutputStream out) throws Exception;
	}

	/** A voice server that answers the version check and the login with ok, then plays script. */
	static ServerSocket peer(Script script) throws IOException {
		ServerSocket peer = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
		new Thread(() -> {
			try (Socket socket = peer.accept()) {
				InputStream in = socket.getInputStream();
				OutputStream out = socket.getOutputStream();
				in.readNBytes(19);
				out.write(new byte[] {12, 0, 0, 0, (byte) 0xFC, 12, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0});
				in.readNBytes(11);
				out.write(new byte[] {8, 0, 0, 0, (byte) 0xFC, 6, 0, 0, 0, 0, 0, 0});
				script.play(in, out);
			} catch (Exception e) {
				// closed by the client
			}
		}).start();
		VoiceMessageParam.voicePort = peer.getLocalPort();
		return peer;
	}
}
