/*
 * Runs Downloader against a stub stream server and against a port with no server, recording each
 * result or error callback in the order it arrives.
 */
package com.elravia.new_music_marwa_loud;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DownloaderTest {
	private final List<Object> got = new ArrayList<>();

	private void fetch(String url) throws Exception {
		Downloader d = new Downloader(new Downloader.ResultListener() {
			@Override public void onResult(DownloadResult result) { got.add(result); }
			@Override public void onError(String u, int code) { got.add(u + " " + code); }
		});
		// get() waits for the background work, and the idle delivers the callbacks queued on the
		// main looper.
		d.execute(url).get();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void readsTheStreamServersFigures() throws Exception {
		try (StreamServerStub stub = new StreamServerStub(StreamServerStub.PORT, 32, 128, "Song, live")) {
			stub.start();
			try (Socket listener = new Socket("127.0.0.1", StreamServerStub.PORT)) {
				// A second client opens a stream first, so the server has one listener to report.
				listener.getOutputStream().write("GET / HTTP/1.0\r\n\r\n".getBytes());
				InputStream in = listener.getInputStream();
				// Reading one byte waits until the server is streaming to this client before the
				// figures are fetched.
				in.read();
				fetch("http://127.0.0.1:" + StreamServerStub.PORT + "/");
			}
		}
		DownloadResult r = (DownloadResult) got.get(0);
		assertEquals(1, r.currentListeners);
		assertEquals(128, r.bitrate);
		assertEquals("Song, live", r.getSongTitle());
	}

	@Test
	public void aDeadServerGivesTheErrorThenEmpty() throws Exception {
		int port;
		// Binding port 0 and closing the socket at once gives a port with nothing listening on it.
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		String url = "http://127.0.0.1:" + port + "/";
		fetch(url);
		assertEquals(2, got.size());
		// The error callback comes first, with code -1, and an empty result follows it.
		assertEquals(url + " -1", got.get(0));
		assertEquals(DownloadResult.empty(), got.get(1));
	}
}
