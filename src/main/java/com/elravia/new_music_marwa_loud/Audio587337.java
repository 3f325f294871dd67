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

import java.io.File;
import java.io.IOException;

public class Audio587337 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnTrackContextListener {
    private static boolean debugMode = true;
    /**
     * One helper shared by every instance of this activity; in this class it is consulted only by
     * isParentReachable.
     */
    private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();
    /**
     * Set in onToolbarSwatchReady when the swatch supplies a color other than -1, and used there
     * as the background of the music controls bar.
     */
    private int toolbarColor;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing. Several
     * branches compare it with the no_track string to decide whether the title may be replaced,
     * and it is saved and restored with the instance state.
     */
    private String statusText;
    /**
     * Filled from the binder in onServiceConnected and cleared in onDestroy; it stays null until
     * the first connection, so every playback path checks it before use.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheServiceBound;
    /**
     * Set from the binder in cacheServiceConnection; download, cancel, delete and position actions
     * use it directly when it is non-null and otherwise fall back to starting AudioCacheService
     * with an intent.
     */
    private AudioCacheService cacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Cancelled and cleared in onStop.
     */
    private CacheUpdateTask cacheUpdateTask;
    /**
     * Inflated when dialog 2 is created; onPrepareDialog fills its sections and
     * onSaveInstanceState reads the scroll position of its scroll view.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track-info dialog, saved across recreation and applied after
     * layout in onPrepareDialog; reset to 0 whenever fresh info is shown.
     */
    int trackInfoScrollY;
    /**
     * Texts shown in the track-info dialog. They are filled either by fillTrackInfo for live
     * streams or by the TrackInfoListener for files, and survive recreation through the saved
     * bundle so the dialog can be rebuilt.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose details are being fetched while progress dialog 3 is open; non-null means a
     * lookup is under way. It is saved as a parcelable so that onCreate treats a recreated
     * activity as still restoring track info.
     */
    AudioItem trackInfoItem;
    /**
     * Background task fetching metadata or stream statistics; cancelled when the progress dialog
     * is cancelled or the activity is destroyed, and cleared when a result is shown.
     */
    MetadataTask metadataTask;
    /**
     * URL whose statistics request last reported an error, written from the Downloader error
     * callback and checked by shouldQueryStats so that URL is not requested again.
     */
    volatile String lastBadStatsUrl;
    /**
     * True when the track resources need expanding through the playlist manager; in that case the
     * playlist arrives by broadcast, is saved in onStop and reloaded or re-expanded in onRestart.
     */
    private boolean playlistIsExpandable;
    private boolean autoPlayFirstTrack;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh menu item whose action view shows progress; null until the options menu is created
     * or when the refresh action is removed.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a request to show refresh progress made before the menu existed;
     * onCreateOptionsMenu replays it once the refresh item is found.
     */
    private boolean startProgressWhenActionReady;
    /**
     * Decides whether the refresh menu item is kept; set when the playlist is expandable and saved
     * with the instance state.
     */
    private boolean needRefreshAction;
    /**
     * True while the track-info dialog is meant to be open; the dialog buttons clear it so a
     * recreated activity does not reopen it.
     */
    boolean showingTrackInfo;
    /**
     * Activity's own playlist. When the service already holds an equivalent playlist, the
     * service's instance replaces it so both share current index and play state.
     */
    private Playlist playlist;
    private AudioCacheApi pendingCallback;
    private SeekBar seekBar;
    private TextView timeNow;
    private TextView timeTotal;
    private TextView trackTitle;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 means not yet looked up; onCreate fills it from AppTitles.getIndex and share actions use
     * it to fetch the fallback app title.
     */
    int titleIndex = -1;
    /**
     * Pending ringtone request kept across permission dialogs and the settings screen: code 1 is
     * ringtone, 2 notification sound and 3 alarm sound, mapped to ringtone types 1, 2 and 4 when
     * applied. -1 means nothing is pending.
     */
    private int permissionRequestCode = -1;
    /**
     * Playlist index of the track the pending ringtone request applies to; -1 when nothing is
     * pending.
     */
    private int permissionTrackIndex = -1;
    /**
     * Refreshed from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Reused Toast, so a new message replaces the one on screen instead of queueing behind it.
     */
    private Toast toast = null;
    /**
     * Tint for active controls and selected mode indicators; replaced by applyThemeColors from the
     * theme or the toolbar swatch.
     */
    private int accentColor = -536870913;
    /**
     * Tint for inactive mode indicators; applyThemeColors derives it from the accent color.
     */
    private int dimColor = -536870913;
    private boolean serviceBound = false;
    /**
     * Set while a bindService call is outstanding so onStart and playTrack do not bind a second
     * time before the connection arrives; onStop clears it with serviceBound.
     */
    private boolean serviceBinding = false;
    /**
     * Feature switches that decide which entries onCreateTrackContextMenu adds and whether
     * onContextItemSelected acts on them.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    /**
     * When true the share option is pinned to the toolbar with an icon; otherwise it is removed
     * from the options menu.
     */
    private boolean shareInMenu = true;
    /**
     * Visibility the blink runnable applies on its next tick; it flips on every tick.
     */
    private boolean blinkVisible = false;
    /**
     * Created while the activity is constructed, so posted runnables run on the main thread's
     * looper; used to switch dialogs from metadata callbacks.
     */
    private final Handler handler = new Handler();
    private int rotation = -1;
    /**
     * Track index requested by the launching intent's AutoPlayTrack extra, or -1. It is read only
     * on first creation and reset once used, so a recreated activity does not restart playback.
     */
    private int autoPlayTrack = -1;

