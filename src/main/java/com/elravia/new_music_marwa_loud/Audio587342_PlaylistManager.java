package com.elravia.new_music_marwa_loud;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.elravia.new_music_marwa_loud.Playlist.PlaylistBuilder;
import com.elravia.new_music_marwa_loud.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

import static com.elravia.new_music_marwa_loud.PlaylistStatus.*;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio587342_PlaylistManager extends IntentService {

    /**
     * Static, so it is shared by every instance and every caller in the process, and it outlives
     * this service. The worker thread and the static setter both write it without locking.
     */
    private static Playlist currentPlaylist = null;

    /**
     * Volatile because onHandleIntent writes these fields on the worker thread, while
     * onStartCommand and onDestroy read them on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile PlaylistLoader playlistLoader;
    private volatile PlaylistBuilder playlistExpander;
    private volatile boolean cancelled;

    /**
     * Publishes the state of the running tasks to local listeners.
     */
    private LocalBroadcastManager broadcastManager;

    public Audio587342_PlaylistManager() {
        super("Audio587342_PlaylistManager");
    }

    /**
     * Creates an Intent to load a persisted {@link Playlist} from the specified
     * file for the {@link #onHandleIntent} to use.
     * The maximum age is zero, so the age of the file is not checked.
     *
     * @param context  Context from which to create the Intent.
     * @param filename Name of file from which to load the {@link Playlist} object.
     * @return An Intent for the load action.
     */
    static Intent createLoadIntent(Context context, String filename) {
        // A max age of 0 turns off the age check in loadPlaylist, so a file of any age is
        // accepted.
        Intent loadIntent = new Intent(ACTION_LOAD, null, context, Audio587342_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME, filename);
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
        return loadIntent;
    }

    /**
     * Action to load a {@link Playlist} from a local file.
     */
    private static final String ACTION_LOAD = "com.elravia.new_music_marwa_loud.Audio587342.PlaylistManager.action.LOAD";

    /**
     * Action to cancel the current task, if any.
     */
    private static final String ACTION_CANCEL = "com.elravia.new_music_marwa_loud.Audio587342.PlaylistManager.action.CANCEL";

    /**
     * Action to expand a {@link Playlist}.
     */
    private static final String ACTION_EXPAND = "com.elravia.new_music_marwa_loud.Audio587342.PlaylistManager.action.EXPAND";

    /**
     * Action to save a {@link Playlist} to a local file.
     */
    private static final String ACTION_SAVE = "com.elravia.new_music_marwa_loud.Audio587342.PlaylistManager.action.SAVE";

    private static final String EXTRA_FILENAME = "com.elravia.new_music_marwa_loud.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = "com.elravia.new_music_marwa_loud.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = "com.elravia.new_music_marwa_loud.PlaylistManager.extra.STATUS";

    private static final String EXTRA_MAX_AGE_MILLISECS = "com.elravia.new_music_marwa_loud.PlaylistManager.extra.MAX_AGE_MILLISECS";

    private static final String EXTRA_FILES_RES_ID = "com.elravia.new_music_marwa_loud.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.elravia.new_music_marwa_loud.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.elravia.new_music_marwa_loud.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.elravia.new_music_marwa_loud.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.elravia.new_music_marwa_loud.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Broadcast when saving the {@link Playlist} to a local file has succeeded.
     */
    private static final String BROADCAST_PLAYLIST_SAVED = "com.elravia.new_music_marwa_loud.Audio587342.PlaylistManager.broadcast.PLAYLIST_SAVED";


    /**
     * Broadcast event signaling the current playlist is expanded
     */
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.elravia.new_music_marwa_loud.Audio587342.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    /**
     * Broadcast event signaling the current playlist has been loaded
     */
    private static final String BROADCAST_PLAYLIST_LOADED = "com.elravia.new_music_marwa_loud.Audio587342.PlaylistManager.broadcast.PLAYLIST_LOADED";


    /**
     * Broadcast event signaling the current playlist could not be loaded
     */
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.elravia.new_music_marwa_loud.Audio587342.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    /**
     * Broadcast event signaling an error occurred.
     */
    private static final String BROADCAST_ERROR = "com.elravia.new_music_marwa_loud.Audio587342.PlaylistManager.broadcast.ERROR";

    //Shared Preferences name and keys:
    private static final String PREFS_NAME = "com.elravia.new_music_marwa_loud.Audio587342.PlaylistManager";
    private static final String PREFS_STATUS = "STATUS";

    /**
     * The returned name has a trailing "." and so differs from the PREFS_NAME passed to
     * getSharedPreferences in this class.
     */
    public static String getActionPrefix(){
        return PREFS_NAME + ".";
    }

    /**
     * Convenience method to get the current {@link Playlist} status.
     *
     * @param context The current context.
     * @return The persisted status, or UNKNOWN if none is stored.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {

        PlaylistStatus status = UNKNOWN;
        // The status is persisted in private preferences across sessions
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if ((settings != null) &&  (settings.contains(PREFS_STATUS))) {
            // valueOf throws IllegalArgumentException if the stored string is not the name of a
            // PlaylistStatus constant.
            status = PlaylistStatus.valueOf(settings.getString(PREFS_STATUS, UNKNOWN.name()));
        }
        return status;

    }

    /**
     * Reads the persisted status, not the field. The answer therefore reflects the last setStatus
     * call even if the service has since been destroyed, until another status is written.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context){
        PlaylistStatus status = readStatus(context);
        return ((status == LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSavingOrExpanding(ContextWrapper context){
        PlaylistStatus status = readStatus(context);
        return ((status == SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isExpanding(ContextWrapper context){
        PlaylistStatus status = readStatus(context);
            return ((status == PlaylistStatus.EXPANDING));
    }

    /**
     * Static method to make a currently loaded {@link Playlist} available to other objects.
     *
     * @param p The current {@link Playlist}
     */
    static void setCurrentPlaylist(Playlist p) {
        currentPlaylist = p;
    }

    static Playlist getCurrentPlaylist(){
        return currentPlaylist;
    }



    /**
     * Persists the given {@link Playlist} to a local file.
     * If there is no playlist or file name, or writing fails, an error is broadcast.
     * If the saving is successful, a PLAYLIST_SAVED event is broadcast.
     *
     * @param playlist The {@link Playlist} to persist.
     * @param fileName Name of the file to write to.
     */
    private void savePlaylist(Playlist playlist, String fileName) {

        // An empty name is rejected the same way as null. ERROR_SAVING is set before
        // broadcastError because that broadcast reports the current status field.
        if ((playlist == null) || (fileName == null) || ("".equals(fileName))) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
            return;
        }


        setStatus(SAVING);
        // Write the playlist through a loader that wraps it
        playlistLoader = new PlaylistLoader(playlist);
        if (playlistLoader == null) {
            return;
        }

        try {
            playlistLoader.save(this, fileName);
            // On success this returns before the error path. The code below runs only after an
            // IOException.
            setStatus(PlaylistStatus.SAVED);

            // Broadcast that the playlist has been saved to the file.
            Intent respIntent = new Intent();
            respIntent.setAction(BROADCAST_PLAYLIST_SAVED);
            respIntent.addCategory(Intent.CATEGORY_DEFAULT);
            respIntent.putExtra(Audio587342_PlaylistManager.EXTRA_FILENAME, fileName);
            broadcastManager.sendBroadcast(respIntent);
            return;

        } catch (IOException e) {
            e.printStackTrace();
        }
        setStatus(ERROR_SAVING);
        broadcastError(fileName, null);
    }


    /**
     * Every status change updates the field and the preferences. commit() writes synchronously, so
     * a readStatus call made after this returns sees the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        // Set up private preferences to persist across sessions
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(PREFS_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Convenience method to broadcast an {@link #BROADCAST_ERROR} with the current {@link #status}.
     *
     * @param filename   Optional file name of the File to load from when needed for the broadcast. If NULL, not included.
     * @param playlistId Optional playlistId String for identifying a playlist when needed for the broadcast. If NULL, not included.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent respIntent = new Intent();
        respIntent.setAction(BROADCAST_ERROR);
        respIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Sends whatever status is current. Callers set the error status first.
        respIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            respIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            respIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(respIntent);
    }

    /**
     * Called when the service is being created; sets up the local broadcast manager.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }


    @Override
    public void onDestroy() {
        // Stop an unfinished load unless a save is in progress
        if (status != SAVING) {
            if ((playlistLoader != null) && ((playlistLoader.isPending() ||(playlistLoader.isRunning())))) {
                playlistLoader.state = PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        if ((playlistExpander != null) && ((playlistExpander.isPending() ||(playlistExpander.isRunning())))) {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Processes each enqueued Intent: loads, expands or saves the current playlist
     * and broadcasts the outcome.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        String filename;
        String action;
        String playlistId;

        if (intent != null) {
            action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(LOADING);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default applies only if the extra is missing: 86400000 ms is 24 hours.
                // createLoadIntent always passes 0.
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000);
                if ((filename == null) || ("".equals(filename))) {
                    setStatus(ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist theList = loadPlaylist(filename, maxAgeMillisecs);
                // Cancellation is checked after the load and wins even if a playlist was returned.
                // The cancelled flag is never reset, so after a cancel every later load on this
                // instance reports CANCELLED_LOADING.
                if (cancelled || ((playlistLoader != null) && (playlistLoader.isCancelled())) || ((playlistExpander !=null) && (playlistExpander.isCancelled()))) {
                    setStatus(CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                } else if (theList != null) {

                    // Broadcast the loaded playlist's file name and id.
                    Intent respIntent = new Intent();
                    respIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                    respIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Set before broadcasting, so receivers that call getCurrentPlaylist get the
                    // new list.
                    currentPlaylist = theList;
                    respIntent.putExtra(EXTRA_FILENAME, filename);
                    respIntent.putExtra(EXTRA_PLAYLIST_ID, theList.id);
                    broadcastManager.sendBroadcast(respIntent);

                } else {
                    Intent respIntent = new Intent();
                    respIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    respIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    respIntent.putExtra(EXTRA_STATUS, status.name());
                    respIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(respIntent);
                }
                return;


            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(EXPANDING);
                Playlist resultingPlaylist = null;
                Playlist playlistIn = currentPlaylist;
                if (playlistIn != null) {
                    playlistId = playlistIn.id;
                    // All four resource ids default to 0. getStringArray throws
                    // Resources.NotFoundException for an id that does not exist, so callers must
                    // supply every one.
                    int filesTagvalResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesTagvalResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsTagvalResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesTagvalResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    filename = intent.getStringExtra(EXTRA_FILENAME);
                    String[] files;
                    String[] titles;
                    String[] descriptions;

                    String[] trackTypes;
                    // A null filename still passes this check ("".equals(null) is false). The
                    // later save then fails and broadcasts ERROR_SAVING.
                    boolean saveAfterExpansion = (!("".equals(filename)) && (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)));

                    if (cancelled) {
                        setStatus(CANCELLED_EXPANDING);
                        broadcastError(null, playlistIn.id);
                        return;

                    } else if (playlistIn != null) {

                        Resources resources = getResources();
                        if (resources != null) {
                            playlistExpander = new PlaylistBuilder(playlistIn.id, playlistIn.title);
                            if (playlistExpander != null) {

                                files = resources.getStringArray(filesTagvalResId);
                                titles = resources.getStringArray(titlesTagvalResId);
                                descriptions = resources.getStringArray(descriptionsTagvalResId);
                                trackTypes = resources.getStringArray(trackTypesTagvalResId);


                                resultingPlaylist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // Cancellation is checked after build, so a cancel that arrives during
                    // addTracks discards the result.
                    if ((playlistExpander != null) && (playlistExpander.isCancelled())) {
                        setStatus(CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (resultingPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // Receives the expanded playlist. currentPlaylist is replaced with the
                        // expanded one just below.
                        AudioService.onPlaylistExpanded(resultingPlaylist);
                        if (resultingPlaylist != null) {
                            // Broadcast the expanded playlist's id.
                            Intent respIntent = new Intent();
                            respIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            respIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            currentPlaylist = resultingPlaylist;
                            respIntent.putExtra(EXTRA_PLAYLIST_ID, resultingPlaylist.id);
                            broadcastManager.sendBroadcast(respIntent);
                        }
                        // The save runs after the EXPANDED broadcast, so a save failure changes
                        // the status from EXPANDED to ERROR_SAVING.
                        if (saveAfterExpansion) {
                            savePlaylist(resultingPlaylist, filename);
                        }
                    } else {
                        setStatus(ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(ERROR_EXPANDING);
                    broadcastError(null, null);
                }
                return;

            } else if (ACTION_SAVE.equals(action)) {
                setStatus(SAVING);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
                return;

            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand

            }
        }
    }

    @Override
    public int onStartCommand(Intent startIntent, int flags, int startId) {
        // Intents are handled one at a time on the worker thread, so a cancel queued behind a
        // running task would arrive too late. It is intercepted here, before queuing, to flag the
        // running loader and builder. It is still passed to super, which queues it.
        if ((startIntent != null) && (ACTION_CANCEL.equals(startIntent.getAction()))) {
            cancelled = true;
            if (playlistLoader != null) {
                playlistLoader.state = PlaylistLoader.LoaderState.CANCELLED;
            }
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }
            this.stopSelf();
        }
        return super.onStartCommand(startIntent, flags, startId);
    }

    /**
     * Core method for loading a {@link Playlist} from a local file.
     * <p/>
     *
     * @param filename       Name of the File that contains the Playlist persitence.
     * @param maxAgeMillisec Maximum age of the file in milliseconds: if zero or negative, the date is not checked. If the max age is exceeded, null is returned and the status becomes STALE.
     * @return Loaded Playlist
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisec) {
        Playlist playlist = null;
        playlistLoader = new PlaylistLoader();
        if (playlistLoader == null) {
            return null;
        }

        try {
            // The time is taken before the load, so the time spent loading does not count toward
            // the file's age.
            long nowMillisec = System.currentTimeMillis();
            playlistLoader.load(this, filename);

            if (playlistLoader.isCancelled() || playlistLoader.isFailed()) {
                // Loading did not complete: no playlist is built.
                if (playlistLoader.isFailed()) {
                    setStatus(ERROR_LOADING);
                }
                return null;
            } else {
                // Example: maxAgeMillisec 86400000 and a timestamp saved 25 hours ago give an age
                // of 90000000, which exceeds the maximum, so the result is STALE.
                long ageMillisec = nowMillisec - playlistLoader.timestamp;
                // A negative age means the timestamp is later than now. When a positive max age is
                // set, that is treated as stale too. Zero or a negative max skips the check.
                if ((maxAgeMillisec > 0) && ((ageMillisec < 0) || (ageMillisec > maxAgeMillisec))) {
                    playlist = null;
                    setStatus(STALE);
                } else {
                    playlist = playlistLoader.getPlaylist(this);
                    setStatus(FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                }
            }
        } catch (FileNotFoundException e) {
            setStatus(NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(ERROR_LOADING);
        }
        return playlist;
    }
}
