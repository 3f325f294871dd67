/*
 * Plays and manages one playlist of audio tracks, and shows it in a RecyclerView with player
 * controls, a seek bar and a track-info dialog. The activity binds to AudioService and mirrors its
 * state through local broadcasts. It loads, expands and saves the playlist through the
 * Audio587338_PlaylistManager service and hands that playlist to the player. It also sets a track
 * as a ringtone, notification or alarm sound, after walking the user through the write-settings
 * and storage permission steps. currentPlaylist, audioService and the pending-request fields are
 * shared by all of these paths. onStart binds and registers the receivers, and onStop undoes both.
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
 * Audio player screen listing the tracks of a playlist in a RecyclerView.
 */
public class Audio587338 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnTrackContextListener {
    private static boolean defaultEnabled = true;
    /**
     * Held in a static field, so every instance of this screen shares the one helper that
     * isParentReachable consults.
     */
    private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();

    /**
     * These three sound types go into pendingType. requestRingtoneSave also passes them as the
     * permission request code, so onRequestPermissionsResult can switch on the code to learn which
     * kind of sound was asked for.
     */
    private static final int RINGTONE_SOUND = 1;
    private static final int NOTIFICATION_SOUND = 2;
    private static final int ALARM_SOUND = 3;

    /**
     * Context-menu group ids. Each entry added for a track uses the track's playlist index as its
     * item id, so onContextItemSelected reads the group to choose the action and the item id to
     * choose the track.
     */
    private static final int RINGTONE_MENU_GROUP = 1;
    private static final int NOTIFICATION_MENU_GROUP = 2;
    private static final int ALARM_MENU_GROUP = 3;
    private static final int SHARE_MENU_GROUP = 4;
    private static final int TRACK_INFO_MENU_GROUP = 6;
    /**
     * onContextItemSelected compares these values with the menu group id too. They are distinct
     * from the group ids above, so each switch case maps to exactly one value.
     */
    private static final int CONTEXT_MENU_DOWNLOAD_AND_PLAY = 11;
    private static final int CONTEXT_MENU_DOWNLOAD = 12;
    private static final int CONTEXT_MENU_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXT_MENU_PLAY = 14;
    private static final int CONTEXT_MENU_RESUME = 15;
    private static final int CONTEXT_MENU_PAUSE = 16;
    private static final int CONTEXT_MENU_STOP = 17;
    private static final int CONTEXT_MENU_RESTART = 18;
    private static final int CONTEXT_MENU_DELETE_CACHED_FILE = 19;

    /**
     * Request code for the system write-settings screen. Only onActivityResult checks it, while
     * the sound-type codes arrive through the permission callback instead.
     */
    private static final int WRITE_SETTINGS_REQUEST_CODE = 50;

    /**
     * -1 means not resolved yet. onCreate fills it from AppTitles.getIndex, and both share paths
     * use it as the fallback text when a track yields no description.
     */
    int listeningTemplateId = -1;
    private int toolbarColor;

    /**
     * pendingType and pendingTrackIndex carry a ringtone request across the permission dialogs and
     * the settings screen. -1 in either means nothing is pending, and every exit of that flow
     * (grant, deny, cancel, back) resets both to -1.
     */
    private int pendingType = -1;
    private int pendingTrackIndex = -1;
    /**
     * Read from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private String statusText;               // last text shown as the track title
    private Toast toast = null;

    /**
     * Both colors start equal and are replaced by applyThemeColors once the toolbar theme or
     * swatch is known. normalColor tints the main controls and activeColor tints the shuffle and
     * repeat indicators.
     */
    private int normalColor = -536870913;
    private int activeColor = -536870913;

    /**
     * Set only in onServiceConnected and cleared in onDestroy. Almost every control path checks it
     * for null, because the bind is asynchronous.
     */
    private AudioService audioService;
    private boolean serviceBound = false;
    /**
     * Set before bindService is called and cleared only when onStop unbinds. Together with
     * serviceBound it stops onStart and playTrackAt from binding a second time while a connection
     * is still pending.
     */
    private boolean serviceBindRequested = false;
    private AudioCacheService audioCacheService;
    private boolean cacheBound;

    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareOptionEnabled = true;

    /**
     * Receives the player's local broadcasts after onStart registers it. Each broadcast is ignored
     * unless the service is playing the same playlist this screen shows, so another screen's
     * playback never changes these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isServiceOnCurrentPlaylist()) { return; }
            if ("com.elravia.new_music_marwa_loud.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.elravia.new_music_marwa_loud.extra.STATE");
                intent.getIntExtra("com.elravia.new_music_marwa_loud.extra.PLAYER_TYPE", 0);                      // player type is not used
                // Enum.valueOf throws if the STATE extra is missing or names no PlayState
                // constant, so the service must always send a valid state name.
                AudioService.PlayState state = AudioService.PlayState.valueOf(stateName);
                switch (state) {
                    // A new track is loading: the title is taken from the service, the pause
                    // button is shown, and the progress is reset to zero until POSITION_CHANGED
                    // updates arrive.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);
                        stopTitleBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    // On stop the title is blanked, except when it already shows the no_track
                    // placeholder. That way the placeholder set by refreshControls is not wiped
                    // out.
                    case Stopped:
                        resetProgress();
                        updatePlayButtons(false);
                        stopTitleBlink();
                        if (statusText != null && ! statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // refreshControls re-reads duration and position from the service and starts
                    // the one-second progressUpdater loop because the service now reports playing.
                    case Playing:
                        refreshControls();
                        updatePlayButtons(true);
                        stopTitleBlink();
                        break;
                    // Paused shows the play button and makes the current-time view blink, until
                    // Preparing, Stopped or Playing calls stopTitleBlink.
                    case Paused:
                        updatePlayButtons(false);
                        startTitleBlink();
                        break;
                    default: break;
                }
                // Rows are redrawn on every state change so that the adapter can show the new
                // state on the current track's row.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.elravia.new_music_marwa_loud.broadcast.POSITION_CHANGED".equals(action)) {
                // The seek position is in the same units as the seek bar's max, which
                // refreshControls sets from getDuration, and TimeFormatter turns it into the
                // current-time label.
                if (seekBar != null) {
                    int x = intent.getIntExtra("com.elravia.new_music_marwa_loud.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(x);
                    String pos = TimeFormatter.format(x);
                    setCurrentTime(pos);
                }
            } else if ("com.elravia.new_music_marwa_loud.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.elravia.new_music_marwa_loud.extra.NOW_PLAYING_TEXT");
                // An empty or missing text falls back to the no_track placeholder. A real text
                // that arrives while the service is stopped becomes "" unless the title already
                // shows the placeholder, so a stopped player does not show a stale track name.
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                } else if (audioService != null && audioService.getPlayState() == AudioService.PlayState.Stopped) {
                    if (statusText != null && ! statusText.equals(getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                }
                setTrackTitle(nowPlaying);
            } else if ("com.elravia.new_music_marwa_loud.broadcast.TRACK_CHANGED".equals(action)) {
                // nothing to do
            } else if ("com.elravia.new_music_marwa_loud.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.elravia.new_music_marwa_loud.extra.ERROR_MESSAGE");
                // A message is only shown when the service supplies one; an error broadcast
                // without the extra leaves the title unchanged.
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }
    private AudioServiceReceiver audioReceiver;


    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override public void onReceive(Context context, Intent intent) {
            // nothing to do
        }
    }

    private LocalBroadcastManager localBroadcastManager;
    /**
     * Runs once the bind completes. It stores the service, syncs the controls, and reconciles the
     * playlists: an empty service gets this screen's playlist, while a service already holding the
     * same playlist is adopted, so both sides work on one object. After that a pending autoplay
     * request is honoured.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override public void onServiceConnected(ComponentName name, IBinder service) {
            // The service's binder must be a ServiceBinder, or the cast fails. The steps after it
            // check audioService for null before using it.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            refreshControls();
            if (audioService != null && isServiceOnCurrentPlaylist()) {
                if (audioService.getPlayState() == AudioService.PlayState.Paused) {
                    startTitleBlink();
                }
            }
            if (currentPlaylist != null && audioService != null) {
                Playlist p = audioService.getPlaylist();
                // A service with no tracks takes this playlist without autoplay, so binding alone
                // never starts playback.
                if (p == null || p.size() == 0) {
                    audioService.setPlaylist(currentPlaylist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else if (currentPlaylist.isSameAs(p)) {
                    currentPlaylist = p;
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        ((PlaylistAdapter) adapter).setPlaylist(p);
                    }
                }
                // A track index from the launching intent wins over a pending reload. Either
                // request is consumed here so it cannot fire again on a later reconnect.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingPlaylistReload = false;
                } else if (pendingPlaylistReload) {
                    playTrackAt(0);
                    pendingPlaylistReload = false;
                }
            }
            // Runs on every connect, whether or not a playlist exists, so the shuffle and repeat
            // icons always match the stored preferences.
            updateIndicators();
        }
        @Override public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        // Once connected, the cache service is told which cache data file to check and which one
        // belongs to this screen, before any download request arrives.
        @Override public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            audioCacheService.checkSubscribedAudioFile("audio_cache.dat");
            audioCacheService.setCurrentAudioFile("Audio587338_cache.dat");
        }
        @Override public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // Dropped on disconnect so that no callback outlives the cache service connection.
            pendingCallback = null;
        }
    };

    private AudioCacheApi pendingCallback;

    // brings the cache states of the playlist's tracks in line with the files and the player
    private CacheSyncTask cacheTask;
    /**
     * Background pass that reconciles each track's cache record with the files on storage and with
     * the player. doInBackground returns whether any record changed, and onPostExecute redraws the
     * list only then. It reads owner's fields from the worker thread and stops early between
     * tracks once cancelled; onStop cancels it.
     */
    final class CacheSyncTask extends AsyncTask {