    /**
     * Adopts the bound AudioService, reconciles its playlist with this activity's and performs any
     * pending automatic playback; disconnection only clears the bound flag.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(final ComponentName name, final IBinder binder) {
            // The binder carries a reference to the service; the value from get() is checked for
            // null before any playlist work below.
            Audio587337.this.audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            Audio587337.this.serviceBound = true;
            // Refreshes the seek bar, times and buttons immediately so a track that was already
            // playing before binding is shown correctly.
            Audio587337.this.updateSeekBar();
            // A track paused on this playlist resumes the blinking time label that signals the
            // paused state.
            if (Audio587337.this.audioService != null && Audio587337.this.isPlayingCurrentPlaylist() && Audio587337.this.audioService.getPlayState() == AudioService.PlayState.Paused) {
                Audio587337.this.startBlinking();
            }
            if (Audio587337.this.playlist != null && Audio587337.this.audioService != null) {
                final Playlist servicePlaylist = Audio587337.this.audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // Same playlist already in the service: adopt the service's instance so
                    // current index and play state are shared, and rebind the adapter to it.
                    // Autoplay is switched off so only the explicit calls below start playback.
                    if (Audio587337.this.playlist.isSameAs(servicePlaylist)) {
                        Audio587337.this.playlist = servicePlaylist;
                        Audio587337.this.audioService.startIndex = 0;
                        Audio587337.this.audioService.setAutoPlay(false);
                        final PlaylistAdapter adapter = (PlaylistAdapter) Audio587337.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else {
                    // Service has no playlist or an empty one: hand over this activity's playlist
                    // with autoplay off, so binding alone never starts playback.
                    Audio587337.this.audioService.setPlaylist(Audio587337.this.playlist);
                    Audio587337.this.audioService.startIndex = 0;
                    Audio587337.this.audioService.setAutoPlay(false);
                }
                // A track requested by the launch intent takes precedence over playing the first
                // track; both flags are cleared so this happens once per launch.
                if (Audio587337.this.autoPlayTrack >= 0) {
                    Audio587337.this.playTrack(Audio587337.this.autoPlayTrack);
                    Audio587337.this.autoPlayTrack = -1;
                    Audio587337.this.autoPlayFirstTrack = false;
                }
                else if (Audio587337.this.autoPlayFirstTrack) {
                    Audio587337.this.playTrack(0);
                    Audio587337.this.autoPlayFirstTrack = false;
                }
            }
            Audio587337.this.updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(final ComponentName name) {
            Audio587337.this.serviceBound = false;
        }
    };

    /**
     * Adopts the bound AudioCacheService and tells it which cache data files to use; disconnection
     * clears the bound flag and the pending callback.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(final ComponentName name, final IBinder binder) {
            Audio587337.this.cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            Audio587337.this.cacheServiceBound = true;
            Audio587337.this.cacheService.checkSubscribedAudioFile("audio_cache.dat");
            Audio587337.this.cacheService.setCurrentAudioFile("Audio587337_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(final ComponentName name) {
            Audio587337.this.cacheServiceBound = false;
            Audio587337.this.pendingCallback = null;
        }
    };

    // Toggles the current time label on and off while playback is paused.
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // timeNow is looked up lazily by setCurrentTime, so the blink does nothing until the
            // label has been found.
            if (Audio587337.this.timeNow != null) {
                // VISIBLE (0) and INVISIBLE (4) are used rather than GONE, so the label keeps its
                // space and the controls around it do not shift while it blinks.
                if (Audio587337.this.blinkVisible) {
                    Audio587337.this.timeNow.setVisibility(0);
                }
                else {
                    Audio587337.this.timeNow.setVisibility(4);
                }
                Audio587337.this.blinkVisible = !Audio587337.this.blinkVisible;
            }
        }
    });

    /**
     * Polls the service about once a second while playing and moves the seek bar and current-time
     * label. It re-posts itself only while isPlaying is true, so pausing or stopping ends the loop
     * without explicit removal.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (Audio587337.this.audioService != null) {
                if (Audio587337.this.seekBar != null) {
                    final int position = Audio587337.this.audioService.getCurrentPosition();
                    // getCurrentPosition returns -1 when there is no position, which is shown as
                    // 0:00.
                    if (position != -1) {
                        Audio587337.this.seekBar.setProgress(position);
                        Audio587337.this.setCurrentTime(TimeFormatter.format(position));
                    }
                    else {
                        Audio587337.this.seekBar.setProgress(position);
                        Audio587337.this.setCurrentTime("0:00");
                    }
                    if (Audio587337.this.audioService.isPlaying()) {
                        // Scheduled on the seek bar view, so the loop runs on the UI thread
                        // together with the view it updates.
                        Audio587337.this.seekBar.postDelayed(Audio587337.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds the share sentence for a track: the title plus any album, artist and year in
     * parentheses, then the URI for remote items; with no title the URI alone is used, and with no
     * item the text is empty. Example: title Intro, album Live, artist Band, no year gives "Intro
     * (Live, Band)"; title Intro with only artist Band and year X gives "Intro (Band, X)". The
     * text is wrapped in the listening_to format string.
     */
    private String getShareText(final AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                final String subtitle = item.album;
                final String perf = item.artist;
                final String comp = item.year;
                final boolean haveSubtitle = subtitle != null && subtitle.length() > 0;
                final boolean havePerf = perf != null && perf.length() > 0;
                final boolean haveComp = comp != null && comp.length() > 0;
                // Parentheses are added only when at least one of album, artist or year has text.
                if (haveSubtitle || havePerf || haveComp) {
                    String details = title + " (";
                    if (haveSubtitle) {
                        details += subtitle;
                        if (havePerf) {
                            details += ", " + perf;
                        }
                        if (haveComp) {
                            details += ", " + comp;
                        }
                    }
                    else if (!havePerf) {
                        if (haveComp) {
                            details += comp;
                        }
                    }
                    else {
                        details += perf;
                        if (haveComp) {
                            details += ", " + comp;
                        }
                    }
                    title = details + ")";
                }
                // Remote items also get their URI after a space so a recipient can open the stream
                // or file.
                if (item.isRemote()) {
                    text = (title.length() > 0 ? title + " " : title) + item.uri;
                }
                else {
                    text = title;
                }
            }
            else {
                final String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }
        return this.getString(R.string.listening_to, text);
    }

    /**
     * Records the pending request, then makes sure WRITE_EXTERNAL_STORAGE is granted (0 is
     * PERMISSION_GRANTED). With a rationale due, a confirm dialog asks first; OK (-1,
     * BUTTON_POSITIVE) requests the permission and the answer arrives in
     * onRequestPermissionsResult, while Cancel (-2, BUTTON_NEGATIVE) or dismissal clears the
     * pending request. When already granted, the ringtone is applied at once.
     */
    private void requestWriteAndApply(final int permissionRequestCode, final int permissionTrackIndex) {
        this.permissionRequestCode = permissionRequestCode;
        this.permissionTrackIndex = permissionTrackIndex;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialog, final int which) {
                        switch (which) {
                            case -2: {
                                Audio587337.this.permissionRequestCode = -1;
                                Audio587337.this.permissionTrackIndex = -1;
                                return;
                            }
                            case -1: {
                                ActivityCompat.requestPermissions(Audio587337.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, Audio587337.this.permissionRequestCode);
                                return;
                            }
                            default: {
                                Audio587337.this.permissionRequestCode = -1;
                                Audio587337.this.permissionTrackIndex = -1;
                                return;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialog) {
                        Audio587337.this.permissionRequestCode = -1;
                        Audio587337.this.permissionTrackIndex = -1;
                    }
                });
                return;
            }
            // No rationale needed: the pending fields stay set for onRequestPermissionsResult,
            // which reads the track index from them.
            ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, permissionRequestCode);
            return;
        }
        // Request codes map to ringtone types: 1 to 1 (ringtone), 2 to 2 (notification), 3 to 4
        // (alarm); any other code applies nothing.
        switch (permissionRequestCode) {
            case 1: {
                this.applyRingtone(permissionTrackIndex, 1);
                break;
            }
            case 2: {
                this.applyRingtone(permissionTrackIndex, 2);
                break;
            }
            case 3: {
                this.applyRingtone(permissionTrackIndex, 4);
                break;
            }
            default:
                break;
        }
        // The pending request is cleared once it has been handled, so a later permission result
        // cannot reapply it.
        this.permissionRequestCode = -1;
        this.permissionTrackIndex = -1;
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist, passing maxAge in
     * milliseconds. Callers pass one day (86400000 ms) or 0. The outcome arrives as a
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast; the latter makes PlaylistManagerReceiver
     * expand the playlist instead.
     */
    private void loadPlaylist(final long maxAge) {
        final Intent intent = new Intent("com.elravia.new_music_marwa_loud.Audio587337.PlaylistManager.action.LOAD", null, this, Audio587337_PlaylistManager.class);
        intent.putExtra("com.elravia.new_music_marwa_loud.PlaylistManager.extra.FILENAME", "Audio587337_playlist.json");
        intent.putExtra("com.elravia.new_music_marwa_loud.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        this.startService(intent);
    }

    /**
     * Prepares the track-info texts for a live stream from its statistics result. With real
     * statistics the current song title is appended below the track title after a blank line and a
     * summary is built: online or offline (status other than 0 means online), current and unique
     * listeners, peak, maximum and bitrate, one per line. Artist, album and year are cleared
     * because the statistics do not supply them.
     */
    private void fillTrackInfo(final AudioItem item, final DownloadResult result) {
        String shoutcastText;
        if (result != null && result != DownloadResult.empty()) {
            final String lsep = System.getProperty("line.separator");
            if (result.getSongTitle().length() > 0) {
                this.trackInfoTitle = item.title + lsep + lsep + result.getSongTitle();
            }
            else {
                this.trackInfoTitle = item.title;
            }
            shoutcastText = new StringBuilder()
                    .append(this.getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(lsep)
                    .append(this.getString(R.string.metadata_current_listeners, Integer.valueOf(result.currentListeners), Integer.valueOf(result.uniqueListeners))).append(lsep)
                    .append(this.getString(R.string.metadata_peak_listeners, Integer.valueOf(result.peakListeners))).append(lsep)
                    .append(this.getString(R.string.metadata_max_listeners, Integer.valueOf(result.maxListeners))).append(lsep)
                    .append(this.getString(R.string.metadata_bitrate, Integer.valueOf(result.bitrate))).toString();
        }
        else {
            this.trackInfoTitle = item.title;
            shoutcastText = "";
        }
        this.trackInfoShoutcast = shoutcastText;
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = item.description;
    }

    /**
     * Clears the lookup state first, then posts the dialog switch through the handler so it runs
     * on the main thread whichever thread delivered the result: the progress dialog 3 is removed,
     * the texts are filled and the info dialog 2 is shown scrolled to the top.
     */
    private void showTrackInfo(final AudioItem item, final DownloadResult result) {
        this.metadataTask = null;
        this.trackInfoItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    Audio587337.this.removeDialog(3);
                    Audio587337.this.fillTrackInfo(item, result);
                    Audio587337.this.trackInfoScrollY = 0;
                    Audio587337.this.showingTrackInfo = true;
                    Audio587337.this.showDialog(2);
                    Audio587337.this.shouldQueryStats(item.uri);
                }
            });
        }
    }

    /**
     * SEQUENTIAL resets the shuffle icon and dims it; SHUFFLE keeps the current drawable and tints
     * it with the accent color; any other value resets and dims it.
     */
    private void updateShuffleIndicator(final Playlist.ShuffleMode value) {
        final ImageButton shuffleIndicator = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            int color;
            switch (value) {
                case SEQUENTIAL: {
                    shuffleIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = this.dimColor;
                    break;
                }
                case SHUFFLE: {
                    color = this.accentColor;
                    break;
                }
                default: {
                    shuffleIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(this.dimColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            shuffleIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to the activity's playlist and to the service's playlist, then updates the
     * indicator and persists it under PLAYLIST_MODE. The service playlist is shuffled again only
     * when its order differs from the freshly shuffled activity playlist, so a playlist instance
     * shared by both is not shuffled twice. A toast appears only for a non-empty message; menu
     * callers pass null to stay silent.
     */
    private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, final String message) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        }
        else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (this.playlist != null ? !servicePlaylist.hasSameOrder(this.playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        this.updateShuffleIndicator(shuffleMode);
        final SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so the new mode is already stored when
                // getShuffleMode next reads it.
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * OFF shows the plain repeat icon dimmed; ONE_TRACK shows the repeat-one icon in the accent
     * color; ALL_TRACKS shows the plain icon and ends up with the accent tint applied after the
     * switch; any other value shows the plain icon dimmed.
     */
    private void updateRepeatIndicator(final Playlist.RepeatMode value) {
        final ImageView repeatIndicator = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            int color;
            switch (value) {
                case OFF: {
                    repeatIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = this.dimColor;
                    break;
                }
                case ONE_TRACK: {
                    repeatIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = this.accentColor;
                    break;
                }
                case ALL_TRACKS: {
                    repeatIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = this.accentColor;
                    break;
                }
                default: {
                    repeatIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(this.dimColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sends the mode to the service first, then to the activity's playlist, updates the indicator
     * and stores it under REPEAT_MODE so getRepeatMode returns it later. A toast appears only for
     * a non-empty message.
     */
    private void setRepeatMode(final Playlist.RepeatMode value, final String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(value);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = value;
        }
        this.updateRepeatIndicator(value);
        final SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", value.name());
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * The same click listener serves both buttons and tells them apart by the which argument (-1
     * for OK, -2 for Cancel); the cancel listener covers back presses and outside touches.
     */
    private void showConfirmDialog(final String s, final DialogInterface.OnClickListener onClickListener, final DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(s).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * The pause button is shown only when playback is running and the service holds this
     * activity's playlist; otherwise the play button is shown. Exactly one of the two is visible
     * afterwards (0 VISIBLE, 8 GONE). Both views are looked up lazily and skipped when missing.
     */
    private void updatePlayPauseButtons(final boolean playing) {
        final boolean showPause = playing && this.isPlayingCurrentPlaylist();
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(8);
            }
            else {
                this.playButton.setVisibility(0);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (showPause) {
                this.pauseButton.setVisibility(0);
            }
            else {
                this.pauseButton.setVisibility(8);
            }
        }
    }

    private boolean cachedFileExists(final String fileName) {
        // False when the cache service is unbound or the name is null or empty; otherwise checks
        // the file at the path the cache service reports.
        return this.cacheService != null && fileName != null && fileName.length() > 0 && new File(this.cacheService.getCacheFilePath(fileName)).exists();
    }

    // Stream statistics are not queried again for the URL that failed last time.
    private boolean shouldQueryStats(final String url) {
        // A null URL never qualifies for a statistics request.
        return url != null && !url.equals(this.lastBadStatsUrl);
    }

    /**
     * Used when the app may not write system settings. OK opens the system screen for this package
     * with request code 50, keeping the pending fields so onActivityResult can continue to the
     * storage permission step; Cancel or dismissal clears them.
     */
    private void requestSettingsWriteAndApply(final int permissionRequestCode, final int permissionTrackIndex) {
        this.permissionRequestCode = permissionRequestCode;
        this.permissionTrackIndex = permissionTrackIndex;
        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(final DialogInterface dialog, final int which) {
                switch (which) {
                    case -2: {
                        Audio587337.this.permissionRequestCode = -1;
                        Audio587337.this.permissionTrackIndex = -1;
                        return;
                    }
                    case -1: {
                        final Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.elravia.new_music_marwa_loud"));
                        Audio587337.this.startActivityForResult(intent, 50);
                        return;
                    }
                    default: {
                        Audio587337.this.permissionRequestCode = -1;
                        Audio587337.this.permissionTrackIndex = -1;
                        return;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(final DialogInterface dialog) {
                Audio587337.this.permissionRequestCode = -1;
                Audio587337.this.permissionTrackIndex = -1;
            }
        });
    }

    /**
     * Hands a newly loaded or expanded playlist to the service while keeping its place. If the
     * service's playlist differs from the activity's old one but matches the new one, the current
     * index is carried over: the service's index is kept when it still points at the current item,
     * otherwise the current item is searched in the new playlist by identity and then by URI.
     * Example: service index -1 and the current item's URI found at position 5 of the new list
     * gives index 5. A service playing an unrelated playlist is left untouched.
     */
    private void syncServicePlaylist(final Playlist newPlaylist) {
        if (this.audioService != null && newPlaylist != null) {
            final Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureInitialized();
                if (!servicePlaylist.isEqualTo(this.playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        final AudioItem current = this.audioService.getCurrentItem();
                        if (current != null) {
                            index = newPlaylist.indexOf(current);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(current.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The play state is copied whenever the service has a playlist, so the new list
                // shows the same playing or paused status.
                newPlaylist.playState = this.audioService.getPlayState();
            }
            // Reached when the service had no playlist or the new one now carries its position;
            // startIndex is reset with every handover.
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.startIndex = 0;
        }
    }

    /**
     * Empty or null messages show nothing.
     */
    private void showToast(final String message) {
        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    /**
     * Computes the accent and dim colors and tints the transport controls. A color of -1 means
     * none was supplied: the toolbar theme's primary text color is used, and without a toolbar
     * theme the accent stays as it was. The dim color is the theme's secondary text color based on
     * the accent, or the accent itself without a theme. Play, pause, previous, next and the texts
     * get the accent; the shuffle and repeat indicators get the dim color until their update
     * methods retint them.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            final int themeRes = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeRes != 0) {
                color = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, themeRes));
                this.accentColor = color;
            }
        }
        else {
            this.accentColor = color;
        }
        this.dimColor = this.accentColor;
        final int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            this.dimColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme), this.accentColor);
        }
        final ImageView play = (ImageView) this.findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView pause = (ImageView) this.findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView title = (TextView) this.findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(this.accentColor);
        }
        final TextView current = (TextView) this.findViewById(R.id.time_current);
        if (current != null) {
            current.setTextColor(this.accentColor);
        }
        final ImageView prev = (ImageView) this.findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView next = (ImageView) this.findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView shuffle = (ImageView) this.findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(this.dimColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView repeat = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(this.dimColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView total = (TextView) this.findViewById(R.id.time_total);
        if (total != null) {
            total.setTextColor(this.accentColor);
        }
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
     * item is not a live stream and, for ringtone type 1, that the device has telephony; each
     * failure shows a long toast and stops. On success SetRingtoneService receives the item, the
     * playlist folder and the type, and reports back by broadcast to SetRingtoneReceiver.
     */
    private void applyRingtone(final int index, final int ringtoneType) {
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (this.playlist != null) {
                AudioItem item;
                if (this.playlist.isValidIndex(index)) {
                    item = this.playlist.getItem(index);
                }
                else {
                    item = null;
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!this.hasTelephony() && ringtoneType == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    final Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.elravia.new_music_marwa_loud.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.elravia.new_music_marwa_loud.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                    intent.putExtra("com.elravia.new_music_marwa_loud.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    this.startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
    }

    /**
     * The label is looked up lazily because onStop does not clear it and it may be missing from
     * the layout.
     */
    private void setTotalTime(final String text) {
        if (this.timeTotal == null) {
            this.timeTotal = (TextView) this.findViewById(R.id.time_total);
        }
        if (this.timeTotal != null) {
            this.timeTotal.setText(text);
        }
    }

    /**
     * Moves the activity's cursor to the index, then, only if the adapter has an item there and
     * the service exists, hands the playlist over with autoplay off and sends the play action with
     * TRACK_INDEX. Clearing trackTitle makes updateSeekBar treat the title as unset and take the
     * service's now-playing text. When not yet bound it binds with the same intent (flag 1,
     * BIND_AUTO_CREATE) and onServiceConnected refreshes the UI; otherwise the UI is refreshed
     * now.
     */
    private void playTrack(final int index) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }
        final PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        if ((adapter != null ? adapter.getItem(index) : null) != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startIndex = 0;
            this.audioService.setAutoPlay(false);
            final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.elravia.new_music_marwa_loud.extra.TRACK_INDEX", index);
            this.startService(intent);
            this.trackTitle = null;
            if (!this.serviceBound) {
                this.serviceBinding = true;
                this.bindService(intent, this.serviceConnection, 1);
                return;
            }
            this.updateSeekBar();
        }
    }

    private void setCurrentTime(final String text) {
        if (this.timeNow == null) {
            this.timeNow = (TextView) this.findViewById(R.id.time_current);
        }
        if (this.timeNow != null) {
            this.timeNow.setText(text);
        }
    }

    /**
     * Builds "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps ringtone types to their display names: 1 ringtone, 2 notification sound, 4 alarm sound.
     * Any other value throws IllegalArgumentException, so callers must pass one of these three.
     */
    private String getRingtoneTypeName(final int type) {
        int stringResource;
        if (type != 4) {
            switch (type) {
                case 1: {
                    stringResource = R.string.ringtone;
                    break;
                }
                case 2: {
                    stringResource = R.string.notification_sound;
                    break;
                }
                default: {
                    throw new IllegalArgumentException("Invalid type: " + type);
                }
            }
        }
        else {
            stringResource = R.string.alarm_sound;
        }
        return this.getString(stringResource);
    }

    /**
     * statusText is recorded even when the view is missing, so comparisons with no_track and the
     * saved state still see the latest text.
     */
    private void setTrackTitle(final String text) {
        this.statusText = text;
        if (this.trackTitle == null) {
            this.trackTitle = (TextView) this.findViewById(R.id.track_title);
        }
        if (this.trackTitle != null) {
            this.trackTitle.setText(text);
        }
    }

    /**
     * Builds an empty playlist shell with this screen's name, the persisted shuffle and repeat
     * modes and this class as owner, registers it as the manager's current playlist, then asks the
     * manager to expand it from the track resource arrays and save the result. The shell must be
     * registered before the service starts. Refresh progress stays visible until PLAYLIST_EXPANDED
     * or an ERROR_EXPANDING status hides it.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent("com.elravia.new_music_marwa_loud.Audio587337.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio587337_PlaylistManager.class);
        final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Audio587337/playlist_1026149_879380_587337";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = this.getShuffleMode();
        builder.repeatMode = this.getRepeatMode();
        builder.ownerClassName = this.getClass().getName();
        Audio587337_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.elravia.new_music_marwa_loud.PlaylistManager.extra.FILES_RES_ID", R.array.Audio587337_track_files);
        intent.putExtra("com.elravia.new_music_marwa_loud.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio587337_track_titles);
        intent.putExtra("com.elravia.new_music_marwa_loud.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio587337_track_descriptions);
        intent.putExtra("com.elravia.new_music_marwa_loud.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio587337_track_types);
        intent.putExtra("com.elravia.new_music_marwa_loud.PlaylistManager.extra.FILENAME", "Audio587337_playlist.json");
        intent.putExtra("com.elravia.new_music_marwa_loud.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.showRefreshProgress();
    }

    /**
     * Binds the playlist to the list, creating the adapter on first use and swapping the playlist
     * afterwards, and scrolls back to the row saved by savePlaylistState. Pending autoplay then
     * starts only when the service is stopped, or paused on a different playlist, so a track
     * playing elsewhere is not interrupted; the pending index is cleared whether or not it played.
     */
    private void refreshList() {
        if (this.recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio587337));
        }
        else {
            final PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }
        // getPreferences is private to this activity and holds the list position, unlike getPrefs,
        // which holds the playback modes.
        final SharedPreferences preferences = this.getPreferences(0);
        if (preferences != null) {
            final int listIndex = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
        if (this.playlist != null && this.audioService != null) {
            if (this.autoPlayTrack >= 0) {
                final boolean same = this.playlist.isSameAs(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !same)) {
                    this.playTrack(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
            }
            else {
                if (!this.autoPlayFirstTrack) {
                    return;
                }
                final boolean same = this.playlist.isSameAs(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !same)) {
                    this.playTrack(0);
                }
            }
            this.autoPlayFirstTrack = false;
        }
    }

    /**
     * Shared preferences file holding the persisted REPEAT_MODE and PLAYLIST_MODE names.
     */
    private SharedPreferences getPrefs() {
        return this.getSharedPreferences("com.elravia.new_music_marwa_loud.AudioActivity", 0);
    }

    /**
     * Reads the persisted repeat mode, defaulting to OFF. Because getString has a non-null
     * default, the fallbacks to the playlist, the service and finally OFF apply only when no
     * preferences object is available. A stored name that is not a RepeatMode constant makes
     * valueOf throw IllegalArgumentException.
     */
    private Playlist.RepeatMode getRepeatMode() {
        final SharedPreferences prefs = this.getPrefs();
        Playlist.RepeatMode mode;
        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        else {
            mode = null;
        }
        if (mode == null) {
            if (this.playlist != null) {
                return this.playlist.repeatMode;
            }
            if (this.audioService != null) {
                return this.audioService.getRepeatMode();
            }
            mode = Playlist.RepeatMode.OFF;
        }
        return mode;
    }

    /**
     * Same lookup as getRepeatMode for the shuffle mode: the stored PLAYLIST_MODE name, defaulting
     * to SEQUENTIAL, with the playlist, the service and SEQUENTIAL as fallbacks only when no
     * preferences object exists. An unknown stored name makes valueOf throw.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        final SharedPreferences prefs = this.getPrefs();
        Playlist.ShuffleMode mode;
        if (prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        else {
            mode = null;
        }
        if (mode == null) {
            if (this.playlist != null) {
                return this.playlist.shuffleMode;
            }
            if (this.audioService != null) {
                return this.audioService.getShuffleMode();
            }
            mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * Stores the first fully visible row (or 0 when none is, for example in an empty list, where
     * the layout manager reports -1) and, with a playlist, its play state name and current index.
     * Nothing is stored before the layout manager exists.
     */
    private void savePlaylistState() {
        if (this.layoutManager != null) {
            int findFirstCompletelyVisibleItemPosition = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (findFirstCompletelyVisibleItemPosition == -1) {
                findFirstCompletelyVisibleItemPosition = 0;
            }
            final SharedPreferences preferences = this.getPreferences(0);
            if (preferences != null) {
                final SharedPreferences.Editor edit = preferences.edit();
                if (edit != null) {
                    edit.putInt("listIndex", findFirstCompletelyVisibleItemPosition);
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
     * The test used throughout to decide whether the service's state belongs to this screen:
     * bound, with a playlist, and both playlists the same.
     */
    private boolean isPlayingCurrentPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist());
    }

    /**
     * Before API 23 there is no separate grant for writing system settings, so it counts as
     * allowed.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * getPhoneType 0 is PHONE_TYPE_NONE; a missing TelephonyManager is treated as telephony
     * present.
     */
    private boolean hasTelephony() {
        final TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService("phone");
        return telephonyManager == null || telephonyManager.getPhoneType() != 0;
    }

    /**
     * Expands the refresh item's action view to show progress; if the menu does not exist yet the
     * request is remembered for onCreateOptionsMenu.
     */
    private void showRefreshProgress() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
            this.startProgressWhenActionReady = false;
        }
        else {
            this.startProgressWhenActionReady = true;
        }
    }

    /**
     * Used when playback stops: the seek bar goes back to 0 and the time reads 0:00.
     */
    private void resetProgress() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        this.setCurrentTime("0:00");
    }

    /**
     * The deferred flag is cleared even when no menu item exists, so a later menu creation does
     * not show stale progress.
     */
    private void hideRefreshProgress() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.startProgressWhenActionReady = false;
    }

    /**
     * Brings the player controls in line with the service. The seek bar is looked up again on
     * every call because onStop clears it. When the service plays this playlist the bar is enabled
     * and, once prepared, gets the duration as its maximum, the current position and times, and
     * the progress poll starts if playing. Otherwise everything resets to 0:00 with the no_track
     * title, blinking stops and the list redraws. recyclerView must already be set, which onCreate
     * ensures.
     */
    private void updateSeekBar() {
        this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService != null && this.isPlayingCurrentPlaylist()) {
                this.seekBar.setEnabled(true);
                if (this.audioService.isPrepared()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    // The title is replaced only when no title view is cached, no status exists or
                    // the status is the no_track placeholder, so other text such as an error
                    // message stays visible.
                    if (this.trackTitle == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track))) {
                        this.setTrackTitle(this.audioService.getNowPlayingText());
                    }
                    final int position = this.audioService.getCurrentPosition();
                    String currentTime;
                    if (position != -1) {
                        this.seekBar.setProgress(position);
                        currentTime = TimeFormatter.format(position);
                    }
                    else {
                        this.seekBar.setProgress(0);
                        currentTime = "0:00";
                    }
                    this.setCurrentTime(currentTime);
                    final int duration = this.audioService.getDuration();
                    this.setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                    if (this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressUpdater, 1000L);
                    }
                }
                else {
                    this.seekBar.setProgress(0);
                }
                // Seeks only for user drags (fromUser), so the poll's own setProgress calls do not
                // cause seeks; drags while another playlist plays just move the time label.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(final SeekBar bar, final int progress, final boolean fromUser) {
                        if (fromUser && Audio587337.this.audioService != null) {
                            if (Audio587337.this.isPlayingCurrentPlaylist()) {
                                Audio587337.this.audioService.seekTo(progress);
                            }
                            Audio587337.this.setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(final SeekBar bar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(final SeekBar bar) {
                    }
                });
                this.updatePlayPauseButtons(this.audioService.isPlaying());
                return;
            }
            this.seekBar.setEnabled(false);
            this.seekBar.setProgress(0);
            this.updatePlayPauseButtons(false);
            this.setCurrentTime("0:00");
            this.setTotalTime("0:00");
            this.setTrackTitle(this.getString(R.string.no_track));
            this.stopBlinking();
            final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Registers the activity's playlist with the manager before sending SAVE, so the manager
     * service finds the playlist to write when it handles the intent.
     */
    private void savePlaylist() {
        final Intent intent = new Intent("com.elravia.new_music_marwa_loud.Audio587337.PlaylistManager.action.SAVE", null, this, Audio587337_PlaylistManager.class);
        intent.putExtra("com.elravia.new_music_marwa_loud.PlaylistManager.extra.FILENAME", "Audio587337_playlist.json");
        Audio587337_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    private void startBlinking() {
        if (this.blinkTimer != null) {
            this.blinkTimer.start();
        }
    }

    /**
     * Restores VISIBLE so the label is not left hidden if blinking stops mid-cycle; nothing
     * happens until timeNow has been looked up.
     */
    private void stopBlinking() {
        if (this.blinkTimer != null && this.timeNow != null) {
            this.blinkTimer.stop();
            this.timeNow.setVisibility(0);
        }
    }

    private void updateModeIndicators() {
        this.updateShuffleIndicator(this.getShuffleMode());
        this.updateRepeatIndicator(this.getRepeatMode());
    }

    /**
     * Negative positions are ignored.
     */
    @Override
    public final void onTrackClick(final int position) {
        if (position < 0) {
            return;
        }
        this.playTrack(position);
        getEventName();
        this.getActivityTitleForAnalytics();
    }

    /**
     * The group id encodes the action and the item id carries the track index, which
     * onContextItemSelected reads back. Group 6 (track info) appears only for an existing item, 1
     * (ringtone) only with telephony, and 2, 3 and 4 (notification, alarm, share) when their
     * switches are on; invalid indexes get no menu entries.
     */
    @Override
    public final void onCreateTrackContextMenu(final ContextMenu contextMenu, final int i) {
        if (this.playlist != null && this.playlist.isValidIndex(i)) {
            final AudioItem item = this.playlist.getItem(i);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                contextMenu.add(6, i, 0, R.string.audio_context_menu_track_info);
            }
            else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.ringtoneEnabled && this.hasTelephony()) {
                contextMenu.add(1, i, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationEnabled) {
                contextMenu.add(2, i, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmEnabled) {
                contextMenu.add(3, i, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareEnabled) {
                contextMenu.add(4, i, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio587337_activity_title);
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
        // "material" is the style key handed to the shared helper.
        return activityHelper.isParentReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 is the return from the write-settings screen opened by
     * requestSettingsWriteAndApply. The permission is checked again rather than trusting the
     * result code; if granted and a request is pending, it continues to the storage permission
     * step, otherwise the pending request is dropped.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.permissionRequestCode != -1 && this.permissionTrackIndex != -1) {
                    this.requestWriteAndApply(this.permissionRequestCode, this.permissionTrackIndex);
                }
            }
            else {
                this.permissionRequestCode = -1;
                this.permissionTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play hands the playlist to the service and plays its current index (0 without a playlist);
     * it relies on the binding made in onStart and does nothing before it. Previous and next go to
     * the service when it plays this playlist; otherwise they only move this playlist's cursor and
     * redraw the list, so the next play starts there. Shuffle toggles, and repeat cycles OFF to
     * ONE_TRACK to ALL_TRACKS and back to OFF.
     */
    @Override
    public void onClick(final View view) {
        if (view != null) {
            final int id = view.getId();
            if (id == R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.startIndex = 0;
                    final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    intent.putExtra("com.elravia.new_music_marwa_loud.extra.TRACK_INDEX", (this.playlist != null) ? this.playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.elravia.new_music_marwa_loud.extra.PLAYER_TYPE", 0);
                    this.startService(intent);
                    getEventName();
                    this.getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            }
            else if (id == R.id.stop) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            }
            else if (id == R.id.prev) {
                if (this.isPlayingCurrentPlaylist()) {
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
            }
            else if (id == R.id.next) {
                if (this.isPlayingCurrentPlaylist()) {
                    this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                    return;
                }
                if (this.playlist != null) {
                    this.playlist.next(Playlist.AdvanceReason.MANUAL);
                    final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    return;
                }
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            else if (id == R.id.indicator_shuffle) {
                if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                    return;
                }
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
            }
            else if (id == R.id.indicator_repeat) {
                switch (this.getRepeatMode()) {
                    case OFF: {
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS: {
                        this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                        break;
                    }
                    default:
                        break;
                }
            }
        }
    }

    /**
     * The item id is the track index set by the context menu and the group id selects the action.
     * Groups 1 to 3 start the ringtone permission sequence, going straight to the storage step
     * when settings may already be written; 4 shares; 6 opens the track-info lookup; 11 to 19 are
     * cache and playback actions. An id of -1 or an unknown group falls through to the superclass.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem menuItem) {
        final int itemId = menuItem.getItemId();
        if (itemId != -1) {
            final int groupId = menuItem.getGroupId();
            if (groupId != 6) {
                Intent intent = null;
                boolean reset = false;
                // Every break out of this switch ends at the return true after the else branch, so
                // handled groups report the event as consumed.
                menuSwitch:
                switch (groupId) {
                    case 1:
                        if (this.ringtoneEnabled) {
                            if (this.canWriteSettings()) {
                                this.requestWriteAndApply(1, itemId);
                                return true;
                            }
                            this.requestSettingsWriteAndApply(1, itemId);
                            return true;
                        }
                        break;
                    case 2:
                        if (this.notificationEnabled) {
                            if (this.canWriteSettings()) {
                                this.requestWriteAndApply(2, itemId);
                                return true;
                            }
                            this.requestSettingsWriteAndApply(2, itemId);
                            return true;
                        }
                        break;
                    case 3:
                        if (this.alarmEnabled) {
                            if (this.canWriteSettings()) {
                                this.requestWriteAndApply(3, itemId);
                                return true;
                            }
                            this.requestSettingsWriteAndApply(3, itemId);
                            return true;
                        }
                        break;
                    case 4:
                        if (this.shareEnabled) {
                            if (this.playlist != null) {
                                final AudioItem item = this.playlist.getItem(itemId);
                                if (item != null) {
                                    final String share = this.getShareText(item);
                                    // The fallback app-title sentence is used only when the share
                                    // text is empty.
                                    final String text = share.length() == 0
                                            ? this.getString(R.string.listening_to, AppTitles.getTitle(this, this.titleIndex)) : share;
                                    intent = new Intent("android.intent.action.SEND");
                                    intent.setType("text/plain");
                                    intent.putExtra("android.intent.extra.TEXT", text);
                                }
                                else {
                                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                }
                            }
                            else {
                                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            }
                            if (intent != null) {
                                this.startActivity(intent);
                                return true;
                            }
                        }
                        break;
                    default: {
                        switch (groupId) {
                            // Download and play: builds a pending play intent carrying the track
                            // index, playlist id, manager action prefix, title and a pending load
                            // intent, so the service can reload the playlist and start this track
                            // once the file is cached. Each PendingIntent gets its own request
                            // code from IdGenerator, so they are not merged with earlier ones
                            // built from equal intents.
                            case 11:
                                if (this.playlist != null) {
                                    final AudioItem item = this.playlist.getItem(itemId);
                                    if (item != null && item.isCacheable() && !item.type.isLiveStream()) {
                                        final int requestCode = IdGenerator.next();
                                        final Playlist currentPlaylist = this.playlist;
                                        final String title = item.title;
                                        final Intent playIntent = new Intent("com.elravia.new_music_marwa_loud.audio.action.PLAY", null, this, AudioService.class);
                                        playIntent.putExtra("com.elravia.new_music_marwa_loud.extra.TRACK_INDEX", itemId);
                                        playIntent.putExtra("com.elravia.new_music_marwa_loud.extra.PLAYER_TYPE", 0);
                                        if (currentPlaylist != null) {
                                            playIntent.putExtra("com.elravia.new_music_marwa_loud.extra.PLAYLIST_ID", currentPlaylist.id);
                                        }
                                        playIntent.putExtra("com.elravia.new_music_marwa_loud.extra.PLAYLIST_MANAGER_PREFIX", Audio587337_PlaylistManager.getActionPrefix());
                                        if (title != null && !title.isEmpty()) {
                                            playIntent.putExtra("com.elravia.new_music_marwa_loud.extra.TITLE", title);
                                        }
                                        final Intent loadIntent = Audio587337_PlaylistManager.createLoadIntent(this, "Audio587337_playlist.json");
                                        playIntent.putExtra("com.elravia.new_music_marwa_loud.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                                        final PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);
                                        if (service != null) {
                                            if (this.cacheService != null) {
                                                this.cacheService.download(item.uri, false, true, service);
                                                break;
                                            }
                                            // Without a bound cache service the download is
                                            // requested by intent, with the autoplay flag and the
                                            // pending play intent as extras.
                                            final Intent downloadIntent = new Intent("com.elravia.new_music_marwa_loud.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                            downloadIntent.putExtra("com.elravia.new_music_marwa_loud.extra.FROM_URI", item.uri);
                                            downloadIntent.putExtra("com.elravia.new_music_marwa_loud.extra.AUTOPLAY", true);
                                            downloadIntent.putExtra("com.elravia.new_music_marwa_loud.extra.AUTOPLAY_INTENT", service);
                                            this.startService(downloadIntent);
                                            break;
                                        }
                                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                        return true;
                                    }
                                }
                                break menuSwitch;
                            // Download only, for cacheable items that are not live streams; same
                            // bound-or-intent choice as above without autoplay.
                            case 12:
                                if (this.playlist != null) {
                                    final AudioItem item = this.playlist.getItem(itemId);
                                    if (item != null && item.isCacheable() && !item.type.isLiveStream()) {
                                        if (this.cacheService != null) {
                                            this.cacheService.download(item.uri);
                                            return true;
                                        }
                                        final Intent downloadIntent = new Intent("com.elravia.new_music_marwa_loud.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                        downloadIntent.putExtra("com.elravia.new_music_marwa_loud.extra.FROM_URI", item.uri);
                                        downloadIntent.putExtra("com.elravia.new_music_marwa_loud.extra.AUTOPLAY", false);
                                        this.startService(downloadIntent);
                                        return true;
                                    }
                                }
                                break menuSwitch;
                            // Cancelling needs the bound cache service; without it nothing
                            // happens.
                            case 13:
                                if (this.playlist != null && this.cacheService != null) {
                                    final AudioItem item = this.playlist.getItem(itemId);
                                    if (item != null) {
                                        this.cacheService.cancel(item.uri);
                                        return true;
                                    }
                                }
                                break menuSwitch;
                            // Both groups play the chosen track through playTrack.
                            case 14:
                            case 15:
                                this.playTrack(itemId);
                                break;
                            // Pause and stop act only when the chosen row is the current track of
                            // the playlist the service is playing.
                            case 16:
                                if (this.audioService != null && this.playlist != null
                                        && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                                    this.audioService.startIndex = 0;
                                    this.audioService.setAutoPlay(false);
                                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                                    return true;
                                }
                                break menuSwitch;
                            case 17:
                                if (this.audioService != null && this.playlist != null
                                        && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                                    this.audioService.startIndex = 0;
                                    this.audioService.setAutoPlay(false);
                                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                                    return true;
                                }
                                break menuSwitch;
                            // Rewind: for the row currently playing in the service the player
                            // seeks to 0 and the cached position is reset; for other rows only the
                            // cached position is reset, which needs the bound cache service. The
                            // list redraws when anything was reset.
                            case 18:
                                if (this.audioService != null && this.playlist != null) {
                                    if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                                        this.audioService.startIndex = 0;
                                        this.audioService.setAutoPlay(false);
                                        this.audioService.seekTo(0);
                                        if (this.cacheService != null) {
                                            this.cacheService.setPosition(this.playlist.getItemUri(itemId), 0);
                                        }
                                        reset = true;
                                    }
                                    else if (this.cacheService != null) {
                                        this.cacheService.setPosition(this.playlist.getItemUri(itemId), 0);
                                        reset = true;
                                    }
                                    if (reset) {
                                        final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                                        if (adapter != null) {
                                            adapter.notifyDataSetChanged();
                                            return true;
                                        }
                                    }
                                }
                                break menuSwitch;
                            // Delete the cached file, through the bound cache service or by a
                            // DELETE intent.
                            case 19:
                                if (this.playlist != null) {
                                    final AudioItem item = this.playlist.getItem(itemId);
                                    if (item != null) {
                                        if (this.cacheService != null) {
                                            this.cacheService.delete(item.uri);
                                            return true;
                                        }
                                        final Intent deleteIntent = new Intent("com.elravia.new_music_marwa_loud.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                        deleteIntent.putExtra("com.elravia.new_music_marwa_loud.extra.FROM_URI", item.uri);
                                        this.startService(deleteIntent);
                                        return true;
                                    }
                                }
                                break menuSwitch;
                            default:
                                return super.onContextItemSelected(menuItem);
                        }
                        getEventName();
                        this.getActivityTitleForAnalytics();
                        return true;
                    }
                }
            }
            else if (this.playlist != null) {
                final AudioItem item = this.playlist.getItem(itemId);
                if (item != null) {
                    item.type.isLiveStream();
                    this.trackInfoItem = item;
                    this.showDialog(3);
                }
            }
            return true;
        }
        return super.onContextItemSelected(menuItem);
    }

    /**
     * Sets up the music controls, listeners and list, restores saved dialog and progress state,
     * then obtains the playlist. When the manager is idle an expandable playlist is loaded, a
     * plain one is built from the resource arrays and shown at once; when the manager is busy only
     * the flags and progress are restored and the playlist arrives by broadcast. Finally media
     * volume is bound to the volume keys, the display rotation is recorded and the theme colors
     * are applied.
     */
    @Override
    public void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Audio587337_activity_title);
        final ViewStub stub = (ViewStub) this.findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID (-1) leaves the inflated root with the id from its own layout, which
            // onToolbarSwatchReady later looks up.
            stub.setInflatedId(-1);
            if (stub.inflate() == null) {
                stub.setVisibility(8);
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
        final ImageButton prevButton = (ImageButton) this.findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        final ImageButton nextButton = (ImageButton) this.findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        final ImageButton shuffleButton = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        final ImageButton repeatButton = (ImageButton) this.findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.titleIndex == -1) {
            this.titleIndex = AppTitles.getIndex(this);
        }
        boolean restoringTrackInfo;
        if (bundle != null) {
            // Restoring also counts as true when a lookup was in progress at save time, which the
            // saved trackInfoItem shows.
            restoringTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = restoringTrackInfo;
            this.lastBadStatsUrl = bundle.getString("LastBad7Html");
            this.trackInfoItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            if (this.trackInfoItem != null) {
                restoringTrackInfo = true;
            }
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
            this.startProgressWhenActionReady = bundle.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            this.playlistIsExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }
        else {
            restoringTrackInfo = false;
        }
        final Intent intent = this.getIntent();
        if (intent != null) {
            // Only a fresh start reads AutoPlayTrack, so recreation after a rotation does not
            // start the track again.
            this.autoPlayTrack = bundle == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            intent.getBooleanExtra("fromNotification", false);
        }
        this.autoPlayFirstTrack = false;
        if (!Audio587337_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio587337_track_types, R.array.Audio587337_track_files);
            if (this.playlistIsExpandable) {
                this.needRefreshAction = true;
                // The saved playlist is loaded with a one-day age (86400000 ms), or with 0 when
                // the track-info dialog is shown or being restored.
                this.loadPlaylist(!this.showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            }
            else {
                final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Audio587337/playlist_1026149_879380_587337";
                final Playlist.PlaylistBuilder tracksBuilder = builder.fromResources(this, R.array.Audio587337_track_files, R.array.Audio587337_track_titles, R.array.Audio587337_track_descriptions, R.array.Audio587337_track_types);
                tracksBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
                tracksBuilder.shuffleMode = this.getShuffleMode();
                tracksBuilder.repeatMode = this.getRepeatMode();
                tracksBuilder.ownerClassName = this.getClass().getName();
                this.playlist = tracksBuilder.build();
                this.refreshList();
            }
        }
        else {
            // Only a fresh start recomputes the flags; after recreation they were restored from
            // the bundle.
            if (bundle == null) {
                this.needRefreshAction = (this.playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio587337_track_types, R.array.Audio587337_track_files));
            }
            if (Audio587337_PlaylistManager.isExpanding(this)) {
                this.showRefreshProgress();
            }
        }
        // 3 is STREAM_MUSIC, so the hardware volume keys adjust media volume on this screen.
        this.setVolumeControlStream(3);
        AdManager.loadContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
        final Display defaultDisplay = ((WindowManager) this.getSystemService("window")).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.rotation = defaultDisplay.getRotation();
        }
        this.applyThemeColors(-1);
    }

    /**
     * Dialog 2 shows track info in a view kept in trackInfoView for onPrepareDialog; its OK button
     * and cancellation clear showingTrackInfo. Dialog 3 is an indeterminate progress dialog;
     * cancelling it cancels the running task and removes the dialog, so the next showDialog(3)
     * builds a new one and onPrepareDialog starts a fresh lookup.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        switch (id) {
            case 2: {
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialog, final int which) {
                        Audio587337.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialog) {
                        Audio587337.this.showingTrackInfo = false;
                    }
                }).create();
            }
            case 3: {
                final ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialog) {
                        if (Audio587337.this.metadataTask != null) {
                            Audio587337.this.metadataTask.cancel(true);
                            Audio587337.this.metadataTask = null;
                            Audio587337.this.trackInfoItem = null;
                            Audio587337.this.removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            }
            default: {
                return super.onCreateDialog(id);
            }
        }
    }

    /**
     * With shareInMenu the share item is pinned to the toolbar (2 is SHOW_AS_ACTION_ALWAYS) with
     * an icon; otherwise it is removed. The refresh item is kept only when a refresh action is
     * needed, and a progress request made before the menu existed is replayed here.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.shareInMenu) {
            final MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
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
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenActionReady) {
                this.showRefreshProgress();
            }
        }
        else {
            this.refreshMenuItem = null;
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
     * Cancelling the task stops its result from reaching this activity, because a cancelled
     * AsyncTask does not run onPostExecute.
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
     * Items not marked handled, including the shuffle choices which still change the mode, fall
     * through to the superclass. Refresh saves the list position before re-expanding. Share
     * prefers the service's now-playing text plus the URI of a remote current item, then the
     * activity playlist's current track, and otherwise the app title.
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
                this.savePlaylistState();
                this.expandPlaylist();
                getEventName();
                this.getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            case R.id.repeat_mode_all: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            case R.id.repeat_mode_off: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            case R.id.repeat_mode_single: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            case R.id.share: {
                String format = "";
                if (this.audioService != null && this.audioService.isPrepared()) {
                    final String nowPlaying = this.audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(this.getString(R.string.no_track))) {
                        format = this.getString(R.string.listening_to, nowPlaying);
                    }
                    final AudioItem current = this.audioService.getCurrentItem();
                    if (current != null && current.isRemote()) {
                        if (format.length() > 0) {
                            format += " ";
                        }
                        format += current.uri;
                    }
                }
                else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    format = this.getShareText(this.playlist.getCurrentItem());
                }
                final String listeningTo = format.length() == 0
                        ? this.getString(R.string.listening_to, AppTitles.getTitle(this, this.titleIndex)) : format;
                final Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", listeningTo);
                this.startActivity(intent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off: {
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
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
            if (super.onOptionsItemSelected(menuItem)) {
                return true;
            }
            return false;
        }
        return true;
    }

    /**
     * Saves the scroll position and current track whenever the screen leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        this.savePlaylistState();
        this.retainingInstance = false;
    }

    /**
     * Dialog 2: each section (title, artist, album, year, stream statistics, description) shows
     * its heading, divider and text only when there is text, and the description section restores
     * the saved scroll offset after layout. Dialog 3: starts the lookup for trackInfoItem, using
     * stream statistics for live streams, asset metadata for bundled files and remote metadata
     * otherwise.
     */
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                final TextView textView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    // An empty or missing title shows the track_has_no_title text.
                    textView.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle : this.getString(R.string.track_has_no_title));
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
                }
                else {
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
                }
                else {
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
                }
                else {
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
                }
                else {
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
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posting defers the scroll until the dialog has laid out its content,
                            // so the saved offset can be reached.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Audio587337.this.trackInfoScrollY);
                                }
                            });
                        }
                        return;
                    }
                }
                else {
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
        }
        else if (id == 3) {
            final AudioItem item = this.trackInfoItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // Live streams get statistics unless the last request for this URL failed, in
                    // which case the dialog opens with the plain title and no statistics.
                    if (this.shouldQueryStats(item.uri)) {
                        this.trackInfoItem = item;
                        final Downloader.ResultListener statsCallback = new Downloader.ResultListener() {
                            @Override
                            public void onResult(final DownloadResult result) {
                                Audio587337.this.showTrackInfo(item, result);
                            }

                            @Override
                            public void onError(final String url, final int code) {
                                Audio587337.this.lastBadStatsUrl = url;
                            }
                        };
                        final Downloader statsTask = new Downloader(statsCallback);
                        this.metadataTask = statsTask;
                        statsTask.execute(new String[] { item.uri });
                        return;
                    }
                    this.showTrackInfo(item, DownloadResult.empty());
                    return;
                }
                this.trackInfoItem = item;
                final TrackInfoListener callback = new TrackInfoListener() {
                    @Override
                    public void onTrackInfo(final TrackInfo info) {
                        // A null info leaves album, artist and year null, which onPrepareDialog
                        // treats as empty sections.
                        final String title = info != null ? info.title : null, album = info != null ? info.album : null,
                                artist = info != null ? info.artist : null, year = info != null ? info.year : null;
                        Audio587337.this.metadataTask = null;
                        Audio587337.this.trackInfoItem = null;
                        Audio587337.this.removeDialog(3);
                        // An empty or missing metadata title falls back to the playlist item's
                        // title.
                        Audio587337.this.trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
                        Audio587337.this.trackInfoAlbum = album;
                        Audio587337.this.trackInfoArtist = artist;
                        Audio587337.this.trackInfoYear = year;
                        Audio587337.this.trackInfoShoutcast = "";
                        Audio587337.this.trackInfoDescription = item.description;
                        Audio587337.this.trackInfoScrollY = 0;
                        Audio587337.this.showingTrackInfo = true;
                        Audio587337.this.showDialog(2);
                    }
                };
                if (item.isAsset()) {
                    final AssetMetadataTask assetTask = new AssetMetadataTask(callback);
                    this.metadataTask = assetTask;
                    try {
                        final String uri = item.uri;
                        final String folder = this.playlist != null ? this.playlist.folder : null;
                        // Asset path joins the playlist folder and the item URI: folder music and
                        // URI a.mp3 give music/a.mp3, while a null or empty folder uses the URI
                        // alone.
                        final String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        assetTask.execute(new AssetFileDescriptor[] { this.getAssets().openFd(path) });
                        return;
                    }
                    catch (IOException e) {
                        e.printStackTrace();
                        this.metadataTask = null;
                        this.trackInfoItem = null;
                        if (this.handler != null) {
                            this.handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    Audio587337.this.showTrackInfo(item, DownloadResult.empty());
                                }
                            });
                        }
                        return;
                    }
                }
                final RemoteMetadataTask urlTask = new RemoteMetadataTask(callback);
                this.metadataTask = urlTask;
                urlTask.execute(new String[] { item.uri });
                return;
            }
            // Without an item there is nothing to fetch, so the progress dialog is removed through
            // the handler.
            if (this.handler != null) {
                this.handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        Audio587337.this.removeDialog(3);
                    }
                });
            }
        }
    }

    /**
     * Checks the submenu entries that match the persisted modes; a repeat mode other than
     * ONE_TRACK or ALL_TRACKS checks the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        final MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            final SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                final MenuItem item2 = subMenu.findItem((this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item2 != null) {
                    item2.setChecked(true);
                }
            }
        }
        final MenuItem item3 = menu.findItem(R.id.repeat_mode);
        if (item3 != null) {
            final SubMenu subMenu2 = item3.getSubMenu();
            if (subMenu2 != null) {
                final Playlist.RepeatMode repeatMode = this.getRepeatMode();
                int checkedId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK: {
                        checkedId = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        checkedId = R.id.repeat_mode_all;
                        break;
                    }
                    default:
                        break;
                }
                final MenuItem item4 = subMenu2.findItem(checkedId);
                if (item4 != null) {
                    item4.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Codes 1 to 3 come from requestWriteAndApply and map to ringtone types 1, 2 and 4. The
     * ringtone is applied only for a non-empty result whose first entry is 0 (PERMISSION_GRANTED);
     * an empty result applies nothing. The pending request is cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.applyRingtone(this.permissionTrackIndex, 1);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.applyRingtone(this.permissionTrackIndex, 2);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.applyRingtone(this.permissionTrackIndex, 4);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        this.permissionRequestCode = -1;
        this.permissionTrackIndex = -1;
    }

    /**
     * When returning to an expandable playlist, the manager's stored status decides the work:
     * EXPANDED expands again and SAVED reloads with a one-day age; any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistIsExpandable) {
            AdManager.refresh();
            final PlaylistStatus status = Audio587337_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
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

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The dialog's scroll offset is read at save time so the restored dialog opens at the same
     * place; the remaining texts and flags are what onCreate reads back.
     */
    @Override
    public void onSaveInstanceState(final Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (this.trackInfoItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.trackInfoItem);
        }
        bundle.putString("LastBad7Html", this.lastBadStatsUrl);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            final View viewById = this.trackInfoView.findViewById(R.id.scrollview);
            if (viewById != null) {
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
        bundle.putBoolean("StartProgressWhenActionReady", this.startProgressWhenActionReady);
        bundle.putBoolean("NeedRefreshAction", this.needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistIsExpandable);
        bundle.putString("StatusText", this.statusText);
    }

    /**
     * Binds to the player with the START action unless a binding exists or is pending, and
     * registers the three local receivers; the null checks pair with onStop clearing them, so each
     * is registered once per start. The seek bar is refreshed immediately.
     */
    @Override
    protected void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        if (!this.serviceBound && !this.serviceBinding) {
            this.serviceBinding = true;
            final Intent intent = new Intent("com.elravia.new_music_marwa_loud.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.elravia.new_music_marwa_loud.extra.PLAYER_TYPE", 0);
            this.bindService(intent, this.serviceConnection, 1);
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
            final IntentFilter intentFilter3 = new IntentFilter("com.elravia.new_music_marwa_loud.Audio587337.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter3.addAction("com.elravia.new_music_marwa_loud.Audio587337.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter3.addAction("com.elravia.new_music_marwa_loud.Audio587337.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter3.addAction("com.elravia.new_music_marwa_loud.Audio587337.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter3.addAction("com.elravia.new_music_marwa_loud.Audio587337.PlaylistManager.broadcast.ERROR");
            intentFilter3.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistManagerReceiver, intentFilter3);
            }
        }
        this.updateSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The playlist is saved unless the manager is already saving or expanding.
        if (this.playlistIsExpandable && !Audio587337_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }
        if (this.cacheUpdateTask != null) {
            this.cacheUpdateTask.cancel(true);
            this.cacheUpdateTask = null;
        }
        if (this.serviceBound) {
            this.unbindService(this.serviceConnection);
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
        // Dropping the cached views makes the lazy lookups find them again after the next start.
        this.trackTitle = null;
        this.seekBar = null;
        this.hideRefreshProgress();
    }

    /**
     * A toolbar color of -1 leaves the controls background alone; the text color goes to
     * applyThemeColors, which treats -1 as no color and falls back to the theme.
     */
    @Override
    protected void onToolbarSwatchReady(final int toolbarColor, final int textColor) {
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            final LinearLayout linearLayout = (LinearLayout) this.findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        this.applyThemeColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!"com.elravia.new_music_marwa_loud.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.elravia.new_music_marwa_loud.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles playlist manager results. LOADED and EXPANDED adopt the manager's current playlist
     * with the persisted modes, sync it with the service, redraw the list and indicators; LOADED
     * also saves it and refreshes the seek bar and blinking, EXPANDED hides the refresh progress.
     * NOT_LOADED starts an expansion, and an ERROR with status ERROR_EXPANDING hides the progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.elravia.new_music_marwa_loud.Audio587337.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the playlist field is replaced, because it compares against the
                // old playlist: a service with no playlist, or one matching the old playlist,
                // receives the new one; no bound service or an unrelated playlist leaves it alone.
                boolean updateService = true;
                if (Audio587337.this.audioService == null
                        || Audio587337.this.audioService.getPlaylist() != null && !Audio587337.this.audioService.getPlaylist().isSameAs(Audio587337.this.playlist)) {
                    updateService = false;
                }
                final Playlist.RepeatMode repeatMode = Audio587337.this.getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = Audio587337.this.getShuffleMode();
                final Playlist loaded = Audio587337_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    // The persisted modes override whatever the loaded playlist carried.
                    Audio587337.this.playlist = loaded;
                    Audio587337.this.playlist.repeatMode = repeatMode;
                    Audio587337.this.playlist.shuffleMode = shuffleMode;
                    Audio587337.this.syncServicePlaylist(Audio587337.this.playlist);
                    Audio587337.this.refreshList();
                    Audio587337.this.updateModeIndicators();
                    Audio587337.this.savePlaylist();
                    if (updateService) {
                        Audio587337.this.audioService.setPlaylist(Audio587337.this.playlist);
                        Audio587337.this.audioService.startIndex = 0;
                    }
                    Audio587337.this.updateSeekBar();
                    if (Audio587337.this.audioService != null && Audio587337.this.isPlayingCurrentPlaylist()
                            && Audio587337.this.audioService.getPlayState() == AudioService.PlayState.Paused) {
                        Audio587337.this.startBlinking();
                    }
                }
                return;
            }
            if ("com.elravia.new_music_marwa_loud.Audio587337.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Audio587337.this.expandPlaylist();
                return;
            }
            if ("com.elravia.new_music_marwa_loud.Audio587337.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean updateService = true;
                if (Audio587337.this.audioService == null
                        || Audio587337.this.audioService.getPlaylist() != null && !Audio587337.this.audioService.getPlaylist().isSameAs(Audio587337.this.playlist)) {
                    updateService = false;
                }
                final Playlist.RepeatMode repeatMode = Audio587337.this.getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = Audio587337.this.getShuffleMode();
                final Playlist expanded = Audio587337_PlaylistManager.getCurrentPlaylist();
                if (expanded != null) {
                    Audio587337.this.playlist = expanded;
                    Audio587337.this.playlist.repeatMode = repeatMode;
                    Audio587337.this.playlist.shuffleMode = shuffleMode;
                    Audio587337.this.syncServicePlaylist(Audio587337.this.playlist);
                    Audio587337.this.refreshList();
                    Audio587337.this.updateModeIndicators();
                    if (updateService) {
                        Audio587337.this.audioService.setPlaylist(Audio587337.this.playlist);
                        Audio587337.this.audioService.startIndex = 0;
                    }
                }
                Audio587337.this.hideRefreshProgress();
                return;
            }
            if (!"com.elravia.new_music_marwa_loud.Audio587337.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.elravia.new_music_marwa_loud.Audio587337.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String stringExtra = intent.getStringExtra("com.elravia.new_music_marwa_loud.PlaylistManager.extra.STATUS");
                if (stringExtra != null) {
                    // A status name that is not a PlaylistStatus constant makes valueOf throw.
                    switch (PlaylistStatus.valueOf(stringExtra)) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            Audio587337.this.hideRefreshProgress();
                            return;
                        default:
                            return;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }

    /**
     * Applies player broadcasts to the controls, ignoring all of them unless the service is
     * playing this activity's playlist. A state change updates title, buttons, seek bar and
     * blinking, then redraws the list so row states follow; a position change moves the seek bar;
     * a text change sets the title; an error message replaces the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!Audio587337.this.isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.elravia.new_music_marwa_loud.broadcast.STATE_CHANGED".equals(action)) {
                final String stringExtra = intent.getStringExtra("com.elravia.new_music_marwa_loud.extra.STATE");
                intent.getIntExtra("com.elravia.new_music_marwa_loud.extra.PLAYER_TYPE", 0);
                // A missing or unknown STATE extra makes valueOf throw.
                switch (AudioService.PlayState.valueOf(stringExtra)) {
                    // Preparing already shows the pause button and resets the position, before the
                    // service reports Playing.
                    case Preparing: {
                        if (Audio587337.this.audioService != null) {
                            Audio587337.this.setTrackTitle(Audio587337.this.audioService.getNowPlayingText());
                        }
                        Audio587337.this.updatePlayPauseButtons(true);
                        Audio587337.this.stopBlinking();
                        if (Audio587337.this.seekBar != null) {
                            Audio587337.this.seekBar.setProgress(0);
                        }
                        Audio587337.this.setCurrentTime("0:00");
                        break;
                    }
                    case Stopped: {
                        Audio587337.this.resetProgress();
                        Audio587337.this.updatePlayPauseButtons(false);
                        Audio587337.this.stopBlinking();
                        // The title is blanked only when a real title is showing, so the no_track
                        // placeholder stays.
                        if (Audio587337.this.statusText != null && !Audio587337.this.statusText.equals(Audio587337.this.getString(R.string.no_track))) {
                            Audio587337.this.setTrackTitle("");
                        }
                        break;
                    }
                    case Playing: {
                        // updateSeekBar reads the new duration and starts the one-second poll.
                        Audio587337.this.updateSeekBar();
                        Audio587337.this.updatePlayPauseButtons(true);
                        Audio587337.this.stopBlinking();
                        break;
                    }
                    case Paused: {
                        Audio587337.this.updatePlayPauseButtons(false);
                        Audio587337.this.startBlinking();
                        break;
                    }
                    default:
                        break;
                }
                final RecyclerView.Adapter adapter = Audio587337.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.elravia.new_music_marwa_loud.broadcast.POSITION_CHANGED".equals(action)) {
                if (Audio587337.this.seekBar != null) {
                    final int intExtra = intent.getIntExtra("com.elravia.new_music_marwa_loud.extra.SEEK_POSITION", 0);
                    Audio587337.this.seekBar.setProgress(intExtra);
                    Audio587337.this.setCurrentTime(TimeFormatter.format(intExtra));
                }
                return;
            }
            if ("com.elravia.new_music_marwa_loud.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.elravia.new_music_marwa_loud.extra.NOW_PLAYING_TEXT");
                // Empty text shows the no_track placeholder; non-empty text while the player is
                // stopped and a real title is showing becomes blank.
                if (nowPlaying != null && nowPlaying.length() != 0) {
                    if (Audio587337.this.audioService != null && Audio587337.this.audioService.getPlayState() == AudioService.PlayState.Stopped
                            && Audio587337.this.statusText != null
                            && !Audio587337.this.statusText.equals(Audio587337.this.getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                }
                else {
                    nowPlaying = Audio587337.this.getString(R.string.no_track);
                }
                Audio587337.this.setTrackTitle(nowPlaying);
                return;
            }
            if (!"com.elravia.new_music_marwa_loud.broadcast.TRACK_CHANGED".equals(action)
                    && "com.elravia.new_music_marwa_loud.broadcast.ERROR".equals(action)) {
                final String errorMessage = intent.getStringExtra("com.elravia.new_music_marwa_loud.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    Audio587337.this.setTrackTitle(errorMessage);
                }
            }
        }
    }

    // Brings the cache states of the playlist items in line with the cached files and the player state.
    final class CacheUpdateTask extends AsyncTask {
        /**
         * Must be set before execute; the background pass reads the playlist and both services
         * through it.
         */
        Audio587337 activity;

        /**
         * Reconciles cache records with the files on storage: a downloaded flag is cleared when
         * storage or the file is gone, and a DOWNLOADED state without the flag gets the flag back
         * if the file exists or falls to NONE. With the player service, queued items restart
         * downloading when connected, stale PLAYING or STREAMING items become STOPPED, and the
         * current item is set to STREAMING, PLAYING or PAUSED from the player. The loop stops
         * early on cancellation; the result tells whether anything changed.
         */
        @Override
        protected final Object doInBackground(final Object[] params) {
            final Playlist currentPlaylist = this.activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && this.activity.cacheService != null) {
                final boolean storageAvailable = NetworkUtils.isStorageAvailable();
                final boolean connected = NetworkUtils.isConnected();
                if (this.activity.audioService != null) {
                    final boolean playingThisPlaylist = this.activity.playlist.isSameAs(this.activity.audioService.getPlaylist());
                    // AudioItem.empty() stands in when another playlist is playing, so isSameAs
                    // below has something to compare against.
                    final AudioItem currentItem = playingThisPlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    final int count = this.activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !this.isCancelled(); i++) {
                        final AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            final String uri = item.uri;
                            final boolean isCurrent = item.isSameAs(currentItem);
                            if (this.activity.cacheService.hasItem(uri)) {
                                final CacheItem cacheItem = this.activity.cacheService.getStatus(uri);
                                if (cacheItem.downloaded) {
                                    if (!(storageAvailable && this.activity.cachedFileExists(cacheItem.fileName))) {
                                        this.activity.cacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageAvailable && this.activity.cachedFileExists(cacheItem.fileName)) {
                                        this.activity.cacheService.setDownloaded(uri, true);
                                    }
                                    else {
                                        this.activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                final CacheItem.CacheState state = cacheItem.state;
                                if (connected && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        this.activity.cacheService.download(item.uri);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!playingThisPlaylist || !isCurrent)) {
                                    this.activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            if (playingThisPlaylist && isCurrent) {
                                final AudioCacheService service;
                                final CacheItem.CacheState newState;
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        service = this.activity.cacheService;
                                        newState = CacheItem.CacheState.STREAMING;
                                    }
                                    else {
                                        service = this.activity.cacheService;
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                }
                                else {
                                    // A current track that is neither playing nor paused keeps its
                                    // cache state.
                                    if (!this.activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    service = this.activity.cacheService;
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                service.setStatus(uri, newState);
                                changed = true;
                            }
                        }
                    }
                }
                else {
                    final int count = this.activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !this.isCancelled(); i++) {
                        final AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            final String uri = item.uri;
                            if (this.activity.cacheService.hasItem(uri)) {
                                final CacheItem cacheItem = this.activity.cacheService.getStatus(uri);
                                if (cacheItem.downloaded) {
                                    if (storageAvailable && this.activity.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    this.activity.cacheService.setDownloaded(uri, false);
                                }
                                else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && this.activity.cachedFileExists(cacheItem.fileName)) {
                                        this.activity.cacheService.setDownloaded(uri, true);
                                    }
                                    else {
                                        this.activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            else if (this.activity.playlist != null) {
                final AudioCacheService service = this.activity.cacheService;
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Redraws the list only when something changed and the task was not cancelled.
         */
        @Override
        protected final void onPostExecute(final Object result) {
            final Boolean changed = (Boolean) result;
            if (!this.isCancelled() && changed && this.activity.recyclerView != null) {
                final RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
