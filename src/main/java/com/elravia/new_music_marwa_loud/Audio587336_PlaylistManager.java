/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast. Every step records a PlaylistStatus both in a
 * field and in SharedPreferences, so the static is…Expanding helpers can query progress from any
 * context without binding to the service. The static currentPlaylist is the shared state: a
 * successful load or expand replaces it, and expand and save read it, so they act on nothing until
 * a load has succeeded or setCurrentPlaylist was called. Cancel requests bypass the queue in
 * onStartCommand on the main thread, flagging the loader or builder the worker thread is using.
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

public class Audio587336_PlaylistManager extends IntentService {

    /**
     * Request actions; LOAD, SAVE and EXPAND are dispatched in onHandleIntent, while CANCEL is
     * acted on in onStartCommand before it is queued.
     */
    private static final String ACTION_LOAD = "com.elravia.new_music_marwa_loud.Audio587336.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE = "com.elravia.new_music_marwa_loud.Audio587336.PlaylistManager.action.SAVE";
    private static final String ACTION_EXPAND = "com.elravia.new_music_marwa_loud.Audio587336.PlaylistManager.action.EXPAND";
    private static final String ACTION_CANCEL = "com.elravia.new_music_marwa_loud.Audio587336.PlaylistManager.action.CANCEL";

    /**
     * Result broadcasts go only through LocalBroadcastManager, so only receivers in this app
     * process see them.
     */
    private static final String ACTION_PLAYLIST_LOADED = "com.elravia.new_music_marwa_loud.Audio587336.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = "com.elravia.new_music_marwa_loud.Audio587336.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_SAVED = "com.elravia.new_music_marwa_loud.Audio587336.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ACTION_PLAYLIST_EXPANDED = "com.elravia.new_music_marwa_loud.Audio587336.PlaylistManager.broadcast.PLAYLIST_EXPANDED";


    private static final String ACTION_ERROR = "com.elravia.new_music_marwa_loud.Audio587336.PlaylistManager.broadcast.ERROR";

    /**
     * Broadcasts carry STATUS as a PlaylistStatus name, for example STALE or NOT_FOUND on a
     * not-loaded result.
     */
    private static final String EXTRA_STATUS = "com.elravia.new_music_marwa_loud.PlaylistManager.extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID = "com.elravia.new_music_marwa_loud.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_FILENAME = "com.elravia.new_music_marwa_loud.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.elravia.new_music_marwa_loud.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.elravia.new_music_marwa_loud.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.elravia.new_music_marwa_loud.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.elravia.new_music_marwa_loud.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.elravia.new_music_marwa_loud.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.elravia.new_music_marwa_loud.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * SharedPreferences file holding the last status under the key "STATUS"; updateStatus writes
     * it and readStatus reads it.
     */
    private static final String PREFS_NAME = "com.elravia.new_music_marwa_loud.Audio587336.PlaylistManager";

    /**
     * Static so it outlives each service instance, which is stopped once its queue is empty.
     */
    private static Playlist currentPlaylist;

    /**
     * Volatile because the worker thread writes these fields while onStartCommand and onDestroy
     * read or change them on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;
    private volatile boolean cancelled;

    private LocalBroadcastManager localBroadcastManager;

    /**
     * A max age of 0 switches off the staleness check in loadPlaylist, so a file of any age is
     * accepted; an intent without this extra gets the one-day default instead.
     */
    static Intent createLoadIntent(final Context context,
                                   final String filename) {
        final Intent intent = new Intent(ACTION_LOAD, null, context, Audio587336_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null whenever no usable playlist results, and sets the reason as the status (STALE,
     * NOT_FOUND, ERROR_LOADING) so onHandleIntent can send it with the not-loaded broadcast.
     */
    private Playlist loadPlaylist(final String filename,
                                  final long maxAgeMillis) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                final long now = System.currentTimeMillis();
                loader.load(this, filename);
                // A cancelled load leaves the status as the caller set it, and onHandleIntent
                // sends the cancelled broadcast. A failed load records ERROR_LOADING, which leads
                // to the not-loaded broadcast.
                if (loader.isCancelled()) return null;
                if (loader.isFailed()) {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                    return null;
                }
                // Example: with maxAgeMillis 86400000 and a file written two days ago, the age is
                // 172800000, which exceeds the limit, so the list is stale; a timestamp later than
                // now gives a negative age and is also treated as stale.
                final long lastModifiedMillisAgo = now - loader.timestamp;
                if (maxAgeMillis > 0 && (lastModifiedMillisAgo < 0 || lastModifiedMillisAgo > maxAgeMillis)) {
                    // Stale list
                    updateStatus(PlaylistStatus.STALE);
                    playlist = null;
                } else {
                    // AudioService hears of the playlist here, before onHandleIntent sets it as
                    // current and sends the loaded broadcast.
                    playlist = loader.getPlaylist(this);
                    updateStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                }
            } catch (final FileNotFoundException e) {
                updateStatus(PlaylistStatus.NOT_FOUND);
            } catch (final IOException e) {
                e.printStackTrace();
                updateStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet; valueOf throws IllegalArgumentException if
     * the stored string names no PlaylistStatus constant.
     */
    static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        final SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
            final String statusName = sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            result = PlaylistStatus.valueOf(statusName);
        }
        return result;
    }

