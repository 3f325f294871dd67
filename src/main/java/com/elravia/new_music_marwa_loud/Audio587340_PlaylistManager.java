package com.elravia.new_music_marwa_loud;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Intents are handled one at a time on a worker thread. The status is kept both in a field and in
 * shared preferences, so other components can read it through the static helpers without a service
 * instance.
 */
public class Audio587340_PlaylistManager extends IntentService
{
	private static final String ACTION_BASE               = "com.elravia.new_music_marwa_loud.Audio587340.PlaylistManager.action.";
	private static final String ACTION_BASE_BROADCAST     = "com.elravia.new_music_marwa_loud.Audio587340.PlaylistManager.broadcast.";

	public static final String ACTION_CANCEL       = ACTION_BASE + "CANCEL";
	static final String ACTION_EXPAND       = ACTION_BASE + "EXPAND";
	static final String ACTION_LOAD         = ACTION_BASE + "LOAD";
	static final String ACTION_SAVE         = ACTION_BASE + "SAVE";

	public static final String BROADCAST_ERROR           = ACTION_BASE_BROADCAST + "ERROR";
	public static final String BROADCAST_PLAYLIST_LOADED = ACTION_BASE_BROADCAST + "PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_BASE_BROADCAST + "PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_BASE_BROADCAST + "PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = ACTION_BASE_BROADCAST + "PLAYLIST_SAVED";

	static final String EXTRA_BASE = "com.elravia.new_music_marwa_loud.PlaylistManager.extra.";
	static final String EXTRA_FILENAME = EXTRA_BASE + "FILENAME";
	private static final String EXTRA_MAX_AGE = EXTRA_BASE + "MAX_AGE_MILLISECS";
	static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_BASE + "SAVE_AFTER_EXPANDING";
	private static final String EXTRA_FILES_RES_ID = EXTRA_BASE + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_BASE + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_BASE + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_BASE + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_BASE + "PLAYLIST_ID";
	private static final String EXTRA_STATUS = EXTRA_BASE + "STATUS";

	private static final String PREFS_NAME                = "com.elravia.new_music_marwa_loud.Audio587340" +
															".PlaylistManager";
	private static final String PREF_STATUS               = "STATUS";

	
	/**
	 * Static so that it outlives a single service instance. It is replaced only after a successful
	 * load or expand.
	 */
	private static Playlist currentPlaylist;

	
	/**
	 * The current status of the {@link Audio587340_PlaylistManager}.
	 */
	private volatile PlaylistStatus status;

	/**
	 * A flag indicating whether loading was cancelled through the
	 * {@link #ACTION_CANCEL} action.
	 */
	private volatile boolean cancelled;

	/**
	 * A reference to the {@link Playlist.PlaylistBuilder}
	 * that expands the tracks in a {@link #currentPlaylist}.
	 * Keeping a reference in a field allows another thread to cancel it while
	 * it is running.
	 */
	private volatile Playlist.PlaylistBuilder playlistExpander;
	
