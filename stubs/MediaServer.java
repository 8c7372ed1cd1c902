/*
 * Stand-in for the remote hosts named by the playlists' remote entries (the remote M3U playlist, the remote
 * audio file and the SHOUTcast-style live stream with its status page), which cannot be reached here.
 * It is not part of the app.
 *
 * Run (JDK 17, single-file source launch):  java stubs/MediaServer.java 8765 stubs/media
 *
 * Listens on 127.0.0.1 only. Serves the files of the folder with their content types and lengths; /stream
 * sends the folder's stream.mp3 over and over to each listener while it stays connected, paced at the
 * configured bitrate; /stream/7.html answers the SHOUTcast status line computed from the server's state:
 * current listeners, status, peak listeners, maximum listeners, unique listeners, bitrate, song title.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;

public class MediaServer {

	/** The most listeners the stream takes at once; more are refused with 503. */
	static final int MAX_LISTENERS = 32;
	/** Bitrate (kbit/s) the stream is sent at; stream.mp3 is encoded at it. */
	static final int BITRATE = 32;
	static final String STREAM_FILE = "stream.mp3";

	static final Map<String, String> TYPES = new HashMap<>();
	static {
		TYPES.put("m3u", "audio/x-mpegurl");
		TYPES.put("mp3", "audio/mpeg");
	}

	final Path folder;
	final byte[] streamFrames;
	final String songTitle;

	// Stream state, guarded by this.
	int listeners;
	int peak;
	final Map<String, Integer> listenersByAddress = new HashMap<>();

	MediaServer(Path folder) throws IOException {
		this.folder = folder.toAbsolutePath().normalize();
		byte[] mp3 = Files.readAllBytes(this.folder.resolve(STREAM_FILE));
		int start = 0;
		int end = mp3.length;
		String title = STREAM_FILE;
		// ID3v1 tag at the end: "TAG", title (30 bytes, Latin-1)
		if (end >= 128 && mp3[end - 128] == 'T' && mp3[end - 127] == 'A' && mp3[end - 126] == 'G') {
			title = new String(mp3, end - 125, 30, StandardCharsets.ISO_8859_1).replace("\0", "").trim();
			end -= 128;
		}
		// ID3v2 tag at the start: "ID3", version, flags, synchsafe size
		if (end >= 10 && mp3[0] == 'I' && mp3[1] == 'D' && mp3[2] == '3') {
			start = 10 + ((mp3[6] & 0x7f) << 21 | (mp3[7] & 0x7f) << 14 | (mp3[8] & 0x7f) << 7 | (mp3[9] & 0x7f));
		}
		this.streamFrames = Arrays.copyOfRange(mp3, start, end);
		this.songTitle = title;
	}

	public static void main(String[] args) throws IOException {
		int port = Integer.parseInt(args[0]);
		MediaServer media = new MediaServer(Paths.get(args[1]));
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", media::serveFile);
		server.createContext("/stream", media::serveStream);
		server.createContext("/stream/7.html", media::serveStatus);
		// one thread per connection: stream listeners hold theirs while connected (at most MAX_LISTENERS)
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
		System.out.println("Stand-in media server on http://127.0.0.1:" + port + "/ serving " + media.folder);
	}

	void serveFile(HttpExchange exchange) throws IOException {
		Path file = folder.resolve(exchange.getRequestURI().getPath().substring(1)).normalize();
		if (!file.startsWith(folder) || !Files.isRegularFile(file)) {
			send(exchange, 404, "text/plain", "Not found\n");
			return;
		}
		String name = file.getFileName().toString();
		String type = TYPES.getOrDefault(name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT),
				"application/octet-stream");
		byte[] body = Files.readAllBytes(file);
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
		exchange.close();
	}

	void serveStream(HttpExchange exchange) throws IOException {
		if (!"/stream".equals(exchange.getRequestURI().getPath())) {
			send(exchange, 404, "text/plain", "Not found\n");
			return;
		}
		String address = exchange.getRemoteAddress().getAddress().getHostAddress();
		synchronized (this) {
			if (listeners >= MAX_LISTENERS) {
				send(exchange, 503, "text/plain", "Server full\n");
				return;
			}
			listeners++;
			peak = Math.max(peak, listeners);
			listenersByAddress.merge(address, 1, Integer::sum);
		}
		try {
			exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
			exchange.getResponseHeaders().set("icy-br", Integer.toString(BITRATE));
			exchange.getResponseHeaders().set("icy-name", "Stand-in stream");
			exchange.sendResponseHeaders(200, 0);
			OutputStream out = exchange.getResponseBody();
			int chunk = BITRATE * 1000 / 8 / 4; // a quarter second of audio
			for (int offset = 0; ; ) {
				int length = Math.min(chunk, streamFrames.length - offset);
				out.write(streamFrames, offset, length);
				out.flush();
				Thread.sleep(250L * length / chunk);
				offset = (offset + length) % streamFrames.length;
			}
		} catch (IOException | InterruptedException gone) {
			// the listener disconnected
		} finally {
			synchronized (this) {
				listeners--;
				listenersByAddress.computeIfPresent(address, (a, n) -> n > 1 ? n - 1 : null);
			}
			exchange.close();
		}
	}

	void serveStatus(HttpExchange exchange) throws IOException {
		String line;
		synchronized (this) {
			line = listeners + ",1," + peak + "," + MAX_LISTENERS + "," + listenersByAddress.size() + ","
					+ BITRATE + "," + songTitle;
		}
		send(exchange, 200, "text/html", "<html><body>" + line + "</body></html>");
	}

	static void send(HttpExchange exchange, int code, String type, String text) throws IOException {
		byte[] body = text.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
		exchange.sendResponseHeaders(code, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
		exchange.close();
	}
}
