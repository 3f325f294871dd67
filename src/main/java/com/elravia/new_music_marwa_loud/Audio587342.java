/*
 * Shows one playlist of audio tracks in a list with play, pause, seek, shuffle and repeat
 * controls, and keeps that list in step with a bound playback service. The playlist is either
 * built straight from resource arrays or requested from a playlist manager service, which answers
 * by local broadcast; the receivers then replace the playlist and pass it to the playback service
 * when that service holds the same content or none. Playback commands go to the service as
 * intents, and its state, position and title broadcasts drive the seek bar, time labels,
 * play/pause buttons and a blinking time label while paused. A per-track context menu sets a track
 * as a ringtone, notification or alarm sound after permission steps, shares text, manages cache
 * downloads and opens a track info dialog filled by background tasks. Binding and receiver
 * registration happen in onStart and are undone in onStop, while shuffle and repeat modes persist
 * in shared preferences.
 */
package com.elravia.new_music_marwa_loud;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click handler for the control buttons and also the track click and
 * context-menu listener handed to PlaylistAdapter in refreshList, so list rows call back into
 * onTrackClick and onCreateTrackContextMenu here.
 */
public class Audio587342 extends AndromoActivity
    implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnTrackContextListener
{
    private static boolean sEnabled = true;

    /**
     * Static, so one helper is shared by every instance of this activity; in this class only
     * isParentReachable uses it.
     */
    private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();

    /**
     * -1 means not looked up yet; onCreate fills it from AppTitles.getIndex, and the share actions
     * use the matching app title as text when nothing else is available.
     */
    int appTitleId = -1;

    /**
     * Set from the toolbar swatch in onToolbarSwatchReady and used as the background of the music
     * controls bar.
     */
    private int toolbarColor;

    /**
     * Mirrors the last text given to setTrackTitleText, even while the view is missing. It is
     * saved in the instance state and compared with the no_track string to decide whether the
     * title may be blanked or replaced.
     */
    private String statusText;

    // AudioService references
    private boolean serviceBound = false;
    /**
     * Stops onStart from issuing a second bindService while a bind is still in flight; onStop
     * clears it together with serviceBound after unbinding.
     */
    private boolean bindRequested = false;
    /**
     * Null until the playback connection reports in, and cleared again in onDestroy; nearly every
     * use checks it for null first.
     */
    private AudioService audioService;

    // AudioCacheService references
    private boolean cacheBound;
    /**
     * When this is null, the cache actions in onContextItemSelected fall back to starting
     * AudioCacheService with an intent instead of calling it directly.
     */
    private AudioCacheService audioCacheService;

    // Track context menu options
    private boolean allowRingtone = true;
    /**
     * Each allow flag gates both adding its entry in onCreateTrackContextMenu and acting on it in
     * onContextItemSelected.
     */
    private boolean allowNotification = true;
    private boolean allowAlarm = true;

    // Sharing
    private boolean allowShare = true;
    /**
     * showShare controls the toolbar share action in onCreateOptionsMenu, while allowShare
     * controls the per-track share entry.
     */
    private boolean showShare = true;

    // Playlist contents
    private Playlist playlist;
    /**
     * Also decides whether onStop saves the playlist and whether onRestart reloads it; it is saved
     * and restored with the instance state.
     */
    private boolean playlistExpandable;     // True if it is loaded through the playlist manager, false if it is static
    private boolean pendingAutoPlay;        // Play the first track once the AudioService is bound

    /**
     * Created in onCreate from the layout; several methods call getAdapter on it without a null
     * check, so it must exist before any service or broadcast callback runs.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private AudioCacheApi cacheApi;

    /**
     * Cancelled and dropped in onStop so a pass over the playlist does not outlive the visible
     * activity.
     */
    private CacheSyncTask cacheSyncTask;

    // Broadcast receivers
    private LocalBroadcastManager broadcastManager;
    /**
     * Each receiver is created and registered in onStart only when its field is null and
     * unregistered and nulled in onStop, so none is registered twice.
     */
    private AudioServiceReceiver playbackReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    // Scroll position of the track info dialog
    int infoScrollY;

    // Item whose track info is being fetched, and the task fetching it
    AudioItem pendingItem;
    /**
     * The fetch currently running for pendingItem. It is cancelled when the progress dialog is
     * cancelled or the activity is destroyed, and showTrackInfo drops it once results arrive.
     */
    MetadataTask metadataTask;

    ///////////////////////////////////////////////////////////////////////////////////////////////
    // Track info dialog
    ///////////////////////////////////////////////////////////////////////////////////////////////

    // Data for the currently shown dialog
    String infoTitle;       // Will always show this
    /**
     * The info fields are filled by setTrackInfoFields, kept across recreation through the
     * instance state, and read by onPrepareDialog, where a null or empty field hides its heading,
     * line and text.
     */
    String infoAlbum;
    String infoArtist;
    String infoYear;
    /**
     * For a live stream this holds the multi-line status summary built in setTrackInfoFields;
     * otherwise it is empty.
     */
    String infoShoutcast;
    String infoDescription;

    // Current visible state
    boolean showingTrackInfo;

    // Content view of the track info dialog
    private View trackInfoView;

    ///////////////////////////////////////////////////////////////////////////////////////////////
    // Player state
    ///////////////////////////////////////////////////////////////////////////////////////////////

    private int pendingRequestCode = -1;
    /**
     * Together with pendingRequestCode, remembers which menu action and track wait on a permission
     * dialog or the settings screen. -1 means nothing pending, and every path that ends the
     * request resets both to -1.
     */
    private int pendingTrackIndex = -1;

    /**
     * Re-read from PodcastPreferences in every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    // UI outside of list - buttons, progress and status.
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView trackTitleView;
    private TextView timeCurrentView;
    private TextView timeTotalView;
    /**
     * Non-null only while the options menu keeps its refresh item; showRefreshProgress and
     * hideRefreshProgress expand or collapse its action view through this reference.
     */
    private MenuItem refreshItem;

    // Blinker to call attention to time, so we aren't misled into thinking we are playing when
    // we're not.
    private boolean blinkOn = false;
    /**
     * Created on the thread that builds the activity, so runnables posted from showTrackInfo and
     * the metadata paths run on that thread.
     */
    private final Handler handler = new Handler();
    /**
     * Each run flips the current-time label: with blinkOn false it hides the label and sets
     * blinkOn, the next run shows it again and clears blinkOn.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            // The label is looked up lazily by setCurrentTimeText, so it may still be null when
            // the blinker first runs.
            if (timeCurrentView != null)
            {
                if (blinkOn)
                    timeCurrentView.setVisibility(View.VISIBLE);
                else
                    timeCurrentView.setVisibility(View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * refreshSpinning asks for the refresh spinner when the menu item does not exist yet;
     * refreshNeeded decides whether the menu keeps a refresh item at all. Both survive recreation
     * through the saved state.
     */
    private boolean refreshSpinning;
    private boolean refreshNeeded;

    /**
     * -1 means none. onCreate reads it from the launching intent only on a fresh start, and it is
     * reset to -1 once onServiceConnected or refreshList consumes it.
     */
    private int autoPlayTrack = -1;    // Automatically play this track index when the activity starts.

    // Display rotation when the activity was created
    private int rotation = -1;

    ///////////////////////////////////////////////////////////////////////////////////////////////
    // Toast notifications
    ///////////////////////////////////////////////////////////////////////////////////////////////

    private Toast toast = null;

    // URL for which track info is not fetched again
    volatile String lastBadHtml;

    // True while a non-configuration instance is retained
    private boolean retainingInstance;

    ///////////////////////////////////////////////////////////////////////////////////////////////
    // Colors
    ///////////////////////////////////////////////////////////////////////////////////////////////

    // Color of text and icons on toolbar
    private int defaultColor = -536870913;
    /**
     * applyColor sets both: defaultColor tints buttons, labels and active mode icons, while
     * activeColor, derived from the toolbar theme, tints inactive shuffle and repeat icons.
     */
    private int activeColor = -536870913;

    ///////////////////////////////////////////////////////////////////////////////////////////////
    // Connection to AudioService
    ///////////////////////////////////////////////////////////////////////////////////////////////

