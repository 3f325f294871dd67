/*
 * Background playlist work is driven by intents: LOAD reads a file into a Playlist, EXPAND adds
 * tracks from four string-array resources, and SAVE writes a playlist back to a file. The static
 * sharedPlaylist carries a playlist from one step to the next, so LOAD or setCurrentPlaylist must
 * come before EXPAND or SAVE. CANCEL is caught in onStartCommand on the main thread, where it
 * raises the cancelled flag and cancels the current loader or builder while the worker thread is
 * still busy with an earlier intent. AudioService is told about each loaded or expanded playlist
 * before the matching broadcast goes out.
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

/**
 * Runs LOAD, EXPAND and SAVE one at a time on the IntentService worker thread and reports each
 * outcome as a local broadcast. Every status change is also written to shared preferences, so
 * other components can read it through readStatus without binding to the service.
 */
public class Audio587331_PlaylistManager extends IntentService {

    /**
     * Actions and broadcasts share this prefix, and getActionPrefix returns it to callers.
     */
    private static final String PREFIX = "com.elravia.new_music_marwa_loud.Audio587331.PlaylistManager.";
    // Extras use a shorter prefix than actions and broadcasts
    private static final String EXTRA_PREFIX = "com.elravia.new_music_marwa_loud.PlaylistManager.";

    // Settings
    private static final String PREFS_NAME = "com.elravia.new_music_marwa_loud.Audio587331.PlaylistManager";
    /**
     * Key under which setStatus stores the enum constant's name; readStatus parses it back with
     * valueOf.
     */
    private static final String SETTING_STATUS = "STATUS";

    // Common composite intent actions and extras
    public static final String ACTION_LOAD = PREFIX + "action.LOAD";
    public static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
    public static final String ACTION_SAVE = PREFIX + "action.SAVE";
    public static final String ACTION_CANCEL = PREFIX + "action.CANCEL";
    public static final String BROADCAST_PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";
    /**
     * LOAD reads this as a long. When it is absent the default is 86,400,000 ms, which is 24
     * hours, and a value of 0 or less turns the age check off.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    /**
     * These four resource IDs name string arrays that EXPAND reads; a missing extra comes back as
     * 0.
     */
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    /**
     * Honoured only when EXPAND also gets a non-empty EXTRA_FILENAME.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

    /**
     * The fields below are volatile because the main thread reads or writes them in onStartCommand
     * and onDestroy while the worker thread uses them in onHandleIntent.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile boolean cancelled;
    /**
     * LOAD and SAVE both replace this field, and onDestroy checks status before cancelling it so
     * that a running save is left alone.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder builder;
    /**
     * Set in onCreate, which runs before any intent is handled.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Static, so it outlives a single service instance. A successful LOAD or EXPAND sets it, and
     * so does setCurrentPlaylist. EXPAND and SAVE read it instead of taking a playlist from the
     * intent.
     */
    private static Playlist sharedPlaylist;

    public static String getActionPrefix() {
        return PREFIX;
    }

