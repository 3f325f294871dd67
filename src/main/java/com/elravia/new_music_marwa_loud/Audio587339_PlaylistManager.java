/*
 * Runs playlist work as an IntentService: LOAD reads a playlist file through a
 * Playlist.PlaylistLoader and checks its age, EXPAND builds a new playlist from four string-array
 * resources using the id and title of the current one, and SAVE writes the current playlist to a
 * file. Each request sets a start status, then an outcome status, and each outcome is sent as a
 * local broadcast carrying the filename or playlist id. The static _currentPlaylist links
 * requests, since EXPAND and SAVE read what LOAD or EXPAND stored. CANCEL is acted on in
 * onStartCommand through flags the worker checks afterwards.
 */
package com.elravia.new_music_marwa_loud;

import android.app.AlarmManager;
import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Handles LOAD, EXPAND and SAVE intents one at a time on the IntentService worker thread. The
 * status is mirrored into shared preferences so other components can read it with readStatus, and
 * every outcome is reported by a local broadcast.
 */
public class Audio587339_PlaylistManager extends IntentService {

    // <editor-fold defaultstate="collapsed" desc="Fields">
    private static Playlist _currentPlaylist; // the current playlist
    /**
     * These volatile fields are written on the worker thread and read by onDestroy and
     * onStartCommand on the main thread.
     */
    private volatile PlaylistStatus _status = PlaylistStatus.UNKNOWN; // mirrored in the shared preferences by setStatus
    private volatile Playlist.PlaylistLoader _loader; // loads and saves the playlist file
    private volatile Playlist.PlaylistBuilder _expander; // expands the current playlist from resource arrays
    /**
     * Nothing in this class sets it back to false, so after a CANCEL every later LOAD or EXPAND
     * handled by this instance ends as cancelled.
     */
    private volatile boolean _cancelRequested; // flag set to true by onStartCommand if the cancel action has been requested
    /**
     * Null until onCreate assigns it; all broadcasts in this class go through it.
     */
    private android.support.v4.content.LocalBroadcastManager _broadcastManager;
    //</editor-fold>

