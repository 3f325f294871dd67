/*
 * Loads, expands and saves one shared playlist on the IntentService worker thread, which handles
 * the LOAD, EXPAND and SAVE intents one at a time in onHandleIntent. Each step's progress is
 * written to a private SharedPreferences STATUS entry, so other components can query it through
 * readStatus and the static isLoadingOrExpanding, isExpanding and isSavingOrExpanding helpers.
 * Results go out as local broadcasts. The loaded or expanded playlist is kept in a static field
 * that callers reach through getCurrentPlaylist and setCurrentPlaylist. CANCEL is caught in
 * onStartCommand on the main thread, and onHandleIntent checks the cancel flags after the work
 * returns.
 */
package com.elravia.new_music_marwa_loud;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio587334_PlaylistManager extends IntentService {
    /**
     * Every action and broadcast string in this class starts with this prefix; the extra keys use
     * a different one.
     */
    static public String getActionPrefix() { return "com.elravia.new_music_marwa_loud.Audio587334.PlaylistManager."; }

    /**
     * Builds an explicit LOAD intent for this service. Putting 0 for the max age overrides
     * onHandleIntent's default of 86400000 ms (one day), so loadPlaylist accepts a saved playlist
     * of any age.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(
                "com.elravia.new_music_marwa_loud.Audio587334.PlaylistManager.action.LOAD",
                null, context, Audio587334_PlaylistManager.class
        );
        intent.putExtra("com.elravia.new_music_marwa_loud.PlaylistManager.extra.FILENAME", filename);
        // A max age of 0 disables the staleness check
        intent.putExtra("com.elravia.new_music_marwa_loud.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent; }

    /**
     * Reads the persisted status rather than the instance field, so it works from any
     * ContextWrapper without binding to the service.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        // EXPANDING counts as both loading and saving, so isLoadingOrExpanding and isSavingOrExpanding can be true at
        // the same time.
        return status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING; }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.EXPANDING; }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING; }

    /**
     * Static, so it outlives a single service instance. It is written by a successful LOAD or
     * EXPAND and by setCurrentPlaylist, and read by EXPAND and SAVE.
     */
    private static Playlist currentPlaylist;

    static void setCurrentPlaylist(Playlist playlist) {
        Audio587334_PlaylistManager.currentPlaylist = playlist; }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist; }

    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    /**
     * These fields are volatile because the worker thread writes them in onHandleIntent while
     * onStartCommand and onDestroy read or change them on the main thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistBuilder expander;

    public Audio587334_PlaylistManager() { super("Audio587334_PlaylistManager"); }

    // Initialize a BroadcastManager for our receiver
    @Override
    public void onCreate() {
        super.onCreate();
        // onCreate runs before any intent is delivered, so the broadcastError and sendBroadcast
        // calls below always have a manager.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }
    @Override
    public void onDestroy() {
        // A running save is left alone, so the file write can finish, but a pending or running
        // load is marked cancelled. The expander is stopped through its own cancel method.
        if (status != PlaylistStatus.SAVING // don't try to cancel saving
            && loader != null && (loader.isRunning() || loader.isPending())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) { expander.cancel(); }
        // NB: make sure no new stuff is added after the super.onDestroy() call below ...
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent changes no status and sends no broadcast.
        if (intent == null) {
            // Do Nothing if caller sends a null Intent
        } else {
            String action = intent.getAction();
            if ("com.elravia.new_music_marwa_loud.Audio587334.PlaylistManager.action.LOAD".equals(action)) {
                // LOADING is written before the filename is checked, so a blank filename goes from
                // LOADING to ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra("com.elravia.new_music_marwa_loud.PlaylistManager.extra.FILENAME");
                long maxAgeMillisecs = intent.getLongExtra(
                        "com.elravia.new_music_marwa_loud.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        86400000L
                );
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                 } else {

                    // loadPlaylist sets the status itself (FRESH, STALE, NOT_FOUND or
                    // ERROR_LOADING) and returns a playlist only when it is fresh.
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

                    // Cancellation is checked after loading returns, because CANCEL arrives on the
                    // main thread while the load runs. It takes priority over a non-null result.
                    if (cancelled
                        || (loader != null && loader.isCancelled())
                        || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent loaded = new Intent();
                            loaded.setAction("com.elravia.new_music_marwa_loud.Audio587334.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            loaded.addCategory(Intent.CATEGORY_DEFAULT);
                            // The static playlist is replaced before the broadcast, so receivers
                            // that call getCurrentPlaylist get the new one.
                            currentPlaylist = playlist;
                            loaded.putExtra("com.elravia.new_music_marwa_loud.PlaylistManager.extra.FILENAME", filename);
                            loaded.putExtra("com.elravia.new_music_marwa_loud.PlaylistManager.extra.PLAYLIST_ID",
                                    playlist.id);
                            broadcastManager.sendBroadcast(loaded);
                        }
                    } else {
                        Intent loaded = new Intent();
                        loaded.setAction("com.elravia.new_music_marwa_loud.Audio587334.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        loaded.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status name tells receivers why loading failed. For example, with
                        // the default one-day limit, a file saved 86400001 ms ago gives STALE.
                        loaded.putExtra("com.elravia.new_music_marwa_loud.PlaylistManager.extra.STATUS", status.name());
                        loaded.putExtra("com.elravia.new_music_marwa_loud.PlaylistManager.extra.FILENAME", filename);
                        broadcastManager.sendBroadcast(loaded);
                    }
                }
            } else if ("com.elravia.new_music_marwa_loud.Audio587334.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expanding builds on the current playlist, so a LOAD or a setCurrentPlaylist call
                // must come first. Otherwise the status becomes ERROR_EXPANDING.
                Playlist originalPlaylist = Audio587334_PlaylistManager.currentPlaylist;
                if (originalPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    String playlistId = originalPlaylist.id;
                    // The four resource ids default to 0 when absent, so the caller must supply
                    // all of them for the getStringArray calls below.
                    int filesResId =
                            intent.getIntExtra("com.elravia.new_music_marwa_loud.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId =
                            intent.getIntExtra("com.elravia.new_music_marwa_loud.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra(
                            "com.elravia.new_music_marwa_loud.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                            0
                    );
                    int trackTypesResId = intent.getIntExtra(
                            "com.elravia.new_music_marwa_loud.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                            0
                    );
                    String filename =
                            intent.getStringExtra("com.elravia.new_music_marwa_loud.PlaylistManager.extra.FILENAME");
                    // Saving happens only when the extra is true and the filename is not empty. A
                    // null filename passes this test, and savePlaylist then reports ERROR_SAVING.
                    boolean save = "".equals(filename) ? false
                            : intent.getBooleanExtra("com.elravia.new_music_marwa_loud.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    Playlist newPlaylist = null;
                    // A cancel that came in before the build returns early, without creating an
                    // expander.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, originalPlaylist.id);
                        return;
                    } else if (originalPlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The builder is stored in the field, so onStartCommand or onDestroy
                            // can cancel it while addTracks runs.
                            expander = new Playlist.PlaylistBuilder(
                                    originalPlaylist.id, originalPlaylist.title
                            );
                            if (expander != null) {
                                // The arrays go to addTracks in this order: files, titles,
                                // descriptions, track types.
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypesArray = resources.getStringArray(trackTypesResId);


                                newPlaylist =
                                        expander.addTracks(files, titles, descriptions, trackTypesArray).build();
                            }
                        }
                    }

                    // A cancelled build is reported as CANCELLED_EXPANDING even if build()
                    // returned a playlist.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (newPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told about the expansion before the static playlist is
                        // replaced and PLAYLIST_EXPANDED is sent.
                        AudioService.onPlaylistExpanded(newPlaylist);
                        if (newPlaylist != null) {
                            Intent expanded = new Intent();
                            expanded.setAction("com.elravia.new_music_marwa_loud.Audio587334.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            expanded.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = newPlaylist;
                            expanded.putExtra("com.elravia.new_music_marwa_loud.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
                            broadcastManager.sendBroadcast(expanded);
                        }

                        // Saving comes after the expanded broadcast, so the status goes EXPANDED,
                        // then SAVING, then SAVED or ERROR_SAVING.
                        if (save) { savePlaylist(newPlaylist, filename); }

                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
            } else if ("com.elravia.new_music_marwa_loud.Audio587334.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                // Saves whatever the static playlist holds. savePlaylist reports ERROR_SAVING if
                // that is null or the filename is missing or empty.
                savePlaylist(currentPlaylist, intent.getStringExtra("com.elravia.new_music_marwa_loud.PlaylistManager.extra.FILENAME"));
            } else if ("com.elravia.new_music_marwa_loud.Audio587334.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancellation is handled in onStartCommand()
            }
        }
    }
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This is the place to eavesdrop on incoming Intents.
        if (intent != null
                && "com.elravia.new_music_marwa_loud.Audio587334.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            // onStartCommand runs on the main thread before the intent is queued, which lets
            // CANCEL act on a load or expand already running on the worker. The flag stays set for
            // the rest of this instance.
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // Stops the service, and onDestroy then runs its own cancellation checks.
            stopSelf();
        }
        // The CANCEL intent is still queued here, but onHandleIntent does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Updates the in-memory status, which broadcastError reads. commit writes synchronously, so
     * readStatus from other components sees the new value right away.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences prefs = getSharedPreferences("com.elravia.new_music_marwa_loud.Audio587334.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when no status has been written yet.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences("com.elravia.new_music_marwa_loud.Audio587334.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains("STATUS")) {
                status = PlaylistStatus.valueOf(prefs.getString("STATUS",
                        PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        // A new loader is made for each load and kept in the field so it can be cancelled from the
        // main thread.
        this.loader = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (loader != null) {

            try {

                // The time is taken before the load, so age is measured from when loading started.
                long now = System.currentTimeMillis();

                loader.load(this, filename);

                // A loader that was cancelled or failed without throwing leaves playlist null; a
                // cancel leaves the status unchanged.
                if (loader.isFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
                if (!loader.isCancelled() && !loader.isFailed()) {
                    // Example: with a limit of 86400000 and a timestamp 3600000 ms before now, the
                    // age is 3600000, which is within the limit, so the result is FRESH. A
                    // timestamp later than now gives a negative age, which counts as STALE unless
                    // there is no limit.
                    long age = now - loader.timestamp;
                    // A non-positive maxAgeMillisecs means no age limit
                    if (maxAgeMillisecs <= 0 || (age >= 0 && age <= maxAgeMillisecs)) {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told only about fresh playlists.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch(FileNotFoundException e1) {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // to map to NOT_FOUND instead of ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch(IOException e2) {
                e2.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    private void savePlaylist(Playlist aPlaylist, String filename) {
        // error starts true, so any path that does not reach a successful save ends in
        // ERROR_SAVING and an error broadcast.
        boolean error = true;
        if ( aPlaylist != null && filename != null && !"".equals(filename) ) {
            setStatus(PlaylistStatus.SAVING);
            // Reuses the loader field. onDestroy checks the SAVING status before touching the
            // loader, so it will not cancel this save.
            loader = new Playlist.PlaylistLoader(aPlaylist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    error = false;
                    setStatus(PlaylistStatus.SAVED);
                    Intent saved = new Intent();
                    saved.setAction("com.elravia.new_music_marwa_loud.Audio587334.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    saved.addCategory(Intent.CATEGORY_DEFAULT);
                    saved.putExtra("com.elravia.new_music_marwa_loud.PlaylistManager.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(saved);
                } catch(IOException e) { e.printStackTrace(); }
            }
        }
        if (error) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }
    /**
     * Sends the current status name with every error. Filename and playlist id are added only when
     * non-null, so receivers must allow for missing extras.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent error = new Intent();
        error.setAction("com.elravia.new_music_marwa_loud.Audio587334.PlaylistManager.broadcast.ERROR");
        error.addCategory(Intent.CATEGORY_DEFAULT);
        error.putExtra("com.elravia.new_music_marwa_loud.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            error.putExtra("com.elravia.new_music_marwa_loud.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            error.putExtra("com.elravia.new_music_marwa_loud.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(error);
    }
}
