package com.elravia.new_music_marwa_loud;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
	private static final String P = "com.elravia.new_music_marwa_loud.";
	private final List<String> events = new ArrayList<>();
	private AudioService service;

	@Before
	public void setUp() {
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		IntentFilter filter = new IntentFilter();
		for (String action : "STATE_CHANGED POSITION_CHANGED NOW_PLAYING_TEXT_CHANGED TRACK_CHANGED ERROR".split(" ")) {
			filter.addAction(P + "broadcast." + action);
		}
		Context context = RuntimeEnvironment.getApplication();
		LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context c, Intent intent) {
				Bundle extras = intent.getExtras();
				events.add(intent.getAction().substring(P.length() + 10)
						+ (extras == null ? "" : " " + extras.get(extras.keySet().iterator().next())));
			}
		}, filter);
		service = Robolectric.setupService(AudioService.class);
		service.setPlaylist(playlist());
	}

	private static Playlist playlist() {
		return new Playlist.PlaylistBuilder("Id", "").addTracks(
				new String[] {"http://127.0.0.1/a.mp3", "http://127.0.0.1/b.mp3"}, new String[] {"A", "B"},
				new String[] {"", ""}, new String[] {"file", "file"}).build();
	}

	private void start(String action, int index) {
		service.onStartCommand(new Intent(action).putExtra(P + "extra.TRACK_INDEX", index), 0, 1);
		idle(0);
	}

	private void idle(int millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	private void assertEvents(String... expected) {
		assertEquals(String.join("\n", expected), String.join("\n", events));
		events.clear();
	}

	@Test
	public void broadcastsFollowTheControls() {
		start(service.getPlayAction(), 0);
		assertEvents("TRACK_CHANGED", "NOW_PLAYING_TEXT_CHANGED A", "STATE_CHANGED Preparing", "STATE_CHANGED Playing");
		start(service.getPauseAction(), 0);
		start(service.getPlayAction(), 0);
		assertEvents("STATE_CHANGED Paused", "STATE_CHANGED Playing");
		start(service.getNextAction(), 0);
		assertEvents("TRACK_CHANGED", "NOW_PLAYING_TEXT_CHANGED B", "STATE_CHANGED Preparing", "STATE_CHANGED Playing");
		start(service.getPreviousAction(), 0);
		assertEvents("TRACK_CHANGED", "NOW_PLAYING_TEXT_CHANGED A", "STATE_CHANGED Preparing", "STATE_CHANGED Playing");
		service.seekTo(400);
		idle(0);
		assertEquals(400, service.getCurrentPosition());
		start(service.getStopAction(), 0);
		assertEvents("POSITION_CHANGED 400", "STATE_CHANGED Stopped");
		start(service.getPlayAction(), 2);
		assertEvents("ERROR Unable to play track 2");
	}

	@Test
	public void trackEndFollowsTheRepeatMode() {
		start(service.getPlayAction(), 1);
		service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
		events.clear();
		idle(1000);
		assertEvents("TRACK_CHANGED", "NOW_PLAYING_TEXT_CHANGED B", "STATE_CHANGED Preparing", "STATE_CHANGED Playing");
		service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
		idle(1000);
		assertEquals("A", service.getNowPlayingText());
		service.setRepeatMode(Playlist.RepeatMode.OFF);
		idle(1000);
		assertEquals("B", service.getNowPlayingText());
		events.clear();
		idle(1000);
		assertEvents("STATE_CHANGED Stopped");
	}

	@Test
	public void aLoadedCopyOfThePlaylistIsAdoptedAtTheCurrentTrack() {
		start(service.getPlayAction(), 1);
		Playlist copy = playlist();
		AudioService.onPlaylistLoaded(copy);
		idle(0);
		assertEquals(copy, service.getPlaylist());
		assertEquals(1, copy.getCurrentIndex());
	}
}