    /**
     * Prefix shared by every action and broadcast string above, but not by the EXTRA keys.
     */
    public static String getActionPrefix() {
        return "com.elravia.new_music_marwa_loud.Audio587336.PlaylistManager.";
    }

    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename is reported as ERROR_SAVING with an error
     * broadcast, without touching storage.
     */
    private void savePlaylist(final Playlist playlist,
                              final String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            updateStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        updateStatus(PlaylistStatus.SAVING);
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader != null) {
            try {
                loader.save(this, filename);
                // SAVED is recorded before the broadcast goes out, so a receiver that calls
                // readStatus already sees it.
                updateStatus(PlaylistStatus.SAVED);
                final Intent intent2 = new Intent();
                intent2.setAction(ACTION_PLAYLIST_SAVED);
                intent2.addCategory(Intent.CATEGORY_DEFAULT);
                intent2.putExtra(EXTRA_FILENAME, filename);
                localBroadcastManager.sendBroadcast(intent2);
            } catch (final IOException e) {
                e.printStackTrace();
                updateStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    private void updateStatus(final PlaylistStatus newStatus) {
        // The status goes to the field and to SharedPreferences. The static isLoadingOrExpanding, isSavingOrExpanding
        // and isExpanding read only the stored copy. commit writes synchronously, so the stored
        // value is current before the next step.
        status = newStatus;
        final SharedPreferences sharedPreferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            final SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("STATUS", newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * The status sent is whatever was set just before the call, which lets receivers tell a
     * cancellation from a load, expand or save error; filename and playlist id are added only when
     * non-null.
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent intent2 = new Intent();
        intent2.setAction(ACTION_ERROR);
        intent2.addCategory(Intent.CATEGORY_DEFAULT);
        intent2.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            intent2.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            intent2.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        localBroadcastManager.sendBroadcast(intent2);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(final ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * A status left at LOADING or EXPANDING by an interrupted request stays in preferences until
     * the next updateStatus, so these checks can stay true after the service has stopped.
     */
    static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        // EXPANDING counts as loading here, and also as saving in isSavingOrExpanding.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    public Audio587336_PlaylistManager() {
        super("Audio587336_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * A running save is left to finish, while a pending or running load and an active expand are
     * cancelled.
     */
    @Override
    public void onDestroy() {
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is written first, so readStatus reports progress while the file is read.
                updateStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if (filename == null || "".equals(filename)) {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Both the service-wide flag and the loader's own state are checked, because a
                    // cancel may arrive during loader.load or after it returns; a cancelled load
                    // takes priority over any playlist returned.
                    if (cancelled
                            || (loader != null && loader.isCancelled())
                            || (expander != null && expander.isCancelled())) {
                        updateStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (playlist != null) {
                            final Intent intent2 = new Intent();
                            intent2.setAction(ACTION_PLAYLIST_LOADED);
                            intent2.addCategory(Intent.CATEGORY_DEFAULT);
                            setCurrentPlaylist(playlist);
                            intent2.putExtra(EXTRA_FILENAME, filename);
                            intent2.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            localBroadcastManager.sendBroadcast(intent2);
                        } else {
                            final Intent intent2 = new Intent();
                            intent2.setAction(ACTION_PLAYLIST_NOT_LOADED);
                            intent2.addCategory(Intent.CATEGORY_DEFAULT);
                            intent2.putExtra(EXTRA_STATUS, status.name());
                            intent2.putExtra(EXTRA_FILENAME, filename);
                            localBroadcastManager.sendBroadcast(intent2);
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // The new list keeps the current playlist's id and title and adds tracks built
                // from four string-array resources whose ids come from the intent, 0 when an extra
                // is absent.
                updateStatus(PlaylistStatus.EXPANDING);
                final Playlist playlist = getCurrentPlaylist();
                if (playlist != null) {
                    final String playlistId = playlist.id;
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final Playlist expandedList;
                    // A cancel that arrived before expansion started skips building entirely.
                    if (cancelled) {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            expander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
                            if (expander != null) {
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);
                                // addTracks receives the arrays as parallel lists, one entry of
                                // each per track.
                                final Playlist.PlaylistBuilder playlistExpander = expander;
                                expandedList = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
                            } else {
                                expandedList = null;
                            }
                        } else {
                            expandedList = null;
                        }
                    } else {
                        expandedList = null;
                    }
                    // Cancellation of the builder wins over a built result, so a list finished
                    // after cancel is discarded.
                    if (expander != null && expander.isCancelled()) {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedList != null) {
                        updateStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expandedList);
                        if (expandedList != null) {
                            final Intent intent2 = new Intent();
                            intent2.setAction(ACTION_PLAYLIST_EXPANDED);
                            intent2.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded list replaces the current playlist, so a later SAVE
                            // writes the expanded version.
                            setCurrentPlaylist(expandedList);
                            intent2.putExtra(EXTRA_PLAYLIST_ID, expandedList.id);
                            localBroadcastManager.sendBroadcast(intent2);
                        }
                        // Saving happens only when the intent asks for it, and uses the expanded
                        // list directly rather than re-reading currentPlaylist.
                        final boolean saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                        final String filename = intent.getStringExtra(EXTRA_FILENAME);
                        if (!"".equals(filename) && saveAfterExpanding) {
                            savePlaylist(expandedList, filename);
                        }
                    } else {
                        updateStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist writes SAVING again and then either SAVED or ERROR_SAVING.
                updateStatus(PlaylistStatus.SAVING);
                final Playlist playlist = getCurrentPlaylist();
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread, so a cancel reaches an expand or load already running on the worker
     * thread instead of waiting behind it in the queue.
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
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf leads to onDestroy, which cancels the loader and builder again unless a
                // save is running.
                stopSelf();
            }
        }
        // The super call still queues the cancel intent, which onHandleIntent then ignores.
        return super.onStartCommand(intent, flags, startId);
    }

}
