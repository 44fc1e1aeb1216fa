/*
 * Stand-in for the device's microphone and speaker under Robolectric, the Android host here.
 * The microphone: a source for ShadowAudioRecord that gives a 440 Hz tone and, like a real
 * microphone, takes as long to return samples as they last. The speaker: a media-info provider
 * for ShadowMediaPlayer that knows AMR files ("#!AMR\n") and gives them their length at 12.2 kbit/s
 * (32 bytes a 20 ms frame); it cannot open other files.
 */
package voicehost;

import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public class HostDevices {
	private static final int SAMPLE_RATE = 8000;
	private static final byte[] AMR_MAGIC = "#!AMR\n".getBytes(StandardCharsets.US_ASCII);

	/** Gives the host a microphone and a speaker; Robolectric resets both after each test. */
	public static void install() {
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			private long sample;

			@Override
			public int readInByteArray(byte[] buffer, int offset, int size, boolean isBlocking) {
				for (int i = 0; i + 1 < size; i += 2, sample++) {
					short value = (short) (8000 * Math.sin(2 * Math.PI * 440 * sample / SAMPLE_RATE));
					buffer[offset + i] = (byte) value;
					buffer[offset + i + 1] = (byte) (value >> 8);
				}
				try {
					Thread.sleep(size * 1000L / (SAMPLE_RATE * 2));
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
				return size;
			}
		});
		ShadowMediaPlayer.setMediaInfoProvider(dataSource -> {
			String path = ReflectionHelpers.getField(dataSource, "dataSource");
			byte[] head = new byte[AMR_MAGIC.length];
			try (InputStream in = new FileInputStream(path)) {
				if (in.read(head) != head.length || !Arrays.equals(head, AMR_MAGIC)) {
					return null;
				}
				int frames = (in.available()) / 32;
				return new ShadowMediaPlayer.MediaInfo(Math.max(frames, 1) * 20, 0);
			} catch (IOException e) {
				return null;
			}
		});
	}
}
