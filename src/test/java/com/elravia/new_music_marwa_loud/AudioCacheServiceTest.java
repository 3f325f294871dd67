/*
 * Drives AudioCacheService by calling onStartCommand directly, then running by hand each helper
 * service it starts, in the order next() takes them: loader, downloader, saver, updater. A local
 * HTTP server sends a 2000-byte body and can hold the transfer halfway. A recorder keeps every
 * cache broadcast so last() can read the newest of a kind. Each test checks broadcasts, the
 * service's per-uri state and the files left in the app's storage.
 */
package com.elravia.new_music_marwa_loud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
	private static final String P = "com.elravia.new_music_marwa_loud.";
	private final Application app = RuntimeEnvironment.getApplication();
	private final List<Intent> sent = new ArrayList<>();
	/**
	 * Counts down once the first 1000 bytes are flushed, so a test knows a download is under way.
	 */
	private final CountDownLatch serving = new CountDownLatch(1);
	/**
	 * Null except in the cancel test, where it holds the server between the two halves of the
	 * body.
	 */
	private CountDownLatch release;
	private HttpServer server;
	private String uri;
	private final ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class);
	private AudioCacheService service;
	private final BroadcastReceiver recorder = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			sent.add(intent);
		}
	};

	@Before
	public void setUp() throws Exception {
		// Port 0 lets the system choose a free port; the uri below reads that port back.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			// Paths ending in .html are served as text/html, which the error test uses to get a
			// download refused for its type.
			exchange.getResponseHeaders().set("Content-Type", exchange.getRequestURI().getPath().endsWith(".html") ? "text/html" : "audio/mpeg");
			// The declared length is 2000, so a complete download yields a 2000-byte file.
			exchange.sendResponseHeaders(200, 2000);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(new byte[1000]);
				out.flush();
				serving.countDown();
				if (release != null) {
					release.await();
				}
				out.write(new byte[1000]);
			} catch (InterruptedException e) {
			}
		});
		server.start();
		uri = "http://127.0.0.1:" + server.getAddress().getPort() + "/a.mp3";
		IntentFilter filter = new IntentFilter();
		for (String name : new String[] {"DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR"}) {
			filter.addAction(P + "AudioCache.broadcast." + name);
		}
		// A broadcast matches only if all its categories are in the filter, so adding the default
		// category lets broadcasts that carry it through.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
		service = controller.create().get();
	}

	/** LocalBroadcastManager outlives the test: its receivers go with it. */
	@After
	public void tearDown() {
		controller.destroy();
		LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
		server.stop(0);
	}

	private Intent last(String name) {
		// Scanning from the end returns the newest broadcast with that action, or null when none
		// was sent.
		for (int i = sent.size() - 1; i >= 0; i--) {
			if (sent.get(i).getAction().equals(P + "AudioCache.broadcast." + name)) {
				return sent.get(i);
			}
		}
		return null;
	}

	private Intent next(Class<?> c) {
		Intent intent = shadowOf(app).getNextStartedService();
		assertEquals(c.getName(), intent.getComponent().getClassName());
		return intent;
	}

	/** Runs the started helper service's work as its worker thread would. */
	@SuppressWarnings("unchecked")
	private void run(Intent intent) throws Exception {
		Class<Service> c = (Class<Service>) Class.forName(intent.getComponent().getClassName());
		Service s = Robolectric.buildService(c, intent).create().get();
		// onHandleIntent is protected, so it is called through reflection; the work runs on the
		// test thread, and the looper idle that follows delivers what it posted.
		Method handle = c.getDeclaredMethod("onHandleIntent", Intent.class);
		handle.setAccessible(true);
		handle.invoke(s, intent);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void start(String action, String fromUri, PendingIntent autoplay) {
		Intent intent = new Intent(P + "AudioCache.action." + action).putExtra(P + "extra.FROM_URI", fromUri);
		if (autoplay != null) {
			intent.putExtra(P + "extra.AUTOPLAY", true).putExtra(P + "extra.AUTOPLAY_INTENT", autoplay);
		}
		service.onStartCommand(intent, 0, 1);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private PendingIntent play() {
		// The tests detect autoplay by finding this "play" broadcast among those sent.
		return PendingIntent.getBroadcast(app, 0, new Intent("play"), PendingIntent.FLAG_IMMUTABLE);
	}

	@Test
	public void downloadCachesTheFileAndTheSavedMapLoadsBack() throws Exception {
		service.setCurrentAudioFile("test_cache.dat");
		run(next(AudioCacheLoader.class));
		start("DOWNLOAD", uri, null);
		run(next(FileDownloader.class));
		String path = last("DOWNLOADED").getStringExtra(P + "extra.TO_PATH");
		assertEquals(new File(app.getFilesDir(), "audio"), new File(path).getParentFile());
		assertEquals(2000, new File(path).length());
		run(next(AudioCacheSaver.class));
		// Clearing the in-memory map and loading again shows that the saved file on disk records
		// the download.
		AudioCacheService.putCacheMap("test_cache.dat", null);
		run(new Intent(app, AudioCacheLoader.class).putExtra(P + "extra.FILENAME", "test_cache.dat"));
		AudioCacheMap loaded = AudioCacheService.getCacheMap("test_cache.dat");
		assertTrue(loaded.isDownloaded(uri));
		assertEquals(path, loaded.getLocalPath(uri));
	}

	@Test
	public void downloadForAnEarlierCacheFileIsRecordedInIt() throws Exception {
		service.setCurrentAudioFile("a.dat");
		run(next(AudioCacheLoader.class));
		start("DOWNLOAD", uri, null);
		Intent download = next(FileDownloader.class);
		// Switching to b.dat mid-download saves a.dat and loads b.dat, so the finished download
		// must be written back to a.dat through AudioCacheUpdater.
		service.setCurrentAudioFile("b.dat");
		run(next(AudioCacheSaver.class));
		run(next(AudioCacheLoader.class));
		run(download);
		run(next(AudioCacheUpdater.class));
		assertTrue(AudioCacheLoader.read(app, "a.dat").isDownloaded(uri));
		assertEquals(uri, last("DOWNLOADED").getStringExtra(P + "extra.FROM_URI"));
	}

	@Test
	public void secondDownloadIsAlreadyInCacheAndPlays() throws Exception {
		start("DOWNLOAD", uri, null);
		run(next(FileDownloader.class));
		start("DOWNLOAD", uri, play());
		assertEquals(uri, last("ALREADY_IN_CACHE").getStringExtra(P + "extra.FROM_URI"));
		// No helper service starts for a uri already cached.
		assertNull(shadowOf(app).getNextStartedService());
		assertTrue(shadowOf(service).isForegroundStopped());
		assertEquals("play", shadowOf(app).getBroadcastIntents().get(0).getAction());
	}

	@Test
	public void autoplaySendsItsIntentOnceCached() throws Exception {
		start("DOWNLOAD", uri, play());
		assertTrue(shadowOf(app).getBroadcastIntents().isEmpty());
		run(next(FileDownloader.class));
		assertEquals("play", shadowOf(app).getBroadcastIntents().get(0).getAction());
	}

	@Test
	public void deleteRemovesTheFile() throws Exception {
		// Running AsyncTasks on the calling thread makes the delete finish inside start().
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		start("DOWNLOAD", uri, null);
		run(next(FileDownloader.class));
		String path = service.getLocalPath(uri);
		start("DELETE", uri, null);
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(new File(path).exists());
		assertEquals(path, last("DELETED").getStringExtra(P + "extra.TO_PATH"));
	}

	@Test
	public void unreachableUriAndRefusedTypeGiveError() throws Exception {
		// Port 1 has no listener, so the connection is refused; the .html uri reaches the server
		// but comes back as text/html.
		for (String bad : new String[] {"http://127.0.0.1:1/a.mp3", uri.replace(".mp3", ".html")}) {
			start("DOWNLOAD", bad, null);
			run(next(FileDownloader.class));
			assertEquals(bad, last("ERROR").getStringExtra(P + "extra.FILE"));
			// The error broadcast carries the uri in FILE rather than in FROM_URI.
			assertEquals(CacheItem.CacheState.ERROR, service.getStatus(bad).state);
		}
	}

	@Test
	public void cancelDuringDownloadGivesCancelled() throws Exception {
		release = new CountDownLatch(1);
		start("DOWNLOAD", uri, null);
		Intent request = next(FileDownloader.class);
		FileDownloader downloader = Robolectric.buildService(FileDownloader.class, request).create().get();
		// The download runs on its own thread so the test can cancel it while the server is held
		// after 1000 bytes.
		Thread worker = new Thread(() -> downloader.onHandleIntent(request));
		worker.start();
		serving.await();
		// cancel reaches the running downloader only as a new start request, which is delivered to
		// that same instance with startId 2.
		service.cancel(uri);
		downloader.onStartCommand(next(FileDownloader.class), 0, 2);
		// The server then sends the rest of the body, and the downloader must still end as
		// cancelled and remove its partial file.
		release.countDown();
		worker.join();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(CacheItem.CacheState.CANCELLED, service.getStatus(uri).state);
		assertFalse(new File(service.getLocalPath(uri)).exists());
	}
}
