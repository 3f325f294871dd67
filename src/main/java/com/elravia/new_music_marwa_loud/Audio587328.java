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
 * Implements the button click listener and both adapter callbacks itself, so refreshList passes
 * this activity to PlaylistAdapter as the context and as both listeners.
 */
public class Audio587328 extends AndromoActivity implements
        View.OnClickListener, PlaylistAdapter.OnTrackClickListener,
        PlaylistAdapter.OnTrackContextListener {
    private static boolean firstRun = true;

    /**
     * Index into AppTitles, -1 until onCreate resolves it with AppTitles.getIndex; it picks the
     * app title used as fallback share text when no track text can be built.
     */
    int appTitleIndex = -1;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Static, so one helper serves every instance of this activity; isParentReachable asks it with
     * the style key "material".
     */
    private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();
    private int toolbarColor;
    /**
     * Actions of the local broadcasts that SetRingtoneReceiver is registered for in onStart.
     */
    private static final String SET_RINGTONE_RECEIVER_INTENT_FILTER =
            "com.elravia.new_music_marwa_loud.SetRingtoneService.RINGTONE_SET";
    private static final String SET_RINGTONE_ERROR_RECEIVER_INTENT_FILTER =
            "com.elravia.new_music_marwa_loud.SetRingtoneService.ERROR";
    /**
     * Base of the AudioService actions; START_ACTION, built from it, is the action of the intent
     * that onStart uses only for binding.
     */
    private static final String AUDIO_ACTION_BASE =
            "com.elravia.new_music_marwa_loud.audio.action";
    private static final String START_ACTION =
            AUDIO_ACTION_BASE + ".START";
    /**
     * Local broadcast actions from the audio service; onStart adds all five to the
     * AudioServiceReceiver filter, and its onReceive branches on the action string.
     */
    private static final String STATE_CHANGED_RECEIVER_INTENT_FILTER =
            "com.elravia.new_music_marwa_loud.broadcast.STATE_CHANGED";
    private static final String TRACK_CHANGED_RECEIVER_INTENT_FILTER =
            "com.elravia.new_music_marwa_loud.broadcast.TRACK_CHANGED";
    private static final String NOW_PLAYING_TEXT_CHANGED_RECEIVER_INTENT_FILTER =
            "com.elravia.new_music_marwa_loud.broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String POSITION_CHANGED_RECEIVER_INTENT_FILTER =
            "com.elravia.new_music_marwa_loud.broadcast.POSITION_CHANGED";
    private static final String ERROR_RECEIVER_INTENT_FILTER =
            "com.elravia.new_music_marwa_loud.broadcast.ERROR";
    /**
     * Extra key for the player type; the intents built here put 0 under it.
     */
    private static final String EXTRA_PLAYER_TYPE =
            "com.elravia.new_music_marwa_loud.extra.PLAYER_TYPE";
    /**
     * Actions sent to Audio587328_PlaylistManager: LOAD by loadPlaylistWithMaxAge, EXPAND by
     * expandPlaylist and SAVE by requestSave, each carrying REGULAR_PLAYLIST_FILENAME under
     * EXTRA_FILENAME.
     */
    private static final String PLAYLIST_MANAGER_ACTION_BASE =
            "com.elravia.new_music_marwa_loud.Audio587328.PlaylistManager.action";
    private static final String LOAD_ACTION =
            PLAYLIST_MANAGER_ACTION_BASE + ".LOAD";
    private static final String EXPAND_ACTION =
            PLAYLIST_MANAGER_ACTION_BASE + ".EXPAND";
    private static final String SAVE_ACTION =
            PLAYLIST_MANAGER_ACTION_BASE + ".SAVE";
    /**
     * Replies from the playlist manager: PlaylistManagerReceiver takes LOADED and EXPANDED as a
     * new playlist, NOT_LOADED as a cue to expand, and ERROR with an ERROR_EXPANDING status as the
     * end of the refresh spinner.
     */
    private static final String PLAYLIST_MANAGER_BROADCAST_BASE =
            "com.elravia.new_music_marwa_loud.Audio587328.PlaylistManager.broadcast";
    private static final String PLAYLIST_LOADED_RECEIVER_INTENT_FILTER =
            PLAYLIST_MANAGER_BROADCAST_BASE + ".PLAYLIST_LOADED";
    private static final String PLAYLIST_NOT_LOADED_RECEIVER_INTENT_FILTER =
            PLAYLIST_MANAGER_BROADCAST_BASE + ".PLAYLIST_NOT_LOADED";
    private static final String PLAYLIST_SAVED_RECEIVER_INTENT_FILTER =
            PLAYLIST_MANAGER_BROADCAST_BASE + ".PLAYLIST_SAVED";
    private static final String PLAYLIST_EXPANDED_RECEIVER_INTENT_FILTER =
            PLAYLIST_MANAGER_BROADCAST_BASE + ".PLAYLIST_EXPANDED";
    private static final String PLAYLIST_MANAGER_ERROR_RECEIVER_INTENT_FILTER =
            PLAYLIST_MANAGER_BROADCAST_BASE + ".ERROR";
    /**
     * DELETE_ACTION is used only while the cache service is not bound; the bound path calls
     * audioCacheService.delete directly.
     */
    private static final String CACHE_ACTION_BASE =
            "com.elravia.new_music_marwa_loud.AudioCache.action";
    private static final String EXTRA_FILENAME =
            "com.elravia.new_music_marwa_loud.PlaylistManager.extra.FILENAME";
    private static final String DELETE_ACTION =
            CACHE_ACTION_BASE + ".DELETE";
    /**
     * Extra carrying the track uri in the intents started on AudioCacheService for download and
     * delete.
     */
    private static final String EXTRA_FROM_URI =
            "com.elravia.new_music_marwa_loud.extra.FROM_URI";
    /**
     * Keys in the getPrefs() file. Their values are enum constant names that are read back with
     * valueOf, so renaming a constant of either enum makes a stored value unreadable.
     */
    private static final String REPEAT_MODE_PREFERENCE = "REPEAT_MODE";
    private static final String PLAYLIST_MODE_PREFERENCE = "PLAYLIST_MODE";

    /**
     * Analytics category; getEventName lowercases it and getActivityTypeForAnalytics returns it as
     * is.
     */
    private static final String CATEGORY_AUDIO = "Audio";

    /**
     * Set from the binder in onServiceConnected and cleared only in onDestroy, so it can outlive
     * the binding; callers check it for null before use.
     */
    private AudioService audioService;
    /**
     * Set by cacheConnection; while it is null, the download and delete actions fall back to
     * starting AudioCacheService with explicit intents.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    private SetRingtoneReceiver setRingtoneReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Root of the track info dialog, inflated in onCreateDialog; onPrepareDialog fills its text
     * views and onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Track info fields written by fillTrackInfo, saved in onSaveInstanceState and restored in
     * onCreate, so a dialog rebuilt after recreation shows the same text and scroll offset.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose metadata is being fetched while the progress dialog is up; it is parcelled across
     * recreation and, when restored non-null, makes onCreate treat track info as pending.
     */
    AudioItem gettingTrackInfo;
    /**
     * The running metadata task, whichever of Downloader, AssetMetadataTask or RemoteMetadataTask
     * onPrepareDialog started; the progress dialog's cancel listener and onDestroy cancel it.
     */
    MetadataTask metadataTask;
    /**
     * Declared volatile so a write on one thread is seen by reads on another; isNewHtml compares
     * an item's uri with it, and it is saved and restored with the instance state.
     */
    volatile String lastBad7Html;
    /**
     * Last text passed to setTrackTitle; the broadcast handlers and updateControls compare it with
     * the no_track string to tell a real title from the placeholder.
     */
    private String statusText;
    /**
     * Background cache reconciliation task; onStop cancels it and drops the reference.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * True when Playlist.isExpandable accepts the track type and file arrays. It chooses between
     * the manager's load and expand path and a direct build, and gates saving in onStop and
     * reloading in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * When set, refreshList or the service connection plays track 0 once and then clears it.
     */
    private boolean autoPlayPending;
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainingInstance;
    private Playlist playlist;
    /**
     * Pending sound action kept across the permission dialogs and the settings screen: the sound
     * type 1, 2 or 3 from the context menu group and the track index, with -1 meaning nothing is
     * pending. Each cancel path resets both.
     */
    private int permissionRequestCode = -1;
    private int permissionTrackIndex = -1;

    /**
     * Request code of the system write-settings screen; it is kept apart from 1, 2 and 3, which
     * double as runtime permission request codes.
     */
    private static final int CHECK_SETTINGS_REQUEST_CODE = 50;
    /**
     * Managed dialog ids used with showDialog and removeDialog and dispatched in onCreateDialog
     * and onPrepareDialog.
     */
    private static final int TRACK_INFO_DIALOG_ID = 2;
    private static final int GETTING_TRACK_INFO_DIALOG_ID = 3;
    /**
     * Refreshed from PodcastPreferences each time onStart runs.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Single Toast reused by showToast, which replaces its text and shows it again rather than
     * creating one per message.
     */
    private Toast toast = null;
    /**
     * Tint colors for the control icons; applyToolbarColor overwrites both from the toolbar theme
     * or from the swatch text color.
     */
    private int accentColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;
    /**
     * serviceBound holds from onServiceConnected until unbind or disconnect, and serviceConnecting
     * marks a bind call in flight; onStart binds only when both are false, and onStop resets both
     * after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceConnecting = false;
    /**
     * Switches that decide which entries onCreateTrackContextMenu adds and whether
     * onContextItemSelected acts on the ringtone, notification, alarm and share groups.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuVisible = true;
    /**
     * The list and its layout manager, set up in onCreate; refreshList installs or updates the
     * PlaylistAdapter on it.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Visibility the next blink tick applies to the current time label.
     */
    private boolean blinkVisible = false;
    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it run
     * on the UI thread; postTrackInfo relies on that when called from a background task.
     */
    private final Handler handler = new Handler();
    /**
     * Bundle keys shared by onSaveInstanceState and onCreate; the strings must stay the same on
     * both sides for restored values to be found.
     */
    private static final String SAVED_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String SAVED_LAST_BAD_7_HTML = "LastBad7Html";
    private static final String SAVED_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String SAVED_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String SAVED_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String SAVED_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String SAVED_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String SAVED_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String SAVED_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String SAVED_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String SAVED_STATUS_TEXT = "StatusText";
    private static final String SAVED_START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
    private static final String SAVED_REFRESH_BUTTON = "NeedRefreshAction";
    private static final String SAVED_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    /**
     * Refresh action found in onCreateOptionsMenu. It is null before the menu exists or when the
     * refresh item was removed, and startRefresh then defers the progress through
     * startProgressWhenReady.
     */
    private MenuItem refreshMenuItem;
    private boolean startProgressWhenReady;
    /**
     * Whether the refresh item is kept in the options menu; set for expandable playlists and saved
     * across recreation.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog is meant to be visible; the dialog's OK and cancel
     * listeners clear it.
     */
    boolean showingTrackInfo;
    /**
     * One day in milliseconds: 24 * 60 * 60 * 1000 = 86,400,000, well within int range; passed as
     * the maximum playlist age when loading.
     */
    private static final int REGULAR_PLAYLIST_MAX_AGE_MILLISECS = (24 * 60 * 60 * 1000);
    private int lastRotation = -1;
    /**
     * Read from the AutoPlayTrack intent extra only on a fresh start; refreshList and
     * onServiceConnected consume it and reset it to -1.
     */
    private int autoPlayTrack = -1;  // track to play once the service is bound
    /**
     * File name the playlist manager is told to load, save and expand into.
     */
    private static final String REGULAR_PLAYLIST_FILENAME =
            "Audio587328_playlist.json";
    /**
     * Name given to the playlists built in onCreate and in expandPlaylist.
     */
    private static final String REGULAR_PLAYLIST_PATH =
            "Audio587328/playlist_1026149_879380_587328";
    /**
     * Names handed to the cache service on connect: the first to checkSubscribedAudioFile, the
     * second to setCurrentAudioFile.
     */
    private static final String REGULAR_CACHE_FILENAME =
            "audio_cache.dat";
    private static final String REGULAR_CACHE_FILENAME_PREFIX =
            "Audio587328_cache.dat";
    /**
     * Cleared when the cache service disconnects.
     */
    private AudioCacheApi callback;

    /**
     * Reads the stored shuffle mode, SEQUENTIAL when the key is absent. The fallback through the
     * playlist, then the service, then SEQUENTIAL runs only when getPrefs() returns null, since
     * valueOf never returns null; a stored name that is not a constant of the enum makes valueOf
     * throw IllegalArgumentException.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString(PLAYLIST_MODE_PREFERENCE,
                    Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * Same lookup as getShuffleMode for the repeat mode, with OFF as the default when nothing is
     * stored; a stored name that matches no constant throws from valueOf.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString(REPEAT_MODE_PREFERENCE,
                    Playlist.RepeatMode.OFF.name()));
        }

        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Applies the mode to the activity's playlist and to the service's playlist, updates the icon,
     * stores the choice with a synchronous commit and shows the toast when one is given. Choosing
     * SEQUENTIAL only changes the mode fields; no list is put back in order here.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastString) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            // The service list is shuffled only when it does not already have the same order as
            // the activity's list, so a list that already matches the one just shuffled above is
            // not shuffled a second time.
            if (mode == Playlist.ShuffleMode.SHUFFLE &&
                    !(playlist != null && servicePlaylist.hasSameOrder(playlist))) {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIcon(mode);

        // Stored under PLAYLIST_MODE_PREFERENCE, which getShuffleMode reads first on its next call
        // and after a restart.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString(PLAYLIST_MODE_PREFERENCE, mode.name());
                edit.commit();
            }
        }

        if (toastString != null && toastString.length() > 0) {
            showToast(toastString);
        }
    }

    /**
     * SEQUENTIAL and unknown modes reset the shuffle drawable and tint it inactiveColor; SHUFFLE
     * keeps the current drawable and only tints it accentColor.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (mode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleButton.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Unlike shuffle, the service is updated through its setRepeatMode call rather than by writing
     * its playlist; the local playlist, the icon, the stored preference and the optional toast
     * follow in that order.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastString)
    {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIcon(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString(REPEAT_MODE_PREFERENCE, mode.name());
                edit.commit();
            }
        }

        if (toastString != null && toastString.length() > 0) {
            showToast(toastString);
        }
    }

    /**
     * ONE_TRACK switches to the repeat-one drawable, while OFF and ALL_TRACKS use the plain repeat
     * drawable. Both active modes end up tinted accentColor; OFF and unknown modes get
     * inactiveColor.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView repeatIndicator =
                (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (mode) {
                case OFF:
                    repeatIndicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(
                            this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIndicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Re-tints both mode icons from the stored modes. It runs after the service connects and after
     * a new playlist arrives, because applyToolbarColor tints both indicators inactive.
     */
    private void updateModeIcons() {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    /**
     * Null or empty text shows nothing; otherwise the shared Toast is created on first use and its
     * text replaced.
     */
    private void showToast(String s) {
        if (s != null && s.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(s);
                toast.show();
            }
        }
    }

    /**
     * The same listener serves OK and Cancel and tells them apart by its which argument;
     * cancelCallback covers the back key and touches outside the dialog.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener callback,
                                   DialogInterface.OnCancelListener cancelCallback) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, callback)
                .setNegativeButton(android.R.string.cancel, callback)
                .setOnCancelListener(cancelCallback)
                .create()
                .show();
    }

    /**
     * Exactly one of play and pause is visible. Play shows when nothing is playing or when the
     * service plays a different playlist; for example bIsPlaying true while another list is
     * current still shows play, so pressing it starts this list.
     */
    private void updatePlayPauseButtons(boolean bIsPlaying) {
        boolean playButtonVisible = !bIsPlaying ||
                !isCurrentPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playButtonVisible) {
                playButton.setVisibility(View.VISIBLE);
            } else {
                playButton.setVisibility(View.GONE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playButtonVisible) {
                pauseButton.setVisibility(View.GONE);
            } else {
                pauseButton.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Builds the share and status text: the title, then artist, album and year in parentheses
     * joined with commas, then the uri for remote items; without a title only the uri is used. For
     * title "Song", artist "A" and album "B" the inner text is "Song (A, B)". The result is always
     * passed through the listening_to format string, even when the inner text stays empty.
     */
    private String getNowPlayingText(AudioItem item) {
        String nowPlayingText = "";

        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                nowPlayingText = title;

                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveYear = year != null &&
                        year.length() > 0;

                // Parentheses are added only when at least one of the three parts is present, and
                // missing parts leave no stray comma; album "B" alone gives "Song (B)".
                if (haveArtist || haveAlbum || haveYear) {
                    nowPlayingText += " (";
                    if (haveArtist) {
                        nowPlayingText += artist;
                        if (haveAlbum) {
                            nowPlayingText += ", " + album;
                        }

                        if (haveYear) {
                            nowPlayingText += ", " + year;
                        }
                    } else if (haveAlbum) {
                        nowPlayingText += album;

                        if (haveYear) {
                            nowPlayingText += ", " + year;
                        }
                    } else if (haveYear) {
                        nowPlayingText += year;
                    }
                    nowPlayingText += ")";
                }

                // Remote items get their uri appended after a space, so shared text carries the
                // address of the stream or file.
                if (item.isRemote()) {
                    if (nowPlayingText.length() > 0) {
                        nowPlayingText += " ";
                    }
                    nowPlayingText += item.uri;
                }
            } else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    nowPlayingText = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, nowPlayingText);
    }

    /**
     * Binding callback for AudioService. On connect it takes the service from the ServiceBinder
     * reference, refreshes the controls, resumes the pause blink, reconciles the two playlists and
     * runs any pending auto-play.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            updateControls();

            // A service paused on this list resumes blinking the current time, matching what the
            // Paused broadcast would have done.
            if (audioService != null && isCurrentPlaylist() &&
                    audioService.getPlayState() == AudioService.PlayState.Paused) {
                startBlink();
            }

            // Reconciliation needs a local playlist; when it has not arrived yet, the playlist
            // manager broadcasts hand it to the service later.
            if (playlist != null && audioService != null) {
                Playlist newPlaylist = audioService.getPlaylist();
                // A service with no playlist or an empty one gets this activity's list, starting
                // at 0 without auto-play.
                if (newPlaylist == null || newPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else {
                    // When the service already holds the same playlist, the activity adopts the
                    // service's instance, so both share current index and play state, and the
                    // adapter is pointed at it too.
                    if (playlist.isSameAs(newPlaylist)) {
                        playlist = newPlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(newPlaylist);
                        }
                    }
                }

                // An explicit AutoPlayTrack from the launching intent wins over autoPlayPending;
                // both are cleared once used, so each plays at most once.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else {
                    if (autoPlayPending) {
                        playTrack(0);
                        autoPlayPending = false;
                    }
                }
            }

            updateModeIcons();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            // Registers the two cache file names with the cache service as soon as it is bound.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;

            audioCacheService.checkSubscribedAudioFile(REGULAR_CACHE_FILENAME);
            audioCacheService.setCurrentAudioFile(REGULAR_CACHE_FILENAME_PREFIX);
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Drops the bound flag and callback; audioCacheService itself stays set.
            cacheBound = false;
            callback = null;
        }
    };

    // Makes the current position text blink while playback is paused.
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Each tick flips the label's visibility, hiding it on one tick and showing it on the
            // next; resetBlink stops the timer and leaves it visible.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(
                        blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Starts blinking; used when the service reports Paused or is found paused on connect or after
     * a playlist load.
     */
    private void startBlink() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * Stops blinking and forces the label visible, so it is never left hidden by a tick that
     * landed on INVISIBLE.
     */
    private void resetBlink() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Builds the screen in a fixed order: controls inflated and wired, list set up, saved state
     * restored, auto-play read from the intent, then the playlist loaded, expanded or built, and
     * finally the colors applied.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        boolean trackInfoPending;
        Playlist.PlaylistBuilder builder;

        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio587328_activity_title);

        // The controls come from a ViewStub; NO_ID as inflated id lets the inflated root keep the
        // id set in the music_controls layout.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // The button fields are declared near the end of the class and looked up lazily here and
        // in updatePlayPauseButtons.
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // Tells RecyclerView that adapter content changes do not alter its own size, so it can
        // skip a full relayout.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved once; the -1 check leaves an index that is already set alone.
        if (appTitleIndex == -1) {
            appTitleIndex = AppTitles.getIndex(this);
        }

        // trackInfoPending starts as the saved dialog flag and also turns true when a metadata
        // fetch was in progress, so the playlist load below drops the one-day limit in either
        // case.
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean(
                    SAVED_SHOWING_TRACK_INFO);
            showingTrackInfo = trackInfoPending;
            lastBad7Html = savedInstanceState.getString(
                    SAVED_LAST_BAD_7_HTML);
            gettingTrackInfo = savedInstanceState.getParcelable(
                    SAVED_GETTING_TRACK_INFO);
            if (gettingTrackInfo != null) {
                trackInfoPending = true;
            }
            trackInfoTitle = savedInstanceState.getString(
                    SAVED_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(
                    SAVED_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(
                    SAVED_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(
                    SAVED_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(
                    SAVED_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(
                    SAVED_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(SAVED_TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(SAVED_STATUS_TEXT);
            // A restored status text is put back on the title at once, before the service has
            // reconnected.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean(
                    SAVED_START_PROGRESS_WHEN_READY);
            needRefreshAction = savedInstanceState.getBoolean(
                    SAVED_REFRESH_BUTTON);
            playlistExpandable = savedInstanceState.getBoolean(
                    SAVED_PLAYLIST_IS_EXPANDABLE);
        } else {
            trackInfoPending = false;
        }

        Intent intent = getIntent();
        if (intent != null) {
            // The AutoPlayTrack extra counts only on a fresh start; when savedInstanceState exists
            // it is ignored, so a recreated activity does not start the track again.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // While the playlist manager is already busy, no load or build is started here.
        if (!Audio587328_PlaylistManager.isLoadingOrExpanding(this)) {
            // Expandable playlists go through the manager with the one-day age limit, or with 0
            // instead when the track info dialog is shown or pending. The manager answers by
            // broadcast, so playlist stays null until PlaylistManagerReceiver runs.
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio587328_track_types,
                    R.array.Audio587328_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                long maxAgeMs = 0;
                if (!showingTrackInfo && !trackInfoPending) {
                    maxAgeMs = REGULAR_PLAYLIST_MAX_AGE_MILLISECS;
                }
                loadPlaylistWithMaxAge(maxAgeMs);
            } else {
                // Non-expandable playlists are built synchronously from the four resource arrays,
                // with AUTOMATIC load mode and the stored shuffle and repeat modes, and shown at
                // once.
                builder = new Playlist.PlaylistBuilder(this);
                builder.name = REGULAR_PLAYLIST_PATH;
                builder = builder.fromResources(this,
                                R.array.Audio587328_track_files,
                                R.array.Audio587328_track_titles,
                                R.array.Audio587328_track_descriptions,
                                R.array.Audio587328_track_types);
                builder.loadMode = Playlist.LoadMode.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerClassName = getClass().getName();
                playlist = builder.build();
                refreshList();
            }
        } else {
            // Only a fresh start recomputes expandability here; after recreation the restored
            // flags stand.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio587328_track_types,
                        R.array.Audio587328_track_files);
                needRefreshAction = playlistExpandable;
            }
            // This shows refresh progress for an expansion already in flight. Before the menu
            // exists, it is deferred through startProgressWhenReady.
            if (Audio587328_PlaylistManager.isExpanding(this)) {
                startRefresh();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Loads a content ad into contentAdLayout; onDelayedAdLoad repeats the same call.
        LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, contentAdLayout);

        // Records the current display rotation in lastRotation.
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).
                getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 asks applyToolbarColor to take the colors from the toolbar theme;
        // onToolbarSwatchReady may call it again with a real color.
        applyToolbarColor(-1);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        return activityHelper.isParentReachable(this, "material");
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * A background of -1 leaves the controls' background unchanged; otherwise the controls bar
     * takes the toolbar color. The text color is passed on, where -1 again means derive it from
     * the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColor(textColor);
    }

    /**
     * Derives accentColor and inactiveColor and tints the controls. With textColor -1 and no
     * toolbar theme, accentColor keeps its previous value, initially 0xdfffffff, and inactiveColor
     * equals it; with a theme, inactiveColor becomes the theme's secondary text color computed
     * from the accent.
     */
    private void applyToolbarColor(int textColor) {
        if (textColor == -1) {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                textColor = ThemeUtils.getPrimaryTextColor(
                        ThemeUtils.getThemedContext(this, toolbarTheme));
                accentColor = textColor;
            }
        } else {
            accentColor = textColor;
        }

        inactiveColor = accentColor;
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            inactiveColor = ThemeUtils.getSecondaryTextColor(
                    ThemeUtils.getThemedContext(this, toolbarTheme), accentColor);
        }

        // Transport buttons and time labels take the accent; shuffle and repeat are tinted
        // inactive here, and updateModeIcons later tints an active mode with the accent.
        ImageView playImage = (ImageView)findViewById(R.id.play);
        if (playImage != null) {
            playImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseImage = (ImageView)findViewById(R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView)findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(accentColor);
        }

        TextView currentTime = (TextView)findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(accentColor);
        }

        ImageView prevImage = (ImageView)findViewById(R.id.prev);
        if (prevImage != null) {
            prevImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextImage = (ImageView)findViewById(R.id.next);
        if (nextImage != null) {
            nextImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleImage = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleImage != null) {
            shuffleImage.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatImage = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatImage != null) {
            repeatImage.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTime = (TextView)findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(accentColor);
        }
    }

    /**
     * Share is forced into the action bar with its icon, or removed, and refresh is kept only when
     * needRefreshAction is set. Progress that startRefresh deferred before the menu existed is
     * started here once refreshMenuItem is known.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuItem shareItem;

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuVisible) {
            shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefresh();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the submenu item matching the stored shuffle and repeat modes each time the menu
     * opens, so the radio state follows changes made with the on-screen indicators.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenu != null) {
            SubMenu shuffleSubMenu = shuffleMenu.getSubMenu();
            if (shuffleSubMenu != null) {
                int shuffleItem =
                        getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                                R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem item = shuffleSubMenu.findItem(shuffleItem);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
        if (repeatMenu != null) {
            SubMenu repeatSubMenu = repeatMenu.getSubMenu();
            if (repeatSubMenu != null) {
                int repeatItem;
                Playlist.RepeatMode repeat = getRepeatMode();
                switch (repeat) {
                    case ALL_TRACKS:
                        repeatItem = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        repeatItem = R.id.repeat_mode_single;
                        break;
                    case OFF:
                    default:
                        repeatItem = R.id.repeat_mode_off;
                        break;
                }
                MenuItem item = repeatSubMenu.findItem(repeatItem);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles the toolbar actions; items not marked processed go to super and return its answer,
     * processed ones return true.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean processed = false;

        switch (item.getItemId()) {
            case R.id.refresh: {
                // The list position is saved before expanding, so refreshList can scroll back to
                // it when the expanded playlist arrives.
                savePosition();
                expandPlaylist();
                processed = true;
                getEventName();
                getActivityTitleForAnalytics();
                break;
            }
            case R.id.share: {
                String nowPlayingText = "";
                // A prepared service supplies the live now-playing text, skipped when it is the
                // no_track placeholder, and a remote item adds its uri. Without a prepared
                // service, the activity's current item, if any, is formatted by getNowPlayingText.
                if (audioService != null && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 &&
                            !title.equals(getString(R.string.no_track))) {
                        nowPlayingText = getString(R.string.listening_to, title);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (nowPlayingText.length() > 0) {
                            nowPlayingText += " ";
                        }
                        nowPlayingText += audioItem.uri;
                    }
                } else if (playlist != null) {
                    if (playlist.getCurrentIndex() != -1) {
                        nowPlayingText = getNowPlayingText(playlist.getCurrentItem());
                    }
                }

                // Empty text falls back to the listening_to string with the app title picked by
                // appTitleIndex.
                if (nowPlayingText.length() == 0) {
                    nowPlayingText =
                            getString(R.string.listening_to,
                                    AppTitles.getTitle(this, appTitleIndex));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(shareIntent);
                processed = true;
                break;
            }
            // This entry always answers with the no_current_track toast.
            case R.id.goto_current_track: {
                processed = true;
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
                                    audioService.getClass());
                    startService(stopIntent);
                }
                processed = true;
                break;
            }
            // The shuffle cases leave processed false, so the item also reaches super; the repeat
            // cases count as processed only when a playlist exists.
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    processed = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    processed = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    processed = true;
                }
                break;
            }
            default:
                break;
        }

        if (! processed) {
            if (! super.onOptionsItemSelected(item)) {
                return false;
            }
        }

        return true;
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean rc = true;

        // Menu items carry the track index as their item id and the action as their group id;
        // onCreateTrackContextMenu builds them that way. An item id of -1 is not a track and goes to
        // super.
        int track = item.getItemId();
        if (track != -1) {
            switch (item.getGroupId()) {
                // Groups 1, 2 and 3 set the track as ringtone, notification or alarm sound;
                // write-settings access is checked first, and setSoundWithStoragePermission then
                // checks storage.
                case 1:
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            setSoundWithStoragePermission(1, track);
                        } else {
                            requestWriteSettingsPermission(1, track);
                        }
                    }
                    break;
                case 2:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            setSoundWithStoragePermission(2, track);
                        } else {
                            requestWriteSettingsPermission(2, track);
                        }
                    }
                    break;
                case 3:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            setSoundWithStoragePermission(3, track);
                        } else {
                            requestWriteSettingsPermission(3, track);
                        }
                    }
                    break;
                case 4:
                    // Group 4 shares the track's formatted text; a missing playlist or item shows
                    // an error toast instead of opening the chooser.
                    if (shareEnabled) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(track);
                            if (audioItem != null) {
                                String nowPlayingText = getNowPlayingText(audioItem);
                                if (nowPlayingText.length() == 0) {
                                    nowPlayingText =
                                            getString(R.string.listening_to,
                                                    AppTitles.getTitle(this, appTitleIndex));
                                }

                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }

                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                // Group 6 records the item and opens the progress dialog; onPrepareDialog starts
                // the matching metadata fetch.
                case 6: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(track);
                        if (audioItem != null) {
                            audioItem.type.isLiveStream();
                            gettingTrackInfo = audioItem;
                            showDialog(GETTING_TRACK_INFO_DIALOG_ID);
                        }
                    }
                    break;
                }
                // Group 11 downloads a cacheable, non-live track and plays it when done. A PLAY
                // intent for AudioService carrying the track index, playlist id, manager prefix,
                // title and a PendingIntent that reloads the playlist is itself wrapped in a
                // PendingIntent and handed to the cache service.
                case 11:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(track);
                        if (audioItem != null && audioItem.isCacheable()) {
                            if (!audioItem.type.isLiveStream()) {
                                // Fresh request codes from IdGenerator keep these PendingIntents
                                // apart, since the system hands back an existing PendingIntent
                                // when request code and intent match one already created.
                                int requestId =
                                        IdGenerator.next();
                                Playlist targetPlaylist = playlist;
                                String title = audioItem.title;
                                Intent playTrackIntent =
                                        new Intent(
                                                "com.elravia.new_music_marwa_loud.audio.action.PLAY",
                                                null, this, AudioService.class);
                                playTrackIntent.putExtra(
                                        "com.elravia.new_music_marwa_loud.extra.TRACK_INDEX",
                                        track);
                                playTrackIntent.putExtra(
                                        EXTRA_PLAYER_TYPE,
                                        0);
                                if (targetPlaylist != null) {
                                    playTrackIntent.putExtra(
                                            "com.elravia.new_music_marwa_loud.extra.PLAYLIST_ID",
                                            targetPlaylist.id);
                                }
                                playTrackIntent.putExtra(
                                        "com.elravia.new_music_marwa_loud.extra.PLAYLIST_MANAGER_PREFIX",
                                        Audio587328_PlaylistManager.getActionPrefix());
                                if (title != null && !title.isEmpty()) {
                                    playTrackIntent.putExtra(
                                            "com.elravia.new_music_marwa_loud.extra.TITLE",
                                            title);
                                }

                                Intent loadIntent =
                                        Audio587328_PlaylistManager.createLoadIntent(this,
                                                REGULAR_PLAYLIST_FILENAME);
                                playTrackIntent.putExtra(
                                        "com.elravia.new_music_marwa_loud.extra.PLAYLIST_LOAD_INTENT",
                                        PendingIntent.getService(this,
                                                IdGenerator.next(), loadIntent, 0));

                                PendingIntent playPending =
                                        PendingIntent.getService(this, requestId,
                                                playTrackIntent, 0);
                                // With the cache service bound the download is requested directly;
                                // otherwise AudioCacheService is started with the uri, AUTOPLAY
                                // true and the play PendingIntent as extras.
                                if (playPending != null) {
                                    if (audioCacheService != null) {
                                        audioCacheService.download(audioItem.uri,
                                                false, true, playPending);
                                    } else {
                                        Intent serviceIntent = new Intent(
                                                "com.elravia.new_music_marwa_loud.AudioCache.action.DOWNLOAD",
                                                null, getApplicationContext(), AudioCacheService.class);
                                        serviceIntent.putExtra(
                                                EXTRA_FROM_URI,
                                                audioItem.uri);
                                        serviceIntent.putExtra(
                                                "com.elravia.new_music_marwa_loud.extra.AUTOPLAY",
                                                true);
                                        serviceIntent.putExtra(
                                                "com.elravia.new_music_marwa_loud.extra.AUTOPLAY_INTENT",
                                                playPending);
                                        startService(serviceIntent);
                                    }
                                    getEventName();
                                    getActivityTitleForAnalytics();
                                } else {
                                    Toast.makeText(this,
                                            R.string.error_unable_to_start_audio_service,
                                            Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                    break;
                // Group 12 downloads without playing, with AUTOPLAY false on the intent path.
                case 12:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(track);
                        if (audioItem != null && audioItem.isCacheable()) {
                            if (!audioItem.type.isLiveStream()) {
                                if (audioCacheService != null) {
                                    audioCacheService.download(
                                            audioItem.uri);
                                } else {
                                    Intent serviceIntent = new Intent(
                                            "com.elravia.new_music_marwa_loud.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    serviceIntent.putExtra(
                                            EXTRA_FROM_URI,
                                            audioItem.uri);
                                    serviceIntent.putExtra(
                                            "com.elravia.new_music_marwa_loud.extra.AUTOPLAY",
                                            false);
                                    startService(serviceIntent);
                                }
                            }
                        }
                    }
                    break;
                // Group 13 cancels a download and needs the bound cache service; there is no
                // intent path for it.
                case 13:
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(track);
                        if (audioItem != null) {
                            audioCacheService.cancel(
                                    audioItem.uri);
                        }
                    }
                    break;
                // Groups 14 and 15 both play the track and log the same analytics names.
                case 14:
                case 15: {
                    playTrack(track);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                }
                // Groups 16 and 17 pause or stop, but only when the track is the current one of
                // the service's playlist; other tracks are left alone.
                case 16: {
                    if (audioService != null && playlist != null) {
                        boolean isCurrent =
                                playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(track);
                        if (isCurrent) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            Intent pauseIntent =
                                    new Intent(audioService.getPauseAction(), null, this,
                                            audioService.getClass());
                            startService(pauseIntent);
                        }
                    }
                    break;
                }
                case 17: {
                    if (audioService != null && playlist != null) {
                        boolean isCurrent =
                                playlist.isSameAs(audioService.getPlaylist()) &&
                                        playlist.isCurrentIndex(track);
                        if (isCurrent) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            Intent stopIntent =
                                    new Intent(audioService.getStopAction(), null, this,
                                            audioService.getClass());
                            startService(stopIntent);
                        }
                    }
                    break;
                }
                // Group 18 resets a track's stored position to 0: the current track is also sought
                // to 0 in the service, others only in the cache. The list is redrawn when either
                // path changed something.
                case 18: {
                    if (audioService != null && playlist != null) {
                        boolean updated = false;

                        boolean isCurrent =
                                playlist.isSameAs(audioService.getPlaylist()) &&
                                        playlist.isCurrentIndex(track);
                        if (isCurrent) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setPosition(playlist.getItemUri(track), 0);
                            }
                            updated = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setPosition(playlist.getItemUri(track), 0);
                            updated = true;
                        }

                        if (updated) {
                            final RecyclerView.Adapter adapter =
                                    recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                // Group 19 deletes the cached copy, directly or through DELETE_ACTION when the
                // cache service is unbound.
                case 19:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(track);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.delete(
                                        audioItem.uri);
                            } else {
                                Intent serviceIntent = new Intent(
                                        DELETE_ACTION, null,
                                        getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra(
                                        EXTRA_FROM_URI,
                                        audioItem.uri);
                                startService(serviceIntent);
                            }
                        }
                    }
                    break;
                // Unknown groups return super's answer at once.
                default:
                    return super.onContextItemSelected(item);
            }
        } else {
            rc = super.onContextItemSelected(item);
        }

        return rc;
    }

    /**
     * Stores the pending sound action, then asks the user to open the system write-settings screen
     * for this package. OK launches it under CHECK_SETTINGS_REQUEST_CODE, where onActivityResult
     * resumes the action; Cancel, back or a touch outside clear the pending fields.
     */
    private void requestWriteSettingsPermission(final int soundType,
                                                final int track) {
        permissionRequestCode = soundType;
        permissionTrackIndex = track;

        final DialogInterface.OnClickListener callback =
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent settingsIntent =
                                        new Intent(
                                                Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                settingsIntent.setData(Uri.parse(
                                        "package:com.elravia.new_music_marwa_loud"));
                                startActivityForResult(settingsIntent,
                                        CHECK_SETTINGS_REQUEST_CODE);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                permissionRequestCode = -1;
                                permissionTrackIndex = -1;
                                break;
                        }
                    }
                };
        final DialogInterface.OnCancelListener cancelCallback =
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        permissionTrackIndex = -1;
                    }
                };

        showConfirmDialog(getString(
                R.string.write_settings_permission_request),
                callback, cancelCallback);
    }

    /**
     * Second permission step, for WRITE_EXTERNAL_STORAGE. If granted, the sound is set at once,
     * with type 3 mapped to 4 for setRingtone and getSoundTypeName while 1 and 2 stay. Otherwise
     * the runtime request uses the sound type as request code so onRequestPermissionsResult can
     * pick the action, preceded by a rationale dialog when the system asks for one.
     */
    private void setSoundWithStoragePermission(int soundType, int track) {
        permissionRequestCode = soundType;
        permissionTrackIndex = track;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this, Manifest.permission.WRITE_EXTERNAL_STORAGE) ) {

                final DialogInterface.OnClickListener callback =
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Reads permissionRequestCode at click time, which still
                                        // holds the sound type stored on entry.
                                        ActivityCompat.requestPermissions(Audio587328.this, new String[]
                                                        {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                permissionRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        permissionRequestCode = -1;
                                        permissionTrackIndex = -1;
                                        break;
                                }
                            }
                        };
                final DialogInterface.OnCancelListener cancelCallback =
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                permissionRequestCode = -1;
                                permissionTrackIndex = -1;
                            }
                        };

                showConfirmDialog(getString(
                            R.string.file_save_permission_request),
                        callback, cancelCallback);
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        soundType);
            }
        } else {
            switch (soundType) {
                case 1: {
                    setRingtone(track, 1);
                    break;
                }
                case 2: {
                    setRingtone(track, 2);
                    break;
                }
                case 3: {
                    setRingtone(track, 4);
                    break;
                }
                default: {
                    break;
                }
            }

            // Cleared after an immediate set, since nothing is pending any more.
            permissionRequestCode = -1;
            permissionTrackIndex = -1;
        }
    }

    /**
     * Dispatches on the request code, which is the sound type; for example code 3 with a granted
     * result calls setRingtone(track, 4). A denied or empty result does nothing, and the pending
     * fields are cleared in every case, including codes passed to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(permissionTrackIndex, 1);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(permissionTrackIndex, 2);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(permissionTrackIndex, 4);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions,
                        grantResults);
                break;
        }

        permissionRequestCode = -1;
        permissionTrackIndex = -1;
    }

    /**
     * Back from the write-settings screen: if access is now granted, the pending action resumes at
     * the storage step, otherwise it is dropped. Other request codes go straight to super.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        switch (requestCode) {
            case CHECK_SETTINGS_REQUEST_CODE: {
                if (canWriteSettings()) {
                    if (permissionRequestCode != -1 &&
                            permissionTrackIndex != -1) {
                        setSoundWithStoragePermission(permissionRequestCode,
                                permissionTrackIndex);
                    }
                } else {
                    permissionRequestCode = -1;
                    permissionTrackIndex = -1;
                }
            }
            default: {
                break;
            }
        }

        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Checks mounted external storage, a playlist, a valid index and item, a non-live track and,
     * for type 1 only, a phone-capable device, in that order. SetRingtoneService is then started
     * with the item, the playlist folder and the type; each failed check shows its own toast.
     */
    private void setRingtone(int track, int soundType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            // Holds a string resource id to show after the checks, 0 meaning no message; it
            // shadows the toast field.
            int toast = 0;

            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(track)) {
                    audioItem = playlist.getItem(track);
                }

                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(
                                R.string.unable_to_set_live_stream,
                                getSoundTypeName(soundType)),
                                Toast.LENGTH_LONG).show();
                    } else {
                        // Ringtones, type 1, need telephony; notification and alarm sounds are
                        // allowed on any device.
                        if (isPhoneCapable() ||
                                soundType != 1) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.elravia.new_music_marwa_loud.SetRingtoneService.AUDIO_ITEM", audioItem);
                            intent.putExtra("com.elravia.new_music_marwa_loud.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.elravia.new_music_marwa_loud.SetRingtoneService.RINGTONE_TYPE", soundType);
                            startService(intent);
                        } else {
                            Toast.makeText(this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    toast = R.string.error_could_not_get_selected_item;
                }
            } else {
                toast = R.string.error_no_playlist;
            }

            if (toast != 0) {
                Toast.makeText(this, toast, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(
                            R.string.unable_to_set_no_external_storage,
                            getSoundTypeName(soundType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Receives playback broadcasts from AudioService and ignores every one of them while the
     * service plays a different playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isCurrentPlaylist()) {
                return;
            }

            if (STATE_CHANGED_RECEIVER_INTENT_FILTER.equals(action)) {
                String stateName =
                        intent.getStringExtra("com.elravia.new_music_marwa_loud.extra.STATE");
                intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);

                // The state extra holds a PlayState constant name; a name that is not one throws
                // from valueOf.
                AudioService.PlayState state = AudioService.PlayState.valueOf(stateName);
                switch (state) {
                    // Playing refreshes the whole control set, which also restarts the one-second
                    // progress ticker, and stops blinking.
                    case Playing:
                        updateControls();

                        updatePlayPauseButtons(true);
                        resetBlink();

                        break;
                    // Preparing shows the service's text and resets the seek bar and time to 0:00
                    // while keeping pause visible.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        resetBlink();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");

                        break;
                    // Stopped resets position and buttons, and blanks the title unless the
                    // no_track placeholder is showing.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");

                        updatePlayPauseButtons(false);
                        resetBlink();

                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }

                        break;
                    // Paused shows play and starts blinking the current time.
                    case Paused:
                        updatePlayPauseButtons(false);

                        startBlink();

                        break;
                    default:
                        break;
                }

                // The list is redrawn after every state change so the rows are rebuilt with the
                // new state.
                RecyclerView.Adapter adapter =
                        recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if (POSITION_CHANGED_RECEIVER_INTENT_FILTER.equals(action)) {
                // Position updates move the seek bar and the time label; before the seek bar has
                // been found they are dropped.
                if (seekBar != null) {
                    int seekPosition =
                            intent.getIntExtra("com.elravia.new_music_marwa_loud.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            } else if (NOW_PLAYING_TEXT_CHANGED_RECEIVER_INTENT_FILTER.equals(action)) {
                String text = intent.getStringExtra("com.elravia.new_music_marwa_loud.extra.NOW_PLAYING_TEXT");

                // Empty text shows no_track; a real text that arrives while the service is stopped
                // and a real title is already shown blanks the title instead.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else {
                    if (audioService != null &&
                            audioService.getPlayState() == AudioService.PlayState.Stopped &&
                            statusText != null &&
                            !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }
                setTrackTitle(text);
            } else if (ERROR_RECEIVER_INTENT_FILTER.equals(action)) {
                String errorText =
                        intent.getStringExtra("com.elravia.new_music_marwa_loud.extra.ERROR_MESSAGE");
                if (errorText != null) {
                    setTrackTitle(errorText);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!SET_RINGTONE_RECEIVER_INTENT_FILTER.equals(action)) {
                SET_RINGTONE_ERROR_RECEIVER_INTENT_FILTER.equals(action);
            }
        }
    }

    /**
     * Applies playlist manager replies to the activity, the list and the service.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (PLAYLIST_LOADED_RECEIVER_INTENT_FILTER.equals(action)) {
                Playlist newPlaylist;
                Playlist.RepeatMode savedRepeatMode;
                Playlist.ShuffleMode savedShuffleMode;
                boolean isCurrent;

                // isCurrent is taken before playlist is replaced, against the old list: the
                // service has no playlist or holds the same one.
                isCurrent = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSameAs(playlist));

                // The stored modes override whatever modes came with the loaded list.
                savedRepeatMode = getRepeatMode();
                savedShuffleMode = getShuffleMode();

                newPlaylist = Audio587328_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedShuffleMode;
                    syncWithServicePlaylist(playlist);
                    refreshList();
                    updateModeIcons();
                    // A loaded playlist is saved back through the manager right away; the expanded
                    // branch does not save, because expandPlaylist already asked for
                    // SAVE_AFTER_EXPANDING.
                    requestSave();

                    if (isCurrent) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateControls();

                    if (audioService != null && isCurrentPlaylist() &&
                            audioService.getPlayState() == AudioService.PlayState.Paused) {
                        startBlink();
                    }
                }
            } else if (PLAYLIST_NOT_LOADED_RECEIVER_INTENT_FILTER.equals(action)) {
                // A NOT_LOADED reply falls back to expandPlaylist, which rebuilds the list from
                // the resource arrays and starts the spinner.
                expandPlaylist();
            } else if (PLAYLIST_EXPANDED_RECEIVER_INTENT_FILTER.equals(action)) {
                boolean isCurrent = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode savedRepeatMode = getRepeatMode();
                Playlist.ShuffleMode savedShuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio587328_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedShuffleMode;
                    syncWithServicePlaylist(playlist);
                    refreshList();
                    updateModeIcons();

                    if (isCurrent) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // The refresh spinner stops whether or not a playlist came back.
                stopRefresh();
            } else if (!PLAYLIST_SAVED_RECEIVER_INTENT_FILTER.equals(action) &&
                    PLAYLIST_MANAGER_ERROR_RECEIVER_INTENT_FILTER.equals(action)) {
                // Only ERROR_EXPANDING ends the spinner; load and save errors change nothing. The
                // status extra must name a PlaylistStatus constant or valueOf throws.
                String statusString =
                        intent.getStringExtra("com.elravia.new_music_marwa_loud.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefresh();
                            break;
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    // Hands the loaded playlist to the service, keeping the service's current track selected.
    private void syncWithServicePlaylist(Playlist newPlaylist) {
        // Both callers assign newPlaylist to playlist first, so the comparisons below see the same
        // list under both names. If the service list is neither equal to it nor the same list, the
        // method returns without handing it over. Otherwise the service's current item is located
        // in the new list: by the service's index when that index still holds the playing item,
        // else by indexOf, else by uri.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureInitialized();
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // Example: the service's current index is 3 but its item at 3 is not the
                    // current item; indexOf finds the item at 5 in the new list and 5 becomes its
                    // current index. Found nowhere, the index stays -1, which is not valid, so the
                    // current index is left as it is.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index),
                            audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes the service's play state, so it reports the same state as the
                // service.
                newPlaylist.playState = audioService.getPlayState();
            }
            // Also reached when the service had no playlist; the new list is installed from index
            // 0.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Before API 23 this access is granted at install time, so true is returned without asking.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }

        return canWrite;
    }

    /**
     * Only a telephony manager reporting PHONE_TYPE_NONE makes this false; a missing manager
     * counts as a phone.
     */
    private boolean isPhoneCapable() {
        boolean isPhone = true;

        TelephonyManager telManager =
                (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (telManager != null &&
                telManager.getPhoneType() ==
                        TelephonyManager.PHONE_TYPE_NONE) {
            isPhone = false;
        }

        return isPhone;
    }

    /**
     * Maps the setRingtone types 1, 2 and 4 to display names; any other type throws
     * IllegalArgumentException, so callers must pass one of those three.
     */
    private String getSoundTypeName(int type) {
        String name = "";

        switch(type) {
            case 1:
                name = getString(R.string.ringtone);
                break;
            case 2:
                name = getString(R.string.notification_sound);
                break;
            case 4:
                name = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return name;
    }

    /**
     * Negative positions such as RecyclerView.NO_POSITION (-1) are ignored.
     */
    @Override
    public final void onTrackClick(int position) {
        if (position >= 0) {
            playTrack(position);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Returns "audio_event", the lowercased category plus a suffix.
     */
    private static String getEventName() {
        return CATEGORY_AUDIO.toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio587328_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return CATEGORY_AUDIO;
    }

    /**
     * Builds the long-press menu: the group id names the action and the item id carries the track
     * position, which onContextItemSelected reads back. The info entry needs a non-null item, and
     * the ringtone entry also needs telephony.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                AudioItem audioItem = playlist.getItem(position);
                if (audioItem != null) {
                    menu.setHeaderTitle(audioItem.title);
                    menu.add(6, position, 0,
                            R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                if (ringtoneEnabled && isPhoneCapable()) {
                    menu.add(1, position, 0,
                            R.string.audio_context_menu_ringtone);
                }
                if (notificationEnabled) {
                    menu.add(2, position, 0,
                            R.string.audio_context_menu_notification_sound);
                }
                if (alarmEnabled) {
                    menu.add(3, position, 0,
                            R.string.audio_context_menu_alarm_sound);
                }
                if (shareEnabled) {
                    menu.add(4, position, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    /**
     * Selects the track locally; then, when the adapter has an item at pos and the service is
     * known, installs this list in the service and sends PLAY with the index. If not yet bound it
     * binds with the same intent and returns, and onServiceConnected refreshes the controls.
     */
    private void playTrack(int pos) {
        if (playlist != null) {
            // The local index changes even when nothing can be played, so the selection moves
            // either way.
            playlist.setCurrentIndex(pos);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

        AudioItem track = null;
        if (adapter != null) {
            track = adapter.getItem(pos);
        }

        if (track != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent playIntent = new Intent(
                    audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra(
                    "com.elravia.new_music_marwa_loud.extra.TRACK_INDEX",
                    pos);
            startService(playIntent);
            // Drops the cached title view so the next setTrackTitle looks it up again.
            titleView = null;
            if (!serviceBound) {
                serviceConnecting = true;
                bindService(playIntent, serviceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updateControls();
        }
    }

    /**
     * Routes taps on the control bar by view id.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            switch (v.getId()) {
                case R.id.play: {
                    if (audioService != null) {
                        // Play installs this list in the service and starts its current index, or
                        // 0 without a playlist.
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                        Intent playIntent = new Intent(
                                audioService.getPlayAction(), null, this,
                                audioService.getClass());
                        playIntent.putExtra("com.elravia.new_music_marwa_loud.extra.TRACK_INDEX",
                                playlist != null ? playlist.getCurrentIndex() : 0);
                        playIntent.putExtra(EXTRA_PLAYER_TYPE, 0);
                        startService(playIntent);
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;
                }
                case R.id.pause: {
                    if (audioService != null) {
                        Intent pauseIntent = new Intent(
                                audioService.getPauseAction(), null, this,
                                audioService.getClass());
                        startService(pauseIntent);
                    }
                    break;
                }
                case R.id.stop: {
                    if (audioService != null) {
                        Intent stopIntent = new Intent(
                                audioService.getStopAction(), null, this,
                                audioService.getClass());
                        startService(stopIntent);
                    }
                    break;
                }
                case R.id.prev: {
                    // Prev and next go through the service when it plays this list; otherwise only
                    // the local selection moves and the list is redrawn.
                    if (isCurrentPlaylist()) {
                        Intent previousIntent = new Intent(
                                audioService.getPreviousAction(), null, this,
                                audioService.getClass());
                        startService(previousIntent);
                    } else if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter =
                                recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(
                                this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                    break;
                }
                case R.id.next: {
                    if (isCurrentPlaylist()) {
                        Intent nextIntent = new Intent(
                                audioService.getNextAction(), null, this,
                                audioService.getClass());
                        startService(nextIntent);
                    } else if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter =
                                recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(
                                this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                    break;
                }
                case R.id.indicator_shuffle: {
                    Playlist.ShuffleMode newMode;
                    String toastString = null;

                    // The shuffle indicator toggles between the two modes, with a toast naming the
                    // new one.
                    Playlist.ShuffleMode mode = getShuffleMode();
                    if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                        newMode = Playlist.ShuffleMode.SHUFFLE;
                        toastString = getString(R.string.audio_shuffle_is_on);
                    } else {
                        newMode = Playlist.ShuffleMode.SEQUENTIAL;
                        toastString = getString(R.string.audio_shuffle_is_off);
                    }
                    setShuffleMode(newMode, toastString);

                    break;
                }
                case R.id.indicator_repeat: {
                    Playlist.RepeatMode newMode;
                    String toastString = null;

                    // The repeat indicator cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with
                    // a toast naming the new mode.
                    Playlist.RepeatMode mode = getRepeatMode();
                    switch (mode) {
                        case OFF:
                            newMode = Playlist.RepeatMode.ONE_TRACK;
                            toastString =
                                    getString(R.string.repeating_current_song);
                            setRepeatMode(newMode, toastString);
                            break;
                        case ONE_TRACK:
                            newMode = Playlist.RepeatMode.ALL_TRACKS;
                            toastString =
                                    getString(R.string.repeating_all_songs);
                            setRepeatMode(newMode, toastString);
                            break;
                        case ALL_TRACKS:
                            newMode = Playlist.RepeatMode.OFF;
                            toastString = getString(R.string.repeat_is_off);
                            setRepeatMode(newMode, toastString);
                            break;
                        default:
                            break;
                    }
                    break;
                }
                default: {
                    break;
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    private boolean isCurrentPlaylist() {
        // True only when both the service and the local playlist exist and the service's list
        // isSameAs this one.
        return audioService != null && playlist != null &&
                playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Asks the playlist manager to rebuild the list from the four resource arrays and save it to
     * REGULAR_PLAYLIST_FILENAME. A builder result carrying only the name, load mode and stored
     * modes is registered as the manager's current playlist before the service is started, and the
     * spinner is started here.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent(EXPAND_ACTION, null,
                        getApplicationContext(),
                        Audio587328_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = REGULAR_PLAYLIST_PATH;
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();

        Audio587328_PlaylistManager.setCurrentPlaylist(builder.build());
        expandIntent.putExtra(
                "com.elravia.new_music_marwa_loud.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio587328_track_files);
        expandIntent.putExtra(
                        "com.elravia.new_music_marwa_loud.PlaylistManager.extra.TITLES_RES_ID",
                        R.array.Audio587328_track_titles);
        expandIntent.putExtra(
                        "com.elravia.new_music_marwa_loud.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                        R.array.Audio587328_track_descriptions);
        expandIntent.putExtra(
                        "com.elravia.new_music_marwa_loud.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                        R.array.Audio587328_track_types);
        expandIntent.putExtra(
                        EXTRA_FILENAME,
                        REGULAR_PLAYLIST_FILENAME);
        expandIntent.putExtra(
                        "com.elravia.new_music_marwa_loud.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                        true);
        startService(expandIntent);

        startRefresh();
    }

    private boolean cacheFileExists(String fileName) {
        // False when the cache service is unbound or the name is null or empty; otherwise checks
        // the file at the path the service reports.
        return audioCacheService != null && fileName != null && fileName.length() > 0 &&
                new File(audioCacheService.getCacheFilePath(fileName)).exists();
    }

    /**
     * Background pass that makes cache records agree with the files on storage and with the
     * service's play state; owner must be set before execute, as nothing else sets it.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Object> {
        Audio587328 owner;

        @Override
        protected Object doInBackground(Object[] params) {
            boolean bUpdated = false;
            boolean storageAvailable;
            boolean connected;

            // Nothing runs without both a playlist and a bound cache service; storage and
            // connectivity are sampled once for the whole pass.
            if (owner.playlist != null && owner.audioCacheService != null) {
                storageAvailable = NetworkUtils.isStorageAvailable();
                connected = NetworkUtils.isConnected();

                if (owner.audioService != null) {
                    boolean bCurrent = owner.playlist.isSameAs(owner.audioService.getPlaylist());
                    AudioItem currentTrack;
                    if (bCurrent) {
                        currentTrack = owner.audioService.getCurrentItem();
                    } else {
                        // For another playlist bCurrent is false, so the play-state branches below
                        // never mark a track as current.
                        currentTrack = AudioItem.empty();
                    }
                    int count = owner.playlist.size();
                    // The loop checks isCancelled on each step, so the cancel in onStop ends it
                    // early.
                    for (int i = 0;
                            i < count && ! isCancelled();
                            ++i) {
                        AudioItem trackItem = owner.playlist.getItem(i);
                        if (trackItem != null) {
                            String url = trackItem.uri;
                            boolean bCurrentTrack = trackItem.isSameAs(currentTrack);
                            if (owner.audioCacheService.hasItem(url)) {
                                CacheItem cacheItem =
                                        owner.audioCacheService.getStatus(url);
                                // A downloaded flag without a readable file is cleared; a
                                // DOWNLOADED state without the flag is either confirmed, when the
                                // file exists, or reset to NONE.
                                if (cacheItem.downloaded) {
                                    if (!(storageAvailable && owner.cacheFileExists(cacheItem.fileName))) {
                                        // Marked as downloaded, but actually missing!
                                        owner.audioCacheService.setDownloaded(url, false);
                                        bUpdated = true;
                                    }
                                } else if (cacheItem.state ==
                                        CacheItem.CacheState.DOWNLOADED) {
                                    if (storageAvailable && owner.cacheFileExists(cacheItem.fileName)) {
                                        owner.audioCacheService.setDownloaded(url, true);
                                    } else {
                                        owner.audioCacheService.setStatus(url,
                                                CacheItem.CacheState.NONE);
                                    }
                                    bUpdated = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // Queued items start downloading once online, if cacheable and not
                                // live; PLAYING or STREAMING marks on anything but the service's
                                // current track become STOPPED.
                                if (connected && state == CacheItem.CacheState.QUEUED) {
                                    if (trackItem.isCacheable() && !trackItem.type.isLiveStream()) {
                                        owner.audioCacheService.download(trackItem.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING ||
                                        state == CacheItem.CacheState.STREAMING) &&
                                        (! bCurrent || ! bCurrentTrack)) {
                                    owner.audioCacheService.setStatus(url,
                                            CacheItem.CacheState.STOPPED);
                                    bUpdated = true;
                                }
                            }

                            // The service's current track gets STREAMING, PLAYING or PAUSED from
                            // the service; a stopped service leaves its state as it is.
                            if (bCurrent && bCurrentTrack) {
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        owner.audioCacheService.setStatus(url,
                                                CacheItem.CacheState.STREAMING);
                                    } else {
                                        owner.audioCacheService.setStatus(url,
                                                CacheItem.CacheState.PLAYING);
                                    }
                                    bUpdated = true;
                                } else if (owner.audioService.isPaused()) {
                                    owner.audioCacheService.setStatus(url,
                                            CacheItem.CacheState.PAUSED);
                                    bUpdated = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without an audio service only the file reconciliation runs.
                    int count = owner.playlist.size();
                    for (int i = 0;
                            i < count && ! isCancelled();
                            ++i) {
                        AudioItem trackItem = owner.playlist.getItem(i);
                        if (trackItem != null) {
                            String url = trackItem.uri;
                            if (owner.audioCacheService.hasItem(url)) {
                                CacheItem cacheItem = owner.audioCacheService.getStatus(url);
                                if (cacheItem.downloaded) {
                                    if (!(storageAvailable && owner.cacheFileExists(cacheItem.fileName))) {
                                        // Marked as downloaded, but actually missing!
                                        owner.audioCacheService.setDownloaded(url, false);
                                        bUpdated = true;
                                    }
                                } else if (cacheItem.state ==
                                        CacheItem.CacheState.DOWNLOADED) {
                                    if (storageAvailable && owner.cacheFileExists(cacheItem.fileName)) {
                                        owner.audioCacheService.setDownloaded(url, true);
                                    } else {
                                        owner.audioCacheService.setStatus(url,
                                                CacheItem.CacheState.NONE);
                                    }
                                    bUpdated = true;
                                }
                            }
                        }
                    }
                }
            }

            // The result reaches onPostExecute, which redraws the list only if something changed
            // and the task was not cancelled.
            return new Boolean(bUpdated);
        }

        @Override
        protected void onPostExecute(Object result) {
            Boolean updated = (Boolean) result;
            if (! isCancelled() && updated && owner.recyclerView != null) {
                final RecyclerView.Adapter adapter =
                        owner.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    /**
     * Installs or updates the adapter with the current playlist, scrolls to the position
     * savePosition stored, then runs at most one auto-play.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(
                    this, this, this, playlist,
                    R.layout.audio_list_row_audio587328));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Uses the activity-private preferences from getPreferences, not the getPrefs() file;
        // "listIndex" is written by savePosition and defaults to 0.
        final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            final String listIndexKey = "listIndex";
            int savedTopPosition = prefs.getInt(listIndexKey, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(savedTopPosition);
            }
        }

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isCurrent = playlist.isSameAs(audioService.getPlaylist());
                // Parsed as stopped || (paused && !isCurrent): auto-play happens on a stopped
                // service or one paused on another list. A playing service keeps playing, and
                // autoPlayTrack is cleared anyway.
                if (audioService.isStopped() || audioService.isPaused() && ! isCurrent) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // Without pending auto-play it returns here, and autoPlayPending is already false.
                if (!autoPlayPending) {
                    return;
                }
                boolean isCurrent = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && ! isCurrent) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Coming back to an expandable playlist refreshes ads and lets the manager's status decide:
     * EXPANDED expands again and SAVED reloads with the one-day limit, while other statuses change
     * nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Audio587328_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylistWithMaxAge(REGULAR_PLAYLIST_MAX_AGE_MILLISECS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Saves the fields onCreate restores. The scroll offset is read from the live dialog only
     * while it is shown; otherwise no offset is written and onCreate restores 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (gettingTrackInfo != null) {
            outState.putParcelable(SAVED_GETTING_TRACK_INFO, gettingTrackInfo);
        }
        outState.putString(SAVED_LAST_BAD_7_HTML, lastBad7Html);

        outState.putBoolean(SAVED_SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(SAVED_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(SAVED_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(SAVED_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(SAVED_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(SAVED_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(SAVED_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(SAVED_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(SAVED_START_PROGRESS_WHEN_READY, startProgressWhenReady);
        outState.putBoolean(SAVED_REFRESH_BUTTON, needRefreshAction);
        outState.putBoolean(SAVED_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(SAVED_STATUS_TEXT, statusText);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Binds the audio service, registers the three local receivers and refreshes the controls.
     * Each step is guarded, so a second onStart without onStop neither binds twice nor registers a
     * receiver twice.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceConnecting) {
            serviceConnecting = true;

            // The START_ACTION intent is used only for bindService here; BIND_AUTO_CREATE creates
            // the service if it is not running.
            Intent playIntent =
                    new Intent(
                            START_ACTION, null, this, AudioService.class);
            playIntent.putExtra(
                    EXTRA_PLAYER_TYPE,
                    0);
            bindService(playIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter =
                    new IntentFilter(STATE_CHANGED_RECEIVER_INTENT_FILTER);
            filter.addAction(NOW_PLAYING_TEXT_CHANGED_RECEIVER_INTENT_FILTER);
            filter.addAction(POSITION_CHANGED_RECEIVER_INTENT_FILTER);
            filter.addAction(TRACK_CHANGED_RECEIVER_INTENT_FILTER);
            filter.addAction(ERROR_RECEIVER_INTENT_FILTER);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver,
                        filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter =
                    new IntentFilter(SET_RINGTONE_RECEIVER_INTENT_FILTER);
            filter.addAction(SET_RINGTONE_ERROR_RECEIVER_INTENT_FILTER);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver,
                        filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter =
                    new IntentFilter(PLAYLIST_LOADED_RECEIVER_INTENT_FILTER);
            filter.addAction(PLAYLIST_NOT_LOADED_RECEIVER_INTENT_FILTER);
            filter.addAction(PLAYLIST_SAVED_RECEIVER_INTENT_FILTER);
            filter.addAction(PLAYLIST_EXPANDED_RECEIVER_INTENT_FILTER);
            filter.addAction(PLAYLIST_MANAGER_ERROR_RECEIVER_INTENT_FILTER);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver,
                        filter);
            }
        }

        updateControls();
    }

    /**
     * Named preferences file holding the shuffle and repeat modes, separate from the
     * activity-private file used for the list position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.elravia.new_music_marwa_loud.AudioActivity",
                Context.MODE_PRIVATE);
    }

    /**
     * Stores the first fully visible row under "listIndex", or 0 when no row is fully visible,
     * along with the playlist's play state name and current index, with a synchronous commit.
     */
    private void savePosition() {
        if (layoutManager != null) {
            int topPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (topPosition == RecyclerView.NO_POSITION) {
                topPosition = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor edit = prefs.edit();
                if (edit != null) {
                    final String listIndexKey = "listIndex";
                    edit.putInt(listIndexKey, topPosition);

                    if (playlist != null) {
                        String PREF_PLAYER_STATE_KEY = "playerState";
                        edit.putString(PREF_PLAYER_STATE_KEY, playlist.playState.name());
                        String PREF_CURRENT_TRACK_KEY = "currentTrack";
                        edit.putInt(PREF_CURRENT_TRACK_KEY, playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Also records the text in statusText, which is saved across recreation and consulted by the
     * broadcast handlers and updateControls.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (titleView == null) {
            titleView = (TextView)findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }
    /**
     * Cached title view; onStop and playTrack clear it so it is looked up again.
     */
    private TextView titleView;

    /**
     * Undoes onStart: saves an expandable playlist unless the manager is already saving or
     * expanding, cancels the cache sync, unbinds, unregisters the receivers, drops cached views
     * and stops the spinner. Clearing seekBar also ends the progress ticker on its next run.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable &&
                ! Audio587328_PlaylistManager.isSavingOrExpanding(this)) {
            requestSave();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceConnecting = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        titleView = null;
        seekBar = null;

        stopRefresh();
    }

    /**
     * Cancels any metadata fetch and drops the service reference before the activity goes away.
     */
    @Override
    protected void onDestroy() {
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        gettingTrackInfo = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * The playlist is registered with the manager through setCurrentPlaylist before the SAVE
     * intent is started.
     */
    private void requestSave() {
        Intent saveIntent = new Intent(SAVE_ACTION, null, this,
                Audio587328_PlaylistManager.class);
        saveIntent.putExtra(EXTRA_FILENAME, REGULAR_PLAYLIST_FILENAME);
        Audio587328_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Asks the manager to load REGULAR_PLAYLIST_FILENAME with the given maximum age;
     * PlaylistManagerReceiver handles the PLAYLIST_LOADED and PLAYLIST_NOT_LOADED replies.
     */
    private void loadPlaylistWithMaxAge(long maxAgeMillis) {
        Intent loadIntent = new Intent(LOAD_ACTION, null,
                this, Audio587328_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME, REGULAR_PLAYLIST_FILENAME);
        loadIntent.putExtra("com.elravia.new_music_marwa_loud.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(loadIntent);
    }

    /**
     * Saves the list position on each pause so refreshList can restore it.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePosition();
        retainingInstance = false;
    }

    /**
     * Shows refresh progress by expanding the refresh action view; before the menu exists the
     * request is kept in startProgressWhenReady and replayed by onCreateOptionsMenu.
     */
    private void startRefresh() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Collapses the action view if there is one and always clears a deferred start.
     */
    private void stopRefresh() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    private void fillTrackInfo(AudioItem audioItem, DownloadResult metadata) {
        // Without stream metadata only the title and description are shown.
        String trackInfoString;
        // This uses != , so only null or the object returned by empty() takes the plain branch.
        // onPrepareDialog passes empty() when a stream URL is not new.
        if (metadata != null && metadata != DownloadResult.empty()) {
            // With metadata, the title gains the song title after a blank line, so "T" and "S"
            // give "T", two line separators, then "S". The stats text lists online or offline
            // status, offline when status is 0, then current and unique listeners, peak, maximum
            // and bitrate.
            String NEWLINE = System.getProperty("line.separator");
            trackInfoTitle = metadata.getSongTitle().length() > 0
                    ? audioItem.title + NEWLINE + NEWLINE + metadata.getSongTitle()
                    : audioItem.title;
            trackInfoString =
                    getString(metadata.status != 0 ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)
                            + NEWLINE +
                            getString(R.string.metadata_current_listeners,
                                    metadata.currentListeners, metadata.uniqueListeners) + NEWLINE +
                            getString(R.string.metadata_peak_listeners,
                                    metadata.peakListeners) + NEWLINE +
                            getString(R.string.metadata_max_listeners,
                                    metadata.maxListeners) + NEWLINE +
                            getString(R.string.metadata_bitrate,
                                    metadata.bitrate);
        } else {
            trackInfoTitle = audioItem.title;
            trackInfoString = "";
        }
        // Artist, album and year are blanked so onPrepareDialog hides their rows; the description
        // always comes from the item.
        trackInfoShoutcast = trackInfoString;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = audioItem.description;
    }

    /**
     * Creates the two managed dialogs; other ids go to super.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            case TRACK_INFO_DIALOG_ID: {
                LayoutInflater inflater = LayoutInflater.from(this);
                // The info view is kept in a field because onPrepareDialog fills it and
                // onSaveInstanceState reads its scroll position.
                trackInfoView =
                        inflater.inflate(R.layout.audio_track_info, null);
                DialogInterface.OnClickListener dismissListener = new
                        DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                showingTrackInfo = false;
                            }
                        };
                DialogInterface.OnCancelListener cancelListener = new
                        DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        };
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, dismissListener)
                        .setOnCancelListener(cancelListener)
                        .create();
                break;
            }
            case GETTING_TRACK_INFO_DIALOG_ID: {
                final ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the fetch and removes the dialog, so the
                // next showDialog creates it again; with no task running the cancel does nothing
                // more.
                progressDialog.setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                if (metadataTask != null) {
                                    metadataTask.cancel(true);
                                    metadataTask = null;
                                    gettingTrackInfo = null;
                                    removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
                                }
                            }
                        });
                dialog = progressDialog;
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
            }
        }

        return dialog;
    }

    private boolean isNewHtml(String html) {
        // True for a non-null html that differs from lastBad7Html; while lastBad7Html is null, any
        // non-null value counts as new.
        return html != null && !html.equals(lastBad7Html);
    }

    // May be called from a background thread; the dialog work is posted to the UI thread.
    void postTrackInfo(final AudioItem audioItem, final DownloadResult metadata) {
        // The fields are cleared at once on the calling thread; the dialog swap waits for the UI
        // thread.
        metadataTask = null;
        gettingTrackInfo = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Replaces the progress dialog with the info dialog, scrolled back to the top.
                    removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
                    fillTrackInfo(audioItem, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG_ID);
                    isNewHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * Fills the dialogs each time they are shown; for the progress dialog this is where the fetch
     * starts.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case TRACK_INFO_DIALOG_ID:
                // Each of the artist, album, year, stream and description sections shows its
                // heading, divider and text only when its text is non-empty; the title falls back
                // to track_has_no_title.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView =
                            (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
                                ? trackInfoTitle
                                : getString(R.string.track_has_no_title));
                    }
                    View artistHeading =
                            trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine =
                            trackInfoView.findViewById(R.id.artist_line);
                    textView =
                            (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    View albumHeading =
                            trackInfoView.findViewById(R.id.album_heading);
                    View albumLine =
                            trackInfoView.findViewById(R.id.album_line);
                    textView =
                            (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    View yearHeading =
                            trackInfoView.findViewById(R.id.year_heading);
                    View yearLine =
                            trackInfoView.findViewById(R.id.year_line);
                    textView =
                            (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    View shoutcastHeading =
                            trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine =
                            trackInfoView.findViewById(R.id.shoutcast_line);
                    textView =
                            (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    View descriptionHeading =
                            trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine =
                            trackInfoView.findViewById(R.id.description_line);
                    textView =
                            (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            // Restoring the scroll is posted so it runs after the new text has
                            // been laid out.
                            final ScrollView scrollView =
                                    (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case GETTING_TRACK_INFO_DIALOG_ID: {
                // Live streams with a new uri fetch stream metadata through a Downloader; a uri
                // that is not new goes to postTrackInfo with empty(), which fillTrackInfo turns
                // into title and description only.
                final AudioItem audioItem = gettingTrackInfo;
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        if (isNewHtml(audioItem.uri)) {
                            gettingTrackInfo = audioItem;
                            Audio587328DownloadCallback callback = new Audio587328DownloadCallback(
                                    this, audioItem);
                            Downloader downloadTask = new Downloader(callback);
                            metadataTask = downloadTask;
                            downloadTask.execute(new String[]{audioItem.uri});
                        } else {
                            postTrackInfo(audioItem, DownloadResult.empty());
                        }
                    } else {
                        // Other tracks read file metadata: assets through AssetMetadataTask with
                        // an opened file descriptor, everything else through RemoteMetadataTask
                        // with the uri.
                        gettingTrackInfo = audioItem;
                        Audio587328TrackInfoListener callback = new Audio587328TrackInfoListener(this, audioItem);
                        if (audioItem.isAsset()) {
                            AssetMetadataTask assetTask = new AssetMetadataTask(callback);
                            metadataTask = assetTask;
                            try {
                                String path = audioItem.uri;
                                // Without a playlist there is no folder. The asset path is folder +
                                // "/" + url; for example, folder "a" and url "b.mp3" give
                                // "a/b.mp3". An empty folder leaves the url unchanged.
                                String folder = playlist != null ? playlist.folder : null;
                                if (folder != null && !"".equals(folder)) {
                                    path = folder + "/" + path;
                                }
                                assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                            } catch (IOException e) {
                                e.printStackTrace();
                                metadataTask = null;
                                gettingTrackInfo = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
                                            fillTrackInfo(audioItem, null);
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(TRACK_INFO_DIALOG_ID);
                                        }
                                    });
                                }
                            }
                        } else {
                            RemoteMetadataTask fileTask = new RemoteMetadataTask(callback);
                            metadataTask = fileTask;
                            fileTask.execute(new String[]{audioItem.uri});
                        }
                    }
                } else {
                    // With no item to look up, the progress dialog is removed on the next UI pass.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
                            }
                        });
                    }
                }
                break;
            }
            default:
                break;
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Reloads the content ad into the same layout once the delayed load fires.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        final LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, contentAdLayout);
    }

    /**
     * Syncs seek bar, times, title and buttons with the service. Everything is live only when the
     * service plays this list: the bar's max is the duration, a position or duration of -1 shows
     * 0:00, and a playing service starts the one-second ticker. Otherwise the bar is disabled,
     * both times read 0:00, the title is no_track and blinking stops.
     */
    private void updateControls() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isCurrentPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());

                    // The title is taken from the service only when none is showing or the
                    // placeholder is; a title set by a broadcast is kept.
                    if (titleView == null ||
                            statusText == null ||
                            statusText.equals(
                                    getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int position = audioService.getCurrentPosition();
                    String timeText;
                    if (position != -1) {
                        seekBar.setProgress(position);
                        timeText = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                        timeText = "0:00";
                    }
                    setCurrentTimeText(timeText);

                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        timeText = TimeFormatter.format(duration);
                    } else {
                        timeText = "0:00";
                    }
                    setTotalTimeText(timeText);

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // User drags seek the service only while this list is current, but the time label
                // follows the drag either way; progress set from code is ignored.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);

                seekBar.setProgress(0);
                updatePlayPauseButtons(false);

                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));

                resetBlink();

                final RecyclerView.Adapter adapter =
                        recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
    /**
     * Views looked up lazily; onStop clears seekBar, and updateControls looks it up again on each
     * call.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;

    private void setCurrentTimeText(String s) {
        // Looks the label up once and caches it for later updates.
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(s);
        }
    }

    private void setTotalTimeText(String s) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(s);
        }
    }

    /**
     * Ticks every 1000 ms: moves the seek bar and time label to the service position, showing 0:00
     * when it reports -1, and reposts itself only while the service is playing. A null service or
     * seekBar ends the loop.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if(audioService != null && seekBar != null){
                int position = audioService.getCurrentPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }
                if(audioService.isPlaying()){
                    seekBar.postDelayed(progressRunnable, 1000);
                }
            }
        }
    };
}
