/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome as a local broadcast. Every step is recorded by setStatus, both in a field
 * and in private SharedPreferences, so static helpers such as readStatus and isLoadingOrExpanding
 * can report progress without a service instance. A load reads a file through PlaylistLoader and
 * publishes the result in the static loadedPlaylist. An expand then builds a new playlist from
 * that one plus four string-array resources and can chain into a save. A cancel intent is caught
 * in onStartCommand on the main thread, where it flags the loader and builder the worker is using.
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

/** Centralized place for playlist loading, expansion and saving. */
public class Audio587337_PlaylistManager extends IntentService
{
    // Intent actions, broadcasts and extras
    public static final String ACTION_PREFIX                = "com.elravia.new_music_marwa_loud.Audio587337.PlaylistManager.";
    /**
     * Used only for the extra keys, which therefore do not share the ACTION_PREFIX namespace that
     * actions and broadcasts use.
     */
    protected static final String PACKAGE_PREFIX            = "com.elravia.new_music_marwa_loud.";
    protected static final String BROADCAST_PREFIX          = Audio587337_PlaylistManager.ACTION_PREFIX + "broadcast.";
    public static final String ACTION_CANCEL                = Audio587337_PlaylistManager.ACTION_PREFIX + "action.CANCEL";
    public static final String ACTION_EXPAND                = Audio587337_PlaylistManager.ACTION_PREFIX + "action.EXPAND";
    public static final String ACTION_LOAD                  = Audio587337_PlaylistManager.ACTION_PREFIX + "action.LOAD";
    public static final String ACTION_SAVE                  = Audio587337_PlaylistManager.ACTION_PREFIX + "action.SAVE";
    public static final String BROADCAST_ERROR              = Audio587337_PlaylistManager.BROADCAST_PREFIX + "ERROR";
    public static final String BROADCAST_PLAYLIST_EXPANDED  = Audio587337_PlaylistManager.BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_LOADED    = Audio587337_PlaylistManager.BROADCAST_PREFIX + "PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED= Audio587337_PlaylistManager.BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED     = Audio587337_PlaylistManager.BROADCAST_PREFIX + "PLAYLIST_SAVED";
    public static final String EXTRA_DESCRIPTIONS_RES_ID    = Audio587337_PlaylistManager.PACKAGE_PREFIX + "PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_FILES_RES_ID           = Audio587337_PlaylistManager.PACKAGE_PREFIX + "PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_FILENAME               = Audio587337_PlaylistManager.PACKAGE_PREFIX + "PlaylistManager.extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS      = Audio587337_PlaylistManager.PACKAGE_PREFIX + "PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_PLAYLIST_ID            = Audio587337_PlaylistManager.PACKAGE_PREFIX + "PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING   = Audio587337_PlaylistManager.PACKAGE_PREFIX + "PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS                 = Audio587337_PlaylistManager.PACKAGE_PREFIX + "PlaylistManager.extra.STATUS";
    public static final String EXTRA_TITLES_RES_ID          = Audio587337_PlaylistManager.PACKAGE_PREFIX + "PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID     = Audio587337_PlaylistManager.PACKAGE_PREFIX + "PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Preferences file holding the single "STATUS" key, which setStatus writes and readStatus
     * reads, so the last status outlives the service instance.
     */
    private static final String PREFERENCES_NAME            = "com.elravia.new_music_marwa_loud.Audio587337.PlaylistManager";

    // Member fields
    private static Playlist loadedPlaylist;
    /**
     * Written by onStartCommand on the main thread and read by onHandleIntent on the worker
     * thread, hence volatile; once true it is never reset for the life of this service instance.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    /**
     * Holds the loader of the current or most recent load or save, so that onStartCommand and
     * onDestroy can mark it cancelled while the worker is inside it.
     */
    private volatile Playlist.PlaylistLoader  playlistStore;
    private volatile Playlist.PlaylistBuilder playlistExpander;
    /**
     * In-memory copy of the last setStatus value; error and not-loaded broadcasts send its name as
     * EXTRA_STATUS.
     */
    private volatile PlaylistStatus status;

