package com.evtatra.voicechat.vcinterface;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.evtatra.voicechat.callback.DownloadCallBackListener;
import com.evtatra.voicechat.callback.StopCallBackListener;
import com.evtatra.voicechat.callback.UploadCallBackListener;
import com.evtatra.voicechat.contants.VoiceMessageParam;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ServerJobsTest {
	/**
	 * Filled in the order callbacks arrive, so tests read it by index only after waiting for its
	 * size.
	 */
	final List<String> events = new ArrayList<>();
	final UploadCallBackListener upload = new UploadCallBackListener() {
		public void onSuccess(long id) { events.add("uploaded " + id); }
		public void onFailed(String error) { events.add("upload failed " + error); }
	};
	final DownloadCallBackListener download = new DownloadCallBackListener() {
		public void onSuccess(long id) { events.add("downloaded " + id); }
		// The id is left out here, so a failed download's line ends with the error text, and
		// lastId cannot parse it.
		public void onFailed(long id, String error) { events.add("download failed " + error); }
	};

	@Before
	public void setUp() throws Exception {
		Host.start();
		// Waits for the lookup so that no test starts before voiceIp and voicePort have been set.
		Host.await("server address", ServerJobsTest::hasServer);
	}

	static boolean hasServer() {
		return "127.0.0.1".equals(VoiceMessageParam.voiceIp) && VoiceMessageParam.voicePort == Host.servers.voicePort();
	}

	static void record() throws Exception {
		assertEquals(201, VoiceChatInterface.startRecord(null));
		// The recording is kept going for 1.5 seconds so that there is audio to stop on.
		Thread.sleep(1500);
		assertEquals(204, VoiceChatInterface.stopRecord());
	}

	long lastId() {
		String last = events.get(events.size() - 1);
		// Takes the text after the last space, so "uploaded 1001" gives 1001; a line ending in
		// words throws NumberFormatException.
		return Long.parseLong(last.substring(last.lastIndexOf(' ') + 1));
	}

	@Test
	public void switchingZoneLooksTheServerUpAgain() throws Exception {
		// Counted down once the slow relay has read the client's first request.
		CountDownLatch asked = new CountDownLatch(1);
		// Holds back the slow relay's replies until the test lets it go.
		CountDownLatch answer = new CountDownLatch(1);
		// Port 0 picks any free port, on loopback only.
		ServerSocket relay = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
		HttpServer config = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		config.createContext("/", exchange -> {
			// This zone's config answer points the client at the slow relay, not at Host's
			// servers.
			byte[] body = ("{\"servers\":[{\"ip\":\"127.0.0.1\",\"port\":" + relay.getLocalPort() + "}]}").getBytes();
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		config.start();
		// A slow relay for the earlier zone: it names the voice server 127.0.0.1:1 once let go.
		Thread slowRelay = new Thread(() -> {
			try (Socket socket = relay.accept()) {
				InputStream in = socket.getInputStream();
				OutputStream out = socket.getOutputStream();
				in.readNBytes(19);
				asked.countDown();
				// Blocks here, so the first zone's lookup stays unfinished while the second zone
				// is resolved.
				answer.await();
				out.write(new byte[] {12, 0, 0, 0, (byte) 0xFC, 12, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0});
				in.readNBytes(10);
				out.write(new byte[] {7, 0, 0, 0, (byte) 0xFC, 2, 0, 0, 0, 0, 0});
				in.readNBytes(16);
				out.write(new byte[] {13, 0, 0, 0, (byte) 0xFC, 4, 0, 0, 0, 0, 0, 1, 0, 0, 127, 1, 0});
				// Keeps reading until the client closes, so the socket stays open while the late
				// answer is handled.
				in.readAllBytes();
			} catch (Exception e) {
				// closed by the client
			}
		});
		slowRelay.start();
		try {
			VoiceMessageParam.CONFIG_URL = "http://127.0.0.1:" + config.getAddress().getPort() + "/voiceWeb/getconf.php?";
			VoiceChatInterface.switchGameVoiceServer(7, 2, 42, "test", "1.0");
			// Switching clears the address at once; setUp had set it, so the lookup runs after the
			// call returns.
			assertNull(VoiceMessageParam.voiceIp);
			// Waits until the first zone's lookup is stuck at the slow relay.
			assertTrue(asked.await(10, TimeUnit.SECONDS));
			VoiceMessageParam.CONFIG_URL = Host.servers.configUrl();
			// Starts the second zone's lookup against Host's servers while the first one still
			// hangs.
			VoiceChatInterface.switchGameVoiceServer(7, 3, 42, "test", "1.0");
			Host.await("server address", ServerJobsTest::hasServer);
			// The relay is released only after the newer address is in place, so its answer
			// arrives late.
			answer.countDown();
			slowRelay.join(10000);
		} finally {
			// Stopped in finally, so a failed wait leaves no listening sockets behind.
			config.stop(0);
			relay.close();
		}
		assertTrue(hasServer());
	}

	@Test
	public void uploadsAndDownloadsAVoice() throws Exception {
		record();
		// Keeps the recorded bytes for a byte-for-byte comparison with the downloaded copy.
		byte[] recorded = Files.readAllBytes(Host.file("RecordAudioBak.amr").toPath());
		assertEquals(210, VoiceChatInterface.uploadVoiceFile(upload));
		// The call returns its code at once, and the result comes later through the listener.
		Host.await("upload", () -> events.size() == 1);
		long id = lastId();
		assertEquals("uploaded " + id, events.get(0));
		assertTrue(VoiceChatInterface.isVoiceFileExist(id));
		// The local copy is deleted, so the download below has to fetch it from the server.
		assertTrue(VoiceChatInterface.deleteVoiceFileByID(id));

		assertEquals(508, VoiceChatInterface.downloadVoiceFile(id, download));
		Host.await("download", () -> events.size() == 2);
		assertEquals("downloaded " + id, events.get(1));
		// The download is stored as <id>.amr and must equal the original recording.
		assertArrayEquals(recorded, Files.readAllBytes(Host.file(id + ".amr").toPath()));

		// An id expected to be unknown to the server, so the download still returns 508 but the
		// listener reports a failure.
		assertEquals(508, VoiceChatInterface.downloadVoiceFile(id + 1000, download));
		Host.await("download", () -> events.size() == 3);
		assertTrue(events.get(2).startsWith("download failed"));
	}

	@Test
	public void refusesWithoutARecordingOrAServer() throws Exception {
		// With no recording made in this test, the upload is refused, and its failed callback has
		// already arrived when the call returns.
		assertEquals(211, VoiceChatInterface.uploadVoiceFile(upload));
		// The lookup cannot reach this config URL, and with voiceIp cleared, the calls below have
		// no server.
		VoiceMessageParam.CONFIG_URL = "http://127.0.0.1:1/voiceWeb/getconf.php?";
		VoiceMessageParam.voiceIp = null;
		assertEquals(402, VoiceChatInterface.uploadVoiceFile(upload));
		assertEquals(502, VoiceChatInterface.downloadVoiceFile(3, download));
		// All three failures are reported before their calls return, so no wait is needed.
		assertEquals(3, events.size());
		assertTrue(events.get(0).startsWith("upload failed"));
		assertTrue(events.get(1).startsWith("upload failed"));
		assertTrue(events.get(2).startsWith("download failed"));
	}

	@Test
	public void reportsARejectedUploadAsFailed() throws Exception {
		// Writes 100 zero bytes as the recording, so no microphone is needed.
		Host.write("RecordAudioBak.amr", new byte[100]);
		// The peer reads the client's request and answers with Host.REJECTED; the try closes it
		// after the failure arrives.
		try (ServerSocket peer = Host.peer((in, out) -> {
			in.readNBytes(113);
			out.write(Host.REJECTED);
			in.readAllBytes();
		})) {
			assertEquals(210, VoiceChatInterface.uploadVoiceFile(upload));
			Host.await("upload", () -> events.size() == 1);
		}
		assertEquals("upload failed 上传失败, 服务器错误", events.get(0));
		// A rejected upload leaves no stored voice file behind.
		assertFalse(Host.file("0.amr").exists());
	}

	@Test
	public void deprecatedFlowSendsTheRecording() throws Exception {
		List<Object> results = new ArrayList<>();
		assertEquals(201, VoiceChatInterface.beginRecordingOnMoreThan10s(null, null));
		Thread.sleep(1500);
		// The stop listener only records whether at least one unit of time was reported.
		StopCallBackListener stop = time -> results.add(time >= 1);
		assertEquals(204, VoiceChatInterface.stopAudioOnCompletion(stop));
		assertEquals(210, VoiceChatInterface.sendAudioOnCompletion((code, data) -> {
			results.add(code);
			results.add(data.getLong("id"));
		}));
		// Three results are expected: the stop flag, the send code and the id from the send data.
		Host.await("send", () -> results.size() == 3);
		assertEquals(true, results.get(0));
		assertEquals(401, results.get(1));
		// The sent recording is kept locally under the id it was sent as.
		assertTrue(VoiceChatInterface.isVoiceFileExist((Long) results.get(2)));

		assertEquals(201, VoiceChatInterface.beginRecordingOnMoreThan10s(null, null));
		assertEquals(205, VoiceChatInterface.cancelRecordingOnCompletion());
		// A second cancel, with no recording in progress, gets a different code from the first.
		assertEquals(211, VoiceChatInterface.cancelRecordingOnCompletion());
	}

	@Test
	public void cancelsAStalledUploadAndDownload() throws Exception {
		Host.write("RecordAudioBak.amr", new byte[100]);
		// This peer never answers, so the upload stalls until it is cancelled.
		try (ServerSocket peer = Host.peer((in, out) -> in.readAllBytes())) {
			assertEquals(210, VoiceChatInterface.uploadVoiceFile(upload));
			// Gives the job time to reach the stalled read before it is cancelled.
			Thread.sleep(500);
			VoiceChatInterface.uploadInstance.cancelUpload();
			// Two callbacks are expected here, one of them the cancel message, so the check uses
			// contains.
			Host.await("cancel", () -> events.size() == 2);
			assertTrue(events.contains("upload failed 取消上传"));
		}
		try (ServerSocket peer = Host.peer((in, out) -> in.readAllBytes())) {
			assertEquals(508, VoiceChatInterface.downloadVoiceFile(4, download));
			Thread.sleep(500);
			VoiceChatInterface.downloadInstance.cancelDownload();
			// Four means the upload's two callbacks plus two for the download.
			Host.await("cancel", () -> events.size() == 4);
			assertTrue(events.contains("download failed 语音:4 取消下载"));
		}
	}
}