    /**
     * @return the Intent for a playlist load operation.
     */
    static Intent createLoadIntent(Context context, String filename) {
        // Naming this class makes the intent explicit, so it reaches only this service, and the
        // action must equal the LOAD string tested in onHandleIntent.
        Intent ret = new Intent("com.elravia.new_music_marwa_loud.Audio587339.PlaylistManager.action.LOAD",
            null, context, Audio587339_PlaylistManager.class);
        // Extra keys share a prefix without Audio587339, so getActionPrefix does not match them.
        ret.putExtra("com.elravia.new_music_marwa_loud.PlaylistManager.extra.FILENAME", filename);
        // A max age of 0 makes loadPlaylist ignore staleness. Without this extra, onHandleIntent
        // would fall back to one day.
        ret.putExtra("com.elravia.new_music_marwa_loud.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return ret;
    }

    /**
     * Load the specified playlist. Runs on the service worker thread.
     *
     * @param filename The filename of the playlist.
     * @param maxAgeMillisecs The number of milliseconds past which the playlist is considered stale
     * and is not returned. Ignore playlist staleness if not positive.
     * @return The loaded playlist.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        // ret stays null on every path except a fresh load, so callers tell the failures apart
        // only through the status set here.
        Playlist ret = null;
        // A new loader per request is kept in the field so onStartCommand and onDestroy can mark
        // it cancelled from the main thread.
        _loader = new Playlist.PlaylistLoader();
        if (_loader == null) {
            return ret;
        }
        try {
            // The clock is read before loading, so the age is measured from the start of the load.
            long currentTimeMillis = System.currentTimeMillis();
            _loader.load(this, filename); // we are on the service worker thread here
            // A cancelled load returns null without setting a status, so the status stays as
            // the caller left it (LOADING).
            if (_loader.isFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
            if (_loader.isCancelled() || _loader.isFailed()) {
                return ret;
            }
            long diff = currentTimeMillis - _loader.timestamp;
            // A negative diff means the saved timestamp is in the future, which also counts as
            // stale. Example: with maxAge 86,400,000 (one day) and a file written 25 hours ago,
            // diff is 90,000,000, so the status becomes STALE.
            if ((maxAgeMillisecs > 0) && ((diff < 0) || (diff > maxAgeMillisecs))) { // check for staleness
                // A stale playlist is not read at all; the caller gets null and broadcasts
                // PLAYLIST_NOT_LOADED with STATUS set to STALE.
                setStatus(PlaylistStatus.STALE);
                return ret;
            }
            ret = _loader.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            // AudioService is told about the playlist here, before onHandleIntent checks for
            // cancellation and broadcasts.
            AudioService.onPlaylistLoaded(ret);
        } catch(FileNotFoundException e) {
            // FileNotFoundException is a subclass of IOException and is caught first, so a missing
            // file is reported as NOT_FOUND rather than ERROR_LOADING.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return ret;
    }

    /**
     * Save the specified playlist.
     * @param playlist The playlist to save.
     * @param filename The filename of the playlist.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // A null filename produces an error broadcast without a FILENAME extra.
        if ((playlist == null) || (filename == null) || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        // With SAVING stored, onDestroy does not mark the loader cancelled, so the write is not
        // cut short.
        setStatus(PlaylistStatus.SAVING);
        // This replaces whatever loader an earlier LOAD left in the field, so onStartCommand and
        // onDestroy now see the saving loader.
        _loader = new Playlist.PlaylistLoader(playlist);
        if (_loader == null) {
            return;
        }
        try {
            _loader.save(this, filename); // we are on the service worker thread here
            setStatus(PlaylistStatus.SAVED);
            Intent intent = new Intent();
            intent.setAction("com.elravia.new_music_marwa_loud.Audio587339.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.elravia.new_music_marwa_loud.PlaylistManager.extra.FILENAME", filename);
            // PLAYLIST_SAVED carries only the filename; no status or playlist id is added.
            _broadcastManager.sendBroadcast(intent);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    //<editor-fold defaultstate="collapsed" desc="Properties">
    /**
     * Read the status from the shared preferences.
     *
     * @param c The context to use to access the preferences.
     * @return The status.
     */
    static PlaylistStatus readStatus(ContextWrapper c) {
        // UNKNOWN is returned when no status has been stored yet, that is before setStatus has
        // ever run for this preference file.
        PlaylistStatus ret = PlaylistStatus.UNKNOWN;
        // This preference file name and the "STATUS" key must match the ones setStatus writes.
        SharedPreferences sp = c.getSharedPreferences("com.elravia.new_music_marwa_loud.Audio587339.PlaylistManager", Context.MODE_PRIVATE);
        if ((sp != null) && sp.contains("STATUS")) {
            String s = sp.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            // valueOf throws IllegalArgumentException for a stored name that matches no constant,
            // so renaming a PlaylistStatus constant breaks reading statuses already stored.
            ret = PlaylistStatus.valueOf(s);
        }
        return ret;
    }

    /**
     * @return The prefix of this service's action names.
     */
    public static String getActionPrefix() {
        // Must stay equal to the start of every action and broadcast string used in this class.
        return "com.elravia.new_music_marwa_loud.Audio587339.PlaylistManager.";
    }

    /**
     * Set the current playlist.
     *
     * @param playlist The playlist to set.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        // A later successful LOAD or EXPAND overwrites the playlist set here, and EXPAND and SAVE
        // read whatever is current when they start.
        _currentPlaylist = playlist;
    }

    /**
     * @return The current playlist.
     */
    static Playlist getCurrentPlaylist() {
        // Returns the shared static field itself, so callers and the service work on the same
        // Playlist object.
        return _currentPlaylist;
    }

    /**
     * Set and save the status.
     *
     * @param value The new status.
     */
    private void setStatus(PlaylistStatus value) {
        // The field is set before the preferences, and broadcastError and onDestroy read the
        // field, not the stored copy.
        _status = value;
        SharedPreferences sp = getSharedPreferences("com.elravia.new_music_marwa_loud.Audio587339.PlaylistManager", Context.MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString("STATUS", value.name());
                // commit writes synchronously, so a readStatus call made after the following
                // broadcast already sees this value.
                editor.commit();
            }
        }
    }

    /**
     * @param c The context to use to access the preferences.
     * @return true when expanding is under way.
     */
    static boolean isExpanding(ContextWrapper c) {
        return readStatus(c) == PlaylistStatus.EXPANDING;
    }