	/**
	 * The loader used for loading and saving a {@link Playlist}.
	 * Keeping a reference in a field allows another thread to cancel it while
	 * it is running.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	
	/**
	 * The {@link android.support.v4.content.LocalBroadcastManager} used to
	 * broadcast the PlaylistManager intents.
	 */
	private android.support.v4.content.LocalBroadcastManager broadcastManager;

	
	/**
	 * Returns {@code true} if the {@link #currentPlaylist} is currently
	 * being expanded, {@code false} otherwise.
	 * 
	 * @param context  A {@link android.content.ContextWrapper}
	 * 
	 * @return {@code true} if the {@link #currentPlaylist} is currently
	 *         being expanded, {@code false} otherwise.
	 */
	static boolean isExpanding(ContextWrapper context)
	{
		// Reads the persisted status, not the field, so it works from any ContextWrapper.
		final PlaylistStatus currentStatus = readStatus(context);
		return (currentStatus == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Returns {@code true} if the {@link #currentPlaylist} is currently
	 * being loaded or expanded, {@code false} otherwise.
	 * 
	 * @param context  A {@link android.content.ContextWrapper}
	 * 
	 * @return {@code true} if the {@link #currentPlaylist} is currently
	 *         being loaded or expanded, {@code false} otherwise.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		final PlaylistStatus currentStatus = readStatus(context);
		return ((currentStatus == PlaylistStatus.LOADING) ||
		        (currentStatus == PlaylistStatus.EXPANDING));
	}
	
	/**
	 * Returns {@code true} if the {@link #currentPlaylist} is currently
	 * being saved or expanded, {@code false} otherwise.
	 * 
	 * @param context  A {@link android.content.ContextWrapper}
	 * 
	 * @return {@code true} if the {@link #currentPlaylist} is currently
	 *         being saved or expanded, {@code false} otherwise.
	 */
	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		final PlaylistStatus currentStatus = readStatus(context);
		return ((currentStatus == PlaylistStatus.SAVING) ||
		        (currentStatus == PlaylistStatus.EXPANDING));
	}
	
	public Audio587340_PlaylistManager()
	{
		super("Audio587340_PlaylistManager");
		
		// Only the field is set here. The preference keeps whatever status was last written until
		// setStatus runs.
		status = PlaylistStatus.UNKNOWN;
	}

	/**
	 * @param context  The {@link Context} that will make this request.
	 * 
	 * @return An {@link Intent} that tells the {@link Audio587340_PlaylistManager}
	 *         to load a {@link Playlist} from the given file.
	 */
	static Intent createLoadIntent(Context context,
	                               String filename)
	{
		final Intent intent = new Intent(ACTION_LOAD, null, context,
		                                 Audio587340_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the staleness check in loadPlaylist. Without this extra,
		// onHandleIntent falls back to 24 hours.
		intent.putExtra(EXTRA_MAX_AGE, 0L);

		return intent;
	}

	/**
	 * Gets the current {@link PlaylistStatus} from the shared preferences.
	 * 
	 * @param context  A {@link android.content.ContextWrapper}
	 * 
	 * @return The current {@link PlaylistStatus}, or
	 *         {@link PlaylistStatus#UNKNOWN} if it could not be determined.
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		final SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME,
		                                                                   Context.MODE_PRIVATE);
		// The stored string must match a PlaylistStatus name. Renaming a constant makes valueOf
		// throw IllegalArgumentException on a value written earlier.
		if ((preferences != null) && preferences.contains(PREF_STATUS))
			status = PlaylistStatus.valueOf(preferences.getString(PREF_STATUS,
			                                                      PlaylistStatus.UNKNOWN.name()));

		return status;
	}

	/**
	 * @return The common prefix of the intent actions of this service.
	 */
	public static String getActionPrefix()
	{
		// This prefix begins both ACTION_BASE and ACTION_BASE_BROADCAST, so it covers actions and
		// broadcasts. It does not cover EXTRA_BASE, which lacks the Audio587340 segment.
		return "com.elravia.new_music_marwa_loud.Audio587340.PlaylistManager.";
	}

	/**
	 * Sets the current {@link Playlist}
	 */
	static void setCurrentPlaylist(final Playlist playlist)
	{
		Audio587340_PlaylistManager.currentPlaylist = playlist;
	}

	/**
	 * Tries to load a {@link Playlist} from the application's private data
	 * directory and sets the status accordingly.
	 * The actual loading is done by a {@link Playlist.PlaylistLoader}.
	 * 
	 * @param filename  The name of the file in the application's private data
	 *                  directory.
	 * @param maxAgeMillis  The maximum age of the file in milliseconds,
	 *                      or {@code 0} if loading doesn't have to be
	 *                      terminated if the file is too old.
	 * 
	 * @return The loaded {@link Playlist}, or {@code null} if it could not
	 *         be loaded.
	 */
	private Playlist loadPlaylist(final String filename,
	                              final long maxAgeMillis)
	{
		Playlist playlist = null;

		playlistLoader = new Playlist.PlaylistLoader();

		if (playlistLoader != null)
		{
			try
			{
				// Taken before reading, so the time spent reading the file does not add to the
				// playlist's age.
				final long timeLoadingStarted = System.currentTimeMillis();
				playlistLoader.load(this, filename);

				// On cancel the status stays LOADING and null is returned. On loader error the
				// status becomes ERROR_LOADING. The caller tells these cases apart.
				if (playlistLoader.isCancelled()) // cancelled
					;
				else if (playlistLoader.isFailed()) // error loading
					setStatus(PlaylistStatus.ERROR_LOADING);
				else
				{
					// For example, started at 1,000,000 and saved at 900,000 gives an age of
					// 100,000 ms, which is fresh under the 86,400,000 ms default. A negative age,
					// where the save time lies in the future, also counts as stale, but only when
					// maxAgeMillis > 0.
					final long playlistAge = (timeLoadingStarted -
					                          playlistLoader.timestamp);

					if ((maxAgeMillis > 0) &&
					    ((playlistAge < 0) || (playlistAge > maxAgeMillis)))
						setStatus(PlaylistStatus.STALE);
					else
					{
						playlist = playlistLoader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told here. currentPlaylist is only set later by the
						// caller.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			}
			catch (final FileNotFoundException e)
			{
				// This catch must stay before the IOException catch, because FileNotFoundException
				// is a subclass of it.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (final IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	private void savePlaylist(final Playlist playlist,
	                          final String filename)
	{
		if ((playlist == null) ||
		    (filename == null) ||
		    "".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		else
		{
			setStatus(PlaylistStatus.SAVING);
			// Replacing the field makes a cancel request reach the writer. onDestroy leaves it
			// alone while the status is SAVING.
			playlistLoader = new Playlist.PlaylistLoader(playlist);

			if (playlistLoader != null)
			{
				try
				{
					playlistLoader.save(this, filename);
					// SAVED is stored before the broadcast, so receivers that call readStatus see
					// it.
					setStatus(PlaylistStatus.SAVED);

					final Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcast);
				}
				catch (final IOException e)
				{
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

	/** Sets the status of the {@link Audio587340_PlaylistManager} and stores it in the
	 * shared preferences.
	 * 
	 * @param newStatus    The new status.
	 */
	private void setStatus(PlaylistStatus newStatus)
	{
		status = newStatus;
		
		final SharedPreferences preferences = getSharedPreferences(PREFS_NAME,
		                                                           Context.MODE_PRIVATE);
		if (preferences != null)
		{
			final SharedPreferences.Editor editor = preferences.edit();
			if (editor != null)
			{
				editor.putString(PREF_STATUS, newStatus.name());
				// commit writes synchronously, so readStatus reflects the new value as soon as
				// this returns.
				editor.commit();
			}
		}
	}
	
	/**
	 * Broadcasts an error.
	 * 
	 * @param filename    The filename associated with the error, or
	 *                    {@code null} if the action doesn't involve a file.
	 * @param playlistId  The ID of the {@link Playlist} associated
	 *                    with the error, or {@code null} if the action
	 *                    didn't involve a {@link Playlist}.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		final Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// Reports the status field, so callers must call setStatus before broadcastError.
		broadcast.putExtra(EXTRA_STATUS, status.name());

		if (filename != null)
			broadcast.putExtra(EXTRA_FILENAME, filename);
		
		if (playlistId != null)
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		
		broadcastManager.sendBroadcast(broadcast);
	}

	/**
	 * @return The current {@link #currentPlaylist}.
	 *         {@code null} if no {@link #currentPlaylist} has been loaded
	 *         yet.
	 */
	static Playlist getCurrentPlaylist()
	{
		return Audio587340_PlaylistManager.currentPlaylist;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy()
	{
		// A loader that is saving is not cancelled, so destroying the service does not interrupt a
		// write in progress.
		if ((status != PlaylistStatus.SAVING) && (playlistLoader != null) &&
			(playlistLoader.isRunning() || playlistLoader.isPending()))
			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		
		if ((playlistExpander != null) &&
		    (playlistExpander.isRunning() || playlistExpander.isPending()))
			playlistExpander.cancel();
		
	    super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent intent)
	{
		if (intent != null) // should never be null but better to be sure
		{
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action))
			{
				// LOADING is stored even when the filename turns out to be missing, and is then
				// overwritten by ERROR_LOADING.
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to 24 hours.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, 86400000L);

				if ((filename == null) || ("".equals(filename)))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else
				{
					final Playlist playlist = loadPlaylist(filename, maxAge);
					
					// Cancellation is checked before the null check, because loadPlaylist also
					// returns null when cancelled. Otherwise a cancel would be reported as "not
					// loaded".
					if (cancelled || ((playlistLoader != null) && playlistLoader.isCancelled()) ||
					                  ((playlistExpander != null) && playlistExpander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist == null)
					{
						// The status sent here is whatever loadPlaylist left: STALE, NOT_FOUND
						// or ERROR_LOADING.
						final Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						broadcast.putExtra(EXTRA_STATUS, status.name());
						broadcast.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcast);
					}
					else
					{
                        final Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                        // Set before broadcasting, so receivers calling getCurrentPlaylist get the
                        // new playlist.
                        setCurrentPlaylist(playlist);
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                        broadcastManager.sendBroadcast(broadcast);
					}
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);

				final Playlist playlist = getCurrentPlaylist();

				if (playlist != null)
				{
					Playlist expandedPlaylist = null;
					// Captured up front so the error broadcasts below can still name the playlist.
					String playlistId = playlist.id;
					// All four resource ids must be present. 0 is not a valid resource id, and
					// getStringArray throws Resources.NotFoundException for it.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A missing filename still passes the empty-string test. In that case
					// savePlaylist rejects it and reports ERROR_SAVING.
					final boolean saveAfterExpanding =
							   (! "".equals(filename)) &&
							   intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
							                          false);
	
					// The flag is checked only once, before expanding. A cancel that arrives
					// during expansion shows up through playlistExpander.isCancelled().
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					}
					else if (playlist == null)
						;
					else
					{
						final Resources resources = getResources();
						if (resources != null)
						{
							playlistExpander = new Playlist.PlaylistBuilder(playlist.id,
							                                                 playlist.title);
							if (playlistExpander != null)
							{
								final String[] files = resources.getStringArray(filesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descriptions = resources.getStringArray(descriptionsResId);
								final String[] trackTypes = resources.getStringArray(trackTypesResId);

								expandedPlaylist = playlistExpander.addTracks(files,
								                                              titles,
								                                              descriptions,
								                                              trackTypes).build();
							}
						}
					}
	
					if ((playlistExpander != null) && playlistExpander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (expandedPlaylist == null)
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
					else
					{
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the expanded playlist, which also becomes
						// currentPlaylist below.
						AudioService.onPlaylistExpanded(expandedPlaylist);
						
						if (expandedPlaylist != null)
						{
						    final Intent broadcast = new Intent();
						    broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
						    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
	
						    // Set before broadcasting, so receivers see the expanded playlist.
						    setCurrentPlaylist(expandedPlaylist);
						    broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
	
						    broadcastManager.sendBroadcast(broadcast);
						}

						// The save runs after the EXPANDED broadcast, so the status then moves on
						// to SAVING and then SAVED or ERROR_SAVING.
						if (saveAfterExpanding)
							savePlaylist(expandedPlaylist, filename);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				// With no current playlist, savePlaylist stores ERROR_SAVING and broadcasts an
				// error.
				setStatus(PlaylistStatus.SAVING);
				final Playlist playlist = getCurrentPlaylist();
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// Cancelling is handled in onStartCommand.
			}
		}
	}

	@Override public int onStartCommand(final Intent intent,
	                                    final int flags,
	                                    final int startId)
	{
		// Runs on the main thread while onHandleIntent may be busy on the worker. A queued CANCEL
		// intent would only be handled after the current work ends.
		if ((intent != null) && ACTION_CANCEL.equals(intent.getAction()))
		{
			// Never reset, so every later intent handled by this instance sees the cancel.
			cancelled = true;

			// Cancel loading or expanding if already in progress.
			if (playlistLoader != null)
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			
			if (playlistExpander != null)
				playlistExpander.cancel();

			// Stop the service.
			stopSelf();
		}

		return super.onStartCommand(intent, flags, startId);
	}
}
