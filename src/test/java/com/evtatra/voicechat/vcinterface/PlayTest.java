/*
 * Robolectric tests of playback through VoiceChatInterface. setUp starts the SDK through Host,
 * keeps the shadow of the most recently created MediaPlayer and writes 5.amr; idle advances the
 * main looper's clock, which moves the shadow player along.
 */
package com.evtatra.voicechat.vcinterface;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.evtatra.voicechat.callback.PlayCallBackListener;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlayTest {
	final List<String> events = new ArrayList<>();
	final PlayCallBackListener listener = new PlayCallBackListener() {
		public void onSuccess() { events.add("done"); }
		public void onFailed(String error) { events.add("failed"); }
	};
	ShadowMediaPlayer player;

	@Before
	public void setUp() throws Exception {
		Host.start();
		// Each new player overwrites the field, so player always belongs to the latest playAudio.
		ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> player = shadow);
		// "#!AMR\n" and 100 frames of 20 ms: two seconds
		Host.write("5.amr", ("#!AMR\n" + "x".repeat(3200)).getBytes("US-ASCII"));
	}

	static void idle(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	@Test
	public void playsPausesAndEnds() {
		VoiceChatInterface.setAudioStreamType(VoiceChatInterface.STREAM_ALARM);
		VoiceChatInterface.setChannelVolume(0.2f, 0.4f);
		assertEquals(301, VoiceChatInterface.playAudio(5, listener));
		// The stream type and volumes set before playAudio reach the new player.
		assertEquals(VoiceChatInterface.STREAM_ALARM, player.getTheAudioStreamType());
		assertEquals(0.4f, player.getRightVolume(), 0);
		assertTrue(VoiceChatInterface.isAudioPlaying());
		idle(500);
		int position = VoiceChatInterface.getCurrentPlayPosition();
		// 500 ms of looper time moves the position by at least 500 ms.
		assertTrue(position >= 500);
		VoiceChatInterface.pauseAudioPlay();
		assertTrue(VoiceChatInterface.isAudioPause());
		idle(500);
		assertFalse(VoiceChatInterface.isAudioPlaying());
		VoiceChatInterface.resumeAudioPlay();
		assertFalse(VoiceChatInterface.isAudioPause());
		// Pausing freezes the position across another 500 ms.
		assertEquals(position, VoiceChatInterface.getCurrentPlayPosition());
		idle(1600);
		// 1600 ms more passes the two-second end and gives exactly one completion callback.
		assertEquals(List.of("done"), events);
		assertFalse(VoiceChatInterface.isAudioPlaying());

		VoiceChatInterface.setPlayVolume(0.5f);
		assertEquals(301, VoiceChatInterface.playAudio(5, listener));
		// A volume set between plays is applied to the next player.
		assertEquals(0.5f, player.getLeftVolume(), 0);
		VoiceChatInterface.stopAudioPlay();
		assertFalse(VoiceChatInterface.isAudioPlaying());
		idle(3000);
		// A stopped playback never completes, so no second done arrives even after 3 s.
		assertEquals(List.of("done"), events);
	}

	@Test
	public void answersForFilesItCannotPlay() throws Exception {
		// With no 6.amr, the call answers 0 and reports nothing to the listener.
		assertEquals(0, VoiceChatInterface.playAudio(6, listener));
		Host.write("6.amr", new byte[100]);
		// A hundred zero bytes cannot be played, which gives 302, one onFailed and nothing left
		// playing.
		assertEquals(302, VoiceChatInterface.playAudio(6, listener));
		assertEquals(List.of("failed"), events);
		assertFalse(VoiceChatInterface.isAudioPlaying());
	}

	@Test
	public void switchesTheSpeaker() {
		VoiceChatInterface.setAudioSpeakerOn(false);
		assertFalse(VoiceChatInterface.getAudioSpeakerOn());
		VoiceChatInterface.setAudioSpeakerOn(true);
		assertTrue(VoiceChatInterface.getAudioSpeakerOn());
	}
}
