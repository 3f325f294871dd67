package com.elravia.new_music_marwa_loud;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * STAND-IN (not part of the app, and not used by it): a small live-stream server on 127.0.0.1,
 * standing for the Shoutcast-style server of the app's live-stream tracks
 * (http://127.0.0.1:8000/ in the playlists' data).
 * Every request but /7.html is a listener: it gets an endless tone as 16-bit mono WAV at the
 * set bitrate (128 kbit/s is 8000 samples a second), sent at playing speed until it hangs up;
 * past the maximum of listeners it is refused. /7.html gives the status page that Downloader
 * reads, from what this server counts and its settings:
 * {@code <html><body>current listeners,1,peak listeners,max listeners,unique addresses,bitrate,song title</body></html>}
 * (current: listeners connected now; peak: the most at once; unique: distinct addresses among
 * those connected now).
 * Run: java -cp target/classes com.elravia.new_music_marwa_loud.StreamServerStub [port [max listeners [bitrate [song title]]]]
 */
public class StreamServerStub implements Closeable {
	/** The port the live-stream tracks name. */
	public static final int PORT = 8000;

	private final ServerSocket server;
	private final int maxListeners, bitrate;
	private final String songTitle;
	private final List<InetAddress> listeners = new ArrayList<>();
	private int peak;

	public StreamServerStub(final int port, final int maxListeners, final int bitrate, final String songTitle) throws IOException {
		this.server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
		this.maxListeners = maxListeners;
		this.bitrate = bitrate;
		this.songTitle = songTitle;
	}

	public static void main(final String[] args) throws Exception {
		final StreamServerStub stub = new StreamServerStub(args.length > 0 ? Integer.parseInt(args[0]) : PORT,
				args.length > 1 ? Integer.parseInt(args[1]) : 32, args.length > 2 ? Integer.parseInt(args[2]) : 128,
				args.length > 3 ? args[3] : "Marwa Loud - Live");
		System.out.println("Stream server stand-in on http://127.0.0.1:" + stub.server.getLocalPort() + "/");
		stub.start().join();
	}

	/**
	 * Accepts connections on a daemon thread until close().
	 */
	public Thread start() {
		return daemon(() -> {
			try {
				while (true) {
					final Socket socket = server.accept();
					daemon(() -> serve(socket));
				}
			} catch (IOException e) {
				// Closed.
			}
		});
	}

	private static Thread daemon(final Runnable r) {
		final Thread t = new Thread(r);
		t.setDaemon(true);
		t.start();
		return t;
	}

	private void serve(final Socket socket) {
		final InetAddress address = socket.getInetAddress();
		boolean listening = false;
		try (Socket s = socket) {
			final BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.ISO_8859_1));
			final String request = in.readLine();
			for (String line = request; line != null && !line.isEmpty(); line = in.readLine()) {
				// Skips the headers.
			}
			final OutputStream out = s.getOutputStream();
			if (request != null && request.startsWith("GET /7.html")) {
				final String page;
				synchronized (listeners) {
					// The second field is always 1 here, while a Shoutcast server reports in that
					// field whether a source is feeding the stream.
					page = "<html><body>" + listeners.size() + ",1," + peak + "," + maxListeners + ","
							+ new HashSet<>(listeners).size() + "," + bitrate + "," + songTitle + "</body></html>";
				}
				out.write(("HTTP/1.0 200 OK\r\nContent-Type: text/html; charset=UTF-8\r\n\r\n" + page).getBytes(StandardCharsets.UTF_8));
				return;
			}
			synchronized (listeners) {
				listening = listeners.size() < maxListeners && listeners.add(address);
				peak = Math.max(peak, listeners.size());
			}
			if (!listening) {
				out.write("HTTP/1.0 503 Server Full\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
				return;
			}
			// One second of a 440 Hz tone; a WAV header with the largest sizes stands for "endless".
			final int rate = bitrate * 1000 / 16;
			final byte[] second = new byte[rate * 2];
			for (int i = 0; i < rate; i++) {
				final int v = (int) (8000 * Math.sin(2 * Math.PI * 440 * i / rate));
				second[2 * i] = (byte) v;
				second[2 * i + 1] = (byte) (v >> 8);
			}
			// Listeners get an uncompressed WAV tone built on the spot, while a Shoutcast server
			// relays the encoded audio, such as MP3, that its source sends.
			out.write("HTTP/1.0 200 OK\r\nContent-Type: audio/wav\r\n\r\nRIFF".getBytes(StandardCharsets.ISO_8859_1));
			out.write(new byte[] {-1, -1, -1, -1, 'W', 'A', 'V', 'E', 'f', 'm', 't', ' ', 16, 0, 0, 0, 1, 0, 1, 0,
					(byte) rate, (byte) (rate >> 8), 0, 0, (byte) (2 * rate), (byte) (2 * rate >> 8), (byte) (2 * rate >> 16), 0,
					2, 0, 16, 0, 'd', 'a', 't', 'a', -1, -1, -1, -1});
			while (true) {
				for (int i = 0; i < 10; i++) {
					out.write(second, i * second.length / 10, second.length / 10);
					Thread.sleep(100);
				}
			}
		} catch (IOException | InterruptedException e) {
			// The listener hung up.
		} finally {
			if (listening) {
				synchronized (listeners) {
					listeners.remove(address);
				}
			}
		}
	}

	@Override
	public void close() throws IOException {
		server.close();
	}
}
