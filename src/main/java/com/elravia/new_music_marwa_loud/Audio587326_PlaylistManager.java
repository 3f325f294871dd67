/*
 * Runs playlist loading, expanding, saving and cancelling as queued background requests, and
 * reports each outcome to in-process listeners as local broadcasts. Each request moves a status
 * through setStatus, which also persists it to shared preferences so that the static query helpers
 * can read it from other components. A successful load or expand stores the playlist in a static
 * field, and later EXPAND and SAVE requests read it from there. CANCEL is acted on in
 * onStartCommand, before the request is queued, by flagging the active loader and expander that
 * the worker thread is running.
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

public class Audio587326_PlaylistManager extends IntentService {
	private LocalBroadcastManager broadcaster = null;

	private static final String INTENT_PREFIX = "com.elravia.new_music_marwa_loud.Audio587326.PlaylistManager";

	private static final String ACTION_LOAD = "com.elravia.new_music_marwa_loud.Audio587326.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.elravia.new_music_marwa_loud.Audio587326.PlaylistManager.action.EXPAND";
	private static final String ACTION_CANCEL = "com.elravia.new_music_marwa_loud.Audio587326.PlaylistManager.action.CANCEL";
	private static final String ACTION_SAVE = "com.elravia.new_music_marwa_loud.Audio587326.PlaylistManager.action.SAVE";

	private static final String PLAYLIST_LOADED_BROADCAST_INTENT_ACTION = "com.elravia.new_music_marwa_loud.Audio587326.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String PLAYLIST_EXPANDED_BROADCAST_INTENT_ACTION = "com.elravia.new_music_marwa_loud.Audio587326.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String PLAYLIST_NOT_LOADED_BROADCAST_INTENT_ACTION = "com.elravia.new_music_marwa_loud.Audio587326.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String ERROR_BROADCAST_INTENT_ACTION = "com.elravia.new_music_marwa_loud.Audio587326.PlaylistManager.broadcast.ERROR";
	private static final String PLAYLIST_SAVED_BROADCAST_INTENT_ACTION = "com.elravia.new_music_marwa_loud.Audio587326.PlaylistManager.broadcast.PLAYLIST_SAVED";

	private static final String EXTRA_PREFIX = "com.elravia.new_music_marwa_loud.PlaylistManager";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + ".extra.FILENAME";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + ".extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + ".extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + ".extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + ".extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + ".extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + ".extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + ".extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + ".extra.STATUS";

	/**
	 * Equals 86,400,000 ms, the maximum age a LOAD uses when the request carries no max-age extra.
	 */
	private static final long MILLISECS_PER_DAY = 1000l * 60l * 60l * 24l;

	private static final String PLAYLIST_PREFS_NAME = INTENT_PREFIX;
	private static final String STATUS = "STATUS";

	/**
	 * Returns UNKNOWN when nothing has been stored yet. The stored value is always written by
	 * setStatus as an enum name, so the valueOf call gets a matching name.
	 */
	static PlaylistStatus readStatus(ContextWrapper wrapper) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;

		SharedPreferences settings = wrapper.getSharedPreferences(PLAYLIST_PREFS_NAME, Context.MODE_PRIVATE);
		if (settings != null && settings.contains(STATUS)) {
			String statusName = settings.getString(STATUS, PlaylistStatus.UNKNOWN.name());
			result = PlaylistStatus.valueOf(statusName);
		}

		return result;
	}

	/**
	 * Static, so it outlives each service instance for as long as the process lives. It is set by
	 * broadcastResult and setCurrentPlaylist, and read by EXPAND and SAVE.
	 */
	private static Playlist loadedPlaylist = null;

	/**
	 * These four fields are volatile because the worker thread writes them while onStartCommand
	 * and onDestroy read or change them on the main thread.
	 */
	private volatile Playlist.PlaylistBuilder expander = null;
	private volatile Playlist.PlaylistLoader loader = null;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Once a CANCEL sets this flag, nothing in this class clears it for the rest of this instance.
	 */
	private volatile boolean cancelled = false;

	public Audio587326_PlaylistManager() {
		super("Audio587326_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();

		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MILLISECS_PER_DAY);

				// A null or empty filename skips loading and is reported as ERROR_LOADING.
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAge);


					// A CANCEL can arrive while the load runs, so cancellation is checked only
					// after loadPlaylist returns. This check takes priority over a non-null
					// result.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						// Besides broadcasting, this call makes the playlist the shared current
						// one.
						broadcastResult(broadcaster, filename, playlist, PLAYLIST_LOADED_BROADCAST_INTENT_ACTION);
					} else {
						// Status here is whatever loadPlaylist left: STALE, NOT_FOUND,
						// ERROR_LOADING, or still LOADING when the loader was cancelled.
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(PLAYLIST_NOT_LOADED_BROADCAST_INTENT_ACTION);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);

						broadcaster.sendBroadcast(broadcastIntent);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				// Copies the static field into a local once, so a concurrent setCurrentPlaylist
				// cannot swap the base playlist partway through the expand.
				Playlist basePlaylist = loadedPlaylist;
				if (basePlaylist != null) {
					final String basePlaylistId = basePlaylist.id;
					// The resource ids default to 0 when their extras are missing.
					// Resources.getStringArray throws NotFoundException for an id that does not
					// exist, so callers must supply all four ids.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this check. If the save flag is set, savePlaylist
					// then rejects the null name and reports ERROR_SAVING after the expand has
					// already succeeded.
					boolean saveAfterExpanding = !"".equals(filename)
							&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					Playlist playlist = null;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, basePlaylist.id);
					} else if (basePlaylist != null) {
						Resources res = getResources();
						if (res != null) {
							expander = new Playlist.PlaylistBuilder(basePlaylist.id, basePlaylist.title);
							if (expander != null) {
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);
								playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}

					} 
					// Relies on the status set in the cancelled branch above, so the cancellation
					// is not broadcast a second time.
					if (status == PlaylistStatus.CANCELLED_EXPANDING) {
						// Cancellation was already reported above.
					} else if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, basePlaylistId);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);

						// AudioService is notified before the broadcast goes out, so listeners
						// that react to the broadcast see a service that already holds the
						// expanded playlist.
						AudioService.onPlaylistExpanded(playlist);

						broadcastResult(broadcaster, null, playlist, PLAYLIST_EXPANDED_BROADCAST_INTENT_ACTION);

						// Save only once the playlist has been fully expanded.
						if (saveAfterExpanding) {
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, basePlaylistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);

				Playlist playlist = loadedPlaylist;
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves the shared current playlist. If nothing has been loaded or expanded yet,
				// this is null and ends as ERROR_SAVING with an error broadcast.
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// No need to do anything - onStartCommand has already set the flag.
			}
		}
	}

	/**
	 * Does nothing for a null playlist, so the shared current playlist is never cleared here. The
	 * filename extra is added only when it is non-null, which is why EXPAND passes null.
	 */
	private static void broadcastResult(LocalBroadcastManager broadcaster, String filename,
			Playlist loadedPlaylist, String broadcastIntentAction) 
	{
		if (loadedPlaylist != null) {
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(broadcastIntentAction);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

			Audio587326_PlaylistManager.loadedPlaylist = loadedPlaylist;

			if (filename != null) {
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
			}
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);

			broadcaster.sendBroadcast(broadcastIntent);
		}
	}

	/**
	 * Returns null unless the load succeeded and the file is fresh. The status is set to explain
	 * the result, except on cancellation, where it stays LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist result = null;               
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Captured before loading, so the time the load itself takes does not count toward
				// the playlist's age.
				long nowTime = System.currentTimeMillis();
				loader.load(this, filename);

				if (loader.isCancelled()) {
					// Nothing to do - aborted
				} else if (loader.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				} else {
					long loaderTimeMs = loader.timestamp;
					long playlistAgeMs = nowTime - loaderTimeMs;
					// A maxAge of 0 or less turns the age check off. For example, with maxAge
					// 86,400,000 and a timestamp two days old, the age is 172,800,000, so the
					// status becomes STALE. A timestamp in the future gives a negative age and is
					// also treated as stale.
					if ((maxAge > 0) && (playlistAgeMs < 0 || playlistAgeMs > maxAge)) {
						// Playlist is too old.
						setStatus(PlaylistStatus.STALE);
					} else {
						result = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						
						// set the full list here
						AudioService.onPlaylistLoaded(result);
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return result;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);

			// Replaces the shared loader field, so a CANCEL or onDestroy that arrives during the
			// save acts on this saving loader.
			loader = new Playlist.PlaylistLoader(playlist);

			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent intent = new Intent();
					intent.setAction(PLAYLIST_SAVED_BROADCAST_INTENT_ACTION);
					intent.addCategory(Intent.CATEGORY_DEFAULT);

					intent.putExtra(EXTRA_FILENAME, filename);

					broadcaster.sendBroadcast(intent);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}       
		}
	}

	/**
	 * Uses commit rather than apply, so the status is written before this returns and readStatus
	 * in another component sees it right away.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;

		SharedPreferences settings = getSharedPreferences(PLAYLIST_PREFS_NAME, Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(STATUS, newStatus.name());
				editor.commit();
			}
		}
	}

	/**
	 * Reads the status field, so each caller sets the status first to make the broadcast carry the
	 * right reason.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(ERROR_BROADCAST_INTENT_ACTION);
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		intent.putExtra(EXTRA_STATUS, status.name());

		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}

		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		broadcaster.sendBroadcast(intent);
	}

	/**
	 * Runs on the main thread while onHandleIntent may be busy on the worker thread. Flagging the
	 * loader and expander directly lets the running work notice the cancel. The CANCEL intent is
	 * still passed on to super and queued, and onHandleIntent ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if ( expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// A loader used for saving is left alone, so destroying the service does not abort a save
		// that is in progress.
		if (status != PlaylistStatus.SAVING &&
				loader != null) 
		{
			if (loader.isPending() || loader.isRunning()) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}

		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}

		super.onDestroy();
	}

	static Playlist getCurrentPlaylist() {
		return loadedPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}

	/**
	 * Sets the max age to 0, which turns off the staleness check, so any successfully read file is
	 * accepted whatever its timestamp.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio587326_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);

		return intent;
	}

	/**
	 * All broadcast actions start with this prefix, so receivers can match on it. The extras use
	 * the shorter EXTRA_PREFIX, which does not share this prefix.
	 */
	public static String getActionPrefix() {
		return INTENT_PREFIX + ".";
	}

	/**
	 * These helpers read the persisted status, so they report the last status even when no service
	 * instance is running.
	 */
	static boolean isExpanding(ContextWrapper app) {
		return readStatus(app) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper app) {
		PlaylistStatus status = readStatus(app);

		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper app) {
		PlaylistStatus status = readStatus(app);

		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}


}
