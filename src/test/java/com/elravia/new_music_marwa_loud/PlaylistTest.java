/*
 * Tests Playlist's JSON save and load, its cancel flag, shuffle and repeat navigation, and
 * AudioItem's parceling, all on playlists built in process by playlist() with no service involved.
 */
package com.elravia.new_music_marwa_loud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Parcel;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
	private final Context context = RuntimeEnvironment.getApplication();

	private static Playlist playlist(int n, Playlist.ShuffleMode shuffle, Playlist.RepeatMode repeat) {
		// Builds n tracks whose title and description carry their index, e.g. "T1" and "D1".
		String[] files = new String[n], titles = new String[n], descriptions = new String[n], types = new String[n];
		for (int i = 0; i < n; i++) {
			files[i] = "http://127.0.0.1/" + i + ".mp3";
			titles[i] = "T" + i;
			descriptions[i] = "D" + i;
			// Only track 0 is a "stream"; the isLiveStream and isCacheable checks rely on that
			// split.
			types[i] = i == 0 ? "stream" : "file";
		}
		Playlist.PlaylistBuilder b = new Playlist.PlaylistBuilder("Id", "F/p").addTracks(files, titles, descriptions, types);
		b.shuffleMode = shuffle;
		b.repeatMode = repeat;
		return b.build();
	}

	@Test
	public void savedPlaylistLoadsBackWithTracksModesAndTime() throws Exception {
		Playlist.PlaylistLoader saver = new Playlist.PlaylistLoader(playlist(2, Playlist.ShuffleMode.SHUFFLE, Playlist.RepeatMode.ALL_TRACKS));
		saver.save(context, "t.json");
		Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
		loader.load(context, "t.json");
		Playlist p = loader.getPlaylist(context);
		// The timestamp written with the file comes back unchanged on load.
		assertEquals(saver.timestamp, loader.timestamp);
		assertEquals("Id", p.id);
		assertEquals("F/p", p.folder);
		assertEquals(Playlist.ShuffleMode.SHUFFLE, p.shuffleMode);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, p.repeatMode);
		assertEquals(2, p.size());
		assertEquals("T1", p.getItem(1).title);
		assertEquals("D1", p.getItem(1).description);
		assertTrue(p.getItem(0).type.isLiveStream());
		assertTrue(p.getItem(1).isCacheable());
	}

	@Test
	public void cancelledLoadGivesUp() throws Exception {
		new Playlist.PlaylistLoader(playlist(2, Playlist.ShuffleMode.SEQUENTIAL, Playlist.RepeatMode.OFF)).save(context, "c.json");
		Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
		// The loader is marked CANCELLED before load(), so it gives up and getPlaylist returns
		// null.
		loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		loader.load(context, "c.json");
		assertTrue(loader.isCancelled());
		assertNull(loader.getPlaylist(context));
	}

	@Test
	public void nextAndPreviousFollowTheShuffledOrder() {
		// With 20 tracks, the test expects the shuffled walk to differ from 0..19 while still
		// visiting each index once.
		Playlist p = playlist(20, Playlist.ShuffleMode.SHUFFLE, Playlist.RepeatMode.OFF);
		List<Integer> walk = new ArrayList<>(), sequential = new ArrayList<>();
		for (int i = 0; i < 20; i++) {
			walk.add(p.getCurrentIndex());
			sequential.add(i);
			p.next(Playlist.AdvanceReason.MANUAL);
		}
		assertEquals(20, new HashSet<>(walk).size());
		assertNotEquals(sequential, walk);
		// Twenty MANUAL steps bring the walk back to its first index even with RepeatMode.OFF, and
		// previous() from there goes to the twentieth index visited.
		assertEquals(walk.get(0).intValue(), p.getCurrentIndex());
		p.previous();
		assertEquals(walk.get(19).intValue(), p.getCurrentIndex());
	}

	@Test
	public void trackEndFollowsTheRepeatMode() {
		Playlist p = playlist(2, Playlist.ShuffleMode.SEQUENTIAL, Playlist.RepeatMode.ONE_TRACK);
		// Trace on the last track (1): ONE_TRACK stays on 1 and returns true; OFF returns false
		// and stays on 1; ALL_TRACKS wraps to 0 and returns true.
		p.setCurrentIndex(1);
		assertTrue(p.next(Playlist.AdvanceReason.AUTOMATIC));
		assertEquals(1, p.getCurrentIndex());
		p.repeatMode = Playlist.RepeatMode.OFF;
		assertFalse(p.next(Playlist.AdvanceReason.AUTOMATIC));
		assertEquals(1, p.getCurrentIndex());
		p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		assertTrue(p.next(Playlist.AdvanceReason.AUTOMATIC));
		assertEquals(0, p.getCurrentIndex());
	}

	@Test
	public void audioItemSurvivesAParcel() {
		AudioItem item = playlist(1, Playlist.ShuffleMode.SEQUENTIAL, Playlist.RepeatMode.OFF).getItem(0);
		// Set after build so the round trip covers year as well.
		item.year = "1999";
		Parcel parcel = Parcel.obtain();
		item.writeToParcel(parcel, 0);
		// Rewinds the parcel so it is read from the start.
		parcel.setDataPosition(0);
		AudioItem copy = AudioItem.CREATOR.createFromParcel(parcel);
		assertTrue(copy.isSameAs(item));
		assertEquals("1999", copy.year);
		assertTrue(copy.type.isLiveStream());
	}
}
