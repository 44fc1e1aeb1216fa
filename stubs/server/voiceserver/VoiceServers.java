/*
 * Stand-in for the game's voice servers, which can't be had here: on loopback it plays the config
 * web service (HTTP), the relay server (server 1) and the voice server (server 2) of the
 * voice-chat SDK's wire protocol. It keeps the uploads in memory, under ids it hands out.
 * Runs alone with `java stubs/server/voiceserver/VoiceServers.java [http port]`, or in-process.
 */
package voiceserver;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public class VoiceServers {
	private static final int FRAGMENT = 8192;

	private final HttpServer config;
	private final ServerSocket relay;
	private final ServerSocket voice;
	private final Map<Long, byte[]> voices = new ConcurrentHashMap<>();
	private final AtomicLong nextId = new AtomicLong(1000);

	public VoiceServers(int httpPort) throws IOException {
		InetAddress loopback = InetAddress.getLoopbackAddress();
		relay = new ServerSocket(0, 50, loopback);
		voice = new ServerSocket(0, 50, loopback);
		config = HttpServer.create(new InetSocketAddress(loopback, httpPort), 0);
		config.createContext("/voiceWeb/getconf.php", exchange -> {
			byte[] body = ("{\"servers\":[{\"ip\":\"127.0.0.1\",\"port\":" + relay.getLocalPort() + "}]}")
					.getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		config.start();
		accept(relay);
		accept(voice);
	}

	/** The value for VoiceMessageParam.CONFIG_URL. */
	public String configUrl() {
		return "http://127.0.0.1:" + config.getAddress().getPort() + "/voiceWeb/getconf.php?";
	}

	public int voicePort() {
		return voice.getLocalPort();
	}

	private void accept(ServerSocket server) {
		Thread acceptor = new Thread(() -> {
			while (true) {
				try {
					Socket client = server.accept();
					Thread worker = new Thread(() -> serve(client));
					worker.setDaemon(true);
					worker.start();
				} catch (IOException e) {
					return;
				}
			}
		});
		acceptor.setDaemon(true);
		acceptor.start();
	}

	/** Answers one connection's messages: 4-byte size, then a 6-byte head (0xFC, number, time). */
	private void serve(Socket client) {
		try (Socket socket = client) {
			DataInputStream in = new DataInputStream(socket.getInputStream());
			OutputStream out = socket.getOutputStream();
			ByteArrayOutputStream upload = new ByteArrayOutputStream();
			byte[] size = new byte[4];
			while (true) {
				in.readFully(size);
				byte[] message = new byte[le(size).getInt()];
				in.readFully(message);
				ByteBuffer body = le(message);
				int number = message[1];
				switch (number) {
				case 11: // version check
					out.write(reply(number, new byte[6]));
					break;
				case 1: // relay login
					out.write(reply(number, new byte[1]));
					break;
				case 3: // address request: ok, ip (first octet on top), port
					out.write(reply(number, le(new byte[7]).put((byte) 0).putInt(0x7F000001)
							.putShort((short) voice.getLocalPort()).array()));
					break;
				case 5: // voice login, 1 upload or 2 download
					out.write(reply(number, new byte[2]));
					break;
				case 7: // upload chunk: length, flag (3 only, 1 first, 0 middle, 2 last), data
					int length = body.getShort(6) & 0xFFFF;
					int flag = message[8];
					if (flag == 1 || flag == 3) {
						upload.reset();
					}
					upload.write(message, 9, length);
					if (flag == 2 || flag == 3) {
						long id = nextId.incrementAndGet();
						voices.put(id, upload.toByteArray());
						out.write(reply(number, le(new byte[9]).putLong(id).put((byte) 0).array()));
					}
					break;
				case 9: // download by id
					sendVoice(out, number, body.getLong(6));
					break;
				default:
					return;
				}
				out.flush();
			}
		} catch (IOException e) {
			// the client closed the connection
		}
	}

	/** Fragments: ok, length, id, flag (0x02 on the last), data; or one not-found fragment. */
	private void sendVoice(OutputStream out, int number, long id) throws IOException {
		byte[] data = voices.get(id);
		if (data == null) {
			out.write(reply(number, le(new byte[12]).put((byte) 1).array()));
			return;
		}
		int offset = 0;
		do {
			int length = Math.min(FRAGMENT, data.length - offset);
			boolean last = offset + length == data.length;
			ByteBuffer fragment = le(new byte[12 + length]).put((byte) 0).putShort((short) length)
					.putLong(id).put((byte) (last ? 0x02 : 0));
			fragment.put(data, offset, length);
			out.write(reply(number, fragment.array()));
			offset += length;
		} while (offset < data.length);
	}

	/** Size, head (0xFC, the request's number + 1, time in seconds), body. */
	private static byte[] reply(int number, byte[] body) {
		ByteBuffer message = le(new byte[10 + body.length]).putInt(6 + body.length)
				.put((byte) 0xFC).put((byte) (number + 1))
				.putInt((int) (System.currentTimeMillis() / 1000)).put(body);
		return message.array();
	}

	private static ByteBuffer le(byte[] bytes) {
		return ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
	}

	public static void main(String[] args) throws IOException {
		VoiceServers servers = new VoiceServers(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
		System.out.println("config: " + servers.configUrl() + "  voice server port: " + servers.voicePort());
	}
}
