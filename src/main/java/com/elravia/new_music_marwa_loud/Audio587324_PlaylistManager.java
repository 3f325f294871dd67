/*
 * Runs playlist jobs on the IntentService worker thread: loading from a file, expanding the shared
 * playlist with tracks from string-array resources, and saving it. onHandleIntent dispatches by
 * action and records every status change through setStatus into private preferences. Results go
 * out as local broadcasts carrying the status name, the file name or the playlist id. The loaded
 * or expanded playlist is held in a static field exposed through getCurrentPlaylist and
 * setCurrentPlaylist, and AudioService is told about fresh loads and expansions. Cancel intents
 * are caught in onStartCommand on the main thread, so they can flag the loader or builder while a
 * job is still running.
 */
package com.elravia.new_music_marwa_loud;

import static com.elravia.new_music_marwa_loud.PlaylistStatus.*;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio587324_PlaylistManager extends IntentService {
	
	/**
	 * Every action and broadcast name is built on the prefix. The preference file name and the
	 * status key locate the persisted status that readStatus reads.
	 */
	public static final String AUDIO_SERVICE_ACTION_PREFIX = "com.elravia.new_music_marwa_loud.Audio587324.PlaylistManager.",
	PREFERENCES_NAME = "com.elravia.new_music_marwa_loud.Audio587324.PlaylistManager",
	KEY_STATUS = "STATUS",
	ACTION_LOAD_PLAYLIST = AUDIO_SERVICE_ACTION_PREFIX + "action.LOAD",
	PLAYLIST_LOADED_BROADCAST = AUDIO_SERVICE_ACTION_PREFIX + "broadcast.PLAYLIST_LOADED",
	PLAYLIST_NOT_LOADED_BROADCAST = AUDIO_SERVICE_ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED",
	ACTION_SAVE_PLAYLIST = AUDIO_SERVICE_ACTION_PREFIX + "action.SAVE",
	PLAYLIST_SAVED_BROADCAST = AUDIO_SERVICE_ACTION_PREFIX + "broadcast.PLAYLIST_SAVED",
	ACTION_EXPAND_PLAYLIST = AUDIO_SERVICE_ACTION_PREFIX + "action.EXPAND",
	PLAYLIST_EXPANDED_BROADCAST = AUDIO_SERVICE_ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED",
	PLAYLIST_ERROR_BROADCAST = AUDIO_SERVICE_ACTION_PREFIX + "broadcast.ERROR",
	ACTION_CANCEL_LOADING_PLAYLIST = AUDIO_SERVICE_ACTION_PREFIX + "action.CANCEL",
	EXTRA_STATUS = "com.elravia.new_music_marwa_loud.PlaylistManager.extra.STATUS",
	EXTRA_FILENAME = "com.elravia.new_music_marwa_loud.PlaylistManager.extra.FILENAME",
	EXTRA_PLAYLIST_ID = "com.elravia.new_music_marwa_loud.PlaylistManager.extra.PLAYLIST_ID",
	EXTRA_FILES_RES_ID = "com.elravia.new_music_marwa_loud.PlaylistManager.extra.FILES_RES_ID",
	EXTRA_TITLES_RES_ID = "com.elravia.new_music_marwa_loud.PlaylistManager.extra.TITLES_RES_ID",
	EXTRA_DESCRIPTIONS_RES_ID = "com.elravia.new_music_marwa_loud.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
	EXTRA_TRACK_TYPES_RES_ID = "com.elravia.new_music_marwa_loud.PlaylistManager.extra.TRACK_TYPES_RES_ID",
	EXTRA_MAX_AGE_MILLISECS = "com.elravia.new_music_marwa_loud.PlaylistManager.extra.MAX_AGE_MILLISECS",
	EXTRA_SAVE_AFTER_EXPANDING = "com.elravia.new_music_marwa_loud.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/**
	 * Static, so it outlives each service instance. Load, expand and setCurrentPlaylist write it;
	 * expand and save read it.
	 */
	private static Playlist sharedPlaylist;

	public Audio587324_PlaylistManager() {
		super("Audio587324_PlaylistManager");
	}
	
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Set only by a cancel intent and never reset on this instance. These fields are volatile
	 * because onStartCommand writes them on the main thread while onHandleIntent reads them on the
	 * worker thread.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistBuilder playlistBuilder;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * A max age of 0 makes loadPlaylist accept the file whatever its timestamp.
	 */
	static Intent createLoadIntent(final Context context, final String filename) {
		final Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, context, Audio587324_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While status is SAVING the loader is left alone, because savePlaylist has replaced it
		// with the one writing the file.
		if (status != PlaylistStatus.SAVING && this.playlistLoader != null && (this.playlistLoader.isPending() || this.playlistLoader.isRunning())) {
			this.playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (this.playlistBuilder != null && (this.playlistBuilder.isPending() || this.playlistBuilder.isRunning())) {
			this.playlistBuilder.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		if (intent != null) {
			// The cancel is handled here because the worker thread is busy with the job being
			// cancelled. The intent is still passed to super and queued, where onHandleIntent
			// ignores it.
			if (ACTION_CANCEL_LOADING_PLAYLIST.equals(intent.getAction())) {
				this.cancelled = true;
				if (this.playlistLoader != null) {
					this.playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (this.playlistBuilder != null) {
					this.playlistBuilder.cancel();
				}
				this.stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * 86,400,000 ms, which fits in int arithmetic before widening to long.
	 */
	private static final long A_DAY = 1000 * 60 * 60 * 24;
	
	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD_PLAYLIST.equals(action)) {
				this.setStatus(LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra, a file up to a day old counts as fresh.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, A_DAY);
				if (filename == null || "".equals(filename)) {
					this.setStatus(ERROR_LOADING);
					this.broadcastError(filename, null);
				} else {
					final Playlist playlist = this.loadPlaylist(filename, maxAgeMillis);
					// Cancellation is checked before the result, so a cancelled load reports
					// CANCELLED_LOADING even if a playlist came back.
					if (this.cancelled || (this.playlistLoader != null && this.playlistLoader.isCancelled()) || (this.playlistBuilder != null && this.playlistBuilder.isCancelled())) {
						this.setStatus(CANCELLED_LOADING);
						this.broadcastError(filename, null);
					} else if (playlist != null) {
						this.onPlaylistLoaded(playlist, filename);
					} else {
						// Reached when the file was stale, missing or unreadable. The status sent
						// (STALE, NOT_FOUND or ERROR_LOADING) tells which.
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(PLAYLIST_NOT_LOADED_BROADCAST);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				}
			} else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
				this.setStatus(EXPANDING);

				final Playlist oldPlaylist = Audio587324_PlaylistManager.sharedPlaylist;
				if (oldPlaylist == null) {
					this.setStatus(ERROR_EXPANDING);
					this.broadcastError(null, null);
					return;
				}
				final String oldPlaylistId = oldPlaylist.id;
				
				final int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0),
				titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0),
				descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0),
				typesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename still passes this test; savePlaylist then reports ERROR_SAVING.
				final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				final Playlist newPlaylist;
				if (this.cancelled) {
					this.setStatus(CANCELLED_EXPANDING);
					this.broadcastError(null, oldPlaylist.id);
					return;
				} else if (oldPlaylist != null) {
					final Resources res = this.getResources();
					if (res != null) {
						// The builder is kept in the field so that onStartCommand and onDestroy
						// can cancel it while addTracks runs.
						this.playlistBuilder = new Playlist.PlaylistBuilder(oldPlaylist.id, oldPlaylist.title);
						if (this.playlistBuilder != null) {
							final String[]
									files = res.getStringArray(filesId),
									titles = res.getStringArray(titlesId),
									descriptions = res.getStringArray(descriptionsId),
									types = res.getStringArray(typesId);
							final Playlist.PlaylistBuilder builder = this.playlistBuilder;
							newPlaylist = builder.addTracks(files, titles, descriptions, types).build();
						} else {
							newPlaylist = null;
						}
					} else {
						newPlaylist = null;
					}
				} else {
					newPlaylist = null;
				}
				// As with loading, cancellation takes precedence over a built playlist.
				if (this.playlistBuilder != null && this.playlistBuilder.isCancelled()) {
					this.setStatus(CANCELLED_EXPANDING);
					this.broadcastError(null, oldPlaylistId);
				} else if (newPlaylist != null) {
					this.setStatus(EXPANDED);
					// AudioService is told about the new playlist before onPlaylistExpanded
					// replaces the shared one.
					AudioService.onPlaylistExpanded(newPlaylist);
					this.onPlaylistExpanded(newPlaylist);
					if (saveAfterExpanding) {
						// Saving happens after the expanded broadcast, so listeners learn of the
						// new playlist before the file write finishes.
						this.savePlaylist(newPlaylist, filename);
					}
				} else {
					this.setStatus(ERROR_EXPANDING);
					this.broadcastError(null, oldPlaylistId);
				}
			} else if (ACTION_SAVE_PLAYLIST.equals(action)) {
				this.setStatus(SAVING);
				// Saves whatever playlist is shared now. A null playlist or an empty filename ends
				// in ERROR_SAVING.
				this.savePlaylist(Audio587324_PlaylistManager.sharedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL_LOADING_PLAYLIST.equals(action)) {
				// do nothing
			}
		}
	}
	
	private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
		Playlist playlist = null;
		this.playlistLoader = new Playlist.PlaylistLoader();
		if (this.playlistLoader != null) {
			try {
				final long now = System.currentTimeMillis();
				this.playlistLoader.load(this, filename);
				// A cancelled load sets no status here, leaving onHandleIntent's cancel check to
				// decide the outcome.
				if (!this.playlistLoader.isCancelled() && !this.playlistLoader.isFailed()) {
					// now is taken before load, so age compares the file timestamp with the
					// request time. Example: maxAgeMillis 86,400,000 and a timestamp 2 hours old
					// give age 7,200,000, so FRESH. A future timestamp gives a negative age, so
					// STALE.
					final long age = now - this.playlistLoader.timestamp;
					if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
						playlist = this.playlistLoader.getPlaylist(this);
						this.setStatus(FRESH);
						AudioService.onPlaylistLoaded(playlist);
					} else {
						this.setStatus(STALE);
					}
				} else if (!this.playlistLoader.isCancelled()) {
					this.setStatus(ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				this.setStatus(NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				this.setStatus(ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	private void savePlaylist(final Playlist playlist, final String filename) {
		boolean succeeded = false;
		if (playlist != null && filename != null && !"".equals(filename)) {
			this.setStatus(SAVING);
			// The loader field is replaced by one wrapping the playlist, which is why onDestroy
			// spares it while status is SAVING.
			this.playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (this.playlistLoader == null) {
				return;
			}
			try {
				this.playlistLoader.save(this, filename);
				this.setStatus(SAVED);
				succeeded = true;
				final Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(PLAYLIST_SAVED_BROADCAST);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(broadcastIntent);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// Covers both bad arguments and an IOException from save.
		if (!succeeded) {
			this.setStatus(ERROR_SAVING);
			this.broadcastError(filename, null);
		}
	}
	
	private void broadcastError(final String filename, final String playlistId) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(PLAYLIST_ERROR_BROADCAST);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status travels by name; receivers can turn it back with PlaylistStatus.valueOf.
		broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	static Playlist getCurrentPlaylist() {
		return Audio587324_PlaylistManager.sharedPlaylist;
	}
	
	private void onPlaylistLoaded(final Playlist playlist, final String filename) {
		if (playlist != null) {
			final Intent intent = new Intent();
			intent.setAction(PLAYLIST_LOADED_BROADCAST);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// The shared playlist is replaced before the broadcast, so receivers calling
			// getCurrentPlaylist see the new one.
			Audio587324_PlaylistManager.sharedPlaylist = playlist;
			intent.putExtra(EXTRA_FILENAME, filename);
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}
	
	private void onPlaylistExpanded(final Playlist playlist) {
		if (playlist != null) {
			final Intent intent = new Intent();
			intent.setAction(PLAYLIST_EXPANDED_BROADCAST);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// Same ordering as for loading: the field is set before receivers are told.
			Audio587324_PlaylistManager.sharedPlaylist = playlist;
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}
	
	/**
	 * Status is persisted so other components can read it through readStatus. commit writes it
	 * synchronously.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		final SharedPreferences prefs = this.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(KEY_STATUS, status.name());
				editor.commit();
			}
		}
	}
	
	static PlaylistStatus readStatus(final ContextWrapper cw) {
		PlaylistStatus status = UNKNOWN;
		final SharedPreferences prefs = cw.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(KEY_STATUS)) {
			// valueOf throws IllegalArgumentException if the stored name is not a PlaylistStatus
			// constant.
			status = PlaylistStatus.valueOf(prefs.getString(KEY_STATUS, UNKNOWN.name()));
		}
		return status;
	}
	
	static boolean isLoadingOrExpanding(final ContextWrapper cw) {
		final PlaylistStatus status = readStatus(cw);
		// EXPANDING counts as loading here and as saving in isSavingOrExpanding.
		return status == LOADING || status == EXPANDING;
	}
	
	static boolean isExpanding(final ContextWrapper cw) {
		return readStatus(cw) == EXPANDING;
	}
	
	static boolean isSavingOrExpanding(final ContextWrapper cw) {
		final PlaylistStatus status = readStatus(cw);
		return status == SAVING || status == EXPANDING;
	}
	
	public static String getActionPrefix() {
		return AUDIO_SERVICE_ACTION_PREFIX;
	}
	
	/**
	 * Only the static field changes; no broadcast is sent and AudioService is not told.
	 */
	static void setCurrentPlaylist(final Playlist playlist) {
		Audio587324_PlaylistManager.sharedPlaylist = playlist;
	}
}
