/*
 * Runs playlist load, expand and save requests on the IntentService worker thread and reports each
 * outcome through local broadcasts. Callers send ACTION_LOAD, ACTION_EXPAND or ACTION_SAVE
 * intents, and onHandleIntent handles them one at a time. ACTION_CANCEL takes effect at once in
 * onStartCommand, which flags the running loader or builder. Each state change is stored as a
 * PlaylistStatus in a volatile field and in private shared preferences, so other components can
 * poll progress through readStatus and the is... helpers without holding the service. The loaded
 * or expanded playlist goes into a static field just before its broadcast, and receivers fetch it
 * from there; AudioService is also notified of each fresh load and each successful expansion.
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

public class Audio587328_PlaylistManager extends IntentService {
    /**
     * Public so other classes can build or match action strings with the same prefix as this
     * service's own constants.
     */
    public static String getActionPrefix() {
        return "com.elravia.new_music_marwa_loud.Audio587328.PlaylistManager.";
    }

    private static final String ACTION_PREFIX = getActionPrefix();

    private static final String PREFS_NAME = "com.elravia.new_music_marwa_loud.Audio587328.PlaylistManager";

    public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    private static final String EXTRA_PREFIX = "com.elravia.new_music_marwa_loud.PlaylistManager.";

    public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

    public static final String ACTION_BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";

    public static final String ACTION_BROADCAST_PLAYLIST_LOADED = ACTION_BROADCAST_PREFIX + "PLAYLIST_LOADED";
    public static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = ACTION_BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    public static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = ACTION_BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    public static final String ACTION_BROADCAST_PLAYLIST_SAVED = ACTION_BROADCAST_PREFIX + "PLAYLIST_SAVED";
    public static final String ACTION_BROADCAST_ERROR = ACTION_BROADCAST_PREFIX + "ERROR";

    /**
     * Static so it outlives the service instance; receivers of the loaded and expanded broadcasts
     * read it through getCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager bm;
    /**
     * Volatile because onHandleIntent writes it on the worker thread while onDestroy reads it on
     * the main thread; the broadcast methods copy its name into EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Holds the loader from the most recent load or save, so a cancel request or onDestroy can
     * mark it cancelled while the worker thread is still using it.
     */
    private volatile Playlist.PlaylistLoader fileTask;
    private volatile Playlist.PlaylistBuilder expandTask;
    /**
     * Set only to true, in onStartCommand, so once a cancel arrives every later load or expand
     * handled by this instance reports a cancelled status.
     */
    private volatile boolean cancelled;

    public Audio587328_PlaylistManager() {
        super("Audio587328_PlaylistManager");
    }

    // a max age of 0 loads the file however old it is
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio587328_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Updates the in-memory status and persists its enum name with a synchronous commit, so a
     * readStatus call made right after sees the new value. Callers set the status before
     * broadcasting because broadcastError and broadcastPlaylistNotLoaded read this field.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor e = prefs.edit();
            if (e != null) {
                e.putString("STATUS", status.name());
                e.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when no status has been stored yet. Otherwise the stored name is turned back
     * into the enum with valueOf, which throws IllegalArgumentException if the name matches no
     * constant.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus newStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains("STATUS")) {
                String statusName = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
                newStatus = PlaylistStatus.valueOf(statusName);
            }
        }
        return newStatus;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        bm = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A load still pending or running is marked cancelled, but not while the status is SAVING,
        // so a save that is under way is left to finish.
        if (status != PlaylistStatus.SAVING && fileTask != null && (fileTask.isPending() || fileTask.isRunning())) {
            fileTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expandTask != null && (expandTask.isPending() || expandTask.isRunning())) {
            expandTask.cancel();
        }
        super.onDestroy();
    }

    /**
     * Runs on the main thread and can therefore interrupt work that onHandleIntent is doing on the
     * worker thread. The cancel intent is still passed to the superclass, so it also gets queued
     * and later reaches onHandleIntent, where it does nothing.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (fileTask != null) {
                    fileTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expandTask != null) {
                    expandTask.cancel();
                }
                // Stops the service once the current work returns; that triggers onDestroy, which
                // also cancels any pending tasks.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            // Load path: an empty or missing filename fails at once with ERROR_LOADING. Otherwise
            // the file is loaded and cancellation is checked before success, so a cancel that
            // arrives mid-load discards the result and reports CANCELLED_LOADING.
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Intents that lack this extra get the one-day limit, while createLoadIntent
                // always passes 0 to turn the age check off.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L); // one day
                Playlist playlist = null;
                if (filename == null || filename.equals("")) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    // If the filename is null, the error broadcast carries no EXTRA_FILENAME
                    // because broadcastError skips null values.
                    broadcastError(filename, null);
                } else {
                    playlist = loadPlaylist(filename, maxAgeMillis);
                    if (cancelled || (fileTask != null && fileTask.isCancelled()) || (expandTask != null && expandTask.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (playlist != null) {
                            if (playlist != null) {
                                broadcastPlaylistLoaded(filename, playlist);
                            }
                        } else {
                            // A null result means stale, not found, or an I/O error, and
                            // loadPlaylist has set the matching status.
                            broadcastPlaylistNotLoaded(filename);
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist oldPlaylist = currentPlaylist;
                if (oldPlaylist != null) {
                    final String oldId = oldPlaylist.id;
                    final int fileListResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titleListResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionListResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypeListResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving after expansion needs both the flag and a filename that is not the
                    // empty string. A null filename still passes this test, but savePlaylist then
                    // rejects it and reports ERROR_SAVING.
                    final boolean save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist expandedPlaylist = null;
                    // A cancel that came before this intent was handled stops the expansion before
                    // any resources are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylist.id);
                        return;
                    } else {
                        if (oldPlaylist != null) {
                            final Resources res = getResources();
                            if (res != null) {
                                expandTask = new Playlist.PlaylistBuilder(oldPlaylist.id, oldPlaylist.title);
                                if (expandTask != null) {
                                    final String[] fileList = res.getStringArray(fileListResId);
                                    final String[] titleList = res.getStringArray(titleListResId);
                                    final String[] descriptionList = res.getStringArray(descriptionListResId);
                                    final String[] trackTypeList = res.getStringArray(trackTypeListResId);

                                    // Uses a local copy because expandTask is volatile and can be
                                    // read by onStartCommand or onDestroy while the build runs.
                                    final Playlist.PlaylistBuilder builder = expandTask;
                                    expandedPlaylist = builder
                                        .addTracks(fileList, titleList, descriptionList, trackTypeList)
                                        .build();
                                }
                            }
                        }
                    }
                    // Cancellation is checked before the result, so even a completed build is
                    // reported as CANCELLED_EXPANDING if the builder was cancelled.
                    if (expandTask != null && expandTask.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldId);
                    } else {
                        if (expandedPlaylist != null) {
                            // Order matters: set the status, notify AudioService, then broadcast,
                            // which also replaces currentPlaylist. The save comes last, so SAVING
                            // and then SAVED or ERROR_SAVING overwrite EXPANDED in the stored
                            // status.
                            setStatus(PlaylistStatus.EXPANDED);
                            AudioService.onPlaylistExpanded(expandedPlaylist);
                            if (expandedPlaylist != null) {
                                broadcastPlaylistExpanded(expandedPlaylist);
                            }
                            if (save) {
                                savePlaylist(expandedPlaylist, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, oldId);
                        }
                    }
                } else {
                    // No current playlist means there is nothing to expand, so neither a filename
                    // nor an id goes into the error broadcast.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever is in currentPlaylist at this moment. If that is null, or the
                // filename is empty, the result is ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final Playlist playlist = currentPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Returns the playlist only when the file loaded, was not cancelled and is recent enough, and
     * in that case sets FRESH. Every other outcome returns null, with the reason stored as the
     * status.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        fileTask = new Playlist.PlaylistLoader();
        if (fileTask != null) {
            PlaylistStatus errorStatus = null;
            try {
                // The clock is read before loading, so the age is measured from when the request
                // began and not after the file read.
                long now = System.currentTimeMillis();
                fileTask.load(this, filename);
                if (fileTask.isFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
                if (fileTask.isCancelled() || fileTask.isFailed()) {
                    return playlist; // cancelled or failed
                }
                // Example with the default maxAgeMillis of 86400000: a file stamped two days
                // earlier gives ageMillis 172800000, which is over the limit, so the status
                // becomes STALE. A timestamp in the future gives a negative age and is also stale.
                // When maxAgeMillis is 0 the check is skipped.
                long ageMillis = now - fileTask.timestamp;
                if (maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis)) {
                    errorStatus = PlaylistStatus.STALE;
                } else {
                    playlist = fileTask.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                }
            } catch (FileNotFoundException e) {
                errorStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                errorStatus = PlaylistStatus.ERROR_LOADING;
            }
            if (errorStatus != null) {
                setStatus(errorStatus);
            }
        }
        return playlist;
    }

    /**
     * Wraps the playlist in a new loader for writing. Only a successful write reaches SAVED and
     * returns early; a null playlist, a null or empty filename, or an IOException all fall through
     * to ERROR_SAVING.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && !(filename == null || "".equals(filename))) {
            setStatus(PlaylistStatus.SAVING);
            // Replacing fileTask here means a cancel request or onDestroy now targets this save.
            // onDestroy leaves it alone while the status is SAVING.
            fileTask = new Playlist.PlaylistLoader(playlist);
            if (fileTask != null) {
                try {
                    fileTask.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Stores the playlist in the static field before sending, so any receiver that calls
     * getCurrentPlaylist gets this playlist. The intent carries only the filename and id.
     */
    private void broadcastPlaylistLoaded(final String filename,
                                         final Playlist playlist) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        currentPlaylist = playlist;
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        bm.sendBroadcast(broadcastIntent);
    }

    /**
     * Carries the stored status, such as STALE, NOT_FOUND or ERROR_LOADING, so receivers can tell
     * why nothing was loaded.
     */
    private void broadcastPlaylistNotLoaded(final String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        bm.sendBroadcast(broadcastIntent);
    }

    /**
     * Like the load broadcast, this publishes the playlist through currentPlaylist first and sends
     * only its id.
     */
    private void broadcastPlaylistExpanded(final Playlist playlist) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        currentPlaylist = playlist;
        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        bm.sendBroadcast(broadcastIntent);
    }

    private void broadcastPlaylistSaved(final String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        bm.sendBroadcast(broadcastIntent);
    }

    /**
     * Used for every failure and cancellation. The status extra is always included, and the
     * filename and playlist id are added only when not null, so receivers must allow for either to
     * be missing.
     */
    private void broadcastError(final String filename, final String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        bm.sendBroadcast(broadcastIntent);
    }
}
