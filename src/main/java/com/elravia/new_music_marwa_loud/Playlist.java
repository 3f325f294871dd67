/*
 * Keeps the tracks as an item list plus an order list that permutes the item indices, and a
 * currentIndex that holds an item index, never a play-order position. position() maps the current
 * item to its play-order slot and at() maps a slot back to an item, so next() and previous() step
 * the same way in both shuffle modes. PlaylistBuilder turns a screen's resource arrays into a
 * Playlist, and PlaylistLoader saves one as JSON and reloads it, so AudioService can be handed
 * fresh copies. Both helpers carry a state that another thread may set to CANCELLED.
 */
package com.elravia.new_music_marwa_loud;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * A screen's list of tracks with its current index and its shuffle and repeat modes. The play
 * order is the list order in SEQUENTIAL mode and a shuffled order in SHUFFLE mode.
 */
public class Playlist {
	public enum ShuffleMode {SEQUENTIAL, SHUFFLE}

	public enum RepeatMode {OFF, ONE_TRACK, ALL_TRACKS}

	public enum LoadMode {AUTOMATIC}

	/** MANUAL is a user's next; AUTOMATIC is the end of a track, which follows the repeat mode. */
	public enum AdvanceReason {MANUAL, AUTOMATIC}

	private static final Random random = new Random();

	/** The id (the owner screen's class name) and the title, which is also the asset folder. */
	public String id, title, folder;
	public ShuffleMode shuffleMode;
	public RepeatMode repeatMode;
	public AudioService.PlayState playState = AudioService.PlayState.Stopped;
	private final List<AudioItem> items;
	/** Indices of items in shuffled play order. */
	private final List<Integer> order = new ArrayList<>();
	/**
	 * An item index, not a play-order position.
	 */
	private int currentIndex = -1;

	Playlist(final String id, final String title, final List<AudioItem> items,
			final ShuffleMode shuffleMode, final RepeatMode repeatMode) {
		this.id = id;
		// title doubles as the folder AudioService opens assets from; assigning one field later
		// leaves the other as it was.
		this.title = this.folder = title;
		// The items are copied, so later changes to the caller's list don't reach the playlist.
		this.items = new ArrayList<>(items);
		this.shuffleMode = shuffleMode;
		this.repeatMode = repeatMode;
		for (int i = 0; i < items.size(); i++) {
			order.add(i);
		}
		if (shuffleMode == ShuffleMode.SHUFFLE) {
			shuffle();
		}
		if (!items.isEmpty()) {
			// The first track in play order becomes current: in SHUFFLE, order [2, 0, 1] makes
			// item 2 current.
			currentIndex = at(0);
		}
	}

	/**
	 * Whether a screen's playlist goes through its playlist manager (loaded from the saved copy,
	 * or expanded from the arrays and saved) rather than being built straight from the arrays:
	 * true when any of its tracks is not an asset.
	 */
	public static boolean isExpandable(final Context context, final int typesRes, final int filesRes) {
		final Resources res = context.getResources();
		final String[] types = res.getStringArray(typesRes), files = res.getStringArray(filesRes);
		// types is read at the same positions as files, so it needs an entry for every file; an
		// empty files array gives false.
		for (int i = 0; i < files.length; i++) {
			if (AudioItem.TrackType.of(types[i]) != AudioItem.TrackType.ASSET) {
				return true;
			}
		}
		return false;
	}

	/** Playlist needs no static setup; the screens call this before comparing playlists. */
	public static void ensureInitialized() {
	}

	public int size() {
		return items.size();
	}

	public boolean isValidIndex(final int index) {
		return index >= 0 && index < items.size();
	}

