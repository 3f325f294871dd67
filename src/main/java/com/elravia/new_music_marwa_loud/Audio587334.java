/*
 * Drives a playlist screen: a RecyclerView lists the tracks, and a control bar offers play, pause,
 * previous, next, shuffle, repeat and a seek bar that follow a bound AudioService. The playlist
 * either comes straight from resource arrays or is loaded, expanded and saved by a PlaylistManager
 * service, which answers through local broadcasts handled by PlaylistManagerReceiver. The
 * activity's playlist field and the service's own playlist are compared with isSameAs throughout,
 * so controls and broadcasts act on the service only while it plays this activity's list. onStart
 * binds the service and registers the receivers, and onStop saves the list, unbinds and
 * unregisters them, so UI refreshes depend on that pairing. Context menu items set a track as
 * ringtone, notification or alarm through a two-step permission flow, share it, manage its cached
 * download, or show a track info dialog filled by a background metadata fetch.
 */
package com.elravia.new_music_marwa_loud;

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
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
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

import com.elravia.new_music_marwa_loud.AudioService.PlayState;
import com.elravia.new_music_marwa_loud.CacheItem.CacheState;
import com.elravia.new_music_marwa_loud.Playlist.AdvanceReason;
import com.elravia.new_music_marwa_loud.Playlist.LoadMode;
import com.elravia.new_music_marwa_loud.Playlist.PlaylistBuilder;
import com.elravia.new_music_marwa_loud.Playlist.RepeatMode;
import com.elravia.new_music_marwa_loud.Playlist.ShuffleMode;
import com.elravia.new_music_marwa_loud.PlaylistAdapter.OnTrackClickListener;
import com.elravia.new_music_marwa_loud.PlaylistAdapter.OnTrackContextListener;

import java.io.File;
import java.io.IOException;

/**
 * Activity for one playlist screen; it is its own click listener for the control buttons and its
 * own track click and context listener for the PlaylistAdapter rows.
 */
