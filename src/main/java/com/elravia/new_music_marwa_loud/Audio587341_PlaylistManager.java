package com.elravia.new_music_marwa_loud;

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
 * Runs one queued intent at a time on a worker thread. Status is also saved to SharedPreferences
 * so other components can check it through readStatus without binding. CANCEL is handled in
 * onStartCommand on the main thread, so it can reach a task already running here; that is why the
 * shared fields are volatile.
 */
public class Audio587341_PlaylistManager extends IntentService {
	// Actions this service can perform:
	// Load a playlist, expand the current playlist, save the current playlist,
	// or cancel a task in progress.
	private static final String ACTION_LOAD = "com.elravia.new_music_marwa_loud.Audio587341.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.elravia.new_music_marwa_loud.Audio587341.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.elravia.new_music_marwa_loud.Audio587341.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.elravia.new_music_marwa_loud.Audio587341.PlaylistManager.action.CANCEL";

	// Local broadcasts sent by this service.
	private static final String BROADCAST_PLAYLIST_LOADED = "com.elravia.new_music_marwa_loud.Audio587341.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.elravia.new_music_marwa_loud.Audio587341.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.elravia.new_music_marwa_loud.Audio587341.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.elravia.new_music_marwa_loud.Audio587341.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = "com.elravia.new_music_marwa_loud.Audio587341.PlaylistManager.broadcast.ERROR";

	// Parameters that can be passed to this service in an intent:
	// The name of the playlist file used by Load or Save to indicate which
	// file to use.
	// The maximum age (in milliseconds) of a playlist loaded from a file that
	// will still be used; older playlists are treated as stale.
	private static final String EXTRA_FILENAME = "com.elravia.new_music_marwa_loud.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.elravia.new_music_marwa_loud.PlaylistManager.extra.MAX_AGE_MILLISECS";

	// Extras included in the broadcasts.
	private static final String EXTRA_STATUS = "com.elravia.new_music_marwa_loud.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.elravia.new_music_marwa_loud.PlaylistManager.extra.PLAYLIST_ID";

	// Resource ID values for arrays used during playlist expansion
	private static final String EXTRA_FILES_RES_ID = "com.elravia.new_music_marwa_loud.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.elravia.new_music_marwa_loud.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.elravia.new_music_marwa_loud.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.elravia.new_music_marwa_loud.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	
	// This indicates whether or not the newly expanded playlist should be
	// saved to disk when expansion is complete.
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.elravia.new_music_marwa_loud.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	// Keys into SharedPreferences to save and retrieve the status of the
	// service so that other components, including activities, can check the
	// status and perhaps avoid sending commands the service is not ready to
	// handle.
	private static final String PREFERENCES_CLASSNAME = "com.elravia.new_music_marwa_loud.Audio587341.PlaylistManager";
	
	private static final String PREF_KEY_STATUS = "STATUS";
	
