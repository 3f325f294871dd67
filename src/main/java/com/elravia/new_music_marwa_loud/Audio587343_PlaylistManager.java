/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * Each step writes a PlaylistStatus both to a field and to SharedPreferences, and reports its
 * outcome through LocalBroadcastManager broadcasts. Cancel requests are caught in onStartCommand
 * on the main thread: it sets a flag and cancels the current loader and builder, and the worker
 * checks these after each step. The loaded or expanded playlist lives in a static field. Expand
 * works on whatever that field holds, so a load or setCurrentPlaylist must come first. The static
 * status readers read the stored preference, so other components can use them without a service
 * instance.
 */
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

public class Audio587343_PlaylistManager extends IntentService
{

	private LocalBroadcastManager broadcaster;
	/**
	 * Static, so it outlives a single service instance; it is replaced by a successful load or
	 * expand, or by setCurrentPlaylist.
	 */
	private static Playlist loadedPlaylist;
	
	public Audio587343_PlaylistManager()
	{
		super("Audio587343_PlaylistManager");
	}

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, while an intent without the
	 * extra gets the one-day default from onHandleIntent.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio587343_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0);
		return intent;
	}

	/**
	 * These four fields are volatile because the worker thread writes them while onStartCommand
	 * and onDestroy read or change them on the main thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder builder;
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Returns null on cancel, failure, missing file or staleness, after setting the matching
	 * status except on cancel; onHandleIntent then picks the broadcast from that status.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader == null)
			return playlist;
		try {
			// The time is taken before reading, so the age is measured from when the load started.
			long now = System.currentTimeMillis();
			loader.load(this, filename);
			// A cancelled read returns null and leaves the status at whatever the caller last set.
			if (loader.isFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
			if (loader.isCancelled() || loader.isFailed())
				return playlist;
			// Example: with a max age of 86,400,000 ms and a file stamped two days earlier, the
			// age is 172,800,000, which is over the limit, so the result is STALE. A timestamp in
			// the future gives a negative age and is also STALE.
			long ageMillisecs = now - loader.timestamp;
			if (maxAgeMillisecs > 0  &&
				(ageMillisecs < 0  ||
				 ageMillisecs > maxAgeMillisecs)) {
				setStatus(PlaylistStatus.STALE);
				return null;
			}
			playlist = loader.getPlaylist(this);
			setStatus(PlaylistStatus.FRESH);
			// AudioService hears about the playlist here, before onHandleIntent stores it and
			// sends the loaded broadcast.
			AudioService.onPlaylistLoaded(playlist);
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}

	/**
	 * Gives UNKNOWN when no status has been stored yet. A stored string that is not an enum
	 * constant name makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper ctxWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences pref = ctxWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (pref != null) {
			if (pref.contains(PREFKEY_STATUS)) {
				String value = pref.getString(PREFKEY_STATUS, PlaylistStatus.UNKNOWN.name());
				status = PlaylistStatus.valueOf(value);
			}
		}
		return status;
	}

	public static String getActionPrefix()
	{
		return PREFIX + "";
	}

	public static final String PREFIX = "com.elravia.new_music_marwa_loud.Audio587343.PlaylistManager.";
	// Intent extras use a prefix without the "Audio587343" part
	public static final String EXTRA_PREFIX = "com.elravia.new_music_marwa_loud.PlaylistManager.";
	/**
	 * The same preferences file is written by setStatus and read by readStatus, so both must keep
	 * using this name.
	 */
	public static final String PREFS_NAME = "com.elravia.new_music_marwa_loud.Audio587343.PlaylistManager";
	public static final String PREFKEY_STATUS = "STATUS";
	// Ad-hoc entry points
	public static final String ACTION_LOAD =
				PREFIX + "action.LOAD";
	public static final String ACTION_SAVE =
				PREFIX + "action.SAVE";
	public static final String ACTION_CANCEL =
				PREFIX + "action.CANCEL";
	// Asynchronous broadcast actions
	// Load finished broadcast
	public static final String BROADCAST_PLAYLIST_LOADED =
				PREFIX + "broadcast.PLAYLIST_LOADED";
	// Load error broadcast
	public static final String BROADCAST_PLAYLIST_NOT_LOADED =
				PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	// Save success broadcast
	public static final String BROADCAST_PLAYLIST_SAVED =
				PREFIX + "broadcast.PLAYLIST_SAVED";
	// Playlist processing error broadcast
	public static final String BROADCAST_ERROR =
				PREFIX + "broadcast.ERROR";
	public static final String EXTRA_STATUS =
				EXTRA_PREFIX + "extra.STATUS";
	public static final String EXTRA_FILENAME =
				EXTRA_PREFIX + "extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID =
				EXTRA_PREFIX + "extra.PLAYLIST_ID";

	static void setCurrentPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}

	/**
	 * A null playlist or a null or empty filename skips straight to ERROR_SAVING and an error
	 * broadcast. An IOException from save ends the same way, because only a successful save
	 * returns early.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null  &&
			filename != null  &&
			!"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null)
				return;
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent intent = new Intent();
				intent.setAction(BROADCAST_PLAYLIST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FILENAME, filename);
				broadcaster.sendBroadcast(intent);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * The field feeds broadcastError and onDestroy. commit writes synchronously, so static readers
	 * in other components see the new status as soon as this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences pref = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (pref != null) {
			SharedPreferences.Editor editor = pref.edit();
			if (editor != null) {
				editor.putString(PREFKEY_STATUS, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * The broadcast carries the current status as its only sign of which stage failed, so callers
	 * set the status before calling this.
	 */
	private void broadcastError(String filename, String playlistId) {
		// Report the error to interested parties
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcaster.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return loadedPlaylist;
	}

	static boolean isExpanding(ContextWrapper ctxWrapper) {
		return readStatus(ctxWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper ctxWrapper) {
		PlaylistStatus status = readStatus(ctxWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper ctxWrapper) {
		PlaylistStatus status = readStatus(ctxWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// A save in progress is never marked cancelled, so a file being written is left to finish;
		// a pending or running load is cancelled.
		if (status != PlaylistStatus.SAVING  &&
			loader != null  &&
			(loader.isPending()  ||
			 loader.isRunning()))
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		if (builder != null)
			if (builder.isRunning()  ||
				builder.isPending())
				builder.cancel();
		super.onDestroy();
	}

	public static final String ACTION_EXPAND =
				PREFIX + "action.EXPAND";

	public static final String EXTRA_FILES_RES_ID =
				EXTRA_PREFIX + "extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID =
				EXTRA_PREFIX + "extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID =
				EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID =
				EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING =
				EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	public static final String BROADCAST_PLAYLIST_EXPANDED =
				PREFIX + "broadcast.PLAYLIST_EXPANDED";

	@Override
	protected void onHandleIntent(Intent intent)
	{
		// A null intent is ignored without any status change or broadcast.
		if (intent == null)
			return;
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			// Load the playlist and broadcast the result
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Missing the extra means a one-day limit: 1000 × 60 × 60 × 24 = 86,400,000 ms.
			long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000l * 60 * 60 * 24);
			if (filename == null  ||
				"".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
			// Cancellation can come from the flag set in onStartCommand or from the loader state
			// changed on the main thread while the load ran, so it is checked after loadPlaylist
			// returns.
			if (cancelled  ||
				(loader != null  &&
				 loader.isCancelled())  ||
				(builder != null  &&
				 builder.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			if (playlist != null) {
				if (playlist != null) {
					Intent intent2 = new Intent();
					intent2.setAction(BROADCAST_PLAYLIST_LOADED);
					intent2.addCategory(Intent.CATEGORY_DEFAULT);
					// loadedPlaylist is set before the broadcast, so receivers that call
					// getCurrentPlaylist see the new playlist.
					loadedPlaylist = playlist;
					intent2.putExtra(EXTRA_FILENAME, filename);
					intent2.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcaster.sendBroadcast(intent2);
				}
			} else {
				// The status sent here is whatever loadPlaylist left: NOT_FOUND, STALE or
				// ERROR_LOADING.
				Intent intent2 = new Intent();
				intent2.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				intent2.addCategory(Intent.CATEGORY_DEFAULT);
				intent2.putExtra(EXTRA_STATUS, status.name());
				intent2.putExtra(EXTRA_FILENAME, filename);
				broadcaster.sendBroadcast(intent2);
			}
		} else  if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			// Expand the loaded playlist, save it optionally and broadcast the result
			Playlist inPlaylist = loadedPlaylist;
			Playlist expanded = null;
			// The flag is copied once, so a cancel that arrives later is caught only through
			// builder.isCancelled below.
			final boolean canceling = cancelled;
			final String playlistId = inPlaylist != null ? inPlaylist.id : null;
			// A missing resource extra leaves 0, and getStringArray throws
			// Resources.NotFoundException for that id.
			final int resIdFiles = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			final int resIdTitles = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			final int resIdDescriptions = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			final int resIdTrackTypes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			boolean saveAfterExpanding = false;
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			String[] files = null;
			String[] titles = null;
			String[] descriptions = null;
			String[] trackTypes = null;
			if (inPlaylist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			} else
			if (canceling) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, inPlaylist.id);
				return;
			} else  if (inPlaylist != null) {
				Resources res = getResources();
				if (res != null) {
					builder = new Playlist.PlaylistBuilder(inPlaylist.id, inPlaylist.title);
					if (builder != null) {
						files = res.getStringArray(resIdFiles);
						titles = res.getStringArray(resIdTitles);
						descriptions = res.getStringArray(resIdDescriptions);
						trackTypes = res.getStringArray(resIdTrackTypes);
						expanded = builder
										.addTracks(files, titles, descriptions, trackTypes)
										.build();
					}
				}
			}
			// The builder may have been cancelled from the main thread while build ran, and that
			// cancel takes priority over any result.
			if ((builder != null  &&
				 builder.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}
			if (expanded != null) {
				setStatus(PlaylistStatus.EXPANDED);
				// AudioService is told first. The static playlist is then replaced before the
				// broadcast, so receivers calling getCurrentPlaylist get the expanded one.
				AudioService.onPlaylistExpanded(expanded);
				if (expanded != null) {
					Intent intent2 = new Intent();
					intent2.setAction(BROADCAST_PLAYLIST_EXPANDED);
					intent2.addCategory(Intent.CATEGORY_DEFAULT);
					loadedPlaylist = expanded;
					intent2.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
					broadcaster.sendBroadcast(intent2);
				}

				// Example: a null filename fails the empty check, so the extra is still read; if
				// it is true, savePlaylist rejects the null name and reports ERROR_SAVING.
				saveAfterExpanding = "".equals(filename) ?
						false :
						intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

				if (saveAfterExpanding)
					savePlaylist(expanded, filename);
			} else { // Expanded == null
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}
		} else  if (ACTION_SAVE.equals(action)) {
			// savePlaylist sets SAVING again only when its input passes its checks; otherwise it
			// moves to ERROR_SAVING.
			setStatus(PlaylistStatus.SAVING);
			// Save the loaded playlist and broadcast the result
			savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
		} else  if (ACTION_CANCEL.equals(action)) {
			// All cancel work happens in onStartCommand; the queued cancel intent has nothing left
			// to do.
			return;
		}
	}

	public static final String EXTRA_MAX_AGE_MILLISECS =
				EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";

	/**
	 * This runs on the main thread as soon as an intent arrives, even while the worker is busy
	 * with an earlier one, which is what lets a cancel interrupt it. The cancel intent is still
	 * passed to super and queued like any other.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null)
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (builder != null)
					builder.cancel();
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