        Audio587338 owner;

        @Override protected final Object doInBackground(Object[] args) {
            Playlist playlist = owner.currentPlaylist;
            boolean changed = false;
            // Nothing is checked without a playlist and a bound cache service, and changed stays
            // false.
            if (playlist != null && owner.audioCacheService != null) {
                // Both values are read once per pass, so a storage or network change during the
                // loop only takes effect on the next pass.
                boolean storageAvailable = NetworkUtils.isStorageAvailable();
                boolean isOnline = NetworkUtils.isConnected();
                // With a bound player, cache records are also corrected for the play state.
                // Without one, only the file-existence checks in the else branch run.
                if (owner.audioService != null) {
                    boolean isServicePlaylist = owner.currentPlaylist.isSameAs(owner.audioService.getPlaylist());
                    // When the service plays some other playlist, AudioItem.empty() is compared
                    // instead, so the PLAYING and STREAMING states on this playlist's rows are
                    // turned into STOPPED.
                    AudioItem currentItem = (isServicePlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty());
                    int n = owner.currentPlaylist.size();
                    changed = false;
                    for (int i = 0; i < n && !isCancelled(); i++) {
                        AudioItem item = owner.currentPlaylist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentItem = item.isSameAs(currentItem);
                            // Tracks the cache service has no record of are skipped entirely,
                            // apart from the current-item update below.
                            if (owner.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = owner.audioCacheService.getStatus(uri);
                                // A record marked downloaded whose file is gone is cleared. For
                                // example, when storage is unavailable fileExists is false even
                                // though the file may still be there, so the flag is cleared and
                                // the next pass with storage sets it again.
                                if (cacheItem.downloaded) {
                                    boolean fileExists = (storageAvailable && owner.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(owner.audioCacheService.getCacheFilePath(cacheItem.fileName)).exists());
                                    if (!fileExists) {
                                        owner.audioCacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists = (storageAvailable && owner.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(owner.audioCacheService.getCacheFilePath(cacheItem.fileName)).exists());
                                    // keep the downloaded file if it is still there, else reset the cache state to none
                                    if (fileExists) {
                                        owner.audioCacheService.setDownloaded(uri, true);
                                    } else {
                                        owner.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                // The state is read from the record fetched at the top of this
                                // iteration, before the setDownloaded or setStatus calls above.
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued downloads are started only while online, and only for
                                // remote tracks that are not live streams, since a live stream has
                                // no finite file to cache.
                                if (isOnline && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isRemote() && ! item.type.isLiveStream()) {
                                        owner.audioCacheService.download(item.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && ! (isServicePlaylist && isCurrentItem)) {
                                    owner.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The player's current track gets STREAMING, PLAYING or PAUSED from
                            // the live service state. A stopped current track keeps whatever state
                            // the checks above left.
                            if (isServicePlaylist && isCurrentItem) {
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        owner.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        owner.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (owner.audioService.isPaused()) {
                                    owner.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    int n = owner.currentPlaylist.size();
                    changed = false;
                    for (int i = 0; i < n && !isCancelled(); i++) {
                        AudioItem item = owner.currentPlaylist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (owner.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = owner.audioCacheService.getStatus(uri);
                                if (cacheItem.downloaded) {
                                    boolean fileExists = (storageAvailable && owner.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(owner.audioCacheService.getCacheFilePath(cacheItem.fileName)).exists());
                                    if (fileExists) {
                                        continue;
                                    }
                                    owner.audioCacheService.setDownloaded(uri, false);
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists = (storageAvailable && owner.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(owner.audioCacheService.getCacheFilePath(cacheItem.fileName)).exists());
                                    if (fileExists) {
                                        // keep the downloaded file if it is still there, else reset the cache state to none
                                        owner.audioCacheService.setDownloaded(uri, true);
                                    } else {
                                        owner.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                } else {
                                    continue;
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (owner.currentPlaylist != null) {
                AudioCacheService service = owner.audioCacheService;
            }
            // Boxed because AsyncTask is used here without type parameters, so the result travels
            // to onPostExecute as an Object.
            return new Boolean(changed);
        }

        @Override protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // No redraw when the task was cancelled, when nothing changed, or when the list view
            // is gone.
            if (!isCancelled() && changed && owner.recyclerView != null) {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override protected final void onCancelled() {}

    }

    /**
     * The visibility the next blink tick applies; it flips after each tick.
     */
    private boolean blinkVisible = false;
    /**
     * Each tick toggles the current-time view between visible and invisible. The paused state is
     * shown by the blinking time, not by the title view.
     */
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
        @Override public void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    private TextView trackTitleView;
    private TextView timeCurrentView;
    private TextView timeTotalView;
    private SeekBar seekBar;
    /**
     * Created on the thread that constructs the activity, the main thread, so its posts run on the
     * UI thread even when they come from task callbacks.
     */
    private final Handler uiHandler = new Handler();
    private int displayRotation = -1;

    /**
     * After stopping the timer the view is forced visible, because the last tick may have left it
     * invisible.
     */
    private void stopTitleBlink() {
        if (titleBlinker != null && timeCurrentView != null) {
            titleBlinker.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    private void startTitleBlink() {
        if (titleBlinker != null) {
            titleBlinker.start();
        }
    }

    /**
     * Polls the service once a second while it plays. Each run reposts itself only while
     * isPlaying() is true, so the loop ends on its own after pause or stop, and refreshControls
     * starts it again. A position of -1 is shown as 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override public void run() {
            if (audioService == null) {
                return;
            }
            if (seekBar != null) {
                int x = audioService.getCurrentPosition();
                if (x != -1) {
                    seekBar.setProgress(x);
                    String pos = TimeFormatter.format(x);
                    setCurrentTime(pos);
                } else {
                    seekBar.setProgress(x);
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying()) {
                    // schedule the next update
                    seekBar.postDelayed(this, 1000L);
                }
            }
        }
    };

    private ImageButton playButton;
    private ImageButton pauseButton;
    private MenuItem refreshItem;
    private boolean progressPending;
    private boolean needRefreshAction;

    private boolean retainingInstance;

    /**
     * Settings.System.canWrite exists from API 23. Older versions grant write-settings at install
     * time, so true is returned there.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * Saves the pending request, then asks the user to open the system write-settings screen for
     * this package. The answer comes back through onActivityResult, which resumes the request.
     * Declining or cancelling drops it.
     */
    private void requestWriteSettingsPermission(int typeOfSound, int trackIndex) {
        pendingType = typeOfSound;
        pendingTrackIndex = trackIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.elravia.new_music_marwa_loud"));
                                startActivityForResult(intent, WRITE_SETTINGS_REQUEST_CODE);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override public void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * A missing TelephonyManager counts as voice capable; only a device reporting PHONE_TYPE_NONE
     * is treated as unable to ring.
     */
    private boolean isVoiceCapable() {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Second step of the ringtone flow, entered once write-settings is available. Without the
     * storage permission it asks for it (with an explanation first if the platform advises one)
     * and finishes in onRequestPermissionsResult. With the permission it sets the sound at once.
     */
    private void requestRingtoneSave(int typeOfSound, int trackIndex) {
        pendingType = typeOfSound;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Explain to the user why storage access is needed
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // pendingType, one of the three sound constants, is the
                                        // request code, which tells onRequestPermissionsResult
                                        // which sound type to apply.
                                        ActivityCompat.requestPermissions(Audio587338.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override public void onCancel(DialogInterface dialog) {
                                pendingType = -1;
                                pendingTrackIndex = -1;
                            }
                        });

            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, typeOfSound);

            }

        } else {
            // we already have permission, so just set the sound
            switch (typeOfSound) {
                // Maps the internal sound constant to the RingtoneManager type that
                // SetRingtoneService receives. Any other value sets nothing but still clears the
                // pending request below.
                case RINGTONE_SOUND:
                    setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case NOTIFICATION_SOUND:
                    setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case ALARM_SOUND:
                    setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Permission result for the storage request. The request code is the sound type, and the track
     * comes from pendingTrackIndex because the callback carries no track. The pending fields are
     * reset after every code, including those passed to super.
     */
    @Override public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case RINGTONE_SOUND: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission was granted
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case NOTIFICATION_SOUND: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission was granted
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case ALARM_SOUND: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission was granted
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }

        }
        pendingType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Back from the system write-settings screen. If writing is now allowed, requestRingtoneSave
     * runs again with the saved request, since storage permission may still be missing. Otherwise
     * the request is dropped. super is called in every case.
     */
    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == WRITE_SETTINGS_REQUEST_CODE) {
            if (canWriteSettings()) {
                if (pendingType != -1) {
                    if (pendingTrackIndex != -1) {
                        // try again with WRITE_EXTERNAL_STORAGE permission
                        requestRingtoneSave(pendingType, pendingTrackIndex);
                    }
                }
            } else {
                pendingType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The same click listener serves both buttons and tells them apart by the which argument. The
     * cancel listener covers back-press and outside taps, which fire no button.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * One Toast is reused, so quick repeated taps on shuffle or repeat replace the text shown
     * instead of queueing a toast per tap. Empty or null text shows nothing.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    @Override protected boolean isDetailActivity() {
        return false;
    }

    @Override protected boolean isToolbarEnabled() {
        return true;
    }

    @Override protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio587338_activity_title);
    }

    @Override protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * A swatch of -1 keeps the control bar's existing background, but the theme colors are applied
     * in either case.
     */
    @Override protected void onToolbarSwatchReady(int swatchColor, int themeColor) {
        // color the player controls to match the toolbar
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(themeColor);
    }

    /**
     * A themeColor of -1 takes the primary text color of the toolbar theme. A resolved id of 0
     * means the attribute is absent and leaves normalColor as it was. activeColor is then derived
     * from normalColor through the theme's secondary text color, falling back to normalColor
     * itself.
     */
    private void applyThemeColors(int themeColor) {
        int theme;
        if (themeColor == -1) {
            theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                normalColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, theme));
            }
        } else {
            normalColor = themeColor;
        }

        activeColor = normalColor;
        theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            activeColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, theme), normalColor);
        }

        ImageView v;

        v = (ImageView) findViewById(R.id.play);
        if (v != null) {
            v.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }

        v = (ImageView) findViewById(R.id.pause);
        if (v != null) {
            v.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }

        TextView tv;

        tv = (TextView) findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(normalColor);
        }

        tv = (TextView) findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(normalColor);
        }

        v = (ImageView) findViewById(R.id.prev);
        if (v != null) {
            v.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }

        v = (ImageView) findViewById(R.id.next);
        if (v != null) {
            v.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }

        v = (ImageView) findViewById(R.id.indicator_shuffle);
        if (v != null) {
            v.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        v = (ImageView) findViewById(R.id.indicator_repeat);
        if (v != null) {
            v.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        tv = (TextView) findViewById(R.id.time_total);
        if (tv != null) {
            tv.setTextColor(normalColor);
        }
    }

    @Override protected boolean isParentReachable() {
        // Delegates the up-navigation check to the shared helper, passing the "material" key.
        return activityHelper.isParentReachable(this, "material");
    }

    /**
     * Shows the info dialog for a live stream from a download result. The task fields are cleared
     * at once so a late cancel cannot act on a finished request. The dialog work is posted to the
     * UI thread because the result listener may run elsewhere. Example: item "Radio" with song
     * "News" gives "Radio", two line separators, then "News".
     */
    private void showTrackInfo(final AudioItem item, final DownloadResult info) {
        currentTask = null;
        pendingItem = null;
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override public void run() {
                    removeDialog(DIALOG_PROGRESS_BAR);
                    // DownloadResult.empty() is compared by reference, so only that exact empty
                    // instance, or null, takes the title-only path.
                    if (info == null || info == DownloadResult.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        String newline = System.getProperty("line.separator");
                        trackInfoTitle = item.title;
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle += newline;
                            trackInfoTitle += newline;
                            trackInfoTitle += info.getSongTitle();
                        }
                        StringBuilder sb = new StringBuilder();
                        // A non-zero status selects the online text. The listener counts, the
                        // peak, the maximum and the bitrate each go on their own line, in that
                        // order.
                        sb.append(getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(newline)
                                .append(getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)).append(newline)
                                .append(getString(R.string.metadata_peak_listeners, info.peakListeners)).append(newline)
                                .append(getString(R.string.metadata_max_listeners, info.maxListeners)).append(newline)
                                .append(getString(R.string.metadata_bitrate, info.bitrate));
                        trackInfoShoutcast = sb.toString();
                    }
                    // Stream results have no album, artist or year, so those sections are blanked
                    // and onPrepareDialog hides them.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isLastHtmlChanged(item.uri);
                }
            });
        }
    }

    /**
     * Checks, in order, that external storage is mounted, that a playlist exists, that the index
     * is valid, that the track is not a live stream, and for ringtones that the device can take
     * calls. Only then is SetRingtoneService started with the item, the playlist folder and the
     * RingtoneManager type. Each failed check shows its own long toast.
     */
    private void setAsSound(int index, int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (currentPlaylist != null) {
                AudioItem item;
                if (currentPlaylist.isValidIndex(index)) {
                    item = currentPlaylist.getItem(index);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // ringtoneTypeName throws for types other than the three RingtoneManager
                        // types, which are the only values callers pass here.
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    } else {
                        boolean canSet = true;
                        if (!isVoiceCapable() && type == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                            canSet = false;
                        }
                        if (canSet) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.elravia.new_music_marwa_loud.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.elravia.new_music_marwa_loud.SetRingtoneService.AUDIO_FOLDER", currentPlaylist.folder);
                            intent.putExtra("com.elravia.new_music_marwa_loud.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Dialog model for the track-info dialog: written before showDialog(DIALOG_TRACK_INFO), read
     * in onPrepareDialog, and saved in onSaveInstanceState so the dialog survives a rotation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;

    /**
     * Looks the view up only once; onStop does not reset this field, unlike trackTitleView and
     * seekBar.
     */
    private void setTotalTime(String s) {
        if (timeTotalView == null) {
            timeTotalView = (TextView) findViewById(R.id.time_total);
        }
        if (timeTotalView != null) {
            timeTotalView.setText(s);
        }
    }

    private void setCurrentTime(String s) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(s);
        }
    }

    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * statusText is recorded even when the view cannot be found, because the broadcast handlers
     * compare it with the no_track placeholder to decide whether to blank the title.
     */
    private void setTrackTitle(String s) {
        statusText = s;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(s);
        }
    }

    /**
     * Applies the mode to this screen's playlist and to the service's playlist, then updates the
     * icon, stores the mode under PLAYLIST_MODE and shows the toast. The service playlist is only
     * shuffled when its order differs from currentPlaylist. When both are one object after
     * onServiceConnected adopted it, the first shuffle already shows through and a second one is
     * skipped.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastText) {
        if (currentPlaylist != null) {
            currentPlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                currentPlaylist.shuffle();
            }
        }
        Playlist p = null;
        if (audioService != null) {
            p = audioService.getPlaylist();
        }
        if (p != null) {
            p.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if (currentPlaylist == null || ! p.hasSameOrder(currentPlaylist)) {
                    p.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit() writes synchronously, so a getShuffleMode call right after this one
                // reads the new value.
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * SEQUENTIAL uses activeColor, and SHUFFLE keeps the current drawable with normalColor. Any
     * other mode sets the icon and tint itself and returns before the shared tint call.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton b = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (b != null) {
            int color = normalColor;
            switch (mode) {
                case SEQUENTIAL:
                    b.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = activeColor;
                    break;
                case SHUFFLE:
                    break;
                default:
                    b.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    b.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            b.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * OFF uses activeColor. ONE_TRACK and ALL_TRACKS reach the call after the switch, which tints
     * them with normalColor. Only ONE_TRACK switches to the repeat-one icon.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView v = (ImageView) findViewById(R.id.indicator_repeat);
        if (v != null) {
            int color = normalColor;
            switch (mode) {
                case OFF:
                    v.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = activeColor;
                    break;
                case ONE_TRACK:
                    v.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    break;
                case ALL_TRACKS:
                    v.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    v.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    break;
                default:
                    v.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    v.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            v.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void updateIndicators() {
        // Both modes come from the preferences file, not from the playlist or service objects.
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Pushes the mode to the service and to this playlist, updates the icon, and stores it under
     * REPEAT_MODE so getRepeatMode returns it later.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (currentPlaylist != null) {
            currentPlaylist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * The pause button shows only when playing is true and the service holds this screen's
     * playlist. For example, when the service plays another screen's playlist, isActive is false
     * and the play button stays visible.
     */
    private void updatePlayButtons(boolean playing) {
        boolean isActive = (playing && isServiceOnCurrentPlaylist());
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isActive) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isActive) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Track index to start once the service and playlist are ready; -1 means none. onCreate sets
     * it from the intent only on a fresh start, and whichever of the connection callback or
     * refreshPlaylistAdapter sees it first consumes it.
     */
    private int autoPlayTrack = -1;

    /**
     * Registered in onStart for the results of SetRingtoneService; both actions are received
     * without any reaction.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.elravia.new_music_marwa_loud.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // nothing to do
            } else if ("com.elravia.new_music_marwa_loud.SetRingtoneService.ERROR".equals(action)) {
                // nothing to do
            }
        }
    }
    private SetRingtoneReceiver ringtoneReceiver;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The playlist this screen shows and edits. It is replaced on every PLAYLIST_LOADED and
     * PLAYLIST_EXPANDED broadcast, and may be the same object the service holds.
     */
    private Playlist currentPlaylist;
    /**
     * Whether the track resources describe a playlist that must be expanded by the playlist
     * manager. It decides whether onRestart reloads and onStop saves, and it is kept across
     * recreation.
     */
    private boolean playlistExpandable;
    private boolean pendingPlaylistReload;

    /**
     * The one file name used for loading, saving and expanding, and in the load intent attached to
     * download-and-play, so all of them address the same stored playlist.
     */
    private static final String PLAYLIST_FILENAME = "Audio587338_playlist.json";

    /**
     * Creates the adapter on the first call, passing this activity as both the track-click and the
     * context-menu listener. Later calls just swap in the new playlist. The scroll position comes
     * from this activity's own preferences file, where savePlaylistState stores it under
     * listIndex.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView == null) { return; }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, currentPlaylist, R.layout.audio_list_row_audio587338));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(currentPlaylist);
            }
        }

        // restore playlist scroll position
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // Playback is started here only while the service is stopped, or while it is paused on a
        // different playlist. In every other state the request is dropped. Both the autoplay index
        // and the reload flag are cleared in either case.
        if (currentPlaylist != null && audioService != null) {
            // a track requested through the intent takes precedence over a pending reload
            if (autoPlayTrack >= 0) {
                // Example: the service is paused on another playlist, so isTheSamePlaylist is
                // false, stateWantsPlaying is true and the requested track starts. Paused on this
                // same playlist gives false, and the paused track is left as it was.
                boolean isTheSamePlaylist = currentPlaylist.isSameAs(audioService.getPlaylist());
                boolean stateWantsPlaying = audioService.isStopped() || (audioService.isPaused() &&  ! isTheSamePlaylist);
                if (stateWantsPlaying) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                if (!pendingPlaylistReload) {
                    // Returning here skips the reset below, but the reload flag is already false
                    // on this path.
                    return;
                }
                boolean isTheSamePlaylist = currentPlaylist.isSameAs(audioService.getPlaylist());
                boolean stateWantsPlaying = audioService.isStopped() || (audioService.isPaused() &&  ! isTheSamePlaylist);
                if (stateWantsPlaying) {
                    playTrackAt(0);
                }
            }
            pendingPlaylistReload = false;
        }
    }

    /**
     * Ids for the activity's managed dialogs, handled by onCreateDialog and onPrepareDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_PROGRESS_BAR = 3;

    View trackInfoView;
    boolean showingTrackInfo;

    /**
     * Managed-dialog factory. The info dialog is built once and refilled in onPrepareDialog on
     * each showDialog. The progress dialog is dropped with removeDialog after each request, so it
     * is created anew each time and its onPrepareDialog starts a new metadata fetch.
     */
    @Override protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case DIALOG_TRACK_INFO:
                // Inflated into a field so that onPrepareDialog and onSaveInstanceState can reach
                // its child views.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            case DIALOG_PROGRESS_BAR: {
                ProgressDialog loadingDialog = new ProgressDialog(this);
                loadingDialog.setMessage(getString(R.string.getting_track_info));
                loadingDialog.setIndeterminate(true);
                // cancel the current AsyncTask if the user cancels the dialog
                loadingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override public void onCancel(DialogInterface dialog) {
                        if (currentTask != null) {
                            currentTask.cancel(true);
                            currentTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_PROGRESS_BAR);
                        }
                    }
                });
                dialog = loadingDialog;
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Holds the URL of the last stream query that failed, written from the Downloader error
     * callback and read on the UI thread, hence volatile. It is saved under LastBad7Html. Example:
     * if the query for stream X failed, a second info request for X gives isLastHtmlChanged false
     * and shows title-only info without downloading again.
     */
    volatile String lastHtml;
    /**
     * The item whose info is being fetched. It is saved with the instance state, and onCreate
     * treats a restored value as a request to show the info again, which is why the loader code
     * keeps it set until the result arrives.
     */
    AudioItem pendingItem;

    /**
     * True only for a non-null string that differs from the last failed URL; two nulls or an equal
     * string give false.
     */
    private boolean isLastHtmlChanged(String html) {
        return html != null && ! html.equals(lastHtml);
    }

    /**
     * Runs before each display of a managed dialog. For the info dialog it copies the trackInfo
     * fields into the views and hides the heading, rule and text of every empty section. For the
     * progress dialog it starts fetching the metadata of pendingItem.
     */
    @Override protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO:
                if (showingTrackInfo && trackInfoView != null) {

                    //=== track title ===

                    TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleTextView != null) {
                        // A null or empty title shows the track_has_no_title string instead of a
                        // blank line.
                        titleTextView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    //=== artists ===

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);

                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistTextView != null) {
                            artistTextView.setText(trackInfoArtist);
                            artistTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistTextView != null) {
                            artistTextView.setVisibility(View.GONE);
                        }
                    }

