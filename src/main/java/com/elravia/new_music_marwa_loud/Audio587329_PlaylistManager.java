/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. A load reads a file through
 * Playlist.PlaylistLoader and may reject it as stale. An expand merges the in-memory playlist with
 * four string-array resources through Playlist.PlaylistBuilder and can then save the result. A
 * save writes the in-memory playlist through a loader. The current playlist lives in a static
 * field, and every step records its status in a volatile field and in private shared preferences
 * so other components can poll progress through readStatus, while cancel intents are handled on
 * the main thread in onStartCommand by flagging the running loader or builder.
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

public class Audio587329_PlaylistManager extends IntentService {
    // broadcasts an intent when playlist is loaded, saved or expanded,
    // or when there's an error
    private LocalBroadcastManager broadcaster;

    private static final String BASE_ACTION = "com.elravia.new_music_marwa_loud.Audio587329.PlaylistManager.action.";

    /**
     * Dropping the trailing dot of this prefix gives the shared preferences file name used by both
     * readStatus and setStatus.
     */
    public static String getActionPrefix() {
        return "com.elravia.new_music_marwa_loud.Audio587329.PlaylistManager.";
    }

    private static final String LOAD_ACTION = BASE_ACTION +"LOAD";
    private static final String SAVE_ACTION = BASE_ACTION +"SAVE";
    private static final String EXPAND_ACTION = BASE_ACTION +"EXPAND";
    private static final String CANCEL_ACTION = BASE_ACTION +"CANCEL";

    /**
     * Extra keys use a prefix different from the action and broadcast prefixes, so senders and
     * receivers must use these constants rather than rebuild the strings.
     */
    static final String EXTRA_PREFIX = "com.elravia.new_music_marwa_loud.PlaylistManager.extra.";

    static final String FILENAME_EXTRA = EXTRA_PREFIX + "FILENAME";
    static final String MAX_AGE_EXTRA = EXTRA_PREFIX + "MAX_AGE_MILLISECS";

    static final String PLAYLIST_ID_EXTRA = EXTRA_PREFIX + "PLAYLIST_ID";

    static final String DESCRIPTIONS_RES_ID_EXTRA = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    static final String TRACK_TYPES_RES_ID_EXTRA = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

    static final String FILES_RES_ID_EXTRA = EXTRA_PREFIX + "FILES_RES_ID";
    static final String TITLES_RES_ID_EXTRA = EXTRA_PREFIX + "TITLES_RES_ID";

    static final String SAVE_AFTER_EXPANDING_EXTRA = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    /**
     * Carries the PlaylistStatus name on NOT_LOADED and ERROR broadcasts; receivers can turn it
     * back into the constant with PlaylistStatus.valueOf.
     */
    static final String STATUS_EXTRA = EXTRA_PREFIX + "STATUS";

    private static final String BASE_BROADCAST = "com.elravia.new_music_marwa_loud.Audio587329.PlaylistManager.broadcast.";

    static final String PLAYLIST_LOADED_BROADCAST = BASE_BROADCAST +"PLAYLIST_LOADED";
    static final String PLAYLIST_NOT_LOADED_BROADCAST = BASE_BROADCAST +"PLAYLIST_NOT_LOADED";
    static final String PLAYLIST_SAVED_BROADCAST = BASE_BROADCAST +"PLAYLIST_SAVED";
    static final String PLAYLIST_EXPANDED_BROADCAST = BASE_BROADCAST +"PLAYLIST_EXPANDED";
    static final String ERROR_BROADCAST = BASE_BROADCAST +"ERROR";

    // status of current or last action
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * @return status of last or current playlist opreration (loading, 
     * expanding or saving)
     */
    static PlaylistStatus readStatus(android.content.ContextWrapper contextWrapper) {
        // Reads the value persisted by setStatus rather than the instance field, so it reflects
        // the last step of any service instance even after that instance has stopped; with no
        // stored value the result stays UNKNOWN.
        PlaylistStatus s = PlaylistStatus.UNKNOWN; 
        SharedPreferences prefs = contextWrapper.getSharedPreferences(getActionPrefix().substring(0, (getActionPrefix().length( ) - 1)), Context.MODE_PRIVATE); 
        if (prefs != null && prefs.contains("STATUS")) { 
            String statusStr = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()); 
            // Only setStatus writes this key, and it stores PlaylistStatus.name(), which valueOf
            // maps back to the constant.
            s = PlaylistStatus.valueOf(statusStr); 
        }
        
