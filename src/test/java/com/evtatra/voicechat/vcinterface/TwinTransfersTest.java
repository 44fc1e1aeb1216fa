/*
 * Drives the transfer classes directly instead of going through VoiceChatInterface: UploadVoice
 * and DownloadVoice, plus their counterparts TestUploadVoice and TestDownloadVoice. Each is run as
 * a Runnable on its own thread, against Host's servers or a scripted Host.peer socket. Results
 * come back as Message.what values through a main-looper Handler into codes. So each test waits
 * for the list's size before it compares it with the expected codes.
 */
package com.evtatra.voicechat.vcinterface;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.evtatra.voicechat.contants.VoiceMessageParam;
import com.evtatra.voicechat.network.DownloadVoice;
import com.evtatra.voicechat.network.TestDownloadVoice;
import com.evtatra.voicechat.network.TestUploadVoice;
import com.evtatra.voicechat.network.UploadVoice;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** The transfer classes' cancel, and the older twins TestUploadVoice/TestDownloadVoice. */
@RunWith(RobolectricTestRunner.class)
public class TwinTransfersTest {
	/**
	 * Filled only by the handler, one entry for each message, in the order they are handled.
	 */
	final List<Integer> codes = new ArrayList<>();
	final Handler handler = new Handler(Looper.getMainLooper()) {
		public void handleMessage(Message msg) {
			codes.add(msg.what);
		}
	};

	@Before
	public void setUp() throws Exception {
		Host.start();
		Host.await("server address", ServerJobsTest::hasServer);
	}

	@Test
	public void cancelBeforeTheTransferStartsReportsCancelled() throws Exception {
		// Cancelling before run is ever called still posts one message for each of the four
		// objects.
		new UploadVoice(handler, null).cancelUpload();
		new DownloadVoice(handler, 5).cancelDownload();
		new TestUploadVoice(handler, null).cancelUpload();
		new TestDownloadVoice(handler, 5).cancelDownload();
		Host.await("cancels", () -> codes.size() == 4);
		// Each early cancel reports the same code, 2.
		assertEquals(List.of(2, 2, 2, 2), codes);
	}

	@Test
	public void twinDownloadsAVoiceWhoseSizeArrivesInPieces() throws Exception {
		byte[] voice = {1, 2, 3, 4, 5};
		// ok, length 5, id 5, last fragment, then the voice
		byte[] fragment = {(byte) 0xFC, 10, 0, 0, 0, 0, 0, 5, 0, 5, 0, 0, 0, 0, 0, 0, 0, 2, 1, 2, 3, 4, 5};
		// The peer writes the message size in two pieces with a pause, so the client has to keep
		// reading until the whole size has arrived.
		try (ServerSocket peer = Host.peer((in, out) -> {
			in.readNBytes(18);
			out.write(new byte[] {23, 0});
			// The flush sends the first piece before the sleep, so the client really sees a
			// partial size.
			out.flush();
			Thread.sleep(200);
			out.write(new byte[] {0, 0});
			out.write(fragment);
			in.readAllBytes();
		})) {
			new Thread(new TestDownloadVoice(handler, 5)).start();
			Host.await("download", () -> codes.size() == 1);
		}
		// One success message, and no timeout, even though the size arrived in pieces.
		assertEquals(List.of(1), codes);
		assertArrayEquals(voice, Files.readAllBytes(Host.file("5.amr").toPath()));
	}

	@Test
	public void twinDownloadTimesOutOnAStalledFragment() throws Exception {
		// Saved, because the read timeout set below is shared and would otherwise carry over into
		// later tests.
		int timeout = VoiceMessageParam.SOCKET_READ_TIMEOUT;
		// 300 ms makes the stalled read fail quickly.
		VoiceChatInterface.setSocketReadTimeOut(300);
		try (ServerSocket peer = Host.peer((in, out) -> {
			in.readNBytes(18);
			// Sends the start of a reply and then nothing more, so the client's next read has to
			// time out.
			out.write(new byte[] {23, 0, 0, 0, (byte) 0xFC, 10});
			in.readAllBytes();
		})) {
			new Thread(new TestDownloadVoice(handler, 5)).start();
			Host.await("timeout", () -> codes.size() == 1);
		} finally {
			// Restored in finally, so the shorter timeout does not outlast this test, even if the
			// wait fails.
			VoiceChatInterface.setSocketReadTimeOut(timeout);
		}
		// A timeout is reported as 3.
		assertEquals(List.of(3), codes);
	}

	@Test
	public void twinUploadReportsARejectedUploadAsFailed() throws Exception {
		Host.write("twin.amr", new byte[100]);
		TestUploadVoice upload = new TestUploadVoice(handler, null);
		// The twin upload is given its file through setUploadFileName instead of
		// RecordAudioBak.amr.
		upload.setUploadFileName(Host.file("twin.amr").getPath(), null);
		try (ServerSocket peer = Host.peer((in, out) -> {
			in.readNBytes(113);
			out.write(Host.REJECTED);
			in.readAllBytes();
		})) {
			new Thread(upload).start();
			Host.await("upload", () -> codes.size() == 1);
		}
		// A rejected twin upload posts 0.
		assertEquals(List.of(0), codes);
	}
}
