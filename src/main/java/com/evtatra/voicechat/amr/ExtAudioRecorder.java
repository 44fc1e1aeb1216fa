/*
 * Records microphone audio into a WAV file. start opens the device, truncates the file and writes
 * a header with a zero data size, then a background thread reads 20 ms frames, appends them,
 * counts the bytes and updates the loudness. stop clears the flag, waits for the thread, rewrites
 * the header with the real size and then releases everything through reset. The volatile flag and
 * loudness are read across threads, while start, stop and reset are serialized by the instance
 * lock.
 */
package com.evtatra.voicechat.amr;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import com.evtatra.voicechat.util.FileUtils;
import com.evtatra.voicechat.util.VoiceChatLog;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * 录音设备: 从麦克风(8000Hz, 单声道, 16位PCM)录音到 VOICE_DATA_DIR/RecordAudio.wav
 */
public class ExtAudioRecorder {
	/**
	 * 8000 samples per second at 2 bytes each is 16000 bytes per second, so one 20 ms frame is 320
	 * bytes.
	 */
	private static final int SAMPLE_RATE = 8000;
	private static final int HEADER_SIZE = 44;
	/** 每次读取20ms的数据 */
	private static final int FRAME_BYTES = SAMPLE_RATE * 2 / 50;

	private AudioRecord audioRecord;
	private RandomAccessFile wavFile;
	private Thread readThread;
	private volatile boolean recording = false;
	private volatile double amplitude = 0;
	/**
	 * Written only by the reader thread; stop reads it after join, which makes the final count
	 * visible.
	 */
	private int payloadSize;

	/**
	 * @param compressed 只支持非压缩录音(false)
	 */
	public static ExtAudioRecorder getInstanse(boolean compressed) {
		return new ExtAudioRecorder();
	}

	/**
	 * @return 设备无法录音时为false, 之后应调用reset
	 */
	public synchronized boolean start() {
		try {
			int bufferSize = AudioRecord.getMinBufferSize(SAMPLE_RATE,
					AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
			audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE,
					AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT,
					Math.max(bufferSize, FRAME_BYTES));
			if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
				return false;
			}
			wavFile = new RandomAccessFile(FileUtils.VOICE_DATA_DIR + "RecordAudio.wav", "rw");
			// Truncating keeps a shorter recording from keeping the previous one's tail.
			wavFile.setLength(0);
			payloadSize = 0;
			wavFile.write(wavHeader(0));
			audioRecord.startRecording();
			if (audioRecord.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
				return false;
			}
		} catch (Exception e) {
			VoiceChatLog.e("ExtAudioRecorder start Exception", e);
			return false;
		}
		amplitude = 0;
		recording = true;
		readThread = new Thread(new Runnable() {
			@Override
			public void run() {
				readMicrophone();
			}
		}, "ExtAudioRecorder");
		readThread.start();
		return true;
	}

	private void readMicrophone() {
		byte[] buffer = new byte[FRAME_BYTES];
		while (recording) {
			int count = audioRecord.read(buffer, 0, buffer.length);
			// A negative count is an error code; the thread then ends without clearing the
			// recording flag.
			if (count < 0) {
				VoiceChatLog.e("AudioRecord read error: " + count);
				return;
			}
			try {
				wavFile.write(buffer, 0, count);
			} catch (IOException e) {
				VoiceChatLog.e("录音文件写入异常", e);
				return;
			}
			payloadSize += count;
			amplitude = loudness(buffer, count);
		}
	}

	/**
	 * 停止录音, 返回时wav文件已完整写入
	 */
	public synchronized void stop() {
		if (!recording) {
			return;
		}
		recording = false;
		try {
			// Joining first ensures no frame is appended after the header rewrite. Example: 2 s
			// gives 32000 data bytes and a RIFF size of 32036.
			readThread.join();
			audioRecord.stop();
			wavFile.seek(0);
			wavFile.write(wavHeader(payloadSize));
		} catch (Exception e) {
			VoiceChatLog.e("ExtAudioRecorder stop Exception", e);
		}
		reset();
	}

	/**
	 * 释放设备和文件, 之后可以重新start
	 */
	public synchronized void reset() {
		recording = false;
		if (audioRecord != null) {
			audioRecord.release();
			audioRecord = null;
		}
		try {
			if (wavFile != null) {
				wavFile.close();
			}
		} catch (IOException e) {
			VoiceChatLog.e("录音文件关闭异常");
		}
		wavFile = null;
	}

	public boolean isRecording() {
		return recording;
	}

	/**
	 * @return 最近一次读到的声音大小(分贝), 无声时为0
	 */
	public double getAmplitude() {
		return amplitude;
	}

	private static double loudness(byte[] pcm, int count) {
		double sum = 0;
		// Samples are little-endian; the low byte is masked and the high byte keeps its sign.
		// Example: a steady full-scale 32767 gives 20·log10(32767), about 90.3 dB; an RMS of 1 or
		// less gives 0.
		for (int i = 0; i + 1 < count; i += 2) {
			short sample = (short) ((pcm[i] & 0xFF) | (pcm[i + 1] << 8));
			sum += sample * (double) sample;
		}
		double rms = count < 2 ? 0 : Math.sqrt(sum / (count / 2));
		return rms > 1 ? 20 * Math.log10(rms) : 0;
	}

	private static byte[] wavHeader(int dataSize) {
		ByteBuffer header = ByteBuffer.allocate(HEADER_SIZE).order(ByteOrder.LITTLE_ENDIAN);
		header.put("RIFF".getBytes()).putInt(36 + dataSize).put("WAVE".getBytes());
		header.put("fmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 1);
		header.putInt(SAMPLE_RATE).putInt(SAMPLE_RATE * 2).putShort((short) 2).putShort((short) 16);
		header.put("data".getBytes()).putInt(dataSize);
		return header.array();
	}
}
