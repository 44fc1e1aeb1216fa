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
}
