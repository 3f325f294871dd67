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
 * Displays a list of audio items and lets the user play them back.
 */
public class Audio587336 extends AndromoActivity
    implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener,
    PlaylistAdapter.OnTrackContextListener {

//==============================================================================================
//	Constants
//==============================================================================================

    /**
     * Request code sent to onRequestPermissionsResult when getting permission to set a ring- tone
     */
    private static final int PERMISSION_REQUEST_SET_RINGTONE = 1;

    /**
     * Request code sent to onRequestPermissionsResult when getting permission to set a noti- fication sound
     */
    private static final int PERMISSION_REQUEST_SET_NOTIFICATION = 2;

    /**
     * Request code sent to onRequestPermissionsResult when getting permission to set an alarm sound
     */
    private static final int PERMISSION_REQUEST_SET_ALARM = 3;

    /**
     * Ids passed to showDialog; onCreateDialog and onPrepareDialog switch on them.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_METADATA = 3;

    /**
     * Context menu actions are added as the group id, with the track position as the item id.
     */
    private static final int CONTEXT_MENU_SET_RINGTONE = 1;
    private static final int CONTEXT_MENU_SET_NOTIFICATION = 2;
    private static final int CONTEXT_MENU_SET_ALARM = 3;
    private static final int CONTEXT_MENU_SHARE = 4;
    private static final int CONTEXT_MENU_SHOW_INFO = 6;

    private static final int CONTEXT_MENU_DOWNLOAD_AND_PLAY = 11;
    private static final int CONTEXT_MENU_DOWNLOAD = 12;
    private static final int CONTEXT_MENU_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXT_MENU_PLAY = 14;
    private static final int CONTEXT_MENU_RESUME = 15;
    private static final int CONTEXT_MENU_PAUSE = 16;
    private static final int CONTEXT_MENU_STOP = 17;
    private static final int CONTEXT_MENU_RESTART = 18;
    private static final int CONTEXT_MENU_DELETE = 19;

    /**
     * Shared preference key for player mode (sequential or shuffle)
     */
    private static final String SHARED_PREF_PLAYLIST_MODE = "PLAYLIST_MODE";

    /**
     * Shared preference key for repeat mode (all, one or none is repeating)
     */
    private static final String SHARED_PREF_REPEAT_MODE = "REPEAT_MODE";

    /**
     * Maximum age in ms of a saved playlist before it is loaded again
     */
    private static final long TRACK_INFO_MAX_AGE_MS = 24 * 3600000;

    /**
     * FILE_PLAYLIST is the file the playlist manager loads and saves for this activity. The two
     * cache names are handed to the cache service on every connect.
     */
    private static final String FILE_PLAYLIST = "Audio587336_playlist.json";
    private static final String FILE_CACHE_INDEX = "audio_cache.dat";
    private static final String FILE_CACHE_ITEM_LIST = "Audio587336_cache.dat";

//==============================================================================================
//	Variables
//==============================================================================================

    private static boolean startupFlag = true;

    // Helper used to check whether the parent activity is reachable
    private static AndromoActivity.ActivityHelper parentChecker = new AndromoActivity.ActivityHelper();

    // Playlist
    private Playlist playlist;

    // Track information dialog variables
    AudioItem pendingTrack;
    private View trackInfoView;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;

    // Metadata task
    MetadataTask metadataTask;
    /**
     * Saved and restored under "LastBad7Html" and compared by isNewBadUrl.
     */
    volatile String lastBadUrl;

    // Index of the app title used in share messages
    int themeIndex = -1;

    // Managers
    private LocalBroadcastManager broadcastManager;

    // Service broadcast receiver
    private AudioServiceReceiver audioReceiver;
    /**
     * null means unregistered. onStart registers only null receivers; onStop unregisters them and
     * clears the fields.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    // Flag that indicates whether the playlist can be refreshed
    private boolean playlistExpandable;

    // Flag and index used so the service can be re-started automatically when it is bound
    private boolean autoPlayPending;
    /**
     * -1 means no track requested; set from the "AutoPlayTrack" extra.
     */
    private int autoPlayTrack = -1;

    // Action and action view for the refresh action
    private MenuItem refreshMenuItem;
    /**
     * Both survive recreation through the bundle. refreshSpinning holds a refresh state that is
     * waiting for the menu to exist.
     */
    private boolean refreshSpinning;
    private boolean needRefresh;

    // Flag that indicates whether this activity is showing the track information dialog
    boolean showingTrackInfo;

    // Current PlayerUI status text (either blinking player status while loading or current song title)
    private String statusText;

    // Permission request variables (for code and pending audio)
    private int permissionRequestCode = -1;
    /**
     * -1 means no request is pending; the permission callbacks and dialogs reset both.
     */
    private int pendingItemIndex = -1;

    // List control and its layout manager
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    // Player type read from the podcast preferences
    private PlayerType playerType = PlayerType.STREAM;

    // Toast used to display quick text messages (only one of these can be displayed at a time)
    private Toast toast = null;

    // Current tint color for buttons
    private int tintColor = 0xdfffffff;

    // Inactive tint color, used for shuffle mode/repeat mode indicators
    private int inactiveTintColor = 0xdfffffff;

    // Pending callback, cleared when the cache service disconnects
    private AudioCacheApi pendingCallback;

    // True while the playback service is bound
    private boolean serviceBound = false;

    // True if a bind has been requested or false otherwise
    private boolean bindRequested = false;

    // Toolbar background color
    private int toolbarColor;

    // Playback control service for playback of audio items
    private AudioService audioService;

    // Audio cache service for audio caching and recent audio item cleanup
    private AudioCacheService audioCacheService;

    // Flag for whether the cache service is bound
    private boolean cacheBound;

    // Task that syncs the cache states of the playlist items
    private CacheSyncTask cacheTask;

    // Flags for the optional context menu and action options
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionVisible = true;

    // True when the activity is being recreated for a configuration change
    private boolean configurationChanging;

    // Handler used to run code on the main thread
    private final Handler mainHandler = new Handler();

    // Display rotation when the activity was created
    private int displayRotation = -1;

    // SeekBar view
    private SeekBar seekBar;

    // TextViews for displaying the player's time elapsed and total time
    private TextView currentTimeView;
    private TextView totalTimeView;

    // TextView with the player's current state or the title of the track
    private TextView titleView;

    // Play and pause buttons
    private ImageButton playButton;
    private ImageButton pauseButton;

    // Service connection objects
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The result is checked for null before the playlist handover below.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            // Runs before the handover, so the controls reflect the service even when this
            // activity has no playlist yet.
            refreshPlayerUi();

            if (audioService != null && isPlayingCurrentPlaylist() &&
                audioService.getPlayState() == AudioService.PlayState.Paused) {
                showTitleBlink();
            }

            if (playlist != null && audioService != null) {
                // Get retained playlist from service; if the service's current playlist is null or empty,
                // use this activity's playlist to start the service
                Playlist retainedPlaylist = audioService.getPlaylist();
                // A service already holding a non-empty playlist keeps it. If that list matches
                // this one, the activity adopts the service's instance so both share one current
                // index and play state. If it does not match, neither side changes. Only an empty
                // or missing service playlist is replaced by this activity's list.
                if (retainedPlaylist != null && retainedPlaylist.size() != 0) {
                    boolean updatePlaylist = playlist.isSameAs(retainedPlaylist);
                    if (updatePlaylist) {
                        playlist = retainedPlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        // The adapter is pointed at the adopted instance as well; otherwise the
                        // rows would keep showing the activity's old copy.
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(retainedPlaylist);
                        }
                    }
                }
                else {
                    // Set new playlist
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }

                // Play specified track if one was passed in
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // Set toggle states according to the playlist mode
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;

            // Set the cache files used by this activity
            audioCacheService.checkSubscribedAudioFile(FILE_CACHE_INDEX);
            // The cache index and item list names are set on every connect, so a re-created
            // service uses this activity's files again.
            audioCacheService.setCurrentAudioFile(FILE_CACHE_ITEM_LIST);
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            // The pending callback is dropped together with the connection.
            pendingCallback = null;
        }
    };

    /**
     * Each tick toggles the current time view between visible and invisible; despite the names,
     * the title view is never touched. A tick does nothing until currentTimeView has been looked
     * up.
     */
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(trackTitleVisible ? View.VISIBLE : View.INVISIBLE);
                trackTitleVisible = !trackTitleVisible;
            }
        }
    });

    /**
     * Starts false, so the first tick of titleBlinker hides the current time.
     */
    private boolean trackTitleVisible = false;  // Used together with titleBlinker

    /**
     * Handler for the broadcasts generated by the playlist manager service
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.elravia.new_music_marwa_loud.Audio587336.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Check whether the service's playlist matches the currently displayed one
                // before it is updated so the service playlist can be restarted below
                boolean restartService = (audioService != null &&
                    (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameAs(playlist)));

                // Keep the current modes so they can be applied to the new playlist
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // Set new playlist and update UI to display latest modifications
                Playlist newPlaylist = Audio587336_PlaylistManager.getCurrentPlaylist();

                // A null current playlist leaves the displayed list, the service and the saved
                // file unchanged.
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    // The modes were captured above from the preferences first, so a loaded or
                    // expanded list does not override the user's shuffle and repeat choice.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Update the service's playlist if there is one, preserving the current item
                    updateServicePlaylist(playlist);

                    refreshPlaylistAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // Only the LOADED branch saves here. The expand request sets
                    // SAVE_AFTER_EXPANDING, so the EXPANDED branch below does not call
                    // savePlaylist.
                    savePlaylist();

                    // Give the service this playlist if it was playing it or had none
                    if (restartService) {
                        // Runs after updateServicePlaylist. When the service was playing the old
                        // list or had none, it is given this playlist instance and its counter is
                        // reset.
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    refreshPlayerUi();

                    // If playback is in the paused state, make the current time start blinking
                    if (audioService != null && isPlayingCurrentPlaylist() &&
                        audioService.getPlayState() == AudioService.PlayState.Paused) {
                        showTitleBlink();
                    }
                }
            }
            else if ("com.elravia.new_music_marwa_loud.Audio587336.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // If playlist could not be loaded, expand it
                expandPlaylist();
            }
            else if ("com.elravia.new_music_marwa_loud.Audio587336.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Check whether the service's playlist matches the currently displayed one
                // before it is updated so the service playlist can be restarted below
                boolean restartService = (audioService != null &&
                    (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameAs(playlist)));

                // Keep the current modes so they can be applied to the new playlist
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // Set new playlist and update UI to display latest modifications
                Playlist newPlaylist = Audio587336_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Update the service's playlist if there is one, preserving the current item
                    updateServicePlaylist(playlist);

                    refreshPlaylistAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // Give the service this playlist if it was playing it or had none
                    if (restartService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // Clears refreshSpinning and updates the refresh action whether or not a playlist
                // arrived. expandPlaylist set the refresh state when the expansion began.
                startRefreshAnimation();
            }
            else if ("com.elravia.new_music_marwa_loud.Audio587336.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusText = intent.getStringExtra("com.elravia.new_music_marwa_loud.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    // valueOf throws IllegalArgumentException for a name that is not a
                    // PlaylistStatus constant. Statuses other than the three below fall through
                    // the switch with no effect.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch (status) {
                        case ERROR_LOADING:
                            // Load errors are ignored
                            break;
                        case ERROR_SAVING:
                        {
                            // Save errors are ignored
                            break;
                        }
                        case ERROR_EXPANDING:
                        {
                            // An expansion error ends the refresh state in the same way a finished
                            // expansion does.
                            startRefreshAnimation();
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Handler for the broadcasts generated by the playback service
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Every broadcast, including errors, is ignored unless the service is playing this
            // activity's playlist.
            boolean sameGroup = isPlayingCurrentPlaylist();
            if (!sameGroup) return;

            if ("com.elravia.new_music_marwa_loud.broadcast.STATE_CHANGED".equals(action)) {
                String stateText = intent.getStringExtra("com.elravia.new_music_marwa_loud.extra.STATE");
                intent.getIntExtra("com.elravia.new_music_marwa_loud.extra.PLAYER_TYPE", 0);

                // valueOf throws if the STATE extra is missing or is not a PlayState name.
                switch (AudioService.PlayState.valueOf(stateText)) {
                    case Preparing:
                    {
                        if (audioService != null) {
                            // Set status text to the current song title
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        // Show pause button and hide play button
                        setPlayPauseVisible(true);

                        // Stop blinking current time if it is currently doing so
                        stopTitleBlink();

                        if (seekBar != null) {
                            // Reset player seek bar progress
                            seekBar.setProgress(0);
                        }

                        // Reset player time
                        setCurrentTimeText("0:00");

                        break;
                    }
                    case Stopped:
                        // onStop clears seekBar, so it may need to be looked up again here.
                        if (seekBar == null) {
                            // Get seek bar
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            // Reset player seek bar progress
                            seekBar.setProgress(0);
                        }

                        // Reset player time
                        setCurrentTimeText("0:00");

                        // Hide pause button and set play button visible
                        setPlayPauseVisible(false);

                        // Stop blinking current time if it is currently doing so
                        stopTitleBlink();

                        // Clear the status text unless it shows the "no track" text
                        if (statusText != null &&
                            !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }

                        break;
                    case Playing:
                    {
                        refreshPlayerUi();

                        // Show pause button and hide play button
                        setPlayPauseVisible(true);

                        // Stop blinking current time if it is currently doing so
                        stopTitleBlink();

                        break;
                    }
                    case Paused:
                    {
                        // Hide pause button and set play button visible
                        setPlayPauseVisible(false);

                        // Start blinking current time
                        showTitleBlink();

                        break;
                    }
                    default:
                        break;
                }

                // Make sure the adapter is notified
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                // Rows are redrawn after every state change, so each row's play state follows the
                // service.
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.elravia.new_music_marwa_loud.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra(
                        "com.elravia.new_music_marwa_loud.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            }
            else if ("com.elravia.new_music_marwa_loud.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String songTitle = intent.getStringExtra(
                    "com.elravia.new_music_marwa_loud.extra.NOW_PLAYING_TEXT");
                // A missing or empty title shows the no_track text. A real title that arrives
                // while the player is stopped is blanked instead, unless no_track is already
                // shown; this matches the Stopped handling above.
                if (songTitle == null || songTitle.length() == 0) {
                    songTitle = getString(R.string.no_track);
                }
                else {
                    if (audioService != null &&
                        audioService.getPlayState() == AudioService.PlayState.Stopped) {
                        // Clear the text while stopped unless the "no track" text is shown
                        if (statusText != null &&
                            !statusText.equals(getString(
                                R.string.no_track))) {
                            songTitle = "";
                        }
                    }
                }
                setTrackTitle(songTitle);
            }
            else if (!"com.elravia.new_music_marwa_loud.broadcast.TRACK_CHANGED".equals(action)
                && "com.elravia.new_music_marwa_loud.broadcast.ERROR".equals(action)) {
                // Display an error message in the title text
                String errorMessage = intent.getStringExtra("com.elravia.new_music_marwa_loud.extra.ERROR_MESSAGE");
                // Only ERROR actions reach here. TRACK_CHANGED is registered in onStart but
                // excluded by the first half of the condition. An error without a message leaves
                // the title as it is.
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Handler for the broadcasts generated by the audio cache service
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Handler for broadcasts generated by ring-tone service
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.elravia.new_music_marwa_loud.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.elravia.new_music_marwa_loud.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

//==============================================================================================
//	Implementation of abstract class methods
//==============================================================================================

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isParentReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio587336_activity_title);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // With shareActionVisible, the share item is forced into the toolbar with an icon;
        // otherwise it is removed from the menu.
        if (shareActionVisible) {
            int id = R.id.share;
            MenuItem item = menu.findItem(id);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            // Remove share option if not displayed
            int id = R.id.share;
            menu.removeItem(id);
        }

        // The refresh action exists only when the playlist can be expanded. Its reference is kept
        // for the refresh state methods, and a refreshSpinning set before the menu existed is
        // applied now.
        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshSpinning) {
                stopRefreshAnimation();
            }
        }
        else {
            // Remove refresh option if not shown
            refreshMenuItem = null;

            int id = R.id.refresh;
            menu.removeItem(id);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        int id;

        id = R.id.shuffle_mode;
        MenuItem playlistMenu = menu.findItem(id);
        if (playlistMenu != null) {
            SubMenu subMenu = playlistMenu.getSubMenu();
            if (subMenu != null) {
                // Check correct item according to current playlist mode
                int itemId;
                // Any mode other than SEQUENTIAL checks the "on" item.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                    itemId = R.id.shuffle_mode_off;
                else
                    itemId = R.id.shuffle_mode_on;
                MenuItem item = subMenu.findItem(itemId);
                if (item != null) item.setChecked(true);
            }
        }

        id = R.id.repeat_mode;
        MenuItem repeatMenu = menu.findItem(id);
        if (repeatMenu != null) {
            SubMenu subMenu = repeatMenu.getSubMenu();
            if (subMenu != null) {
                // Check correct item according to current player mode
                int itemId = R.id.repeat_mode_off;
                // OFF, and any mode not listed, keeps repeat_mode_off checked.
                switch (getRepeatMode()) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem item = subMenu.findItem(itemId);
                if (item != null) item.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_TRACK_INFO:
                // Kept in a field because onPrepareDialog fills it and onSaveInstanceState reads
                // its scroll offset.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                return new AlertDialog.Builder(this)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            // Both ways of closing the dialog clear showingTrackInfo, so a
                            // recreated activity does not reopen it.
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
            case DIALOG_GETTING_METADATA:
                // removeDialog discards this dialog after each lookup, so the next showDialog
                // builds a fresh one.
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialogInterface) {
                            // Cancel metadata task, if any, if user cancels dialog
                            if (metadataTask != null) {
                                // Clearing pendingTrack as well means a recreated activity does
                                // not restart the cancelled lookup, because onCreate restores it
                                // from the bundle.
                                metadataTask.cancel(true);
                                metadataTask = null;

                                pendingTrack = null;

                                // Dismiss the progress dialog
                                removeDialog(DIALOG_GETTING_METADATA);
                            }
                        }
                    });
                return progressDialog;
        }

        return super.onCreateDialog(id);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // onPrepareDialog runs on every showDialog, including when a managed dialog is restored
        // after recreation. That is why the content is filled, and the metadata lookup started,
        // here rather than in onCreateDialog.
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_TRACK_INFO:
                // The fields are applied only while showingTrackInfo is set; both ways of closing
                // the dialog clear it.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        // An empty or missing title shows the track_has_no_title text.
                        titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    View artistSeparator = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    // Each optional section hides its heading, line and text together when the
                    // value is null or empty, so no empty heading is left behind.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistSeparator != null) {
                            artistSeparator.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (artistSeparator != null) {
                            artistSeparator.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    }

                    View albumSeparator = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumSeparator != null) {
                            albumSeparator.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (albumSeparator != null) {
                            albumSeparator.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    }

                    View yearSeparator = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearSeparator != null) {
                            yearSeparator.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (yearSeparator != null) {
                            yearSeparator.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastSeparator = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastSeparator != null) {
                            shoutcastSeparator.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (shoutcastSeparator != null) {
                            shoutcastSeparator.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }

                    View descriptionSeparator = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionSeparator != null) {
                            descriptionSeparator.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);

                            final ScrollView scrollView =
                                (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Scrolling is posted so it runs after the dialog has laid out the
                                // description. trackInfoScrollY is 0 for a new dialog and holds
                                // the saved offset after recreation.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        if (descriptionSeparator != null) {
                            descriptionSeparator.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case DIALOG_GETTING_METADATA:
                // Because the lookup starts here, a recreated activity with a restored
                // pendingTrack starts it again. Without a pending track, the leftover progress
                // dialog is removed.
                if (pendingTrack != null) {
                    // Live streams get their information from the stream server
                    if (pendingTrack.type.isLiveStream()) {
                        // For a live stream, the stream server is queried only when isNewBadUrl
                        // holds, that is, when the URL is non-null and differs from lastBadUrl.
                        // Otherwise the dialog opens without server information.
                        if (isNewBadUrl(pendingTrack.uri)) {
                            final AudioItem item = pendingTrack;

                            pendingTrack = item;

                            // Start metadata task
                            Downloader.ResultListener callbackListener =
                                new Downloader.ResultListener() {
                                    @Override
                                    public void onResult(DownloadResult downloadResult) {
                                        // Show track information
                                        showTrackInfo(item, downloadResult);
                                    }

                                    @Override
                                    public void onError(String url, int code) {
                                        // A failed query still opens the dialog through onResult,
                                        // using the empty result and so without server details.
                                        lastBadUrl = url;
                                    }
                                };

                            // Stored as metadataTask so that the dialog's cancel listener and
                            // onDestroy can cancel it.
                            Downloader downloader = new Downloader(callbackListener);
                            metadataTask = downloader;
                            downloader.execute(new String[] { item.uri });
                        }
                        else {
                            // Show track information
                            showTrackInfo(pendingTrack, DownloadResult.empty());
                        }
                    }
                    else {
                        final AudioItem item = pendingTrack;

                        pendingTrack = item;

                        // Read the metadata from the track itself
                        TrackInfoListener callbackListener =
                            new TrackInfoListener() {
                                @Override
                                public void onTrackInfo(TrackInfo metadataResult) {
                                    if (metadataResult == null) {
                                        onFailure();
                                        return;
                                    }

                                    final String title = metadataResult.title;
                                    final String album = metadataResult.album;
                                    final String artist = metadataResult.artist;
                                    final String year = metadataResult.year;

                                    // Cleared before posting, so a state save during the post does
                                    // not put the finished track back into the bundle.
                                    pendingTrack = null;
                                    metadataTask = null;

                                    // The dialog work is posted to mainHandler, which was created
                                    // with the activity on the main thread, so it runs there
                                    // whatever thread the callback comes from.
                                    if (mainHandler != null) {
                                        mainHandler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                removeDialog(DIALOG_GETTING_METADATA);

                                                // A missing metadata title falls back to the item's
                                                // title. Other missing fields become empty, so their
                                                // sections are hidden.
                                                trackInfoTitle = (title != null && title.length() > 0 ? title : item.title);
                                                trackInfoAlbum = (album != null ? album : "");
                                                trackInfoArtist = (artist != null ? artist : "");
                                                trackInfoYear = (year != null ? year : "");
                                                trackInfoShoutcast = "";
                                                trackInfoDescription = item.description;
                                                trackInfoScrollY = 0;
                                                showingTrackInfo = true;
                                                showDialog(DIALOG_TRACK_INFO);

                                                isNewBadUrl(item.uri);
                                            }
                                        });
                                    }
                                }

                                void onFailure() {
                                    pendingTrack = null;
                                    metadataTask = null;

                                    if (mainHandler != null) {
                                        mainHandler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                // A failed read shows the dialog with only the
                                                // item's own title and description.
                                                showTrackInfo(item, null);
                                            }
                                        });
                                    }
                                }
                            };

                        if (pendingTrack.isAsset()) {
                            AssetMetadataTask assetMetadataTask =
                                new AssetMetadataTask(callbackListener);
                            metadataTask = assetMetadataTask;
                            try {
                                String fileName = pendingTrack.uri;
                                String folder = (playlist != null ? playlist.folder : null);
                                // Asset paths are relative to the playlist folder when one is set.
                                // Example: folder "music" and uri "a.mp3" open "music/a.mp3".
                                if (folder != null && !"".equals(folder)) {
                                    fileName = folder + "/" + fileName;
                                }

                                // openFd throws an IOException when the asset is missing or stored
                                // compressed. The catch below then shows the dialog without
                                // metadata.
                                AssetFileDescriptor afd =
                                    getAssets().openFd(fileName);
                                assetMetadataTask.execute(new AssetFileDescriptor[] { afd });
                            }
                            catch (IOException e) {
                                e.printStackTrace();
                                metadataTask = null;
                                pendingTrack = null;

                                if (mainHandler != null) {
                                    mainHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            showTrackInfo(item, null);
                                        }
                                    });
                                }
                            }
                        }
                        else {
                            RemoteMetadataTask remoteMetadataTask =
                                new RemoteMetadataTask(callbackListener);
                            metadataTask = remoteMetadataTask;
                            // Items that are not assets are read from their URL.
                            remoteMetadataTask.execute(new String[] { pendingTrack.uri });
                        }
                    }
                }
                else {
                    if (mainHandler != null) {
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_GETTING_METADATA);
                            }
                        });
                    }
                }
                break;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Any case that leaves result false is also passed to the base class after its own
        // handling.
        boolean result = true;

        Intent intent;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.refresh:
                // Save playback state to be able to restore it when the playlist is re-freshed
                savePlaybackState();

                // Start updating files
                expandPlaylist();
                break;
            case R.id.stop:
                // Stop playback
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null, this,
                                        audioService.getClass());
                    startService(intent);
                }
                break;
            case R.id.share:
                // The share text comes from the service's now-playing text and shareable URL when
                // it has a prepared track. Otherwise it comes from the activity's current item,
                // and failing that it is a "listening to" line with the app title.
                String theme = "";
                if (audioService != null &&
                    audioService.isPrepared()) {
                    String nowPlayingSongs = audioService.getNowPlayingText();
                    // The no_track placeholder is never shared as a title.
                    if (nowPlayingSongs != null &&
                        nowPlayingSongs.length() > 0 &&
                        !nowPlayingSongs.equals(
                            getString(R.string.no_track))) {
                        theme = getString(R.string.listening_to, nowPlayingSongs);
                    }

                    // Include online audio item URL in message, if any
                    AudioItem audioSong = audioService.getCurrentItem();
                    if (audioSong != null &&
                        audioSong.isRemote()) {
                        // A space separates the text and the URL only when there is text.
                        if (theme.length() > 0) theme += " ";
                        theme += audioSong.uri;
                    }
                }
                else if (playlist != null &&
                    playlist.getCurrentIndex() != -1) {
                    AudioItem item2 =
                        playlist.getCurrentItem();
                    theme = describeTrack(item2);
                }

                if (theme.length() == 0) {
                    theme = getString(R.string.listening_to,
                                      AppTitles.getTitle(this, themeIndex));
                }

                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, theme);
                startActivity(intent);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                // Returning false still lets the base class see the item, after the mode has been
                // set.
                result = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                result = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                else {
                    // Without a playlist the mode is not changed, and the item is left to the base
                    // class.
                    result = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                else {
                    result = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                else {
                    result = false;
                }
                break;
            default:
                result = false;
                break;
        }

        if (!result) {
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Get managers
        broadcastManager = LocalBroadcastManager.getInstance(this);

        // Set toolbar title
        setToolbarTitle(R.string.Audio587336_activity_title);

        // Inflate music controls
        int id = R.id.music_controls;
        ViewStub controlsStub = (ViewStub) findViewById(id);
        if (controlsStub != null) {
            id = R.layout.music_controls;
            controlsStub.setLayoutResource(id);
            // NO_ID keeps the id that the music_controls layout gives its root view, instead of
            // assigning one from the stub.
            controlsStub.setInflatedId(View.NO_ID);
            View musicControls = controlsStub.inflate();
            if (musicControls == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

        // Initialize playback service controls
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        id = R.id.prev;
        ImageButton audioPreviousControl = (ImageButton) findViewById(id);
        if (audioPreviousControl != null) {
            audioPreviousControl.setOnClickListener(this);
        }

        id = R.id.next;
        ImageButton audioNextControl = (ImageButton) findViewById(id);
        if (audioNextControl != null) {
            audioNextControl.setOnClickListener(this);
        }

        id = R.id.indicator_shuffle;
        ImageButton indicatorShuffle = (ImageButton) findViewById(id);
        if (indicatorShuffle != null) {
           indicatorShuffle.setOnClickListener(this);
        }

        id = R.id.indicator_repeat;
        ImageButton indicatorRepeat = (ImageButton) findViewById(id);
        if (indicatorRepeat != null) {
            indicatorRepeat.setOnClickListener(this);
        }

        // Initialize recycler view
        int recyclerViewId = R.id.recycler;
        recyclerView = (RecyclerView) findViewById(recyclerViewId);
        // Changes to the rows do not change the size of the RecyclerView itself.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Get the app title index used in share messages
        if (themeIndex == -1) {
            // Looked up only once; -1 means no title has been chosen yet.
            themeIndex = AppTitles.getIndex(this);
        }

        // Restore interface state from bundle, if any
        boolean startAsyncTask = false;
        if (savedInstanceState != null) {
            // If the activity was destroyed and restored and the track information dialog was
            // visible, set the dialog to be shown
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");

            // Get earlier value of last bad URL to prevent redundant errors
            lastBadUrl = savedInstanceState.getString("LastBad7Html");

            // A pendingTrack in the bundle means a metadata lookup was running; onPrepareDialog
            // starts it again when the progress dialog is restored.
            pendingTrack = savedInstanceState.getParcelable("GettingTrackInfo");
            // This only selects the load age passed below.
            startAsyncTask = showingTrackInfo || (pendingTrack != null);

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // Restore action view state
            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Get settings from intent
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            intent.getBooleanExtra("fromNotification", false);
        }
        // Always false here, so only autoPlayTrack from the intent can start playback on bind.
        autoPlayPending = false;

        // Load or build the playlist unless the playlist manager is already loading it
        boolean loadPlaylist = !Audio587336_PlaylistManager.isLoadingOrExpanding(this);
        if (loadPlaylist) {
            // Check whether playlist can be expanded
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio587336_track_types, R.array.Audio587336_track_files);

            if (playlistExpandable) {
                needRefresh = true;

                // With the track dialog open or a lookup pending, 0 is passed instead of the limit
                // of TRACK_INFO_MAX_AGE_MS (86,400,000 ms).
                loadPlaylist(!showingTrackInfo && !startAsyncTask ?
                    TRACK_INFO_MAX_AGE_MS : 0L);
            }
            else {
                // Create new playlist
                Playlist.PlaylistBuilder playlistBuilder =
                    new Playlist.PlaylistBuilder(this);
                // Same name as in expandPlaylist, so the built list and the expanded list carry the
                // same identity.
                playlistBuilder.name = "Audio587336/playlist_1026149_879380_587336";
                Playlist.PlaylistBuilder resourceBuilder = playlistBuilder.fromResources(
                    this,
                    R.array.Audio587336_track_files,
                    R.array.Audio587336_track_titles,
                    R.array.Audio587336_track_descriptions,
                    R.array.Audio587336_track_types);
                // The modes come from the shared preferences, not from the resources.
                resourceBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.ownerClassName = getClass().getName();
                playlist = resourceBuilder.build();

                // Show the new playlist
                refreshPlaylistAdapter();
            }
        }
        else {
            // On a first start the flags come from the resources. After recreation, the values
            // restored from the bundle are kept.
            if (savedInstanceState == null) {
                // If the activity is being started the first time, get the value from the
                // playlist resources
                needRefresh = playlistExpandable = Playlist.isExpandable(
                    this, R.array.Audio587336_track_types, R.array.Audio587336_track_files);
            }

            // An expansion that is still running marks the refresh action as in progress. With no
            // menu yet, this only sets refreshSpinning for onCreateOptionsMenu to apply.
            if (Audio587336_PlaylistManager.isExpanding(this)) {
                stopRefreshAnimation();
            }
        }

        // Let the volume keys control the music stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Load advertising banner
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Get initial device rotation
        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            // Stays -1 when the default display is not available.
            displayRotation = defaultDisplay.getRotation();
        }

        // Apply theme colors
        applyThemeColors(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Bind the playback service if it is not bound or being bound yet
        if (!serviceBound && !bindRequested) {
            // bindRequested prevents a second bind while the first is still connecting. onStop
            // resets it only after unbinding.
            bindRequested = true;

            Intent audioIntent =
                new Intent("com.elravia.new_music_marwa_loud.audio.action.START", null, this,
                           AudioService.class);
            audioIntent.putExtra("com.elravia.new_music_marwa_loud.extra.PLAYER_TYPE", 0);
            bindService(audioIntent, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        // Register service receiver
        if (audioReceiver == null) {
            // Receivers are registered in onStart and unregistered in onStop, so broadcasts are
            // handled only between the two. A null field means the receiver is not registered.
            IntentFilter filter =
                new IntentFilter("com.elravia.new_music_marwa_loud.broadcast.STATE_CHANGED");
            filter.addAction("com.elravia.new_music_marwa_loud.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.elravia.new_music_marwa_loud.broadcast.POSITION_CHANGED");
            filter.addAction("com.elravia.new_music_marwa_loud.broadcast.TRACK_CHANGED");
            filter.addAction("com.elravia.new_music_marwa_loud.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        // Register set-ringtone service receiver
        if (ringtoneReceiver == null) {
            IntentFilter filter =
                new IntentFilter("com.elravia.new_music_marwa_loud.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.elravia.new_music_marwa_loud.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        // Register playlist manager receiver
        if (playlistReceiver == null) {
            IntentFilter filter =
                new IntentFilter("com.elravia.new_music_marwa_loud.Audio587336.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.elravia.new_music_marwa_loud.Audio587336.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.elravia.new_music_marwa_loud.Audio587336.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.elravia.new_music_marwa_loud.Audio587336.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.elravia.new_music_marwa_loud.Audio587336.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Refresh UI in case the state of the service has changed while the activity was not
        // running or at activity start
        refreshPlayerUi();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists are refreshed on return. An EXPANDED status triggers another
        // expansion, SAVED reloads the saved file within the 24-hour limit, and any other status
        // does nothing.
        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Audio587336_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(TRACK_INFO_MAX_AGE_MS);
            }
        }
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            Intent intent;
            int id = v.getId();

            if (id == R.id.play) {
                // Start or restart playback of the current track in the service
                if (audioService != null) {
                    // The play button always hands this activity's playlist to the service and
                    // starts its current index, or index 0 when there is no playlist.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    intent =
                        new Intent(audioService.getPlayAction(), null, this,
                                   audioService.getClass());
                    if (playlist != null) {
                        intent.putExtra("com.elravia.new_music_marwa_loud.extra.TRACK_INDEX", playlist.getCurrentIndex());
                    }
                    else {
                        intent.putExtra("com.elravia.new_music_marwa_loud.extra.TRACK_INDEX", 0);
                    }
                    intent.putExtra("com.elravia.new_music_marwa_loud.extra.PLAYER_TYPE", 0);
                    startService(intent);
                }
            }
            else if (id == R.id.pause) {
                // Pause playback in the service
                if (audioService != null) {
                    intent = new Intent(
                        audioService.getPauseAction(), null, this,
                        audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.stop) {
                // Stop playback in the service
                if (audioService != null) {
                    intent = new Intent(
                        audioService.getStopAction(), null, this,
                        audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.prev) {
                // Send move to previous item command to service if it plays this playlist
                if (isPlayingCurrentPlaylist()) {
                    // Previous and next go to the service only while it plays this playlist.
                    // Otherwise only the local current index moves and the rows are redrawn,
                    // without starting playback.
                    intent = new Intent(
                        audioService.getPreviousAction(), null, this,
                        audioService.getClass());
                    startService(intent);
                }
                else {
                    // If this activity does not have a playlist, show an error message
                    if (playlist != null) {
                        // Move to previous item
                        playlist.previous();

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.next) {
                // Send move to next item command to service if it plays this playlist
                if (isPlayingCurrentPlaylist()) {
                    intent = new Intent(
                        audioService.getNextAction(), null, this,
                        audioService.getClass());
                    startService(intent);
                }
                else {
                    // If this activity does not have a playlist, show an error message
                    if (playlist != null) {
                        // Move to next item
                        playlist.next(Playlist.AdvanceReason.MANUAL);

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.indicator_shuffle) {
                // Toggle shuffle playback state in the list
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                                   getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                                   getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                // Cycle repeat playback state in the list
                Playlist.RepeatMode mode = getRepeatMode();
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for
                // each step.
                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                      getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                      getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                      getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int statusBarColor) {
        // -1 means no background color. The controls then keep their background, but text and
        // button colors are still applied.
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;

            // Apply color to background of music controls
            int id = R.id.music_controls;
            LinearLayout controlsLayout = (LinearLayout) findViewById(id);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
        }

        // Apply color to text views and buttons in music controls
        applyThemeColors(statusBarColor);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configurationChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Metadata task
        if (pendingTrack != null) {
            // Written only while a lookup is pending; onCreate treats its presence as a lookup to
            // restart.
            outState.putParcelable("GettingTrackInfo", pendingTrack);
        }

        // Last bad URL
        outState.putString("LastBad7Html", lastBadUrl);

        // Track information
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The offset is read from the live dialog. When the dialog is not shown, no offset is
        // written, and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        // Save action view state
        outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        // Player status text
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Save playlist to internal storage
        if (playlistExpandable &&
            !Audio587336_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // Stop the cache sync task, if any
        if (cacheTask != null) {
            // Cancelling ends CacheSyncTask's loop and keeps its onPostExecute from redrawing.
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Only unbind from service if it is currently bound
        if (serviceBound) {
            // unbindService throws IllegalArgumentException for a connection that is not bound,
            // hence the serviceBound guard.
            unbindService(playbackConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Free references to views
        titleView = null;
        // setTrackTitle and refreshPlayerUi look these views up again when they are needed.
        seekBar = null;

        // Clears refreshSpinning, so no refresh state is carried into the next menu.
        startRefreshAnimation();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Save list position and playback state
        savePlaybackState();

        configurationChanging = false;
    }

    @Override
    protected void onDestroy() {
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }

        pendingTrack = null;
        audioService = null;

        super.onDestroy();
    }

//==============================================================================================
//	PlaylistAdapter.OnTrackClickListener implementation methods
//==============================================================================================

    @Override
    public final void onTrackClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1) for a row that is being
        // removed, are ignored.
        if (position < 0) return;

        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

//==============================================================================================
//	PlaylistAdapter.OnTrackContextListener implementation methods
//==============================================================================================

    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        // Every entry uses its action constant as the group id and the track position as the item
        // id; onContextItemSelected reads them back the same way. Nothing is added for an invalid
        // position.
        if (playlist != null &&
            playlist.isValidIndex(position)) {
            AudioItem item =
                playlist.getItem(position);

            // The item can have been deleted right before the menu is shown
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(CONTEXT_MENU_SHOW_INFO, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Set common context menu options according to settings
            if (ringtoneMenuEnabled && hasTelephony()) {
                menu.add(CONTEXT_MENU_SET_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(CONTEXT_MENU_SET_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(CONTEXT_MENU_SET_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(CONTEXT_MENU_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int menuId = item.getItemId();
        // -1 carries no track position, so the item is left to the base class.
        if (menuId == -1) {
            return super.onContextItemSelected(item);
        }

        // The group id holds the CONTEXT_MENU_* action, while menuId holds the playlist position.
        int itemId = item.getGroupId();

        switch (itemId) {
            case CONTEXT_MENU_SHOW_INFO:
                if (playlist != null) {
                    AudioItem track = playlist.getItem(menuId);

                    // The item can have been deleted right before the menu is shown
                    if (track != null) {
                        track.type.isLiveStream();

                        pendingTrack = track;
                        showDialog(DIALOG_GETTING_METADATA);
                    }
                }
                break;
            case CONTEXT_MENU_SET_RINGTONE:
            case CONTEXT_MENU_SET_NOTIFICATION:
            case CONTEXT_MENU_SET_ALARM:
            {
                boolean enabled;
                int requestCode;
                // Each sound type has its own request code, so the permission result can tell
                // which type to set.
                if (itemId == CONTEXT_MENU_SET_RINGTONE) {
                    enabled = ringtoneMenuEnabled;
                    requestCode = PERMISSION_REQUEST_SET_RINGTONE;
                }
                else if (itemId == CONTEXT_MENU_SET_ALARM) {
                    enabled = alarmMenuEnabled;
                    requestCode = PERMISSION_REQUEST_SET_ALARM;
                }
                else {
                    enabled = notificationMenuEnabled;
                    requestCode = PERMISSION_REQUEST_SET_NOTIFICATION;
                }

                if (enabled) {
                    // On API 23 and later, writing system settings is checked first; the storage
                    // permission step follows in saveWithStoragePermission.
                    if (canWriteSettings()) {
                        saveWithStoragePermission(requestCode, menuId);
                    }
                    else {
                        requestWriteSettingsPermission(requestCode, menuId);
                    }
                }
                break;
            }
            case CONTEXT_MENU_SHARE:
            {
                if (shareMenuEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem trackItem =
                            playlist.getItem(menuId);
                        if (trackItem != null) {
                            String shareText = describeTrack(trackItem);
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to, AppTitles.getTitle(this, themeIndex));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareText);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            }
            case CONTEXT_MENU_DOWNLOAD_AND_PLAY:
            {
                if (playlist != null) {
                    AudioItem trackItem =
                        playlist.getItem(menuId);
                    // Only online items that are not live streams can be cached
                    if (trackItem != null && trackItem.isCacheable() &&
                        !trackItem.type.isLiveStream()) {
                        // Each PendingIntent gets a fresh request code from IdGenerator, so it is
                        // not matched to, and replaced by, an earlier one with an equal intent.
                        int serviceRequestCode = IdGenerator.next();

                        Playlist currentPlaylist = playlist;
                        String name = trackItem.title;

                        Intent audioIntent =
                            new Intent("com.elravia.new_music_marwa_loud.audio.action.PLAY", null, this,
                                       AudioService.class);
                        audioIntent.putExtra("com.elravia.new_music_marwa_loud.extra.TRACK_INDEX", menuId);
                        audioIntent.putExtra("com.elravia.new_music_marwa_loud.extra.PLAYER_TYPE", 0);

                        if (currentPlaylist != null) {
                            audioIntent.putExtra(
                                "com.elravia.new_music_marwa_loud.extra.PLAYLIST_ID",
                                currentPlaylist.id);
                        }

                        audioIntent.putExtra("com.elravia.new_music_marwa_loud.extra.PLAYLIST_MANAGER_PREFIX",
                                             Audio587336_PlaylistManager.getActionPrefix());

                        if (name != null && !name.isEmpty()) {
                            audioIntent.putExtra("com.elravia.new_music_marwa_loud.extra.TITLE", name);
                        }

                        // Lets the service load this playlist again if needed
                        Intent loadIntent =
                            Audio587336_PlaylistManager.createLoadIntent(
                                this, FILE_PLAYLIST);
                        PendingIntent loadPendingIntent =
                            PendingIntent.getService(this, IdGenerator.next(),
                                                     loadIntent, 0);
                        audioIntent.putExtra("com.elravia.new_music_marwa_loud.extra.PLAYLIST_LOAD_INTENT",
                                             loadPendingIntent);

                        // Intent that starts playback once the download is done
                        PendingIntent play =
                            PendingIntent.getService(this,
                                                     serviceRequestCode, audioIntent, 0);
                        // A null PendingIntent means the play request could not be created, so the
                        // user sees an error instead.
                        if (play != null) {
                            // With the cache service bound, the download starts directly.
                            // Otherwise a DOWNLOAD intent starts the service with the URL and the
                            // play intent.
                            if (audioCacheService != null) {
                                audioCacheService.download(trackItem.uri, false, true, play);
                            }
                            else {
                                // Start the cache service with a download request
                                Intent cacheIntent =
                                    new Intent("com.elravia.new_music_marwa_loud.AudioCache.action.DOWNLOAD",
                                               null,
                                               getApplicationContext(),
                                               AudioCacheService.class);
                                cacheIntent.putExtra("com.elravia.new_music_marwa_loud.extra.FROM_URI",
                                                     trackItem.uri);
                                cacheIntent.putExtra("com.elravia.new_music_marwa_loud.extra.AUTOPLAY",
                                                     true);
                                cacheIntent.putExtra("com.elravia.new_music_marwa_loud.extra.AUTOPLAY_INTENT", play);

                                startService(cacheIntent);
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            case CONTEXT_MENU_DOWNLOAD:
                if (playlist != null) {
                    AudioItem trackItem =
                        playlist.getItem(menuId);
                    // Only online items that are not live streams can be cached
                    if (trackItem != null && trackItem.isCacheable() &&
                        !trackItem.type.isLiveStream()) {
                        // A plain download follows the same routing, without autoplay.
                        if (audioCacheService != null) {
                            audioCacheService.download(
                                trackItem.uri);
                        }
                        else {
                            // Start download
                            Intent intent =
                                new Intent("com.elravia.new_music_marwa_loud.AudioCache.action.DOWNLOAD",
                                           null,
                                           getApplicationContext(),
                                           AudioCacheService.class);
                            intent.putExtra("com.elravia.new_music_marwa_loud.extra.FROM_URI",
                                            trackItem.uri);
                            intent.putExtra("com.elravia.new_music_marwa_loud.extra.AUTOPLAY",
                                            false);
                            startService(intent);
                        }
                    }
                }
                break;
            case CONTEXT_MENU_CANCEL_DOWNLOAD:
                // Cancelling needs the bound cache service; without it this entry does nothing.
                if (playlist != null && audioCacheService != null) {
                    AudioItem trackItem =
                        playlist.getItem(menuId);
                    if (trackItem != null) {
                        audioCacheService.cancel(trackItem.uri);
                    }
                }
                break;
            case CONTEXT_MENU_PLAY:
            case CONTEXT_MENU_RESUME:
                // Play and resume both go through playTrack.
                playTrack(menuId);
                break;
            case CONTEXT_MENU_PAUSE:
                // Pause only if the service plays this playlist and the passed item is the current one
                if (audioService != null &&
                    playlist != null &&
                    playlist.isSameAs(audioService.getPlaylist()) &&
                    playlist.isCurrentIndex(menuId)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    Intent intent =
                        new Intent(audioService.getPauseAction(), null, this,
                                   audioService.getClass());
                    startService(intent);
                }
                break;
            case CONTEXT_MENU_STOP:
                // Stop only if the service plays this playlist and the passed item is the current one
                if (audioService != null &&
                    playlist != null &&
                    playlist.isSameAs(audioService.getPlaylist()) &&
                    playlist.isCurrentIndex(menuId)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    Intent intent =
                        new Intent(audioService.getStopAction(), null, this,
                                   audioService.getClass());
                    startService(intent);
                }
                break;
            case CONTEXT_MENU_RESTART:
            {
                // Reset the saved position of the item, rewinding it if it is the current one
                if (audioService != null &&
                    playlist != null) {
                    boolean changed = false;
                    // For the item the service is playing, playback is rewound to 0 and its saved
                    // cache position is reset. For any other item, only the saved position is
                    // reset, and only while the cache service is bound. changed decides whether
                    // the rows are redrawn.
                    if (playlist.isSameAs(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(menuId)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);

                        if (audioCacheService != null) {
                            audioCacheService.setPosition(playlist.getItemUri(menuId), 0);
                        }
                        changed = true;
                    }
                    else if (audioCacheService != null) {
                        audioCacheService.setPosition(playlist.getItemUri(menuId), 0);
                        changed = true;
                    }

                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            case CONTEXT_MENU_DELETE:
                if (playlist != null) {
                    AudioItem trackItem =
                        playlist.getItem(menuId);
                    if (trackItem != null) {
                        // Deletion goes to the bound cache service, or starts it with a DELETE
                        // intent.
                        if (audioCacheService != null) {
                            audioCacheService.delete(trackItem.uri);
                        }
                        else {
                            Intent intent =
                                new Intent("com.elravia.new_music_marwa_loud.AudioCache.action.DELETE",
                                           null,
                                           getApplicationContext(),
                                           AudioCacheService.class);
                            intent.putExtra("com.elravia.new_music_marwa_loud.extra.FROM_URI",
                                            trackItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

//==============================================================================================
//	Methods
//==============================================================================================

    /**
     * Writes the list position and playback state to the activity's preferences
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            // findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible; that
            // case is saved as 0.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) index = 0;

            // getPreferences is private to this activity, unlike getPrefs, which holds the
            // playback modes.
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor prefsEditor = prefs.edit();
                if (prefsEditor != null) {
                    prefsEditor.putInt("listIndex", index);

                    if (playlist != null) {
                        // Player status
                        prefsEditor.putString("playerState", playlist.playState.name());

                        // Player index
                        prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, before onPause returns.
                    prefsEditor.commit();
                }
            }
        }
    }

    /**
     * Loads the saved playlist through the playlist manager.
     *
     * @param maxAgeMs Maximum age of the saved playlist in milliseconds
     */
    private void loadPlaylist(long maxAgeMs) {
        Intent loadIntent = new Intent("com.elravia.new_music_marwa_loud.Audio587336.PlaylistManager.action.LOAD",
            null, this, Audio587336_PlaylistManager.class);
        loadIntent.putExtra("com.elravia.new_music_marwa_loud.PlaylistManager.extra.FILENAME", FILE_PLAYLIST);
        loadIntent.putExtra("com.elravia.new_music_marwa_loud.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMs);

        startService(loadIntent);
    }

    /**
     * Saves the current playlist through the playlist manager.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.elravia.new_music_marwa_loud.Audio587336.PlaylistManager.action.SAVE",
            null, this, Audio587336_PlaylistManager.class);
        saveIntent.putExtra("com.elravia.new_music_marwa_loud.PlaylistManager.extra.FILENAME", FILE_PLAYLIST);
        // This must be set before the SAVE intent is started, since the intent itself carries only
        // the file name.
        Audio587336_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Expands the playlist, refreshing and saving the list.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.elravia.new_music_marwa_loud.Audio587336.PlaylistManager.action.EXPAND",
            null, getApplicationContext(),
            Audio587336_PlaylistManager.class);

        // Build the playlist to be expanded
        Playlist.PlaylistBuilder playlistBuilder =
            new Playlist.PlaylistBuilder(this);
        // Only the name, load mode, modes and owner are set here; the resource array ids are passed
        // to the manager as extras below.
        playlistBuilder.name = "Audio587336/playlist_1026149_879380_587336";
        playlistBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
        playlistBuilder.shuffleMode = getShuffleMode();
        playlistBuilder.repeatMode = getRepeatMode();
        playlistBuilder.ownerClassName = getClass().getName();
        Playlist currentPlaylist = playlistBuilder.build();

        Audio587336_PlaylistManager.setCurrentPlaylist(
            currentPlaylist);

        // Set extras
        intent.putExtra("com.elravia.new_music_marwa_loud.PlaylistManager.extra.FILES_RES_ID",
            R.array.Audio587336_track_files);
        intent.putExtra("com.elravia.new_music_marwa_loud.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Audio587336_track_titles);
        intent.putExtra("com.elravia.new_music_marwa_loud.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Audio587336_track_descriptions);
        intent.putExtra("com.elravia.new_music_marwa_loud.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Audio587336_track_types);

        intent.putExtra("com.elravia.new_music_marwa_loud.PlaylistManager.extra.FILENAME", FILE_PLAYLIST);
        // The EXPANDED broadcast handler does not call savePlaylist; saving is requested here
        // instead.
        intent.putExtra("com.elravia.new_music_marwa_loud.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        // Update the refresh action while the playlist expands
        stopRefreshAnimation();
    }

    /**
     * Hands the given playlist to the service, keeping the service's current track if the service
     * was playing an equivalent playlist.
     *
     * @param newPlaylist Playlist to give to the service
     */
    private void updateServicePlaylist(Playlist newPlaylist) {
        // Does nothing while the service is unbound or when given null. When the service has no
        // playlist yet, the new one is simply handed over at the end.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureInitialized();
                if (!servicePlaylist.isEqualTo(playlist)) {
                    // A service playlist with different content belongs to something else the
                    // service is playing. It is left untouched, and the service keeps its own list
                    // and position.
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }

                    // Find the service's current track in the new playlist
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    // The service's index is trusted only when the item it points at is the item
                    // the service reports as current. Otherwise the current item is searched for
                    // in the new list, first as an item and then by URL, so a rebuilt list whose
                    // objects differ can still find the same track.
                    if (trackIndex == -1 ||
                        !AudioItem.areSame(servicePlaylist.getItem(trackIndex),
                            audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            trackIndex = newPlaylist.indexOf(currentItem);
                            if (trackIndex == -1)
                                trackIndex = newPlaylist.indexOfUri(currentItem.uri);
                        }
                        else {
                            trackIndex = -1;
                        }
                    }

                    // Update current index for the new playlist if it is valid
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        // An index of -1 or out of range leaves the new playlist's own current
                        // index as it was.
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }

                // Carries the service's play state over, so the new playlist reports the same
                // state as the service after the swap.
                newPlaylist.playState = audioService.getPlayState();
            }

            // startIndex is reset to 0 every time the service receives a playlist from this
            // activity, as in every other setPlaylist call here.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Sets or refreshes the list adapter, restores the list position and starts any pending auto-play.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView == null) {
            return;
        }

        // Create adapter if not created yet
        if (recyclerView.getAdapter() == null) {
            // The first call creates the adapter with this activity as click and context listener.
            // Later calls only swap the playlist.
            PlaylistAdapter adapter = new PlaylistAdapter(
                this, this, this,
                playlist, R.layout.audio_list_row_audio587336);
            recyclerView.setAdapter(adapter);
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Restore list view position
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            // listIndex is written by savePlaybackState; 0 when it was never saved.
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }

        // Start pending auto-play, if any
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                // Do not auto-play if the service is already playing this list
                boolean playingCurrentSongsPackage =
                    playlist.isSameAs(
                        audioService.getPlaylist());
                // Plays when the service is stopped, or when it is paused on a different playlist.
                // && binds tighter than ||, so a stopped service plays whatever its playlist.
                if (audioService.isStopped() ||
                    audioService.isPaused() &&
                        !playingCurrentSongsPackage) {
                    playTrack(autoPlayTrack);
                }
                // Cleared even when nothing was played, so the request is not retried.
                autoPlayTrack = -1;
            }
            else {
                if (autoPlayPending) {
                    // Do not auto-play if the service is already playing this list
                    boolean playingCurrentSongsPackage =
                        playlist.isSameAs(
                            audioService.getPlaylist());
                    if (audioService.isStopped() ||
                        audioService.isPaused() &&
                            !playingCurrentSongsPackage) {
                        playTrack(0);
                    }
                }
                else {
                    // Do nothing if no autoplay is requested
                    return;
                }
            }

            autoPlayPending = false;
        }
    }

    /**
     * Applies the theme colors to the music controls.
     *
     * @param textColor Text color for the control panel or -1 to read it from the toolbar theme
     */
    private void applyThemeColors(int textColor) {
        // -1 means "read the toolbar theme's primary color". Because -1 is the sentinel, opaque
        // white (0xFFFFFFFF, which equals -1) cannot be passed as a color. When the theme
        // attribute resolves to 0, tintColor keeps its previous value, initially 0xDFFFFFFF.
        if (textColor == -1) {
            int theme = ThemeUtils.resolveResourceId(
                this, R.attr.toolbar_theme);
            if (theme != 0) {
                textColor = ThemeUtils.getPrimaryTextColor(
                    ThemeUtils.getThemedContext(this, theme));
                tintColor = textColor;
            }
        }
        else {
            tintColor = textColor;
        }

        // Indicator inactive tint color is the same as regular buttons by default
        inactiveTintColor = tintColor;

        int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            // The secondary color from the theme tints the shuffle and repeat indicators while
            // they are inactive. Without a theme they use tintColor.
            inactiveTintColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, theme), tintColor);
        }

        View view;
        view = findViewById(R.id.play);
        if (view != null) {
            ImageView playView = (ImageView) view;
            playView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        view = findViewById(R.id.pause);
        if (view != null) {
            ImageView pauseView = (ImageView) view;
            pauseView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        view = findViewById(R.id.track_title);
        if (view != null) {
            TextView playerStatus = (TextView) view;
            playerStatus.setTextColor(tintColor);
        }

        view = findViewById(R.id.time_current);
        if (view != null) {
            TextView currentTimeView = (TextView) view;
            currentTimeView.setTextColor(tintColor);
        }

        view = findViewById(R.id.prev);
        if (view != null) {
            ImageView prevView = (ImageView) view;
            prevView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        view = findViewById(R.id.next);
        if (view != null) {
            ImageView nextView = (ImageView) view;
            nextView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        view = findViewById(R.id.indicator_shuffle);
        if (view != null) {
            ImageView shuffleImage = (ImageView) view;
            shuffleImage.setColorFilter(inactiveTintColor, PorterDuff.Mode.SRC_IN);
        }

        view = findViewById(R.id.indicator_repeat);
        if (view != null) {
            ImageView repeatImage = (ImageView) view;
            repeatImage.setColorFilter(inactiveTintColor, PorterDuff.Mode.SRC_IN);
        }

        view = findViewById(R.id.time_total);
        if (view != null) {
            TextView totalTimeView = (TextView) view;
            totalTimeView.setTextColor(tintColor);
        }
    }

    /**
     * Returns true if the audio service is bound and its current playlist is this activity's playlist.
     *
     * @return True if this activity is displaying information for the current playing playlist and false otherwise
     */
    private boolean isPlayingCurrentPlaylist() {
        // Also false while the service is unbound or there is no playlist.
        return (
            audioService != null &&
                playlist != null &&
                playlist.isSameAs(
                    audioService.getPlaylist()));
    }

    /**
     * Returns true if the cached file exists on the storage.
     *
     * @param path Path of the cached file as known to the cache service
     */
    private boolean isCachedFilePresent(String path) {
        // False while the cache service is unbound or the path is null or empty; otherwise the
        // mapped cache file is checked on disk.
        return audioCacheService != null && path != null && path.length() > 0 &&
            new File(audioCacheService.getCacheFilePath(path)).exists();
    }

    /**
     * Sets an item as a ring-tone if the storage permission has been granted, or requests it otherwise
     *
     * @param requestCode Code to identify the request if needed
     * @param index       Index of the item that must be saved as a ring- tone
     */
    private void saveWithStoragePermission(int requestCode, int index) {
        // Save request code and index, even if they are to be reset afterwards
        permissionRequestCode = requestCode;
        // The fields outlive this call because the rationale dialog and the permission result
        // report only the request code.
        pendingItemIndex = index;

        int result = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (result != PackageManager.PERMISSION_GRANTED) {
            // Check whether the user has already denied this permission before
            boolean needsDialog = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            // shouldShowRequestPermissionRationale is true after an earlier denial without "don't
            // ask again"; in that case the explanation is shown first.
            if (needsDialog) {
                // Explain the request before asking for the permission
                showConfirmDialog(
                    getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // Launch system-managed permission request
                                    ActivityCompat.requestPermissions(
                                        Audio587336.this,
                                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                        permissionRequestCode);
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    // Reset pending item since it has been canceled by the user
                                    permissionRequestCode = -1;
                                    pendingItemIndex = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog) {
                            // Reset pending item since it has been canceled by the user
                            permissionRequestCode = -1;
                            pendingItemIndex = -1;
                        }
                    });
            }
            else {
                // Prompt user for permission directly
                ActivityCompat.requestPermissions(
                    this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                    permissionRequestCode);
            }
        }
        else {
            // Already granted: the sound is set at once and the pending fields are reset.
            switch (requestCode) {
                case PERMISSION_REQUEST_SET_RINGTONE:
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case PERMISSION_REQUEST_SET_NOTIFICATION:
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case PERMISSION_REQUEST_SET_ALARM:
                    setRingtone(pendingItemIndex,
                                RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            // Reset request code and index
            permissionRequestCode = -1;
            pendingItemIndex = -1;
        }
    }

    @Override
    public void onRequestPermissionsResult(
        int requestCode, String[] permissions, int[] grantResults) {
        // grantResults is empty when the request was interrupted, which counts as denied. The
        // pending fields are reset for every request code, including after super.
        switch (requestCode) {
            case PERMISSION_REQUEST_SET_RINGTONE: {
                // Set the item as a ring-tone if the permission was granted
                if (grantResults.length > 0 && grantResults[0] ==
                    PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case PERMISSION_REQUEST_SET_NOTIFICATION: {
                // Set the item as a notification sound if the permission was granted
                if (grantResults.length > 0 && grantResults[0] ==
                    PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case PERMISSION_REQUEST_SET_ALARM:
                // Set the item as an alarm if the permission was granted
                if (grantResults.length > 0 && grantResults[0] ==
                    PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Reset request code and index
        permissionRequestCode = -1;
        pendingItemIndex = -1;
    }

    /**
     * Asks the user to allow this app to edit system settings (like setting ring-tones).
     *
     * @param requestCode Code to identify the request if needed
     * @param index       Index of the item that must be saved as a ring- tone
     */
    private void requestWriteSettingsPermission(int requestCode, int index) {
        // Save request code and index, even if they are to be reset afterwards
        permissionRequestCode = requestCode;
        pendingItemIndex = index;

        showConfirmDialog(
            getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE: {
                            // Open the system screen for changing system settings
                            Intent intent =
                                new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.elravia.new_music_marwa_loud"));
                            // Request code 50 is matched in onActivityResult.
                            startActivityForResult(intent, 50);
                            break;
                        }
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            // Reset pending item since it has been canceled by the user
                            permissionRequestCode = -1;
                            pendingItemIndex = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog) {
                    // Reset pending item since it has been canceled by the user
                    permissionRequestCode = -1;
                    pendingItemIndex = -1;
                }
            });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Result of the system settings permission screen
        if (requestCode == 50) {
            // The settings screen's result code is not used; canWrite is checked again. On
            // success, the storage step continues with the saved request code and index.
            if (canWriteSettings()) {
                if (permissionRequestCode != -1 &&
                    pendingItemIndex != -1) {
                    saveWithStoragePermission(permissionRequestCode, pendingItemIndex);
                }
            }
            else {
                // Reset pending ring-tone since the permission was not granted
                permissionRequestCode = -1;
                pendingItemIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Returns true if this app may write system settings and false otherwise.
     *
     * @return True if system settings can be written
     */
    private boolean canWriteSettings() {
        boolean permitted = true;

        // Permission for editing system settings is only defined in API levels 23 and later
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            permitted = android.provider.Settings.System.canWrite(this);
        }
        return permitted;
    }

    /**
     * Updates the refresh action's view and clears the pending flag.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        // refreshSpinning is always cleared, with or without a menu item.
        refreshSpinning = false;
    }

    /**
     * Updates the refresh action's view, or sets a flag so it is updated once the action exists.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            refreshSpinning = false;
        }
        else {
            // Without a menu item the state is deferred: onCreateOptionsMenu applies it when it
            // sees refreshSpinning, and the flag is saved in the bundle across recreation.
            refreshSpinning = true;
        }
    }

    /**
     * Shows a confirmation dialog with a single listener for positive and negative button clicks.
     *
     * @param message  Message with information to show to the user on the dialog
     * @param listener Listener object for dialog action selection
     * @param onCancel Listener object for dialog dismissal
     */
    private void showConfirmDialog(String message,
        DialogInterface.OnClickListener listener,
        DialogInterface.OnCancelListener onCancel) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // The same listener serves both buttons and tells them apart by its which argument.
        builder.setMessage(message).setPositiveButton(android.R.string.ok, listener);

        builder.setNegativeButton(android.R.string.cancel, listener);

        builder.setOnCancelListener(onCancel);

        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Sets visible either the play or the pause button.
     *
     * @param show    Show the pause button if this activity's playlist is playing or the play button otherwise
     */
    private void setPlayPauseVisible(boolean show) {
        // The pause button shows only when show is true and the service plays this playlist; in
        // every other case the play button shows.
        boolean playing = (show && isPlayingCurrentPlaylist());

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if(playing) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if(playing) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Sets the shuffle mode and updates shuffle icon in list, optionally showing a toast message
     *
     * @param shuffleMode Requested shuffle mode
     * @param message     Toast message to show if not null (pass null to prevent a message from showing)
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode,
                                String message) {
        // Set playlist mode in this activity's playlist
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        // Set playlist mode in service's playlist
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // The service playlist is shuffled only when hasSameOrder reports that it
                // differs from this activity's list, which was just shuffled above.
                boolean samePlaylist;
                if (playlist != null) {
                    samePlaylist = servicePlaylist.hasSameOrder(playlist);
                }
                else {
                    samePlaylist = false;
                }
                if (!samePlaylist) {
                    servicePlaylist.shuffle();
                }
            }
        }

        // Update the shuffle indicator
        updateShuffleIcon(shuffleMode);

        // Set playlist mode in preferences
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                // Stored in the shared audio preferences, where getShuffleMode reads it first.
                prefsEditor.putString(SHARED_PREF_PLAYLIST_MODE, shuffleMode.name());
                prefsEditor.commit();
            }
        }

        // Show a toast message to the user to describe the new mode
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Returns the playlist mode for this activity according to the persistent settings or the playlist data itself.
     *
     * @return Shuffle mode for this playlist
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode;

        // Use the saved preference, defaulting to sequential playback
        SharedPreferences prefs = getPrefs();
        // Since a default name is given, mode is null only when getPrefs returns null, so the
        // fallbacks below apply only then. valueOf throws IllegalArgumentException if the stored
        // string is not a ShuffleMode name.
        mode = (prefs != null ?
            Playlist.ShuffleMode.valueOf(
                prefs.getString(SHARED_PREF_PLAYLIST_MODE,
                    Playlist.ShuffleMode.SEQUENTIAL.name())) : null);

        // If there is no shuffle mode in preferences, get the shuffle mode from the activity playlist or the service
        // or default to sequential mode
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                mode = audioService.getShuffleMode();
            }
            else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * Updates the shuffle icon.
     *
     * @param mode Shuffle mode
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        int id = R.id.indicator_shuffle;
        ImageButton indicatorImage = (ImageButton) findViewById(id);
        if (indicatorImage != null) {
            // With SRC_IN, a color of 0 makes the icon fully transparent; it stays 0 for a mode
            // not handled below.
            int color = 0;
            switch (mode) {
                case SEQUENTIAL:
                    indicatorImage.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveTintColor;
                    break;
                // SHUFFLE keeps the current drawable and only takes the active tint.
                case SHUFFLE:
                    color = tintColor;
                    break;
            }
            indicatorImage.setColorFilter(
                color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the repeat mode and updates repeat icon in list, optionally showing a toast message
     *
     * @param repeatMode Requested repeat mode
     * @param message    Toast message to show if not null (pass null to prevent a message from showing)
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode,
                               String message) {
        if (audioService != null) {
            // Set repeat mode in service
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            // Set repeat mode in the playlist, in case the service
            // is not started yet
            playlist.repeatMode = repeatMode;
        }

        // Update the repeat indicator
        updateRepeatIcon(repeatMode);

        // Save repeat mode in preferences
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(SHARED_PREF_REPEAT_MODE, repeatMode.name());
                prefsEditor.commit();
            }
        }

        // Show a toast message to the user to describe the new mode
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Returns the repeat mode for this activity according to the persistent settings or the playlist data itself.
     *
     * @return Repeat mode
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode;

        // Use the saved preference, defaulting to no repeat
        SharedPreferences prefs = getPrefs();
        // As with the shuffle mode, the fallbacks below apply only without preferences, and a
        // stored name that is not a RepeatMode constant makes valueOf throw.
        mode = (prefs != null ?
            Playlist.RepeatMode.valueOf(
                prefs.getString(SHARED_PREF_REPEAT_MODE,
                    Playlist.RepeatMode.OFF.name())) : null);

        // If there is no repeat mode in preferences, get the repeat mode from the activity playlist or the service
        // or default to no repeat
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            }
            else if (audioService != null) {
                mode = audioService.getRepeatMode();
            }
            else {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    /**
     * Updates the repeat icon.
     *
     * @param mode Repeat mode
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        int id = R.id.indicator_repeat;
        ImageView indicatorImage = (ImageView) findViewById(id);
        if (indicatorImage != null) {
            int color = 0;
            // ONE_TRACK uses the repeat-one icon. OFF and ALL_TRACKS share the repeat icon and are
            // told apart by the tint.
            switch (mode) {
                case OFF:
                    indicatorImage.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveTintColor;
                    break;
                case ONE_TRACK:
                    indicatorImage.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = tintColor;
                    break;
                case ALL_TRACKS:
                    indicatorImage.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorImage.setColorFilter(
                        ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = tintColor;
                    break;
            }
            indicatorImage.setColorFilter(
                color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Returns the shared preferences holding the playlist modes.
     *
     * @return Shared preferences for the audio activities
     */
    private SharedPreferences getPrefs() {
        // A named file shared by all audio activities, unlike getPreferences, which is per
        // activity.
        return getSharedPreferences("com.elravia.new_music_marwa_loud.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Shows a short toast message, reusing the same toast
     *
     * @param text Text that is displayed in the toast message
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            // One Toast is reused, so a new message replaces the text shown instead of queueing
            // another toast.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Returns true if the given URL is not null and differs from the last bad URL.
     *
     * @param currentUrl Current audio item URL
     * @return True if the URL differs from the last bad URL
     */
    private boolean isNewBadUrl(String currentUrl) {
        // A null URL never counts as new.
        return currentUrl != null &&
            !currentUrl.equals(lastBadUrl);
    }

    /**
     * Fills the track information from the item and the stream server information, then shows the track information dialog.
     *
     * @param audioItem      Audio item whose information is shown
     * @param downloadResult Stream server information, or null or the empty result if there is none
     */
    private void showTrackInfo(final AudioItem audioItem, final DownloadResult downloadResult) {
        // Cleared at once on the caller's thread, so a state save during the post does not keep
        // the finished lookup.
        metadataTask = null;
        pendingTrack = null;

        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_GETTING_METADATA);

                    String trackInfoShoutcastText = "";
                    // Compared by reference: only the object returned by DownloadResult.empty()
                    // counts as "no server information".
                    if (downloadResult != null &&
                        downloadResult != DownloadResult.empty())
                    {
                        String newline = System.getProperty("line.separator");

                        // Example: item title "Station" with server title "Show" gives "Station",
                        // two line separators, then "Show". An empty server title keeps just the
                        // item title.
                        trackInfoTitle = downloadResult.getSongTitle().length() > 0 ? audioItem.title + newline + newline + downloadResult.getSongTitle()
                            : audioItem.title;

                        // A status of 0 reads as offline and any other value as online. The
                        // listener and bitrate lines follow, one per line.
                        String statusString =
                            (downloadResult.status != 0) ?
                                getString(R.string.metadata_status_online) :
                                getString(R.string.metadata_status_offline);
                        statusString +=
                            newline +
                                getString(R.string.metadata_current_listeners,
                                    downloadResult.currentListeners, downloadResult.uniqueListeners) +
                                newline +
                                getString(R.string.metadata_peak_listeners,
                                    downloadResult.peakListeners) +
                                newline +
                                getString(R.string.metadata_max_listeners,
                                    downloadResult.maxListeners) +
                                newline +
                                getString(R.string.metadata_bitrate,
                                    downloadResult.bitrate);

                        trackInfoShoutcastText = statusString;
                    }
                    else {
                        trackInfoTitle = audioItem.title;
                    }
                    trackInfoShoutcast = trackInfoShoutcastText;
                    // Artist, album and year are always empty here, so those sections are hidden.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    isNewBadUrl(audioItem.uri);
                }
            });
        }
    }

    /**
     * Builds the share text for a track from its title, album, artist and year, and its URL where it can be shared
     *
     * @param audioItem Audio item whose text is to be generated
     * @return The "listening to" text for the item
     */
    private String describeTrack(AudioItem audioItem) {
        String result = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;

                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                // Example: title "Intro" with album "Live" and artist "Band" gives "Intro (Live,
                // Band)". With only a year "Y", it gives "Intro (Y)".
                if (hasAlbum || hasArtist || hasYear) {
                    // Include the available details in parentheses
                    title = title + " (";
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) {
                            title += ", " + artist;
                        }

                        if (hasYear) {
                            title += ", " + year;
                        }
                    }
                    else {
                        if (hasArtist) {
                            title += artist;

                            if (hasYear) {
                                title += ", " + year;
                            }
                        }
                        else if (hasYear) {
                            title += year;
                        }
                    }

                    title += ")";
                }

                if (audioItem.isRemote()) {
                    // Include audio item URL in message
                    if (title.length() > 0) title += " ";
                    title += audioItem.uri;
                }

                result = title;
            }
            else {
                // Use the audio item URL or leave the message empty otherwise
                String uri = audioItem.uri;
                // Without a title, the URL alone is used, or an empty string if there is none.
                if (uri != null && uri.length() > 0) {
                    result = audioItem.uri;
                }
            }
        }

        // Every result, even an empty one, is wrapped in the listening_to text.
        result = getString(R.string.listening_to, result);

        return result;
    }

    /**
     * Returns true if the current device can make phone calls and false otherwise.
     *
     * @return True if the device can receive phone calls or false otherwise
     */
    private boolean hasTelephony() {
        // Defaults to true when no TelephonyManager is available; only PHONE_TYPE_NONE makes it
        // false.
        boolean result = true;

        TelephonyManager telephonyManager =
            (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                result = false;
            }
        }

        return result;
    }

    /**
     * Sets the status text shown as the track title.
     *
     * @param title Text to show
     */
    private void setTrackTitle(String title) {
        // statusText is stored even when the view is missing. It is saved in the bundle and
        // compared against no_track elsewhere.
        statusText = title;

        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }

        if (titleView != null) {
            titleView.setText(title);
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Stops the player UI's current time from blinking
     */
    private void stopTitleBlink() {
        // Does nothing, not even stopping the blinker, until setCurrentTimeText has looked up
        // currentTimeView.
        if (titleBlinker != null && currentTimeView != null) {
            titleBlinker.stop();
            // Make sure the current time is visible
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Sets display total time for the audio player view
     *
     * @param time New total time
     */
    private void setTotalTimeText(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * Returns event name for logging purposes.
     *
     * @return Returns event name for logging purposes
     */
    private static String getEventName() {
        // Always returns "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Plays the specified track in the playlist and marks it as the current track in the playlist.
     *
     * @param position    Position of the item to play as the current in the playlist
     */
    private void playTrack(int position) {
        // Set current item in audio file list
        if (playlist != null) {
            // The current index is set even when the track cannot be played yet, so the selection
            // shows in the list.
            playlist.setCurrentIndex(position);
        }

        // Start it with the service only if the adapter has an item there
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null)
            item = adapter.getItem(position);
        // Playback needs both an adapter item at the position and a bound service.
        boolean itemIsPlayable = (item != null);

        if (itemIsPlayable && audioService != null) {
            // Update the service playlist with the list before selecting the item
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            Intent audioIntent =
                new Intent(audioService.getPlayAction(), null, this,
                    audioService.getClass());
            audioIntent.putExtra("com.elravia.new_music_marwa_loud.extra.TRACK_INDEX", position);

            // Start player service
            startService(audioIntent);

            // Clear track title field so it is looked up again
            titleView = null;

            // Bind service if not bound already
            if (!serviceBound) {
                // Binds with the play intent; on connection, onServiceConnected refreshes the
                // controls.
                bindRequested = true;
                bindService(audioIntent, playbackConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                refreshPlayerUi();
            }
        }
    }

    /**
     * Updates the seek bar, times, title and play/pause buttons from the service state
     */
    private void refreshPlayerUi() {
        // Looked up on every call because onStop clears seekBar. Nothing is updated when the
        // layout has no seek bar.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // Read the playing status only if the service plays this activity's playlist
            if (audioService == null ||
                !isPlayingCurrentPlaylist()) {
                // Reset player UI to an idle state
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                setPlayPauseVisible(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopTitleBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                // Service is active, so update UI
                seekBar.setEnabled(true);
                // Duration and position are read only from a prepared player; -1 from either shows
                // "0:00".
                if (audioService.isPrepared()) {
                    // Update track's total time
                    seekBar.setMax(audioService.getDuration());

                    // Set the song title if no title is shown yet
                    if (titleView == null ||
                        statusText == null ||
                        statusText.equals(
                            getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    // Update progress
                    String timeString;
                    int currentPosition = audioService.getCurrentPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        timeString = TimeFormatter.format(currentPosition);
                    }
                    else {
                        seekBar.setProgress(0);
                        timeString = "0:00";
                    }
                    setCurrentTimeText(timeString);

                    // Update total track time
                    int totalTime =
                        audioService.getDuration();
                    timeString = (totalTime != -1 ?
                        TimeFormatter.format(totalTime) : "0:00");
                    setTotalTimeText(timeString);

                    // Start progress updates if the track is playing
                    if (audioService.isPlaying()) {
                        // Starts the one-second progress loop, which progressUpdater continues
                        // while the track plays.
                        seekBar.postDelayed(
                            progressUpdater, 1000);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(
                    new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public final void onStopTrackingTouch(SeekBar arg0) {
                        }

                        @Override
                        public final void onStartTrackingTouch(SeekBar arg0) {
                        }

                        @Override
                        public final void onProgressChanged(SeekBar arg0, int timeProgress, boolean fromUser) {
                            // Seek only for changes made by the user
                            if (fromUser) {
                                if (audioService != null) {
                                    // Send new seek position to player
                                    if (isPlayingCurrentPlaylist()) {
                                        // Seeking reaches the player only when it plays this
                                        // playlist; the time text follows the thumb either way.
                                        audioService.seekTo(timeProgress);
                                    }

                                    setCurrentTimeText(TimeFormatter.format(timeProgress));
                                }
                            }
                        }
                    });

                // Set proper play/pause toggles, according to current player state
                setPlayPauseVisible(audioService.isPlaying());
            }
        }
    }

    /**
     * Reposts itself every 1000 ms while the service is playing and stops once isPlaying is false.
     * It also stops when seekBar is null, as after onStop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            int currentTime;
            String timeString;

            if (audioService != null) {
                if (seekBar != null) {
                    currentTime =
                        audioService.getCurrentPosition();
                    // A position of -1 still goes to setProgress; only the text shows "0:00".
                    seekBar.setProgress(currentTime);
                    if (currentTime != -1) {
                        timeString = TimeFormatter.format(currentTime);
                    }
                    else {
                        timeString = "0:00";
                    }
                    setCurrentTimeText(timeString);

                    // Keep updating while the item is still being played
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000);
                    }
                }
            }
        }
    };

    private void showTitleBlink() {
        if (titleBlinker != null) {
            titleBlinker.start();
        }
    }

    private void setRingtone(final int index, final int ringToneType) {
        String status = Environment.getExternalStorageState();
        // Needs mounted external storage. Each refusal shows a toast that names the sound type.
        if (Environment.MEDIA_MOUNTED.equals(status)) {
            if (playlist != null) {
                AudioItem item = null;

                // An invalid index counts as no item.
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }

                if (item != null) {
                    // Do not let a live stream be set as a ring-tone
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                       getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringToneType)),
                                       Toast.LENGTH_LONG).show();
                        return;
                    }

                    // Ringtones need telephony; notification and alarm sounds do not.
                    if (!hasTelephony() &&
                        ringToneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent ringtoneIntent =
                        new Intent(this, SetRingtoneService.class);
                    ringtoneIntent.putExtra(
                        "com.elravia.new_music_marwa_loud.SetRingtoneService.AUDIO_ITEM",
                        item);
                    ringtoneIntent.putExtra("com.elravia.new_music_marwa_loud.SetRingtoneService.AUDIO_FOLDER",
                        playlist.folder);
                    ringtoneIntent.putExtra("com.elravia.new_music_marwa_loud.SetRingtoneService.RINGTONE_TYPE",
                        ringToneType);
                    startService(ringtoneIntent);
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(
                this,
                getString(R.string.unable_to_set_no_external_storage,
                          getRingtoneTypeName(ringToneType)),
                Toast.LENGTH_LONG).show();
        }
    }

    private String getRingtoneTypeName(int type) {
        String result;

        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                result = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                result = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                result = getString(R.string.alarm_sound);
                break;
            default:
                // setRingtone's callers pass only TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM.
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return result;
    }

    /**
     * Brings the cache states of the playlist items in line with the cached files and the player state
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be assigned before the task is executed, because doInBackground dereferences it
         * without a check. The task reads the activity's playlist and services from the background
         * thread.
         */
        Audio587336 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            // Returns false without touching anything when there is no playlist or the cache
            // service is not bound.
            Playlist playlist = activity.playlist;
            boolean changed = false;
            if (playlist != null && activity.audioCacheService != null) {
                boolean storageAvailable = NetworkUtils.isStorageAvailable();
                boolean connected = NetworkUtils.isConnected();
                // With a bound player this pass also syncs play states. Without one, the else
                // branch only reconciles the downloaded flags with the files on storage.
                if (activity.audioService != null) {
                    boolean playingThisPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // The placeholder never decides anything by itself: every use of isCurrent
                    // below is paired with playingThisPlaylist.
                    AudioItem currentItem = playingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    // isCancelled is checked for every item, so cancel(true) in onStop ends the
                    // loop between items.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null) {
                            String url = track.uri;
                            boolean isCurrent = track.isSameAs(currentItem);
                            if (activity.audioCacheService.hasItem(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getStatus(url);
                                // An item marked downloaded loses the mark when its file is gone
                                // or storage is unavailable. For example, a cached file removed
                                // outside the app comes back as not downloaded.
                                if (cacheItem.downloaded) {
                                    if (!(storageAvailable && activity.isCachedFilePresent(cacheItem.fileName))) {
                                        activity.audioCacheService.setDownloaded(url, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // The state says DOWNLOADED but the flag is not set. The flag
                                    // is set when the file is present; otherwise the state falls
                                    // back to NONE. Either way the row has changed.
                                    if (storageAvailable && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        activity.audioCacheService.setDownloaded(url, true);
                                    }
                                    else {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued items are queued again with the cache service only when
                                // connected and the track is cacheable and not a live
                                // stream.
                                if (connected && state == CacheItem.CacheState.QUEUED) {
                                    if (track.isCacheable() && !track.type.isLiveStream()) {
                                        activity.audioCacheService.download(track.uri);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) &&
                                    (!playingThisPlaylist || !isCurrent)) {
                                    // A PLAYING or STREAMING mark on any item other than the
                                    // service's current item of this playlist is stale and becomes
                                    // STOPPED.
                                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current item takes its state from the player: STREAMING or
                            // PLAYING while playing, and PAUSED while paused. In any other player
                            // state it is skipped and keeps its cache state.
                            if (playingThisPlaylist && isCurrent) {
                                AudioCacheService service;
                                CacheItem.CacheState newState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        service = activity.audioCacheService;
                                        newState = CacheItem.CacheState.STREAMING;
                                    }
                                    else {
                                        service = activity.audioCacheService;
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                }
                                else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    service = activity.audioCacheService;
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                service.setStatus(url, newState);
                                changed = true;
                            }
                        }
                    }
                }
                else {
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null) {
                            String url = track.uri;
                            if (activity.audioCacheService.hasItem(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getStatus(url);
                                if (cacheItem.downloaded) {
                                    // Same file reconciliation as above, without any play-state
                                    // handling.
                                    if (storageAvailable && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setDownloaded(url, false);
                                }
                                else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        activity.audioCacheService.setDownloaded(url, true);
                                    }
                                    else {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            // Tells onPostExecute whether any cache state was written.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // The list is redrawn only if something changed and the task was not cancelled, so a
            // task cancelled in onStop does not touch the views.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
