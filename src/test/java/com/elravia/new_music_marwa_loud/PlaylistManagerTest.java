/*
 * Runs each test once for each of the eighteen playlist manager services, supplying that manager's
 * static getter and setter for the shared current playlist and its status reader. Before each test
 * one local receiver is registered for the manager's five broadcasts, and it collects them in
 * `got`. Tests start the service with action intents through one ServiceController, then poll the
 * main looper until the expected number of broadcasts has arrived and check their action and
 * STATUS extra. Every action, broadcast, resource and file name is built from the six digits in
 * `nn`. The work runs off the test thread, which the pipe test shows by cancelling while a load is
 * blocked.
 */
package com.elravia.new_music_marwa_loud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** Each path of the 18 playlist managers, started as the host starts an IntentService. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {
	/**
	 * P is the package prefix and X the prefix of the extra keys, e.g. X + "FILENAME".
	 */
	private static final String P = "com.elravia.new_music_marwa_loud.", X = P + "PlaylistManager.extra.";

	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static List<Object[]> managers() {
		return Arrays.asList(
				m(Audio587324_PlaylistManager.class, Audio587324_PlaylistManager::getCurrentPlaylist, Audio587324_PlaylistManager::setCurrentPlaylist, Audio587324_PlaylistManager::readStatus),
				m(Audio587326_PlaylistManager.class, Audio587326_PlaylistManager::getCurrentPlaylist, Audio587326_PlaylistManager::setCurrentPlaylist, Audio587326_PlaylistManager::readStatus),
				m(Audio587327_PlaylistManager.class, Audio587327_PlaylistManager::getCurrentPlaylist, Audio587327_PlaylistManager::setCurrentPlaylist, Audio587327_PlaylistManager::readStatus),
				m(Audio587328_PlaylistManager.class, Audio587328_PlaylistManager::getCurrentPlaylist, Audio587328_PlaylistManager::setCurrentPlaylist, Audio587328_PlaylistManager::readStatus),
				m(Audio587329_PlaylistManager.class, Audio587329_PlaylistManager::getCurrentPlaylist, Audio587329_PlaylistManager::setCurrentPlaylist, Audio587329_PlaylistManager::readStatus),
				m(Audio587330_PlaylistManager.class, Audio587330_PlaylistManager::getCurrentPlaylist, Audio587330_PlaylistManager::setCurrentPlaylist, Audio587330_PlaylistManager::readStatus),
				m(Audio587331_PlaylistManager.class, Audio587331_PlaylistManager::getCurrentPlaylist, Audio587331_PlaylistManager::setCurrentPlaylist, Audio587331_PlaylistManager::readStatus),
				m(Audio587334_PlaylistManager.class, Audio587334_PlaylistManager::getCurrentPlaylist, Audio587334_PlaylistManager::setCurrentPlaylist, Audio587334_PlaylistManager::readStatus),
				m(Audio587335_PlaylistManager.class, Audio587335_PlaylistManager::getCurrentPlaylist, Audio587335_PlaylistManager::setCurrentPlaylist, Audio587335_PlaylistManager::readStatus),
				m(Audio587336_PlaylistManager.class, Audio587336_PlaylistManager::getCurrentPlaylist, Audio587336_PlaylistManager::setCurrentPlaylist, Audio587336_PlaylistManager::readStatus),
				m(Audio587337_PlaylistManager.class, Audio587337_PlaylistManager::getCurrentPlaylist, Audio587337_PlaylistManager::setCurrentPlaylist, Audio587337_PlaylistManager::readStatus),
				m(Audio587338_PlaylistManager.class, Audio587338_PlaylistManager::getCurrentPlaylist, Audio587338_PlaylistManager::setCurrentPlaylist, Audio587338_PlaylistManager::readStatus),
				m(Audio587339_PlaylistManager.class, Audio587339_PlaylistManager::getCurrentPlaylist, Audio587339_PlaylistManager::setCurrentPlaylist, Audio587339_PlaylistManager::readStatus),
				m(Audio587340_PlaylistManager.class, Audio587340_PlaylistManager::getCurrentPlaylist, Audio587340_PlaylistManager::setCurrentPlaylist, Audio587340_PlaylistManager::readStatus),
				m(Audio587341_PlaylistManager.class, Audio587341_PlaylistManager::getCurrentPlaylist, Audio587341_PlaylistManager::setCurrentPlaylist, Audio587341_PlaylistManager::readStatus),
				m(Audio587342_PlaylistManager.class, Audio587342_PlaylistManager::getCurrentPlaylist, Audio587342_PlaylistManager::setCurrentPlaylist, Audio587342_PlaylistManager::readStatus),
				m(Audio587343_PlaylistManager.class, Audio587343_PlaylistManager::getCurrentPlaylist, Audio587343_PlaylistManager::setCurrentPlaylist, Audio587343_PlaylistManager::readStatus),
				m(Audio587344_PlaylistManager.class, Audio587344_PlaylistManager::getCurrentPlaylist, Audio587344_PlaylistManager::setCurrentPlaylist, Audio587344_PlaylistManager::readStatus));
	}

	private static Object[] m(Class<? extends Service> c, Supplier<Playlist> get, Consumer<Playlist> set,
			Function<ContextWrapper, PlaylistStatus> status) {
		// "Audio587324_PlaylistManager".substring(5, 11) gives "587324", the six characters after
		// "Audio". This string is both the test's display name and `nn`.
		return new Object[] {c.getSimpleName().substring(5, 11), c, get, set, status};
	}

	private final String nn;
	private final Class<? extends Service> cls;
	private final Supplier<Playlist> get;
	private final Consumer<Playlist> set;
	private final Function<ContextWrapper, PlaylistStatus> status;
	private final ContextWrapper app = RuntimeEnvironment.getApplication();
	/**
	 * Every broadcast received, in order of delivery; await() checks its exact size.
	 */
	private final List<Intent> got = new ArrayList<>();
	/**
	 * Created by the first run() or directly by a test. stop() destroys it without a check, so
	 * every test has to start the service.
	 */
	private ServiceController<? extends Service> sc;
	/**
	 * Incremented before each start so that each startCommand gets a new id.
	 */
	private int startId;

	public PlaylistManagerTest(String nn, Class<? extends Service> cls, Supplier<Playlist> get, Consumer<Playlist> set,
			Function<ContextWrapper, PlaylistStatus> status) {
		this.nn = nn;
		this.cls = cls;
		this.get = get;
		this.set = set;
		this.status = status;
	}

	@Before
	public void listen() {
		IntentFilter f = new IntentFilter();
		// Covers every broadcast a manager sends, so await() counts errors as well as successes.
		for (String b : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
			f.addAction(broadcast(b));
		}
		// IntentFilter requires each category an intent carries to be in the filter, so without
		// DEFAULT any broadcast that carries it would not match.
		f.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				got.add(intent);
			}
		}, f);
		// The current playlist is static and outlives a test, so it is cleared before each test
		// uses it.
		set.accept(null);
	}

	@After
	public void stop() {
		sc.destroy();
	}

	private String broadcast(String name) {
		// E.g. nn "587324" and "PLAYLIST_SAVED" give P +
		// "Audio587324.PlaylistManager.broadcast.PLAYLIST_SAVED".
		return P + "Audio" + nn + ".PlaylistManager.broadcast." + name;
	}

	private Intent intent(String action, String filename) {
		// An explicit intent to `cls`; FILENAME is null for CANCEL, which needs no file.
		return new Intent(P + "Audio" + nn + ".PlaylistManager.action." + action, null, app, cls).putExtra(X + "FILENAME", filename);
	}

	private int array(String name) {
		// E.g. "Audio587324_track_files" resolved as an array resource of the app; getIdentifier
		// gives 0 if no such resource exists.
		return app.getResources().getIdentifier("Audio" + nn + "_track_" + name, "array", app.getPackageName());
	}

	private Intent expand() {
		// Points the manager at the four track arrays and asks it to save to nn + ".json" after
		// expanding, which is why a successful expand sends two broadcasts.
		return intent("EXPAND", nn + ".json").putExtra(X + "SAVE_AFTER_EXPANDING", true).putExtra(X + "FILES_RES_ID", array("files"))
				.putExtra(X + "TITLES_RES_ID", array("titles")).putExtra(X + "DESCRIPTIONS_RES_ID", array("descriptions"))
				.putExtra(X + "TRACK_TYPES_RES_ID", array("types"));
	}

	/** Starts the manager with intent and waits until n broadcasts have come; returns the last one. */
	private Intent run(Intent intent, int n) throws InterruptedException {
		// Creating the service once keeps one instance across starts, as Android does, so a later
		// CANCEL reaches the instance doing the work.
		if (sc == null) {
			sc = Robolectric.buildService(cls, intent).create();
		}
		// withIntent swaps in the new intent before the start.
		sc.withIntent(intent).startCommand(0, ++startId);
		return await(n);
	}

	private Intent await(int n) throws InterruptedException {
		// Polls up to 500 times at 10 ms (about 5 s). Each main-looper idle delivers queued local
		// broadcasts.
		for (int t = 0; t < 500 && got.size() < n; t++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		// Exactly n: one extra broadcast already received fails the test, but one arriving after
		// this check is not seen.
		assertEquals(n, got.size());
		return got.get(n - 1);
	}

	private void assertBroadcast(String name, PlaylistStatus expected, Intent intent) {
		assertEquals(broadcast(name), intent.getAction());
		// The status travels as the enum's name() in the STATUS extra.
		assertEquals(expected.name(), intent.getStringExtra(X + "STATUS"));
	}

	@Test
	public void expandSavesTheTracksThatLoadReadsBack() throws Exception {
		// The shared playlist gets id P + "Audio" + nn and a folder; expand fills in its tracks.
		set.accept(new Playlist.PlaylistBuilder(P + "Audio" + nn, "Audio" + nn + "/playlist_1026149_879380_" + nn).build());
		AudioService audio = Robolectric.setupService(AudioService.class);
		// AudioService is given the same playlist object, so at 338 it reports the expanded size.
		audio.setPlaylist(get.get());
		// The count of 2 is EXPANDED then SAVED, in that order.
		assertEquals(broadcast("PLAYLIST_SAVED"), run(expand(), 2).getAction());
		assertEquals(broadcast("PLAYLIST_EXPANDED"), got.get(0).getAction());
		assertEquals(PlaylistStatus.SAVED, status.apply(app));
		String[] files = app.getResources().getStringArray(array("files"));
		assertEquals(files.length, audio.getPlaylist().size());
		// The saved file holds a "tracks" array with one entry per file resource.
		String json = new String(Files.readAllBytes(new File(app.getFilesDir(), nn + ".json").toPath()), "UTF-8");
		assertEquals(files.length, new JSONObject(json).getJSONArray("tracks").length());

		// With the shared playlist cleared, LOAD must build it from the file; broadcasts keep
		// counting from the expand, so the load's is the third.
		set.accept(null);
		assertEquals(broadcast("PLAYLIST_LOADED"), run(intent("LOAD", nn + ".json"), 3).getAction());
		// FRESH because no MAX_AGE_MILLISECS is given for a file that was just written.
		assertEquals(PlaylistStatus.FRESH, status.apply(app));
		Playlist loaded = get.get();
		assertEquals("Audio" + nn + "/playlist_1026149_879380_" + nn, loaded.folder);
		assertEquals(files.length, loaded.size());
		for (int i = 0; i < files.length; i++) {
			assertEquals(files[i], loaded.getItem(i).uri);
		}
	}

	@Test
	public void loadOfAFileOlderThanTheMaxAgeIsStale() throws Exception {
		// Written 20 ms before a load that allows at most 10 ms of age, so the file counts as
		// stale and the shared playlist stays null.
		new Playlist.PlaylistLoader(new Playlist.PlaylistBuilder("id", "f").build()).save(app, "old.json");
		Thread.sleep(20);
		assertBroadcast("PLAYLIST_NOT_LOADED", PlaylistStatus.STALE, run(intent("LOAD", "old.json").putExtra(X + "MAX_AGE_MILLISECS", 10L), 1));
		assertNull(get.get());
	}

	@Test
	public void loadOfAMissingFileIsNotFound() throws Exception {
		assertBroadcast("PLAYLIST_NOT_LOADED", PlaylistStatus.NOT_FOUND, run(intent("LOAD", "none.json"), 1));
	}

	@Test
	public void expandWithoutASharedPlaylistIsAnError() throws Exception {
		// listen() left the shared playlist null, so expand has nothing to fill.
		assertBroadcast("ERROR", PlaylistStatus.ERROR_EXPANDING, run(expand(), 1));
	}

	@Test
	public void anExpandThatACancelCameBeforeIsReportedOnceAsCancelled() throws Exception {
		set.accept(new Playlist.PlaylistBuilder(P + "Audio" + nn, "f").build());
		// The CANCEL comes before any expand and sends no broadcast; the expand then sends exactly
		// one, the CANCELLED_EXPANDING error. The SAVE that follows brings the count only to 2,
		// which shows the cancel is reported once and not carried into later work.
		sc = Robolectric.buildService(cls, intent("CANCEL", null)).create().startCommand(0, ++startId);
		run(expand(), 1);
		assertEquals(broadcast("PLAYLIST_SAVED"), run(intent("SAVE", nn + ".json"), 2).getAction());
		assertBroadcast("ERROR", PlaylistStatus.CANCELLED_EXPANDING, got.get(0));
	}

	/**
	 * The file is a pipe with no writer, so the load waits in it until the test has sent CANCEL;
	 * a writer then lets it go on.
	 */
	@Test
	public void cancelStopsALoadUnderWay() throws Exception {
		// mkfifo must exist on the machine running the tests. Opening a FIFO to read blocks until
		// a writer opens it, which holds the load inside its read.
		File pipe = new File(app.getFilesDir(), "pipe.json");
		new ProcessBuilder("mkfifo", pipe.getPath()).start().waitFor();
		sc = Robolectric.buildService(cls, intent("LOAD", "pipe.json")).create().startCommand(0, ++startId);
		// Waits up to about 5 s for LOADING, so the CANCEL lands while the read is blocked.
		for (int t = 0; t < 500 && status.apply(app) != PlaylistStatus.LOADING; t++) {
			Thread.sleep(10);
		}
		sc.withIntent(intent("CANCEL", null)).startCommand(0, ++startId);
		// Opening the FIFO "rw" adds a writer, which frees the blocked read; try-with-resources
		// keeps it open until the ERROR has been seen.
		try (RandomAccessFile writer = new RandomAccessFile(pipe, "rw")) {
			assertBroadcast("ERROR", PlaylistStatus.CANCELLED_LOADING, await(1));
		}
		// A cancelled load sets no shared playlist.
		assertNull(get.get());
	}
}
