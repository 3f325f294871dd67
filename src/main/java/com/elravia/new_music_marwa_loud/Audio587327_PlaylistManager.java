/*
 * Runs playlist load, expand and save requests one at a time on a worker thread and reports each
 * outcome through local broadcasts. Each step records a PlaylistStatus in an instance field and in
 * private shared preferences, so the static is* helpers can query progress from any context. A
 * playlist that loads or expands becomes the static current playlist. A later expand starts from
 * it and a save writes it out, and AudioService is told about each new playlist. A cancel request
 * is caught in onStartCommand before it is queued, and it flags the running loader or expander so
 * that the handler reports a cancelled status instead of a result.
 */
package com.elravia.new_music_marwa_loud;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio587327_PlaylistManager extends IntentService {
	/**
	 * Actions and broadcasts share this prefix, and getActionPrefix exposes it so receivers can build
	 * matching filter actions. Changing it breaks any filter built from it.
	 */
	private static final String PREFIX = "com.elravia.new_music_marwa_loud.Audio587327.PlaylistManager.";
	/**
	 * Name of the private preferences file that holds the last status under the key STATUS;
	 * setStatus writes it and readStatus reads it.
	 */
	private static final String PREFS_NAME = "com.elravia.new_music_marwa_loud.Audio587327.PlaylistManager";
	// Extras use a different prefix than actions and broadcasts.
	private static final String EXTRA_PREFIX = "com.elravia.new_music_marwa_loud.PlaylistManager.";
	private static final String ACTION_LOAD = PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = PREFIX + "action.CANCEL";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	/**
	 * Receivers match on these actions; every broadcast here is also tagged with CATEGORY_DEFAULT.
	 */
	private static final String BROADCAST_PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";
	/**
	 * Static, so it outlives each service instance and other classes can read it; it is replaced
	 * only after a successful load or expand.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * Holds the last value given to setStatus; error and not-loaded broadcasts copy its name into
	 * EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * These three are volatile because onStartCommand runs on the main thread while onHandleIntent
	 * runs on the worker thread. loadPlaylist and savePlaylist each put a new object in loader.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * Set by a cancel request and never reset in this class, so later load or expand intents
	 * handled by the same instance also report cancellation.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;

	public Audio587327_PlaylistManager() {
	    super("Audio587327_PlaylistManager");
    }

	public static String getActionPrefix() {
		return PREFIX;
	}

	/**
	 * A max age of 0 turns off the freshness check in loadPlaylist, so any file that is read is
	 * accepted; without this extra the handler would use a one-day default.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intentLoad = new Intent(ACTION_LOAD, null, context, Audio587327_PlaylistManager.class);
		intentLoad.putExtra(EXTRA_FILENAME, filename);
		intentLoad.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intentLoad;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While saving, loader holds the saving loader from savePlaylist, so it is left alone;
		// only a load in progress is marked cancelled.
		if (status != PlaylistStatus.SAVING && loader != null &&
				(loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}

		super.onDestroy();
	}

	/**
	 * Returns UNKNOWN when the key was never written; the stored string is a constant name written
	 * by setStatus, which valueOf turns back into the enum.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		final String KEY_STATUS = "STATUS";
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sp = contextWrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

		if (sp != null && sp.contains(KEY_STATUS)) {
			status = PlaylistStatus.valueOf(sp.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}

	/**
	 * EXPANDING counts as loading here and also as saving in isSavingOrExpanding, since an expand may end in
	 * a save.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			String filename;

			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				filename = intent.getStringExtra(EXTRA_FILENAME);
				// The one-day default applies only when the extra is absent.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

				// With a missing or empty filename nothing is read; the error broadcast then has
				// no filename extra if the name was null.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// Checked before the null test because a cancelled load also returns null, so
					// a cancel is reported as CANCELLED_LOADING rather than as not loaded.
					if (cancelled || loader != null && loader.isCancelled() || expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Set before broadcasting, so receivers that call getCurrentPlaylist
							// see the new playlist.
							setCurrentPlaylist(playlist);
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					} else {
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status here is the one loadPlaylist left: STALE, NOT_FOUND or
						// ERROR_LOADING.
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// An expand builds on the current playlist; with none, it goes to the final
				// ERROR_EXPANDING branch and the error broadcast has no ids.
				Playlist oldPlaylist = getCurrentPlaylist();
				String oldPlaylistId = null;

				if (oldPlaylist != null) {
					oldPlaylistId = oldPlaylist.id;
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					filename = intent.getStringExtra(EXTRA_FILENAME);
					// Saving needs the extra set to true and a filename that is not empty; a null
					// filename passes this test, and savePlaylist then rejects it with
					// ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					Playlist newPlaylist = null;

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldPlaylist.id);
						return;
					} else if (oldPlaylist != null) {
						Resources resources = getResources();

						if (resources != null) {
			        		// The builder keeps the old id and title, and the tracks from the four
			        		// resource arrays are added to it.
			        		expander = new Playlist.PlaylistBuilder(oldPlaylist.id, oldPlaylist.title);

			        		if (expander != null) {
			        			String[] files = resources.getStringArray(filesResId);
			        			String titles[] = resources.getStringArray(titlesResId);
			        			String descriptions[] = resources.getStringArray(descriptionsResId);
						        String trackTypes[] = resources.getStringArray(trackTypesResId);

			                    newPlaylist = expander.addTracks(
			                    		files, titles, descriptions, trackTypes).build();
			        		}
			        	}
					}

					// The expander may be cancelled from onStartCommand while build runs; the
					// result is then thrown away.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldPlaylistId);
					} else {
						if (newPlaylist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							// AudioService is given the new playlist, before the current one is
							// replaced.
							AudioService.onPlaylistExpanded(newPlaylist);

							if (newPlaylist != null) {
								final Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// The current playlist is replaced before the broadcast, as on
								// load.
								setCurrentPlaylist(newPlaylist);
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
								broadcastManager.sendBroadcast(broadcastIntent);
							}

							if (saveAfterExpanding) {
								// This runs after the EXPANDED broadcast, so the status then moves
								// on to SAVING and ends as SAVED or ERROR_SAVING.
								savePlaylist(newPlaylist, filename);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, oldPlaylistId);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever is current; a null playlist or a missing filename ends in
				// ERROR_SAVING.
				savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand.
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// IntentService queues intents and hands them to onHandleIntent one at a time, but this
		// method runs at once on the main thread, so a cancel can reach a loader or expander that
		// is already working. The intent still goes to super and is queued, and its handler branch
		// does nothing.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;

			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}

			if (expander != null) {
				expander.cancel();
			}

			stopSelf();
		}

		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * commit writes synchronously, so readStatus elsewhere sees the new value once this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		String KEY_STATUS = "STATUS";
		this.status = status;
		SharedPreferences sp = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

		if (sp != null) {
			SharedPreferences.Editor spe = sp.edit();

			if (spe != null) {
				spe.putString(KEY_STATUS, status.name());
				spe.commit();
			}
		}
	}

	/**
     * Reads the playlist file. Returns null if reading was cancelled or failed,
     * or if maxAgeMillis is positive and the file is older than that.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
    	loader = new Playlist.PlaylistLoader();
        Playlist playlist = null;

        if (loader != null) {
        	try {
        		// The age is measured from this start time, not from when the read ends. Example:
        		// with a max age of 86,400,000 ms and a timestamp two hours earlier, fileAge is
        		// 7,200,000 and the playlist is FRESH; a timestamp after startTime gives a
        		// negative age and STALE.
        		long startTime = System.currentTimeMillis();
        		loader.load(this, filename);
        		// Nothing to return if the read was cancelled or failed.
        		if (loader.isFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
        		if (loader.isCancelled() || loader.isFailed()) {
        			playlist = null;
        		} else {
	        		long loadTime = loader.timestamp;
	        		long fileAge = startTime - loadTime;

	        		if (maxAgeMillis <= 0 || fileAge >= 0 && fileAge <= maxAgeMillis) {
	        			playlist = loader.getPlaylist(this);
	        			setStatus(PlaylistStatus.FRESH);
	        			// AudioService is told here, before the handler replaces the current
	        			// playlist.
	        			AudioService.onPlaylistLoaded(playlist);
	        		} else {
	        			setStatus(PlaylistStatus.STALE);
	        			playlist = null;
	        		}
        		}
        	} catch (FileNotFoundException e) {
        		// FileNotFoundException is a subclass of IOException, so it must be caught first
        		// to report NOT_FOUND instead of ERROR_LOADING.
        		setStatus(PlaylistStatus.NOT_FOUND);
        		playlist = null;
        	} catch (IOException e) {
        		e.printStackTrace();
        		setStatus(PlaylistStatus.ERROR_LOADING);
        		playlist = null;
            }
        }

        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
    	// Starts as true, so any path that does not finish the save, whether from bad arguments or
    	// an IOException, ends with ERROR_SAVING and an error broadcast.
    	boolean error = true;

    	if (playlist != null && filename != null && !"".equals(filename)) {
    		setStatus(PlaylistStatus.SAVING);
    		// The saving loader replaces the field; onDestroy checks for SAVING status so that it
    		// leaves this loader alone.
    		loader = new Playlist.PlaylistLoader(playlist);

    		if (loader != null) {
	    		try {
	    			loader.save(this, filename);
	    			error = false;
            	    setStatus(PlaylistStatus.SAVED);
            	    final Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcastIntent);
	    		} catch (IOException e) {
	    			e.printStackTrace();
            	}
    		}
    	}

    	if (error) {
    		setStatus(PlaylistStatus.ERROR_SAVING);
    		broadcastError(filename, null);
    	}
    }

	/**
	 * The status extra is always present, but filename and playlist id are added only when they
	 * are not null, so receivers must allow for either to be absent.
	 */
	private void broadcastError(String filename, String playlistId) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}

}
