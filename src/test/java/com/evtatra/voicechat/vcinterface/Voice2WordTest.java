/*
 * Checks speech-to-text through VoiceChatInterface against the SpeechRecognizer class, which turns
 * the language parameter and the audio length into its result text. That makes the expected words
 * computable: 24000 bytes of 16-bit audio at 8000 Hz is 24000 / (8000 × 2) = 1.50 s. The language
 * is changed between calls, to show that each conversion uses the current setting. Failures are
 * reported both by the returned code and by an error callback.
 */
package com.evtatra.voicechat.vcinterface;

import static org.junit.Assert.assertEquals;

import com.evtatra.voicechat.callback.VoiceToWordCallBackListener;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class Voice2WordTest {
	final List<String> events = new ArrayList<>();
	final VoiceToWordCallBackListener listener = new VoiceToWordCallBackListener() {
		public void onSuccess(long id, String words) { events.add(id + " " + words); }
		public void onError(long id, String error) { events.add(id + " error"); }
	};

	@Before
	public void setUp() throws Exception {
		Host.start();
		// a 44-byte header and 1.5 s of 8 kHz 16-bit audio
		Host.write("9.wav", new byte[44 + 24000]);
	}

	@Test
	public void turnsAVoiceIntoWords() throws Exception {
		VoiceChatInterface.setVoice2Word(true, "appid");
		VoiceChatInterface.setVoiceLanguage("zh_cn");
		// The code is returned at once, and the words arrive later through the listener, hence the
		// wait.
		assertEquals(604, VoiceChatInterface.convertVoice2Word(9, listener));
		Host.await("words", () -> events.size() == 1);
		VoiceChatInterface.setVoiceLanguage("en_us");
		assertEquals(604, VoiceChatInterface.convertVoice2Word(9, listener));
		Host.await("words", () -> events.size() == 2);
		// Each result carries the language that was set when its conversion began.
		assertEquals(List.of("9 zh_cn 1.50s", "9 en_us 1.50s"), events);
	}

	@Test
	public void refusesWhenOffOrWithoutTheWav() {
		VoiceChatInterface.setVoice2Word(false, "appid");
		// With conversion switched off, the call returns 603 and the error callback fires before
		// it returns.
		assertEquals(603, VoiceChatInterface.convertVoice2Word(9, listener));
		VoiceChatInterface.setVoice2Word(true, "appid");
		// Same refusal when there is no 8.wav, because setUp writes only 9.wav.
		assertEquals(603, VoiceChatInterface.convertVoice2Word(8, listener));
		assertEquals(List.of("9 error", "8 error"), events);
	}
}