        return s;
    }

    // current playlist
    private static Playlist currentPlaylist = null;

    /**
     * @return current in memory playlist 
     */
    static Playlist getCurrentPlaylist() { return currentPlaylist; }


    /**
     * checks whether expanding is in progress 
     * @return true if expanding is in progress 
     */
    static boolean isExpanding(android.content.ContextWrapper contextWrapper) { return readStatus(contextWrapper) == PlaylistStatus.EXPANDING; }


    /**
     * checks whether loading or expanding is in progress 
     * @return true if loading or expanding is in progress 
     */
    static boolean isLoadingOrExpanding(android.content.ContextWrapper contextWrapper) { 
        // Preferences are read once so both comparisons test the same value.
        PlaylistStatus status = readStatus(contextWrapper);

        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * checks whether saving or expanding is in progress 
     * @return true if saving or expanding is in progress 
     */
    static boolean isSavingOrExpanding(android.content.ContextWrapper contextWrapper) { 
        PlaylistStatus status = readStatus(contextWrapper);

        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Set by a CANCEL intent on the main thread and read by the worker thread, hence volatile;
     * this class only ever sets it to true, so it stays set for the rest of this service instance.
     */
    private volatile boolean cancelled;

    /**
     * loads requested playlist from a given file, regardless of its age
     */
    static Intent createLoadIntent(Context context, String fileName) {
        // A max age of 0 turns off the staleness check in loadPlaylist; a load intent without
        // MAX_AGE_EXTRA falls back to one day in onHandleIntent instead.
        Intent intent = new Intent(LOAD_ACTION, null, context,
                Audio587329_PlaylistManager.class);

        intent.putExtra(FILENAME_EXTRA, fileName);
        intent.putExtra(MAX_AGE_EXTRA, 0L);

        return intent;
    }

    // need to track loading in progress so it can be cancelled
    private volatile Playlist.PlaylistLoader loader;

    /**
     * Returns the playlist only when the file loaded and is fresh enough, and null otherwise, with
     * the reason left in status (NOT_FOUND, ERROR_LOADING or STALE); a cancelled load returns null
     * without touching status, so onHandleIntent can record CANCELLED_LOADING.
     */
    private Playlist loadPlaylist(String fileName, long maxAge) {
        Playlist playlist = null;

        // Stored in the field before loading starts, so onStartCommand or onDestroy can flag it
        // cancelled while load runs on the worker thread.
        loader = new Playlist.PlaylistLoader();

        if (loader != null) {
            try {
                // Taken before the read, so the file's age is measured from when the request
                // started, not from after a slow load.
                final long timestamp = System.currentTimeMillis();

                loader.load(this, fileName);

                if(loader.isCancelled()) return null;
                if(loader.isFailed()) { setStatus(PlaylistStatus.ERROR_LOADING); return null; }

                final long ageMillis = timestamp - loader.timestamp;

                // Example: maxAge 86,400,000 (one day) and a file stamped two days earlier gives
                // ageMillis 172,800,000, so the result is STALE and null is returned; a negative
                // age from a future timestamp is also treated as stale, and with maxAge 0 any age
                // is accepted.
                if (maxAge > 0 && (ageMillis < 0 || ageMillis > maxAge)) {
                    setStatus(PlaylistStatus.STALE);
                }
                else {
                    playlist = loader.getPlaylist(this);

                    setStatus(PlaylistStatus.FRESH);

                    // AudioService is told about the playlist before the LOADED broadcast, which
                    // onHandleIntent sends only after this method returns.
                    AudioService.onPlaylistLoaded(playlist);
                }

            } // file wasn't found 
            catch (FileNotFoundException ex) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } 
            // error loading file
            catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            } 
        } 

        return playlist;
    }

    // need to track expanding so it can be cancelled
    private volatile Playlist.PlaylistBuilder expander;

    /**
     * Static, so the playlist outlives this service instance and is shared with every caller of
     * getCurrentPlaylist; load and expand also assign the field directly.
     */
    static void setCurrentPlaylist(Playlist p) {
        currentPlaylist = p;
    }

    /**
     * 86,400,000 ms, used as the max age when a load intent carries no MAX_AGE_EXTRA.
     */
    private static final long ONE_DAY_MILLIS = 24 * 60 * 60 * 1000;

    public Audio587329_PlaylistManager() {
        // The name labels the worker thread that IntentService creates.
        super("Audio587329_PlaylistManager");
    }

    @Override 
    public void onCreate() { 
        super.onCreate();

        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Runs on the single worker thread, one queued intent at a time; CANCEL intents also arrive
     * here but match no branch, because onStartCommand has already acted on them.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {

            final String action = intent.getAction();

            // load playlist
            if (LOAD_ACTION.equals(action)) {

                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(FILENAME_EXTRA);
                long maxAgeMillis = intent.getLongExtra(MAX_AGE_EXTRA, ONE_DAY_MILLIS);

                // A null or empty filename skips loading entirely and is reported as
                // ERROR_LOADING.
                if (filename != null && !"".equals(filename)) {

                    final Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillis);

                    // Cancellation takes precedence over a result: even a playlist that finished
                    // loading is dropped if the flag, the loader or the builder was cancelled.
                    if (cancelled || loader != null && loader.isCancelled() || expander != null && expander.isCancelled()) {

                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null); 
                    } else {
                        if (loadedPlaylist != null) {
                            if (loadedPlaylist != null) {
                                final Intent loadIntent = new Intent();
                                loadIntent.setAction(PLAYLIST_LOADED_BROADCAST);
                                loadIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The static current playlist is replaced only on success, so a
                                // stale or failed load keeps the previous one.
                                currentPlaylist = loadedPlaylist;
                                loadIntent.putExtra(FILENAME_EXTRA, filename);
                                loadIntent.putExtra(PLAYLIST_ID_EXTRA, loadedPlaylist.id);
                                broadcaster.sendBroadcast(loadIntent);
                            }         
                        }
                        else
                        {
                            final Intent loadIntent = new Intent();
                            loadIntent.setAction(PLAYLIST_NOT_LOADED_BROADCAST);
                            loadIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Carries the status loadPlaylist set, such as STALE or NOT_FOUND, so
                            // receivers can tell the kinds of failure apart.
                            loadIntent.putExtra(STATUS_EXTRA, status.name());
                            loadIntent.putExtra(FILENAME_EXTRA, filename);
                            broadcaster.sendBroadcast(loadIntent);
                        }
                    }
                } else { 
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null); 
                }
            } 

            else if (EXPAND_ACTION.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Expanding works on the playlist already in memory, so an earlier load must have
                // succeeded; without one the request ends as ERROR_EXPANDING with neither a
                // filename nor an id.
                final Playlist loadedPlaylist = this.currentPlaylist;

                if (loadedPlaylist != null) {
                    final String playlistId = loadedPlaylist.id;

                    // Callers must supply all four resource ids, because the 0 default is not a
                    // valid array resource for getStringArray.
                    final int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID_EXTRA, 0);

                    final int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID_EXTRA, 0);

                    final int trackFilesResId = intent.getIntExtra(FILES_RES_ID_EXTRA, 0);
                    final int trackTitlesResId = intent.getIntExtra(TITLES_RES_ID_EXTRA, 0);

                    final String fileName = intent.getStringExtra(FILENAME_EXTRA);

                    // Saving needs both the flag and a filename that is not empty; a missing
                    // filename passes this test and then ends in savePlaylist as ERROR_SAVING.
                    final boolean save = !"".equals(fileName) &&
                            intent.getBooleanExtra(SAVE_AFTER_EXPANDING_EXTRA, false);

                    Playlist expandedPlaylist = null;

                    // A cancel that arrived before the work began ends the request here, reporting
                    // the id of the unexpanded playlist.
                    if (cancelled) { 
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, loadedPlaylist.id); 
                        return;
                    } else {
                        // combine loaded playlist with the track arrays from resources
                        if (loadedPlaylist != null) {
                            final Resources resources = this.getResources();

                            if (resources != null) {

                                // Kept in the field so a cancel can reach the builder while
                                // addTracks runs.
                                expander = new Playlist.PlaylistBuilder(loadedPlaylist.id, loadedPlaylist.title);

                                if (expander != null) {
                                    final String[] trackDescriptions = resources.getStringArray(descriptionsResId);
                                    final String[] trackTypes = resources.getStringArray(trackTypesResId);
                                    final String[] trackFiles = resources.getStringArray(trackFilesResId);
                                    final String[] trackTitles = resources.getStringArray(trackTitlesResId);



                                    // The arrays are passed in the order files, titles,
                                    // descriptions, types, which differs from the order in which
                                    // they were read.
                                    expandedPlaylist = expander.
                                    addTracks(trackFiles, trackTitles, trackDescriptions, trackTypes).
                                    build();
                                }
                            }
                        }
                    }

                    // A builder cancelled mid-run is reported as CANCELLED_EXPANDING even if build
                    // returned a playlist.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId); 
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        // AudioService is told first, then the current playlist is replaced and
                        // the broadcast sent, and only then does the optional save run; a failed
                        // save does not withdraw the EXPANDED broadcast.
                        AudioService.onPlaylistExpanded(expandedPlaylist);

                        if (expandedPlaylist != null) {
                            final Intent expandIntent = new Intent();
                            expandIntent.setAction(PLAYLIST_EXPANDED_BROADCAST);
                            expandIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expandedPlaylist;
                            expandIntent.putExtra(PLAYLIST_ID_EXTRA, expandedPlaylist.id);
                            broadcaster.sendBroadcast(expandIntent);
                        }

                        if (save) {
                            savePlaylist(expandedPlaylist, fileName);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId); 
                    }
                } else { 
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null); 
                } 
            } else if (SAVE_ACTION.equals(action)) {
                // Saves whatever playlist is current; with none, savePlaylist reports
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);

                savePlaylist(currentPlaylist, intent.getStringExtra(FILENAME_EXTRA));
            }
        }
    }

    /**
     * Runs on the main thread as each intent arrives, before the worker thread handles it, which
     * is why cancelling is done here instead of in onHandleIntent; the CANCEL intent is still
     * passed to super, and stopSelf asks the service to stop, which leads to onDestroy.
     */
    @Override 
    public int onStartCommand(Intent intent, int flags, int startId) { 
        if (intent != null) { 
            final String action = intent.getAction(); 

            // cancel current loading or expanding operation
            if (CANCEL_ACTION.equals(action)) {
                cancelled = true;

                // The loader is flagged through its state field, and loadPlaylist checks
                // isCancelled after load returns.
                if (loader != null) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED; // set loader status to cancelled
                if (expander != null) expander.cancel();

                stopSelf();
            } 
        } 

        return super.onStartCommand(intent, flags, startId); 
    } 

    /**
     * A load in progress is flagged cancelled only when no save is under way, so a running save
     * can finish; a pending or running expand is cancelled whatever the status.
     */
    @Override 
    public void onDestroy() {

        // saving needs to complete

        if (status != PlaylistStatus.SAVING) {
            // if loading is in progress, mark it as cancelled so it doesn't continue
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Reuses the loader field for the save. On success the status becomes SAVED and a SAVED
     * broadcast is sent. A null playlist, a null or empty filename, or an IOException all fall
     * through to ERROR_SAVING and an error broadcast that carries the filename.
     */
    private void savePlaylist(Playlist p, String filename) {

        // do not save if there is no playlist or no filename
        if (p != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);

            loader = new Playlist.PlaylistLoader(p);

            if (loader == null) {
                return;
            }

            try { 
                loader.save(this, filename);

                setStatus(PlaylistStatus.SAVED);

                // broadcast playlist saved
                final Intent saveIntent = new Intent();
                saveIntent.setAction(PLAYLIST_SAVED_BROADCAST);
                saveIntent.addCategory(Intent.CATEGORY_DEFAULT);
                saveIntent.putExtra(FILENAME_EXTRA, filename);
                broadcaster.sendBroadcast(saveIntent);

                // Returning here skips the shared error path below.
                return;

            } catch (IOException ex) {
                ex.printStackTrace();
            }
        } //if

        setStatus(PlaylistStatus.ERROR_SAVING);

        broadcastError(filename, null); 
    }

    /**
     * commit writes synchronously, so readStatus elsewhere sees the new value once this returns.
     * The field copy is what broadcasts report.
     */
    private void setStatus(PlaylistStatus s) { 
        this.status = s; 
        // Must match the file name and the STATUS key used in readStatus, or readers will only
        // ever see UNKNOWN.
        SharedPreferences prefs = this.getSharedPreferences(getActionPrefix().substring(0, (getActionPrefix().length( ) - 1)), Context.MODE_PRIVATE); 

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit(); 

            if (editor != null) {
                editor.putString("STATUS", status.name());

                editor.commit();
            }
        }
    }

    /**
     * Reports whatever status was last set, so every caller sets the status before calling this;
     * filename and playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent errorIntent = new Intent();

        errorIntent.setAction(ERROR_BROADCAST);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(STATUS_EXTRA, status.name());

        if (filename != null) {
            errorIntent.putExtra(FILENAME_EXTRA, filename);
        }

        if (playlistId != null) {
            errorIntent.putExtra(PLAYLIST_ID_EXTRA, playlistId);
        }

        broadcaster.sendBroadcast(errorIntent);
    }}
