/*
 * Static helpers around the SDK's voice directory. initDataPath must run before anything that
 * builds paths from VOICE_DATA_DIR; the other helpers are plain file queries, deletion, renaming
 * and stream copying. wav2amr reads a whole WAV file, skips its 44-byte header and streams the PCM
 * through an AMR-NB MediaCodec encoder into a sibling .amr file.
 */
package com.evtatra.voicechat.util;

import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaFormat;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.text.DecimalFormat;

/**
 * 语音文件目录及文件操作
 */
public class FileUtils {
	/** 语音文件目录, 以分隔符结尾 */
	public static String VOICE_DATA_DIR = "";
	/** 最近一次录音的时长(秒) */
	public static float duration = 0;
	private static boolean isInit = false;

	/**
	 * 在应用自己的files目录下创建语音文件目录
	 */
	public static void initDataPath(Context context) {
		File dir = new File(context.getFilesDir(), "voicechat");
		dir.mkdirs();
		VOICE_DATA_DIR = dir.getAbsolutePath() + File.separator;
		// mkdirs returns false when the directory already exists, so success is judged by whether
		// the directory is there afterwards.
		isInit = dir.isDirectory();
	}

	public static boolean isIsInit() {
		return isInit;
	}

	public static boolean isFileExist(String path) {
		return new File(path).isFile();
	}

	public static long getFileSize(String path) {
		return new File(path).length();
	}

	/**
	 * 目录下文件的总字节数
	 */
	public static long getDirSize(String path) {
		long size = 0;
		File[] files = new File(path).listFiles();
		// listFiles gives null for a missing path or an I/O error, which yields 0.
		if (files != null) {
			for (File file : files) {
				size += file.length();
			}
		}
		return size;
	}

	public static String FormetFileSize(long size) {
		DecimalFormat df = new DecimalFormat("0.00");
		// Binary thresholds with two decimals: 1023 gives 1023B, and 1536 gives 1.50KB.
		if (size < 1024) {
			return size + "B";
		} else if (size < 1024 * 1024) {
			return df.format(size / 1024.0) + "KB";
		} else if (size < 1024 * 1024 * 1024) {
			return df.format(size / (1024.0 * 1024)) + "MB";
		}
		return df.format(size / (1024.0 * 1024 * 1024)) + "GB";
	}

	/**
	 * @return 删除后文件不存在时为true(文件本来不存在也是true), 删除失败为false
	 */
	public static boolean deleteFile(String path) {
		File file = new File(path);
		return !file.exists() || file.delete();
	}

	/**
	 * @return 源文件不存在或重命名失败时为false
	 */
	public static boolean renameFile(String from, String to) {
		File file = new File(from);
		return file.exists() && file.renameTo(new File(to));
	}

	public static void writeFile(String path, InputStream in) throws IOException {
		// An existing output file is truncated and the output is always closed; closing in stays
		// with the caller.
		try (OutputStream out = new FileOutputStream(path)) {
			byte[] buffer = new byte[8192];
			int count;
			while ((count = in.read(buffer)) != -1) {
				out.write(buffer, 0, count);
			}
		}
	}

	/**
	 * 将8kHz单声道16位的wav编码为同名的amr(AMR-NB): "#!AMR\n"加编码器输出的帧
	 * @return wav不存在或编码失败时为false
	 */
	public static boolean wav2amr(String wavPath) {
		if (!isFileExist(wavPath)) {
			return false;
		}
		byte[] wav = WriteAudioUtils.readFile(wavPath);
		// wavPath must contain a '.', because the text after the last dot is replaced by amr.
		String amrPath = wavPath.substring(0, wavPath.lastIndexOf('.')) + ".amr";
		MediaCodec codec = null;
		try (OutputStream out = new FileOutputStream(amrPath)) {
			// audio/3gpp is the AMR-NB MIME type, and 12200 bit/s is its highest mode.
			codec = MediaCodec.createEncoderByType("audio/3gpp");
			MediaFormat format = MediaFormat.createAudioFormat("audio/3gpp", 8000, 1);
			format.setInteger(MediaFormat.KEY_BIT_RATE, 12200);
			codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
			codec.start();
			out.write("#!AMR\n".getBytes(StandardCharsets.US_ASCII));
			MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
			// The min keeps a file shorter than the header from starting past its end.
			int offset = Math.min(44, wav.length);
			boolean inputDone = false;
			boolean outputDone = false;
			while (!outputDone) {
				if (!inputDone) {
					int inIndex = codec.dequeueInputBuffer(10000);
					if (inIndex >= 0) {
						ByteBuffer input = codec.getInputBuffer(inIndex);
						int count = Math.min(input.remaining(), wav.length - offset);
						input.put(wav, offset, count);
						// 16000 bytes of PCM per second
						long timeUs = (offset - 44) * 1000000L / 16000;
						offset += count;
						inputDone = offset >= wav.length;
						// The last input buffer carries END_OF_STREAM, so a header-only file sends
						// one empty end buffer. For timeUs, offset 16044 gives 1000000 µs.
						codec.queueInputBuffer(inIndex, 0, count, timeUs,
								inputDone ? MediaCodec.BUFFER_FLAG_END_OF_STREAM : 0);
					}
				}
				// Output is drained on every pass, even while input remains, so the encoder does
				// not stall on full buffers; negative results such as try-again or a format change
				// are skipped.
				int outIndex = codec.dequeueOutputBuffer(info, 10000);
				if (outIndex >= 0) {
					ByteBuffer output = codec.getOutputBuffer(outIndex);
					byte[] frames = new byte[info.size];
					output.position(info.offset);
					output.get(frames);
					out.write(frames);
					codec.releaseOutputBuffer(outIndex, false);
					outputDone = (info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
				}
			}
			return true;
		} catch (Exception e) {
			VoiceChatLog.e("wav2amr Exception", e);
			return false;
		} finally {
			// The codec is released on every exit, but a failure can leave a partial amr file.
			if (codec != null) {
				codec.release();
			}
		}
	}
}