	/**
	 * Written on the worker thread and read by onDestroy on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	// Current playlist (or the most recently loaded one, if one is not currently active)
	private static Playlist currentPlaylist;
	
	// Parser/loader class for playlists.
	private volatile Playlist.PlaylistLoader playlistFile;
	
	// Local broadcast manager. Use this instead of the global manager to keep
	// broadcasts to just within this application.
	private LocalBroadcastManager broadcastManager;
	
	// True if a cancel action is received, telling this service to abandon an attempt to load a playlist
	private volatile boolean cancelled;
	
	// Playlist class's helper class used to complete expansion of playlists.
	private volatile Playlist.PlaylistBuilder playlistExpander;
	
	public Audio587341_PlaylistManager() {
		super("Audio587341_PlaylistManager");
	}
	
	// Creates an intent to load the playlist from a given file specification.
	// As a convenience, a maximum age of 0 is included (which ensures that
	// the service will try to load the playlist no matter how old the file is).
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio587341_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A maximum age of 0 turns off the staleness check, because loadPlaylist applies it only
		// when the limit is above 0.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0);
		return intent;
	}
	
	// Loads the playlist from the specified file, if possible.
	// Returns the playlist loaded, or null if it could not be loaded or was too old.
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		playlistFile = new Playlist.PlaylistLoader(); 
		if (playlistFile != null) {
			try {
				// Taken before the load, so time spent reading the file does not add to the
				// playlist's age.
				long now = System.currentTimeMillis();
				playlistFile.load(this, filename);
				if (playlistFile.isFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
				if (!playlistFile.isCancelled() && !playlistFile.isFailed()) {
					long age = (now - playlistFile.timestamp);
					// A negative age means the file's timestamp is in the future. With a limit of
					// 86,400,000 ms (24 h), a file written 25 h ago is rejected as STALE.
					if (maxAgeMillisecs > 0 && (age < 0/* clock change */ || age > maxAgeMillisecs)) {
						// The playlist we found is too old: don't use it.
						setStatus(PlaylistStatus.STALE);
						return null;
					}
					// Reached only after the age check passes, so a stale file is never built or
					// handed to AudioService.
					playlist = playlistFile.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
				// Else if the operation was cancelled or it failed,
				// leave status unchanged.
				}
			}
			catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	// Returns the persistent status (or default) of the PlaylistManager
	// service.
	// This does not check whether the service is actually still running.
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_CLASSNAME, Context.MODE_PRIVATE);
		// The stored string must be a PlaylistStatus constant name, which is what setStatus
		// writes.
		if (preferences != null && preferences.contains(PREF_KEY_STATUS))
			status = PlaylistStatus.valueOf(preferences.getString(PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		return status;
	}

	public static String getActionPrefix() {
		// Yields the preferences name followed by a dot, e.g. "...Audio587341.PlaylistManager.".
		return PREFERENCES_CLASSNAME + '.';
	}
	
	// Sets the current playlist.
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	// Saves the active playlist to disk.
	// This will refuse to do anything if the destination filename is empty or null.
	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist or a null or empty filename skips straight to ERROR_SAVING and an error
		// broadcast.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			try {
				playlistFile = new Playlist.PlaylistLoader(playlist);
				if (playlistFile != null) {
					playlistFile.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent playlistEvent = new Intent();
					playlistEvent.setAction(BROADCAST_PLAYLIST_SAVED);
					playlistEvent.addCategory(Intent.CATEGORY_DEFAULT);
					// TODO Include playlist ID?
					// TODO Include user-facing name of playlist?
					playlistEvent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(playlistEvent);
				}
				// Returning here keeps a successful save out of the error path; only an
				// IOException falls through.
				return;
			}
			catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	// Sets the status of the PlaylistManager service, both within the Java
	// runtime and in persistent storage.
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences preferences = getSharedPreferences(
				PREFERENCES_CLASSNAME, Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(PREF_KEY_STATUS, status.name());
				// commit writes synchronously, so a readStatus call made right after setStatus
				// returns sees the new value.
				editor.commit();
			}
		}
	}
	
	private void broadcastError(String filename, String playlistId) {
		// Create the broadcast message to enable the activity to take action if needed.
		// Use a local broadcast since we don't need to go outside the current process.
		Intent playlistEvent = new Intent();
		playlistEvent.setAction(BROADCAST_ERROR);
		playlistEvent.addCategory(Intent.CATEGORY_DEFAULT);
		// Reports the current status field, so callers must set the status before calling this.
		playlistEvent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			playlistEvent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			playlistEvent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(playlistEvent);
	}
		
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	// Returns whether or not a playlist is currently being expanded
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	// Returns whether or not the PlaylistManager service is already trying to
	// load a playlist.
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		// EXPANDING counts as loading here and also as saving in isSavingOrExpanding.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	// Returns whether or not the PlaylistManager service is already trying to
	// save a playlist.
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Set up the broadcast manager.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save in progress is left to finish; only loads are cancelled on destroy.
		if (status != PlaylistStatus.SAVING) {
			// Cancel any in-progress load.
			if (playlistFile != null && (playlistFile.isPending() || playlistFile.isRunning())) {
				playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The 24 h default (86,400,000 ms) applies only when the extra is absent.
				// createLoadIntent always supplies 0.
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000L);
				// Status passes through LOADING before a missing filename turns it into
				// ERROR_LOADING.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					// Let activity know the load failed.
					broadcastError(filename, null);
					return;
				}
				Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
				// cancelled is set by onStartCommand while the load runs. Checking it here lets
				// CANCELLED_LOADING override whatever status loadPlaylist left.
				if (cancelled || ((playlistFile != null && playlistFile.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled()))) {
					// Let activity know the load was cancelled.
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				if (playlist == null) {
					// Let activity know the load failed.
					Intent playlistEvent = new Intent();
					playlistEvent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					playlistEvent.addCategory(Intent.CATEGORY_DEFAULT);
					// Carries STALE, NOT_FOUND or ERROR_LOADING from loadPlaylist.
					playlistEvent.putExtra(EXTRA_STATUS, status.name());
					playlistEvent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(playlistEvent);
				}
				else {
					// Create the broadcast message to enable the activity to take action on the new playlist.
					// Use a local broadcast since we don't need to go outside the current process.
					Intent playlistEvent = new Intent();
					playlistEvent.setAction(BROADCAST_PLAYLIST_LOADED);
					playlistEvent.addCategory(Intent.CATEGORY_DEFAULT);
					// Set before the broadcast so receivers calling getCurrentPlaylist get the new
					// playlist.
					currentPlaylist = playlist;
					playlistEvent.putExtra(EXTRA_FILENAME, filename);
					playlistEvent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					// TODO Include user-facing name of playlist?
					broadcastManager.sendBroadcast(playlistEvent);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = currentPlaylist;
				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				Playlist newPlaylist = null;
				final String playlistId = playlist.id;
				// Each of these must name a string-array resource. A missing extra yields 0.
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final boolean needsPlaylistSave;
				// Read the save flag only if the filename is not empty.
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename still reads the flag; savePlaylist then refuses it and reports
				// ERROR_SAVING.
				if ("".equals(filename))
					needsPlaylistSave = false;
				else
					needsPlaylistSave = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
				}
				else {
					Resources res = getResources();
					if (res != null) {
						// Create a new playlist expander.
						playlistExpander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
						if (playlistExpander != null) {
							// Get the arrays defining the larger tracklist
							String[] files = res.getStringArray(filesResId);
							String[] titles = res.getStringArray(titlesResId);
							String[] descriptions = res.getStringArray(descriptionsResId);
							String[] trackTypes = res.getStringArray(trackTypesResId);
							// Perform the expansion, then get the larger playlist
							// that results from it.
							newPlaylist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
						}
					}
				}
				// Checked before the result, so a cancel during build wins even when build
				// returned a playlist.
				if (playlistExpander != null && playlistExpander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				}
				else if (newPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(newPlaylist);
					// Create the broadcast message to enable the AudioList
					// or other activities to take action on the expanded playlist.
					Intent playlistEvent = new Intent();
					playlistEvent.setAction(BROADCAST_PLAYLIST_EXPANDED);
					playlistEvent.addCategory(Intent.CATEGORY_DEFAULT);
					// Replaced before broadcasting and before saving, so both see the expanded
					// playlist.
					currentPlaylist = newPlaylist;
					// Use a local broadcast since we don't need to go outside the current process.
					// TODO Include user-facing name of playlist?
					playlistEvent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
					broadcastManager.sendBroadcast(playlistEvent);
					// Saving happens after the EXPANDED broadcast, so status then moves on to
					// SAVING and then SAVED or ERROR_SAVING.
					if (needsPlaylistSave)
						savePlaylist(newPlaylist, filename);
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again only when its arguments are usable.
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand.
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// Runs on the main thread before the intent is queued, so it reaches a load or
				// expansion already in progress.
				cancelled = true;
	
				// Cancel any in-progress load or expansion.
				if (playlistFile != null) {
					playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				// Stopping the service also triggers onDestroy, which cancels the expander again
				// if it is still running or pending.
				stopSelf();
			}
		}
		// The superclass still queues CANCEL, and onHandleIntent treats it as a no-op.
		return super.onStartCommand(intent, flags, startId);
	}
}