public class Audio587334 extends AndromoActivity implements View.OnClickListener,
        OnTrackClickListener, OnTrackContextListener {
    /**
     * One helper shared by every instance; it is only asked whether the parent screen is reachable
     * for the "material" style.
     */
    private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();
    /**
     * Index used by AppTitles to name the app in fallback share text; -1 until onCreate resolves
     * it.
     */
    int titleIndex;
    /**
     * Vertical scroll offset of the track info dialog, saved in instance state and reapplied after
     * the description is laid out.
     */
    int trackInfoScrollY;
    /**
     * Track info fields rendered by onPrepareDialog for dialog 2; a null or empty field hides that
     * section's heading, divider and text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched; non-null while progress dialog 3 is pending, saved in
     * instance state so a recreated activity loads with max age 0 and fetches again.
     */
    AudioItem trackInfoItem;
    /**
     * The running metadata fetch, so the progress dialog's cancel and onDestroy can stop it.
     */
    MetadataTask metadataTask;
    /**
     * Uri of the last stream whose download failed; isNewHtml compares against it so that stream
     * is not fetched again. Volatile so a write from the downloader callback is visible to other
     * threads.
     */
    volatile String lastBadHtml;
    /**
     * True while the track info dialog is open; cleared by its OK button or cancel, and saved so a
     * recreated activity can restore it.
     */
    boolean showingTrackInfo;
    /**
     * Pending sound request: requestCode is the context menu group (1 ringtone, 2 notification, 3
     * alarm) and pendingPosition the list position; -1 in both means nothing is pending.
     */
    private int requestCode;
    private int pendingPosition;
    /**
     * Read from PodcastPreferences in each onStart; STREAM until then.
     */
    private PlayerType playerType;
    /**
     * The list this screen shows; replaced when the playlist manager reports a loaded or expanded
     * list, and compared with the service's list to decide whether controls act on playback.
     */
    private Playlist playlist;
    /**
     * Dropped when the cache service disconnects.
     */
    private AudioCacheApi pendingCallback;
    /**
     * Service reference taken from the binder on connect and cleared in onDestroy; it may be null
     * at any point, so callers check it first.
     */
    private AudioService audioService;
    /**
     * Single toast reused by showToast so a new message replaces the shown one.
     */
    private Toast toast;
    /**
     * View references looked up lazily on first use; trackTitleView and seekBar are nulled in
     * onStop and by playTrack so the next use finds them again.
     */
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Toolbar swatch color, used as the control bar background.
     */
    private int toolbarColor;
    /**
     * Tint for enabled controls and text; inactiveColor tints shuffle and repeat when they are
     * off. Both start equal and are recomputed in applyThemeColor.
     */
    private int activeColor;
    private int inactiveColor;
    /**
     * serviceBound is true between connect and unbind; serviceBinding marks a bind already
     * requested so onStart does not bind twice.
     */
    private boolean serviceBound;
    private boolean serviceBinding;
    /**
     * Switches for the context menu and share action entries; the constructor turns each of them
     * on.
     */
    private boolean showRingtoneItem;
    private boolean showNotificationItem;
    private boolean showAlarmItem;
    private boolean showShareItem;
    private boolean showShareActionItem;
    /**
     * Whether the next blink tick shows (true) or hides (false) the current time text.
     */
    private boolean blinkVisible;
    /**
     * Blinks the current time while this list's track is paused.
     */
    private BlinkTimer blinkTimer;
    /**
     * Created in the constructor, which runs on the main thread, so posted runnables run there.
     */
    private final Handler handler;
    /**
     * Text last put in the title view; kept even when the view is missing, and saved in instance
     * state.
     */
    private String statusText;
    private ServiceConnection playbackConnection;
    /**
     * Each receiver is non-null exactly while registered, which keeps onStart from registering a
     * second copy.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Whether the track resources need the playlist manager to expand them rather than being built
     * directly.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next chance to play (service connect or refreshList) starts track 0; onCreate
     * sets it false.
     */
    private boolean startFromFirst;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh action item from the options menu; null until the menu is created or when refresh is
     * not offered.
     */
    private MenuItem refreshItem;
    /**
     * Set when a refresh animation was requested before the menu item existed; onCreateOptionsMenu
     * replays it.
     */
    private boolean refreshPending;
    /**
     * Whether the options menu keeps the refresh item; true for expandable playlists.
     */
    private boolean needRefresh;
    /**
     * Display rotation read in onCreate.
     */
    private int rotation;
    /**
     * Cache service reference and bound flag, set by cacheConnection; cache actions fall back to
     * intents when it is null.
     */
    private AudioCacheService audioCacheService;
    private ServiceConnection cacheConnection;
    private boolean cacheBound;
    /**
     * Background reconciliation of cache states; cancelled in onStop.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Seek bar updater that reposts itself every second while the service is playing.
     */
    private Runnable progressUpdater;
    /**
     * Content view of the track info dialog, kept for onPrepareDialog and for saving its scroll
     * offset.
     */
    private View trackInfoView;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra; -1 means none, and it is
     * reset to -1 once handled.
     */
    private int autoPlayTrack;
    private LocalBroadcastManager broadcastManager;

    /**
     * Sets every -1 sentinel and builds the service connections and timer runnables, which all
     * capture this activity.
     */
    public Audio587334() {
        titleIndex = -1;
        requestCode = -1;
        pendingPosition = -1;
        playerType = PlayerType.STREAM;
        toast = null;
        activeColor = 0xDFFFFFFF;
        inactiveColor = 0xDFFFFFFF;
        serviceBound = false;
        serviceBinding = false;
        showRingtoneItem = true;
        showNotificationItem = true;
        showAlarmItem = true;
        showShareItem = true;
        showShareActionItem = true;
        blinkVisible = false;
        this.handler = new Handler();
        this.rotation = -1;
        this.autoPlayTrack = -1;
        // On connect, stores the service, redraws the controls and reconciles the service's
        // playlist with this activity's one before any auto-play.
        this.playbackConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(final ComponentName componentName, final IBinder binder) {
                // The binder is a ServiceBinder holding a reference to the service; get() can give
                // null, which the later checks allow for.
                Audio587334.this.audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
                Audio587334.this.serviceBound = true;
                Audio587334.this.refreshPlaybackUi();
                // A paused track of this list resumes blinking after the activity reconnects.
                if (Audio587334.this.audioService != null && Audio587334.this.isPlayingCurrent() && Audio587334.this.audioService.getPlayState() == PlayState.Paused) {
                    if (Audio587334.this.blinkTimer != null) {
                        Audio587334.this.blinkTimer.start();
                    }
                }
                if (Audio587334.this.playlist != null && Audio587334.this.audioService != null) {
                    final Playlist v = Audio587334.this.audioService.getPlaylist();
                    // A service with no tracks receives this list with auto-play off, so binding
                    // alone starts nothing.
                    if (v == null || v.size() == 0) {
                        Audio587334.this.audioService.setPlaylist(Audio587334.this.playlist);
                        Audio587334.this.audioService.startIndex = 0;
                        Audio587334.this.audioService.setAutoPlay(false);
                    } else if (Audio587334.this.playlist.isSameAs(v)) {
                        Audio587334.this.playlist = v;
                        Audio587334.this.audioService.startIndex = 0;
                        Audio587334.this.audioService.setAutoPlay(false);
                        final PlaylistAdapter playlistAdapter = (PlaylistAdapter) Audio587334.this.recyclerView.getAdapter();
                        if (playlistAdapter != null) {
                            playlistAdapter.setPlaylist(v);
                        }
                    }
                    // A launch request for a given track wins over startFromFirst; both are
                    // cleared so a later reconnect does not play again.
                    if (Audio587334.this.autoPlayTrack >= 0) {
                        Audio587334.this.playTrack(Audio587334.this.autoPlayTrack);
                        Audio587334.this.autoPlayTrack = -1;
                        Audio587334.this.startFromFirst = false;
                    } else if (Audio587334.this.startFromFirst) {
                        Audio587334.this.playTrack(0);
                        Audio587334.this.startFromFirst = false;
                    }
                }
                // Indicators are redrawn from the stored modes after the service is known.
                Audio587334.this.updateShuffleIndicator(Audio587334.this.getShuffleMode());
                Audio587334.this.updateRepeatIndicator(Audio587334.this.getRepeatMode());
            }

            @Override
            public final void onServiceDisconnected(final ComponentName componentName) {
                // Only the flag is cleared; the stale audioService reference stays until
                // onDestroy.
                Audio587334.this.serviceBound = false;
            }
        };
        // On connect, stores the cache service and tells it which cache data files to check and
        // use for this screen.
        this.cacheConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(final ComponentName componentName, final IBinder binder) {
                Audio587334.this.audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
                Audio587334.this.cacheBound = true;
                Audio587334.this.audioCacheService.checkSubscribedAudioFile("audio_cache.dat");
                Audio587334.this.audioCacheService.setCurrentAudioFile("Audio587334_cache.dat");
            }

            @Override
            public final void onServiceDisconnected(final ComponentName componentName) {
                Audio587334.this.cacheBound = false;
                Audio587334.this.pendingCallback = null;
            }
        };
        // Each tick flips the current time between VISIBLE (0) and INVISIBLE (4); with
        // blinkVisible false the first tick hides the text and the next shows it again.
        this.blinkTimer = new BlinkTimer(new Runnable() {
            @Override
            public final void run() {
                if (Audio587334.this.currentTimeView != null) {
                    Audio587334.this.currentTimeView.setVisibility(Audio587334.this.blinkVisible ? 0 : 4);
                    Audio587334.this.blinkVisible = !Audio587334.this.blinkVisible;
                }
            }
        });
        // Reads the service position into the seek bar and time text; it only reposts itself while
        // isPlaying is true, so pausing or stopping ends the loop.
        this.progressUpdater = new Runnable() {
            @Override
            public final void run() {
                if (Audio587334.this.audioService != null) {
                    if (Audio587334.this.seekBar != null) {
                        final int c = Audio587334.this.audioService.getCurrentPosition();
                        // A position of -1 is shown as "0:00" rather than formatted.
                        if (c != -1) {
                            Audio587334.this.seekBar.setProgress(c);
                            Audio587334.this.setCurrentTimeText(TimeFormatter.format(c));
                        } else {
                            Audio587334.this.seekBar.setProgress(c);
                            Audio587334.this.setCurrentTimeText("0:00");
                        }
                        if (Audio587334.this.audioService.isPlaying()) {
                            Audio587334.this.seekBar.postDelayed(Audio587334.this.progressUpdater, 1000L);
                        }
                        return;
                    }
                }
            }
        };
    }

    /**
     * Builds share text: the title followed by whichever of album, artist and year are non-empty,
     * in parentheses and joined by ", ", then the uri for remote items. Title "Song" with artist
     * "Band" gives "Song (Band)"; with album "LP" too it gives "Song (LP, Band)". A missing title
     * falls back to the uri, and the result is always wrapped in the listening_to string.
     */
    private String getNowPlayingText(AudioItem a) {
        String s = "";
        if (a != null) {
            String s2 = a.title;
            if (s2 != null && s2.length() > 0) {
                String a2 = a.album;
                String a3 = a.artist;
                String a4 = a.year;
                boolean b;
                if (a2 != null && a2.length() > 0) {
                    b = true;
                } else {
                    b = false;
                }
                boolean b2;
                if (a3 != null && a3.length() > 0) {
                    b2 = true;
                } else {
                    b2 = false;
                }
                boolean b3;
                if (a4 != null && a4.length() > 0) {
                    b3 = true;
                } else {
                    b3 = false;
                }
                // The parentheses are added only when at least one of the three parts is present.
                if (b || b2 || b3) {
                    s2 += " (";
                    if (b) {
                        s2 += a2;
                        if (b2) {
                            s2 += ", " + a3;
                        }
                        if (b3) {
                            s2 = s2 + ", " + a4;
                        }
                    } else if (b2) {
                        s2 += a3;
                        if (b3) {
                            s2 = s2 + ", " + a4;
                        }
                    } else if (b3) {
                        s2 += a4;
                    }
                    s2 += ")";
                }
                s = s2;
                // Remote items also carry their uri, separated by a space when text precedes it.
                if (a.isRemote()) {
                    String s3 = s;
                    if (s.length() > 0) {
                        s3 = s + " ";
                    }
                    s = s3 + a.uri;
                }
            } else {
                final String uri = a.uri;
                if (uri != null && uri.length() > 0) {
                    s = a.uri;
                }
            }
        }
        return this.getString(R.string.listening_to, new Object[] { s });
    }

    /**
     * Records the request, then either asks for the storage write permission or, if it is already
     * granted, applies the sound at once; a permission answer returns through
     * onRequestPermissionsResult with the same request code.
     */
    private void setSound(final int requestCode, final int pendingPosition) {
        this.requestCode = requestCode;
        this.pendingPosition = pendingPosition;
        // A result other than 0 (PERMISSION_GRANTED) means storage writing is not yet allowed.
        if (ActivityCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showRationaleDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int n) {
                        // -2 is the negative button and -1 the positive one; only the positive
                        // button goes on to the system permission prompt, using the stored request
                        // code so the answer can be matched.
                        switch (n) {
                            case -2: {
                                Audio587334.this.requestCode = -1;
                                Audio587334.this.pendingPosition = -1;
                                return;
                            }
                            case -1: {
                                ActivityCompat.requestPermissions(Audio587334.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, Audio587334.this.requestCode);
                                return;
                            }
                            default: {
                                Audio587334.this.requestCode = -1;
                                Audio587334.this.pendingPosition = -1;
                                return;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        Audio587334.this.requestCode = -1;
                        Audio587334.this.pendingPosition = -1;
                    }
                });
                return;
            }
            // No rationale needed, so the system prompt is shown directly.
            ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, requestCode);
        } else {
            // Group 3 (alarm) maps to sound type 4; groups 1 and 2 keep their number as the type.
            switch (requestCode) {
                case 1: {
                    this.applySound(pendingPosition, 1);
                    break;
                }
                case 2: {
                    this.applySound(pendingPosition, 2);
                    break;
                }
                case 3: {
                    this.applySound(pendingPosition, 4);
                    break;
                }
            }
            // Cleared so a later onActivityResult does not apply the same sound again.
            this.requestCode = -1;
            this.pendingPosition = -1;
        }
    }

    /**
     * Asks the playlist manager to load the saved JSON copy. maxAgeMillis is the maximum age in milliseconds:
     * onCreate and onRestart pass 86400000 (24 hours), and onCreate passes 0 while track info is
     * being restored.
     */
    private void loadPlaylist(final long maxAgeMillis) {
        // The file name is the same one savePlaylist and expandPlaylist use; the outcome comes
        // back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
        final Intent intent = new Intent("com.elravia.new_music_marwa_loud.Audio587334.PlaylistManager.action.LOAD", null, this, Audio587334_PlaylistManager.class);
        intent.putExtra("com.elravia.new_music_marwa_loud.PlaylistManager.extra.FILENAME", "Audio587334_playlist.json");
        intent.putExtra("com.elravia.new_music_marwa_loud.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(intent);
    }

    /**
     * Fills the track info fields for a stream. A result that is null or the
     * DownloadResult.empty() instance (compared by identity) leaves only the item title; otherwise
     * the song title is appended after a blank line and a status block lists online state,
     * listeners, peak, maximum and bitrate.
     */
    private void showTrackInfo(final AudioItem audioItem, final DownloadResult result) {
        String trackInfoShoutcast;
        if (result != null && result != DownloadResult.empty()) {
            final String lineSeparator = System.getProperty("line.separator");
            String trackInfoTitle;
            if (result.getSongTitle().length() > 0) {
                trackInfoTitle = audioItem.title + lineSeparator + lineSeparator + result.getSongTitle();
            } else {
                trackInfoTitle = audioItem.title;
            }
            this.trackInfoTitle = trackInfoTitle;
            trackInfoShoutcast = new StringBuilder()
                    .append(this.getString((result.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(lineSeparator)
                    .append(this.getString(R.string.metadata_current_listeners, new Object[] { result.currentListeners, result.uniqueListeners })).append(lineSeparator)
                    .append(this.getString(R.string.metadata_peak_listeners, new Object[] { result.peakListeners })).append(lineSeparator)
                    .append(this.getString(R.string.metadata_max_listeners, new Object[] { result.maxListeners })).append(lineSeparator)
                    .append(this.getString(R.string.metadata_bitrate, new Object[] { result.bitrate })).toString();
        } else {
            this.trackInfoTitle = audioItem.title;
            trackInfoShoutcast = "";
        }
        this.trackInfoShoutcast = trackInfoShoutcast;
        // Artist, album and year are cleared so values from an earlier track are not shown.
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = audioItem.description;
    }

    /**
     * Marks the fetch finished and posts the dialog swap to the handler, so the progress dialog is
     * removed and the info dialog shown from the main thread whatever thread delivers the result.
     */
    private void showTrackInfoAsync(final AudioItem audioItem, final DownloadResult downloadResult) {
        this.metadataTask = null;
        this.trackInfoItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    Audio587334.this.removeDialog(3);
                    Audio587334.this.showTrackInfo(audioItem, downloadResult);
                    // Each new info dialog starts scrolled to the top.
                    Audio587334.this.trackInfoScrollY = 0;
                    Audio587334.this.showingTrackInfo = true;
                    Audio587334.this.showDialog(2);
                    Audio587334.this.isNewHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * SEQUENTIAL shows the shuffle icon tinted inactive, SHUFFLE keeps the current icon tinted
     * active, and any other mode resets to the inactive icon and returns early.
     */
    private void updateShuffleIndicator(final ShuffleMode shuffleMode) {
        final ImageButton imageButton = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            int activeColor;
            switch (shuffleMode) {
                case SEQUENTIAL: {
                    imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    activeColor = this.inactiveColor;
                    break;
                }
                case SHUFFLE: {
                    activeColor = this.activeColor;
                    break;
                }
                default: {
                    imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            imageButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to the activity's list and to the service's list, shuffling each once,
     * stores it under PLAYLIST_MODE and shows the message if one is given.
     */
    private void setShuffleMode(final ShuffleMode e_ar, final String s) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = e_ar;
            if (e_ar == ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        // The service may be absent, in which case only the activity's list is changed.
        Playlist v;
        if (this.audioService != null) {
            v = this.audioService.getPlaylist();
        } else {
            v = null;
        }
        if (v != null) {
            v.shuffleMode = e_ar;
            // The service's copy is shuffled too unless it is the same list shuffled above
            if (e_ar == ShuffleMode.SHUFFLE && (this.playlist != null ? !v.hasSameOrder(this.playlist) : true)) {
                v.shuffle();
            }
        }
        this.updateShuffleIndicator(e_ar);
        // commit writes synchronously, so the next getShuffleMode reads the new value.
        final SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", e_ar.name());
                edit.commit();
            }
        }
        if (s != null && s.length() > 0) {
            this.showToast(s);
        }
    }

    /**
     * OFF shows the plain repeat icon inactive, ONE_TRACK the repeat-one icon active, ALL_TRACKS
     * the plain icon active; an unknown mode resets to the inactive plain icon.
     */
    private void updateRepeatIndicator(final RepeatMode repeatMode) {
        final ImageView imageView = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            int activeColor;
            switch (repeatMode) {
                case OFF: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    activeColor = this.inactiveColor;
                    break;
                }
                case ONE_TRACK: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    activeColor = this.activeColor;
                    break;
                }
                case ALL_TRACKS: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    activeColor = this.activeColor;
                    break;
                }
                default: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sends the mode to the service and the activity's list, stores it under REPEAT_MODE and shows
     * the message if one is given.
     */
    private void setRepeatMode(final RepeatMode e_ar, final String s) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(e_ar);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = e_ar;
        }
        this.updateRepeatIndicator(e_ar);
        final SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", e_ar.name());
                edit.commit();
            }
        }
        if (s != null && s.length() > 0) {
            this.showToast(s);
        }
    }

    /**
     * Shows a message with OK and Cancel buttons wired to the same click listener, which tells
     * them apart by the button value it receives; the cancel listener covers dismissal by back or
     * outside touch.
     */
    private void showRationaleDialog(final String s, final DialogInterface.OnClickListener onClickListener, final DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(s).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * Pause is shown only when playing is true and the service is playing this activity's list;
     * otherwise play is shown. 8 is GONE and 0 is VISIBLE. The button views are looked up on first
     * use.
     */
    private void updatePlayPauseButtons(final boolean playing) {
        // n is 1 to show pause and 0 to show play.
        final int n = (playing && this.isPlayingCurrent()) ? 1 : 0;
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (n != 0) {
                this.playButton.setVisibility(8);
            } else {
                this.playButton.setVisibility(0);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (n != 0) {
                this.pauseButton.setVisibility(0);
            } else {
                this.pauseButton.setVisibility(8);
            }
        }
    }

    /**
     * False when the cache service is missing or the name is null or empty; otherwise true only if
     * a file exists at the path the cache service gives for that name.
     */
    private boolean isCachedFileAvailable(final String fileName) {
        return this.audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(this.audioCacheService.getCacheFilePath(fileName)).exists();
    }

    /**
     * True for a non-null uri that differs from the last failed one, so a stream that just failed
     * is not fetched again.
     */
    private boolean isNewHtml(final String s) {
        return s != null && !s.equals(this.lastBadHtml);
    }

    /**
     * Records the request and asks the user to open the system write-settings screen; its return
     * arrives in onActivityResult with request code 50, which replays setSound if the permission
     * was granted.
     */
    private void requestWriteSettings(final int requestCode, final int pendingPosition) {
        this.requestCode = requestCode;
        this.pendingPosition = pendingPosition;
        this.showRationaleDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(final DialogInterface dialogInterface, final int n) {
                switch (n) {
                    case -2: {
                        Audio587334.this.requestCode = -1;
                        Audio587334.this.pendingPosition = -1;
                        return;
                    }
                    case -1: {
                        // The intent targets this app's own package so the settings screen opens
                        // on its toggle.
                        final Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.elravia.new_music_marwa_loud"));
                        Audio587334.this.startActivityForResult(intent, 50);
                        return;
                    }
                    default: {
                        Audio587334.this.requestCode = -1;
                        Audio587334.this.pendingPosition = -1;
                        return;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(final DialogInterface dialogInterface) {
                Audio587334.this.requestCode = -1;
                Audio587334.this.pendingPosition = -1;
            }
        });
    }

    /**
     * Points the service at a newly loaded or expanded list. If the service already has a list
     * that is neither the activity's previous list (by isEqualTo) nor the same as the new one
     * (by isSame), the service is left alone, so another playlist keeps playing. A service with no
     * list at all gets the new one directly.
     */
    private void syncServicePlaylist(final Playlist newPlaylist) {
        // Nothing happens without a service or a new list; a null current list skips the matching
        // and assigns directly.
        if (this.audioService != null && newPlaylist != null) {
            final Playlist current = this.audioService.getPlaylist();
            if (current != null) {
                Playlist.ensureInitialized();
                if (!current.isEqualTo(this.playlist)) {
                    if (!current.isSameAs(newPlaylist)) {
                        return;
                    }
                    // Carry the service's current track over to the new playlist
                    int index = current.getCurrentIndex();
                    // If the service's index does not point at the item it reports playing, the
                    // item is looked up in the new list by identity and then by uri; no current
                    // item gives -1.
                    if (index == -1 || !AudioItem.areSame(current.getItem(index), this.audioService.getCurrentItem())) {
                        final AudioItem item = this.audioService.getCurrentItem();
                        if (item != null) {
                            index = newPlaylist.indexOf(item);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index that does not fit the new list leaves its current index as it was.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes the service's play state so rows draw the right state.
                newPlaylist.playState = this.audioService.getPlayState();
            }
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.startIndex = 0;
        }
    }

    /**
     * Null or empty text shows nothing.
     */
    private void showToast(final String text) {
        if (text != null && text.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(text);
                this.toast.show();
            }
        }
    }

    /**
     * A color of -1 means derive the active color from the toolbar theme's primary text color,
     * keeping the old one if the theme is missing; the inactive color is the theme's secondary
     * text color. The play, pause, previous and next icons and the time and title text get the
     * active color, while shuffle and repeat start inactive until their indicators are redrawn.
     */
    private void applyThemeColor(final int activeColor) {
        if (activeColor == -1) {
            final int e = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (e != 0) {
                this.activeColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, e));
            }
        }
        else {
            this.activeColor = activeColor;
        }
        // Without a toolbar theme, inactive equals active.
        this.inactiveColor = this.activeColor;
        final int e2 = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (e2 != 0) {
            this.inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, e2), this.activeColor);
        }
        final ImageView imageView = (ImageView) this.findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView imageView2 = (ImageView) this.findViewById(R.id.pause);
        if (imageView2 != null) {
            imageView2.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView textView = (TextView) this.findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.activeColor);
        }
        final TextView textView2 = (TextView) this.findViewById(R.id.time_current);
        if (textView2 != null) {
            textView2.setTextColor(this.activeColor);
        }
        final ImageView imageView3 = (ImageView) this.findViewById(R.id.prev);
        if (imageView3 != null) {
            imageView3.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView imageView4 = (ImageView) this.findViewById(R.id.next);
        if (imageView4 != null) {
            imageView4.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView imageView5 = (ImageView) this.findViewById(R.id.indicator_shuffle);
        if (imageView5 != null) {
            imageView5.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView imageView6 = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (imageView6 != null) {
            imageView6.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView textView3 = (TextView) this.findViewById(R.id.time_total);
        if (textView3 != null) {
            textView3.setTextColor(this.activeColor);
        }
    }

    /**
     * position is the list position and type the sound type (1 ringtone, 2 notification, 4 alarm). It needs
     * mounted external storage and a non-live track, and a ringtone also needs a phone radio.
     * SetRingtoneService does the work and answers by broadcast. 1 is LENGTH_LONG.
     */
    private void applySound(final int position, final int type) {
        // "mounted" is the external storage state that allows writing.
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (this.playlist != null) {
                AudioItem item;
                // An invalid position yields a null item and the could-not-get-item message.
                if (this.playlist.isValidIndex(position)) {
                    item = this.playlist.getItem(position);
                }
                else {
                    item = null;
                }
                if (item != null) {
                    // Live streams cannot become a sound, and the message names the requested
                    // sound type.
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, new Object[] { this.getSoundName(type) }), Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Only the ringtone type needs a phone radio; notification and alarm sounds
                    // are allowed without one.
                    if (!this.hasPhoneRadio() && type == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else {
                        // The service receives the item, the playlist folder and the type, and
                        // reports by RINGTONE_SET or ERROR broadcast.
                        final Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.elravia.new_music_marwa_loud.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.elravia.new_music_marwa_loud.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("com.elravia.new_music_marwa_loud.SetRingtoneService.RINGTONE_TYPE", type);
                        this.startService(intent);
                    }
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
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, new Object[] { this.getSoundName(type) }), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Looks the view up on first use and ignores the call if the layout has no total time view.
     */
    private void setTotalTimeText(final String text) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) this.findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }
    }

    /**
     * Makes trackIndex current, takes the item from the adapter, gives the service this list with
     * auto-play off and starts it with the play action and the index. The adapter must exist and
     * have an item at that index, otherwise nothing is sent to the service.
     */
    private void playTrack(int trackIndex) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(trackIndex);
        }
        final PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        AudioItem audioItem;
        if (playlistAdapter != null) {
            audioItem = playlistAdapter.getItem(trackIndex);
        }
        else {
            audioItem = null;
        }
        if (audioItem != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startIndex = 0;
            this.audioService.setAutoPlay(false);
            final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.elravia.new_music_marwa_loud.extra.TRACK_INDEX", trackIndex);
            this.startService(intent);
            // Dropped so the next setTrackTitle looks the view up again.
            this.trackTitleView = null;
            // Starting the service does not bind it; binding here (flag 1, create if needed)
            // delivers the connection callback, while an existing binding only needs a redraw.
            if (!this.serviceBound) {
                this.serviceBinding = true;
                this.bindService(intent, this.playbackConnection, 1);
            }
            else {
                this.refreshPlaybackUi();
            }
        }
    }

    private void setCurrentTimeText(final String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) this.findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    /**
     * Returns "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Accepts only types 1, 2 and 4; any other value throws IllegalArgumentException.
     */
    private String getSoundName(final int type) {
        String s = null;
        switch (type) {
            default: {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
            case 1: {
                s = this.getString(R.string.ringtone);
                break;
            }
            case 2: {
                s = this.getString(R.string.notification_sound);
                break;
            }
            case 4: {
                s = this.getString(R.string.alarm_sound);
                break;
            }
        }
        return s;
    }

    /**
     * Stores the text before the view lookup, so saved state keeps it even when the view is
     * missing.
     */
    private void setTrackTitle(final String statusText) {
        this.statusText = statusText;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) this.findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(statusText);
        }
    }

    /**
     * Stores an empty playlist description with the current modes as the manager's current
     * playlist, then asks the manager to fill it from the resource arrays and save it to the
     * shared JSON file. The refresh animation runs until a PLAYLIST_EXPANDED broadcast or an
     * ERROR_EXPANDING status stops it.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent("com.elravia.new_music_marwa_loud.Audio587334.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio587334_PlaylistManager.class);
        final PlaylistBuilder playlistBuilder = new PlaylistBuilder(this);
        playlistBuilder.name = "Audio587334/playlist_1026149_879380_587334";
        playlistBuilder.loadMode = LoadMode.AUTOMATIC;
        playlistBuilder.shuffleMode = this.getShuffleMode();
        playlistBuilder.repeatMode = this.getRepeatMode();
        playlistBuilder.ownerClassName = this.getClass().getName();
        Audio587334_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());
        intent.putExtra("com.elravia.new_music_marwa_loud.PlaylistManager.extra.FILES_RES_ID", R.array.Audio587334_track_files);
        intent.putExtra("com.elravia.new_music_marwa_loud.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio587334_track_titles);
        intent.putExtra("com.elravia.new_music_marwa_loud.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio587334_track_descriptions);
        intent.putExtra("com.elravia.new_music_marwa_loud.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio587334_track_types);
        intent.putExtra("com.elravia.new_music_marwa_loud.PlaylistManager.extra.FILENAME", "Audio587334_playlist.json");
        intent.putExtra("com.elravia.new_music_marwa_loud.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.startRefreshAnimation();
    }

    /**
     * Creates the adapter on first call or points the existing one at the current list, scrolls to
     * the saved row, then handles any pending auto-play. Does nothing without a RecyclerView.
     */
    private void refreshList() {
        if (this.recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio587334));
        }
        else {
            final PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(this.playlist);
            }
        }
        final SharedPreferences preferences = this.getPreferences(0);
        if (preferences != null) {
            // Row 0 is used when no position was saved.
            final int int1 = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(int1);
            }
        }
        // A pending track plays only if the service is stopped, or paused on a different list, so
        // a paused track of this list is not restarted; with autoPlayTrack 3 and the service
        // paused on this list, nothing plays and the request is dropped.
        if (this.playlist != null && this.audioService != null) {
            if (this.autoPlayTrack >= 0) {
                final boolean a = this.playlist.isSameAs(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !a)) {
                    this.playTrack(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
            }
            else {
                // Nothing is pending, so there is no flag to clear.
                if (!this.startFromFirst) {
                    return;
                }
                final boolean a2 = this.playlist.isSameAs(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !a2)) {
                    this.playTrack(0);
                }
            }
            // startFromFirst is cleared whether or not track 0 was played.
            this.startFromFirst = false;
        }
    }

    /**
     * Shuffle and repeat modes live in this named file, apart from the per-activity file that
     * holds the scroll position.
     */
    private SharedPreferences getPrefs() {
        return this.getSharedPreferences("com.elravia.new_music_marwa_loud.AudioActivity", 0);
    }

    /**
     * Reads REPEAT_MODE, with OFF when the key is missing; the playlist, then the service, then
     * OFF are tried only when no preferences object is returned. A stored name that is not a
     * RepeatMode makes valueOf throw.
     */
    private RepeatMode getRepeatMode() {
        final SharedPreferences prefs = this.getPrefs();
        RepeatMode e_ar;
        if (prefs != null) {
            e_ar = RepeatMode.valueOf(prefs.getString("REPEAT_MODE", RepeatMode.OFF.name()));
        }
        else {
            e_ar = null;
        }
        RepeatMode g_ar = e_ar;
        if (e_ar == null) {
            if (this.playlist != null) {
                g_ar = this.playlist.repeatMode;
            }
            else if (this.audioService != null) {
                g_ar = this.audioService.getRepeatMode();
            }
            else {
                g_ar = RepeatMode.OFF;
            }
        }
        return g_ar;
    }

    /**
     * Same lookup as getRepeatMode for PLAYLIST_MODE, defaulting to SEQUENTIAL.
     */
    private ShuffleMode getShuffleMode() {
        final SharedPreferences prefs = this.getPrefs();
        ShuffleMode e_ar;
        if (prefs != null) {
            e_ar = ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name()));
        }
        else {
            e_ar = null;
        }
        ShuffleMode e_ar2 = e_ar;
        if (e_ar == null) {
            if (this.playlist != null) {
                e_ar2 = this.playlist.shuffleMode;
            }
            else if (this.audioService != null) {
                e_ar2 = this.audioService.getShuffleMode();
            }
            else {
                e_ar2 = ShuffleMode.SEQUENTIAL;
            }
        }
        return e_ar2;
    }

    /**
     * Saves the first fully visible row, using 0 when none is fully visible (-1), plus the list's
     * play state and current index.
     */
    private void savePosition() {
        if (this.layoutManager != null) {
            int firstCompletelyVisibleItemPosition = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstCompletelyVisibleItemPosition == -1) {
                firstCompletelyVisibleItemPosition = 0;
            }
            final SharedPreferences preferences = this.getPreferences(0);
            if (preferences != null) {
                final SharedPreferences.Editor edit = preferences.edit();
                if (edit != null) {
                    edit.putInt("listIndex", firstCompletelyVisibleItemPosition);
                    if (this.playlist != null) {
                        edit.putString("playerState", this.playlist.playState.name());
                        edit.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    /**
     * The gate most controls and broadcasts use: true only when the service exists and holds a
     * list that isSameAs this activity's list.
     */
    private boolean isPlayingCurrent() {
        return this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist());
    }

    /**
     * Before API 23 the permission is granted at install; from 23 the user must allow it in system
     * settings.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT < 23 || Settings.System.canWrite(this);
    }

    /**
     * A missing telephony service counts as having a radio; phone type 0 means no radio.
     */
    private boolean hasPhoneRadio() {
        final TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService("phone");
        return telephonyManager == null || telephonyManager.getPhoneType() != 0;
    }

    /**
     * With no menu item yet, the request is remembered in refreshPending for onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        boolean refreshPending = true;
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshItem);
            refreshPending = false;
        }
        this.refreshPending = refreshPending;
    }

    /**
     * Clears refreshPending even without a menu item, so a later menu creation does not restart
     * the animation.
     */
    private void stopRefreshAnimation() {
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshItem);
        }
        this.refreshPending = false;
    }

    /**
     * Finds the seek bar afresh on each call. When the service does not play this list, controls
     * reset to zeros and the no-track title; otherwise the bar is enabled, position, duration and
     * title are read from a prepared service, and the progress loop starts if playing.
     */
    private void refreshPlaybackUi() {
        this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService == null || !this.isPlayingCurrent()) {
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
                this.updatePlayPauseButtons(false);
                this.setCurrentTimeText("0:00");
                this.setTotalTimeText("0:00");
                this.setTrackTitle(this.getString(R.string.no_track));
                this.stopBlink();
                // Rows are redrawn so no row keeps a playing marker.
                final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                this.seekBar.setEnabled(true);
                if (this.audioService.isPrepared()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    // The service's text replaces the title only when no title is shown yet,
                    // keeping text set by a broadcast.
                    if (this.trackTitleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track))) {
                        this.setTrackTitle(this.audioService.getNowPlayingText());
                    }
                    final int c = this.audioService.getCurrentPosition();
                    String s;
                    if (c != -1) {
                        this.seekBar.setProgress(c);
                        s = TimeFormatter.format(c);
                    }
                    else {
                        this.seekBar.setProgress(0);
                        s = "0:00";
                    }
                    this.setCurrentTimeText(s);
                    final int i = this.audioService.getDuration();
                    String s2 = "0:00";
                    // A duration of -1 shows "0:00".
                    if (i != -1) {
                        s2 = TimeFormatter.format(i);
                    }
                    this.setTotalTimeText(s2);
                    if (this.audioService.isPlaying()) {
                        // Starts the once-per-second updater; it stops itself when playback stops.
                        this.seekBar.postDelayed(this.progressUpdater, 1000L);
                    }
                }
                else {
                    this.seekBar.setProgress(0);
                }
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(final SeekBar seekBar, final int n, final boolean b) {
                        // Only changes made by the user seek, and only while the service plays
                        // this list; the time text follows the thumb either way.
                        if (b && Audio587334.this.audioService != null) {
                            if (Audio587334.this.isPlayingCurrent()) {
                                Audio587334.this.audioService.seekTo(n);
                            }
                            Audio587334.this.setCurrentTimeText(TimeFormatter.format(n));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(final SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(final SeekBar seekBar) {
                    }
                });
                this.updatePlayPauseButtons(this.audioService.isPlaying());
            }
        }
    }

    /**
     * The manager saves whatever playlist it holds as current, so this list is set there before
     * the SAVE request.
     */
    private void savePlaylist() {
        final Intent intent = new Intent("com.elravia.new_music_marwa_loud.Audio587334.PlaylistManager.action.SAVE", null, this, Audio587334_PlaylistManager.class);
        intent.putExtra("com.elravia.new_music_marwa_loud.PlaylistManager.extra.FILENAME", "Audio587334_playlist.json");
        Audio587334_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    /**
     * Stopping the timer can leave the text hidden, so it is made visible again.
     */
    private void stopBlink() {
        if (this.blinkTimer != null && this.currentTimeView != null) {
            this.blinkTimer.stop();
            this.currentTimeView.setVisibility(0);
        }
    }

    /**
     * Negative positions are ignored.
     */
    @Override
    public final void onTrackClick(int item) {
        if (item < 0) {
            return;
        }
        this.playTrack(item);
        getEventName();
        this.getActivityTitleForAnalytics();
    }

    /**
     * The group id of each entry encodes the action (6 info, 1 ringtone, 2 notification, 3 alarm,
     * 4 share) and the item id carries the list position, which onContextItemSelected reads back.
     * Invalid positions get no entries.
     */
    @Override
    public final void onCreateTrackContextMenu(final ContextMenu contextMenu, int n) {
        if (this.playlist != null && this.playlist.isValidIndex(n)) {
            final AudioItem b = this.playlist.getItem(n);
            if (b != null) {
                contextMenu.setHeaderTitle(b.title);
                contextMenu.add(6, n, 0, R.string.audio_context_menu_track_info);
            }
            else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs a phone radio.
            if (this.showRingtoneItem && this.hasPhoneRadio()) {
                contextMenu.add(1, n, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.showNotificationItem) {
                contextMenu.add(2, n, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.showAlarmItem) {
                contextMenu.add(3, n, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.showShareItem) {
                contextMenu.add(4, n, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio587334_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return Audio587334.activityHelper.isParentReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request 50 is the write-settings screen: if writing is now allowed, the stored sound request
     * moves on to the storage permission step; otherwise it is dropped.
     */
    @Override
    protected void onActivityResult(final int n, final int n2, final Intent intent) {
        if (n == 50) {
            if (this.canWriteSettings()) {
                if (this.requestCode != -1 && this.pendingPosition != -1) {
                    this.setSound(this.requestCode, this.pendingPosition);
                }
            }
            else {
                this.requestCode = -1;
                this.pendingPosition = -1;
            }
        }
        super.onActivityResult(n, n2, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Routes control bar clicks by view id; views with other ids do nothing.
     */
    @Override
    public void onClick(final View view) {
        if (view == null) {
            return;
        }
        int id = view.getId();
        if (id == R.id.play) {
            if (this.audioService != null) {
                // Play hands the service this list and restarts at the list's current index, or 0
                // when there is no list.
                this.audioService.setPlaylist(this.playlist);
                this.audioService.startIndex = 0;
                final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                intent.putExtra("com.elravia.new_music_marwa_loud.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                intent.putExtra("com.elravia.new_music_marwa_loud.extra.PLAYER_TYPE", 0);
                this.startService(intent);
                getEventName();
                this.getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (this.audioService != null) {
                this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (this.audioService != null) {
                this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            // While the service plays this list it moves to the previous track; otherwise only the
            // list's current index moves and the rows redraw, without starting playback.
            if (this.isPlayingCurrent()) {
                this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                return;
            }
            if (this.playlist != null) {
                this.playlist.previous();
                final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else if (id == R.id.next) {
            // Same split as previous: the service advances when it plays this list, else only the
            // local index moves, marked as a manual advance.
            if (this.isPlayingCurrent()) {
                this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                return;
            }
            if (this.playlist != null) {
                this.playlist.next(AdvanceReason.MANUAL);
                final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else if (id == R.id.indicator_shuffle) {
            // Toggles between SEQUENTIAL and SHUFFLE with a toast.
            if (this.getShuffleMode() == ShuffleMode.SEQUENTIAL) {
                this.setShuffleMode(ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                return;
            }
            this.setShuffleMode(ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
        } else if (id == R.id.indicator_repeat) {
            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
            switch (this.getRepeatMode()) {
                case OFF:
                    this.setRepeatMode(RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    this.setRepeatMode(RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                    return;
                case ALL_TRACKS:
                    this.setRepeatMode(RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                    return;
                default:
                    return;
            }
        }
    }

    /**
     * The group id selects the action and the item id is the playlist position; an item id of -1
     * or an unknown group falls through to the base class. Handled groups return true even when
     * nothing could be done.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem menuItem) {
        final int itemId = menuItem.getItemId();
        if (itemId != -1) {
            switch (menuItem.getGroupId()) {
                case 4: {
                    if (this.showShareItem) {
                        Intent response = null;
                        if (this.playlist != null) {
                            final AudioItem b = this.playlist.getItem(itemId);
                            if (b != null) {
                                String nowPlayingText = this.getNowPlayingText(b);
                                // Falls back to naming the app when the item text is empty.
                                if (nowPlayingText.length() == 0) {
                                    nowPlayingText = this.getString(R.string.listening_to, new Object[] { AppTitles.getTitle(this, this.titleIndex) });
                                }
                                response = new Intent("android.intent.action.SEND");
                                response.setType("text/plain");
                                response.putExtra("android.intent.extra.TEXT", nowPlayingText);
                            }
                            else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (response != null) {
                            this.startActivity(response);
                        }
                    }
                    return true;
                }
                // Stores the item and shows progress dialog 3; onPrepareDialog starts the fetch
                // for it.
                case 6: {
                    if (this.playlist != null) {
                        final AudioItem b2 = this.playlist.getItem(itemId);
                        if (b2 != null) {
                            b2.type.isLiveStream();
                            this.trackInfoItem = b2;
                            this.showDialog(3);
                        }
                    }
                    return true;
                }
                // The write-settings permission is checked before the storage permission that
                // setSound needs.
                case 1: {
                    if (this.showRingtoneItem) {
                        if (this.canWriteSettings()) {
                            this.setSound(1, itemId);
                        }
                        else {
                            this.requestWriteSettings(1, itemId);
                        }
                    }
                    return true;
                }
                case 2: {
                    if (this.showNotificationItem) {
                        if (this.canWriteSettings()) {
                            this.setSound(2, itemId);
                        }
                        else {
                            this.requestWriteSettings(2, itemId);
                        }
                    }
                    return true;
                }
                case 3: {
                    if (this.showAlarmItem) {
                        if (this.canWriteSettings()) {
                            this.setSound(3, itemId);
                        }
                        else {
                            this.requestWriteSettings(3, itemId);
                        }
                    }
                    return true;
                }
                // Rewinds a track. If it is the service's current track of this list, playback
                // seeks to 0 and its cached position is reset; otherwise only the cached position
                // is reset, when a cache service is bound. Rows redraw if either happened.
                case 18: {
                    if (this.audioService == null || this.playlist == null) {
                        return true;
                    }
                    final boolean a = this.playlist.isSameAs(this.audioService.getPlaylist());
                    boolean b3 = a && this.playlist.isCurrentIndex(itemId);
                    if (b3) {
                        this.audioService.startIndex = 0;
                        this.audioService.setAutoPlay(false);
                        this.audioService.seekTo(0);
                        if (this.audioCacheService != null) {
                            this.audioCacheService.setPosition(this.playlist.getItemUri(itemId), 0);
                        }
                    }
                    else if (this.audioCacheService != null) {
                        this.audioCacheService.setPosition(this.playlist.getItemUri(itemId), 0);
                        b3 = true;
                    }
                    if (b3) {
                        final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    return true;
                }
                // Groups 14 and 15 both play the track.
                case 14:
                case 15: {
                    this.playTrack(itemId);
                    getEventName();
                    this.getActivityTitleForAnalytics();
                    return true;
                }
                // Downloads a cacheable, non-live track and plays it when done. A play intent
                // carrying the index, playlist id, manager prefix, title and a pending playlist
                // load intent is wrapped in a PendingIntent and handed to the cache service,
                // directly if bound or through a DOWNLOAD intent.
                case 11: {
                    if (this.playlist == null) {
                        return true;
                    }
                    final AudioItem b4 = this.playlist.getItem(itemId);
                    if (b4 == null || !b4.isCacheable() || b4.type.isLiveStream()) {
                        return true;
                    }
                    // Fresh request codes keep these PendingIntents from matching ones made
                    // earlier, which the system would otherwise reuse.
                    final int a2 = IdGenerator.next();
                    final Playlist playlist = this.playlist;
                    final String c = b4.title;
                    final Intent intent = new Intent("com.elravia.new_music_marwa_loud.audio.action.PLAY", null, this, AudioService.class);
                    intent.putExtra("com.elravia.new_music_marwa_loud.extra.TRACK_INDEX", itemId);
                    intent.putExtra("com.elravia.new_music_marwa_loud.extra.PLAYER_TYPE", 0);
                    if (playlist != null) {
                        intent.putExtra("com.elravia.new_music_marwa_loud.extra.PLAYLIST_ID", playlist.id);
                    }
                    intent.putExtra("com.elravia.new_music_marwa_loud.extra.PLAYLIST_MANAGER_PREFIX", Audio587334_PlaylistManager.getActionPrefix());
                    if (c != null && !c.isEmpty()) {
                        intent.putExtra("com.elravia.new_music_marwa_loud.extra.TITLE", c);
                    }
                    final Intent a3 = Audio587334_PlaylistManager.createLoadIntent(this, "Audio587334_playlist.json");
                    intent.putExtra("com.elravia.new_music_marwa_loud.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), a3, 0));
                    final PendingIntent service = PendingIntent.getService(this, a2, intent, 0);
                    // Without a PendingIntent the download is not started.
                    if (service == null) {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        return true;
                    }
                    if (this.audioCacheService != null) {
                        this.audioCacheService.download(b4.uri, false, true, service);
                    }
                    else {
                        final Intent intent2 = new Intent("com.elravia.new_music_marwa_loud.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                        intent2.putExtra("com.elravia.new_music_marwa_loud.extra.FROM_URI", b4.uri);
                        intent2.putExtra("com.elravia.new_music_marwa_loud.extra.AUTOPLAY", true);
                        intent2.putExtra("com.elravia.new_music_marwa_loud.extra.AUTOPLAY_INTENT", service);
                        this.startService(intent2);
                    }
                    getEventName();
                    this.getActivityTitleForAnalytics();
                    return true;
                }
                // Download only, with auto-play off, for cacheable non-live tracks.
                case 12: {
                    if (this.playlist != null) {
                        final AudioItem b5 = this.playlist.getItem(itemId);
                        if (b5 != null && b5.isCacheable() && !b5.type.isLiveStream()) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.download(b5.uri);
                                return true;
                            }
                            final Intent intent3 = new Intent("com.elravia.new_music_marwa_loud.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            intent3.putExtra("com.elravia.new_music_marwa_loud.extra.FROM_URI", b5.uri);
                            intent3.putExtra("com.elravia.new_music_marwa_loud.extra.AUTOPLAY", false);
                            this.startService(intent3);
                            return true;
                        }
                    }
                    return true;
                }
                // Cancelling a download needs a bound cache service; otherwise nothing happens.
                case 13: {
                    if (this.playlist == null || this.audioCacheService == null) {
                        return true;
                    }
                    final AudioItem b6 = this.playlist.getItem(itemId);
                    if (b6 == null) {
                        return true;
                    }
                    this.audioCacheService.cancel(b6.uri);
                    return true;
                }
                // Pause applies only when the chosen row is the service's current track of this
                // list.
                case 16: {
                    if (this.audioService == null || this.playlist == null) {
                        return true;
                    }
                    if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.startIndex = 0;
                        this.audioService.setAutoPlay(false);
                        this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                        return true;
                    }
                    return true;
                }
                // Stop has the same condition as pause.
                case 17: {
                    if (this.audioService == null || this.playlist == null) {
                        return true;
                    }
                    if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.startIndex = 0;
                        this.audioService.setAutoPlay(false);
                        this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                        return true;
                    }
                    return true;
                }
                // Deletes the cached file, through the bound service or a DELETE intent.
                case 19: {
                    if (this.playlist == null) {
                        return true;
                    }
                    final AudioItem b7 = this.playlist.getItem(itemId);
                    if (b7 == null) {
                        return true;
                    }
                    if (this.audioCacheService != null) {
                        this.audioCacheService.delete(b7.uri);
                        return true;
                    }
                    final Intent intent4 = new Intent("com.elravia.new_music_marwa_loud.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                    intent4.putExtra("com.elravia.new_music_marwa_loud.extra.FROM_URI", b7.uri);
                    this.startService(intent4);
                    return true;
                }
                default:
                    break;
            }
        }
        return super.onContextItemSelected(menuItem);
    }

    /**
     * Wires the controls, restores saved state, then either asks the playlist manager to load the
     * list or builds it from resources, and finally applies the theme colors.
     */
    @Override
    public void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Audio587334_activity_title);
        // The controls are inflated into the stub; -1 keeps the inflated layout's own id, and if
        // inflation gives nothing the stub is hidden (8).
        final ViewStub viewStub = (ViewStub) this.findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(-1);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(8);
            }
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        final ImageButton imageButton = (ImageButton) this.findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        final ImageButton imageButton2 = (ImageButton) this.findViewById(R.id.next);
        if (imageButton2 != null) {
            imageButton2.setOnClickListener(this);
        }
        final ImageButton imageButton3 = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (imageButton3 != null) {
            imageButton3.setOnClickListener(this);
        }
        final ImageButton imageButton4 = (ImageButton) this.findViewById(R.id.indicator_repeat);
        if (imageButton4 != null) {
            imageButton4.setOnClickListener(this);
        }
        // The layout must contain the recycler view; its reference is used without a null check.
        this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.titleIndex == -1) {
            this.titleIndex = AppTitles.getIndex(this);
        }
        boolean booleanExtra;
        // On recreation, restores the track info state; booleanExtra notes that a track info fetch
        // was in progress.
        if (bundle != null) {
            this.showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            this.lastBadHtml = bundle.getString("LastBad7Html");
            this.trackInfoItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            booleanExtra = (this.trackInfoItem != null);
            this.trackInfoTitle = bundle.getString("TrackInfoTitle");
            this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            this.trackInfoArtist = bundle.getString("TrackInfoArtist");
            this.trackInfoYear = bundle.getString("TrackInfoYear");
            this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            this.trackInfoDescription = bundle.getString("TrackInfoDescription");
            this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            this.statusText = bundle.getString("StatusText");
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }
            this.refreshPending = bundle.getBoolean("StartProgressWhenActionReady");
            this.needRefresh = bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }
        else {
            booleanExtra = false;
        }
        final Intent intent = this.getIntent();
        if (intent != null) {
            // The launch auto-play index is honoured only on a fresh start, so recreation does not
            // replay it.
            this.autoPlayTrack = bundle == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            intent.getBooleanExtra("fromNotification", false);
        }
        this.startFromFirst = false;
        // While the manager is already loading or expanding, no new request is made; its broadcast
        // delivers the list.
        if (!Audio587334_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio587334_track_types, R.array.Audio587334_track_files);
            if (this.playlistExpandable) {
                this.needRefresh = true;
                long maxAgeMillis;
                // Restoring track info forces max age 0; otherwise a saved copy up to 24 hours old
                // is accepted.
                if (this.showingTrackInfo || booleanExtra) {
                    maxAgeMillis = 0L;
                }
                else {
                    maxAgeMillis = 86400000L;
                }
                this.loadPlaylist(maxAgeMillis);
            }
            else {
                // Non-expandable lists are built from the resource arrays and shown at once.
                final PlaylistBuilder playlistBuilder = new PlaylistBuilder(this);
                playlistBuilder.name = "Audio587334/playlist_1026149_879380_587334";
                final PlaylistBuilder a = playlistBuilder.fromResources(this, R.array.Audio587334_track_files, R.array.Audio587334_track_titles, R.array.Audio587334_track_descriptions, R.array.Audio587334_track_types);
                a.loadMode = LoadMode.AUTOMATIC;
                a.shuffleMode = this.getShuffleMode();
                a.repeatMode = this.getRepeatMode();
                a.ownerClassName = this.getClass().getName();
                this.playlist = a.build();
                this.refreshList();
            }
        }
        else {
            // A fresh start during loading still decides whether refresh is offered; a recreated
            // activity keeps its saved flags.
            if (bundle == null) {
                final boolean a2 = Playlist.isExpandable(this, R.array.Audio587334_track_types, R.array.Audio587334_track_files);
                this.playlistExpandable = a2;
                this.needRefresh = a2;
            }
            if (Audio587334_PlaylistManager.isExpanding(this)) {
                this.startRefreshAnimation();
            }
        }
        // 3 is the music stream, so volume keys change music volume on this screen.
        this.setVolumeControlStream(3);
        AdManager.loadContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
        final Display defaultDisplay = ((WindowManager) this.getSystemService("window")).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.rotation = defaultDisplay.getRotation();
        }
        this.applyThemeColor(-1);
    }

    /**
     * Dialog 2 shows track info and dialog 3 is the spinner shown while it is fetched; other ids
     * go to the base class.
     */
    @Override
    protected Dialog onCreateDialog(final int n) {
        switch (n) {
            default: {
                return super.onCreateDialog(n);
            }
            case 2: {
                // Inflated on each creation and kept so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll offset.
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int n) {
                        Audio587334.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        Audio587334.this.showingTrackInfo = false;
                    }
                }).create();
            }
            case 3: {
                final ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        // Cancelling the spinner cancels the running fetch and clears its markers
                        // so a late result does not reopen the info dialog.
                        if (Audio587334.this.metadataTask != null) {
                            Audio587334.this.metadataTask.cancel(true);
                            Audio587334.this.metadataTask = null;
                            Audio587334.this.trackInfoItem = null;
                            Audio587334.this.removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            }
        }
    }

    /**
     * Inflates the menu, pins share as an action when enabled, and keeps or removes the refresh
     * item by needRefresh, replaying any refresh animation requested before the menu existed.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.showShareActionItem) {
            final MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                // 2 shows the item as an action at all times.
                item.setShowAsAction(2);
                if (item != null) {
                    item.setShowAsAction(2);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        if (this.needRefresh) {
            this.refreshItem = menu.findItem(R.id.refresh);
            if (this.refreshPending) {
                this.startRefreshAnimation();
            }
        }
        else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any metadata fetch and drops the service reference before the base teardown.
     */
    @Override
    protected void onDestroy() {
        if (this.metadataTask != null) {
            this.metadataTask.cancel(true);
            this.metadataTask = null;
        }
        this.trackInfoItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * Handled items return true; others, including the shuffle items after applying their mode, go
     * to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem) {
        boolean handled;
        switch (menuItem.getItemId()) {
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            case R.id.refresh: {
                // The scroll position is saved before expanding so refreshList can return to it.
                this.savePosition();
                this.expandPlaylist();
                getEventName();
                this.getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            // The repeat items need a playlist; without one they go to the base class.
            case R.id.repeat_mode_all: {
                if (this.playlist != null) {
                    this.setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            case R.id.repeat_mode_off: {
                if (this.playlist != null) {
                    this.setRepeatMode(RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            case R.id.repeat_mode_single: {
                if (this.playlist != null) {
                    this.setRepeatMode(RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            // Share text comes from the service when it is prepared, with the uri added for remote
            // items; otherwise from the list's current item; and finally from the app title when
            // nothing else gives text.
            case R.id.share: {
                String music_note = "";
                if (this.audioService == null || !this.audioService.isPrepared()) {
                    if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                        music_note = this.getNowPlayingText(this.playlist.getCurrentItem());
                    }
                }
                else {
                    final String z = this.audioService.getNowPlayingText();
                    if (z != null && z.length() > 0 && !z.equals(this.getString(R.string.no_track))) {
                        music_note = this.getString(R.string.listening_to, new Object[] { z });
                    }
                    final AudioItem b3 = this.audioService.getCurrentItem();
                    if (b3 != null && b3.isRemote()) {
                        String s = music_note;
                        if (music_note.length() > 0) {
                            s = music_note + " ";
                        }
                        music_note = s + b3.uri;
                    }
                }
                String string = music_note;
                if (music_note.length() == 0) {
                    string = this.getString(R.string.listening_to, new Object[] { AppTitles.getTitle(this, this.titleIndex) });
                }
                final Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", string);
                this.startActivity(intent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off: {
                this.setShuffleMode(ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                this.setShuffleMode(ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            }
            case R.id.stop: {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
            }
            default: {
                handled = false;
                break;
            }
        }
        if (!handled) {
            return super.onOptionsItemSelected(menuItem);
        }
        return true;
    }

    /**
     * Saves the list position each time the screen leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        this.savePosition();
        this.retainingInstance = false;
    }

    /**
     * For dialog 2, each of title, artist, album, year, stream status and description is shown
     * only if non-empty. For dialog 3, it starts the metadata fetch that suits the item.
     */
    @Override
    protected void onPrepareDialog(final int n, final Dialog dialog) {
        super.onPrepareDialog(n, dialog);
        if (n == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                final TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // An empty title shows a placeholder instead.
                    titleText.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle
                            : this.getString(R.string.track_has_no_title));
                }
                final View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                final View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                final TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(0);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(0);
                    }
                    if (artistText != null) {
                        artistText.setText(this.trackInfoArtist);
                        artistText.setVisibility(0);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(8);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(8);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(8);
                    }
                }
                final View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                final View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                final TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(0);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(0);
                    }
                    if (albumText != null) {
                        albumText.setText(this.trackInfoAlbum);
                        albumText.setVisibility(0);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(8);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(8);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(8);
                    }
                }
                final View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                final View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                final TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(0);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(0);
                    }
                    if (yearText != null) {
                        yearText.setText(this.trackInfoYear);
                        yearText.setVisibility(0);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(8);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(8);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(8);
                    }
                }
                final View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                final View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                final TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(0);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(0);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(this.trackInfoShoutcast);
                        shoutcastText.setVisibility(0);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(8);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(8);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(8);
                    }
                }
                final View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                final View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                final TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(0);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(0);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(this.trackInfoDescription);
                        descriptionText.setVisibility(0);
                        // Scrolling is posted so it happens after the new text is laid out.
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Restore the scroll position saved with the instance state
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Audio587334.this.trackInfoScrollY);
                                }
                            });
                        }
                        return;
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(8);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(8);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(8);
                    }
                }
                return;
            }
        } else if (n == 3) {
            // Live streams use Downloader, assets use AssetMetadataTask on the asset file, and
            // anything else uses RemoteMetadataTask; each ends by showing dialog 2.
            final AudioItem audioItem = this.trackInfoItem;
            if (audioItem != null) {
                if (audioItem.type.isLiveStream()) {
                    if (this.isNewHtml(audioItem.uri)) {
                        this.trackInfoItem = audioItem;
                        final Downloader downloader = new Downloader(new Downloader.ResultListener() {
                            @Override
                            public void onResult(final DownloadResult result) {
                                Audio587334.this.showTrackInfoAsync(audioItem, result);
                            }

                            @Override
                            public void onError(final String url, final int code) {
                                // Remembering the failed url makes the next request for that
                                // stream skip the download.
                                Audio587334.this.lastBadHtml = url;
                            }
                        });
                        this.metadataTask = downloader;
                        downloader.execute(new String[] { audioItem.uri });
                        return;
                    }
                    // A stream that failed last time shows its basic info at once.
                    this.showTrackInfoAsync(audioItem, DownloadResult.empty());
                    return;
                }
                this.trackInfoItem = audioItem;
                final TrackInfoListener trackInfoListener = new TrackInfoListener() {
                    @Override
                    public void onTrackInfo(final TrackInfo info) {
                        // A null info keeps the item title and leaves the other fields empty.
                        final String title = info != null ? info.title : null, artist = info != null ? info.artist : "",
                                album = info != null ? info.album : "", year = info != null ? info.year : "";
                        Audio587334.this.metadataTask = null;
                        Audio587334.this.trackInfoItem = null;
                        if (Audio587334.this.handler != null) {
                            Audio587334.this.handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    Audio587334.this.removeDialog(3);
                                    Audio587334.this.trackInfoTitle = title != null && title.length() > 0 ? title : audioItem.title;
                                    Audio587334.this.trackInfoArtist = artist;
                                    Audio587334.this.trackInfoAlbum = album;
                                    Audio587334.this.trackInfoYear = year;
                                    Audio587334.this.trackInfoShoutcast = "";
                                    Audio587334.this.trackInfoDescription = audioItem.description;
                                    Audio587334.this.trackInfoScrollY = 0;
                                    Audio587334.this.showingTrackInfo = true;
                                    Audio587334.this.showDialog(2);
                                }
                            });
                        }
                    }
                };
                if (audioItem.isAsset()) {
                    final AssetMetadataTask assetTask = new AssetMetadataTask(trackInfoListener);
                    this.metadataTask = assetTask;
                    try {
                        final String uri = audioItem.uri;
                        final String folder = this.playlist != null ? this.playlist.folder : null;
                        // Assets sit under the playlist folder when one is set.
                        final String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        assetTask.execute(new AssetFileDescriptor[] { this.getAssets().openFd(path) });
                        return;
                    } catch (IOException ex) {
                        ex.printStackTrace();
                        this.metadataTask = null;
                        this.trackInfoItem = null;
                        if (this.handler != null) {
                            this.handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    Audio587334.this.showTrackInfoAsync(audioItem, DownloadResult.empty());
                                }
                            });
                        }
                        return;
                    }
                }
                final RemoteMetadataTask remoteTask = new RemoteMetadataTask(trackInfoListener);
                this.metadataTask = remoteTask;
                remoteTask.execute(new String[] { audioItem.uri });
                return;
            }
            // With no item, for example after recreation once the fetch finished, the spinner is
            // dismissed.
            if (this.handler != null) {
                this.handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        Audio587334.this.trackInfoItem = null;
                        Audio587334.this.removeDialog(3);
                    }
                });
            }
        }
    }

    /**
     * Checks the shuffle and repeat submenu entries that match the stored modes.
     */
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        final MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            final SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                final MenuItem item2 = subMenu.findItem((this.getShuffleMode() == ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item2 != null) {
                    item2.setChecked(true);
                }
            }
        }
        final MenuItem item3 = menu.findItem(R.id.repeat_mode);
        if (item3 != null) {
            final SubMenu subMenu2 = item3.getSubMenu();
            if (subMenu2 != null) {
                final RepeatMode repeatMode = this.getRepeatMode();
                int n2 = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK: {
                        n2 = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        n2 = R.id.repeat_mode_all;
                        break;
                    }
                    default: {
                        break;
                    }
                }
                final MenuItem item4 = subMenu2.findItem(n2);
                if (item4 != null) {
                    item4.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles the answer to the storage permission prompt; 0 in the first result means granted,
     * and request 3 maps to sound type 4. The pending request is cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(final int n, final String[] permissions, final int[] grantResults) {
        switch (n) {
            default: {
                super.onRequestPermissionsResult(n, permissions, grantResults);
                break;
            }
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.applySound(this.pendingPosition, 1);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.applySound(this.pendingPosition, 2);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.applySound(this.pendingPosition, 4);
                }
                break;
            }
        }
        this.requestCode = -1;
        this.pendingPosition = -1;
    }

    /**
     * For expandable lists, a manager status of EXPANDED expands again, and SAVED reloads a saved
     * copy up to 24 hours old.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdManager.refresh();
            final PlaylistStatus a = Audio587334_PlaylistManager.readStatus(this);
            if (a == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            }
            else if (a == PlaylistStatus.SAVED) {
                this.loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(final Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Marks that the instance is being retained across a configuration change.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Keys match those read in onCreate.
     */
    @Override
    public void onSaveInstanceState(final Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (this.trackInfoItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.trackInfoItem);
        }
        bundle.putString("LastBad7Html", this.lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            final View viewById = this.trackInfoView.findViewById(R.id.scrollview);
            if (viewById != null) {
                // The scroll offset is read from the live dialog view so a reopened dialog returns
                // to it.
                this.trackInfoScrollY = viewById.getScrollY();
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        bundle.putString("TrackInfoArtist", this.trackInfoArtist);
        bundle.putString("TrackInfoYear", this.trackInfoYear);
        bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", this.trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.refreshPending);
        bundle.putBoolean("NeedRefreshAction", this.needRefresh);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }

    /**
     * Binds to the service with the START action unless a bind is done or pending, registers the
     * three local receivers once each, then redraws the controls.
     */
    @Override
    protected void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        if (!this.serviceBound && !this.serviceBinding) {
            this.serviceBinding = true;
            final Intent intent = new Intent("com.elravia.new_music_marwa_loud.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.elravia.new_music_marwa_loud.extra.PLAYER_TYPE", 0);
            this.bindService(intent, this.playbackConnection, 1);
        }
        if (this.audioServiceReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.elravia.new_music_marwa_loud.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.elravia.new_music_marwa_loud.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.elravia.new_music_marwa_loud.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.elravia.new_music_marwa_loud.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.elravia.new_music_marwa_loud.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioServiceReceiver, intentFilter);
            }
        }
        if (this.setRingtoneReceiver == null) {
            final IntentFilter intentFilter2 = new IntentFilter("com.elravia.new_music_marwa_loud.SetRingtoneService.RINGTONE_SET");
            intentFilter2.addAction("com.elravia.new_music_marwa_loud.SetRingtoneService.ERROR");
            intentFilter2.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.setRingtoneReceiver, intentFilter2);
            }
        }
        if (this.playlistManagerReceiver == null) {
            final IntentFilter intentFilter3 = new IntentFilter("com.elravia.new_music_marwa_loud.Audio587334.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter3.addAction("com.elravia.new_music_marwa_loud.Audio587334.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter3.addAction("com.elravia.new_music_marwa_loud.Audio587334.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter3.addAction("com.elravia.new_music_marwa_loud.Audio587334.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter3.addAction("com.elravia.new_music_marwa_loud.Audio587334.PlaylistManager.broadcast.ERROR");
            intentFilter3.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistManagerReceiver, intentFilter3);
            }
        }
        // Redrawn even before the connection arrives, so the controls start from the no-track
        // state.
        this.refreshPlaybackUi();
    }

    /**
     * Saves an expandable list unless the manager is saving or expanding, cancels cache syncing,
     * unbinds, unregisters every receiver and drops cached view references.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Audio587334_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        if (this.serviceBound) {
            this.unbindService(this.playbackConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }
        if (this.audioServiceReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.setRingtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        this.trackTitleView = null;
        this.seekBar = null;
        this.stopRefreshAnimation();
    }

    /**
     * A toolbar color of -1 leaves the background as is; n goes to applyThemeColor, where -1 means
     * derive colors from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(final int toolbarColor, final int n) {
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            final LinearLayout linearLayout = (LinearLayout) this.findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        this.applyThemeColor(n);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    /**
     * Receives SetRingtoneService's RINGTONE_SET and ERROR broadcasts; neither changes the screen.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.elravia.new_music_marwa_loud.SetRingtoneService.RINGTONE_SET".equals(action)) {
                return;
            }
            "com.elravia.new_music_marwa_loud.SetRingtoneService.ERROR".equals(action);
        }
    }

    /**
     * Handles the playlist manager's broadcasts: loaded and expanded lists replace the activity's
     * list, a failed load triggers an expansion, and an expansion error stops the refresh
     * animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.elravia.new_music_marwa_loud.Audio587334.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the list is replaced: the service takes the new list if it has
                // none or holds one equal to the old list.
                boolean assignToService = true;
                if (Audio587334.this.audioService == null
                        || Audio587334.this.audioService.getPlaylist() != null && !Audio587334.this.audioService.getPlaylist().isSameAs(Audio587334.this.playlist)) {
                    assignToService = false;
                }
                final RepeatMode repeatMode = Audio587334.this.getRepeatMode();
                final ShuffleMode shuffleMode = Audio587334.this.getShuffleMode();
                final Playlist loaded = Audio587334_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    // The stored shuffle and repeat modes override those read from the file.
                    Audio587334.this.playlist = loaded;
                    Audio587334.this.playlist.repeatMode = repeatMode;
                    Audio587334.this.playlist.shuffleMode = shuffleMode;
                    Audio587334.this.syncServicePlaylist(Audio587334.this.playlist);
                    Audio587334.this.refreshList();
                    Audio587334.this.updateShuffleIndicator(Audio587334.this.getShuffleMode());
                    Audio587334.this.updateRepeatIndicator(Audio587334.this.getRepeatMode());
                    // Saved again right after loading.
                    Audio587334.this.savePlaylist();
                    if (assignToService) {
                        Audio587334.this.audioService.setPlaylist(Audio587334.this.playlist);
                        Audio587334.this.audioService.startIndex = 0;
                    }
                    Audio587334.this.refreshPlaybackUi();
                    // A paused track of this list resumes blinking after the reload.
                    if (Audio587334.this.audioService != null && Audio587334.this.isPlayingCurrent()
                            && Audio587334.this.audioService.getPlayState() == PlayState.Paused) {
                        if (Audio587334.this.blinkTimer != null) {
                            Audio587334.this.blinkTimer.start();
                        }
                    }
                }
                return;
            }
            // With no usable saved copy, the list is rebuilt from resources.
            if ("com.elravia.new_music_marwa_loud.Audio587334.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Audio587334.this.expandPlaylist();
                return;
            }
            if ("com.elravia.new_music_marwa_loud.Audio587334.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean assignToService = true;
                if (Audio587334.this.audioService == null
                        || Audio587334.this.audioService.getPlaylist() != null && !Audio587334.this.audioService.getPlaylist().isSameAs(Audio587334.this.playlist)) {
                    assignToService = false;
                }
                final RepeatMode repeatMode = Audio587334.this.getRepeatMode();
                final ShuffleMode shuffleMode = Audio587334.this.getShuffleMode();
                final Playlist expanded = Audio587334_PlaylistManager.getCurrentPlaylist();
                if (expanded != null) {
                    Audio587334.this.playlist = expanded;
                    Audio587334.this.playlist.repeatMode = repeatMode;
                    Audio587334.this.playlist.shuffleMode = shuffleMode;
                    Audio587334.this.syncServicePlaylist(Audio587334.this.playlist);
                    Audio587334.this.refreshList();
                    Audio587334.this.updateShuffleIndicator(Audio587334.this.getShuffleMode());
                    Audio587334.this.updateRepeatIndicator(Audio587334.this.getRepeatMode());
                    if (assignToService) {
                        Audio587334.this.audioService.setPlaylist(Audio587334.this.playlist);
                        Audio587334.this.audioService.startIndex = 0;
                    }
                }
                // The animation stops even if the manager returned no playlist.
                Audio587334.this.stopRefreshAnimation();
                return;
            }
            // Only an ERROR status of ERROR_EXPANDING stops the refresh animation; other statuses
            // change nothing.
            if (!"com.elravia.new_music_marwa_loud.Audio587334.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.elravia.new_music_marwa_loud.Audio587334.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String stringExtra = intent.getStringExtra("com.elravia.new_music_marwa_loud.PlaylistManager.extra.STATUS");
                if (stringExtra != null) {
                    switch (PlaylistStatus.valueOf(stringExtra)) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            Audio587334.this.stopRefreshAnimation();
                            return;
                        default:
                            return;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }

    /**
     * Updates the controls from the playback service's state, position, now-playing text and error
     * broadcasts, but only while the service plays this activity's list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!Audio587334.this.isPlayingCurrent()) {
                return;
            }
            if ("com.elravia.new_music_marwa_loud.broadcast.STATE_CHANGED".equals(action)) {
                final String stringExtra = intent.getStringExtra("com.elravia.new_music_marwa_loud.extra.STATE");
                intent.getIntExtra("com.elravia.new_music_marwa_loud.extra.PLAYER_TYPE", 0);
                // A missing or unknown state name makes valueOf throw.
                switch (PlayState.valueOf(stringExtra)) {
                    // Preparing shows the new title and the pause button, stops blinking and
                    // zeroes the position.
                    case Preparing: {
                        if (Audio587334.this.audioService != null) {
                            Audio587334.this.setTrackTitle(Audio587334.this.audioService.getNowPlayingText());
                        }
                        Audio587334.this.updatePlayPauseButtons(true);
                        Audio587334.this.stopBlink();
                        if (Audio587334.this.seekBar != null) {
                            Audio587334.this.seekBar.setProgress(0);
                        }
                        Audio587334.this.setCurrentTimeText("0:00");
                        break;
                    }
                    case Stopped: {
                        if (Audio587334.this.seekBar == null) {
                            Audio587334.this.seekBar = (SeekBar) Audio587334.this.findViewById(R.id.seekbar);
                        }
                        if (Audio587334.this.seekBar != null) {
                            Audio587334.this.seekBar.setProgress(0);
                        }
                        Audio587334.this.setCurrentTimeText("0:00");
                        Audio587334.this.updatePlayPauseButtons(false);
                        Audio587334.this.stopBlink();
                        // A stopped player blanks the title unless it already shows the no-track
                        // text.
                        if (Audio587334.this.statusText != null && !Audio587334.this.statusText.equals(Audio587334.this.getString(R.string.no_track))) {
                            Audio587334.this.setTrackTitle("");
                        }
                        break;
                    }
                    case Playing: {
                        Audio587334.this.refreshPlaybackUi();
                        Audio587334.this.updatePlayPauseButtons(true);
                        Audio587334.this.stopBlink();
                        break;
                    }
                    case Paused: {
                        Audio587334.this.updatePlayPauseButtons(false);
                        if (Audio587334.this.blinkTimer != null) {
                            Audio587334.this.blinkTimer.start();
                        }
                        break;
                    }
                    default: {
                        break;
                    }
                }
                // Rows redraw after each state change so the playing marker follows.
                final RecyclerView.Adapter adapter = Audio587334.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.elravia.new_music_marwa_loud.broadcast.POSITION_CHANGED".equals(action)) {
                if (Audio587334.this.seekBar != null) {
                    final int intExtra = intent.getIntExtra("com.elravia.new_music_marwa_loud.extra.SEEK_POSITION", 0);
                    Audio587334.this.seekBar.setProgress(intExtra);
                    Audio587334.this.setCurrentTimeText(TimeFormatter.format(intExtra));
                }
            }
            else if ("com.elravia.new_music_marwa_loud.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String getString = intent.getStringExtra("com.elravia.new_music_marwa_loud.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no-track text; a stopped service with a title still
                // showing gets a blank title instead.
                if (getString == null || getString.length() == 0) {
                    getString = Audio587334.this.getString(R.string.no_track);
                }
                else if (Audio587334.this.audioService != null && Audio587334.this.audioService.getPlayState() == PlayState.Stopped && Audio587334.this.statusText != null && !Audio587334.this.statusText.equals(Audio587334.this.getString(R.string.no_track))) {
                    getString = "";
                }
                Audio587334.this.setTrackTitle(getString);
            }
            else if (!"com.elravia.new_music_marwa_loud.broadcast.TRACK_CHANGED".equals(action) && "com.elravia.new_music_marwa_loud.broadcast.ERROR".equals(action)) {
                final String stringExtra2 = intent.getStringExtra("com.elravia.new_music_marwa_loud.extra.ERROR_MESSAGE");
                if (stringExtra2 != null) {
                    Audio587334.this.setTrackTitle(stringExtra2);
                }
            }
        }
    }

    // Brings cached entries in line with the files on disk and the current playback state
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * The task reads the playlist and both services through this reference.
         */
        Audio587334 activity;

        /**
         * Walks each playlist item and makes the cache service's records match the files on disk
         * and, when the service is present, the playing state. Returns true if any record changed,
         * so onPostExecute knows to redraw.
         */
        @Override
        protected final Object doInBackground(final Object[] array) {
            final Playlist playlist = this.activity.playlist;
            boolean changed = false;
            if (playlist != null && this.activity.audioCacheService != null) {
                final boolean storageAvailable = NetworkUtils.isStorageAvailable();
                final boolean connected = NetworkUtils.isConnected();
                if (this.activity.audioService != null) {
                    final boolean isCurrentPlaylist = this.activity.playlist.isSameAs(this.activity.audioService.getPlaylist());
                    // For another list, an empty item stands in so no item counts as current.
                    final AudioItem currentItem = isCurrentPlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    final int size = this.activity.playlist.size();
                    // The loop checks for cancellation before each item.
                    for (int n = 0; n < size && !this.isCancelled(); ++n) {
                        final AudioItem item = this.activity.playlist.getItem(n);
                        if (item != null) {
                            final String uri = item.uri;
                            final boolean isCurrentItem = item.isSameAs(currentItem);
                            if (this.activity.audioCacheService.hasItem(uri)) {
                                final CacheItem cacheItem = this.activity.audioCacheService.getStatus(uri);
                                if (cacheItem.downloaded) {
                                    // A record marked downloaded loses the mark if storage is
                                    // unavailable or its file is gone.
                                    if (!(storageAvailable && this.activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        this.activity.audioCacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheState.DOWNLOADED) {
                                    if (storageAvailable && this.activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        this.activity.audioCacheService.setDownloaded(uri, true);
                                    }
                                    else {
                                        this.activity.audioCacheService.setStatus(uri, CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                // Uses the state read at the start of this item, not the one just
                                // written.
                                final CacheState state = cacheItem.state;
                                // Queued items resume downloading while connected, if cacheable
                                // and not live.
                                if (connected && state == CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        this.activity.audioCacheService.download(item.uri);
                                    }
                                }
                                else if ((state == CacheState.PLAYING || state == CacheState.STREAMING) && (!isCurrentPlaylist || !isCurrentItem)) {
                                    this.activity.audioCacheService.setStatus(uri, CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current item's record is set to STREAMING, PLAYING or PAUSED
                            // from the service.
                            if (isCurrentPlaylist && isCurrentItem) {
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        this.activity.audioCacheService.setStatus(uri, CacheState.STREAMING);
                                    }
                                    else {
                                        this.activity.audioCacheService.setStatus(uri, CacheState.PLAYING);
                                    }
                                    changed = true;
                                }
                                else if (this.activity.audioService.isPaused()) {
                                    this.activity.audioCacheService.setStatus(uri, CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without a playback service, only the downloaded flags are reconciled with
                    // the files.
                    final int size = this.activity.playlist.size();
                    for (int n2 = 0; n2 < size && !this.isCancelled(); ++n2) {
                        final AudioItem item = this.activity.playlist.getItem(n2);
                        if (item != null) {
                            final String uri = item.uri;
                            if (this.activity.audioCacheService.hasItem(uri)) {
                                final CacheItem cacheItem = this.activity.audioCacheService.getStatus(uri);
                                if (cacheItem.downloaded) {
                                    if (storageAvailable && this.activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }
                                    this.activity.audioCacheService.setDownloaded(uri, false);
                                }
                                else {
                                    if (cacheItem.state != CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && this.activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        this.activity.audioCacheService.setDownloaded(uri, true);
                                    }
                                    else {
                                        this.activity.audioCacheService.setStatus(uri, CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Redraws the rows only when the task was not cancelled and something changed.
         */
        @Override
        protected final void onPostExecute(final Object o) {
            final Boolean b = (Boolean) o;
            if (!this.isCancelled() && b && this.activity.recyclerView != null) {
                final RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
