/*
 * Stand-in for the iFlytek speech SDK (com.iflytek.cloud), whose Android jar no registry serves and
 * whose cloud recogniser cannot be reached here. Only the members the voice-chat SDK calls.
 */
package com.iflytek.cloud;

import android.content.Context;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Recognises no speech: a session's words are worked out from what it received, namely the
 * "language" parameter and the length of the audio at the "sample_rate" parameter (16-bit mono),
 * such as "zh_cn 1.52s", and come back as one dictation result in the vendor's JSON shape.
 */
public class SpeechRecognizer {
	private final Map<String, String> params = new HashMap<String, String>();
	private RecognizerListener listener;
	private ByteArrayOutputStream audio;

	public static SpeechRecognizer createRecognizer(Context context, InitListener initListener) {
		SpeechRecognizer recognizer = new SpeechRecognizer();
		if (initListener != null) {
			initListener.onInit(0);
		}
		return recognizer;
	}

	public void setParameter(String key, String value) {
		params.put(key, value);
	}

	/** Opens a session. */
	public int startListening(RecognizerListener recognizerListener) {
		listener = recognizerListener;
		audio = new ByteArrayOutputStream();
		return 0;
	}

	/** @return 0, or non-zero outside a session */
	public int writeAudio(byte[] data, int offset, int length) {
		if (audio == null) {
			return 20017;
		}
		audio.write(data, offset, length);
		return 0;
	}

	/** Ends the session: one final result with audio, an error without. */
	public void stopListening() {
		if (audio == null) {
			return;
		}
		RecognizerListener sessionListener = listener;
		int length = audio.size();
		audio = null;
		listener = null;
		sessionListener.onEndOfSpeech();
		if (length == 0) {
			sessionListener.onError(new SpeechError(10118, "no audio received"));
			return;
		}
		int sampleRate = Integer.parseInt(params.getOrDefault("sample_rate", "16000"));
		String words = String.format(Locale.US, "%s %.2fs", params.get("language"),
				length / (sampleRate * 2.0));
		sessionListener.onResult(new RecognizerResult("{\"sn\":1,\"ls\":true,\"ws\":[{\"cw\":[{\"w\":"
				+ JSONObject.quote(words) + "}]}]}"), true);
	}
}
