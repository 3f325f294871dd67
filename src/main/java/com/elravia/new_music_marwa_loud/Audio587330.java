/*
 * Shows a list of audio tracks with player controls: play, pause, previous and next buttons, a
 * seek bar, and shuffle and repeat toggles. Playback is delegated to AudioService, bound in
 * onStart through playerConnection and driven by start-service intents, and service events come
 * back as local broadcasts handled by AudioServiceReceiver. The playlist is either built straight
 * from resource arrays or loaded, expanded and saved by Audio587330_PlaylistManager, whose
 * broadcasts PlaylistManagerReceiver turns into a new playlist for both the list and the service.
 * Shuffle and repeat modes are kept in shared preferences, and context-menu actions cover sound
 * settings, sharing, cache work and a track-info dialog.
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

public class Audio587330 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnTrackContextListener {
    private static boolean enabled = true;
    /**
     * Helper shared by every instance of this activity; isParentReachable asks it whether the
     * parent screen can be reached.
     */
    private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();
    /**
     * Background colour taken from onToolbarSwatchReady, which also paints it onto the music
     * controls layout.
     */
    private int toolbarColor;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing. It is saved in
     * the instance state and compared with the no_track string to decide whether the title needs
     * refreshing.
     */
    private String statusText;
    /**
     * Bound player service taken from the binder in playerConnection; null until the first
     * connection and again after onDestroy, so nearly every control checks it before use.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set and cleared only by cacheConnection's callbacks.
     */
    private boolean cacheBound;
    /**
     * Cache service from cacheConnection. When it is null, the download and delete actions fall
     * back to start-service intents sent to AudioCacheService.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Background pass over the playlist's cache states; onStop cancels it and drops the reference.
     */
    private PlaylistCacheTask cacheSyncTask;
    /**
     * Root view of the track-info dialog, inflated in onCreateDialog(2), filled in onPrepareDialog
     * and read in onSaveInstanceState for its scroll offset.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the track-info dialog. It is saved in the bundle, restored by a posted
     * scrollTo, and reset to 0 whenever fresh info is shown.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings hold the dialog's content. They are set by setStreamTrackInfo or the
     * TrackInfoListener and saved in the bundle, so an open dialog can be rebuilt after
     * recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched while the progress dialog (id 3) is up. It is saved as a
     * parcelable so onCreate can mark track info as being restored.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Running metadata fetch; cancelled when the progress dialog is cancelled or the activity is
     * destroyed.
     */
    MetadataTask metadataTask;
    /**
     * Uri of the last live stream whose metadata fetch reported an error. It is volatile so a
     * value written from the downloader's error callback is visible wherever it is read next.
     */
    volatile String lastBadHtml;
    /**
     * True when the resource track lists need expanding by the playlist manager. It chooses the
     * loading path in onCreate, the reload in onRestart and the save in onStop.
     */
    private boolean playlistExpandable;
    /**
     * Request to start track 0. Whichever of onServiceConnected and refreshPlaylistView first sees
     * both a playlist and a service honours it and clears it.
     */
    private boolean pendingAutoPlay;
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh action, whose action view is expanded to show progress. It is null before the menu
     * is built or when needRefreshAction is false.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers that refresh progress should show once refreshMenuItem exists. It is saved in the
     * bundle as StartProgressWhenActionReady.
     */
    private boolean refreshProgressVisible;
    /**
     * Whether onCreateOptionsMenu keeps the refresh item; set when the playlist is expandable.
     */
    private boolean needRefreshAction;
    /**
     * True while the track-info dialog is meant to be open. Its OK button and cancel clear it, and
     * onSaveInstanceState saves it.
     */
    boolean showingTrackInfo;
    /**
     * This screen's playlist. It may be swapped for the service's own instance in
     * onServiceConnected, or for the manager's current playlist when a load or expansion finishes.
     */
    private Playlist playlist;
    private AudioCacheApi cachedItemState;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 means not yet resolved. onCreate fills it from AppTitles.getIndex, and it is passed to
     * AppTitles.getTitle for the fallback share text.
     */
    int accentColor = -1;
    /**
     * The two pending fields hold the sound action (1 ringtone, 2 notification, 3 alarm) and the
     * track index while permission dialogs or the settings screen are open. -1 means none, and
     * every finishing path resets both.
     */
    private int pendingPermissionRequest = -1;
    private int pendingTrackIndex = -1;
    /**
     * Read from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast reused by toast(), so quick successive messages replace its text instead of
     * queueing separate toasts.
     */
    private Toast toast = null;
    /**
     * Colour for the main control icons and texts; applyToolbarTheme recomputes it from the theme
     * or the toolbar swatch.
     */
    private int toolbarIconColor = -536870913;
    /**
     * Dimmer tint applied to the shuffle and repeat indicators when their mode is off.
     */
    private int iconTintColor = -536870913;
    /**
     * serviceBound and serviceBinding stop onStart and playTrack from binding twice. onStop clears
     * both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Flags gating which context-menu and options-menu entries are offered and acted on.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareOptionEnabled = true;
    /**
     * Phase of the blink, flipped on each blinker tick.
     */
    private boolean timeVisible = false;
    /**
     * Created with the activity, so its posts run on the main thread. Metadata callbacks use it to
     * do UI work there.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation captured in onCreate.
     */
    private int lastRotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, read only on fresh creation. It
     * is consumed once by onServiceConnected or refreshPlaylistView; -1 means none.
     */
    private int autoPlayTrackIndex = -1;
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The service comes from the ServiceBinder's reference and may still be null, so each
            // later step checks audioService again.
            Audio587330.this.audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            Audio587330.this.serviceBound = true;
            // The UI is refreshed before any playlist handover so the seek bar, times and buttons
            // match the service at once.
            Audio587330.this.refreshPlaybackUi();
            if (Audio587330.this.audioService != null && Audio587330.this.isPlayingThisPlaylist()
                    && Audio587330.this.audioService.getPlayState() == AudioService.PlayState.Paused) {
                // The service is paused on this playlist, so the time label starts blinking as it
                // would after a Paused broadcast.
                Audio587330.this.startBlink();
            }
            // Three cases follow. If the service holds a non-empty playlist that isSameAs ours, we
            // adopt the service's instance so both share one current index and play state. If the
            // service has no tracks, it is given ours. If it holds a different list, it is left
            // alone.
            if (Audio587330.this.playlist != null && Audio587330.this.audioService != null) {
                Playlist servicePlaylist = Audio587330.this.audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (Audio587330.this.playlist.isSameAs(servicePlaylist)) {
                        Audio587330.this.playlist = servicePlaylist;
                        // startIndex is reset to 0 and auto-play is turned off, matching every
                        // other place here that hands the service a playlist.
                        Audio587330.this.audioService.startIndex = 0;
                        Audio587330.this.audioService.setAutoPlay(false);
                        // The adapter must show the adopted instance, or row highlighting would
                        // follow the discarded copy.
                        PlaylistAdapter adapter = (PlaylistAdapter) Audio587330.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    Audio587330.this.audioService.setPlaylist(Audio587330.this.playlist);
                    Audio587330.this.audioService.startIndex = 0;
                    Audio587330.this.audioService.setAutoPlay(false);
                }
                // An index from the launching intent takes priority over pendingAutoPlay. Both
                // requests are cleared, so a later reconnection does not start playback again.
                if (Audio587330.this.autoPlayTrackIndex >= 0) {
                    Audio587330.this.playTrack(Audio587330.this.autoPlayTrackIndex);
                    Audio587330.this.autoPlayTrackIndex = -1;
                    Audio587330.this.pendingAutoPlay = false;
                } else if (Audio587330.this.pendingAutoPlay) {
                    Audio587330.this.playTrack(0);
                    Audio587330.this.pendingAutoPlay = false;
                }
            }
            // Shuffle and repeat indicators are redrawn from the saved preferences once the
            // service's modes can serve as a fallback.
            Audio587330.this.updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared. audioService keeps its last reference, and serviceBinding
            // is left as it was.
            Audio587330.this.serviceBound = false;
        }
    };
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The cache service object is pulled from the same ServiceBinder type the player uses.
            Audio587330.this.audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            Audio587330.this.cacheBound = true;
            // The cache service is told the shared cache file name and this screen's own file name
            // straight after connecting.
            Audio587330.this.audioCacheService.checkSubscribedAudioFile("audio_cache.dat");
            Audio587330.this.audioCacheService.setCurrentAudioFile("Audio587330_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            Audio587330.this.cacheBound = false;
            // Cached item state is dropped with the connection.
            Audio587330.this.cachedItemState = null;
        }
    };
    // Toggles the current time label to make it blink while paused.
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // currentTimeView is looked up lazily and may be null before the first time update;
            // then the tick does nothing.
            if (Audio587330.this.currentTimeView != null) {
                TextView view;
                int visibility;
                // Alternates between VISIBLE (0) and INVISIBLE (4). INVISIBLE keeps the label's
                // space, so the controls do not shift while it blinks.
                if (Audio587330.this.timeVisible) {
                    view = Audio587330.this.currentTimeView;
                    visibility = 0;
                } else {
                    view = Audio587330.this.currentTimeView;
                    visibility = 4;
                }
                view.setVisibility(visibility);
                Audio587330.this.timeVisible = !Audio587330.this.timeVisible;
            }
        }
    });
    /**
     * Polls the service position into the seek bar and time label. It re-posts itself every 1000
     * ms only while isPlaying is true, so it stops on its own after a pause or stop.
     * refreshPlaybackUi starts it, and it runs on the UI thread because it is posted on the seek
     * bar.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (Audio587330.this.audioService != null) {
                if (Audio587330.this.seekBar != null) {
                    int position = Audio587330.this.audioService.getCurrentPosition();
                    // -1 is the service's answer for an unknown position; the label then shows
                    // 0:00.
                    if (position != -1) {
                        Audio587330.this.seekBar.setProgress(position);
                        Audio587330.this.setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        Audio587330.this.seekBar.setProgress(position);
                        Audio587330.this.setCurrentTimeText("0:00");
                    }
                    if (Audio587330.this.audioService.isPlaying()) {
                        Audio587330.this.seekBar.postDelayed(Audio587330.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds the share text from a track: the title, then the non-empty parts of album, artist and
     * year in brackets, comma-separated. Example: title "Song", empty album, artist "Band" and
     * empty year give "Song (Band)". Remote items get a space and their uri appended. An item
     * without a title uses its uri alone. The result is wrapped in the listening_to string.
     */
    private String getListeningText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Brackets are added only if at least one detail exists; a bare title stays as it
                // is.
                if (hasAlbum || hasArtist || hasYear) {
                    String details = title + " (";
                    if (hasAlbum) {
                        details = details + album;
                        if (hasArtist) {
                            details = details + ", " + artist;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (!hasArtist) {
                        if (hasYear) {
                            details = details + year;
                        }
                    } else {
                        details = details + artist;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    title = details + ")";
                }
                text = item.isRemote() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            } else {
                // No title: the uri alone is used, without details, and without the remote suffix,
                // which would repeat it.
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Records the request and track first, so dialog clicks and onRequestPermissionsResult can
     * find them later. If storage write permission is not granted (a non-zero check), it shows a
     * rationale dialog or asks directly, reusing requestCode as the permission request code. If
     * already granted, it acts now, mapping request codes 1, 2 and 3 to sound types 1, 2 and 4:
     * the types getSoundTypeLabel names ringtone, notification sound and alarm sound.
     */
    private void requestStoragePermission(int requestCode, int trackIndex) {
        this.pendingPermissionRequest = requestCode;
        this.pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // -2 and -1 are the dialog's negative and positive button ids. Negative
                        // clears the pending request; positive keeps it for the permission result.
                        switch (which) {
                            case -2:
                                Audio587330.this.pendingPermissionRequest = -1;
                                Audio587330.this.pendingTrackIndex = -1;
                                return;
                            case -1:
                                ActivityCompat.requestPermissions(Audio587330.this,
                                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                        Audio587330.this.pendingPermissionRequest);
                                return;
                            default:
                                Audio587330.this.pendingPermissionRequest = -1;
                                Audio587330.this.pendingTrackIndex = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio587330.this.pendingPermissionRequest = -1;
                        Audio587330.this.pendingTrackIndex = -1;
                    }
                });
                // Returns without clearing the pending fields; the dialog or the permission result
                // finishes the request.
                return;
            }
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            return;
        }
        switch (requestCode) {
            case 1:
                setTrackAsRingtone(trackIndex, 1);
                break;
            case 2:
                setTrackAsRingtone(trackIndex, 2);
                break;
            case 3:
                setTrackAsRingtone(trackIndex, 4);
                break;
            default:
                break;
        }
        // Cleared only after acting on an already-granted permission.
        this.pendingPermissionRequest = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist, passing a maximum age in
     * milliseconds. The result arrives later as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast. Callers pass 86400000 (one day) or, from onCreate while restoring track info, 0.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.elravia.new_music_marwa_loud.Audio587330.PlaylistManager.action.LOAD", null, this,
                Audio587330_PlaylistManager.class);
        intent.putExtra("com.elravia.new_music_marwa_loud.PlaylistManager.extra.FILENAME", "Audio587330_playlist.json");
        intent.putExtra("com.elravia.new_music_marwa_loud.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Fills the dialog fields for a live stream. A null result, or the DownloadResult.empty()
     * instance itself, gives just the item title. Otherwise the song title is added after two line
     * separators, and the status text lists online or offline (status non-zero means online),
     * current and unique listeners, peak, maximum and bitrate, one per line. Artist, album and
     * year are blanked, so onPrepareDialog hides those sections.
     */
    private void setStreamTrackInfo(AudioItem item, DownloadResult result) {
        String shoutcastText;
        if (result != null && result != DownloadResult.empty()) {
            String separator = System.getProperty("line.separator");
            trackInfoTitle = result.getSongTitle().length() > 0
                    ? item.title + separator + separator + result.getSongTitle() : item.title;
            shoutcastText = new StringBuilder()
                    .append(getString(result.status != 0 ? R.string.metadata_status_online
                    : R.string.metadata_status_offline)).append(separator)
                    .append(getString(R.string.metadata_current_listeners,
                    Integer.valueOf(result.currentListeners), Integer.valueOf(result.uniqueListeners))).append(separator)
                    .append(getString(R.string.metadata_peak_listeners,
                    Integer.valueOf(result.peakListeners))).append(separator)
                    .append(getString(R.string.metadata_max_listeners,
                    Integer.valueOf(result.maxListeners))).append(separator)
                    .append(getString(R.string.metadata_bitrate,
                    Integer.valueOf(result.bitrate))).toString();
        } else {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Clears the task and pending item first, so a state save no longer stores the item and a
     * cancel no longer acts. The UI work is posted to the handler, so it runs on the main thread
     * after the current callback. Inside, the progress dialog is removed, the fields are filled,
     * the scroll is reset to the top, and the info dialog (id 2) is shown.
     */
    private void showTrackInfo(final AudioItem item, final DownloadResult result) {
        metadataTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    Audio587330.this.removeDialog(3);
                    Audio587330.this.setStreamTrackInfo(item, result);
                    Audio587330.this.trackInfoScrollY = 0;
                    Audio587330.this.showingTrackInfo = true;
                    Audio587330.this.showDialog(2);
                    Audio587330.this.isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * SHUFFLE paints the existing icon in the full toolbar colour; SEQUENTIAL resets the shuffle
     * icon and paints it in the dimmer tint. Any other value gets the dim look and returns before
     * the shared setColorFilter.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int color;
            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = iconTintColor;
                    break;
                case SHUFFLE:
                    color = toolbarIconColor;
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(iconTintColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the mode on our playlist, shuffling it for SHUFFLE, then on the service's playlist. The
     * service list is reshuffled only if it has no counterpart here or its order differs from
     * ours. When both are the same instance after onServiceConnected, this keeps it from being
     * shuffled twice. The mode is then saved with a synchronous commit and the message is toasted
     * if non-empty.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            // hasSameOrder compares the service's order with ours; a mismatch means the service
            // copy still needs its own shuffle.
            if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            toast(message);
        }
    }

    /**
     * OFF shows the plain repeat icon dimmed, ONE_TRACK the repeat-one icon in full colour, and
     * ALL_TRACKS the plain icon in full colour. The colour filter is applied once after the
     * switch.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            int color;
            switch (mode) {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = iconTintColor;
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = toolbarIconColor;
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = toolbarIconColor;
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(iconTintColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The service gets the mode before the local playlist, then the indicator is redrawn and the
     * mode is saved under REPEAT_MODE for getRepeatMode to read back.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            toast(message);
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument. A back press
     * or an outside touch goes to cancelListener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * The pause button shows only while playing and only if the service's playlist is this one;
     * otherwise play shows. Exactly one of the two is VISIBLE (0) and the other GONE (8). Both
     * buttons are looked up lazily.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(8);
            } else {
                playButton.setVisibility(0);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(0);
                return;
            }
            pauseButton.setVisibility(8);
        }
    }

    /**
     * False when the cache service is unbound or the name is null or empty; otherwise true only if
     * a file exists at the path the service gives for that name.
     */
    private boolean cachedFileExists(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getCacheFilePath(fileName)).exists();
    }

    /**
     * True for a non-null uri other than the last failed one. Example: after stream X reports an
     * error, lastBadHtml is X, so the next info request for X skips the fetch and shows the track
     * with an empty result.
     */
    private boolean isNewBadHtml(String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * Used when canWriteSettings is false. The positive button opens the system write-settings
     * screen for this package with request code 50. onActivityResult then rechecks the permission
     * and continues with requestStoragePermission using the pending fields kept here.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        this.pendingPermissionRequest = requestCode;
        this.pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case -2:
                        Audio587330.this.pendingPermissionRequest = -1;
                        Audio587330.this.pendingTrackIndex = -1;
                        return;
                    case -1:
                        {
                            Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                            intent.setData(Uri.parse("package:com.elravia.new_music_marwa_loud"));
                            Audio587330.this.startActivityForResult(intent, 50);
                            return;
                        }
                    default:
                        Audio587330.this.pendingPermissionRequest = -1;
                        Audio587330.this.pendingTrackIndex = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Audio587330.this.pendingPermissionRequest = -1;
                Audio587330.this.pendingTrackIndex = -1;
            }
        });
    }

    // Hands the given playlist to the service, keeping the service's current track where possible.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Nothing happens without a bound service or a new playlist. If the service holds no
        // playlist, the new one is handed over directly.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureInitialized();
                // When the service's list is not equal to ours, it must at least be the same
                // playlist as the new one, or we return and leave another playlist playing. The
                // service's current track is then located in the new list: by the service's index
                // if it still points at the current item, else by item, else by uri. Only a valid
                // index is applied.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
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
                // Copies the service's play state so the new list's rows show the right playing or
                // paused state.
                newPlaylist.playState = audioService.getPlayState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Null or empty messages are ignored. The one Toast is created on first use and then reused
     * with new text.
     */
    private void toast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * A colour of -1 means no swatch colour, so the theme's toolbar primary text colour is used;
     * if the theme attribute is missing, the previous toolbarIconColor stays. iconTintColor
     * becomes the theme's secondary text colour, falling back to toolbarIconColor. Buttons, title
     * and times get the full colour, and the shuffle and repeat indicators get the tint.
     */
    private void applyToolbarTheme(int color) {
        if (color == -1) {
            int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                color = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, themeResId));
                this.toolbarIconColor = color;
            }
        } else {
            this.toolbarIconColor = color;
        }
        iconTintColor = this.toolbarIconColor;
        int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            iconTintColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, themeResId), this.toolbarIconColor);
        }
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(this.toolbarIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(this.toolbarIconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(this.toolbarIconColor);
        }
        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(this.toolbarIconColor);
        }
        ImageView prevView = (ImageView) findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(this.toolbarIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = (ImageView) findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(this.toolbarIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(iconTintColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(iconTintColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(this.toolbarIconColor);
        }
    }

    /**
     * Checks in order: external storage is mounted, a playlist exists, the index gives an item,
     * the item is not a live stream, and, for type 1 (ringtone), the device has telephony. Each
     * failure shows a long toast and stops. On success SetRingtoneService is started with the
     * item, the playlist folder and the type; its outcome is broadcast to SetRingtoneReceiver.
     */
    private void setTrackAsRingtone(int index, int type) {
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeLabel(type)), Toast.LENGTH_LONG)
                                .show();
                        return;
                    }
                    if (!hasPhoneService() && type == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.elravia.new_music_marwa_loud.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.elravia.new_music_marwa_loud.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.elravia.new_music_marwa_loud.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeLabel(type)), Toast.LENGTH_LONG).show();
    }

    /**
     * The view is looked up lazily, since onCreate does not cache it.
     */
    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Moves our playlist's cursor first, even if nothing can play. Playback starts only if the
     * adapter has a row at index and the service is bound. trackTitleView is nulled so
     * refreshPlaybackUi's title check sees null and takes the new now-playing text. If not yet
     * bound, the play intent is also bound to, and onServiceConnected refreshes the UI.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if ((adapter != null ? adapter.getItem(index) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            // The play action goes through startService with TRACK_INDEX, so the service gets the
            // request as a start command as well as through the binding.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.elravia.new_music_marwa_loud.extra.TRACK_INDEX", index);
            startService(intent);
            trackTitleView = null;
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playerConnection, 1);
                return;
            }
            refreshPlaybackUi();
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
     * Gives "audio_event".
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Accepts only 1, 2 and 4; any other type throws IllegalArgumentException, so callers must map
     * request codes to these values first.
     */
    private String getSoundTypeLabel(int type) {
        int labelId;
        if (type != 4) {
            switch (type) {
                case 1:
                    labelId = R.string.ringtone;
                    break;
                case 2:
                    labelId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: " + type);
            }
        } else {
            labelId = R.string.alarm_sound;
        }
        return getString(labelId);
    }

    /**
     * statusText is updated even when the view is missing, so a later refresh or state save still
     * has it.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Publishes fresh playlist metadata, with name, saved modes and owner class, as the manager's
     * current playlist before starting it. It then sends the resource array ids to expand, the
     * file to save to, and SAVE_AFTER_EXPANDING. Refresh progress shows until PLAYLIST_EXPANDED or
     * an ERROR_EXPANDING broadcast hides it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.elravia.new_music_marwa_loud.Audio587330.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio587330_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Audio587330/playlist_1026149_879380_587330";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio587330_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.elravia.new_music_marwa_loud.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio587330_track_files);
        intent.putExtra("com.elravia.new_music_marwa_loud.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio587330_track_titles);
        intent.putExtra("com.elravia.new_music_marwa_loud.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio587330_track_descriptions);
        intent.putExtra("com.elravia.new_music_marwa_loud.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio587330_track_types);
        intent.putExtra("com.elravia.new_music_marwa_loud.PlaylistManager.extra.FILENAME", "Audio587330_playlist.json");
        intent.putExtra("com.elravia.new_music_marwa_loud.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    /**
     * Creates the adapter on first use and otherwise swaps its playlist. It then restores the
     * scroll row that savePlaybackState stored under listIndex. Auto-play runs only if the service
     * is stopped, or paused on a different playlist (the || binds looser than &&). So a paused
     * track from this same playlist is not restarted.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio587330));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences preferences = getPreferences(0);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
        if (playlist != null && audioService != null) {
            if (autoPlayTrackIndex >= 0) {
                boolean sameAsService = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !sameAsService) {
                    playTrack(autoPlayTrackIndex);
                }
                // The intent's index is consumed whether or not it played, so it is never retried
                // on a later refresh.
                autoPlayTrackIndex = -1;
            } else {
                // With no auto-play request, the method returns here and leaves both flags as they
                // are.
                if (!pendingAutoPlay) {
                    return;
                }
                boolean sameAsService = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !sameAsService) {
                    playTrack(0);
                }
            }
            pendingAutoPlay = false;
        }
    }

    /**
     * Named preferences shared with every activity using the same name, unlike getPreferences(0),
     * which is private to this activity and holds its list position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.elravia.new_music_marwa_loud.AudioActivity", 0);
    }

    /**
     * Reads REPEAT_MODE, defaulting to OFF. Playlist.RepeatMode.valueOf throws
     * IllegalArgumentException for an unknown stored name. The playlist and service fallbacks
     * apply only when getPrefs returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences preferences = getPrefs();
        Playlist.RepeatMode mode;
        if (preferences != null) {
            mode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        } else {
            mode = null;
        }
        if (mode == null) {
            if (playlist != null) {
                return playlist.repeatMode;
            }
            if (audioService != null) {
                return audioService.getRepeatMode();
            }
            mode = Playlist.RepeatMode.OFF;
        }
        return mode;
    }

    /**
     * Same pattern as getRepeatMode for PLAYLIST_MODE, defaulting to SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences preferences = getPrefs();
        Playlist.ShuffleMode mode;
        if (preferences != null) {
            mode = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        } else {
            mode = null;
        }
        if (mode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * Stores the first completely visible row, with -1 (no fully visible row) stored as 0, plus
     * the playlist's play state and current index. It is called from onPause and before a manual
     * refresh.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1) {
                firstVisible = 0;
            }
            SharedPreferences preferences = getPreferences(0);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True when the service's playlist isSameAs ours; most UI updates and all service broadcasts
     * are gated on it.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Below API 23 the write-settings permission is granted at install, so no settings round trip
     * is needed.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * A null manager counts as phone-capable. PHONE_TYPE_NONE (0) hides the ringtone menu entry
     * and makes setTrackAsRingtone refuse type 1.
     */
    private boolean hasPhoneService() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService("phone");
        return telephonyManager == null || telephonyManager.getPhoneType() != 0;
    }

    /**
     * Expands the refresh item's action view if the item exists; otherwise it sets
     * refreshProgressVisible so onCreateOptionsMenu shows progress once the item is created.
     */
    private void showRefreshAction() {
        boolean pending;
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            pending = false;
        } else {
            pending = true;
        }
        refreshProgressVisible = pending;
    }

    /**
     * The seek bar may have been nulled in onStop, so it is looked up again here.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Always clears the deferred flag, so a menu built later does not show stale progress.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshProgressVisible = false;
    }

    /**
     * The seek bar is looked up again each time because onStop nulls it; without it nothing
     * changes. For this playlist, it sets max and progress from the service when prepared, fills
     * the title if missing or no_track, shows the times, and starts progressUpdater while playing.
     * Otherwise it disables and zeroes the bar, shows no_track, stops the blink and redraws the
     * list.
     */
    private void refreshPlaybackUi() {
        this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                this.seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    this.seekBar.setMax(audioService.getDuration());
                    // The title is overwritten only if the view was dropped, nothing was shown
                    // yet, or it still shows no_track. This keeps error text or a blanked title
                    // that arrived by broadcast.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getCurrentPosition();
                    String positionText;
                    if (position != -1) {
                        this.seekBar.setProgress(position);
                        positionText = TimeFormatter.format(position);
                    } else {
                        this.seekBar.setProgress(0);
                        positionText = "0:00";
                    }
                    setCurrentTimeText(positionText);
                    int duration = audioService.getDuration();
                    setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                    if (audioService.isPlaying()) {
                        this.seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }
                // Seeks only on user drags and only while this playlist is still the service's, so
                // programmatic setProgress calls never seek. The time label follows the drag
                // either way.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        if (fromUser && Audio587330.this.audioService != null) {
                            if (Audio587330.this.isPlayingThisPlaylist()) {
                                Audio587330.this.audioService.seekTo(progress);
                            }
                            Audio587330.this.setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {}

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {}
                });
                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }
            this.seekBar.setEnabled(false);
            this.seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            resetBlink();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Publishes our playlist as the manager's current one before sending SAVE to the same JSON
     * file that loadPlaylist reads.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.elravia.new_music_marwa_loud.Audio587330.PlaylistManager.action.SAVE", null, this,
                Audio587330_PlaylistManager.class);
        intent.putExtra("com.elravia.new_music_marwa_loud.PlaylistManager.extra.FILENAME", "Audio587330_playlist.json");
        Audio587330_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * blinker is a BlinkTimer around the runnable above; start and stop are its only uses here.
     */
    private void startBlink() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * Stopping the blink also forces the label visible, since it may have stopped in its invisible
     * phase.
     */
    private void resetBlink() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(0);
        }
    }

    /**
     * Both read the saved modes, with playlist and service fallbacks.
     */
    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * A negative index is ignored; otherwise the row is played through playTrack.
     */
    @Override
    public final void onTrackClick(int index) {
        if (index < 0) {
            return;
        }
        playTrack(index);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * The group id encodes the action and the item id the track index; onContextItemSelected
     * decodes both. Group 6 (track info) is added only for a non-null item, and the ringtone entry
     * only on devices with telephony. An invalid index leaves the menu empty.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneMenuEnabled && hasPhoneService()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio587330_activity_title);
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
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Passes the "material" value to the shared helper.
     */
    @Override
    protected boolean isParentReachable() {
        return activityHelper.isParentReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 is the write-settings screen opened by requestWriteSettingsPermission. The
     * outcome is judged by canWriteSettings, not resultCode. If granted and a request is pending,
     * the storage step follows; otherwise the pending request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionRequest != -1 && pendingTrackIndex != -1) {
                    requestStoragePermission(pendingPermissionRequest, pendingTrackIndex);
                }
            } else {
                pendingPermissionRequest = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play hands the service our playlist and starts its current index (0 without a playlist), so
     * it can switch the service away from another list. Pause and stop just send actions. Previous
     * and next go through the service only while it plays this playlist; otherwise they move our
     * cursor and redraw the rows. Shuffle toggles, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS,
     * then OFF.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.elravia.new_music_marwa_loud.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    // PLAYER_TYPE 0 is sent with every play and start intent in this activity.
                    intent.putExtra("com.elravia.new_music_marwa_loud.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    return;
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    return;
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    return;
                }
            } else {
                if (id == R.id.prev) {
                    if (isPlayingThisPlaylist()) {
                        startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                        return;
                    }
                    if (playlist != null) {
                        // Not playing this list: only the local cursor moves, to be used by the
                        // next play press.
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                        return;
                    }
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    return;
                }
                if (id == R.id.next) {
                    if (isPlayingThisPlaylist()) {
                        startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                        return;
                    }
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                        return;
                    }
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    return;
                }
                if (id == R.id.indicator_shuffle) {
                    // The toggle reads the saved mode, not the playlist's, so it matches what the
                    // indicator shows.
                    if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                        return;
                    }
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    return;
                }
                if (id == R.id.indicator_repeat) {
                    Playlist.RepeatMode mode = getRepeatMode();
                    switch (mode) {
                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                            return;
                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                            return;
                        default:
                            return;
                    }
                }
            }
        }
    }

    /**
     * Actions 1 to 3 go through write settings first, then storage permission, then
     * setTrackAsRingtone. 4 shares, 6 shows track info, and 11 to 19 handle cache and playback.
     * Every group handled here returns true, even when its checks fail and nothing happens.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the track index and the group id is the action, as set in
        // onCreateTrackContextMenu. An id of -1 goes to the superclass.
        int itemId = item.getItemId();
        if (itemId != -1) {
            int groupId = item.getGroupId();
            if (groupId != 6) {
                Intent intent = null;
                menuGroups: switch (groupId) {
                    case 1:
                        if (ringtoneMenuEnabled) {
                            if (canWriteSettings()) {
                                // Request codes 1 to 3 equal the group ids;
                                // requestStoragePermission and onRequestPermissionsResult map them
                                // to sound types 1, 2 and 4.
                                requestStoragePermission(1, itemId);
                                return true;
                            }
                            requestWriteSettingsPermission(1, itemId);
                            return true;
                        }
                        break;
                    case 2:
                        if (notificationMenuEnabled) {
                            if (canWriteSettings()) {
                                requestStoragePermission(2, itemId);
                                return true;
                            }
                            requestWriteSettingsPermission(2, itemId);
                            return true;
                        }
                        break;
                    case 3:
                        if (alarmMenuEnabled) {
                            if (canWriteSettings()) {
                                requestStoragePermission(3, itemId);
                                return true;
                            }
                            requestWriteSettingsPermission(3, itemId);
                            return true;
                        }
                        break;
                    case 4:
                        if (shareMenuEnabled) {
                            int messageId;
                            if (this.playlist != null) {
                                AudioItem track = this.playlist.getItem(itemId);
                                if (track != null) {
                                    String text = getListeningText(track);
                                    String shareText = text.length() == 0
                                            ? getString(R.string.listening_to, AppTitles.getTitle(this, accentColor)) : text;
                                    intent = new Intent("android.intent.action.SEND");
                                    intent.setType("text/plain");
                                    intent.putExtra("android.intent.extra.TEXT", shareText);
                                } else {
                                    messageId = R.string.error_could_not_get_selected_item;
                                    Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
                                }
                            } else {
                                messageId = R.string.error_no_playlist;
                                Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
                            }
                            // Without an intent a toast was already shown; the break leads to the
                            // final return true.
                            if (intent != null) {
                                startActivity(intent);
                                return true;
                            }
                        }
                        break;
                    default:
                        {
                            switch (groupId) {
                                case 11:
                                    if (this.playlist != null) {
                                        AudioItem track = this.playlist.getItem(itemId);
                                        if (track != null && track.isRemote() && !track.type.isLiveStream()) {
                                            // Case 11 downloads a remote, non-live track and then
                                            // plays it. A play intent, carrying the index,
                                            // playlist id, manager prefix, title and a
                                            // PendingIntent that reloads the playlist file, is
                                            // wrapped in a PendingIntent. Each PendingIntent gets
                                            // its own IdGenerator.next() request code, so requests
                                            // are not merged with earlier PendingIntents of equal
                                            // intents.
                                            int requestCode = IdGenerator.next();
                                            Playlist list = this.playlist;
                                            String title = track.title;
                                            Intent playIntent = new Intent("com.elravia.new_music_marwa_loud.audio.action.PLAY",
                                                    null, this, AudioService.class);
                                            playIntent.putExtra("com.elravia.new_music_marwa_loud.extra.TRACK_INDEX", itemId);
                                            playIntent.putExtra("com.elravia.new_music_marwa_loud.extra.PLAYER_TYPE", 0);
                                            if (list != null) {
                                                playIntent.putExtra("com.elravia.new_music_marwa_loud.extra.PLAYLIST_ID",
                                                        list.id);
                                            }
                                            playIntent.putExtra("com.elravia.new_music_marwa_loud.extra.PLAYLIST_MANAGER_PREFIX",
                                                    Audio587330_PlaylistManager.getActionPrefix());
                                            if (title != null && !title.isEmpty()) {
                                                playIntent.putExtra("com.elravia.new_music_marwa_loud.extra.TITLE", title);
                                            }
                                            Intent loadIntent = Audio587330_PlaylistManager.createLoadIntent(this,
                                                    "Audio587330_playlist.json");
                                            playIntent.putExtra("com.elravia.new_music_marwa_loud.extra.PLAYLIST_LOAD_INTENT",
                                                    PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                                            PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);
                                            if (service != null) {
                                                // With the cache service bound, the PendingIntent
                                                // goes straight to download; otherwise a DOWNLOAD
                                                // intent carries it as AUTOPLAY_INTENT with AUTOPLAY
                                                // true.
                                                if (audioCacheService != null) {
                                                    audioCacheService.download(track.uri, false, true, service);
                                                    break;
                                                }
                                                Intent downloadIntent = new Intent("com.elravia.new_music_marwa_loud.AudioCache.action.DOWNLOAD",
                                                        null, getApplicationContext(), AudioCacheService.class);
                                                downloadIntent.putExtra("com.elravia.new_music_marwa_loud.extra.FROM_URI",
                                                        track.uri);
                                                downloadIntent.putExtra("com.elravia.new_music_marwa_loud.extra.AUTOPLAY", true);
                                                downloadIntent.putExtra("com.elravia.new_music_marwa_loud.extra.AUTOPLAY_INTENT",
                                                        service);
                                                startService(downloadIntent);
                                                break;
                                            }
                                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                            return true;
                                        }
                                    }
                                    break menuGroups;
                                // Case 12 downloads only, with AUTOPLAY false on the intent path.
                                // Live streams and local items do nothing.
                                case 12:
                                    if (this.playlist != null) {
                                        AudioItem track = this.playlist.getItem(itemId);
                                        if (track != null && track.isRemote() && !track.type.isLiveStream()) {
                                            if (audioCacheService != null) {
                                                audioCacheService.download(track.uri);
                                                return true;
                                            }
                                            Intent downloadIntent = new Intent("com.elravia.new_music_marwa_loud.AudioCache.action.DOWNLOAD",
                                                    null, getApplicationContext(), AudioCacheService.class);
                                            downloadIntent.putExtra("com.elravia.new_music_marwa_loud.extra.FROM_URI", track.uri);
                                            downloadIntent.putExtra("com.elravia.new_music_marwa_loud.extra.AUTOPLAY", false);
                                            startService(downloadIntent);
                                            return true;
                                        }
                                    }
                                    break menuGroups;
                                // Cancelling needs a bound cache service; there is no intent
                                // fallback as for download and delete.
                                case 13:
                                    if (this.playlist != null && audioCacheService != null) {
                                        AudioItem track = this.playlist.getItem(itemId);
                                        if (track != null) {
                                            audioCacheService.cancel(track.uri);
                                            return true;
                                        }
                                    }
                                    break menuGroups;
                                case 14:
                                // Both play the row; they then fall through to the analytics calls
                                // and return true.
                                case 15:
                                    playTrack(itemId);
                                    break;
                                case 16:
                                    // Pause and stop apply only when this playlist is the one
                                    // playing and the row is its current track; otherwise nothing
                                    // is sent.
                                    if (audioService != null && this.playlist != null
                                            && this.playlist.isSameAs(audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                                        audioService.startIndex = 0;
                                        audioService.setAutoPlay(false);
                                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                                        return true;
                                    }
                                    break menuGroups;
                                // Case 17 sends stop under the same rule as pause in case 16.
                                case 17:
                                    if (audioService != null && this.playlist != null
                                            && this.playlist.isSameAs(audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                                        audioService.startIndex = 0;
                                        audioService.setAutoPlay(false);
                                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                                        return true;
                                    }
                                    break menuGroups;
                                // Case 18 rewinds. The current track of the active playlist is
                                // sought to 0 and its cached position reset. Any other row has
                                // only its cached position reset, if the cache service is bound.
                                // Rows are redrawn only if something changed.
                                case 18:
                                    if (audioService != null && this.playlist != null) {
                                        boolean changed = false;
                                        if (this.playlist.isSameAs(audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                                            audioService.startIndex = 0;
                                            audioService.setAutoPlay(false);
                                            audioService.seekTo(0);
                                            if (audioCacheService != null) {
                                                audioCacheService.setPosition(this.playlist.getItemUri(itemId), 0);
                                            }
                                            changed = true;
                                        } else if (audioCacheService != null) {
                                            audioCacheService.setPosition(this.playlist.getItemUri(itemId), 0);
                                            changed = true;
                                        }
                                        if (changed) {
                                            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                                            if (adapter != null) {
                                                adapter.notifyDataSetChanged();
                                                return true;
                                            }
                                        }
                                    }
                                    break menuGroups;
                                // Case 19 deletes the cached copy, through the bound service or
                                // else a DELETE intent.
                                case 19:
                                    if (this.playlist != null) {
                                        AudioItem track = this.playlist.getItem(itemId);
                                        if (track != null) {
                                            if (audioCacheService != null) {
                                                audioCacheService.delete(track.uri);
                                                return true;
                                            }
                                            Intent deleteIntent = new Intent("com.elravia.new_music_marwa_loud.AudioCache.action.DELETE",
                                                    null, getApplicationContext(), AudioCacheService.class);
                                            deleteIntent.putExtra("com.elravia.new_music_marwa_loud.extra.FROM_URI", track.uri);
                                            startService(deleteIntent);
                                            return true;
                                        }
                                    }
                                    break menuGroups;
                                default:
                                    return super.onContextItemSelected(item);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                            return true;
                        }
                }
            } else if (this.playlist != null) {
                AudioItem track = this.playlist.getItem(itemId);
                if (track != null) {
                    track.type.isLiveStream();
                    pendingTrackInfoItem = track;
                    showDialog(3);
                }
            }
            return true;
        }
        // An item id of -1 is not one of this activity's entries.
        return super.onContextItemSelected(item);
    }

    /**
     * Order matters: the music-controls stub is inflated before the buttons are looked up, since
     * they live in the inflated layout. Saved state is restored before choosing how to load the
     * playlist, because the load age depends on it.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio587330_activity_title);
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID (-1) lets the inflated layout keep the id from its own layout file.
            stub.setInflatedId(-1);
            if (stub.inflate() == null) {
                stub.setVisibility(8);
            }
        }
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
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // accentColor is -1 only on first creation, so it is resolved once.
        if (accentColor == -1) {
            accentColor = AppTitles.getIndex(this);
        }
        boolean restoringTrackInfo;
        if (bundle != null) {
            // restoringTrackInfo is true if the info dialog was open or a fetch was pending;
            // onCreate then loads with max age 0.
            restoringTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = bundle.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = bundle.getString("TrackInfoTitle");
            trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            trackInfoArtist = bundle.getString("TrackInfoArtist");
            trackInfoYear = bundle.getString("TrackInfoYear");
            trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            trackInfoDescription = bundle.getString("TrackInfoDescription");
            trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            statusText = bundle.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshProgressVisible = bundle.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }
        Intent intent = getIntent();
        if (intent != null) {
            // The auto-play extra is honoured only on fresh creation, so rotating the screen does
            // not restart playback.
            autoPlayTrackIndex = bundle == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            intent.getBooleanExtra("fromNotification", false);
        }
        pendingAutoPlay = false;
        // If the manager is idle, an expandable list is loaded from its file, and a plain one is
        // built from the resource arrays and shown at once. If the manager is busy, the result
        // arrives by broadcast. Expandability is recomputed only on fresh creation, because
        // otherwise it came from the bundle. Refresh progress is shown while the manager is
        // expanding.
        if (!Audio587330_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio587330_track_types,
                    R.array.Audio587330_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Audio587330/playlist_1026149_879380_587330";
                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this, R.array.Audio587330_track_files,
                        R.array.Audio587330_track_titles,
                        R.array.Audio587330_track_descriptions,
                        R.array.Audio587330_track_types);
                resourceBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.ownerClassName = getClass().getName();
                playlist = resourceBuilder.build();
                refreshPlaylistView();
            }
        } else {
            if (bundle == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio587330_track_types,
                        R.array.Audio587330_track_files);
            }
            if (Audio587330_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }
        // 3 is the music stream, so the hardware volume keys change music volume on this screen.
        setVolumeControlStream(3);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display defaultDisplay = ((WindowManager) getSystemService("window")).getDefaultDisplay();
        if (defaultDisplay != null) {
            lastRotation = defaultDisplay.getRotation();
        }
        // -1 selects the theme colours; onToolbarSwatchReady may repaint with a swatch colour
        // later.
        applyToolbarTheme(-1);
    }

    /**
     * Dialog 2 is the track info; both its OK button and its cancel clear showingTrackInfo so it
     * is not reopened after recreation. Dialog 3 is the indeterminate progress shown while
     * fetching. Cancelling it stops the fetch and removes the dialog, so the next showDialog(3)
     * builds it afresh. The cancel does nothing when no task is running.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        Audio587330.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio587330.this.showingTrackInfo = false;
                    }
                }).create();
            case 3:
                {
                    ProgressDialog dialog = new ProgressDialog(this);
                    dialog.setMessage(getString(R.string.getting_track_info));
                    dialog.setIndeterminate(true);
                    dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface di) {
                            if (Audio587330.this.metadataTask != null) {
                                Audio587330.this.metadataTask.cancel(true);
                                Audio587330.this.metadataTask = null;
                                Audio587330.this.pendingTrackInfoItem = null;
                                Audio587330.this.removeDialog(3);
                            }
                        }
                    });
                    return dialog;
                }
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Share is forced into the toolbar (2 means always shown) or removed when disabled. Refresh is
     * kept only when needRefreshAction, and any progress deferred by showRefreshAction is shown
     * now that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareOptionEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(2);
                if (item != null) {
                    item.setShowAsAction(2);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshProgressVisible) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * The fetch is cancelled so its callback does not post dialogs for a destroyed activity; the
     * service reference is dropped.
     */
    @Override
    protected void onDestroy() {
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Refresh saves the list position and re-expands the playlist. Repeat items act only with a
     * playlist. Share uses the service's now-playing text plus the uri of a remote current item,
     * else our current item. Shuffle items apply the mode but report not handled, so they also
     * reach the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.share:
                {
                    String text = "";
                    // The service's text is used whenever it is prepared, even if it is playing
                    // another playlist.
                    if (audioService != null && audioService.isPrepared()) {
                        String trackTitle = audioService.getNowPlayingText();
                        if (trackTitle != null && trackTitle.length() > 0
                                && !trackTitle.equals(getString(R.string.no_track))) {
                            text = getString(R.string.listening_to, trackTitle);
                        }
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null && currentItem.isRemote()) {
                            if (text.length() > 0) {
                                text = text + " ";
                            }
                            text = text + currentItem.uri;
                        }
                    } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                        text = getListeningText(playlist.getCurrentItem());
                    }
                    String shareText = text.length() == 0
                            ? getString(R.string.listening_to, AppTitles.getTitle(this, accentColor)) : text;
                    Intent intent = new Intent("android.intent.action.SEND");
                    intent.setType("text/plain");
                    intent.putExtra("android.intent.extra.TEXT", shareText);
                    startActivity(intent);
                    handled = true;
                    break;
                }
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        }
        return true;
    }

    /**
     * Saves the list position and play state each time the activity loses focus.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        retainingInstance = false;
    }

    /**
     * For id 2, each section (artist, album, year, status text, description) is shown with its
     * text when non-empty, otherwise its heading, line and text are GONE (8). A missing title
     * shows track_has_no_title. For id 3 the fetch starts; with no pending item the progress
     * dialog is dismissed.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (this.showingTrackInfo && trackInfoView != null) {
                TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(0);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(0);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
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
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(0);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(0);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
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
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(0);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(0);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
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
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(0);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(0);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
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
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(0);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(0);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(0);
                        // The scroll restore is posted because the ScrollView has no laid-out
                        // content yet; it runs only when the description is shown.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Audio587330.this.trackInfoScrollY);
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
        } else if (id == 3) {
            // Live streams go through Downloader unless their uri last failed. Asset items use
            // AssetMetadataTask on a file descriptor. Other items use RemoteMetadataTask on the
            // uri.
            final AudioItem item = this.pendingTrackInfoItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (isNewBadHtml(item.uri)) {
                        this.pendingTrackInfoItem = item;
                        Downloader.ResultListener listener = new Downloader.ResultListener() {
                            @Override
                            public void onResult(DownloadResult result) {
                                Audio587330.this.showTrackInfo(item, result);
                            }

                            @Override
                            public void onError(String message, int code) {
                                // Remembering the failed uri is what makes the next request for
                                // the same stream skip the fetch. onResult then shows the track
                                // with the empty result.
                                Audio587330.this.lastBadHtml = item.uri;
                            }
                        };
                        Downloader downloader = new Downloader(listener);
                        metadataTask = downloader;
                        downloader.execute(new String[]{item.uri});
                        return;
                    }
                    // A stream whose uri last failed skips the fetch and shows title and
                    // description only.
                    showTrackInfo(item, DownloadResult.empty());
                    return;
                }
                this.pendingTrackInfoItem = item;
                // Clears the task and pending item, then posts the UI work. The fields are read
                // back from item after saveToItem, so a null result shows whatever the item
                // already held.
                TrackInfoListener listener = new TrackInfoListener() {
                    @Override
                    public void onTrackInfo(final TrackInfo tags) {
                        Audio587330.this.metadataTask = null;
                        Audio587330.this.pendingTrackInfoItem = null;
                        if (Audio587330.this.handler != null) {
                            Audio587330.this.handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    Audio587330.this.removeDialog(3);
                                    if (tags != null) {
                                        tags.saveToItem(item);
                                    }
                                    Audio587330.this.trackInfoTitle = item.title;
                                    Audio587330.this.trackInfoAlbum = item.album;
                                    Audio587330.this.trackInfoArtist = item.artist;
                                    Audio587330.this.trackInfoYear = item.year;
                                    Audio587330.this.trackInfoShoutcast = "";
                                    Audio587330.this.trackInfoDescription = item.description;
                                    Audio587330.this.trackInfoScrollY = 0;
                                    Audio587330.this.showingTrackInfo = true;
                                    Audio587330.this.showDialog(2);
                                }
                            });
                        }
                    }
                };
                if (item.isAsset()) {
                    AssetMetadataTask assetTask = new AssetMetadataTask(listener);
                    metadataTask = assetTask;
                    try {
                        String uri = item.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        // The asset path is the playlist folder plus the uri. Example: folder
                        // "music" and uri "a.mp3" give "music/a.mp3". A null or empty folder uses
                        // the uri alone.
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        // If openFd throws, the fetch is abandoned and the progress dialog removed
                        // without showing any info.
                        e.printStackTrace();
                        metadataTask = null;
                        this.pendingTrackInfoItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    Audio587330.this.removeDialog(3);
                                }
                            });
                        }
                        return;
                    }
                }
                RemoteMetadataTask remoteTask = new RemoteMetadataTask(listener);
                metadataTask = remoteTask;
                remoteTask.execute(new String[]{item.uri});
                return;
            }
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        Audio587330.this.removeDialog(3);
                    }
                });
            }
        }
    }

    /**
     * Checks the submenu entries that match the saved shuffle and repeat modes; any repeat mode
     * other than ONE_TRACK or ALL_TRACKS checks repeat_mode_off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int checkedId = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * grantResults can be empty when the request was interrupted, hence the length check. Codes 1
     * to 3 map to sound types 1, 2 and 4 as in requestStoragePermission. Pending fields are
     * cleared for every code, including ones passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setTrackAsRingtone(this.pendingTrackIndex, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setTrackAsRingtone(this.pendingTrackIndex, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setTrackAsRingtone(this.pendingTrackIndex, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionRequest = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Only expandable playlists react. An EXPANDED status triggers a new expansion, and SAVED
     * reloads the file with a one-day maximum age. Other statuses change nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio587330_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Keys match those read in onCreate, including the LastBad7Html spelling. The dialog's scroll
     * is read live from its view, so it is current at save time.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (pendingTrackInfoItem != null) {
            bundle.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        bundle.putString("LastBad7Html", lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", refreshProgressVisible);
        bundle.putBoolean("NeedRefreshAction", needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        bundle.putString("StatusText", statusText);
    }

    /**
     * Binds with the START action, where flag 1 creates the service if needed, unless bound or
     * already binding. Each receiver is registered only while its field is null, and onStop
     * unregisters and nulls it, so repeated starts never register twice. The UI is refreshed last
     * with whatever service reference is held.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.elravia.new_music_marwa_loud.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.elravia.new_music_marwa_loud.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, 1);
        }
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.elravia.new_music_marwa_loud.broadcast.STATE_CHANGED");
            filter.addAction("com.elravia.new_music_marwa_loud.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.elravia.new_music_marwa_loud.broadcast.POSITION_CHANGED");
            filter.addAction("com.elravia.new_music_marwa_loud.broadcast.TRACK_CHANGED");
            filter.addAction("com.elravia.new_music_marwa_loud.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.elravia.new_music_marwa_loud.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.elravia.new_music_marwa_loud.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.elravia.new_music_marwa_loud.Audio587330.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.elravia.new_music_marwa_loud.Audio587330.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.elravia.new_music_marwa_loud.Audio587330.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.elravia.new_music_marwa_loud.Audio587330.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.elravia.new_music_marwa_loud.Audio587330.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        refreshPlaybackUi();
    }

    /**
     * An expandable playlist is saved unless the manager is already saving or expanding. The
     * player is unbound only if bound, since unbinding an unbound connection throws. View caches
     * are dropped so the next start looks them up again, and refresh progress is hidden.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio587330_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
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
        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    /**
     * A background of -1 means no swatch colour, so the layout keeps its colour while the icon
     * colour is still applied.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int iconColor) {
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarTheme(iconColor);
    }

    @Override
    protected void onUserLeaveHint() {}

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.elravia.new_music_marwa_loud.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.elravia.new_music_marwa_loud.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * LOADED and EXPANDED adopt the manager's current playlist, apply the saved modes, sync it to
     * the service, rebuild the list and redraw the indicators. LOADED also saves it, refreshes
     * playback UI and resumes the blink. EXPANDED hides refresh progress. NOT_LOADED falls back to
     * expanding from resources, and ERROR hides progress only for ERROR_EXPANDING.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean loaded = "com.elravia.new_music_marwa_loud.Audio587330.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action);
            boolean syncService = true;
            if (loaded) {
                // Decided before this.playlist is replaced: the service is updated only when bound
                // and holding no playlist or one matching the old list, so a different playlist
                // playing elsewhere is not taken over.
                if (Audio587330.this.audioService == null
                        || Audio587330.this.audioService.getPlaylist() != null
                        && !Audio587330.this.audioService.getPlaylist().isSameAs(Audio587330.this.playlist)) {
                    syncService = false;
                }
                Playlist.RepeatMode repeatMode = Audio587330.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio587330.this.getShuffleMode();
                Playlist newPlaylist = Audio587330_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    Audio587330.this.playlist = newPlaylist;
                    Audio587330.this.playlist.repeatMode = repeatMode;
                    Audio587330.this.playlist.shuffleMode = shuffleMode;
                    Audio587330.this.syncServicePlaylist(Audio587330.this.playlist);
                    Audio587330.this.refreshPlaylistView();
                    Audio587330.this.updateModeIndicators();
                    Audio587330.this.savePlaylist();
                    if (syncService) {
                        Audio587330.this.audioService.setPlaylist(Audio587330.this.playlist);
                        Audio587330.this.audioService.startIndex = 0;
                    }
                    Audio587330.this.refreshPlaybackUi();
                    if (Audio587330.this.audioService != null && Audio587330.this.isPlayingThisPlaylist()
                            && Audio587330.this.audioService.getPlayState() == AudioService.PlayState.Paused) {
                        Audio587330.this.startBlink();
                    }
                }
                return;
            }
            if ("com.elravia.new_music_marwa_loud.Audio587330.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                Audio587330.this.expandPlaylist();
                return;
            }
            if ("com.elravia.new_music_marwa_loud.Audio587330.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (Audio587330.this.audioService == null
                        || Audio587330.this.audioService.getPlaylist() != null
                        && !Audio587330.this.audioService.getPlaylist().isSameAs(Audio587330.this.playlist)) {
                    syncService = false;
                }
                Playlist.RepeatMode repeatMode = Audio587330.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio587330.this.getShuffleMode();
                Playlist newPlaylist = Audio587330_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    Audio587330.this.playlist = newPlaylist;
                    Audio587330.this.playlist.repeatMode = repeatMode;
                    Audio587330.this.playlist.shuffleMode = shuffleMode;
                    Audio587330.this.syncServicePlaylist(Audio587330.this.playlist);
                    Audio587330.this.refreshPlaylistView();
                    Audio587330.this.updateModeIndicators();
                    if (syncService) {
                        Audio587330.this.audioService.setPlaylist(Audio587330.this.playlist);
                        Audio587330.this.audioService.startIndex = 0;
                    }
                }
                Audio587330.this.hideRefreshAction();
                return;
            }
            // PlaylistStatus.valueOf throws for an unknown status name; saving and loading errors
            // change nothing here.
            if (!"com.elravia.new_music_marwa_loud.Audio587330.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.elravia.new_music_marwa_loud.Audio587330.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.elravia.new_music_marwa_loud.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            Audio587330.this.hideRefreshAction();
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
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Every broadcast is ignored unless the service is playing this playlist. STATE_CHANGED
     * updates the buttons, blink and title per state, then redraws the rows. POSITION_CHANGED
     * moves the seek bar and label, NOW_PLAYING_TEXT_CHANGED updates the title, and ERROR shows
     * its message as the title. TRACK_CHANGED has no effect.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!Audio587330.this.isPlayingThisPlaylist()) {
                return;
            }
            if ("com.elravia.new_music_marwa_loud.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.elravia.new_music_marwa_loud.extra.STATE");
                intent.getIntExtra("com.elravia.new_music_marwa_loud.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlayState.valueOf(stateName)) {
                    // Preparing shows the pause button and resets position while the track loads,
                    // so the controls react before playback begins.
                    case Preparing:
                        if (Audio587330.this.audioService != null) {
                            Audio587330.this.setTrackTitle(Audio587330.this.audioService.getNowPlayingText());
                        }
                        Audio587330.this.updatePlayPauseButtons(true);
                        Audio587330.this.resetBlink();
                        if (Audio587330.this.seekBar != null) {
                            Audio587330.this.seekBar.setProgress(0);
                        }
                        Audio587330.this.setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        // Stopped blanks the title unless it already reads no_track.
                        Audio587330.this.resetProgress();
                        Audio587330.this.updatePlayPauseButtons(false);
                        Audio587330.this.resetBlink();
                        if (Audio587330.this.statusText != null
                                && !Audio587330.this.statusText.equals(Audio587330.this.getString(R.string.no_track))) {
                            Audio587330.this.setTrackTitle("");
                        }
                        break;
                    case Playing:
                        // Playing runs the full refresh, which also restarts the one-second
                        // progress updater.
                        Audio587330.this.refreshPlaybackUi();
                        Audio587330.this.updatePlayPauseButtons(true);
                        Audio587330.this.resetBlink();
                        break;
                    case Paused:
                        Audio587330.this.updatePlayPauseButtons(false);
                        Audio587330.this.startBlink();
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = Audio587330.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.elravia.new_music_marwa_loud.broadcast.POSITION_CHANGED".equals(action)) {
                if (Audio587330.this.seekBar != null) {
                    // SEEK_POSITION defaults to 0 when the extra is missing.
                    int position = intent.getIntExtra("com.elravia.new_music_marwa_loud.extra.SEEK_POSITION", 0);
                    Audio587330.this.seekBar.setProgress(position);
                    Audio587330.this.setCurrentTimeText(TimeFormatter.format(position));
                }
                return;
            }
            if ("com.elravia.new_music_marwa_loud.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.elravia.new_music_marwa_loud.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track. Non-empty text is blanked if the service is stopped
                // and the title already shows something other than no_track, matching the Stopped
                // handling above.
                if (nowPlaying != null && nowPlaying.length() != 0) {
                    if (Audio587330.this.audioService != null
                            && Audio587330.this.audioService.getPlayState() == AudioService.PlayState.Stopped
                            && Audio587330.this.statusText != null
                            && !Audio587330.this.statusText.equals(Audio587330.this.getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                } else {
                    nowPlaying = Audio587330.this.getString(R.string.no_track);
                }
                Audio587330.this.setTrackTitle(nowPlaying);
                return;
            }
            if (!"com.elravia.new_music_marwa_loud.broadcast.TRACK_CHANGED".equals(action)
                    && "com.elravia.new_music_marwa_loud.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.elravia.new_music_marwa_loud.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    Audio587330.this.setTrackTitle(errorMessage);
                }
            }
        }
    }

    // Brings the cache states of the playlist's items in line with the files and the player.
    final class PlaylistCacheTask extends AsyncTask {
        /**
         * doInBackground dereferences this activity, so it must be assigned before execute.
         */
        Audio587330 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = activity.playlist;
            boolean changed = false;
            if (playlist != null && activity.audioCacheService != null) {
                boolean storageAvailable = NetworkUtils.isStorageAvailable();
                boolean connected = NetworkUtils.isConnected();
                if (activity.audioService != null) {
                    boolean playingThisPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When another playlist is playing, the placeholder from AudioItem.empty()
                    // stands in as the item isCurrent compares against.
                    AudioItem currentItem = playingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null) {
                            String uri = track.uri;
                            boolean isCurrent = track.isSameAs(currentItem);
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getStatus(uri);
                                // A pinned entry loses its pin when storage is not available or its
                                // file is gone. An unpinned DOWNLOADED entry is pinned if its file
                                // is there and reset to NONE if it is not.
                                if (cacheItem.downloaded) {
                                    if (!(storageAvailable && activity.cachedFileExists(cacheItem.fileName))) {
                                        activity.audioCacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageAvailable && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setDownloaded(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                // The state tested below is taken from the CacheItem fetched
                                // before the pin updates above.
                                CacheItem.CacheState state = cacheItem.state;
                                // QUEUED entries are passed to download only when
                                // connected and the track is a remote, non-live
                                // file.
                                if (connected && state == CacheItem.CacheState.QUEUED) {
                                    if (track.isRemote() && !track.type.isLiveStream()) {
                                        activity.audioCacheService.download(track.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!playingThisPlaylist || !isCurrent)) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The service's current track of this playlist gets STREAMING or
                            // PLAYING while playing and PAUSED when paused; any other state leaves
                            // its entry unchanged.
                            if (playingThisPlaylist && isCurrent) {
                                AudioCacheService service;
                                CacheItem.CacheState newState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        service = activity.audioCacheService;
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        service = activity.audioCacheService;
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    service = activity.audioCacheService;
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                service.setStatus(uri, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a player only the pin-versus-file check runs, with the same outcomes
                    // as in the branch above.
                    int size = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null) {
                            String uri = track.uri;
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getStatus(uri);
                                if (cacheItem.downloaded) {
                                    if (storageAvailable && activity.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setDownloaded(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setDownloaded(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {}

        /**
         * The list is redrawn only if the task was not cancelled, something changed, and the
         * activity still has its RecyclerView.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