    public Audio587337_PlaylistManager()
    {
        // The superclass uses this name for its worker thread.
        super(Audio587337_PlaylistManager.class.getSimpleName());

        this.status = PlaylistStatus.UNKNOWN;
    }

    /**
     * Receivers get EXTRA_STATUS in every case but must check for the filename and id extras,
     * which are added only when non-null.
     */
    private void broadcastError(String playlistFileName, String playlistId)
    {
        Intent intent = new Intent();

        intent.setAction(Audio587337_PlaylistManager.BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(Audio587337_PlaylistManager.EXTRA_STATUS, this.status.name());

        if (playlistFileName != null)
        {
            intent.putExtra(Audio587337_PlaylistManager.EXTRA_FILENAME, playlistFileName);
        }

        if (playlistId != null)
        {
            intent.putExtra(Audio587337_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
        }

        this.broadcastManager.sendBroadcast(intent);
    }
    
    /**
     * Explicit intent for this service; passing 0 as the maximum age overrides the one-day default
     * that onHandleIntent applies when the extra is absent.
     */
    static Intent createLoadIntent(Context context, String playlistFileName)
    {
        Intent result = new Intent(Audio587337_PlaylistManager.ACTION_LOAD, null, context, Audio587337_PlaylistManager.class);

        result.putExtra(Audio587337_PlaylistManager.EXTRA_FILENAME, playlistFileName);
        // A maximum age of zero means the stored playlist never expires
        result.putExtra(Audio587337_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);

        return result;
    }

    /**
     * Returns null until a load, expand or setCurrentPlaylist has stored a playlist.
     */
    static Playlist getCurrentPlaylist()
    {
        return Audio587337_PlaylistManager.loadedPlaylist;
    }

    public static String getActionPrefix()
    {
        return Audio587337_PlaylistManager.ACTION_PREFIX;
    }

    /**
     * Goes by the persisted status, so it reflects the last value written even when no service
     * instance is running.
     */
    static boolean isExpanding(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = Audio587337_PlaylistManager.readStatus(contextWrapper);

        return (status == PlaylistStatus.EXPANDING);
    }
    
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = Audio587337_PlaylistManager.readStatus(contextWrapper);

        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }
    
    /**
     * Returns null on cancellation, failed open, stale data, missing file or read error. A
     * cancelled open leaves the status at LOADING.
     */
    private Playlist loadPlaylist(String playlistFileName, long maxAgeMilliSecs)
    {
        Playlist result = null;

        // The loader is stored in the field before load starts, so that a cancel arriving during
        // the load can reach it.
        if (null != (this.playlistStore = new Playlist.PlaylistLoader()))
        {
            try
            {
                // The time is taken before loading, so the age is measured from the start of this
                // attempt.
                long loadAttemptTimeMilliSecs = System.currentTimeMillis();

                this.playlistStore.load(this, playlistFileName);

                if (this.playlistStore.isFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
                if ((this.playlistStore.isCancelled()) || (this.playlistStore.isFailed()))
                {
                    return result;
                }

                // Example: a playlist stamped 3600000 ms before the attempt, with the default
                // maximum of 86400000, is one hour old and loads as FRESH; a timestamp later than
                // the attempt gives a negative age and is treated as STALE.
                long playlistAgeMilliSecs = (loadAttemptTimeMilliSecs - this.playlistStore.timestamp);

                // A non-positive maximum age disables the expiry check
                if ((maxAgeMilliSecs > 0L) && ((playlistAgeMilliSecs < 0L) || (playlistAgeMilliSecs > maxAgeMilliSecs)))
                {
                    this.setStatus(PlaylistStatus.STALE);
                    return result;
                }

                result = this.playlistStore.getPlaylist(this);

                this.setStatus(PlaylistStatus.FRESH);

                // AudioService hears of the playlist before the caller stores it in loadedPlaylist
                // and broadcasts it.
                AudioService.onPlaylistLoaded(result);
            }
            catch (FileNotFoundException fnfe)
            {
                // FileNotFoundException extends IOException, so this catch has to stay ahead of
                // the IOException one for a missing file to report NOT_FOUND rather than
                // ERROR_LOADING.
                this.setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException ioe)
            {
                ioe.printStackTrace();

                this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return result;
    }

    static PlaylistStatus readStatus(ContextWrapper contextWrapper)
    {
        // UNKNOWN is returned when the key has never been written.
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        SharedPreferences preferences = contextWrapper.getSharedPreferences(Audio587337_PlaylistManager.PREFERENCES_NAME, Context.MODE_PRIVATE);

        if ((null != preferences) && (preferences.contains("STATUS")))
        {
            String statusName = preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name());

            // valueOf throws IllegalArgumentException for any name that is not a PlaylistStatus
            // constant; setStatus only ever stores name() of a constant.
            result = PlaylistStatus.valueOf(statusName);
        }

        return result;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = Audio587337_PlaylistManager.readStatus(contextWrapper);

        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    static void setCurrentPlaylist(Playlist playlist)
    {
        Audio587337_PlaylistManager.loadedPlaylist = playlist;
    }

    /**
     * A null playlist, a null or empty filename, or an IOException all end in ERROR_SAVING plus an
     * error broadcast carrying the filename. Only a completed save sets SAVED and sends
     * BROADCAST_PLAYLIST_SAVED.
     */
    private void savePlaylist(Playlist playlist, String playlistFileName)
    {
        boolean saved = false;

        if ((null != playlist) && (null != playlistFileName) && (false == "".equals(playlistFileName)))
        {
            this.setStatus(PlaylistStatus.SAVING);

            // Storing the saving loader in the field makes it the one that onDestroy and
            // onStartCommand see. onDestroy leaves it alone while the status is SAVING.
            this.playlistStore = new Playlist.PlaylistLoader(playlist);
            if (null == this.playlistStore)
            {
                return;
            }

            try
            {
                this.playlistStore.save(this, playlistFileName);
                this.setStatus(PlaylistStatus.SAVED);

                Intent intent = new Intent();

                intent.setAction(Audio587337_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(Audio587337_PlaylistManager.EXTRA_FILENAME, playlistFileName);

                this.broadcastManager.sendBroadcast(intent);

                saved = true;
            }
            catch (IOException ioe)
            {
                ioe.printStackTrace();
            }
        }

        if (false == saved)
        {
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(playlistFileName, null);
        }
    }

    /**
     * commit() writes synchronously, so the new status is on disk before any broadcast that
     * follows it, and a receiver calling readStatus sees it.
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;

        SharedPreferences preferences = this.getSharedPreferences(Audio587337_PlaylistManager.PREFERENCES_NAME, Context.MODE_PRIVATE);

        if (null != preferences)
        {
            SharedPreferences.Editor editor = preferences.edit();

            if (null != editor)
            {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        
        // Every broadcast path uses this manager; the service lifecycle runs onCreate before any
        // intent reaches onHandleIntent.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // A loader that is part way through a save is not marked cancelled when the service is
        // destroyed.
        if (this.status != PlaylistStatus.SAVING)
        {
            // Only a pending or running loader or builder is flagged; finished ones are left as
            // they are.
            if ((null != this.playlistStore) && ((this.playlistStore.isPending()) || (this.playlistStore.isRunning())))
            {
                this.playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        if ((null != this.playlistExpander) && ((this.playlistExpander.isPending()) || (this.playlistExpander.isRunning())))
        {
            this.playlistExpander.cancel();
        }
        
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (null != intent)
        {
            String preferredAction = intent.getAction();

            if (Audio587337_PlaylistManager.ACTION_LOAD.equals(preferredAction))
            {
                // LOADING is persisted before anything else, so isLoadingOrExpanding reports true
                // for the whole load, including the filename check below.
                this.setStatus(PlaylistStatus.LOADING);
                
                String  playlistFileName  = intent.getStringExtra(Audio587337_PlaylistManager.EXTRA_FILENAME);
                // Defaults to one day
                long    maxAgeMilliSecs   = intent.getLongExtra(Audio587337_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 86400000L);

                // A missing filename fails at once with ERROR_LOADING; an empty filename is still
                // attached to the error broadcast, a null one is not.
                if ((null == playlistFileName) || ("".equals(playlistFileName)))
                {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    this.broadcastError(playlistFileName, null);

                    return;
                }

                Playlist preferredPlaylist = this.loadPlaylist(playlistFileName, maxAgeMilliSecs);
                
                // A result is delivered only if neither the service flag nor the loader or builder
                // was cancelled. Because these fields live for the whole service instance, a
                // builder cancelled during an earlier expand also turns this load into
                // CANCELLED_LOADING.
                if ((false == this.cancelled) && (((null == this.playlistStore) || (false == this.playlistStore.isCancelled())) && ((null == this.playlistExpander) || (false == this.playlistExpander.isCancelled()))))
                {
                    if (null != preferredPlaylist)
                    {
                        Intent broadcastIntent = new Intent();

                        broadcastIntent.setAction(Audio587337_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // loadedPlaylist is replaced before the broadcast, so a receiver calling
                        // getCurrentPlaylist sees the new playlist.
                        Audio587337_PlaylistManager.loadedPlaylist = preferredPlaylist;
                        broadcastIntent.putExtra(Audio587337_PlaylistManager.EXTRA_FILENAME, playlistFileName);
                        broadcastIntent.putExtra(Audio587337_PlaylistManager.EXTRA_PLAYLIST_ID, preferredPlaylist.id);

                        this.broadcastManager.sendBroadcast(broadcastIntent);
                    }
                    else
                    {
                        Intent broadcastIntent = new Intent();

                        broadcastIntent.setAction(Audio587337_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status explains the miss: STALE, NOT_FOUND, ERROR_LOADING, or
                        // LOADING when open reported a cancel.
                        broadcastIntent.putExtra(Audio587337_PlaylistManager.EXTRA_STATUS, this.status.name());
                        broadcastIntent.putExtra(Audio587337_PlaylistManager.EXTRA_FILENAME, playlistFileName);

                        this.broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
                else
                {
                    this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                    this.broadcastError(playlistFileName, null);
                }
            }
            else if (Audio587337_PlaylistManager.ACTION_EXPAND.equals(preferredAction))
            {
                // EXPANDING is persisted before the checks, so even an expand that fails
                // immediately briefly shows as expanding.
                this.setStatus(PlaylistStatus.EXPANDING);
                
                Playlist playlist = Audio587337_PlaylistManager.loadedPlaylist;

                if (null != playlist)
                {
                    Playlist expandedPlaylist       = null;
                    boolean  saveAfterExpanding     = false;
                    // When an extra is absent its ID defaults to 0, which names no resource, so
                    // getStringArray below throws Resources.NotFoundException unless all four IDs
                    // are supplied.
                    int      filesResId             = intent.getIntExtra(Audio587337_PlaylistManager.EXTRA_FILES_RES_ID, 0);
                    int      titlesResId            = intent.getIntExtra(Audio587337_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
                    int      descriptionsResId      = intent.getIntExtra(Audio587337_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int      trackTypesResId        = intent.getIntExtra(Audio587337_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
                    String   playlistFileName       = intent.getStringExtra(Audio587337_PlaylistManager.EXTRA_FILENAME);

                    // Saving needs both the flag and a filename other than ""; a null filename
                    // passes this test and then makes savePlaylist report ERROR_SAVING.
                    if ((false == "".equals(playlistFileName)) && (intent.getBooleanExtra(Audio587337_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false)))
                    {
                        saveAfterExpanding = true;
                    }

                    // A cancel that arrived before building starts ends the expand with
                    // CANCELLED_EXPANDING, and the error broadcast carries only the playlist id.
                    if (this.cancelled)
                    {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, playlist.id);
                        return;
                    }
                    else if (null != playlist)
                    {
                        Resources resources = this.getResources();

                        if (null != resources)
                        {
                            // The builder keeps the loaded playlist's id and title. It is stored
                            // in the field so that a cancel can reach it during addTracks or
                            // build.
                            this.playlistExpander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
                            if (null != this.playlistExpander)
                            {
                                String[] files          = resources.getStringArray(filesResId);
                                String[] titles         = resources.getStringArray(titlesResId);
                                String[] descriptions   = resources.getStringArray(descriptionsResId);
                                String[] trackTypes     = resources.getStringArray(trackTypesResId);


                                expandedPlaylist = this.playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // Builder cancellation takes precedence, so a playlist that build returned
                    // after a cancel is discarded.
                    if ((null != this.playlistExpander) && (this.playlistExpander.isCancelled()))
                    {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, playlist.id);
                    }
                    else if (null != expandedPlaylist)
                    {
                        // The order is EXPANDED, then the AudioService callback, then replacing
                        // loadedPlaylist and broadcasting. An optional save follows, and its
                        // SAVING, SAVED or ERROR_SAVING status overwrites EXPANDED.
                        this.setStatus(PlaylistStatus.EXPANDED);

                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        
                        if (null != expandedPlaylist)
                        {
                            Intent broadcastIntent = new Intent();

                            broadcastIntent.setAction(Audio587337_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            Audio587337_PlaylistManager.loadedPlaylist = expandedPlaylist;
                            broadcastIntent.putExtra(Audio587337_PlaylistManager.EXTRA_PLAYLIST_ID, expandedPlaylist.id);

                            this.broadcastManager.sendBroadcast(broadcastIntent);
                        }

                        if (true == saveAfterExpanding)
                        {
                            this.savePlaylist(expandedPlaylist, playlistFileName);
                        }
                    }
                    else
                    {
                        // Reached when build produced nothing without being cancelled, for example
                        // when getResources returned null.
                        this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                        this.broadcastError(null, playlist.id);
                    }
                }
                else
                {
                    // With no loaded playlist there is nothing to expand, so the error broadcast
                    // carries neither a filename nor an id.
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, null);
                }
            }
            else if (Audio587337_PlaylistManager.ACTION_SAVE.equals(preferredAction))
            {
                // savePlaylist sets SAVING again when its inputs are valid; this earlier write
                // covers the time before that check.
                this.setStatus(PlaylistStatus.SAVING);

                // Whatever loadedPlaylist holds is saved; when it is null, the save ends in
                // ERROR_SAVING.
                Playlist playlist = Audio587337_PlaylistManager.loadedPlaylist;
                String   playlistFileName = intent.getStringExtra(Audio587337_PlaylistManager.EXTRA_FILENAME);

                this.savePlaylist(playlist, playlistFileName);
            }
            else if (Audio587337_PlaylistManager.ACTION_CANCEL.equals(preferredAction))
            {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // onStartCommand runs on the main thread before an intent is queued, so a cancel reaches
        // the work in progress at once instead of waiting behind it in the queue.
        if ((null != intent) && (Audio587337_PlaylistManager.ACTION_CANCEL.equals(intent.getAction())))
        {
            this.cancelled = true;

            if (null != this.playlistStore)
            {
                // The loader is cancelled by setting its state field directly, while the builder
                // exposes cancel().
                this.playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }

            if (null != this.playlistExpander)
            {
                this.playlistExpander.cancel();
            }

            // stopSelf() without a start ID stops the service even though intents are still
            // queued. The cancel intent is still handed to the superclass below, and
            // onHandleIntent ignores it.
            this.stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
