package com.evtatra.voicechat.example;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.evtatra.voicechat.callback.DownloadCallBackListener;
import com.evtatra.voicechat.callback.PlayCallBackListener;
import com.evtatra.voicechat.callback.RecordCallBackListener;
import com.evtatra.voicechat.callback.UploadCallBackListener;
import com.evtatra.voicechat.callback.VoiceToWordCallBackListener;
import com.evtatra.voicechat.contants.VoiceMessageParam;
import com.evtatra.voicechat.vcinterface.VoiceChatInterface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import voicehost.HostDevices;
import voiceserver.VoiceServers;

/**
 * A game's use of the SDK: record a voice, upload it, turn it into text, download it again and
 * play it. Run it with `mvn -q test -Dtest=VoiceChatExample`. Robolectric is the Android host; the
 * stand-ins in stubs/ play the servers, the microphone and the speaker.
 */
@RunWith(RobolectricTestRunner.class)
public class VoiceChatExample {
	long voiceId;
	boolean done;

	@Test
	public void recordSendFetchPlayAndConvert() throws Exception {
		// The host's part: servers, microphone and speaker.
		VoiceServers servers = new VoiceServers(0);
		VoiceMessageParam.CONFIG_URL = servers.configUrl();
		HostDevices.install();

		// The game's part.
		VoiceChatInterface.setLogDebug(true);
		say("initWithGameId -> " + VoiceChatInterface.initWithGameId(RuntimeEnvironment.getApplication(),
				1, 1, 1001, "example", "1.0"));
		await("the server address", () -> VoiceMessageParam.voiceIp != null);
		say("voice server " + VoiceMessageParam.voiceIp + ":" + VoiceMessageParam.voicePort);
		VoiceChatInterface.setVoice2Word(true, "example-app");

		check("startRecord", VoiceChatInterface.startRecord(new RecordCallBackListener() {
			public void onStart() { say("onStart"); }
			public void onStop(float time) { say("onStop " + time); }
			public void onError(String error) { fail("onError " + error); }
			public void onTimeRemain(float time) { say("onTimeRemain " + time); }
			public void onTimeUp(String message) { say("onTimeUp " + message); }
			public void onVolume(double volume) { say("onVolume " + Math.round(volume) + " dB"); }
		}), 201);
		long end = System.currentTimeMillis() + 2000;
		await("2 s of recording", () -> System.currentTimeMillis() > end);
		check("stopRecord", VoiceChatInterface.stopRecord(), 204);

		check("uploadVoiceFile", VoiceChatInterface.uploadVoiceFile(new UploadCallBackListener() {
			public void onSuccess(long id) { say("upload onSuccess " + id); voiceId = id; }
			public void onFailed(String error) { fail("upload onFailed " + error); }
		}), 210);
		await("the upload", () -> voiceId != 0);
		// The upload kept the recording's wav as <id>.wav for speech to text; deleting the local
		// copy deletes it too, so convert first.
		check("convertVoice2Word", VoiceChatInterface.convertVoice2Word(voiceId, new VoiceToWordCallBackListener() {
			public void onSuccess(long id, String words) { say("convert onSuccess " + id + " " + words); done = true; }
			public void onError(long id, String error) { fail("convert onError " + id + " " + error); }
		}), 604);
		awaitDone("the words");
		say("deleteVoiceFileByID " + VoiceChatInterface.deleteVoiceFileByID(voiceId));

		check("downloadVoiceFile", VoiceChatInterface.downloadVoiceFile(voiceId, new DownloadCallBackListener() {
			public void onSuccess(long id) { say("download onSuccess " + id); done = true; }
			public void onFailed(long id, String error) { fail("download onFailed " + id + " " + error); }
		}), 508);
		awaitDone("the download");

		check("playAudio", VoiceChatInterface.playAudio(voiceId, new PlayCallBackListener() {
			public void onSuccess() { say("play onSuccess"); done = true; }
			public void onFailed(String error) { fail("play onFailed " + error); }
		}), 301);
		awaitDone("the end of the playback");

	}

	static void say(String line) {
		System.out.println("[example] " + line);
	}

	static void fail(String line) {
		say(line);
		throw new AssertionError(line);
	}

	static void check(String step, int code, int expected) {
		say(step + " -> " + code);
		if (code != expected) {
			fail(step + " failed: expected " + expected);
		}
	}

	void awaitDone(String what) throws InterruptedException {
		done = false;
		await(what, () -> done);
	}

	/** Runs the main looper, its clock too, until done holds; gives up after 30 s. */
	static void await(String what, BooleanSupplier done) throws InterruptedException {
		long end = System.currentTimeMillis() + 30000;
		while (!done.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				fail("timed out waiting for " + what);
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(10);
		}
	}
}
