/*
 * Robolectric tests of recording through VoiceChatInterface: the result code for each state, the
 * automatic stop at the time limit, and the cleanup and deletion of local voice files. The
 * listener turns callbacks into event strings.
 */
package com.evtatra.voicechat.vcinterface;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.evtatra.voicechat.callback.RecordCallBackListener;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RecordTest {
	final List<String> events = new ArrayList<>();
	double loudest;
	final RecordCallBackListener listener = new RecordCallBackListener() {
		public void onStart() { events.add("start"); }
		public void onStop(float time) { events.add("stop " + (time >= 1)); }
		public void onError(String error) { events.add("error"); }
		public void onTimeRemain(float time) { events.add("remain"); }
		public void onTimeUp(String message) { events.add("timeup"); }
		public void onVolume(double volume) { loudest = Math.max(loudest, volume); }
	};

	@Before
	public void setUp() throws Exception {
		Host.start();
	}

	@Test
	public void recordsAVoiceIntoAmr() throws Exception {
		assertEquals(201, VoiceChatInterface.startRecord(listener));
		// 1.5 s is past the one-second minimum, so stopping answers 204 with a successful stop
		// event.
		Thread.sleep(1500);
		Host.await("volume", () -> loudest > 0);
		assertEquals(204, VoiceChatInterface.stopRecord());
		assertEquals(List.of("start", "stop true"), events);
		byte[] amr = Files.readAllBytes(Host.file("RecordAudioBak.amr").toPath());
		assertEquals("#!AMR\n", new String(amr, 0, 6, "US-ASCII"));
		assertTrue(amr.length > 20000);
	}

	@Test
	public void stopAndCancelAnswerByState() throws Exception {
		assertEquals(201, VoiceChatInterface.startRecord(listener));
		// Stopping at once is too short, which gives 207, an error event and a removed wav.
		assertEquals(207, VoiceChatInterface.stopRecord());
		assertEquals(List.of("start", "error"), events);
		assertFalse(Host.file("RecordAudio.wav").exists());
		// With nothing recording, both stop and cancel answer 211.
		assertEquals(211, VoiceChatInterface.stopRecord());
		assertEquals(211, VoiceChatInterface.cancelRecord());
		assertEquals(201, VoiceChatInterface.startRecord(listener));
		// Cancelling a running recording answers 205 and leaves nothing to stop.
		assertEquals(205, VoiceChatInterface.cancelRecord());
		assertEquals(211, VoiceChatInterface.stopRecord());
		// Starting again while recording starts the clock again.
		assertEquals(201, VoiceChatInterface.startRecord(listener));
		Thread.sleep(1300);
		// The 1.3 s already recorded does not count, so this stop still answers 207.
		assertEquals(201, VoiceChatInterface.startRecord(listener));
		assertEquals(207, VoiceChatInterface.stopRecord());
	}

	@Test
	public void stopsItselfAtTheTimeLimit() throws Exception {
		VoiceChatInterface.setRecordMaxTime(1.2f);
		try {
			assertEquals(201, VoiceChatInterface.startRecord(listener));
			Host.await("time up", () -> events.contains("timeup"));
		} finally {
			// The limit is static, so it is put back for the other tests even on failure.
			VoiceChatInterface.setRecordMaxTime(60);
		}
		assertTrue(events.contains("remain"));
		assertTrue(events.indexOf("remain") < events.indexOf("timeup"));
		// The automatic stop leaves nothing recording, so stopRecord answers 211, and the amr
		// holds more than its 6-byte header.
		assertEquals(211, VoiceChatInterface.stopRecord());
		assertTrue(Host.file("RecordAudioBak.amr").length() > 6);
	}

	@Test
	public void managesTheLocalFiles() throws Exception {
		long now = System.currentTimeMillis();
		for (int i = 0; i < 12; i++) {
			Host.write(i + ".amr", new byte[1024 * 1024]);
			// File i is 1 MiB and (12 - i) minutes old, so 0.amr is the oldest.
			Host.file(i + ".amr").setLastModified(now - (12 - i) * 60000L);
		}
		VoiceChatInterface.clearOldAudioFiles();
		// Cleanup finishes later, so the test waits for 7.amr to vanish.
		Host.await("cleanup", () -> !Host.file("7.amr").exists());
		for (int i = 0; i < 12; i++) {
			// Only the four newest files, 8 to 11, survive.
			assertEquals("file " + i, i > 7, Host.file(i + ".amr").exists());
		}
		assertTrue(VoiceChatInterface.isVoiceFileExist(11));
		assertEquals(Host.file("11.amr").getPath(), VoiceChatInterface.getVoiceNameByID(11));
		Host.write("11.wav", new byte[1]);
		// Deleting by id removes both the amr and the wav.
		assertTrue(VoiceChatInterface.deleteVoiceFileByID(11));
		assertFalse(Host.file("11.amr").exists() || Host.file("11.wav").exists());
		assertFalse(VoiceChatInterface.isVoiceFileExist(11));
		VoiceChatInterface.clearAllAudioFile();
		// Host.file("") names the voice directory, which must end up empty.
		assertEquals(0, Host.file("").list().length);
	}
}