    /**
     * A max age of 0 makes loadPlaylist accept the file whatever its timestamp.
     */
    static Intent createLoadIntent(Context context, final String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio587331_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    public Audio587331_PlaylistManager() {
        // Names the worker thread that IntentService creates.
        super("Audio587331_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            // Cancellation is handled here so it takes effect while another intent is being handled
            if (ACTION_CANCEL.equals(intent.getAction())) {
                // LOAD checks this flag after loadPlaylist returns, and EXPAND checks it before
                // building.
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (builder != null) {
                    builder.cancel();
                }
                // Stopping the service leads to onDestroy, which cancels any loader or builder
                // still pending or running.
                stopSelf();
            }
        }
        // The CANCEL intent is still passed on to the queue, where onHandleIntent does nothing
        // with it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // Only a load is cancelled here; while SAVING the loader holds a save and is allowed to
        // finish. The builder is cancelled whatever the status.
        if (status != PlaylistStatus.SAVING && loader != null) {
            if (loader.isPending() || loader.isRunning()) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (builder != null) {
            if (builder.isPending() || builder.isRunning()) {
                builder.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Playlist playlist = null;
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Example: with no extra, a file whose timestamp is 25 hours old is over the
                // 24-hour limit and comes back STALE.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                // A null or empty filename skips loading and reports ERROR_LOADING; null leaves
                // the filename extra out of the error broadcast, while "" is sent as is.
                if (filename != null && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // Cancellation is tested before the null check, so a cancelled load reports
                    // CANCELLED_LOADING even when it also returned no playlist, and that status
                    // replaces whatever loadPlaylist set.
                    if (cancelled || (loader != null && loader.isCancelled()) || (builder != null && builder.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }
                    if (playlist != null) {
                        if (playlist != null) {
                            // Broadcast intent for the loaded Playlist instance
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // This is set before sending, so a receiver that calls
                            // getCurrentPlaylist gets the new playlist.
                            sharedPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            // Receivers get only the id; the Playlist object itself is read
                            // through getCurrentPlaylist.
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        // Broadcast intent for a playlist that could not be loaded
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status set by loadPlaylist is NOT_FOUND, STALE or ERROR_LOADING.
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // EXPAND needs an earlier LOAD or setCurrentPlaylist call; otherwise it reports
                // ERROR_EXPANDING.
                playlist = sharedPlaylist;
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                // The id is kept apart because playlist is reassigned below, and error broadcasts
                // must still name the source playlist.
                final Playlist sourcePlaylist = playlist;
                final String sourcePlaylistId = playlist.id;
                Resources resources = null;

                final int filenamesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Example: with a null filename, !"".equals(null) is true, so the extra decides;
                // savePlaylist then rejects the null filename with ERROR_SAVING.
                final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                // A CANCEL received before this point stops EXPAND before any resources are read.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, sourcePlaylistId);
                    return;
                } else if ((resources = getResources()) != null) {
                    // Kept in a field rather than a local so that onStartCommand can cancel it
                    // while addTracks or build is running.
                    builder = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
                    if (builder != null) {
                        final String[] filenames = resources.getStringArray(filenamesResId);
                        final String[] titles = resources.getStringArray(titlesResId);
                        final String[] descriptions = resources.getStringArray(descriptionsResId);
                        final String[] trackTypes = resources.getStringArray(trackTypesResId);
                        // The arrays go to addTracks in the order filenames, titles, descriptions,
                        // track types.
                        playlist = builder.addTracks(filenames, titles, descriptions, trackTypes).build();
                    } else {
                        playlist = null;
                    }
                } else {
                    playlist = null;
                }
                // Tested after build, so a cancel that arrives during building wins over a
                // non-null result.
                if (builder != null && builder.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, sourcePlaylistId);
                    return;
                }
                if (playlist != null) {
                    // EXPANDED is set before AudioService and the broadcast see the new playlist.
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService receives the expanded playlist. sharedPlaylist is switched to the
                    // expanded playlist only after this call.
                    AudioService.onPlaylistExpanded(playlist);

                    if (playlist != null) {
                        // Broadcast intent for the expanded Playlist instance
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        sharedPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }

                    if (saveAfterExpanding) {
                        // savePlaylist sets SAVING and then SAVED or ERROR_SAVING, so after an
                        // expand-and-save the last stored status is no longer EXPANDED.
                        savePlaylist(playlist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, sourcePlaylistId);
                    return;
                }
            } else if (ACTION_SAVE.equals(action)) {
                // SAVE works on sharedPlaylist; when it is null, savePlaylist reports
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                savePlaylist(sharedPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Returns the playlist only when the file loads and is fresh enough, and sets status to FRESH,
     * STALE, NOT_FOUND or ERROR_LOADING on the way. Example: now 1,000,000, file timestamp
     * 900,000, age 100,000; with a limit of 86,400,000 it is FRESH, with a limit of 50,000 it is
     * STALE. A negative age, from a timestamp later than now, counts as stale unless the limit is
     * 0 or less.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
        Playlist playlist = null;
        // Stays NOT_FOUND when FileNotFoundException is thrown, because that catch does not change
        // it.
        PlaylistStatus failStatus = PlaylistStatus.NOT_FOUND;

        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Read before load, so the time spent loading is not added to the file's age.
                final long now = System.currentTimeMillis();
                loader.load(this, filename);
                // A failed load keeps ERROR_LOADING, because the branch below returns before
                // setStatus(failStatus) can run.
                if (loader.isFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
                if (!loader.isCancelled() && !loader.isFailed()) {
                    final long age = now - loader.timestamp;
                    if (maxAgeMillis <= 0 || age >= 0 && age <= maxAgeMillis) {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told before onHandleIntent sends
                        // BROADCAST_PLAYLIST_LOADED.
                        AudioService.onPlaylistLoaded(playlist);
                        return playlist;
                    } else {
                        failStatus = PlaylistStatus.STALE;
                    }
                } else {
                    // A cancelled load returns null with status still LOADING, and onHandleIntent
                    // then sets CANCELLED_LOADING.
                    return playlist;
                }
            }
            catch (FileNotFoundException e) {
                // No need to print stack trace
            }
            catch (IOException e) {
                // FileNotFoundException is a subclass of IOException and is caught first, so only
                // other I/O errors reach this catch.
                e.printStackTrace();
                failStatus = PlaylistStatus.ERROR_LOADING;
            }
            // Reached only for a stale file or after an exception.
            setStatus(failStatus);
        }
        return playlist;
    }

    /**
     * A null playlist, or a null or empty filename, ends with ERROR_SAVING and an error broadcast,
     * and nothing is written.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);
        // Replacing loader here is why onDestroy tests for SAVING before cancelling it.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) {
            return;
        }
        try {
            loader.save(this, filename);
            // SAVED is stored before the broadcast, so receivers that call readStatus see it.
            setStatus(PlaylistStatus.SAVED);

            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(broadcastIntent);
        }
        catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * commit writes synchronously, so readStatus called from elsewhere sees the new value as soon
     * as this returns.
     */
    private void setStatus(PlaylistStatus newStatus) {
        // The field is set first because broadcastError reads status, so every caller sets the
        // status before broadcasting an error.
        status = newStatus;
        final SharedPreferences prefs = getSharedPreferences(PREFS_NAME,
                Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString(SETTING_STATUS, newStatus.name());
                editor.commit();
            }
        }
    }

    private void broadcastError(final String filename, final String playlistId) {
        // Broadcast intent carrying the current error status
        Intent broadcastErrorIntent = new Intent();
        broadcastErrorIntent.setAction(BROADCAST_ERROR);
        broadcastErrorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the status last set, which tells receivers which step failed or was cancelled.
        broadcastErrorIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastErrorIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastErrorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastErrorIntent);
    }

    /**
     * Returns UNKNOWN when no status has been stored yet. The stored name is parsed with valueOf,
     * so it has to match a PlaylistStatus constant.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        String statusName = null;
        final SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME,
                Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(SETTING_STATUS)) {
            statusName = prefs.getString(SETTING_STATUS, PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusName);
        }

        return status;
    }

    /**
     * These helpers read the stored status, so they keep reporting the last value even after the
     * service instance is gone.
     */
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.EXPANDING;
    }

    /**
     * Supplies the playlist that the next EXPAND or SAVE will use, replacing any loaded one.
     */
    static void setCurrentPlaylist(final Playlist playlist) {
        sharedPlaylist = playlist;
    }

    /**
     * Returns null until a LOAD or EXPAND succeeds or setCurrentPlaylist is called.
     */
    static Playlist getCurrentPlaylist() {
        return sharedPlaylist;
    }

}