                    //=== album ===

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumTextView != null) {
                            albumTextView.setText(trackInfoAlbum);
                            albumTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumTextView != null) {
                            albumTextView.setVisibility(View.GONE);
                        }
                    }

                    //=== year ===

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearTextView != null) {
                            yearTextView.setText(trackInfoYear);
                            yearTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearTextView != null) {
                            yearTextView.setVisibility(View.GONE);
                        }
                    }

                    //=== shoutcast/connection info ===

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setText(trackInfoShoutcast);
                            shoutcastTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setVisibility(View.GONE);
                        }
                    }

                    //=== description ===

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionTextView != null) {
                            descriptionTextView.setText(trackInfoDescription);
                            descriptionTextView.setVisibility(View.VISIBLE);

                            // The scroll offset is applied in a posted runnable so that it runs
                            // after the new text has been laid out; scrolling before layout has no
                            // content height to move within.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override public void run() {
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
                        if (descriptionTextView != null) {
                            descriptionTextView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case DIALOG_PROGRESS_BAR: {
               // Copied into a final local so that the listeners below keep referring to this
               // request even if pendingItem is cleared or replaced meanwhile.
               final AudioItem askingForItem = pendingItem;
               if (askingForItem != null) {

                   // Live streams are queried over the network for station data, assets are read
                   // from an asset file descriptor, and other tracks go through
                   // RemoteMetadataTask. Each path stores its task in currentTask so that
                   // cancelling the spinner or onDestroy can stop it.
                   if (askingForItem.type.isLiveStream()) {

                       if (isLastHtmlChanged(askingForItem.uri)) {

                           // live streams are queried for their station info
                           String url = askingForItem.uri;

                           // Kept set during the download so that a restart mid-fetch restores it
                           // and asks again.
                           pendingItem = askingForItem;
                           Downloader.ResultListener l = new Downloader.ResultListener() {
                               @Override public void onResult(DownloadResult info) {
                                   showTrackInfo(askingForItem, info);
                               }
                               @Override public void onError(String url, int code) {
                                   // Only the failing URL is recorded, which makes the next
                                   // request for the same stream show its info without another
                                   // download.
                                   lastHtml = url;
                               }
                           };
                           Downloader downloader = new Downloader(l);
                           currentTask = downloader;
                           downloader.execute(new String[]{url});
                       } else {
                           showTrackInfo(askingForItem, DownloadResult.empty());
                       }

                   } else {

                       pendingItem = askingForItem;
                       // Fills the dialog model from the fetched metadata, treating a null
                       // TrackInfo or an empty field as absent. Then it closes the spinner and
                       // opens the info dialog, all inside this callback.
                       TrackInfoListener mdListener = new TrackInfoListener() {
                           @Override public void onTrackInfo(TrackInfo trackInfo) {
                               String value;

                               //set album
                               trackInfoAlbum = "";
                               value = trackInfo != null ? trackInfo.album : null;
                               if (value != null && value.length() > 0) {
                                   trackInfoAlbum = value;
                               }

                               //set artist
                               trackInfoArtist = "";
                               value = trackInfo != null ? trackInfo.artist : null;
                               if (value != null && value.length() > 0) {
                                   trackInfoArtist = value;
                               }

                               //set date
                               trackInfoYear = "";
                               // The year is only filled from API 16 (Jelly Bean) on; older
                               // versions leave it blank, so the year section is hidden.
                               if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                                   value = trackInfo != null ? trackInfo.year : null;
                                   if (value != null && value.length() > 0) {
                                       trackInfoYear = value;
                                   }
                               }

                               //set shoutcast (none)
                               trackInfoShoutcast = "";

                               //set description
                               trackInfoDescription = askingForItem.description;

                               currentTask = null;
                               pendingItem = null;
                               removeDialog(DIALOG_PROGRESS_BAR);
                               trackInfoTitle = askingForItem.title;
                               trackInfoScrollY = 0;
                               showingTrackInfo = true;
                               showDialog(DIALOG_TRACK_INFO);
                           }
                       };
                       if (askingForItem.isAsset()) {
                           AssetMetadataTask task = new AssetMetadataTask(mdListener);
                           currentTask = task;
                           try {
                               String uri = askingForItem.uri;
                               // Asset paths are relative to the playlist folder when it is not
                               // empty. For example, folder "music" and uri "a.mp3" open
                               // "music/a.mp3"; a null or empty folder opens "a.mp3".
                               String folder = currentPlaylist != null ? currentPlaylist.folder : null;
                               boolean hasSubfolder = folder != null && ! "".equals(folder);
                               String inputPath;
                               if (hasSubfolder) {
                                   inputPath = folder + "/" + uri;
                               } else {
                                   inputPath = uri;
                               }
                               AssetFileDescriptor afd = this.getAssets().openFd(inputPath);
                               task.execute(new AssetFileDescriptor[]{afd});
                           } catch (IOException e) {
                               e.printStackTrace();
                               currentTask = null;
                               pendingItem = null;
                               if (uiHandler != null) {
                                   uiHandler.post(new Runnable() {
                                       @Override public void run() {
                                           removeDialog(DIALOG_PROGRESS_BAR);
                                       }
                                   });
                               }
                           }
                       } else {
                           RemoteMetadataTask task = new RemoteMetadataTask(mdListener);
                           currentTask = task;
                           task.execute(new String[]{askingForItem.uri});
                       }
                   }
               } else {
                   // With no item to look up, the spinner is removed at once through a post, so a
                   // progress dialog restored without a request closes.
                   if (uiHandler != null) {
                       uiHandler.post(new Runnable() {
                           @Override public void run() {
                               removeDialog(DIALOG_PROGRESS_BAR);
                           }
                       });
                   }
               }
            }
            break;
        }
    }

    /**
     * For example, title "Song" with album "A", no year and artist "B" gives "Song (A, B)",
     * followed by " " and the path when the item has a URL. Without a title the path alone is
     * used, or "" if there is none. The result is always wrapped in the listening_to template.
     */
    private String describeTrack(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                // The local named genre holds item.year; it fills the second slot between album
                // and artist.
                String genre = item.year;
                String artist = item.artist;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasGenre = genre != null && genre.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                if (hasAlbum || hasGenre || hasArtist) {
                    StringBuilder buf = new StringBuilder();
                    buf.append(title);
                    buf.append(" (");
                    if (hasAlbum) {
                        buf.append(album);
                        if (hasGenre) {
                            buf.append(", ");
                            buf.append(genre);
                        }
                        if (hasArtist) {
                            buf.append(", ");
                            buf.append(artist);
                        }
                    } else if (hasGenre) {
                        buf.append(genre);
                        if (hasArtist) {
                            buf.append(", ");
                            buf.append(artist);
                        }
                    } else if (hasArtist) {
                        buf.append(artist);
                    }
                    buf.append(")");
                    title = buf.toString();
                }
                if (item.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
                text = title;
            } else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    text = item.uri;
                }
            }
        }
        // The text is always wrapped in listening_to, even when it is "", so callers testing for
        // length 0 see the template's own length instead.
        return getString(R.string.listening_to, text);
    }

    // hands the playlist to the audio service, keeping the service's current track where possible
    private void syncServicePlaylist(Playlist p) {
        if (audioService != null && p != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // Called before the playlist comparisons below.
                Playlist.ensureInitialized();
                // When the service already holds a playlist equal to currentPlaylist, no index
                // work is needed. A different playlist that is not the same as p makes the method
                // return, so the service keeps its own playlist untouched.
                if (!servicePlaylist.isEqualTo(currentPlaylist)) {
                    if (!servicePlaylist.isSameAs(p)) {
                        return;
                    }
                    int i = servicePlaylist.getCurrentIndex();
                    // only change current track if the current service item doesn't match the current track
                    if (i == -1 || ! AudioItem.areSame(servicePlaylist.getItem(i), audioService.getCurrentItem())) {
                        AudioItem serviceItem = audioService.getCurrentItem();
                        if (serviceItem != null) {
                            i = p.indexOf(serviceItem);
                            if (i == -1) {
                                i = p.indexOfUri(serviceItem.uri);
                            }
                        } else {
                            i = -1;
                        }
                    }
                    if (p.isValidIndex(i)) {
                        p.setCurrentIndex(i);
                    }
                }
                // The play state is copied whenever the service has a playlist, so p reports the
                // service's real state.
                p.playState = audioService.getPlayState();
            }
            audioService.setPlaylist(p);
            audioService.startIndex = 0;
        }
    }

    /**
     * Handles the playlist manager's broadcasts. LOADED and EXPANDED replace currentPlaylist,
     * reapply the stored modes, sync the service and redraw. NOT_LOADED starts an expansion
     * instead. ERROR only hides the refresh spinner for expansion failures.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.elravia.new_music_marwa_loud.Audio587338.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before currentPlaylist is replaced, because it asks whether the
                // service's playlist matches the old one.
                boolean canRestorePlaybackState = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(currentPlaylist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist playlist = Audio587338_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    currentPlaylist = playlist;
                    // The modes from preferences override those in the loaded file, so user
                    // changes made since the last save win.
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode = shuffleMode;
                    syncServicePlaylist(currentPlaylist);
                    refreshPlaylistAdapter();
                    updateIndicators();
                    // A freshly loaded playlist is saved right away through the manager; EXPANDED
                    // skips this because the expand request already asks for SAVE_AFTER_EXPANDING.
                    savePlaylist();
                    if (canRestorePlaybackState) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.startIndex = 0;
                    }
                    refreshControls();
                    if (audioService != null && isServiceOnCurrentPlaylist() && audioService.getPlayState() == AudioService.PlayState.Paused) {
                        startTitleBlink();
                    }
                }
            } else if ("com.elravia.new_music_marwa_loud.Audio587338.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.elravia.new_music_marwa_loud.Audio587338.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean canRestorePlaybackState = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(currentPlaylist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist playlist = Audio587338_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    currentPlaylist = playlist;
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode = shuffleMode;
                    syncServicePlaylist(currentPlaylist);
                    refreshPlaylistAdapter();
                    updateIndicators();
                    if (canRestorePlaybackState) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.startIndex = 0;
                    }
                }
                hideRefreshAction();
            } else if ("com.elravia.new_music_marwa_loud.Audio587338.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // nothing to do
            } else if ("com.elravia.new_music_marwa_loud.Audio587338.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.elravia.new_music_marwa_loud.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws if the STATUS extra names no PlaylistStatus constant; a
                    // missing extra skips the switch.
                    PlaylistStatus pstatus = PlaylistStatus.valueOf(status);
                    switch (pstatus) {
                        case ERROR_SAVING:
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Shuffle and repeat modes live in this named file, apart from the per-activity file that
     * savePlaylistState writes with getPreferences.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.elravia.new_music_marwa_loud.AudioActivity", MODE_PRIVATE);
    }

    /**
     * With preferences available the stored name is returned, or OFF when none is stored;
     * Enum.valueOf throws on an unknown stored name. The playlist, service and OFF fallbacks are
     * used only while mode is null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (mode == null) {
            if (currentPlaylist != null) {
                mode = currentPlaylist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (mode == null) {
            if (currentPlaylist != null) {
                mode = currentPlaylist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the track resource arrays. A new
     * empty playlist with this screen's name and modes is placed in the manager's static slot
     * before the service starts, so the manager reads it from there. The result arrives as
     * PLAYLIST_EXPANDED, and saving is requested too.
     */
    private void expandPlaylist() {
        Intent i = new Intent("com.elravia.new_music_marwa_loud.Audio587338.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio587338_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Audio587338/playlist_1026149_879380_587338";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio587338_PlaylistManager.setCurrentPlaylist(builder.build());
        i.putExtra("com.elravia.new_music_marwa_loud.PlaylistManager.extra.FILES_RES_ID", R.array.Audio587338_track_files);
        i.putExtra("com.elravia.new_music_marwa_loud.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio587338_track_titles);
        i.putExtra("com.elravia.new_music_marwa_loud.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio587338_track_descriptions);
        i.putExtra("com.elravia.new_music_marwa_loud.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio587338_track_types);
        i.putExtra("com.elravia.new_music_marwa_loud.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        i.putExtra("com.elravia.new_music_marwa_loud.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(i);
        // Shows the refresh spinner now, or later once onCreateOptionsMenu has built the menu.
        showRefreshAction();
    }

    /**
     * Stores the first fully visible row (-1 becomes 0), the playlist's play state and its current
     * index in this activity's preferences. Nothing is written before the layout manager exists.
     */
    private void savePlaylistState() {
        int pos = 0;
        if (layoutManager != null) {
            pos = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (pos == -1) {
                pos = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", pos);
                    if (currentPlaylist != null) {
                        editor.putString("playerState", currentPlaylist.playState.name());
                        editor.putInt("currentTrack", currentPlaylist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * The playlist is handed over through the manager's static slot, not as an extra, so it must
     * be set before the service handles the SAVE intent.
     */
    private void savePlaylist() {
        Intent i = new Intent("com.elravia.new_music_marwa_loud.Audio587338.PlaylistManager.action.SAVE", null, this, Audio587338_PlaylistManager.class);
        i.putExtra("com.elravia.new_music_marwa_loud.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audio587338_PlaylistManager.setCurrentPlaylist(currentPlaylist);
        startService(i);
    }

    /**
     * The guard used throughout: true only when the service is bound, a playlist exists and the
     * service's playlist is the same as this one.
     */
    private boolean isServiceOnCurrentPlaylist() {
        return (audioService != null && currentPlaylist != null && currentPlaylist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * Re-syncs the controls with the service. The seek bar is looked up on every call because
     * onStop clears it. When the service is missing or on another playlist, everything resets to
     * the no_track placeholder and 0:00 and the method returns. Otherwise the max, times and title
     * come from the service and the progress loop starts while it plays.
     */
    private void refreshControls() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }
        if (audioService == null || ! isServiceOnCurrentPlaylist()) {
            // player is stopped and no tracks are currently playing
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopTitleBlink();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
            return;
        }
        seekBar.setEnabled(true);
        if (audioService.isPrepared()) {
            int max = audioService.getDuration();
            seekBar.setMax(max);
            // The service's text replaces the title only when nothing or the placeholder is shown,
            // so a message from an ERROR broadcast is not overwritten.
            if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                setTrackTitle(audioService.getNowPlayingText());
            }
            int pos = audioService.getCurrentPosition();
            String current;
            if (pos != -1) {
                seekBar.setProgress(pos);
                current = TimeFormatter.format(pos);
            } else {
                seekBar.setProgress(0);
                current = "0:00";
            }
            setCurrentTime(current);
            int total = audioService.getDuration();
            // A duration of -1, as for a stream of unknown length, is shown as 0:00.
            String duration = total != -1 ? TimeFormatter.format(total) : "0:00";
            setTotalTime(duration);
            if (audioService.isPlaying()) {
                // schedule the UI update
                seekBar.postDelayed(progressUpdater, 1000L);
            }
        } else {
            seekBar.setProgress(0);
        }
        // A new listener is set on each refresh. Dragging seeks the player only while it holds
        // this playlist, but the time label follows the thumb in any case.
        SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser && audioService != null) {
                    if (isServiceOnCurrentPlaylist()) {
                        audioService.seekTo(progress);
                    }
                    String t = TimeFormatter.format(progress);
                    setCurrentTime(t);
                }
            }

            @Override public void onStartTrackingTouch(SeekBar seekBar) {}

            @Override public void onStopTrackingTouch(SeekBar seekBar) {}
        };
        seekBar.setOnSeekBarChangeListener(seekBarListener);
        updatePlayButtons(audioService.isPlaying());
    }

    /**
     * When the menu does not exist yet, progressPending records the request, and
     * onCreateOptionsMenu expands the action view once refreshItem is found.
     */
    private void showRefreshAction() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            progressPending = false;
        } else {
            progressPending = true;
        }
    }

    private void hideRefreshAction() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        progressPending = false;
    }

    /**
     * Negative indices from the adapter are ignored.
     */
    @Override public final void onTrackClick(int trackIndex) {
        if (trackIndex < 0) { return; }
        playTrackAt(trackIndex);
        sendPlaybackEvent();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the long-press menu for one track, with the track index as the id of every entry. The
     * ringtone entry is added only on voice-capable devices, and each entry also depends on its
     * enabled flag.
     */
    @Override public final void onCreateTrackContextMenu(ContextMenu menu, int trackIndex) {
        if (currentPlaylist == null || !currentPlaylist.isValidIndex(trackIndex)) { return; }
        AudioItem item = currentPlaylist.getItem(trackIndex);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(TRACK_INFO_MENU_GROUP, trackIndex, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if (ringtoneMenuEnabled && isVoiceCapable()) {
            menu.add(RINGTONE_MENU_GROUP, trackIndex, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationMenuEnabled) {
            menu.add(NOTIFICATION_MENU_GROUP, trackIndex, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmMenuEnabled) {
            menu.add(ALARM_MENU_GROUP, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareMenuEnabled) {
            menu.add(SHARE_MENU_GROUP, trackIndex, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Moves the playlist to the index first, then gives up if the adapter has no item there.
     * Otherwise it hands the playlist to the service, sends the play action with the index, and
     * binds if no connection exists yet. With no service nothing is started, and only the playlist
     * index changes.
     */
    private void playTrackAt(int trackIndex) {
        if (currentPlaylist != null) {
            currentPlaylist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(trackIndex) : null;
        if (item == null) {
            return;
        }
        if (audioService != null) {
            audioService.setPlaylist(currentPlaylist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.elravia.new_music_marwa_loud.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // Cleared so that the next setTrackTitle looks the view up again.
            trackTitleView = null;
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshControls();
            }
        }
    }

    /**
     * Resolves the localized name of a RingtoneManager type for the toast texts, and throws
     * IllegalArgumentException for any other value.
     */
    private String ringtoneTypeName(int type) {
        int resourceId = 0;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE: resourceId = R.string.ringtone; break;
            case RingtoneManager.TYPE_NOTIFICATION:  resourceId = R.string.notification_sound; break;
            case RingtoneManager.TYPE_ALARM: resourceId = R.string.alarm_sound; break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resourceId);
    }

    /**
     * Stops a running metadata fetch with interruption so that its listener does not open dialogs
     * on a destroyed activity.
     */
    @Override protected void onDestroy() {
        if (currentTask != null) {
            currentTask.cancel(true);
            currentTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Builds the screen: inflates the control bar, wires the buttons, sets up the list and
     * restores saved dialog and title state. It reads the autoplay request, then obtains the
     * playlist. When the manager is already loading or expanding, only the spinner is restored; an
     * expandable playlist is loaded from file; any other playlist is built directly from the track
     * resource arrays.
     */
    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio587338_activity_title);

        ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated root keeps the id from its own layout instead of taking one
            // from the stub.
            musicControlsStub.setInflatedId(ViewStub.NO_ID);
            View musicControls = musicControlsStub.inflate();
            if (musicControls == null) {
                musicControlsStub.setVisibility(View.GONE);
            }
        }

        // initialise things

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
        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        // setup the RecyclerView
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (listeningTemplateId == -1) {
            listeningTemplateId = AppTitles.getIndex(this);
        }

        boolean autoShowTrackInfo = false;
        if (savedInstanceState != null) {
            Bundle b = savedInstanceState;
            showingTrackInfo = b.getBoolean("ShowingTrackInfo");
            lastHtml = b.getString("LastBad7Html");
            pendingItem = (AudioItem) b.getParcelable("GettingTrackInfo");
            // A restored pendingItem means a track-info request was in progress; it forces the
            // playlist to reload with a max age of 0 below.
            autoShowTrackInfo = pendingItem != null;
            trackInfoTitle = b.getString("TrackInfoTitle");
            trackInfoAlbum = b.getString("TrackInfoAlbum");
            trackInfoArtist = b.getString("TrackInfoArtist");
            trackInfoYear = b.getString("TrackInfoYear");
            trackInfoShoutcast = b.getString("TrackInfoShoutcast");
            trackInfoDescription = b.getString("TrackInfoDescription");
            trackInfoScrollY = b.getInt("TrackInfoScrollY", 0);

            statusText = b.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressPending = b.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = b.getBoolean("NeedRefreshAction");
            playlistExpandable = b.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // The autoplay extra is honoured only on a fresh start, so recreating the activity
            // after rotation does not start the track again.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            intent.getBooleanExtra("fromNotification", false);
        }

        pendingPlaylistReload = false;      // reset this to false by default
        if (!Audio587338_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio587338_track_types, R.array.Audio587338_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                long maxAge = autoShowTrackInfo || showingTrackInfo ? 0L : 86400000L;  // force reload if track info is being shown
                // A max age of 86400000 ms, which is 24 hours, lets the manager reuse a saved
                // playlist file up to that age; 0 asks for a reload. The answer comes back as
                // PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
                loadPlaylist(maxAge);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Audio587338/playlist_1026149_879380_587338";
                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this, R.array.Audio587338_track_files, R.array.Audio587338_track_titles, R.array.Audio587338_track_descriptions, R.array.Audio587338_track_types);
                resourceBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.ownerClassName = getClass().getName();
                currentPlaylist = resourceBuilder.build();
                refreshPlaylistAdapter();
            }
        } else {
            if (savedInstanceState == null) {
                // Recomputed only on a fresh start; after recreation the flags restored from the
                // saved state are kept.
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio587338_track_types, R.array.Audio587338_track_files);
            }
            if (Audio587338_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Makes the hardware volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // load ad
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        applyThemeColors(-1);       // -1 takes the colors from the toolbar theme
    }

    /**
     * When an expandable playlist's screen comes back into view, the manager's status decides: a
     * stored EXPANDED status starts a new expansion, a SAVED status reloads the file with the
     * 24-hour max age, and any other status does nothing.
     */
    @Override protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio587338_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long maxAge = 86400000L;
                loadPlaylist(maxAge);
            }
        }
    }

    @Override public void onBackPressed() {
        super.onBackPressed();
    }

    @Override protected void onResume() {
        super.onResume();
    }

    /**
     * Sends a LOAD request for the stored playlist file with the given max age; the outcome
     * arrives as a manager broadcast.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent i = new Intent("com.elravia.new_music_marwa_loud.Audio587338.PlaylistManager.action.LOAD", null, this, Audio587338_PlaylistManager.class);
        i.putExtra("com.elravia.new_music_marwa_loud.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        i.putExtra("com.elravia.new_music_marwa_loud.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(i);
    }

    /**
     * Dispatches the control-bar buttons. Play hands the playlist to the service and starts the
     * current index, or 0 with no playlist. Prev and next drive the service only while it holds
     * this playlist, otherwise they just move the highlighted track. Shuffle toggles, and repeat
     * cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again.
     */
    @Override public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(currentPlaylist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int index = currentPlaylist != null ? currentPlaylist.getCurrentIndex() : 0;
                    intent.putExtra("com.elravia.new_music_marwa_loud.extra.TRACK_INDEX", index);
                    intent.putExtra("com.elravia.new_music_marwa_loud.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    sendPlaybackEvent();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                if (isServiceOnCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (currentPlaylist != null) {
                    currentPlaylist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isServiceOnCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (currentPlaylist != null) {
                    currentPlaylist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // The current mode comes from preferences, so the toggle always follows the stored
                // value rather than the playlist's field.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * Binds to AudioService once per start, unless a bind is already pending or established, and
     * registers the three local receivers, each only if absent. refreshControls shows the
     * placeholder state until onServiceConnected calls it again with a service.
     */
    @Override protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            final Intent intent = new Intent("com.elravia.new_music_marwa_loud.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.elravia.new_music_marwa_loud.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.elravia.new_music_marwa_loud.broadcast.STATE_CHANGED");
            filter.addAction("com.elravia.new_music_marwa_loud.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.elravia.new_music_marwa_loud.broadcast.POSITION_CHANGED");
            filter.addAction("com.elravia.new_music_marwa_loud.broadcast.TRACK_CHANGED");
            filter.addAction("com.elravia.new_music_marwa_loud.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.elravia.new_music_marwa_loud.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.elravia.new_music_marwa_loud.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.elravia.new_music_marwa_loud.Audio587338.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.elravia.new_music_marwa_loud.Audio587338.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.elravia.new_music_marwa_loud.Audio587338.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.elravia.new_music_marwa_loud.Audio587338.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.elravia.new_music_marwa_loud.Audio587338.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        refreshControls();
    }

    /**
     * Undoes onStart in reverse: it saves an expandable playlist unless the manager is already
     * saving or expanding, cancels the cache pass, unbinds, unregisters the receivers and drops
     * the cached views that refreshControls and setTrackTitle look up again.
     */
    @Override protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio587338_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }

        if (audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;

        hideRefreshAction();
    }

    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
     * is shown; OFF and any unknown repeat mode check the off entry.
     */
    @Override public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                int whichItem = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                item = submenu.findItem(whichItem);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                int whichItem = R.id.repeat_mode_off;
                Playlist.RepeatMode rmode = getRepeatMode();
                switch (rmode) {
                    case ONE_TRACK:
                        whichItem = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        whichItem = R.id.repeat_mode_all;
                        break;
                    case OFF:  // fallthrough intentionally
                    default:
                        break;
                }
                item = submenu.findItem(whichItem);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The share entry is forced into the action bar or removed, depending on shareOptionEnabled.
     * The refresh entry is kept only while needRefreshAction is set, and a spinner request made
     * before the menu existed is replayed here.
     */
    @Override public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareOptionEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                showRefreshAction();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        int id = item.getItemId();
        switch (id) {
            // Each handled case sets handled, so only unhandled ids reach
            // super.onOptionsItemSelected.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.repeat_mode_off:
                if (currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            // The share text comes from the prepared service's now-playing text plus the track URI
            // for remote tracks, otherwise from describeTrack of the current track. Example: the
            // service is not prepared and the current index is -1, so title stays "" and falls
            // back to listening_to with the app title.
            case R.id.share:
            {
                String title = "";
                if (audioService != null && audioService.isPrepared()) {
                    title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && ! title.equals(getString(R.string.no_track))) {
                        title = getString(R.string.listening_to, title);
                    } else {
                        title = "";
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (title.length() > 0) {
                            title += " ";
                        }
                        title += currentItem.uri;
                    }
                } else if (currentPlaylist != null && currentPlaylist.getCurrentIndex() != -1) {
                    title = describeTrack(currentPlaylist.getCurrentItem());
                }
                if (title.length() == 0) {
                    title = getString(R.string.listening_to, AppTitles.getTitle(this, listeningTemplateId));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, title);
                startActivity(intent);
                handled = true;
                break;
            }
            // Stores the scroll position and current track before expanding, so
            // refreshPlaylistAdapter can scroll back once PLAYLIST_EXPANDED arrives.
            case R.id.refresh: {
                savePlaylistState();
                expandPlaylist();
                sendPlaybackEvent();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            default:
                break;
        }
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        } else {
            return true;
        }
    }

    @Override public boolean onContextItemSelected(MenuItem item) {
        // Every entry added in onCreateTrackContextMenu uses the track index as its item id. An id of -1
        // therefore means the entry did not come from this screen's track menu.
        int trackindex = item.getItemId();
        if (trackindex == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        switch (groupId) {
            // Opens the progress dialog, whose onPrepareDialog starts the metadata fetch for
            // pendingItem.
            case TRACK_INFO_MENU_GROUP:
                if (currentPlaylist != null) {
                    AudioItem i = currentPlaylist.getItem(trackindex);
                    if (i != null) {
                        i.type.isLiveStream();
                        pendingItem = i;
                        showDialog(DIALOG_PROGRESS_BAR);
                    }
                }
                break;
            // Each sound entry checks write-settings access first: with it the storage-permission
            // step follows, without it the user is sent to the settings screen first.
            case RINGTONE_MENU_GROUP:
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        requestRingtoneSave(RINGTONE_SOUND, trackindex);
                    } else {
                        requestWriteSettingsPermission(RINGTONE_SOUND, trackindex);
                    }
                }
                break;
            case NOTIFICATION_MENU_GROUP:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        requestRingtoneSave(NOTIFICATION_SOUND, trackindex);
                    } else {
                        requestWriteSettingsPermission(NOTIFICATION_SOUND, trackindex);
                    }
                }
                break;
            case ALARM_MENU_GROUP:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        requestRingtoneSave(ALARM_SOUND, trackindex);
                    } else {
                        requestWriteSettingsPermission(ALARM_SOUND, trackindex);
                    }
                }
                break;
            // Shares describeTrack's text for the chosen track. Any failure shows a toast and ends
            // at the final return true, so the press counts as handled either way.
            case SHARE_MENU_GROUP:
                if (shareMenuEnabled) {
                    Intent intent = null;
                    if (currentPlaylist != null) {
                        AudioItem audioItem = currentPlaylist.getItem(trackindex);
                        if (audioItem != null) {
                            String text = describeTrack(audioItem);
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, AppTitles.getTitle(this, listeningTemplateId));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                        return true;
                    }
                }
                break;
            case CONTEXT_MENU_PLAY:
            case CONTEXT_MENU_RESUME:
                playTrackAt(trackindex);
                sendPlaybackEvent();
                getActivityTitleForAnalytics();
                return true;
            case CONTEXT_MENU_CANCEL_DOWNLOAD:
                if (currentPlaylist != null && audioCacheService != null) {
                    AudioItem audioItem = currentPlaylist.getItem(trackindex);
                    if (audioItem != null) {
                        audioCacheService.cancel(audioItem.uri);
                    }
                }
                return true;
            case CONTEXT_MENU_DOWNLOAD:
                if (currentPlaylist != null) {
                    AudioItem audioItem = currentPlaylist.getItem(trackindex);
                    if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(audioItem.uri);
                        } else {
                            Intent i = new Intent("com.elravia.new_music_marwa_loud.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            i.putExtra("com.elravia.new_music_marwa_loud.extra.FROM_URI", audioItem.uri);
                            i.putExtra("com.elravia.new_music_marwa_loud.extra.AUTOPLAY", false);
                            startService(i);
                        }
                        return true;
                    }
                }
                break;
            // Starts a download that plays the track when it finishes. The callback intent carries
            // the track index, playlist id, manager prefix, title and a PendingIntent that reloads
            // the stored playlist, so the player can run even if this screen is gone. IdGenerator
            // gives each PendingIntent its own request code, so they do not overwrite one another.
            case CONTEXT_MENU_DOWNLOAD_AND_PLAY:
                if (currentPlaylist != null) {
                    AudioItem audioItem = currentPlaylist.getItem(trackindex);
                    if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                        int requestId = IdGenerator.next();
                        Playlist p = currentPlaylist;
                        String title = audioItem.title;
                        Intent callback = new Intent("com.elravia.new_music_marwa_loud.audio.action.PLAY", null, this, AudioService.class);
                        callback.putExtra("com.elravia.new_music_marwa_loud.extra.TRACK_INDEX", trackindex);
                        callback.putExtra("com.elravia.new_music_marwa_loud.extra.PLAYER_TYPE", 0);
                        if (p != null) {
                            callback.putExtra("com.elravia.new_music_marwa_loud.extra.PLAYLIST_ID", p.id);
                        }
                        callback.putExtra("com.elravia.new_music_marwa_loud.extra.PLAYLIST_MANAGER_PREFIX", Audio587338_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            callback.putExtra("com.elravia.new_music_marwa_loud.extra.TITLE", title);
                        }

                        Intent loadIntent = Audio587338_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                        callback.putExtra("com.elravia.new_music_marwa_loud.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                        PendingIntent autoPlayIntent = PendingIntent.getService(this, requestId, callback, 0);

                        if (autoPlayIntent != null) {
                            // With a bound cache service the download is requested directly;
                            // otherwise the same request goes to AudioCacheService as a DOWNLOAD
                            // intent.
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, true, autoPlayIntent);
                            } else {
                                Intent i = new Intent("com.elravia.new_music_marwa_loud.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                i.putExtra("com.elravia.new_music_marwa_loud.extra.FROM_URI", audioItem.uri);
                                i.putExtra("com.elravia.new_music_marwa_loud.extra.AUTOPLAY", true);
                                i.putExtra("com.elravia.new_music_marwa_loud.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                startService(i);
                            }
                            sendPlaybackEvent();
                            getActivityTitleForAnalytics();
                            return true;
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case CONTEXT_MENU_DELETE_CACHED_FILE:
                if (currentPlaylist != null) {
                    AudioItem audioItem = currentPlaylist.getItem(trackindex);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.delete(audioItem.uri);
                        } else {
                            Intent i = new Intent("com.elravia.new_music_marwa_loud.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            i.putExtra("com.elravia.new_music_marwa_loud.extra.FROM_URI", audioItem.uri);
                            startService(i);
                        }
                        return true;
                    }
                }
                break;
            // For the service's current track of this playlist, it seeks to 0 and resets the
            // cached position. For other tracks only the cached position is reset, which needs the
            // cache service. The method returns true on every path.
            case CONTEXT_MENU_RESTART: {

                boolean restartOnService = false;

                if (audioService != null && currentPlaylist != null) {
                    if (currentPlaylist.isSameAs(audioService.getPlaylist()) && currentPlaylist.isCurrentIndex(trackindex)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setPosition(currentPlaylist.getItemUri(trackindex), 0);
                        }
                        restartOnService = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setPosition(currentPlaylist.getItemUri(trackindex), 0);
                        restartOnService = true;
                    }
                    if (restartOnService) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;
            }
            // Pause and stop reach the service only when it holds this playlist and the chosen row
            // is its current track; otherwise the press is still reported handled.
            case CONTEXT_MENU_PAUSE: {
                if (audioService != null && currentPlaylist != null) {
                    if (currentPlaylist.isSameAs(audioService.getPlaylist())) {
                        if (currentPlaylist.isCurrentIndex(trackindex)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                            return true;
                        }
                    }
                }
                break;
            }
            case CONTEXT_MENU_STOP: {
                if (audioService != null && currentPlaylist != null) {
                    if (currentPlaylist.isSameAs(audioService.getPlaylist())) {
                        if (currentPlaylist.isCurrentIndex(trackindex)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                            return true;
                        }
                    }
                }
                break;
            }
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    @Override protected void onUserLeaveHint() {
    }

    /**
     * Saves the dialog model, the pending request, the last failed stream URL, the spinner flags
     * and the title. The info dialog's scroll offset is read from the live view so that
     * onPrepareDialog can restore it.
     */
    @Override public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        outState.putString("LastBad7Html", lastHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    /**
     * Called after onPause during a configuration change, so the flag is true from here until the
     * next onPause resets it.
     */
    @Override public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override protected void onPause() {
        super.onPause();
        savePlaylistState();
        retainingInstance = false;
    }

    @Override public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);
    }

    MetadataTask currentTask;

    /**
     * Builds the event name "audio_event" from the activity type string.
     */
    private static String sendPlaybackEvent() {
        return "Audio".toLowerCase() + "_event";
    }

}