	/** The item at index, or null for an invalid index. */
	public AudioItem getItem(final int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	/** The uri of the item at index, or null for an invalid index. */
	public String getItemUri(final int index) {
		return isValidIndex(index) ? items.get(index).uri : null;
	}

	/** -1 when there is no current track. */
	public int getCurrentIndex() {
		return currentIndex;
	}

	public void setCurrentIndex(final int index) {
		currentIndex = index;
	}

	public boolean isCurrentIndex(final int index) {
		return isValidIndex(index) && index == currentIndex;
	}

	public AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	/** Index of this very item, or -1. */
	public int indexOf(final AudioItem item) {
		return items.indexOf(item);
	}

	/** Index of the first item with this uri, or -1. */
	public int indexOfUri(final String uri) {
		for (int i = 0; i < items.size(); i++) {
			if (TextUtils.equals(items.get(i).uri, uri)) {
				return i;
			}
		}
		return -1;
	}

	/** Same playlist: the same id. */
	public boolean isSameAs(final Playlist playlist) {
		// Two null ids count as the same, since TextUtils.equals treats null as equal to null.
		return playlist != null && TextUtils.equals(id, playlist.id);
	}

	/** The very same instance. */
	public boolean isEqualTo(final Object playlist) {
		return this == playlist;
	}

	/** Whether playlist plays the same tracks in the same shuffled order. */
	public boolean hasSameOrder(final Playlist playlist) {
		if (playlist == this) {
			return true;
		}
		if (playlist == null || playlist.size() != size()) {
			return false;
		}
		// Slots are compared through each list's order whatever the shuffle modes, and tracks are
		// matched by AudioItem.isSameAs.
		for (int i = 0; i < order.size(); i++) {
			if (!items.get(order.get(i)).isSameAs(playlist.items.get(playlist.order.get(i)))) {
				return false;
			}
		}
		return true;
	}

	/** Draws a new shuffled order; the current index stays on its track. */
	public void shuffle() {
		Collections.shuffle(order, random);
	}

	/** The item index at position p of the play order. */
	private int at(final int p) {
		// In SEQUENTIAL mode the stored order is ignored, so an earlier shuffle is kept unused
		// until SHUFFLE is set again.
		return shuffleMode == ShuffleMode.SHUFFLE ? order.get(p) : p;
	}

	/** Position of the current index in the play order, -1 if none. */
	private int position() {
		// order.indexOf is a linear search; a currentIndex of -1 gives -1, so next() then starts
		// at slot 0.
		return shuffleMode == ShuffleMode.SHUFFLE ? order.indexOf(currentIndex) : currentIndex;
	}

	/**
	 * Moves to the next track in play order. MANUAL wraps from the last track to the first.
	 * AUTOMATIC follows the repeat mode: ONE_TRACK stays, ALL_TRACKS wraps, and OFF returns
	 * false after the last track, leaving the index as it is.
	 */
	public boolean next(final AdvanceReason reason) {
		if (items.isEmpty()) {
			return false;
		}
		final boolean automatic = reason == AdvanceReason.AUTOMATIC;
		// ONE_TRACK repeats only when there is a valid current track; otherwise it advances and
		// wraps like ALL_TRACKS.
		if (automatic && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
			return true;
		}
		// In SHUFFLE with order [2, 0, 1] and current item 0: position is 1, p = 2, and the new
		// current is at(2) = 1. From item 1, p = 3 reaches the size, so AUTOMATIC with OFF stops,
		// and anything else wraps to at(0) = 2.
		int p = position() + 1;
		if (p >= items.size()) {
			if (automatic && repeatMode == RepeatMode.OFF) {
				return false;
			}
			p = 0;
		}
		currentIndex = at(p);
		return true;
	}

	/** Moves to the previous track in play order, from the first to the last. */
	public void previous() {
		if (!items.isEmpty()) {
			final int p = position();
			// A position of 0 or -1 wraps to the last slot, so size 3 gives at(2); repeat mode
			// plays no part here.
			currentIndex = at((p <= 0 ? items.size() : p) - 1);
		}
	}

	/**
	 * Builds a Playlist from a screen's four parallel resource arrays (files, titles,
	 * descriptions, types; see AudioItem.TrackType for the types). ownerClassName becomes the
	 * playlist's id, and name (the screen's asset folder, e.g. "Audio587324/playlist_…") its
	 * title and folder. cancel() may come from another thread; addTracks then stops adding.
	 */
	public static class PlaylistBuilder {
		/**
		 * The Context constructor sets nothing, so name and ownerClassName stay null unless they
		 * are assigned.
		 */
		public String name, ownerClassName;
		public LoadMode loadMode;
		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;
		private final List<AudioItem> items = new ArrayList<>();
		/**
		 * Starts PENDING; addTracks moves it to RUNNING and build to FINISHED, unless cancel() has
		 * set CANCELLED, which setState never overwrites.
		 */
		private PlaylistLoader.LoaderState state = PlaylistLoader.LoaderState.PENDING;

		public PlaylistBuilder(final Context context) {
		}

		/** A builder for a playlist with the given id and title (its name). */
		public PlaylistBuilder(final String id, final String title) {
			this.ownerClassName = id;
			this.name = title;
		}

		public PlaylistBuilder fromResources(final Context context, final int files, final int titles,
				final int descriptions, final int types) {
			final Resources res = context.getResources();
			return addTracks(res.getStringArray(files), res.getStringArray(titles),
					res.getStringArray(descriptions), res.getStringArray(types));
		}

		public PlaylistBuilder addTracks(final String[] files, final String[] titles,
				final String[] descriptions, final String[] types) {
			setState(PlaylistLoader.LoaderState.RUNNING);
			// The cancel check runs before each item, so a cancel from another thread stops adding
			// at the next track; titles, descriptions and types are read at the same index as
			// files.
			for (int i = 0; i < files.length && !isCancelled(); i++) {
				items.add(new AudioItem(files[i], titles[i], descriptions[i], AudioItem.TrackType.of(types[i])));
			}
			return this;
		}

		public Playlist build() {
			// After a cancel, build still makes a playlist of the tracks added before it, and the
			// state stays CANCELLED.
			setState(PlaylistLoader.LoaderState.FINISHED);
			return new Playlist(ownerClassName, name, items, shuffleMode, repeatMode);
		}

		/**
		 * synchronized, so a cancel() from another thread can't slip in between the check and the
		 * write.
		 */
		private synchronized void setState(final PlaylistLoader.LoaderState state) {
			if (this.state != PlaylistLoader.LoaderState.CANCELLED) {
				this.state = state;
			}
		}

		public synchronized void cancel() {
			state = PlaylistLoader.LoaderState.CANCELLED;
		}

		public synchronized boolean isCancelled() {
			return state == PlaylistLoader.LoaderState.CANCELLED;
		}

		public synchronized boolean isPending() {
			return state == PlaylistLoader.LoaderState.PENDING;
		}

		public synchronized boolean isRunning() {
			return state == PlaylistLoader.LoaderState.RUNNING;
		}
	}

	/**
	 * Loads and saves a playlist as JSON in a file of the app's files directory, with the time
	 * it was saved (timestamp, ms since 1970). Another thread may set state to CANCELLED; a
	 * load in progress then gives up and keeps no playlist.
	 */
	public static class PlaylistLoader {
		public enum LoaderState {PENDING, RUNNING, FINISHED, FAILED, CANCELLED}

		public volatile LoaderState state = LoaderState.PENDING;
		public long timestamp;
		private Playlist playlist;

		public PlaylistLoader() {
		}

		/** A loader that saves playlist. */
		public PlaylistLoader(final Playlist playlist) {
			this.playlist = playlist;
		}

		/** Reads the file; a missing file throws FileNotFoundException, a malformed one IOException. */
		public void load(final Context context, final String filename) throws IOException {
			// A loader cancelled before loading starts never reads the file.
			if (state == LoaderState.CANCELLED) {
				return;
			}
			state = LoaderState.RUNNING;
			try {
				final File file = new File(context.getFilesDir(), filename);
				// The whole file is read into one array sized by its length; a missing file has
				// length 0, and the FileInputStream then throws FileNotFoundException.
				final byte[] bytes = new byte[(int) file.length()];
				try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
					in.readFully(bytes);
				}
				final JSONObject json = new JSONObject(new String(bytes, StandardCharsets.UTF_8));
				final JSONArray tracks = json.getJSONArray("tracks");
				final List<AudioItem> items = new ArrayList<>();
				for (int i = 0; i < tracks.length(); i++) {
					// Cancelling mid-read returns at once; the finally block leaves CANCELLED in
					// place, and no new playlist is kept.
					if (state == LoaderState.CANCELLED) {
						return;
					}
					final JSONObject t = tracks.getJSONObject(i);
					// Every key is required, so a track without album, artist or year fails the
					// whole load with a JSONException.
					final AudioItem item = new AudioItem(t.getString("uri"), t.getString("title"),
							t.getString("description"), AudioItem.TrackType.of(t.getString("type")));
					item.album = t.getString("album");
					item.artist = t.getString("artist");
					item.year = t.getString("year");
					items.add(item);
				}
				timestamp = json.getLong("timestamp");
				if (state != LoaderState.CANCELLED) {
					playlist = new Playlist(json.getString("id"), json.getString("title"), items,
							ShuffleMode.valueOf(json.getString("shuffleMode")),
							RepeatMode.valueOf(json.getString("repeatMode")));
					state = LoaderState.FINISHED;
				}
			} catch (JSONException | IllegalArgumentException e) {
				throw new IOException(e);
			} finally {
				// Any exit still RUNNING is a failure, including FileNotFoundException and other
				// IOExceptions that pass through unwrapped.
				if (state == LoaderState.RUNNING) {
					state = LoaderState.FAILED;
				}
			}
		}

		/** Writes the playlist with the current time as its timestamp. */
		public void save(final Context context, final String filename) throws IOException {
			// Saving sets RUNNING even on a cancelled loader, so a cancel does not stop a save.
			state = LoaderState.RUNNING;
			try {
				final JSONArray tracks = new JSONArray();
				for (final AudioItem item : playlist.items) {
					tracks.put(new JSONObject().put("uri", item.uri).put("title", item.title)
							.put("description", item.description).put("type", item.type.name())
							.put("album", item.album).put("artist", item.artist).put("year", item.year));
				}
				// The timestamp is taken before writing, so it changes even when the write fails
				// and the state ends FAILED.
				timestamp = System.currentTimeMillis();
				final String json = new JSONObject().put("timestamp", timestamp).put("id", playlist.id)
						.put("title", playlist.title).put("shuffleMode", playlist.shuffleMode.name())
						.put("repeatMode", playlist.repeatMode.name()).put("tracks", tracks).toString();
				// MODE_PRIVATE replaces any earlier file of that name in the app's files
				// directory, which is where load() reads it.
				try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
					out.write(json.getBytes(StandardCharsets.UTF_8));
				}
				state = LoaderState.FINISHED;
			} catch (JSONException e) {
				throw new IOException(e);
			} finally {
				if (state == LoaderState.RUNNING) {
					state = LoaderState.FAILED;
				}
			}
		}

		/** The loaded playlist, null unless a load finished. */
		public Playlist getPlaylist(final Context context) {
			// A loader that only saved also ends FINISHED, so it returns the playlist it was
			// given.
			return state == LoaderState.FINISHED ? playlist : null;
		}

		public boolean isCancelled() {
			return state == LoaderState.CANCELLED;
		}

		public boolean isFailed() {
			return state == LoaderState.FAILED;
		}

		public boolean isPending() {
			return state == LoaderState.PENDING;
		}

		public boolean isRunning() {
			return state == LoaderState.RUNNING;
		}
	}
}