    /**
     * @param c The context to use to access the preferences.
     * @return true when loading or expanding is under way.
     */
    static boolean isLoadingOrExpanding(ContextWrapper c) {
        // Each check reads the preferences again, so callers outside the service see the last
        // status the worker wrote.
        PlaylistStatus status = readStatus(c);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    /**
     * @param c The context to use to access the preferences.
     * @return true when saving or expanding is under way.
     */
    static boolean isSavingOrExpanding(ContextWrapper c) {
        PlaylistStatus status = readStatus(c);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Broadcast an error.
     *
     * @param filename The filename related to the error.
     * @param id The id of the playlist related to the error.
     */
    private void broadcastError(String filename, String id) {
        Intent intent = new Intent();
        intent.setAction("com.elravia.new_music_marwa_loud.Audio587339.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Reports the status stored last, so callers set the status before calling this.
        intent.putExtra("com.elravia.new_music_marwa_loud.PlaylistManager.extra.STATUS", _status.name());
        // A null filename or id leaves that extra out, so receivers must treat both extras as
        // optional; EXPAND errors never carry a filename.
        if (filename != null) {
            intent.putExtra("com.elravia.new_music_marwa_loud.PlaylistManager.extra.FILENAME", filename);
        }
        if (id != null) {
            intent.putExtra("com.elravia.new_music_marwa_loud.PlaylistManager.extra.PLAYLIST_ID", id);
         }
        _broadcastManager.sendBroadcast(intent);
    }
//</editor-fold>

    public Audio587339_PlaylistManager() {
        // The name is given to the IntentService worker thread.
        super("Audio587339_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Broadcasts rely on this being set, so they can only be sent after onCreate. Local
        // broadcasts reach only receivers in this process.
        _broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A load or expand is cancelled when the service is destroyed, but a save is left to
        // finish.
        if (_status != PlaylistStatus.SAVING) { // don't interrupt a save in progress
            if (_loader != null) {
                if (_loader.isPending() || _loader.isRunning()) {
                    // The worker checks isCancelled after load returns, so a load marked here
                    // returns null and onHandleIntent reports CANCELLED_LOADING.
                    _loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        // Unlike the loader, the expander is cancelled whatever the status is.
        if ((_expander != null) && (_expander.isPending() || _expander.isRunning())) {
            _expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        // The worker handles one intent at a time in arrival order, so a SAVE queued behind a
        // successful EXPAND saves the expanded playlist.
        final String action = intent.getAction();
        if ("com.elravia.new_music_marwa_loud.Audio587339.PlaylistManager.action.LOAD".equals(action)) { // we received a playlist filename to load as intent extra
            // LOADING is set before the filename is checked, so isLoadingOrExpanding is true for
            // the whole request.
            setStatus(PlaylistStatus.LOADING);
            // Get the filename and the expiration value extras from the supplied intent
            String filename = intent.getStringExtra("com.elravia.new_music_marwa_loud.PlaylistManager.extra.FILENAME");
            // getLongExtra reads only a long value; an int stored under this key is not read and
            // the one-day default applies.
            long maxAge = intent.getLongExtra("com.elravia.new_music_marwa_loud.PlaylistManager.extra.MAX_AGE_MILLISECS", AlarmManager.INTERVAL_DAY);
            // A missing or empty filename ends the request before any loader is created; when it
            // is null the error broadcast carries no FILENAME extra.
            if ((filename == null) || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            // this command may take long
            Playlist playlist = loadPlaylist(filename, maxAge);
            // Cancellation takes priority even when a playlist was loaded; _currentPlaylist is
            // then left unchanged.
            if (_cancelRequested
                || ((_loader != null) && _loader.isCancelled())
                || ((_expander != null) && _expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }
            // STATUS tells receivers why the load failed: STALE, NOT_FOUND, ERROR_LOADING, or
            // LOADING when the loader was cancelled.
            if (playlist == null) {
                Intent intentNotLoaded = new Intent();
                intentNotLoaded.setAction("com.elravia.new_music_marwa_loud.Audio587339.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                intentNotLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                intentNotLoaded.putExtra("com.elravia.new_music_marwa_loud.PlaylistManager.extra.STATUS", _status.name());
                intentNotLoaded.putExtra("com.elravia.new_music_marwa_loud.PlaylistManager.extra.FILENAME", filename);
                _broadcastManager.sendBroadcast(intentNotLoaded);
                return;
            }
            if (playlist != null) {
                Intent intentLoaded = new Intent();
                intentLoaded.setAction("com.elravia.new_music_marwa_loud.Audio587339.PlaylistManager.broadcast.PLAYLIST_LOADED");
                intentLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                // Among request paths only this and a successful EXPAND replace _currentPlaylist,
                // and only after the cancellation check has passed.
                _currentPlaylist = playlist;
                intentLoaded.putExtra("com.elravia.new_music_marwa_loud.PlaylistManager.extra.FILENAME", filename);
                intentLoaded.putExtra("com.elravia.new_music_marwa_loud.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                _broadcastManager.sendBroadcast(intentLoaded);
            }
        } else if ("com.elravia.new_music_marwa_loud.Audio587339.PlaylistManager.action.EXPAND".equals(action)) {
            // EXPANDING is stored first, so isExpanding and both combined checks return true until
            // an outcome status replaces it.
            setStatus(PlaylistStatus.EXPANDING);
            // Working on a local copy keeps a concurrent setCurrentPlaylist from changing what is
            // expanded.
            Playlist current = _currentPlaylist; // operate on a snapshot
            // Without a current playlist there is nothing to expand, so ERROR_EXPANDING is
            // broadcast with neither filename nor id.
            if (current == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            // The id is copied from the snapshot so the cancellation and error broadcasts below
            // name the playlist being expanded.
            String id = current.id;
            // A missing resource id extra leaves 0, which getStringArray rejects with
            // Resources.NotFoundException; it is not caught here.
            int filesResId = intent.getIntExtra("com.elravia.new_music_marwa_loud.PlaylistManager.extra.FILES_RES_ID", 0);
            int titlesResId = intent.getIntExtra("com.elravia.new_music_marwa_loud.PlaylistManager.extra.TITLES_RES_ID", 0);
            int descriptionsResId = intent.getIntExtra("com.elravia.new_music_marwa_loud.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
            int trackTypesResId = intent.getIntExtra("com.elravia.new_music_marwa_loud.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
            // The filename is read only for the optional save that follows expansion.
            String filename = intent.getStringExtra("com.elravia.new_music_marwa_loud.PlaylistManager.extra.FILENAME");
            // An empty filename disables saving. A null filename passes this test and is rejected
            // later by savePlaylist with ERROR_SAVING.
            boolean saveAfterExpanding = !"".equals(filename)
                && intent.getBooleanExtra("com.elravia.new_music_marwa_loud.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

            // this command may take long
            Playlist result = null;
            // Before building, only the flag is checked; the builder's own cancel state is checked
            // after build returns.
            if (_cancelRequested) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, current.id);
                return;
            } else {
                Resources res = (current != null) ? getResources() : null;
                if (res != null) {
                    // The builder keeps the snapshot's id and title.
                    _expander = new Playlist.PlaylistBuilder(current.id, current.title);
                    if (_expander != null) {
                        // Each of the four ids must name a string-array resource; all four arrays
                        // are read before addTracks is called.
                        String[] filesArray = res.getStringArray(filesResId);
                        String[] titlesArray = res.getStringArray(titlesResId);
                        String[] descriptionsArray = res.getStringArray(descriptionsResId);
                        String[] tracksTypeArray = res.getStringArray(trackTypesResId);
                        // onStartCommand or onDestroy can call cancel on the builder from the main
                        // thread while this chain runs.
                        result = _expander.addTracks(filesArray, titlesArray, descriptionsArray, tracksTypeArray).build();
                    }
                }
            }
            // A cancellation seen after building discards the result.
            if ((_expander != null) && _expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, id);
                return;
            }
            // A null result with no cancellation seen is reported as ERROR_EXPANDING.
            if (result != null) {
                setStatus(PlaylistStatus.EXPANDED);
                // AudioService receives the expanded result before _currentPlaylist is
                // replaced with it.
                AudioService.onPlaylistExpanded(result);
                if (result != null) {
                    Intent intentExpanded = new Intent();
                    intentExpanded.setAction("com.elravia.new_music_marwa_loud.Audio587339.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                    intentExpanded.addCategory(Intent.CATEGORY_DEFAULT);
                    _currentPlaylist = result;
                    intentExpanded.putExtra("com.elravia.new_music_marwa_loud.PlaylistManager.extra.PLAYLIST_ID", result.id);
                    _broadcastManager.sendBroadcast(intentExpanded);
                }
                // The save runs after the EXPANDED broadcast, so the status moves from EXPANDED to
                // SAVING and then to SAVED or ERROR_SAVING.
                if (saveAfterExpanding) {
                    savePlaylist(result, filename);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, id);
            }
        } else if ("com.elravia.new_music_marwa_loud.Audio587339.PlaylistManager.action.SAVE".equals(action)) {
            // savePlaylist stores SAVING again when its arguments are valid, or replaces it with
            // ERROR_SAVING when they are not.
            setStatus(PlaylistStatus.SAVING);
            // A null current playlist ends in ERROR_SAVING plus an error broadcast.
            savePlaylist(_currentPlaylist, intent.getStringExtra("com.elravia.new_music_marwa_loud.PlaylistManager.extra.FILENAME"));
        } else if ("com.elravia.new_music_marwa_loud.Audio587339.PlaylistManager.action.CANCEL".equals(action)) {
            // handled in onStartCommand
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // CANCEL has to be handled here on the main thread. onHandleIntent would only see it after
        // the running request finished, because the worker handles intents one at a time.
        if ((intent!= null) && "com.elravia.new_music_marwa_loud.Audio587339.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            // The flag is set first, so even when no loader or expander exists yet, the worker
            // still sees the cancellation when the request reaches its checks.
            _cancelRequested = true;
            if (_loader != null) {
                // The worker thread reads this state while loading, and loadPlaylist returns null
                // once it is cancelled.
                _loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (_expander != null) {
                _expander.cancel();
            }
            // stopSelf with no id stops the service, which runs onDestroy and its cancellation of
            // a running load or expand.
            stopSelf();
        }
        // The CANCEL intent is still queued, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
}