    private ServiceConnection playbackConnection = new ServiceConnection()
    {
        // Runs once the bind from onStart or playTrack completes. It refreshes the controls, then
        // either adopts the service's playlist when it holds the same content, or hands ours to a
        // service that has none, and finally performs any requested auto-play.
        @Override
        public void onServiceConnected(ComponentName className, IBinder rawBinder)
        {
            // The binder carries a reference to the service read through serviceRef.get(); the
            // code below still checks audioService for null before using it.
            ServiceBinder binder = (ServiceBinder)rawBinder;

            // We've bound to AudioService, cast the IBinder and get the service instance
            audioService = (AudioService)binder.serviceRef.get();
            // playTrack reads this flag to choose between binding again and just refreshing the
            // controls.
            serviceBound = true;

            // Update all our controls
            updatePlayerState();

            // If the player is paused on our playlist, blink the time indicator
            if (audioService != null)
            {
                // Paused on a different playlist does not blink, because the controls then show
                // the idle state from updatePlayerState.
                if (isPlayingPlaylist() && audioService.getPlayState() == AudioService.PlayState.Paused)
                {
                    if (blinker != null)
                        blinker.start();
                }
            }

            // Both are needed: without our playlist there is nothing to compare or hand over, and
            // the icons are still updated below.
            if (playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();

                // A non-empty service playlist is only adopted when it matches; a different one
                // keeps playing untouched and our list stays as it is.
                if (servicePlaylist != null && servicePlaylist.size() != 0)
                {
                    // If the service plays the same playlist, use the service's copy.
                    if (playlist.isSameAs(servicePlaylist))
                    {
                        // From here the activity, the adapter and the service share one Playlist
                        // object, so the current index the service changes is the one the list
                        // reads.
                        playlist = servicePlaylist;

                        // Every place that gives the service a playlist or a command also zeroes
                        // startIndex and, for user actions, turns autoplay off. Keep these
                        // calls next to each setPlaylist or intent.
                        audioService.startIndex = 0;

                        audioService.setAutoPlay(false);

                        // The cast relies on refreshList being the only place that sets an
                        // adapter, always a PlaylistAdapter.
                        PlaylistAdapter adapter = ((PlaylistAdapter)recyclerView.getAdapter());
                        if (adapter != null)
                            adapter.setPlaylist(servicePlaylist);
                    }
                }

                // Service playlist is empty or non-existent
                else
                {
                    // Apply app playlist to service
                    audioService.setPlaylist(playlist);

                    // Handing over our playlist does not start playback; only the auto-play branch
                    // below does.
                    audioService.startIndex = 0;

                    audioService.setAutoPlay(false);
                }

                // Possibly play a track when we hit this point
                if (autoPlayTrack >= 0)
                {
                    // A track index from the launching intent takes precedence over
                    // pendingAutoPlay; both are cleared so a later reconnection does not replay.
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                }
                else if (pendingAutoPlay)
                {
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }
            updateIcons();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0)
        {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    ///////////////////////////////////////////////////////////////////////////////////////////////
    // Connection to AudioCacheService
    ///////////////////////////////////////////////////////////////////////////////////////////////

    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder rawBinder)
        {
            ServiceBinder binder = (ServiceBinder)rawBinder;

            // We've bound to AudioCacheService, cast the IBinder and get the service instance
            audioCacheService = (AudioCacheService)binder.serviceRef.get();
            // Set before the file names are passed on, matching the order of the playback
            // connection.
            cacheBound = true;

            // Files where the cache state is stored
            audioCacheService.checkSubscribedAudioFile("audio_cache.dat");
            // Names the file shared by subscribed audio and this activity's own cache-state file
            // in the cache service.
            audioCacheService.setCurrentAudioFile("Audio587342_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0)
        {
            // cacheApi is cleared with the flag; audioCacheService keeps its last reference.
            cacheBound = false;
            cacheApi = null;
        }
    };

    /////////////////////////////////////////////////////////////////////////////////////////////////
    // Broadcast receiver and sync
    ////////////////////////////////////////////////////////////////////////////////////////////////

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Reconciles cache records with what is on disk and with the playback service in one
     * background pass over the playlist, and starts queued downloads while connected.
     * onPostExecute redraws the list only when a record changed and the task was not cancelled.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean>
    {
        /**
         * Must be set before execute, since doInBackground dereferences it without a check.
         */
        Audio587342 activity;

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final Boolean doInBackground(Void... nothingHere)
        {
            // Check every item, to see if the disposition (playing, stopped, not in cache) agrees
            // with what our records say.
            boolean updated = false;
            // Both are required: the playlist supplies the items and the cache service holds their
            // records.
            if ((activity.playlist != null) && (activity.audioCacheService != null))
            {
                // Read once per pass so every item in the pass is judged against the same storage
                // and network state.
                boolean storageAvailable = NetworkUtils.isStorageAvailable();
                boolean connected = NetworkUtils.isConnected();
                if (activity.audioService != null)
                {
                    // Computed once per pass. When another playlist is playing, playingItem is the
                    // empty item, so isCurrentTrack is false for every row and no row is marked
                    // playing.
                    boolean inPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem playingItem = inPlaylist ?
                            activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    // Cancellation stops the loop early; whatever was updated so far is still
                    // returned.
                    for (int i = 0; (i < count) && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null)
                            continue;

                        // The item URI is the key for every cache-service lookup below.
                        String tuneId = item.uri;
                        boolean isCurrentTrack = item.isSameAs(playingItem);

                        // Items without a cache record skip the disk checks but can still be
                        // marked playing or paused further down.
                        if (activity.audioCacheService.hasItem(tuneId))
                        {
                            CacheItem cacheItem = activity.audioCacheService.getStatus(tuneId);

                            // A complete item whose file is gone is no longer cached.
                            if (cacheItem.downloaded)
                            {
                                // Unavailable storage counts the same as a missing file. The complete
                                // flag is cleared whenever storage is unavailable, even if the
                                // file exists.
                                if (!storageAvailable || !activity.isCached(cacheItem.fileName))
                                {
                                    // Example: a complete item whose file was deleted, or any
                                    // complete item while storage is unmounted, loses its complete
                                    // flag here.
                                    activity.audioCacheService.setDownloaded(tuneId, false);
                                    updated = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                            {
                                // A DOWNLOADED record becomes complete only when storage is
                                // available and the file exists. Otherwise it drops back to NONE.
                                // Either way the row needs a redraw.
                                boolean isCached = storageAvailable && activity.isCached(cacheItem.fileName);
                                // Example: a DOWNLOADED record with its file present becomes
                                // complete; with the file missing or storage unavailable it drops
                                // back to NONE.
                                if (isCached)
                                    activity.audioCacheService.setDownloaded(tuneId, true);
                                else
                                    activity.audioCacheService.setStatus(tuneId, CacheItem.CacheState.NONE);
                                updated = true;
                            }

                            {
                                // This inner block runs for every item with a record, after the
                                // disk checks above.
                                CacheItem.CacheState status = cacheItem.state;

                                // Start a queued download
                                if (connected && (status == CacheItem.CacheState.QUEUED))
                                {
                                    // Queued downloads start only while connected, and never for live
                                    // streams or items that are not cacheable.
                                    if (item.isCacheable())
                                    {
                                        // A queued live stream or uncacheable item stays queued;
                                        // nothing here removes it from the queue.
                                        if (!item.type.isLiveStream())
                                            activity.audioCacheService.download(item.uri);
                                    }
                                }

                                // Streaming/playing but we're not playing this track or this
                                // is not the active playlist.
                                else if (((status == CacheItem.CacheState.PLAYING) ||
                                        (status == CacheItem.CacheState.STREAMING)) &&
                                        (!inPlaylist || !isCurrentTrack))
                                {
                                    // Example: a row still marked PLAYING after the service moved
                                    // to another track or another playlist is set to STOPPED.
                                    activity.audioCacheService.setStatus(tuneId, CacheItem.CacheState.STOPPED);
                                    updated = true;
                                }
                            }
                        }

                        // This is the playing track.
                        if (inPlaylist && isCurrentTrack)
                        {
                            // Playing
                            if (activity.audioService.isPlaying())
                            {
                                // For the current track the live service state decides, streaming
                                // or local, and this runs even for tracks that have no cache
                                // record.
                                if (activity.audioService.isStreaming())
                                    activity.audioCacheService.setStatus(tuneId, CacheItem.CacheState.STREAMING);
                                else
                                    activity.audioCacheService.setStatus(tuneId, CacheItem.CacheState.PLAYING);
                                updated = true;
                            }

                            // Paused.
                            else if (activity.audioService.isPaused())
                            {
                                // A track that is neither playing nor paused keeps whatever status
                                // the checks above left.
                                activity.audioCacheService.setStatus(tuneId, CacheItem.CacheState.PAUSED);
                                updated = true;
                            }
                        }
                    }
                }

                // No audio service
                else
                {
                    // Without a playback service only the disk checks run; queued downloads are
                    // not started and no playing state is changed.
                    int count = activity.playlist.size();
                    for (int i = 0; (i < count) && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null)
                            continue;

                        String tuneId = item.uri;

                        if (activity.audioCacheService.hasItem(tuneId))
                        {
                            CacheItem cacheItem = activity.audioCacheService.getStatus(tuneId);

                            // A complete item whose file is gone is no longer cached.
                            if (cacheItem.downloaded)
                            {
                                // Same rule as above: no storage, or a missing file, clears complete.
                                boolean isCached = storageAvailable && activity.isCached(cacheItem.fileName);
                                // Same rule as the branch above: no storage or a missing file
                                // clears the complete flag.
                                if (!isCached)
                                {
                                    activity.audioCacheService.setDownloaded(tuneId, false);
                                    updated = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                            {
                                boolean isCached = storageAvailable && activity.isCached(cacheItem.fileName);
                                if (isCached)
                                    activity.audioCacheService.setDownloaded(tuneId, true);
                                else
                                    activity.audioCacheService.setStatus(tuneId, CacheItem.CacheState.NONE);
                                // Either outcome changes the record, so the row needs a redraw.
                                updated = true;
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null)
            {
                AudioCacheService service = activity.audioCacheService;
            }

            // Only true when at least one record was changed, which is what gates the redraw in
            // onPostExecute.
            return updated;
        }

        @Override
        protected final void onPostExecute(Boolean updated)
        {
            // A cancelled task must not touch the list, since onStop may already have released the
            // activity's views.
            if (!isCancelled() && updated && activity.recyclerView != null)
            {
                // Force the list to update
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Translates playback-service broadcasts into control updates, but only while the service
     * plays our playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // With no service, or the service on another playlist, every broadcast is ignored,
            // including errors and title changes.
            if (!isPlayingPlaylist())
                return;
            // Each state resets or refreshes the controls and then forces a full list redraw.
            if ("com.elravia.new_music_marwa_loud.broadcast.STATE_CHANGED".equals(action))
            {
                String stateName = intent.getStringExtra("com.elravia.new_music_marwa_loud.extra.STATE");
                intent.getIntExtra("com.elravia.new_music_marwa_loud.extra.PLAYER_TYPE", 0);
                // The STATE extra must hold the exact name of an AudioService.PlayState
                // constant for valueOf to accept it.
                AudioService.PlayState state = AudioService.PlayState.valueOf(stateName);
                switch (state)
                {
                    case Stopped:
                    {
                        // Stopped goes back to position zero and the play button, and stops the
                        // blinking so the label stays visible.
                        resetProgress();
                        updatePlayPause(false);
                        stopBlink();
                        // Example: a title showing a track name is blanked, while a title already
                        // showing the no_track string is kept.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitleText("");
                    }
                    break;

                    case Playing:
                    {
                        // updatePlayerState also posts progressRunnable when the service reports
                        // it is playing, which keeps the seek bar moving.
                        updatePlayerState();
                        updatePlayPause(true);
                        stopBlink();
                    }
                    break;

                    case Preparing:
                    {
                        // Preparing is shown like playing for the buttons, but the position is
                        // reset to 0:00 for the incoming track.
                        if (audioService != null)
                            setTrackTitleText(audioService.getNowPlayingText());
                        updatePlayPause(true);
                        stopBlink();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    break;

                    case Paused:
                    {
                        // Paused keeps the position and starts the blinker; any other state that
                        // calls stopBlink makes the label visible again.
                        updatePlayPause(false);
                        if (blinker != null)
                            blinker.start();
                    }
                    break;

                    default:
                        break;
                }

                // Force a full list redraw so each list item can be considered individually
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                // Rows show their own playing state, so every row is redrawn after a state change.
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("com.elravia.new_music_marwa_loud.broadcast.POSITION_CHANGED".equals(action))
            {
                // Move the position indicator to the new position.
                int position = intent.getIntExtra("com.elravia.new_music_marwa_loud.extra.SEEK_POSITION", 0);
                // The seek bar may be null after onStop or before updatePlayerState has looked it
                // up; then the position is dropped.
                if (seekBar != null)
                {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            }
            else if ("com.elravia.new_music_marwa_loud.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String text = intent.getStringExtra("com.elravia.new_music_marwa_loud.extra.NOW_PLAYING_TEXT");
                // An empty or missing text falls back to the no_track string.
                if ((text == null) || (text.length() == 0))
                    text = getString(R.string.no_track);

                // Keep the title empty while stopped, unless it already shows "No track"
                else if ((audioService != null) && (audioService.getPlayState() == AudioService.PlayState.Stopped)
                        && (statusText != null) && !statusText.equals(getString(R.string.no_track)))
                    text = "";

                // statusText is updated through this call, so later state handling sees the new
                // title.
                setTrackTitleText(text);
            }
            else if ("com.elravia.new_music_marwa_loud.broadcast.TRACK_CHANGED".equals(action))
            {
                // Nothing
            }
            else if ("com.elravia.new_music_marwa_loud.broadcast.ERROR".equals(action))
            {
                // A null message leaves the current title unchanged.
                String message = intent.getStringExtra("com.elravia.new_music_marwa_loud.extra.ERROR_MESSAGE");
                if (message != null)
                    setTrackTitleText(message);
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.elravia.new_music_marwa_loud.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                // Nothing
            }
            else if ("com.elravia.new_music_marwa_loud.SetRingtoneService.ERROR".equals(action))
            {
                // Nothing
            }
        }
    }

    /**
     * Handles the answers to the LOAD and EXPAND requests sent by loadPlaylist and expandPlaylist.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.elravia.new_music_marwa_loud.Audio587342.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Only pass the new playlist to the service if it plays our playlist or none.
                boolean inService = (audioService != null);
                // inService is computed before the playlist is replaced, so it compares the
                // service against the old playlist: true when the service has no playlist or holds
                // the same content.
                if ((audioService != null) && (audioService.getPlaylist() != null))
                    inService = audioService.getPlaylist().isSameAs(playlist);

                // Get the previous repeat/shuffle modes, before replacing the playlist with a new one.
                Playlist.RepeatMode repeatMode = repeatMode();
                Playlist.ShuffleMode shuffleMode = shuffleMode();

                // Set our playlist. If it matches the service, apply it to the service.
                Playlist manager_playlist = Audio587342_PlaylistManager.getCurrentPlaylist();
                // A null current playlist means the manager has nothing to offer, and everything
                // below is skipped.
                if (manager_playlist != null)
                {
                    playlist = manager_playlist;

                    // Apply the previous repeat/shuffle modes to this playlist.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // This may copy the service's current track index into the new playlist and
                    // hands it to the service when their content matches.
                    services_applyPlaylist(playlist);

                    // Rebuild the UI element from this playlist.
                    refreshList();
                    updateIcons();
                    // Only a loaded playlist is saved here; an expanded one is saved by the
                    // manager because expandPlaylist asks for SAVE_AFTER_EXPANDING.
                    savePlaylist();

                    // Passing the playlist again here, with startIndex reset, covers a service
                    // that had no playlist before.
                    if (inService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    // Refreshes the controls for the new playlist, which may now be the one the
                    // service plays.
                    updatePlayerState();

                    // If the player is paused on our playlist, blink the time indicator
                    if (audioService != null)
                    {
                        if (isPlayingPlaylist() && audioService.getPlayState() == AudioService.PlayState.Paused)
                        {
                            if (blinker != null)
                                blinker.start();
                        }
                    }
                }
            }
            else if ("com.elravia.new_music_marwa_loud.Audio587342.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // Expand the list
                expandPlaylist();
            }
            else if ("com.elravia.new_music_marwa_loud.Audio587342.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Only pass the new playlist to the service if it plays our playlist or none.
                boolean inService = (audioService != null);
                // Same handling as PLAYLIST_LOADED, except the playlist is not saved here and the
                // refresh spinner is stopped afterwards.
                if ((audioService != null) && (audioService.getPlaylist() != null))
                    inService = audioService.getPlaylist().isSameAs(playlist);

                // Get the previous repeat/shuffle modes, before replacing the playlist with a new one.
                Playlist.RepeatMode repeatMode = repeatMode();
                Playlist.ShuffleMode shuffleMode = shuffleMode();

                // Set our playlist. If it matches the service, apply it to the service.
                Playlist manager_playlist = Audio587342_PlaylistManager.getCurrentPlaylist();
                if (manager_playlist != null)
                {
                    playlist = manager_playlist;

                    // Apply the previous repeat/shuffle modes to this playlist.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    services_applyPlaylist(playlist);

                    // Rebuild the UI element from this playlist.
                    refreshList();
                    updateIcons();

                    if (inService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // Runs even when the manager had no playlist, so a failed expansion does not leave
                // the spinner turning.
                hideRefreshProgress();
            }
            else if ("com.elravia.new_music_marwa_loud.Audio587342.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
                // Nothing
            }
            else if ("com.elravia.new_music_marwa_loud.Audio587342.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // This local statusText is the manager's status name; it does not touch the title
                // field of the same name.
                String statusText = intent.getStringExtra("com.elravia.new_music_marwa_loud.PlaylistManager.extra.STATUS");
                if (statusText != null)
                {
                    // valueOf throws IllegalArgumentException if the extra holds a name that is
                    // not a PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch (status)
                    {
                        case ERROR_LOADING:
                            // Nothing. A BROADCAST_PLAYLIST_NOT_LOADED action is handled instead
                            break;

                        case ERROR_SAVING:
                            // Nothing
                            break;

                        // Only an expansion error stops the refresh spinner here; load errors
                        // arrive as PLAYLIST_NOT_LOADED instead.
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    // Player dialogs modes
    ///////////////////////////////////////////////////////////////////////////////////////////////

    private static final int TRANSIENT_DIALOG_GETTING_METADATA = 3;
    /**
     * Ids for showDialog and removeDialog: onCreateDialog builds each dialog, and onPrepareDialog
     * fills the info dialog or starts the fetch for the progress dialog.
     */
    private static final int TRANSIENT_DIALOG_TRACK_INFO = 2;

    ///////////////////////////////////////////////////////////////////////////////////////////////
    // Player UI updates
    ///////////////////////////////////////////////////////////////////////////////////////////////

    private static String analyticsEventName()
    {
        // Gives "audio_event": "Audio" lowercased to "audio" plus "_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * The SAVE intent carries only the target file name; the playlist is placed in the manager's
     * current-playlist slot just before the service is started.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.elravia.new_music_marwa_loud.Audio587342.PlaylistManager.action.SAVE", null,
                this, Audio587342_PlaylistManager.class);
        intent.putExtra("com.elravia.new_music_marwa_loud.PlaylistManager.extra.FILENAME", "Audio587342_playlist.json");
        Audio587342_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Asks the playlist manager to build the playlist from the four resource arrays. Only a named
     * shell with the current modes and owner class goes into the manager's slot; the result
     * returns as PLAYLIST_EXPANDED or an ERROR broadcast.
     */
    private void expandPlaylist()
    {
        // Expand the list in the playlist manager service
        Intent intent = new Intent("com.elravia.new_music_marwa_loud.Audio587342.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio587342_PlaylistManager.class);
        // The builder here does not read the arrays; their resource ids travel in the intent
        // extras below.
        Playlist.PlaylistBuilder expander = new Playlist.PlaylistBuilder(this);
        expander.name = "Audio587342/playlist_1026149_879380_587342";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = shuffleMode();
        expander.repeatMode = repeatMode();
        expander.ownerClassName = getClass().getName();
        Audio587342_PlaylistManager.setCurrentPlaylist(expander.build());
        // These ids must name arrays of equal length in the same track order, as used by onCreate
        // for the direct build.
        intent.putExtra("com.elravia.new_music_marwa_loud.PlaylistManager.extra.FILES_RES_ID", R.array.Audio587342_track_files);
        intent.putExtra("com.elravia.new_music_marwa_loud.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio587342_track_titles);
        intent.putExtra("com.elravia.new_music_marwa_loud.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio587342_track_descriptions);
        intent.putExtra("com.elravia.new_music_marwa_loud.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio587342_track_types);
        intent.putExtra("com.elravia.new_music_marwa_loud.PlaylistManager.extra.FILENAME", "Audio587342_playlist.json");
        // Asks the manager to save after expanding, which is why the PLAYLIST_EXPANDED handler
        // does not call savePlaylist.
        intent.putExtra("com.elravia.new_music_marwa_loud.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // Starts the spinner now, or marks it to start once onCreateOptionsMenu has found the
        // refresh item.
        showRefreshProgress();
    }

    /**
     * Puts the current playlist into the list, restores the saved scroll position, and, when a
     * service is bound, may start a requested auto-play track.
     */
    private void refreshList()
    {
        // Draws the current playlist in the list.
        if (recyclerView == null)
            return;
        // The first call creates the adapter with this activity as click and context listener;
        // later calls only swap the playlist in.
        if (recyclerView.getAdapter() == null)
        {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio587342);
            recyclerView.setAdapter(adapter);
        }
        else
        {
            PlaylistAdapter adapter = ((PlaylistAdapter)recyclerView.getAdapter());
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }
        // Restores the row saved by savePosition under "listIndex"; with nothing saved the list
        // starts at row 0.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null)
        {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }

        // If the playlist needs to auto play, start playing the selected track, unless the
        // service is already playing this playlist.
        if (playlist != null && audioService != null)
        {
            // Auto-play fires only when the service is stopped, or paused on another playlist.
            // Example: paused on this playlist means no restart, so the paused position is kept.
            if (autoPlayTrack >= 0)
            {
                boolean isPlayingPlaylist = playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !isPlayingPlaylist))
                {
                    playTrack(autoPlayTrack);
                }
                // Cleared even when nothing was played, so the request is used up on the first
                // try.
                autoPlayTrack = -1;
            }

            else if (pendingAutoPlay)
            {
                boolean isPlayingPlaylist = playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !isPlayingPlaylist))
                {
                    playTrack(0);
                }
            }
            else
                return;
            // Reached only after one of the two auto-play branches, so the flag is consumed either
            // way.
            pendingAutoPlay = false;
        }
    }

    /**
     * The control views are looked up on first use and cached; onStop drops trackTitleView and
     * seekBar so they are found again afterwards.
     */
    private void setCurrentTimeText(String text)
    {
        // Note the time label with the track position
        if (timeCurrentView == null)
            timeCurrentView = (TextView)findViewById(R.id.time_current);
        if (timeCurrentView != null)
            timeCurrentView.setText(text);
    }

    /**
     * Used for the Stopped state, where position and label both go back to zero.
     */
    private void resetProgress()
    {
        // We're stopped, so the seekbar and position goes to the zero position.
        if (seekBar == null)
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null)
            seekBar.setProgress(0);

        // Note the time label with the track position
        setCurrentTimeText("0:00");
    }

    private void setTotalTimeText(String text)
    {
        // Note the time label with the track duration
        if (timeTotalView == null)
            timeTotalView = (TextView)findViewById(R.id.time_total);
        if (timeTotalView != null)
            timeTotalView.setText(text);
    }

    /**
     * Maps a RingtoneManager type to its label for messages. Any other value throws
     * IllegalArgumentException; callers only pass the three constants handled here.
     */
    private String soundTypeName(int ringtoneType)
    {
        int resId;
        switch (ringtoneType)
        {
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(resId);
    }

    /**
     * statusText is stored first, so the text survives in the saved state even when the view can't
     * be found.
     */
    private void setTrackTitleText(String text)
    {
        statusText = text;
        if (trackTitleView == null)
            trackTitleView = (TextView)findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(text);
    }

    private void startBlink()
    {
        if (blinker != null)
            blinker.start();
    }

    /**
     * Makes the label visible after stopping, so it is not left hidden halfway through a blink.
     * Without the label view the blinker is not stopped here.
     */
    private void stopBlink()
    {
        if (blinker != null && timeCurrentView != null)
        {
            blinker.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Both modes are read from preferences, so the icons match what setShuffleMode and
     * setRepeatMode last stored.
     */
    private void updateIcons()
    {
        setShuffleIcon(shuffleMode());
        setRepeatIcon(repeatMode());
    }

    /**
     * The pause button shows only when playing and on our playlist. Example: the service playing
     * another playlist passes true, yet the play button is shown.
     */
    private void updatePlayPause(boolean playing)
    {
        boolean showPause = playing && isPlayingPlaylist();

        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
        {
            if (showPause)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
        {
            if (showPause)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Rebuilds every player control from the service. Without a service or on another playlist it
     * shows the idle state; otherwise it sets duration, position, title, a seek listener and the
     * play/pause buttons.
     */
    private void updatePlayerState()
    {
        // Looked up on every call, replacing any seek bar cached earlier.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            // The idle state clears the seek bar, zeros both time labels, shows no_track and
            // redraws the list.
            if ((audioService == null) || !isPlayingPlaylist())
            {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPause(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitleText(getString(R.string.no_track));
                stopBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else
            {
                seekBar.setEnabled(true);
                // Duration and position are only read once the service is prepared; before that
                // the seek bar sits at zero.
                if (audioService.isPrepared())
                {
                    seekBar.setMax(audioService.getDuration());
                    // Only an empty or no_track title is replaced, so an error or text set by a
                    // broadcast is kept.
                    if ((trackTitleView == null) || (statusText == null) ||
                            statusText.equals(getString(R.string.no_track)))
                    {
                        setTrackTitleText(audioService.getNowPlayingText());
                    }
                    int seekPosition = audioService.getCurrentPosition();
                    // -1 from the service means no position is available, shown as 0:00.
                    if (seekPosition != -1)
                    {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    int totalTime = audioService.getDuration();
                    if (totalTime != -1)
                        setTotalTimeText(TimeFormatter.format(totalTime));
                    else
                        setTotalTimeText("0:00");
                    // progressRunnable reposts itself every 1000 ms while the service keeps
                    // playing.
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressRunnable, 1000);
                }
                else
                    seekBar.setProgress(0);
                // A new listener is set on every call, replacing the previous one.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch)
                    {
                        // Only user drags seek; the setProgress calls made by broadcasts and
                        // progressRunnable report fromTouch false and do not seek.
                        if (fromTouch && (audioService != null))
                        {
                            // Dragging while the service plays another playlist moves only the
                            // label, not playback.
                            if (isPlayingPlaylist())
                                audioService.seekTo(progress);
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar)
                    {
                    }
                });

                updatePlayPause(audioService.isPlaying());
            }
        }
    }

    /**
     * From API 23 changing system sounds needs the write-settings grant checked by canWrite;
     * earlier versions always allow it.
     */
    private boolean canWriteSettings()
    {
        if (Build.VERSION.SDK_INT >= 23)
        {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Defaults to true when no TelephonyManager is available; a phone type of PHONE_TYPE_NONE
     * gives false.
     */
    private boolean isPhone()
    {
        boolean isPhone = true;
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null)
            isPhone = (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        return isPhone;
    }

    /**
     * Builds the share text for a track. Example: title T, album A, artist B gives "T (A, B)";
     * with only artist B and year field Y it gives "T (B, Y)"; a remote item then gets a space and
     * its URI appended.
     */
    private String nowPlayingText(AudioItem item)
    {
        String message = "";
        // Without a title the URI alone is used; with neither, message stays empty but is still
        // placed into listening_to.
        if ((item != null) && (item.title != null) && (item.title.length() > 0))
        {
            message = item.title;
            String album = item.album;
            String artist = item.artist;
            // The third detail shown in brackets is the item's year field, held in a local of this
            // name.
            String shoutcast = item.year;

            boolean haveAlbum = (album != null) && (album.length() > 0);
            boolean haveArtist = (artist != null) && (artist.length() > 0);
            boolean haveShoutcast = (shoutcast != null) && (shoutcast.length() > 0);

            if (haveAlbum || haveArtist || haveShoutcast)
            {
                message += " (";
                if (haveAlbum)
                {
                    message += album;
                    if (haveArtist)
                        message += ", " + artist;
                    if (haveShoutcast)
                        message += ", " + shoutcast;
                }
                else if (haveArtist)
                {
                    message += artist;
                    if (haveShoutcast)
                        message += ", " + shoutcast;
                }
                else if (haveShoutcast)
                    message += shoutcast;
                message += ")";
            }

            // A remote item adds its URI after the bracketed details.
            if (item.isRemote())
            {
                if (message.length() > 0)
                    message += " ";
                message += item.uri;
            }
        }
        else if ((item != null) && (item.uri != null) && (item.uri.length() > 0))
            message = item.uri;
        return getString(R.string.listening_to, message);
    }

    /**
     * Tries to run a ringtone, notification or alarm action: with storage permission already
     * granted it acts at once; otherwise it asks, showing an explanation first when the platform
     * wants one, and onRequestPermissionsResult finishes the job.
     */
    private void requestStoragePermission(int requestCode, int trackIndex)
    {
        // Stored first so the dialog's OK button and onRequestPermissionsResult can still find the
        // action and track.
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        // If we don't have permission, we'll ask for it.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                // The explanation dialog's OK asks for the permission with pendingRequestCode; any
                // other answer or a cancel clears the pending values.
                showConfirm(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                switch (which)
                                {
                                    // Yes, please set permissions
                                    case DialogInterface.BUTTON_POSITIVE:
                                    {
                                        // The result arrives in onRequestPermissionsResult under
                                        // pendingRequestCode, which equals the FILE_MENU id of the
                                        // action.
                                        ActivityCompat.requestPermissions(Audio587342.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                    }
                                    break;

                                    // No, thanks
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    {
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                    }
                                    break;

                                    // showConfirm adds no neutral button, so this branch only
                                    // covers unexpected values and acts like a refusal.
                                    case DialogInterface.BUTTON_NEUTRAL:
                                    default:
                                    {
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                    }
                                    break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialogInterface)
                            {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            }

            // Otherwise request the permission directly.
            else
                ActivityCompat.requestPermissions(this,
                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        requestCode);
        }

        // If we already have permission, then go ahead and set the sound.
        else
        {
            // Request codes equal the FILE_MENU group ids, so each maps straight to its
            // RingtoneManager type; any other code does nothing.
            switch (requestCode)
            {
                case FILE_MENU_RINGTONE:
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case FILE_MENU_NOTIFICATION:
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case FILE_MENU_ALARM:
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            // Cleared after acting, so a later permission result can't repeat the action.
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Explains the need for the write-settings grant, then opens the system screen for it. The
     * return is handled in onActivityResult under request code 50, which then continues with
     * requestStoragePermission.
     */
    private void requestWriteSettings(int requestCode, int trackIndex)
    {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        showConfirm(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            // Yes, please set permissions
                            case DialogInterface.BUTTON_POSITIVE:
                            {
                                // Open the system screen that grants the write settings permission
                                Intent intent = new Intent(
                                        Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The settings screen is pointed at this app by a package URI
                                // built from the package name literal.
                                intent.setData(Uri.parse("package:" + "com.elravia.new_music_marwa_loud"));
                                // 50 must match the case checked in onActivityResult.
                                startActivityForResult(intent, 50);
                            }
                            break;

                            // No, thanks
                            case DialogInterface.BUTTON_NEGATIVE:
                            {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                            break;

                            case DialogInterface.BUTTON_NEUTRAL:
                            default:
                            {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                            break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialogInterface)
                    {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Hands a playlist to the service after syncing it with what the service is doing. When the
     * service holds the same content in a different state, the service's current track position
     * and play state are copied into the playlist first.
     */
    private void services_applyPlaylist(Playlist activityPlaylist)
    {
        if ((audioService != null) && (activityPlaylist != null))
        {
            Playlist servicePlaylist = audioService.getPlaylist();

            // A service without a playlist simply receives ours below, with no index to copy.
            if (servicePlaylist != null)
            {
                Playlist.ensureInitialized();

                // This compares against the playlist field, and both callers pass that same field.
                if (!servicePlaylist.isEqualTo(playlist))
                {
                    // Only apply a playlist that describes the same content.
                    if (!servicePlaylist.isSameAs(activityPlaylist))
                        return;

                    // Find the track the service is playing in the app playlist.
                    int servicePlayPos = servicePlaylist.getCurrentIndex();
                    // The service's own index is trusted only if it points at the item actually
                    // playing. Example: index 3 while the playing item now sits at 5 in the new
                    // list finds 5 through indexOf.
                    if ((servicePlayPos == -1) || !AudioItem.areSame(
                            servicePlaylist.getItem(servicePlayPos), audioService.getCurrentItem()))
                    {
                        AudioItem servicePlayingItem = audioService.getCurrentItem();
                        if (servicePlayingItem != null)
                        {
                            // The URI lookup is the second try, after looking the item up as an
                            // object.
                            servicePlayPos = activityPlaylist.indexOf(servicePlayingItem);

                            // If we can't find the item itself, look it up by its URI.
                            if (servicePlayPos == -1)
                                servicePlayPos = activityPlaylist.indexOfUri(servicePlayingItem.uri);
                        }
                        else
                            servicePlayPos = -1;
                    }

                    // An index of -1 or out of range leaves the playlist's current index
                    // untouched.
                    if (activityPlaylist.isValidIndex(servicePlayPos))
                        activityPlaylist.setCurrentIndex(servicePlayPos);
                }
                // Copies the service's play state so savePosition stores what the service is
                // doing.
                activityPlaylist.playState = audioService.getPlayState();
            }

            // Set the service's playlist.
            audioService.setPlaylist(activityPlaylist);

            // Set right after each handover, per the rule noted in onServiceConnected.
            audioService.startIndex = 0;
        }
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    // Toasts
    ///////////////////////////////////////////////////////////////////////////////////////////////

    private void showToast(String message)
    {
        // Null or empty messages are ignored. One Toast is reused, so a new message replaces the
        // text of the one already showing.
        if ((message != null) && (message.length() > 0))
        {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    // Color
    ///////////////////////////////////////////////////////////////////////////////////////////////
    /**
     * Color the labels and icons of the music controls.
     *
     * @param color the color to use, or -1 for the toolbar theme's text color
     */
    private void applyColor(int color)
    {
        // If no color is specified, use the toolbar text from the theme
        if (color == -1)
        {
            // With -1 the text color comes from the toolbar theme; if that theme attribute
            // resolves to 0, defaultColor keeps its previous value.
            int toolbarThemeRid = ThemeUtils.resolveResourceId(Audio587342.this, R.attr.toolbar_theme);
            if (toolbarThemeRid != 0)
            {
                color = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(Audio587342.this, toolbarThemeRid));
                defaultColor = color;
            }
        }
        else
            defaultColor = color;

        activeColor = defaultColor;
        // activeColor starts equal to defaultColor and is only replaced when the toolbar theme can
        // be resolved.
        int toolbarThemeRid = ThemeUtils.resolveResourceId(Audio587342.this, R.attr.toolbar_theme);
        if (toolbarThemeRid != 0)
        {
            // getSecondaryTextColor receives defaultColor as its second argument.
            activeColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(Audio587342.this, toolbarThemeRid), defaultColor);
        }

        // Play button
        ImageView playBtn = (ImageView)findViewById(R.id.play);
        // Buttons and time labels take defaultColor; the shuffle and repeat indicators below take
        // activeColor until updateIcons retints them by mode.
        if (playBtn != null)
            playBtn.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);

        // Pause button
        ImageView pauseBtn = (ImageView)findViewById(R.id.pause);
        if (pauseBtn != null)
            pauseBtn.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);

        TextView trackTitle = (TextView)findViewById(R.id.track_title);
        if (trackTitle != null)
            trackTitle.setTextColor(defaultColor);

        TextView currentTime = (TextView)findViewById(R.id.time_current);
        if (currentTime != null)
            currentTime.setTextColor(defaultColor);

        ImageView prevBtn = (ImageView)findViewById(R.id.prev);
        if (prevBtn != null)
            prevBtn.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
        ImageView nextBtn = (ImageView)findViewById(R.id.next);
        if (nextBtn != null)
            nextBtn.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);

        ImageView shuffleImg = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleImg != null)
            shuffleImg.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        ImageView repeatImg = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatImg != null)
            repeatImg.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        TextView totalTime = (TextView)findViewById(R.id.time_total);
        if (totalTime != null)
            totalTime.setTextColor(defaultColor);
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    // Track info dialog
    ///////////////////////////////////////////////////////////////////////////////////////////////

    void showTrackInfo(final AudioItem item, final DownloadResult downloadResult)
    {
        // Cleared at once, so a cancel or destroy arriving after the result no longer cancels a
        // finished task.
        metadataTask = null;
        pendingItem = null;
        if (handler != null)
        {
            // The UI work is posted to the handler so this method can be called from a fetch
            // callback.
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    // The progress dialog is removed rather than dismissed, so onCreateDialog
                    // builds a new one for the next fetch.
                    removeDialog(TRANSIENT_DIALOG_GETTING_METADATA);
                    setTrackInfoFields(item, downloadResult);
                    // A new info dialog always opens scrolled to the top.
                    infoScrollY = 0;
                    showingTrackInfo = true;

                    // showDialog runs onPrepareDialog, which copies the fields just set into the
                    // dialog's views.
                    showDialog(TRANSIENT_DIALOG_TRACK_INFO);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Fills the info fields from the item and an optional stream result. Without a result only the
     * title and description are set; with one, the title gains the song title and infoShoutcast
     * gets the status block.
     */
    private void setTrackInfoFields(AudioItem item, DownloadResult downloadResult)
    {
        // Set each field
        if ((downloadResult == null) || (downloadResult == DownloadResult.empty()))
        {
            // Album, artist and year are always blank on both paths; only the description comes
            // from the item.
            infoTitle = item.title;

            // Status
            infoAlbum = "";
            infoArtist = "";
            infoShoutcast = "";
            infoYear = "";
        }
        else
        {
            // Lines are joined with the platform line separator.
            String eol = System.getProperty("line.separator");

            // Title
            if (downloadResult.getSongTitle().length() > 0)
                infoTitle = item.title + eol + eol + downloadResult.getSongTitle();
            else
                infoTitle = item.title;

            // Status
            int status_id = downloadResult.status != 0 ? R.string.metadata_status_online :
                    R.string.metadata_status_offline;
            // Example: a non-zero status shows metadata_status_online, then current and unique
            // listeners, peak, maximum and bitrate, each on its own line.
            infoShoutcast = getString(status_id) + eol +
                            getString(R.string.metadata_current_listeners,
                                    downloadResult.currentListeners, downloadResult.uniqueListeners) + eol +
                            getString(R.string.metadata_peak_listeners,
                                    downloadResult.peakListeners) + eol +
                            getString(R.string.metadata_max_listeners,
                                    downloadResult.maxListeners) + eol +
                            getString(R.string.metadata_bitrate,
                                    downloadResult.bitrate);

            // Clear all other fields
            infoArtist = "";
            infoAlbum = "";
            infoYear = "";
        }

        // Description
        infoDescription = item.description;
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    // Shuffle and repeat icons
    ///////////////////////////////////////////////////////////////////////////////////////////////

    private void setShuffleIcon(Playlist.ShuffleMode shuffleMode)
    {
        // SEQUENTIAL and unknown modes show the shuffle drawable tinted activeColor as inactive;
        // SHUFFLE only retints the current drawable with defaultColor.
        ImageButton shuffleImageButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleImageButton != null)
        {
            switch (shuffleMode)
            {
                case SEQUENTIAL:        // Show a "shuffle" that's inactive
                    shuffleImageButton.setImageDrawable(getResources().getDrawable(R.drawable
                            .ic_shuffle_black_24dp));
                    shuffleImageButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:         // Make the "shuffle" active
                    shuffleImageButton.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    shuffleImageButton.setImageDrawable(getResources().getDrawable(R.drawable
                            .ic_shuffle_black_24dp));
                    shuffleImageButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void setRepeatIcon(Playlist.RepeatMode repeatMode)
    {
        // ONE_TRACK uses the repeat-one drawable; OFF and ALL_TRACKS share the plain repeat
        // drawable and differ by tint, activeColor for off and defaultColor for all.
        ImageView repeatImage = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatImage != null)
        {
            switch (repeatMode)
            {
                case OFF:       // Appear as the inactive ALL tracks
                    repeatImage.setImageDrawable(getResources().getDrawable(R.drawable
                            .ic_repeat_black_24dp));
                    repeatImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:     // Appear as the active ONE track
                    repeatImage.setImageDrawable(getResources().getDrawable(R.drawable
                            .ic_repeat_one_black_24dp));
                    repeatImage.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:    // Appear as the active ALL track
                    repeatImage.setImageDrawable(getResources().getDrawable(R.drawable
                            .ic_repeat_black_24dp));
                    repeatImage.setColorFilter(ThemeUtils.resolveColor(this,
                            R.attr.colorPrimary));
                    repeatImage.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    repeatImage.setImageDrawable(getResources().getDrawable(R.drawable
                            .ic_repeat_black_24dp));
                    repeatImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    // Toolbar action items
    ///////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        MenuInflater inflater = getMenuInflater();
        // The share and refresh items from the menu resource are kept or removed below depending
        // on showShare and refreshNeeded.
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Add an option to share track info
        if (showShare)
        {
            // Both checks test the same item, so the second block always runs when the first does.
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // Add an option to refresh the playlist
        if (refreshNeeded)
        {
            // Kept so the spinner can be driven later; a spinner requested before the menu existed
            // is started now.
            refreshItem = menu.findItem(R.id.refresh);

            // Show an indeterminate progress indicator if we're reloading
            if (refreshSpinning)
                showRefreshProgress();
        }
        else
        {
            // Without the refresh item, showRefreshProgress can only remember a request in
            // refreshSpinning.
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Set the shuffle mode item to the current shuffle mode
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null)
        {
            SubMenu shuffleMenu = item.getSubMenu();
            if (shuffleMenu != null)
            {
                Playlist.ShuffleMode mode = shuffleMode();
                item = shuffleMenu.findItem((mode == Playlist.ShuffleMode.SEQUENTIAL) ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item != null)
                    item.setChecked(true);
            }
        }

        // Set the repeat mode item to the current repeat mode
        item = menu.findItem(R.id.repeat_mode);
        if (item != null)
        {
            SubMenu repeatMenu = item.getSubMenu();
            if (repeatMenu != null)
            {
                Playlist.RepeatMode mode = repeatMode();
                int itemId = R.id.repeat_mode_off;
                // Unknown repeat values fall to the OFF entry.
                switch (mode)
                {
                    case OFF:
                    default:
                        itemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                }
                item = repeatMenu.findItem(itemId);
                if (item != null)
                    item.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * With the menu item present the spinner starts now and the request flag is cleared; otherwise
     * the flag is set so onCreateOptionsMenu starts it later.
     */
    private void showRefreshProgress()
    {
        if (refreshItem != null)
        {
            MenuItemCompat.expandActionView(refreshItem);
            refreshSpinning = false;
        }
        else
            refreshSpinning = true;
    }

    /**
     * The flag is cleared even without a menu item, cancelling a spinner that was only requested.
     */
    private void hideRefreshProgress()
    {
        if (refreshItem != null)
        {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        refreshSpinning = false;
    }

    /**
     * Reads the mode saved by setShuffleMode, defaulting to SEQUENTIAL when nothing is saved.
     * valueOf throws on an unknown saved name and never returns null, so the fallbacks below only
     * apply when prefs() returns null.
     */
    private Playlist.ShuffleMode shuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = prefs();
        if (prefs != null)
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name()));
        if (shuffleMode == null)
        {
            if (playlist != null)
                shuffleMode = playlist.shuffleMode;
            else if (audioService != null)
                shuffleMode = audioService.getShuffleMode();
            else
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * Turn shuffle on and off
     *
     * @param msg An optional message to display, or null to not display a message
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String msg)
    {
        // Shuffle our own playlist
        final Playlist p = playlist;
        // Our playlist gets the new mode and is reshuffled each time SHUFFLE is chosen, even if it
        // was already shuffled.
        if (p != null)
        {
            p.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
                p.shuffle();
        }

        // Update the service's playlist, unless it was already shuffled above.
        Playlist sp = (audioService != null) ? audioService.getPlaylist() : null;
        // The service's playlist may be a different object, or the same one after
        // onServiceConnected adopted it.
        if (sp != null)
        {
            sp.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                // When the service holds the very object shuffled above, its order matches ours
                // and it is not shuffled a second time.
                boolean shouldShuffle =
                        (playlist == null) ||
                                (!sp.hasSameOrder(playlist));
                if (shouldShuffle)
                {
                    sp.shuffle();
                }
            }
        }

        // Set the icons appropriately
        setShuffleIcon(shuffleMode);

        // Save the mode, so we can restore it next time the same activity starts
        SharedPreferences prefs = prefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                // commit writes synchronously, so the next shuffleMode() call already reads the
                // new value.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        // Message about shuffle mode and other playlist settings.
        if ((msg != null) && (msg.length() > 0))
            showToast(msg);
    }

    /**
     * Same lookup as shuffleMode(), defaulting to OFF under the key "REPEAT_MODE".
     */
    private Playlist.RepeatMode repeatMode()
    {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = prefs();
        if (prefs != null)
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name()));
        if (repeatMode == null)
        {
            if (playlist != null)
                repeatMode = playlist.repeatMode;
            else if (audioService != null)
                repeatMode = audioService.getRepeatMode();
            else
                repeatMode = Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }

    /**
     * The service gets the mode through its setter, while our playlist's field is set directly;
     * the mode is then saved under "REPEAT_MODE".
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String msg)
    {
        // Update the audio service with our own settings.
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);

        // Set the playlist with our own settings
        if (playlist != null)
            playlist.repeatMode = repeatMode;

        // Set the icons appropriately
        setRepeatIcon(repeatMode);

        // Save the mode, so we can restore it next time the same activity starts
        SharedPreferences prefs = prefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        // Message about repeat mode and other playlist settings.
        if ((msg != null) && (msg.length() > 0))
            showToast(msg);
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    // Transient dialogs
    ///////////////////////////////////////////////////////////////////////////////////////////////

    private void showConfirm(String message,
                             DialogInterface.OnClickListener clickListener,
                             DialogInterface.OnCancelListener cancelListener)
    {
        // The same click listener serves both buttons and tells them apart by the which value;
        // back or touching outside goes to cancelListener instead.
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create();
        dialog.show();
    }

    /**
     * Checks, in order, mounted external storage, a playlist, a valid track, not a live stream,
     * and telephony for ringtones; each failure shows a long toast and stops. On success
     * SetRingtoneService receives the item, the playlist folder and the sound type.
     */
    private void setTrackAsSound(int track_index, int ringtoneType)
    {
        // If the external storage isn't mounted, we can't save the file.
        String state = Environment.getExternalStorageState();
        // Anything other than MEDIA_MOUNTED, including read-only storage, counts as unavailable.
        if (!Environment.MEDIA_MOUNTED.equals(state))
        {
            String message = getString(R.string.unable_to_set_no_external_storage,
                    soundTypeName(ringtoneType));
            Toast.makeText(Audio587342.this, message, Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null)
        {
            // An invalid index yields null and the could-not-get-item toast.
            AudioItem item = playlist.isValidIndex(track_index) ? playlist.getItem(track_index) : null;
            if (item != null)
            {
                // A live stream can't be stored as a sound.
                if (item.type.isLiveStream())
                {
                    String message = getString(R.string.unable_to_set_live_stream,
                            soundTypeName(ringtoneType));
                    Toast.makeText(Audio587342.this, message, Toast.LENGTH_LONG).show();
                    return;
                }

                // Devices without telephony can't set a ringtone.
                if ((ringtoneType == RingtoneManager.TYPE_RINGTONE) && !isPhone())
                {
                    // Only the ringtone type needs telephony; notification and alarm sounds are
                    // allowed on any device.
                    Toast.makeText(Audio587342.this,
                            R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }

                // Issue the intent to set the ringtone
                Intent intent = new Intent(Audio587342.this, SetRingtoneService.class);
                // The item itself goes into the intent as an extra, together with the folder that
                // its URI is relative to.
                intent.putExtra("com.elravia.new_music_marwa_loud.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("com.elravia.new_music_marwa_loud.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.elravia.new_music_marwa_loud.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                startService(intent);
            }
            else
            {
                String message = getString(R.string.error_could_not_get_selected_item);
                Toast.makeText(Audio587342.this, message, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            String message = getString(R.string.error_no_playlist);
            Toast.makeText(Audio587342.this, message, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected boolean isParentReachable()
    {
        // Delegates to the shared helper with this activity and a fixed style name.
        return activityHelper.isParentReachable(this, "material");
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio587342_activity_title);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // The parent activity class names come from a resource array.
        return getResources()
                .getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor)
    {
        // -1 means no swatch color, so the controls keep their background, while applyColor still
        // runs with the text color.
        if (swatchColor != -1)
        {
            toolbarColor = swatchColor;
            LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
            if (controls != null)
                controls.setBackgroundColor(toolbarColor);
        }
        applyColor(textColor);
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    // Track context menu actions
    ///////////////////////////////////////////////////////////////////////////////////////////////

    // Context menu group ids; the item id is the track index.
    private static final int FILE_MENU_RINGTONE = 1;
    private static final int FILE_MENU_NOTIFICATION = 2;
    private static final int FILE_MENU_ALARM = 3;
    private static final int FILE_MENU_SHARE = 4;
    private static final int CONTEXT_MENU_TRACK_INFO = 6;
    /**
     * Groups 11 to 19 select cache and playback actions in onContextItemSelected; the item id in
     * each case is the track index.
     */
    private static final int CONTEXT_MENU_CACHE_AND_PLAY = 11;
    private static final int CONTEXT_MENU_DOWNLOAD = 12;
    private static final int CONTEXT_MENU_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXT_MENU_PLAY_CACHED_ITEM = 14;
    private static final int CONTEXT_MENU_PLAY_UNCACHED_ITEM = 15;
    private static final int CONTEXT_MENU_PAUSE = 16;
    private static final int CONTEXT_MENU_STOP = 17;
    private static final int CONTEXT_MENU_REWIND = 18;
    private static final int CONTEXT_MENU_DELETE_CACHE_FILE = 19;

    @Override
    public void onTrackClick(int index)
    {
        // A negative index means no row and is ignored.
        if (index < 0)
            return;

        // Play the current track
        playTrack(index);

        analyticsEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int index)
    {
        // If we don't have a good index, don't bother setting any items.
        if ((playlist == null) || !playlist.isValidIndex(index))
            return;

        // An item that can't be fetched still gets a menu, with a generic header and no track info
        // entry.
        AudioItem item = playlist.getItem(index);
        if (item != null)
        {
            menu.setHeaderTitle(item.title);

            // Group id picks the action and item id carries the track index, which is how
            // onContextItemSelected recovers both.
            menu.add(CONTEXT_MENU_TRACK_INFO, index, Menu.NONE,
                    R.string.audio_context_menu_track_info);
        }
        else
            menu.setHeaderTitle(R.string.audio_context_menu_title);

        // Set ringtone
        if (allowRingtone && isPhone())
            menu.add(FILE_MENU_RINGTONE, index, Menu.NONE, R.string.audio_context_menu_ringtone);

        // Set notification sound
        if (allowNotification)
            menu.add(FILE_MENU_NOTIFICATION, index, Menu.NONE, R.string.audio_context_menu_notification_sound);

        // Set alarm
        if (allowAlarm)
            menu.add(FILE_MENU_ALARM, index, Menu.NONE, R.string.audio_context_menu_alarm_sound);

        // Share item
        if (allowShare)
            menu.add(FILE_MENU_SHARE, index, Menu.NONE, R.string.audio_context_menu_share);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // The item id carries the track index; -1 means an item this class did not add, passed to
        // the superclass.
        int index = item.getItemId();
        if (index == -1)
            return super.onContextItemSelected(item);

        // Shared by the cases below; a non-null intent at the share step means there is text to
        // send.
        Intent intent = null;
        switch (item.getGroupId())
        {
            // Set as ringtone
            case FILE_MENU_RINGTONE:
            {
                // A disabled action falls through to break and the final return true, so the
                // selection is consumed without effect.
                if (allowRingtone)
                {
                    // Write-settings access is requested first, then storage permission. Example
                    // on API 23+ without the grant: requestWriteSettings, the settings screen,
                    // onActivityResult, requestStoragePermission, setTrackAsSound.
                    if (canWriteSettings())
                        requestStoragePermission(FILE_MENU_RINGTONE, index);
                    else
                        requestWriteSettings(FILE_MENU_RINGTONE, index);
                    return true;
                }
            }
            break;

            case FILE_MENU_NOTIFICATION:
            {
                if (allowNotification)
                {
                    if (canWriteSettings())
                        requestStoragePermission(FILE_MENU_NOTIFICATION, index);
                    else
                        requestWriteSettings(FILE_MENU_NOTIFICATION, index);
                    return true;
                }
            }
            break;

            case FILE_MENU_ALARM:
            {
                if (allowAlarm)
                {
                    if (canWriteSettings())
                        requestStoragePermission(FILE_MENU_ALARM, index);
                    else
                        requestWriteSettings(FILE_MENU_ALARM, index);
                    return true;
                }
            }
            break;

            // Share
            case FILE_MENU_SHARE:
            {
                if (allowShare)
                {
                    String message = "";
                    if (playlist != null)
                    {
                        // getItem is called without an isValidIndex check; a null result shows the
                        // could-not-get-item toast.
                        AudioItem audio = playlist.getItem(index);
                        if (audio != null)
                        {
                            // nowPlayingText wraps its result in listening_to; the app title is
                            // the fallback only when that result is empty.
                            message = nowPlayingText(audio);
                            if (message.length() == 0)
                                message = getString(R.string.listening_to,
                                        AppTitles.getTitle(this, appTitleId));
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, message);
                        }
                        else
                        {
                            message = getString(R.string.error_could_not_get_selected_item);
                            Toast.makeText(Audio587342.this, message, Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        message = getString(R.string.error_no_playlist);
                        Toast.makeText(Audio587342.this, message, Toast.LENGTH_LONG).show();
                    }

                    // Let the user pick a target for the shared text
                    if (intent != null)
                    {
                        // The send intent is started directly, not through a chooser.
                        startActivity(intent);
                        return true;
                    }
                }
            }
            break;

            // Play track
            case CONTEXT_MENU_PLAY_CACHED_ITEM:
            case CONTEXT_MENU_PLAY_UNCACHED_ITEM:
            {
                // Cached and uncached play both go through playTrack with the menu's track index.
                playTrack(index);

                analyticsEventName();
                getActivityTitleForAnalytics();
            }
            return true;

            // Download the track and play it when the download completes.
            case CONTEXT_MENU_CACHE_AND_PLAY:

                if (playlist != null)
                {
                    AudioItem audio = playlist.getItem(index);
                    if (audio != null)
                    {
                        // Live streams and uncacheable items do nothing, though the selection is
                        // still reported as handled.
                        if (audio.isCacheable() && !audio.type.isLiveStream())
                        {
                            // Each pending intent gets a fresh request code from IdGenerator, so a
                            // later download's pending intent does not replace this one.
                            int intentId = IdGenerator.next();

                            // Create the pending intent that starts the audio service on the
                            // downloaded track, and pass it to AudioCacheService.
                            Playlist p = playlist;
                            String appTitle = audio.title;
                            // The play intent names the track index, player type, playlist id and
                            // playlist manager prefix, so the service can start the track once the
                            // download finishes.
                            Intent playIntent = new Intent("com.elravia.new_music_marwa_loud.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.elravia.new_music_marwa_loud.extra.TRACK_INDEX", index);
                            playIntent.putExtra("com.elravia.new_music_marwa_loud.extra.PLAYER_TYPE", 0);
                            if (p != null)
                                playIntent.putExtra("com.elravia.new_music_marwa_loud.extra.PLAYLIST_ID", p.id);
                            playIntent.putExtra("com.elravia.new_music_marwa_loud.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio587342_PlaylistManager.getActionPrefix());
                            if ((appTitle != null) && !appTitle.isEmpty())
                                playIntent.putExtra("com.elravia.new_music_marwa_loud.extra.TITLE", appTitle);
                            // A second pending intent, with its own fresh id, lets the service
                            // reload this activity's saved playlist file.
                            Intent loadIntent = Audio587342_PlaylistManager.createLoadIntent(this, "Audio587342_playlist.json");
                            playIntent.putExtra("com.elravia.new_music_marwa_loud.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                            // Flags 0: no update or cancel behavior is requested.
                            PendingIntent pendingIntent = PendingIntent.getService(this, intentId, playIntent, 0);

                            if (pendingIntent == null)
                            {
                                Toast.makeText(Audio587342.this, R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                            else
                            {
                                // A bound cache service is called directly; otherwise a DOWNLOAD
                                // intent with AUTOPLAY true carries the same pending intent.
                                if (this.audioCacheService != null)
                                    this.audioCacheService.download(audio.uri, false, true, pendingIntent);
                                else
                                {
                                    // Ask the cache service to download the track
                                    Intent cacheIntent = new Intent("com.elravia.new_music_marwa_loud.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("com.elravia.new_music_marwa_loud.extra.FROM_URI",
                                            audio.uri);
                                    cacheIntent.putExtra("com.elravia.new_music_marwa_loud.extra.AUTOPLAY", true);
                                    cacheIntent.putExtra("com.elravia.new_music_marwa_loud.extra.AUTOPLAY_INTENT",
                                            pendingIntent);
                                    startService(cacheIntent);
                                }
                                analyticsEventName();
                                getActivityTitleForAnalytics();
                            }
                        }
                    }
                }
                return true;

            // Download the track without playing it
            case CONTEXT_MENU_DOWNLOAD:
            {
                if (playlist != null)
                {
                    AudioItem audio = playlist.getItem(index);
                    if (audio != null)
                    {
                        if (audio.isCacheable() && !audio.type.isLiveStream())
                        {
                            // Plain download: the bound service gets only the URI, and the intent
                            // fallback sets AUTOPLAY false.
                            if (audioCacheService != null)
                                audioCacheService.download(audio.uri);
                            else
                            {
                                intent = new Intent("com.elravia.new_music_marwa_loud.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.elravia.new_music_marwa_loud.extra.FROM_URI", audio.uri);
                                intent.putExtra("com.elravia.new_music_marwa_loud.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                }
            }
            return true;

            // Delete the cache file associated with this track.
            case CONTEXT_MENU_DELETE_CACHE_FILE:
            {
                if (playlist != null)
                {
                    AudioItem audio = playlist.getItem(index);
                    if (audio != null)
                    {
                        // Deletion uses the bound service when there is one, else a DELETE intent
                        // with the URI.
                        if (audioCacheService != null)
                            audioCacheService.delete(audio.uri);
                        else
                        {
                            intent = new Intent("com.elravia.new_music_marwa_loud.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.elravia.new_music_marwa_loud.extra.FROM_URI", audio.uri);
                            startService(intent);
                        }
                    }
                }
            }
            return true;

            case CONTEXT_MENU_CANCEL_DOWNLOAD:
            {
                // Cancel works only through a bound cache service; there is no intent fallback.
                if ((playlist != null) && (audioCacheService != null))
                {
                    AudioItem audio = playlist.getItem(index);
                    if (audio != null)
                    {
                        audioCacheService.cancel(audio.uri);
                    }
                }
            }
            return true;

            case CONTEXT_MENU_PAUSE:
            {
                // Pause and stop act only when the service plays our playlist and the menu's track
                // is the current one.
                boolean isPlayingPlaylist = (audioService != null) && (playlist != null) &&
                        playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                if (isPlayingPlaylist)
                {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);

                    intent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
            }
            return true;

            case CONTEXT_MENU_STOP:
            {
                boolean isPlayingPlaylist = (audioService != null) && (playlist != null) &&
                        playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                if (isPlayingPlaylist)
                {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);

                    intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
            }
            return true;

            // Move the track back to its start
            case CONTEXT_MENU_REWIND:
            {
                // Rewind needs a playback service and a playlist. The playing track seeks to 0;
                // either way the cache record's position is set to 0 when a cache service is
                // bound.
                if ((audioService != null) && (playlist != null))
                {
                    boolean changed = false;
                    boolean isPlayingPlaylist = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                    if (isPlayingPlaylist)
                    {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);

                        // Storing 0 as well keeps the saved position in line with the seek.
                        if (audioCacheService != null)
                            audioCacheService.setPosition(playlist.getItemUri(index), 0);
                        changed = true;
                    }
                    else if (audioCacheService != null)
                    {
                        audioCacheService.setPosition(playlist.getItemUri(index), 0);
                        changed = true;
                    }

                    // Repaint the list
                    if (changed)
                    {
                        // Only redrawn when a position actually changed.
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
            }
            return true;

            // Fetch and display the track info
            case CONTEXT_MENU_TRACK_INFO:
            {
                if (playlist != null)
                {
                    AudioItem audio = playlist.getItem(index);
                    if (audio != null)
                    {
                        audio.type.isLiveStream();
                        // Set before showDialog because onPrepareDialog reads pendingItem to start
                        // the fetch.
                        pendingItem = audio;
                        showDialog(TRANSIENT_DIALOG_GETTING_METADATA);
                    }
                }
            }
            return true;

            default:
                return super.onContextItemSelected(item);
        }
        // Reached only by the four file actions when their allow flag is off or sharing had no
        // intent.
        return true;
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    // Track actions
    ///////////////////////////////////////////////////////////////////////////////////////////////

    private void playTrack(int trackIndex)
    {
        // Set the current track of the playlist.
        if (playlist != null)
            playlist.setCurrentIndex(trackIndex);

        // Get the actual item
        PlaylistAdapter adapter = ((PlaylistAdapter)recyclerView.getAdapter());
        // The item comes from the adapter. When it yields null nothing is sent, although the
        // playlist's current index has already been moved above.
        AudioItem item = (adapter != null) ? adapter.getItem(trackIndex) : null;

        // If we can't get an item, do nothing
        if (item == null)
        {
            return;
        }

        // Without a bound service nothing plays; the bind started by onStart handles later
        // auto-play.
        if (audioService != null)
        {
            // Give the service our playlist
            audioService.setPlaylist(playlist);

            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            // Start playback
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            // The service receives the whole playlist above and picks the track by this index.
            intent.putExtra("com.elravia.new_music_marwa_loud.extra.TRACK_INDEX", trackIndex);
            startService(intent);

            // Dropped so the title view is looked up fresh by the next update.
            trackTitleView = null;

            // Bind to the service, start it if we have to
            if (!serviceBound)
            {
                // Binds with the same play intent; BIND_AUTO_CREATE creates the service if it is
                // not running.
                bindRequested = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
            }

            // If the service is bound, update the player state now.
            else
                updatePlayerState();
        }
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    // Click handlers
    ///////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public void onClick(View view)
    {
        // Dispatches on the clicked view's id; a null view is ignored.
        if (view == null)
            return;

        int id = view.getId();
        Intent intent;
        if (id == R.id.play)
        {
            if (audioService != null)
            {
                // Service needs the playlist, so always set that.
                audioService.setPlaylist(playlist);

                audioService.startIndex = 0;

                // Play the current track.
                intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                // Plays the playlist's current track, or 0 without a playlist; a playlist with no
                // current track passes its own index value through.
                int trackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
                intent.putExtra("com.elravia.new_music_marwa_loud.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.elravia.new_music_marwa_loud.extra.PLAYER_TYPE", 0);
                startService(intent);

                analyticsEventName();
                getActivityTitleForAnalytics();
            }
        }

        else if (id == R.id.pause)
        {
            if (audioService != null)
            {
                // Pause and stop are sent even when the service plays another playlist.
                intent = new Intent(audioService.getPauseAction(),
                        null, this, audioService.getClass());
                startService(intent);
            }
        }

        else if (id == R.id.stop)
        {
            if (audioService != null)
            {
                intent = new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass());
                startService(intent);
            }
        }

        else if (id == R.id.prev)
        {
            // On our playlist the service moves to the previous track; otherwise only our
            // playlist's current index moves and the list is redrawn, without starting playback.
            if (isPlayingPlaylist())
            {
                intent = new Intent(audioService.getPreviousAction(),
                        null, this, audioService.getClass());
                startService(intent);
            }
            else if (playlist != null)
            {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        }

        else if (id == R.id.next)
        {
            if (isPlayingPlaylist())
            {
                intent = new Intent(audioService.getNextAction(),
                        null, this, audioService.getClass());
                startService(intent);
            }
            else if (playlist != null)
            {
                // Same as prev, moving forward with the MANUAL advance reason.
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        }

        else if (id == R.id.indicator_shuffle)
        {
            // Toggles between SEQUENTIAL and SHUFFLE and shows a toast naming the new state.
            Playlist.ShuffleMode shuffleMode = shuffleMode();
            switch (shuffleMode)
            {
                case SEQUENTIAL:
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    break;

                case SHUFFLE:
                default:
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    break;
            }
        }

        else if (id == R.id.indicator_repeat)
        {
            // Cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF, each with its toast.
            Playlist.RepeatMode repeatMode = repeatMode();
            switch (repeatMode)
            {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;

                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;

                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;

                default:
                    break;
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Stays true for items fully handled here; false passes the item on to the superclass.
        boolean handled = true;

        int itemId = item.getItemId();
        switch (itemId)
        {
            // Reload the playlist
            case R.id.refresh:
            {
                // Save the list position and the play state
                savePosition();

                // The list position is saved just before reloading, so refreshList can scroll back
                // to it.
                expandPlaylist();

                analyticsEventName();
                getActivityTitleForAnalytics();
            }
            break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                // The mode is applied and then the item is still offered to the superclass.
                handled = false;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            case R.id.repeat_mode_all:
                // Repeat entries need a playlist; without one the superclass gets the item.
                if (playlist != null)
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                else
                    handled = false;
                break;

            case R.id.repeat_mode_off:
                if (playlist != null)
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                else
                    handled = false;
                break;

            case R.id.repeat_mode_single:
                if (playlist != null)
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                else
                    handled = false;
                break;

            // This entry always shows the no_current_track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            // Stop playback
            case R.id.stop:
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
            }
            break;

            // Share value
            case R.id.share:
            {
                String message = "";
                // A prepared service supplies the title and, for a remote item, the URI; otherwise
                // the playlist's current track is described by nowPlayingText.
                if ((audioService != null) && audioService.isPrepared())
                {
                    String title = audioService.getNowPlayingText();
                    // The no_track text is never shared as a title.
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
                        message = getString(R.string.listening_to, title);
                    AudioItem item2 = audioService.getCurrentItem();
                    if (item2 != null && item2.isRemote())
                    {
                        if (message.length() > 0)
                            message += " ";
                        message += item2.uri;
                    }
                }
                else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
                    message = nowPlayingText(playlist.getCurrentItem());

                // With nothing else to say, the share text names the app title.
                if (message.length() == 0)
                    message = getString(R.string.listening_to, AppTitles.getTitle(this, appTitleId));

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(intent);
            }
            break;

            default:
                handled = false;
                break;
        }

        // Let the superclass have the option
        if (!handled)
        {
            // Returns whatever the superclass reports for unhandled items.
            if (super.onOptionsItemSelected(item))
                return true;
            else
                return false;
        }
        else
            return true;
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    // Lifecycle
    ///////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Sets up the controls and list, restores saved state, then either asks the playlist
        // manager for the playlist or builds it directly from resources. Binding to the playback
        // service is left to onStart.
        super.onCreate(savedInstanceState);

        // The same local broadcast manager registers and unregisters all three receivers in
        // onStart and onStop.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        // Set activity title
        setToolbarTitle(R.string.Audio587342_activity_title);

        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null)
        {
            // The controls layout is inflated into the stub's place before the buttons below are
            // looked up.
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the ids defined in the inflated layout instead of replacing the root's
            // id.
            stub.setInflatedId(View.NO_ID);
            View inflatedView = stub.inflate();
            if (inflatedView == null)
                stub.setVisibility(View.GONE);
        }

        // Each control button that exists in the layout gets this activity as its click listener.
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton prevBtn = (ImageButton)findViewById(R.id.prev);
        if (prevBtn != null)
            prevBtn.setOnClickListener(this);

        ImageButton nextBtn = (ImageButton)findViewById(R.id.next);
        if (nextBtn != null)
            nextBtn.setOnClickListener(this);

        ImageButton shuffleBtn = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleBtn != null)
            shuffleBtn.setOnClickListener(this);

        ImageButton repeatBtn = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatBtn != null)
            repeatBtn.setOnClickListener(this);

        // Set up the track list
        recyclerView = ((RecyclerView)findViewById(R.id.recycler));
        // recyclerView is used without a null check, so the layout must contain this list.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Only looked up when not already set.
        if (appTitleId == -1)
            appTitleId = AppTitles.getIndex(this);

        ///////////////////////////////////////////////////////////////////////////////////////////
        // Restore instance state.
        boolean restoringTrackInfo = false;
        if (savedInstanceState != null)
        {
            // showingTrackInfo is restored so a dialog open before recreation is known to be
            // showing.
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            // The saved key name is used as it stands; onSaveInstanceState writes the same key.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            // A fetch in progress also counts as restoring track info, which changes the load age
            // below.
            if (pendingItem != null)
                restoringTrackInfo = true;

            infoTitle = savedInstanceState.getString("TrackInfoTitle");
            infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            infoArtist = savedInstanceState.getString("TrackInfoArtist");
            infoYear = savedInstanceState.getString("TrackInfoYear");
            infoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            infoDescription = savedInstanceState.getString("TrackInfoDescription");
            // 0 when nothing was saved, because the scroll offset is only stored while the dialog
            // shows.
            infoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // The saved title goes straight back into the view.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTrackTitleText(statusText);

            // These three flags are restored before the manager check below, which relies on them
            // in its busy branch.
            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null)
        {
            // The auto-play track is read only on a fresh start, so recreation does not replay it.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            intent.getBooleanExtra("fromNotification", false);
        }
        // pendingAutoPlay always starts false here.
        pendingAutoPlay = false;

        // Check to see if the playlist manager is already loading or expanding.
        boolean managerBusy = Audio587342_PlaylistManager.isLoadingOrExpanding(this);

        // An idle manager means this activity decides how the playlist is built; a busy one will
        // announce its result by broadcast.
        if (!managerBusy)
        {
            // Only when the manager is idle does this decide between the manager path
            // and building the list directly from resources.
            playlistExpandable =
                    Playlist.isExpandable(this,
                    R.array.Audio587342_track_types,
                    R.array.Audio587342_track_files);
            // Expandable playlists come through the manager, which answers with PLAYLIST_LOADED or
            // PLAYLIST_NOT_LOADED.
            if (playlistExpandable)
            {
                // Load the playlist through the playlist manager, which reports back with a broadcast.
                refreshNeeded = true;
                // Maximum cache age is 24*60*60*1000 = 86,400,000 ms normally, and 0 when track
                // info is showing or being restored.
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 24 * 60 * 60 * 1000 : 0);
            }

            // Non-expandable playlist is built directly from the resources.
            else
            {
                // A fixed playlist is built here from the four resource arrays, with the stored
                // modes and this class as owner.
                Playlist.PlaylistBuilder expander = new Playlist.PlaylistBuilder(this);

                expander.name = "Audio587342/playlist_1026149_879380_587342";
                Playlist.PlaylistBuilder resourceExpander = expander.fromResources(this, R.array.Audio587342_track_files,
                                R.array.Audio587342_track_titles,
                                R.array.Audio587342_track_descriptions,
                                R.array.Audio587342_track_types);
                resourceExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
                resourceExpander.shuffleMode = shuffleMode();
                resourceExpander.repeatMode = repeatMode();
                resourceExpander.ownerClassName = getClass().getName();
                playlist = resourceExpander.build();
                // No service is bound yet in onCreate, so this sets the adapter and scroll
                // position; auto-play waits for onServiceConnected.
                refreshList();
            }
        }

        else
        {
            // While the manager is busy, only the refresh flags are set here. After a
            // recreation, playlistExpandable and refreshNeeded come from the saved state instead.
            if (savedInstanceState == null)
            {
                // On a fresh start the flags are computed; after recreation their saved values
                // stand.
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio587342_track_types,
                        R.array.Audio587342_track_files);
                refreshNeeded = playlistExpandable;
            }

            // An expansion already running shows the spinner, now or once the menu exists.
            if (Audio587342_PlaylistManager.isExpanding(this))
                showRefreshProgress();
        }

        // Set volume control stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Set up the content ad
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // Get the rotation mode
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        // The display rotation is noted once, at creation.
        if (display != null)
            rotation = display.getRotation();

        // Color the controls with the theme colors.
        applyColor(-1);
    }

    @Override
    public void onDelayedAdLoad()
    {
        // Reloads the content ad into the same layout as onCreate.
        super.onDelayedAdLoad();

        // Load the ad
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy()
    {
        // A running metadata fetch is cancelled so its callback can't reach a destroyed activity.
        if (metadataTask != null)
        {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingItem = null;

        // The binding itself was released in onStop; only the reference is dropped here.
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // True from here until the next onPause resets it.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();
        // Only an expandable playlist is refreshed. EXPANDED status expands again; SAVED reloads
        // with a maximum age of 86,400,000 ms, the same 24*60*60*1000 used in onCreate.
        if (playlistExpandable)
        {
            AdManager.refresh();
            PlaylistStatus status = Audio587342_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED)
                loadPlaylist(86400000L);
        }
    }

    /**
     * Binds the playback service once, registers the three local receivers, and refreshes the
     * controls; onStop undoes each step.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        // Player type can change while we're away. Update it.
        playerType = PodcastPreferences.getPlayerType(this);

        // bindRequested prevents a second bind while the first is still pending.
        if (!serviceBound && !bindRequested)
        {
            bindRequested = true;
            // A START action intent is used only to bind; BIND_AUTO_CREATE creates the service if
            // needed.
            Intent intent = new Intent("com.elravia.new_music_marwa_loud.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.elravia.new_music_marwa_loud.extra.PLAYER_TYPE", 0);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        // Player state changed broadcast receiver
        if (playbackReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.elravia.new_music_marwa_loud.broadcast.STATE_CHANGED");
            filter.addAction("com.elravia.new_music_marwa_loud.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.elravia.new_music_marwa_loud.broadcast.POSITION_CHANGED");
            filter.addAction("com.elravia.new_music_marwa_loud.broadcast.TRACK_CHANGED");
            filter.addAction("com.elravia.new_music_marwa_loud.broadcast.ERROR");
            // Local broadcasts must carry CATEGORY_DEFAULT or no category to match these filters.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playbackReceiver = new AudioServiceReceiver();
            if (playbackReceiver != null)
                broadcastManager.registerReceiver(playbackReceiver, filter);
        }

        // Ringtone set broadcast receiver
        if (ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.elravia.new_music_marwa_loud.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.elravia.new_music_marwa_loud.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
        }

        // Playlist manager broadcast receiver
        if (playlistReceiver == null)
        {
            // These five actions cover every PlaylistManagerReceiver branch.
            IntentFilter filter = new IntentFilter("com.elravia.new_music_marwa_loud.Audio587342.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.elravia.new_music_marwa_loud.Audio587342.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.elravia.new_music_marwa_loud.Audio587342.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.elravia.new_music_marwa_loud.Audio587342.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.elravia.new_music_marwa_loud.Audio587342.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                broadcastManager.registerReceiver(playlistReceiver, filter);
        }

        // Set up the player
        updatePlayerState();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onPause()
    {
        // The list position and current track are saved on every pause, not only on exit.
        super.onPause();

        // Save the list position and the current track.
        savePosition();

        retainingInstance = false;
    }

    @Override
    protected void onStop()
    {
        // Saves an expandable playlist unless the manager is already saving or expanding it, then
        // cancels the sync task, unbinds, unregisters the receivers and drops cached views.
        super.onStop();

        // Save the expandable playlist unless the playlist manager is saving it.
        if (playlistExpandable && !Audio587342_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();

        // Free the cache sync task
        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Free Bindings
        if (serviceBound)
        {
            // Unbinds only when bound, and clears both flags so onStart binds again.
            unbindService(playbackConnection);
            serviceBound = false;
            bindRequested = false;
        }

        // Free receivers
        if (playbackReceiver != null)
        {
            // Each receiver field is nulled so onStart registers a fresh one.
            broadcastManager.unregisterReceiver(playbackReceiver);
            playbackReceiver = null;
        }
        if (ringtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Kill UI references
        trackTitleView = null;
        // The cached views are dropped and looked up again when needed.
        seekBar = null;
        // Also clears refreshSpinning, so a spinner is not requested again after returning.
        hideRefreshProgress();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        // Keys here must match those read in onCreate.
        super.onSaveInstanceState(outState);

        // Save the item whose track info is being fetched
        if (pendingItem != null)
            outState.putParcelable("GettingTrackInfo", pendingItem);

        outState.putString("LastBad7Html", lastBadHtml);

        // Save if we're showing the track info dialog
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog and saved only while it is showing.
        if (showingTrackInfo && (trackInfoView != null))
        {
            // Save the current track info view scroll position
            View v = trackInfoView.findViewById(R.id.scrollview);
            if (v != null)
            {
                infoScrollY = v.getScrollY();
                outState.putInt("TrackInfoScrollY", infoScrollY);
            }
        }

        // The info fields are saved whether or not the dialog shows, so a restored dialog has its
        // content.
        outState.putString("TrackInfoTitle", infoTitle);
        outState.putString("TrackInfoAlbum", infoAlbum);
        outState.putString("TrackInfoArtist", infoArtist);
        outState.putString("TrackInfoYear", infoYear);
        outState.putString("TrackInfoShoutcast", infoShoutcast);
        outState.putString("TrackInfoDescription", infoDescription);

        // The refresh flags and expandable state are restored in onCreate before the manager
        // check.
        outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onPrepareDialog(int id, final Dialog dialog)
    {
        // Runs on each showDialog: the info dialog copies the info fields into its views, and the
        // progress dialog starts the metadata fetch for pendingItem.
        super.onPrepareDialog(id, dialog);

        if (id == TRANSIENT_DIALOG_TRACK_INFO)
        {
            // trackInfoView is set by onCreateDialog, which runs before the first prepare.
            if (showingTrackInfo && (trackInfoView != null))
            {
                TextView textView;
                // An empty title shows the track_has_no_title text.
                textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (textView != null)
                    textView.setText((infoTitle != null) && (infoTitle.length() > 0) ?
                            infoTitle : getString(R.string.track_has_no_title));

                // Artist
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                // Each section below follows one rule: a non-empty field shows its heading, line
                // and text, an empty one hides all three.
                if ((infoArtist != null) && (infoArtist.length() > 0))
                {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.VISIBLE);
                    if (textView != null)
                    {
                        textView.setText(infoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.GONE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                // Album
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                if ((infoAlbum != null) && (infoAlbum.length() > 0))
                {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.VISIBLE);
                    if (textView != null)
                    {
                        textView.setText(infoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.GONE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                // Year
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                if ((infoYear != null) && (infoYear.length() > 0))
                {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.VISIBLE);
                    if (textView != null)
                    {
                        textView.setText(infoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.GONE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                // Shoutcast
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                // The shoutcast section shows the status block built for live streams.
                if ((infoShoutcast != null) && (infoShoutcast.length() > 0))
                {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null)
                    {
                        textView.setText(infoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                // Description
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                if ((infoDescription != null) && (infoDescription.length() > 0))
                {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.VISIBLE);
                    if (textView != null)
                    {
                        textView.setText(infoDescription);
                        textView.setVisibility(View.VISIBLE);
                        // The saved scroll offset is applied only when a description is shown.
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            // Posted so the scroll happens after the view has been laid out with
                            // its new text.
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    scrollView.scrollTo(0, infoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }
            }
        }

        // Start fetching the track info for the pending item.
        else if (id == TRANSIENT_DIALOG_GETTING_METADATA)
        {
            // Starts the right fetch for the pending item; results come back through callbacks
            // that end in showTrackInfo or a no-info task.
            final AudioItem item = pendingItem;
            if (item != null)
            {
                // Live streams fetch stream status; other items read file metadata.
                if (item.type.isLiveStream())
                {
                    // A stream URL equal to lastBadHtml skips the network fetch and shows the
                    // dialog with an empty result. Any other URL, including one never tried,
                    // starts a Downloader task. A null URL always takes the empty path,
                    // because isNewBadHtml returns false for null.
                    if (isNewBadHtml(item.uri))
                    {
                        // pendingItem is kept so a recreation during the fetch can restart it.
                        pendingItem = item;
                        Audio587342DownloadCallback callback = new Audio587342DownloadCallback(this, item);
                        Downloader downloadTask = new Downloader(callback);
                        // Stored so cancelling the progress dialog or destroying the activity can
                        // stop the task.
                        metadataTask = downloadTask;
                        downloadTask.execute(new String[]{item.uri});
                    }
                    else
                        showTrackInfo(item, DownloadResult.empty());
                }
                else
                {
                    // Non-stream items use a track-info listener, with asset and remote items read
                    // by different tasks.
                    pendingItem = item;
                    Audio587342TrackInfoListener callback = new Audio587342TrackInfoListener(this, item);
                    if (item.isAsset())
                    {
                        AssetMetadataTask assetTask = new AssetMetadataTask(callback);
                        metadataTask = assetTask;
                        try
                        {
                            // Asset URIs are relative to the playlist folder. Example: folder
                            // "music" and URI "a.mp3" open "music/a.mp3"; an empty folder leaves
                            // the URI as is.
                            String filename = item.uri;
                            String folder = (playlist != null) ? playlist.folder : null;
                            if ((folder != null) && !"".equals(folder))
                                filename = folder + "/" + filename;
                            // openFd throws IOException when the asset can't be opened; the catch
                            // below then reports no track info.
                            AssetFileDescriptor fd = getAssets().openFd(filename);
                            assetTask.execute(new AssetFileDescriptor[]{fd});
                        }
                        catch (IOException e)
                        {
                            e.printStackTrace();
                            // Both references are cleared before posting the no-info task, so
                            // nothing waits on a task that never started.
                            metadataTask = null;
                            pendingItem = null;
                            if (handler != null)
                                handler.post(new Audio587342NoTrackInfoTask(this, item));
                        }
                    }
                    else
                    {
                        // Items that are neither live streams nor assets are read from their URI
                        // by the remote task.
                        RemoteMetadataTask fileTask = new RemoteMetadataTask(callback);
                        metadataTask = fileTask;
                        fileTask.execute(new String[]{item.uri});
                    }
                }
            }
            else
            {
                // Without a pending item nothing is fetched and a toast task is posted instead.
                if (handler != null)
                    handler.post(new Audio587342ToastTask(this));
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        // The platform calls this once per id until removeDialog; showTrackInfo removes the
        // progress dialog, so it is rebuilt for each fetch, while the info dialog is reused.
        switch (id)
        {
            case TRANSIENT_DIALOG_GETTING_METADATA:
            {
                // Indeterminate, because the fetch reports no progress.
                ProgressDialog pd = new ProgressDialog(this);
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialogInterface)
                    {
                        // Cancelling with no running task leaves the dialog to be dismissed
                        // without removing it.
                        if (metadataTask != null)
                        {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingItem = null;
                            removeDialog(TRANSIENT_DIALOG_GETTING_METADATA);
                        }
                    }
                });
                return pd;
            }
            case TRANSIENT_DIALOG_TRACK_INFO:
            {
                // trackInfoView is kept so onPrepareDialog and onSaveInstanceState can reach the
                // dialog's views.
                trackInfoView = LayoutInflater.from(this).
                        inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which)
                            {
                                // Cleared on OK and on cancel, so a closed dialog is not counted
                                // as showing when state is saved.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialogInterface)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            }
        }

        return super.onCreateDialog(id);
    }

    private boolean isNewBadHtml(String url)
    {
        // False for a null URL, and for the URL recorded in lastBadHtml; any other URL is new.
        return ((url != null) && !url.equals(lastBadHtml));
    }

    private boolean isCached(String path)
    {
        // Needs a bound cache service to map the record's file name to a path; an empty or null
        // name counts as not cached.
        return (audioCacheService != null) && (path != null) && (path.length() > 0) &&
                new File(audioCacheService.getCacheFilePath(path)).exists();
    }

    private void savePosition()
    {
        // Save the list position and the play state
        if (layoutManager != null)
        {
            // Stores the first fully visible row; -1, no such row, becomes 0.
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1)
                position = 0;
            // getPreferences is private to this activity, unlike prefs(), which holds the shuffle
            // and repeat modes.
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", position);
                    if (playlist != null)
                    {
                        // The play state and current track are stored only when a playlist exists.
                        editor.putString("playerState", playlist.playState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private SharedPreferences prefs()
    {
        // One named file holds the shuffle and repeat modes under "PLAYLIST_MODE" and
        // "REPEAT_MODE".
        return getSharedPreferences("com.elravia.new_music_marwa_loud.AudioActivity", MODE_PRIVATE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults)
    {
        // The request code names the action and pendingTrackIndex supplies the track; a denied
        // grant does nothing.
        switch (requestCode) {
            case FILE_MENU_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case FILE_MENU_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case FILE_MENU_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Cleared after every result, granted or not, so each request acts at most once.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode) {
            case 50:
                // Back from the settings screen, the flow continues only if writing is now allowed
                // and both pending values are still set; otherwise the request is dropped.
                if (canWriteSettings()) {
                    if ((pendingRequestCode != -1) && (pendingTrackIndex != -1))
                        requestStoragePermission(pendingRequestCode, pendingTrackIndex);

                }
                else
                {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * True only when the service exists and holds a playlist with the same content as ours;
     * controls and receivers use this to ignore another playlist.
     */
    private boolean isPlayingPlaylist()
    {
        // The audio service exists and plays the playlist that our list represents.
        return ((audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist()));
    }

    private void loadPlaylist(long maxCacheAgeMs)
    {
        Intent intent = new Intent("com.elravia.new_music_marwa_loud.Audio587342.PlaylistManager.action.LOAD", null, this, Audio587342_PlaylistManager.class);
        intent.putExtra("com.elravia.new_music_marwa_loud.PlaylistManager.extra.FILENAME", "Audio587342_playlist.json");
        // The manager is told how old a saved playlist file may be; the result returns as a
        // PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
        intent.putExtra("com.elravia.new_music_marwa_loud.PlaylistManager.extra.MAX_AGE_MILLISECS", maxCacheAgeMs);
        startService(intent);
    }

    private Runnable progressRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            // Stops silently without a service or seek bar, ending the repost chain until
            // updatePlayerState starts it again.
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int position = audioService.getCurrentPosition();
                    // A position of -1 labels the time 0:00.
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    // The chain continues only while the service reports playing; pausing ends it
                    // until the next updatePlayerState.
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressRunnable, 1000 /* milliseconds */);
                }
            }
        }
    };
}
