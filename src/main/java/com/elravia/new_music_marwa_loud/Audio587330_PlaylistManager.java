/*
 * Loads, expands and saves one playlist on the IntentService worker thread, handling queued
 * intents one at a time in onHandleIntent. Each outcome goes out as a local broadcast, and each
 * step is written as a status string to shared preferences, which the static read helpers poll.
 * The loaded or expanded playlist sits in a static field shared across service instances, so
 * expand and save act on whatever the last successful load or expand stored. Cancel is handled in
 * onStartCommand on the main thread, flagging work already running, and onDestroy cancels
 * unfinished work except a save.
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

public class Audio587330_PlaylistManager extends IntentService {
	
	/**
	 * Static, so it outlives each service instance; only a successful load or expand replaces it,
	 * and expand and save read it.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Volatile because the worker thread writes it while onDestroy reads it on the main thread;
	 * setStatus also mirrors it into preferences.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Replaced on every load and on every save, so cancel and onDestroy reach only the most recent
	 * loader.
	 */
	private volatile Playlist.PlaylistLoader playlistStore;
	private volatile Playlist.PlaylistBuilder playlistExpander;
	/**
	 * Set by onStartCommand on the main thread. Nothing shown clears it, so it stays set for the
	 * rest of this instance's life.
	 */
	private volatile boolean cancelled;	
	
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * A compile-time constant, so it already holds its value when the static initializers below
	 * call getActionPrefix.
	 */
	private static final String PACKAGE_NAME = 
			"com.elravia.new_music_marwa_loud.Audio587330";
	
	/**
	 * Resolves to the prefix plus the suffix, e.g.
	 * "com.elravia.new_music_marwa_loud.Audio587330.PlaylistManager.action.LOAD".
	 */
	public static final String ACTION_LOAD_PLAYLIST = 
			getActionPrefix()+"action.LOAD";
	public static final String ACTION_EXPAND_PLAYLIST = 
			getActionPrefix()+"action.EXPAND";
	public static final String ACTION_SAVE_PLAYLIST = 
			getActionPrefix()+"action.SAVE";
	public static final String ACTION_CANCEL = 
			getActionPrefix()+"action.CANCEL";
	
	public static final String BROADCAST_PLAYLIST_NOT_LOADED=getActionPrefix()+
			"broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix()+
			"broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix()+
			"broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix()+
			"broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = getActionPrefix()+
			"broadcast.ERROR";
	
	public static final String EXTRA_PLAYLIST_ID =
			"com.elravia.new_music_marwa_loud.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_TITLES_RES_ID =
			"com.elravia.new_music_marwa_loud.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_FILES_RES_ID =
			"com.elravia.new_music_marwa_loud.PlaylistManager.extra.FILES_RES_ID";	
	public static final String EXTRA_DESCRIPTIONS_RES_ID =
			"com.elravia.new_music_marwa_loud.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID =
			"com.elravia.new_music_marwa_loud.PlaylistManager.extra.TRACK_TYPES_RES_ID";	
	/**
	 * Private, unlike the other extras, but createLoadIntent puts it into the intents it builds.
	 */
	private static final String EXTRA_FILENAME =
			"com.elravia.new_music_marwa_loud.PlaylistManager.extra.FILENAME";	
	private static final String EXTRA_SAVE_AFTER_EXPANDING =
			"com.elravia.new_music_marwa_loud.PlaylistManager.extra.SAVE_AFTER_EXPANDING";	
	private static final String EXTRA_MAX_AGE_MILLISECS =
			"com.elravia.new_music_marwa_loud.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS =
			"com.elravia.new_music_marwa_loud.PlaylistManager.extra.STATUS";
		
	/**
	 * 24 hours
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000;	
	
	/**
	 * All action and broadcast names share this prefix.
	 */
	public static String getActionPrefix() {
		return PACKAGE_NAME+".PlaylistManager.";
	}
	
	/**
	 * These helpers read the persisted status rather than the field, so other components see the
	 * last state written, even after the service has stopped.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status==PlaylistStatus.LOADING 
				|| status==PlaylistStatus.EXPANDING;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status==PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status==PlaylistStatus.SAVING
				|| status==PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Builds an explicit load intent. A max age of 0 makes loadPlaylist accept a file of any age
	 * instead of the 24-hour default.
	 */
	static Intent createLoadIntent(Context context, String playlistFilename) {
		Intent intent = new Intent(Audio587330_PlaylistManager.ACTION_LOAD_PLAYLIST,
				null, context, Audio587330_PlaylistManager.class);
		intent.putExtra(Audio587330_PlaylistManager.EXTRA_FILENAME, playlistFilename);
		intent.putExtra(Audio587330_PlaylistManager.EXTRA_MAX_AGE_MILLISECS,
				0L);
		return intent;
	}	
	
	static Playlist getCurrentPlaylist() {
		return Audio587330_PlaylistManager.currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		Audio587330_PlaylistManager.currentPlaylist = playlist; 
	}
		
	/**
	 * Carries the current status name, so receivers can tell a cancel from a load, expand or save
	 * error. Filename and id are added only when non-null.
	 */
	private void broadcastError(String playlistFilename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(Audio587330_PlaylistManager.BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(Audio587330_PlaylistManager.EXTRA_STATUS, status.name());
		if (playlistFilename!=null)
			intent.putExtra(Audio587330_PlaylistManager.EXTRA_FILENAME, playlistFilename);
		if (playlistId!=null)
			intent.putExtra(Audio587330_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Uses the same preferences file and "STATUS" key that setStatus writes, and yields UNKNOWN
	 * when nothing has been written yet.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus readStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PACKAGE_NAME+".PlaylistManager",
				Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			String statusValue = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			readStatus = PlaylistStatus.valueOf(statusValue);
		}		
		return readStatus;
	}	
	
	/**
	 * commit writes synchronously, so a readStatus call made after this returns sees the new
	 * value.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		this.status = newStatus;
		SharedPreferences prefs = getSharedPreferences(PACKAGE_NAME+".PlaylistManager",
				Context.MODE_PRIVATE);
		if (prefs!=null) {
			SharedPreferences.Editor e = prefs.edit();
			if (e!=null) {
				e.putString("STATUS", newStatus.name());
				e.commit();
			}
		}		
	}
	
	public Audio587330_PlaylistManager() {
		// The class's simple name becomes the name of the worker thread.
		super(Audio587330_PlaylistManager.class.getSimpleName());
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// The loader is left alone while saving, so a save in progress can finish. An expansion is
		// cancelled in any state.
		if (status!=PlaylistStatus.SAVING
				&& playlistStore != null 
				&& (playlistStore.isPending() || playlistStore.isRunning())) {
			playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (playlistExpander != null
				&& (playlistExpander.isRunning() || playlistExpander.isPending())) { 
			playlistExpander.cancel();
		}
		super.onDestroy();
	}
	
	/**
	 * @see Service#onStartCommand(Intent, int, int)
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent!=null 
				&& Audio587330_PlaylistManager.ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (playlistStore != null)
				playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			if (playlistExpander != null)
				playlistExpander.cancel();
			stopSelf(); 
		}
		return super.onStartCommand(intent,flags,startId);
	}
	
	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String playlistFilename =
						intent.getStringExtra(EXTRA_FILENAME);
								
				// When the extra is absent, the age limit falls back to the 24-hour default.
				long maxAgeMillis = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				if (playlistFilename == null || "".equals(playlistFilename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(playlistFilename, null);
				} else {
					final Playlist playlist = this.loadPlaylist(playlistFilename, maxAgeMillis);
					// Checked before the null test, so a cancelled load reports CANCELLED_LOADING
					// rather than not loaded. The builder check can see one left over from an
					// earlier expand in this instance.
					if (cancelled 
							|| (playlistStore != null
							&& playlistStore.isCancelled())					
							|| (playlistExpander != null
							&& playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(playlistFilename, null);
					} else if (playlist == null) {
						Intent i = new Intent();
						i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						i.addCategory(Intent.CATEGORY_DEFAULT);
						i.putExtra(EXTRA_STATUS, status.name());
						i.putExtra(EXTRA_FILENAME, playlistFilename);
						broadcastManager.sendBroadcast(i);							
					} else {
						
						if (playlist != null) {
							Intent i = new Intent();
							i.setAction(BROADCAST_PLAYLIST_LOADED);
							i.addCategory(Intent.CATEGORY_DEFAULT);
							// Stored before the broadcast, so a receiver that calls
							// getCurrentPlaylist gets the new playlist.
							Audio587330_PlaylistManager.setCurrentPlaylist(playlist);
							i.putExtra(EXTRA_FILENAME, playlistFilename);
							i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(i);							
						}
					}
				}
				
			} else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist playlist = Audio587330_PlaylistManager.getCurrentPlaylist();
				if (playlist != null) {
					final Playlist expandedPlaylist;
					final String playlistId;
					final int filesResId;
					final int titlesResId;
					final int descriptionsResId;
					final int trackTypesResId;
					final String playlistFilename;
					final boolean saveAfterExpansion;
					
					playlistId = playlist.id;
					// Each resource id defaults to 0, so callers must supply all four array ids
					// for getStringArray to resolve them.
					filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename disables the save. A null filename passes this test, and
					// savePlaylist then reports ERROR_SAVING.
					if (!"".equals(playlistFilename))
						saveAfterExpansion = intent.getBooleanExtra(
								EXTRA_SAVE_AFTER_EXPANDING, false);
					else
						saveAfterExpansion = false;
									
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else if (playlist != null) {
						Resources res = getResources();
						if (res != null) {
							// Kept in the field so that a cancel or onDestroy on the main thread
							// can reach the builder while addTracks runs.
							playlistExpander = 
									new Playlist.PlaylistBuilder(playlist.id, playlist.title);
							if (playlistExpander != null) {
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = 
										res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);
								expandedPlaylist = 
										playlistExpander.addTracks(files, titles, descriptions, trackTypes)
										.build();
							} else
								expandedPlaylist = null;
						} else
							expandedPlaylist = null;
					} else
						expandedPlaylist = null;
					
					// Checked before the result, so a cancelled expansion reports
					// CANCELLED_EXPANDING even when build returned a playlist.
					if (playlistExpander != null
							&& playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expandedPlaylist != null) {

						setStatus(PlaylistStatus.EXPANDED);

						// AudioService is told before the broadcast and before the static playlist
						// is replaced.
						AudioService.onPlaylistExpanded(expandedPlaylist);
						if (expandedPlaylist!=null) {
							Intent i = new Intent();
							i.setAction(BROADCAST_PLAYLIST_EXPANDED);
							i.addCategory(Intent.CATEGORY_DEFAULT);
							Audio587330_PlaylistManager.setCurrentPlaylist(expandedPlaylist);
							i.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcastManager.sendBroadcast(i);							
						}
						
						// The save runs within this same worker call, so the status moves from
						// EXPANDED through SAVING to SAVED or ERROR_SAVING.
						if (saveAfterExpansion) {
							savePlaylist(expandedPlaylist, playlistFilename);
						} 
						
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					// Reached when no load or expand has stored a playlist yet.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
				
			} else if (ACTION_SAVE_PLAYLIST.equals(action)) {
				// Saves the static current playlist. If none is stored, savePlaylist reports
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				final Playlist playlist =
						Audio587330_PlaylistManager.getCurrentPlaylist();
				final String playlistFilename =
					intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist,playlistFilename);
			} else if (ACTION_CANCEL.equals(action)) {
				/**
				 * NOTE: Nothing to do; 
				 * this is handled by {@link #onStartCommand(Intent, int, int)}
				 */
			}
		}
	}
	
	/**
	 * Returns null on stale, missing, unreadable, cancelled or failed loads. Every case except
	 * cancel leaves a matching status. Example: maxAgeMillis 86,400,000 and a timestamp
	 * 25 h old gives loadAge 90,000,000, so the file is STALE. A future timestamp (negative age)
	 * is STALE too. maxAgeMillis <= 0 accepts any age.
	 */
	private Playlist loadPlaylist(String playlistFilename,
			long maxAgeMillis) {
		Playlist playlist = null;
		playlistStore = new Playlist.PlaylistLoader();
		if (playlistStore != null) {
			try {
				// Taken before the load, so the file's age is measured from when loading began.
				long now = System.currentTimeMillis();				
				playlistStore.load(this, playlistFilename);
				// A failed load keeps ERROR_LOADING and skips the age check. A cancelled one sets
				// no status here, and the caller sets CANCELLED_LOADING.
				if (playlistStore.isFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
				if (!playlistStore.isCancelled() && !playlistStore.isFailed()) {
					// The timestamp comes from the loader after load returns.
					long loadAge = now - playlistStore.timestamp;
					if (maxAgeMillis > 0
							&& (loadAge < 0 || loadAge > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = playlistStore.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService receives the playlist before the caller broadcasts it.
						AudioService.onPlaylistLoaded(playlist);
						
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}						
		}		
		return playlist;
	}	
	
	/**
	 * ERROR_SAVING plus an error broadcast results from a null playlist, a null or empty filename,
	 * or an IOException. Only a successful save returns early.
	 */
	private void savePlaylist(Playlist playlist, String playlistFilename) {
		if (playlist != null
				&& playlistFilename!=null && !"".equals(playlistFilename)) {
			setStatus(PlaylistStatus.SAVING);
			// A loader wrapping the playlist replaces playlistStore. Since the status is SAVING,
			// onDestroy leaves it running.
			playlistStore = new Playlist.PlaylistLoader(playlist);
			if (playlistStore == null)
				return;
			try {
				playlistStore.save(this, playlistFilename);
				setStatus(PlaylistStatus.SAVED);
				Intent i = new Intent();
				i.setAction(BROADCAST_PLAYLIST_SAVED);
				i.addCategory(Intent.CATEGORY_DEFAULT);
				i.putExtra(EXTRA_FILENAME, playlistFilename);
				broadcastManager.sendBroadcast(i);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(playlistFilename, null);
	}	
	
}
