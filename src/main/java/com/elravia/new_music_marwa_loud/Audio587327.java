/*
 * Shows one audio playlist as a list with play, pause, previous, next, shuffle and repeat
 * controls, and drives a separately running player service with start intents while reading its
 * state through a bound reference. The playlist is either built straight from string-array
 * resources or, when those resources mark it expandable, loaded and expanded by a playlist manager
 * service whose results arrive as local broadcasts and replace the playlist field. onStart binds
 * the player and registers three local receivers, and onStop unbinds and unregisters them, so
 * service callbacks and broadcasts are handled between those two calls. Shuffle and repeat choices
 * are kept in shared preferences and copied into both the screen's playlist and the service's. A
 * per-row context menu offers track info, fetched behind a progress dialog, setting the track as
 * ringtone, notification or alarm sound after the needed permissions, sharing, and actions on
 * cached downloads.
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

import com.elravia.new_music_marwa_loud.Playlist.AdvanceReason;
import com.elravia.new_music_marwa_loud.Playlist.RepeatMode;
import com.elravia.new_music_marwa_loud.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

public class Audio587327 extends AndromoActivity
    implements
    View.OnClickListener, PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnTrackContextListener {
    /**
     * Obtained in onCreate. All three receivers are registered on it in onStart and removed from
     * it in onStop, so it must exist before onStart runs.
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Static, so it is shared by every instance of this screen; it is only consulted by
     * isParentReachable.
     */
    private static AndromoActivity.ActivityHelper themeChecker = new AndromoActivity.ActivityHelper();
    private static boolean firstLaunch = true;
    /**
     * Last text written to the title view by setTrackTitle. updateControls compares it with the
     * no-track string to decide whether fresh now-playing text should replace it, and it is saved
     * and restored across recreation.
     */
    private String statusText;
    /**
     * Each receiver field is non-null exactly while that receiver is registered: created and
     * registered in onStart, unregistered and cleared in onStop, so the null checks in onStart
     * prevent a second registration.
     */
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    /**
     * Taken from the binder in onServiceConnected and cleared only in onDestroy, not on
     * disconnect, so every use below checks it for null rather than relying on serviceBound.
     */
    private AudioService audioService;
    /**
     * Set only when cacheConnection connects. Cache context actions fall back to start intents for
     * the cache service while it is null.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    /**
     * Cancelled and cleared in onStop; onPostExecute also checks isCancelled before touching the
     * list.
     */
    private CacheSyncTask cacheTask;
    /**
     * Content view of the track info dialog, inflated in onCreateDialog. onPrepareDialog fills it
     * and onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * The trackInfo fields hold the text of the track info dialog. They are written before
     * showDialog(2), read by onPrepareDialog and saved in onSaveInstanceState so a recreated
     * screen can show the same dialog again.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched behind dialog 3. It is saved as a parcelable, so after
     * recreation onPrepareDialog finds it and starts the fetch again.
     */
    AudioItem pendingItem;
    /**
     * Running fetch task. It is cancelled when the progress dialog is cancelled or the screen is
     * destroyed, and cleared when a result arrives.
     */
    MetadataTask pendingTask;
    private AudioCacheApi pendingService;
    /**
     * URL of the last live stream whose status fetch reported an error. isNewHtml compares against
     * it so the same URL is not fetched again. Being volatile, a write from any thread is seen by
     * the next read.
     */
    volatile String lastBadHtml;
    /**
     * True when the resources describe a playlist that the manager must load or expand. It gates
     * saving in onStop and reloading in onRestart, and is saved across recreation.
     */
    private boolean playlistExpandable;
    /**
     * Together with autoPlayTrack, asks for playback once both the playlist and the service exist.
     * onServiceConnected and refreshList clear it after their first attempt.
     */
    private boolean autoPlayFirst;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh action whose expanded action view serves as the busy indicator. Null before the menu
     * exists and whenever the menu drops the refresh item.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a refresh animation requested before the menu existed; onCreateOptionsMenu starts it
     * once refreshMenuItem is available. Saved across recreation.
     */
    private boolean progressPending;
    /**
     * Whether the options menu keeps its refresh item; set only for expandable playlists.
     */
    private boolean refreshNeeded;
    /**
     * True while the track info dialog is meant to be open. It decides whether onPrepareDialog
     * fills the view, whether the scroll offset is saved, and which maxAge onCreate passes to
     * loadPlaylist.
     */
    boolean showingTrackInfo;
    /**
     * Menu sound type (1 ringtone, 2 notification, 3 alarm) and row waiting on a permission flow.
     * Both return to -1 whenever a flow finishes, is declined or is cancelled.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    private Playlist playlist;
    /**
     * Replaced in onStart from PodcastPreferences.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One toast reused by showToast, so each new message replaces the text of the same toast.
     */
    private Toast toast = null;
    /**
     * Both colors are overwritten by applyThemeColors in onCreate and again when the toolbar
     * swatch is ready, before any indicator is tinted.
     */
    private int textColor = -536870913;
    private int accentColor = -536870913;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView currentTimeView;
    /**
     * serviceBindRequested blocks a second bindService between the request and the connection;
     * onStop resets both flags when it unbinds.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    private TextView totalTimeView;
    private TextView titleView;
    /**
     * Each menu flag decides both whether the matching context menu entry is added and whether its
     * selection is acted on.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * When set, the share item is forced into the toolbar; otherwise it is removed from the menu.
     */
    private boolean showShareAction = true;

    /**
     * Index handed to AppTitles for the fallback share text; looked up once in onCreate while it
     * is still -1.
     */
    int listeningToIndex = -1;
    /**
     * Toggled on each blinker tick so the current-time view alternates between visible and
     * invisible.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity, so posted runnables run on the thread that built it; fetch
     * callbacks post through it before touching dialogs or fields shown in them.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation read once in onCreate.
     */
    private int rotation = -1;
    /**
     * Row to start as soon as both the playlist and the service are ready, read from the
     * AutoPlayTrack intent extra on a fresh start only; -1 means none.
     */
    private int autoPlayTrack = -1;

    /**
     * Receives the player connection requested in onStart or playTrack; after connecting it
     * refreshes controls, reconciles playlists and runs any pending auto-play.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The service object is taken from the binder's serviceRef; all later code checks
            // audioService for null.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            // Controls are refreshed right away, before the two playlists are reconciled below.
            updateControls();

            // Paused playback of this list blinks the clock.
            if (audioService != null && Audio587327.this.isPlayingThisPlaylist() && audioService.getPlayState() == AudioService.PlayState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }

            // Reconciles the screen's list with the service's. A non-empty service list that
            // isSameAs this one replaces the screen's field, so both share one object with the
            // service's index and state; a null or empty service list receives the screen's list;
            // a different non-empty list stays in the service untouched.
            if (playlist != null && audioService != null) {
                Playlist p = audioService.getPlaylist();

                if (p != null && p.size() != 0) {
                    if (playlist.isSameAs(p)) {
                        playlist = p;

                        // Every place that attaches a list in this class follows it with
                        // startIndex 0 and setAutoPlay(false). Playing is requested separately
                        // with a play intent.
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        // The adapter is pointed at the shared object so row highlighting follows
                        // the service's index.
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(p);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }

                // Pending auto-play runs here because it needs both the playlist and the service.
                // autoPlayTrack wins over autoPlayFirst, and both are cleared after one attempt.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);

                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                } else if (autoPlayFirst) {
                    playTrack(0);

                    autoPlayFirst = false;
                }
            }

            // Indicators are redrawn from the stored preferences, not from the service's modes.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // Keeps the cache service object from its binder for the cache context actions and
            // CacheSyncTask.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            // The shared cache data file name is passed first and this screen's own cache file
            // name second, in that order.
            audioCacheService.checkSubscribedAudioFile("audio_cache.dat");
            audioCacheService.setCurrentAudioFile("Audio587327_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // pendingService is tied to the cache binding and dropped with it.
            pendingService = null;
        }
    };

    /**
     * Each tick flips currentTimeView between visible and invisible. It is started when this
     * playlist is paused in the service and stopped by stopBlinking.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Builds share text for one item. Without a title it uses the uri alone; with a title it adds
     * the non-empty artist, album and year in parentheses separated by commas, and remote items
     * also get their uri after a space. Example: title Song, artist empty, album Best, year Y on a
     * local item gives Song (Best, Y).
     */
    private String nowPlayingText(AudioItem item) {
        String text = "";

        if (item != null) {
            String title = item.title;

            if (title == null || title.length() <= 0) {
                String url = item.uri;

                if (url != null && url.length() > 0) {
                    text = item.uri;
                }
            } else {
                String artist = item.artist;
                String album = item.album;
                String detail = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasDetail = detail != null && detail.length() > 0;
                String nowPlaying = title;

                // Parentheses are added only when at least one detail is present, so a bare title
                // stays as it is.
                if (hasArtist || hasAlbum || hasDetail) {
                    nowPlaying += " (";

                    if (hasArtist) {
                        nowPlaying += artist;

                        if (hasAlbum) {
                            nowPlaying += ", " + album;
                        }

                        if (hasDetail) {
                            nowPlaying += ", " + detail;
                        }
                    } else if (hasAlbum) {
                        nowPlaying += album;

                        if (hasDetail) {
                            nowPlaying += ", " + detail;
                        }
                    } else if (hasDetail) {
                        nowPlaying += detail;
                    }

                    nowPlaying += ")";
                }

                // Remote items append their uri so the shared text carries a link to the stream or
                // file.
                if (item.isRemote()) {
                    if (nowPlaying.length() > 0) {
                        nowPlaying += " ";
                    }

                    text = nowPlaying + item.uri;
                } else {
                    text = nowPlaying;
                }
            }
        }

        // Every result passes through the listening_to format string, including when text stayed
        // empty because the item or its uri was missing.
        return this.getString(R.string.listening_to, text);
    }

    /**
     * Second step of setting a sound. With storage write permission already granted it calls
     * setAsSound at once; otherwise it asks for the permission with the menu type as request code,
     * so onRequestPermissionsResult can apply the same mapping. The pending fields are stored
     * first because the dialog listeners and the permission callback read them later.
     */
    private void requestStorageAndSet(final int type, final int trackIndex) {
        this.pendingRequestCode = type;
        this.pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // When the platform says a rationale should be shown, the user first confirms a
            // dialog: OK launches the permission request, while Cancel, any other button or
            // dismissing drops the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(
                    getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int button) {
                            switch (button) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(
                                        Audio587327.this,
                                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                        pendingRequestCode
                                    );
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    pendingRequestCode = -1;
                                    pendingTrackIndex = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog) {
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                        }
                    }
                );
            } else {
                ActivityCompat.requestPermissions(
                    this,
                    new String[] {"android.permission.WRITE_EXTERNAL_STORAGE"},
                    type
                );
            }
        } else {
            // Menu types 1 and 2 pass through unchanged, while type 3 becomes sound code 4, the
            // alarm code in getSoundTypeName. Any other type does nothing but still clears the
            // pending fields.
            switch (type) {
                case 1:
                    setAsSound(trackIndex, 1);
                    break;
                case 2:
                    setAsSound(trackIndex, 2);
                    break;
                case 3:
                    setAsSound(trackIndex, 4);
                    break;
            }

            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist. maxAge is in
     * milliseconds; callers pass 0 or 86400000, which is 24 hours. The outcome arrives at
     * PlaylistManagerReceiver as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(final long maxAge) {
        final Intent intent = new Intent("com.elravia.new_music_marwa_loud.Audio587327.PlaylistManager.action.LOAD", null, this, Audio587327_PlaylistManager.class);

        intent.putExtra("com.elravia.new_music_marwa_loud.PlaylistManager.extra.FILENAME", "Audio587327_playlist.json");
        intent.putExtra("com.elravia.new_music_marwa_loud.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

        this.startService(intent);
    }

    /**
     * Completes a live-stream info request. The pending fields are cleared at once; then, on the
     * handler's thread, the progress dialog is closed, the title and status text are built and the
     * info dialog opens. With a non-empty song title it is added after a blank line, giving title,
     * empty line, song.
     */
    private void showTrackInfo(final AudioItem item, final DownloadResult result) {
        Audio587327.this.pendingTask = null;
        Audio587327.this.pendingItem = null;
        if (Audio587327.this.handler != null) {
            Audio587327.this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    Audio587327.this.removeDialog(3);

                    String trackInfoShoutcast = "";

                    // A null result, or the very object DownloadResult.empty() returns, leaves the
                    // status block empty and the title as the item's own.
                    if (result != null && result != DownloadResult.empty()) {
                        String lineSeparator = System.getProperty("line.separator");

                        if (result.getSongTitle().length() > 0) {
                            Audio587327.this.trackInfoTitle = item.title + lineSeparator + lineSeparator + result.getSongTitle();
                        } else {
                            Audio587327.this.trackInfoTitle = item.title;
                        }

                        // A nonzero status picks the online text, zero the offline text. The five
                        // lines are joined with the platform line separator: state, current and
                        // unique listeners, peak, maximum and bitrate.
                        trackInfoShoutcast = Audio587327.this.getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator +
                            Audio587327.this.getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + lineSeparator +
                            Audio587327.this.getString(R.string.metadata_peak_listeners, result.peakListeners) + lineSeparator +
                            Audio587327.this.getString(R.string.metadata_max_listeners, result.maxListeners) + lineSeparator +
                            Audio587327.this.getString(R.string.metadata_bitrate, result.bitrate);
                    } else {
                        Audio587327.this.trackInfoTitle = item.title;
                    }

                    Audio587327.this.trackInfoShoutcast = trackInfoShoutcast;
                    // Artist, album and year are blanked so values from an earlier dialog do not
                    // appear for this stream.
                    Audio587327.this.trackInfoArtist = "";
                    Audio587327.this.trackInfoAlbum = "";
                    Audio587327.this.trackInfoYear = "";
                    Audio587327.this.trackInfoDescription = item.description;
                    Audio587327.this.trackInfoScrollY = 0;
                    Audio587327.this.showingTrackInfo = true;
                    Audio587327.this.showDialog(2);

                    Audio587327.this.isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Tints the shuffle button with the text color while shuffling, and with the accent color and
     * the plain shuffle icon in any other mode.
     */
    private void updateShuffleIndicator(ShuffleMode mode) {
        ImageButton shuffle = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            switch (mode) {
                case SHUFFLE:
                    shuffle.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                    shuffle.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffle.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffle.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffle.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies a shuffle mode to the screen's playlist and separately to the service's, then
     * redraws the indicator, stores the mode under PLAYLIST_MODE and shows an optional toast. When
     * switching on, the service list is skipped if its order already matches the screen's list, so
     * one object shared by both fields is shuffled only once.
     */
    private void setShuffleMode(ShuffleMode mode, String text) {
        Playlist mgrPlaylist = playlist;

        if (mgrPlaylist != null) {
            mgrPlaylist.shuffleMode = mode;
            if (mode == ShuffleMode.SHUFFLE) {
                mgrPlaylist.shuffle();
            }
        }

        Playlist serviceList = audioService != null ? audioService.getPlaylist() : null;

        if (serviceList != null) {
            serviceList.shuffleMode = mode;
            if (mode == ShuffleMode.SHUFFLE && (playlist != null ? !serviceList.hasSameOrder(playlist) : true)) {
                serviceList.shuffle();
            }
        }

        updateShuffleIndicator(mode);

        SharedPreferences settings = getPrefs();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes before returning, so getShuffleMode called right after reads the
                // new mode.
                editor.commit();
            }
        }

        if (text != null && text.length() > 0) {
            this.showToast(text);
        }
    }

    /**
     * OFF shows the plain repeat icon in the accent color, ONE_TRACK the repeat-one icon in the
     * text color, and ALL_TRACKS the plain icon in the text color.
     */
    private void updateRepeatIndicator(RepeatMode mode) {
        ImageView repeat = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            switch (mode) {
                case OFF:
                    repeat.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeat.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeat.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeat.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeat.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeat.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Unlike shuffle, the service receives the repeat mode through its own setter rather than
     * through its playlist; the screen's playlist copy, the indicator and the REPEAT_MODE
     * preference follow.
     */
    private void setRepeatMode(RepeatMode mode, String text) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        Playlist p = playlist;
        if (p != null) {
            p.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        SharedPreferences settings = getPrefs();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (text != null && text.length() > 0) {
            showToast(text);
        }
    }

    /**
     * OK and Cancel share one click listener, which tells them apart by its button argument; back
     * or a touch outside goes to cancelListener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only when playing is true and the
     * service holds this playlist, so playback of another list shows play here.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean isPlaying = playing && this.isPlayingThisPlaylist();

        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }

        if (this.playButton != null) {
            if (isPlaying) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }

        if (this.pauseButton != null) {
            if (isPlaying) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True for a non-null URL that differs from the last one that failed; null is never new.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(this.lastBadHtml);
    }

    /**
     * First step of setting a sound when the write-settings grant is missing. After the user
     * confirms, the system page for this package opens, and onActivityResult picks up request code
     * 50 to continue with requestStorageAndSet using the stored type and row.
     */
    private void requestWriteSettings(final int type, final int trackIndex) {
        this.pendingRequestCode = type;
        this.pendingTrackIndex = trackIndex;

        showConfirmDialog(
            getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int button) {
                    switch (button) {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            // The package: uri points the settings page at this app's own entry.
                            intent.setData(Uri.parse("package:com.elravia.new_music_marwa_loud"));

                            // 50 is the request code checked in onActivityResult
                            startActivityForResult(intent, 50);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog) {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
            }
        );
    }

    /**
     * Hands a newly loaded or expanded playlist to the service while keeping the service's
     * position. If the service's list neither equals the screen's old list nor isSameAs the new
     * one, the service is left alone. Otherwise the new list receives the service's current index
     * and play state before being attached.
     */
    private void attachPlaylistToService(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureInitialized();

                // When the service list equals the screen's list, the index search is skipped and
                // only the play state is copied.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }

                    int index = servicePlaylist.getCurrentIndex();

                    // The service's index is trusted only while it points at the item the service
                    // reports as current; otherwise that item is looked up in the new list, first
                    // as an item and then by uri. Example: service at index 3 while its current
                    // item now sits at row 5 of the new list gives 5.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();

                        if (item != null) {
                            index = newPlaylist.indexOf(item);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    // A result of -1 or any index outside the new list leaves the new list's own
                    // current index.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                newPlaylist.playState = audioService.getPlayState();
            }

            // Also reached when the service had no list at all; the new list is then attached
            // without any index carry-over.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Empty or null messages are ignored; the toast is created once and then only its text
     * changes.
     */
    private void showToast(String msg) {
        if (msg != null && msg.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (this.toast != null) {
                this.toast.setText(msg);
                this.toast.show();
            }
        }
    }

    /**
     * A color of -1 means none was supplied: the text color then comes from the toolbar theme's
     * primary text color, or stays unchanged when that theme attribute resolves to 0. The accent
     * becomes the theme's secondary text color derived from the text color, or simply equals the
     * text color.
     */
    private void applyThemeColors(int color) {
        int themeResId;

        if (color == -1) {
            themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                this.textColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, themeResId));
            }
        } else {
            this.textColor = color;
        }

        this.accentColor = this.textColor;

        themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            this.accentColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, themeResId), this.textColor);
        }

        // Playback buttons, title and times take the text color; shuffle and repeat take the
        // accent, which the indicator methods later replace per mode.
        ImageView image = (ImageView) this.findViewById(R.id.play);
        if (image != null) {
            image.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }

        image = (ImageView) this.findViewById(R.id.pause);
        if (image != null) {
            image.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }

        TextView text = (TextView) this.findViewById(R.id.track_title);
        if (text != null) {
            text.setTextColor(this.textColor);
        }

        text = (TextView) this.findViewById(R.id.time_current);
        if (text != null) {
            text.setTextColor(this.textColor);
        }

        image = (ImageView) this.findViewById(R.id.prev);
        if (image != null) {
            image.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }

        image = (ImageView) this.findViewById(R.id.next);
        if (image != null) {
            image.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }

        image = (ImageView) this.findViewById(R.id.indicator_shuffle);
        if (image != null) {
            image.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        image = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (image != null) {
            image.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        text = (TextView) this.findViewById(R.id.time_total);
        if (text != null) {
            text.setTextColor(this.textColor);
        }
    }

    /**
     * Starts the ringtone service for one row after a chain of checks, each failure giving a long
     * toast: external storage mounted, a playlist present, a valid row with an item, no live
     * stream, and a phone for ringtones. type is a sound code, 1, 2 or 4, the only values
     * getSoundTypeName accepts.
     */
    private void setAsSound(final int trackIndex, final int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            AudioItem item = null;
            Playlist p = this.playlist;

            if (p != null) {
                if (p.isValidIndex(trackIndex)) {
                    item = p.getItem(trackIndex);
                }

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, this.getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    } else if (this.hasPhone() || type != 1) {
                        Intent intent = new Intent(this, SetRingtoneService.class);

                        intent.putExtra("com.elravia.new_music_marwa_loud.SetRingtoneService.AUDIO_ITEM", item);
                        // The playlist folder travels with the item so the service can locate a
                        // bundled file.
                        intent.putExtra("com.elravia.new_music_marwa_loud.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("com.elravia.new_music_marwa_loud.SetRingtoneService.RINGTONE_TYPE", type);

                        this.startService(intent);
                    } else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, this.getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The view is looked up once and cached; onStop does not clear this cache.
     */
    private void setCurrentTime(String timeString) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) this.findViewById(R.id.time_current);
        }

        if (this.currentTimeView != null) {
            this.currentTimeView.setText(timeString);
        }
    }

    /**
     * Marks the row current, attaches the list to the service and sends a play intent carrying the
     * row. The item comes from the adapter, so with no adapter, no item at that row or no service,
     * nothing is sent although the playlist's index has already moved. When not yet bound, the
     * same intent is used for bindService and onServiceConnected refreshes the controls.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        Playlist p = playlist;
        AudioItem item = adapter != null ? adapter.getItem(index) : null;

        if (item != null && audioService != null) {
            audioService.setPlaylist(p);

            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, Audio587327.this, audioService.getClass());

            intent.putExtra("com.elravia.new_music_marwa_loud.extra.TRACK_INDEX", index);

            startService(intent);

            // Clearing the cached title view makes updateControls treat the title as stale and
            // fetch the now-playing text again.
            titleView = null;

            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateControls();
            }
        }
    }

    /**
     * Lower-casing the fixed word gives audio_event.
     */
    private static String getAnalyticsEvent() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps sound codes 1, 2 and 4 to display names. Any other code, including menu type 3, throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        int typeId;

        switch (type) {
            case 1:
                typeId = R.string.ringtone;
                break;
            case 2:
                typeId = R.string.notification_sound;
                break;
            case 4:
                typeId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(typeId);
    }

    /**
     * The text is stored in statusText even when the view cannot be found, so it is still saved
     * and compared later.
     */
    private void setTrackTitle(String title) {
        this.statusText = title;
        if (titleView == null) {
            titleView = (TextView) this.findViewById(R.id.track_title);
        }

        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Registers a fresh playlist descriptor with the manager as its current playlist, then asks
     * the manager to expand it from the four resource arrays and save the result to the JSON file.
     * Shuffle and repeat come from preferences. The refresh animation runs until PLAYLIST_EXPANDED
     * or an ERROR_EXPANDING broadcast stops it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.elravia.new_music_marwa_loud.Audio587327.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio587327_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);

        // The name and ownerClassName match those used in onCreate and must be kept in step with them.
        builder.name = "Audio587327/playlist_1026149_879380_587327";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();

        // The descriptor is handed over through the manager's static setter, not inside the
        // intent.
        Audio587327_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.elravia.new_music_marwa_loud.PlaylistManager.extra.FILES_RES_ID", R.array.Audio587327_track_files);
        intent.putExtra("com.elravia.new_music_marwa_loud.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio587327_track_titles);
        intent.putExtra("com.elravia.new_music_marwa_loud.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio587327_track_descriptions);
        intent.putExtra("com.elravia.new_music_marwa_loud.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio587327_track_types);
        intent.putExtra("com.elravia.new_music_marwa_loud.PlaylistManager.extra.FILENAME", "Audio587327_playlist.json");
        // SAVE_AFTER_EXPANDING asks for the expanded list to be written to the same JSON file that
        // loadPlaylist reads.
        intent.putExtra("com.elravia.new_music_marwa_loud.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Creates the adapter on first use and afterwards swaps the playlist into it. It then scrolls
     * to the row saved by savePlaybackState and handles any pending auto-play. Auto-play starts a
     * track only while the service is stopped, or is paused on another playlist, so a service
     * that is playing is left alone.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio587327));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences settings = Audio587327.this.getPreferences(Context.MODE_PRIVATE);
        if (settings != null) {
            // listIndex is the first fully visible row saved by savePlaybackState, or 0 when
            // nothing was stored yet.
            int listIndex = settings.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isRunning = playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !isRunning)) {
                    playTrack(autoPlayTrack);
                }

                // autoPlayTrack is consumed even when the service state blocks playing it.
                autoPlayTrack = -1;
            } else if (autoPlayFirst) {
                boolean isRunning = playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !isRunning)) {
                    playTrack(0);
                }
            } else {
                // Without any pending auto-play the method ends here and autoPlayFirst is left as
                // it is.
                return;
            }

            autoPlayFirst = false;
        }
    }

    /**
     * Named store for the shuffle and repeat settings. List position and play state go instead to
     * getPreferences, which is private to this activity class.
     */
    private android.content.SharedPreferences getPrefs() {
        return getSharedPreferences("com.elravia.new_music_marwa_loud.AudioActivity", android.content.Context.MODE_PRIVATE);
    }

    /**
     * Reads REPEAT_MODE, defaulting to OFF when unset. The fallbacks to the playlist, the service
     * and OFF run only when no preferences object is returned.
     */
    private RepeatMode getRepeatMode() {
        RepeatMode repeat = null;
        android.content.SharedPreferences settings = this.getPrefs();

        if (settings != null) {
            String value = settings.getString("REPEAT_MODE", RepeatMode.OFF.name());
            repeat = RepeatMode.valueOf(value);
        }

        if (repeat == null) {
            if (playlist != null) {
                repeat = playlist.repeatMode;
            } else if (audioService != null) {
                repeat = audioService.getRepeatMode();
            } else {
                repeat = RepeatMode.OFF;
            }
        }

        return repeat;
    }

    /**
     * Reads PLAYLIST_MODE, defaulting to SEQUENTIAL when unset; the fallbacks below follow the
     * same order as getRepeatMode.
     */
    private ShuffleMode getShuffleMode() {
        ShuffleMode result = null;
        android.content.SharedPreferences settings = this.getPrefs();

        if (settings != null) {
            result = ShuffleMode.valueOf(settings.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name()));
        }

        if (result == null) {
            if (playlist != null) {
                result = playlist.shuffleMode;
            } else if (audioService != null) {
                result = audioService.getShuffleMode();
            } else {
                result = ShuffleMode.SEQUENTIAL;
            }
        }

        return result;
    }

    /**
     * Stores the first fully visible row, 0 when no row is fully visible, plus the playlist's play
     * state and current index. Called from onPause and before a refresh, so refreshList can scroll
     * back to the same row.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (firstVisible == RecyclerView.NO_POSITION) {
                firstVisible = 0;
            }

            SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();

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
     * True whenever the service holds the same playlist, whether it is playing, paused or stopped.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Below API 23 no grant is needed; from API 23 on the system's write-settings grant is
     * checked.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
    }

    /**
     * A missing telephony service counts as having a phone; only PHONE_TYPE_NONE counts as none.
     */
    private boolean hasPhone() {
        TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(TELEPHONY_SERVICE);

        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Without a menu item yet, the request is remembered and applied by onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressPending = false;
        } else {
            progressPending = true;
        }
    }

    /**
     * Also clears a pending start, so a menu created later will not start the animation.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        progressPending = false;
    }

    /**
     * Looks the seek bar up on every call because onStop clears it. While this list is in the
     * service, the bar, times and title follow the service, and progressUpdater ticks every 1000
     * ms while playing. Otherwise everything resets to 0:00, "no track" and a steady clock.
     */
    private void updateControls() {
        // The fetched view is kept in the field that progressUpdater and the broadcast receivers
        // read.
        seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        int progress = 0;

        if (seekBar != null) {
            if (audioService != null && this.isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());

                    // The title is replaced only when stale: no cached view, no text yet, or the
                    // no-track text.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    progress = audioService.getCurrentPosition();

                    String current;
                    // A position of -1 shows 0:00 and an empty bar.
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        current = TimeFormatter.format(progress);
                    } else {
                        seekBar.setProgress(0);
                        current = "0:00";
                    }

                    setCurrentTime(current);

                    int totalTime = audioService.getDuration();
                    String duration = totalTime != -1 ? TimeFormatter.format(totalTime) : "0:00";

                    setTotalTime(duration);

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // A fresh listener is set on each call. Only user drags seek, and only while this
                // list is in the service, but the time label follows the thumb whenever a service
                // exists.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (Audio587327.this.isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }

                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // Disabled state for a service that is absent or holds another list: empty bar,
                // play button, 0:00 times, the no-track title and a steady clock.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();

                // Rows are redrawn so no row stays highlighted as playing.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Hands the current playlist to the manager through its static setter and asks it to write the
     * JSON file that loadPlaylist reads.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.elravia.new_music_marwa_loud.Audio587327.PlaylistManager.action.SAVE", null, this, Audio587327_PlaylistManager.class);

        intent.putExtra("com.elravia.new_music_marwa_loud.PlaylistManager.extra.FILENAME", "Audio587327_playlist.json");
        Audio587327_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    /**
     * Needs currentTimeView, which setCurrentTime has already looked up. The view is made visible
     * so the clock is not left hidden by the last blink.
     */
    private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void setTotalTime(String timeString) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) this.findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(timeString);
        }
    }

    /**
     * Negative positions are ignored; any other row starts playing at once through playTrack.
     */
    @Override
    public final void onTrackClick(int position) {
        if (position < 0) {
            return;
        }

        playTrack(position);

        // Analytics
        Audio587327.getAnalyticsEvent();
        Audio587327.this.getActivityTitleForAnalytics();
    }

    /**
     * Each entry's item id is the row position and its group id names the action: 6 info, 1
     * ringtone, 2 notification, 3 alarm, 4 share. onContextItemSelected reads both back. Info is
     * offered only when the row has an item, and ringtone also needs a phone.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);

                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (this.ringtoneMenuEnabled && this.hasPhone()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (this.notificationMenuEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (this.alarmMenuEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (this.shareMenuEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio587327_activity_title);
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

    @Override
    protected boolean isParentReachable() {
        return themeChecker.isParentReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Return from the write-settings page, request code 50. The result code is ignored and the
     * grant is checked directly: with it and a pending row the flow continues with the storage
     * step, without it the request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.pendingRequestCode != -1 && this.pendingTrackIndex != -1) {
                    this.requestStorageAndSet(this.pendingRequestCode, this.pendingTrackIndex);
                }
            } else {
                this.pendingRequestCode = -1;
                this.pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play sends the screen's list to the service and plays its current index with player type 0.
     * Previous and next go to the service while it holds this list; otherwise they only move the
     * screen's own index and redraw rows. Shuffle toggles SEQUENTIAL and SHUFFLE; repeat cycles
     * OFF, ONE_TRACK, ALL_TRACKS, then OFF.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();

            if (id == R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);

                    this.audioService.startIndex = 0;

                    Intent intent = new Intent(this.audioService.getPlayAction(), null, Audio587327.this, this.audioService.getClass());

                    // With no playlist the index falls back to 0.
                    intent.putExtra("com.elravia.new_music_marwa_loud.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.elravia.new_music_marwa_loud.extra.PLAYER_TYPE", 0);

                    this.startService(intent);

                    // Analytics
                    Audio587327.getAnalyticsEvent();
                    Audio587327.this.getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getPauseAction(), null, Audio587327.this, this.audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, Audio587327.this, this.audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                if (this.isPlayingThisPlaylist()) {
                    this.startService(new Intent(audioService.getPreviousAction(), null, Audio587327.this, audioService.getClass()));
                } else if (this.playlist != null) {
                    playlist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (this.isPlayingThisPlaylist()) {
                    this.startService(new Intent(audioService.getNextAction(), null, Audio587327.this, audioService.getClass()));
                } else if (this.playlist != null) {
                    playlist.next(AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Any mode other than SEQUENTIAL counts as shuffling and switches back to
                // SEQUENTIAL.
                ShuffleMode shuffle = this.getShuffleMode();

                if (shuffle == ShuffleMode.SEQUENTIAL) {
                    this.setShuffleMode(ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                } else {
                    this.setShuffleMode(ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                RepeatMode repeat = this.getRepeatMode();

                switch (repeat) {
                    case OFF:
                        this.setRepeatMode(RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        this.setRepeatMode(RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        this.setRepeatMode(RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * The item id carries the row and the group id the action. Groups 1 to 3 check the
     * write-settings grant, then go through requestStorageAndSet; groups 11 to 19 act on the cache
     * and playback. A case that does not apply breaks out and still returns true; only id -1 and
     * unknown groups reach the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        final int position = item.getItemId();

        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        // Group 6: track info
        if (item.getGroupId() == 6) {
            if (this.playlist != null) {
                AudioItem audioItem = this.playlist.getItem(position);
                if (audioItem != null) {
                    audioItem.type.isLiveStream();

                    // Stored before showDialog(3) because onPrepareDialog reads pendingItem to
                    // start the fetch.
                    this.pendingItem = audioItem;

                    this.showDialog(3);
                }
            }

            return true;
        }

        Intent intent;

        switch (item.getGroupId()) {
            case 1:
                if (this.ringtoneMenuEnabled) {
                    if (this.canWriteSettings()) {
                        this.requestStorageAndSet(1, position);
                    } else {
                        this.requestWriteSettings(1, position);
                    }

                    return true;
                }

                break;
            case 2:
                if (this.notificationMenuEnabled) {
                    if (this.canWriteSettings()) {
                        this.requestStorageAndSet(2, position);
                    } else {
                        this.requestWriteSettings(2, position);
                    }

                    return true;
                }

                break;
            case 3:
                if (this.alarmMenuEnabled) {
                    if (this.canWriteSettings()) {
                        this.requestStorageAndSet(3, position);
                    } else {
                        this.requestWriteSettings(3, position);
                    }

                    return true;
                }

                break;
            // Shares the row's now-playing text as plain text, falling back to the app title text
            // when it comes out empty.
            case 4: {
                if (this.shareMenuEnabled) {
                    intent = null;

                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(position);

                        if (audioItem != null) {
                            String text = this.nowPlayingText(audioItem);
                            if (text.length() == 0) {
                                text = this.getString(R.string.listening_to, AppTitles.getTitle(this, listeningToIndex));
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
                        this.startActivity(intent);
                        return true;
                    }
                }

                break;
            }
            // Download then play: builds a play intent for the player service carrying the row,
            // player type 0, playlist id, manager prefix, title and a pending load intent, wraps
            // it in a PendingIntent and passes that as the download callback, either to the bound
            // cache service or inside a DOWNLOAD start intent with AUTOPLAY set.
            case 11:
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(position);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        int nextRequestCode = IdGenerator.next();

                        Playlist playlist = this.playlist;
                        String trackTitle = audioItem.title;

                        Intent originalIntent = new Intent("com.elravia.new_music_marwa_loud.audio.action.PLAY", null, this, AudioService.class);

                        originalIntent.putExtra("com.elravia.new_music_marwa_loud.extra.TRACK_INDEX", position);
                        originalIntent.putExtra("com.elravia.new_music_marwa_loud.extra.PLAYER_TYPE", 0);

                        if (playlist != null) {
                            originalIntent.putExtra("com.elravia.new_music_marwa_loud.extra.PLAYLIST_ID", playlist.id);
                        }

                        originalIntent.putExtra("com.elravia.new_music_marwa_loud.extra.PLAYLIST_MANAGER_PREFIX", Audio587327_PlaylistManager.getActionPrefix());

                        if (trackTitle != null && !trackTitle.isEmpty()) {
                            originalIntent.putExtra("com.elravia.new_music_marwa_loud.extra.TITLE", trackTitle);
                        }

                        Intent intentLoad = Audio587327_PlaylistManager.createLoadIntent(this, "Audio587327_playlist.json");

                        // Each PendingIntent here gets its own request code from IdGenerator.
                        originalIntent.putExtra("com.elravia.new_music_marwa_loud.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), intentLoad, 0));

                        PendingIntent callback = PendingIntent.getService(this, nextRequestCode, originalIntent, 0);
                        if (callback != null) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.download(audioItem.uri, false, true, callback);
                            } else {
                                Intent downloadIntent = new Intent("com.elravia.new_music_marwa_loud.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

                                downloadIntent.putExtra("com.elravia.new_music_marwa_loud.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.elravia.new_music_marwa_loud.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.elravia.new_music_marwa_loud.extra.AUTOPLAY_INTENT", callback);

                                this.startService(downloadIntent);
                            }
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();

                            return true;
                        }

                        // Analytics
                        Audio587327.getAnalyticsEvent();
                        Audio587327.this.getActivityTitleForAnalytics();

                        return true;
                    }
                }

                break;
            // Download only: through the bound cache service, or otherwise a DOWNLOAD start intent
            // with AUTOPLAY false. Live streams and items that are not cacheable are skipped.
            case 12:
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(position);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        if (this.audioCacheService != null) {
                            this.audioCacheService.download(audioItem.uri);
                            return true;
                        }

                        intent = new Intent("com.elravia.new_music_marwa_loud.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.elravia.new_music_marwa_loud.extra.FROM_URI", audioItem.uri);
                        intent.putExtra("com.elravia.new_music_marwa_loud.extra.AUTOPLAY", false);

                        this.startService(intent);
                        return true;
                    }
                }

                break;
            // Cancelling needs the bound cache service; there is no start-intent fallback.
            case 13:
                if (this.playlist != null && this.audioCacheService != null) {
                    AudioItem audioItem = this.playlist.getItem(position);
                    if (audioItem != null) {
                        this.audioCacheService.cancel(audioItem.uri);

                        return true;
                    }
                }

                break;
            // Both groups play the row exactly as a tap on it would.
            case 14:
            case 15:
                this.playTrack(position);

                // Analytics
                Audio587327.getAnalyticsEvent();
                Audio587327.this.getActivityTitleForAnalytics();

                return true;
            case 16:
                // Pause and stop apply only while the service holds this list and the row is its
                // current track.
                if (this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                    this.audioService.startIndex = 0;

                    this.audioService.setAutoPlay(false);

                    intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());

                    this.startService(intent);

                    return true;
                }

                break;
            case 17:
                // Stop follows the same rule as pause above.
                if (this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                    this.audioService.startIndex = 0;

                    this.audioService.setAutoPlay(false);

                    intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());

                    this.startService(intent);

                    return true;
                }

                break;
            // Restart from the beginning. When the row is the service's current track the service
            // seeks to 0 and any cached position is reset; for other rows only the cached position
            // is reset, which needs the cache service. Rows are redrawn when something changed.
            case 18: {
                if (this.audioService != null && this.playlist != null) {
                    boolean restartPlaylist = this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position);

                    boolean refreshList = false;
                    if (restartPlaylist) {
                        this.audioService.startIndex = 0;

                        this.audioService.setAutoPlay(false);

                        this.audioService.seekTo(0);

                        if (this.audioCacheService != null) {
                            this.audioCacheService.setPosition(this.playlist.getItemUri(position), 0);
                        }

                        refreshList = true;
                    } else if (this.audioCacheService != null) {
                        this.audioCacheService.setPosition(this.playlist.getItemUri(position), 0);
                        refreshList = true;
                    }

                    if (refreshList) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }

                break;
            }
            // Deletes the cached file through the bound service, or through a DELETE start intent
            // when not bound.
            case 19:
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(position);
                    if (audioItem != null) {
                        if (this.audioCacheService != null) {
                            this.audioCacheService.delete(audioItem.uri);
                            return true;
                        }

                        intent = new Intent("com.elravia.new_music_marwa_loud.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.elravia.new_music_marwa_loud.extra.FROM_URI", audioItem.uri);

                        this.startService(intent);

                        return true;
                    }
                }

                break;
            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Inflates the control bar, wires buttons, sets up the list and restores dialog and title
     * state. The playlist then comes one of three ways: built from resources when not expandable,
     * loaded by the manager when expandable, or left to a load or expansion already running in the
     * manager, whose broadcast will deliver it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Audio587327_activity_title);

        ViewStub controlsStub = (ViewStub) this.findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated layout keeps the id from its own root.
            controlsStub.setInflatedId(View.NO_ID);

            if (controlsStub.inflate() == null){
                controlsStub.setVisibility(View.GONE);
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

        ImageButton prevButton = (ImageButton) this.findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) this.findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton) this.findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);

        this.recyclerView.setLayoutManager(this.layoutManager);

        if (listeningToIndex == -1) {
            listeningToIndex = AppTitles.getIndex(this);
        }

        boolean restoredTrackInfo = false;

        if (savedInstanceState != null) {
            // Dialog state is restored here; the dialogs themselves are brought back by the
            // platform, and onPrepareDialog reads these fields.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            this.pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.pendingItem != null) {
                restoredTrackInfo = true;
            }

            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                // The restored title is shown at once instead of waiting for the service.
                this.setTrackTitle(this.statusText);
            }

            this.progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = this.getIntent();
        if (intent != null) {
            // The auto-play extra is honoured only on a fresh start, so recreation after rotation
            // does not start the track again.
            this.autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;

            intent.getBooleanExtra("fromNotification", false);
        }

        this.autoPlayFirst = false;
        if (!Audio587327_PlaylistManager.isLoadingOrExpanding(this)) {
            // The assignment inside the condition records expandability for onStop, onRestart and
            // the saved state.
            if (!(this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio587327_track_types, R.array.Audio587327_track_files))) {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);

                builder.name = "Audio587327/playlist_1026149_879380_587327";
                builder = builder.fromResources(this, R.array.Audio587327_track_files, R.array.Audio587327_track_titles, R.array.Audio587327_track_descriptions, R.array.Audio587327_track_types);

                builder.loadMode = Playlist.LoadMode.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerClassName = this.getClass().getName();

                this.playlist = builder.build();

                // A resource-built list is shown at once; no manager broadcast follows for it.
                this.refreshList();
            } else {
                this.refreshNeeded = true;

                // maxAge is 0 when a track info dialog was showing or being fetched, else 86400000
                // ms, which is 24 hours.
                this.loadPlaylist(this.showingTrackInfo ? 0 : restoredTrackInfo ? 0 : 86400000);
            }
        } else {
            if (savedInstanceState == null) {
                // On a fresh start expandability is worked out here; after recreation the value
                // restored from the bundle is kept.
                this.refreshNeeded = this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio587327_track_types, R.array.Audio587327_track_files);
            }

            // An expansion still running when the screen is rebuilt gets its busy indicator back.
            if (Audio587327_PlaylistManager.isExpanding(this)) {
                this.startRefreshAnimation();
            }
        }

        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null) {
            this.rotation = display.getRotation();
        }

        // -1 makes applyThemeColors take the colors from the toolbar theme.
        this.applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int dialogId) {
        // 2: track info dialog, 3: progress while fetching track info
        switch (dialogId) {
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);

                // Cancelling stops the fetch and forgets the item; removeDialog makes the next
                // showDialog(3) build a fresh dialog.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface arg0) {
                        if (Audio587327.this.pendingTask != null) {
                            Audio587327.this.pendingTask.cancel(true);
                            Audio587327.this.pendingTask = null;
                            Audio587327.this.pendingItem = null;

                            Audio587327.this.removeDialog(3);
                        }
                    }
                });

                return progressDialog;
            }
            case 2: {
                // The inflated view is kept so onPrepareDialog and onSaveInstanceState can reach
                // its fields and scroll position.
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                return new android.support.v7.app.AlertDialog.Builder(this).setView(this.trackInfoView).
                    setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int button) {
                            // Closing either way clears showingTrackInfo, so the dialog is not
                            // saved and reopened after recreation.
                            Audio587327.this.showingTrackInfo = false;
                        }
                    }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog) {
                            Audio587327.this.showingTrackInfo = false;
                        }
                    }
                ).create();
            }
        }

        return super.onCreateDialog(dialogId);
    }

    /**
     * Forces the share item into the toolbar with its icon when showShareAction is set, else
     * removes it. The refresh item stays only when refreshNeeded and becomes the busy indicator,
     * and a start requested before the menu existed is applied now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (this.showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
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

        if (this.refreshNeeded) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);

            if (this.progressPending) {
                this.startRefreshAnimation();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // The content ad is loaded again into the same layout once the delayed load signal
        // arrives.
        AdManager.loadContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // A running fetch is cancelled so its callbacks do not open dialogs on a destroyed screen.
        if (this.pendingTask != null) {
            this.pendingTask.cancel(true);
            this.pendingTask = null;
        }

        this.pendingItem = null;

        this.audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;

        switch (item.getItemId()) {
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

                result = true;

                break;
            }
            // Share text prefers the service's now-playing text when it has a prepared track,
            // skipping the no-track text and appending the uri for remote items. Otherwise it uses
            // the screen's current item, and as a last fallback the app title.
            case R.id.share: {
                String text = "";

                if (this.audioService != null && this.audioService.isPrepared()) {
                    String title = this.audioService.getNowPlayingText();

                    if (title != null && title.length() > 0 && !title.equals(this.getString(R.string.no_track))) {
                        text = this.getString(R.string.listening_to, title);
                    }

                    AudioItem currentItem = this.audioService.getCurrentItem();

                    if (currentItem != null && currentItem.isRemote()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }

                        text = text + currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                  text = this.nowPlayingText(playlist.getCurrentItem());
                }

                if (text.length() == 0) {
                    text = this.getString(R.string.listening_to, AppTitles.getTitle(this, listeningToIndex));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);

                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);

                this.startActivity(intent);

                result = true;

                break;
            }
            case R.id.refresh: {
                // The scroll position is saved first because the expanded list is reattached and
                // refreshList scrolls back to that row.
                this.savePlaybackState();
                this.expandPlaylist();

                // Analytics
                Audio587327.getAnalyticsEvent();
                Audio587327.this.getActivityTitleForAnalytics();

                result = true;

                break;
            }
            // result stays false for both shuffle items, so the item is also passed to the
            // superclass.
            case R.id.shuffle_mode_on: {
                this.setShuffleMode(ShuffleMode.SHUFFLE, null);

                break;
            }
            case R.id.shuffle_mode_off: {
                this.setShuffleMode(ShuffleMode.SEQUENTIAL, null);

                break;
            }
            case R.id.repeat_mode_single: {
                // The repeat items apply only when a playlist exists; otherwise result stays false
                // and the superclass sees them.
                if (this.playlist != null) {
                    this.setRepeatMode(RepeatMode.ONE_TRACK, null);
                    result = true;
                }

                break;
            }
            case R.id.repeat_mode_all: {
                if (this.playlist != null) {
                    this.setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    result = true;
                }

                break;
            }
            case R.id.repeat_mode_off: {
                if (this.playlist != null) {
                    this.setRepeatMode(RepeatMode.OFF, null);
                    result = true;
                }

                break;
            }
            case R.id.stop: {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, Audio587327.this, this.audioService.getClass()));
                }

                result = true;

                break;
            }
            default:
                break;
        }

        return result || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Saving in onPause keeps the scroll row and track for the next refreshList.
        this.savePlaybackState();

        this.retainingInstance = false;
    }

    /**
     * Dialog 2 fills the info view: the title or a no-title text, then artist, album, year, status
     * and description, each with heading, divider and text hidden when empty. Dialog 3 starts the
     * fetch for pendingItem: live streams get a status download unless the URL failed before,
     * asset files have their tags read through a file descriptor, and other items have them read
     * from their uri.
     */
    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog) {
        super.onPrepareDialog(dialogId, dialog);

        switch (dialogId) {
            case 2: {
                if (this.showingTrackInfo && this.trackInfoView != null) {
                    TextView text = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                    if (text != null) {
                        text.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle : this.getString(R.string.track_has_no_title));
                    }

                    View heading = this.trackInfoView.findViewById(R.id.artist_heading);
                    View line = this.trackInfoView.findViewById(R.id.artist_line);
                    text = (TextView) this.trackInfoView.findViewById(R.id.artist_text);

                    if (this.trackInfoArtist == null || this.trackInfoArtist.length() <= 0) {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }

                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }

                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (text != null) {
                            text.setText(this.trackInfoArtist);
                            text.setVisibility(View.VISIBLE);
                        }
                    }

                    heading = this.trackInfoView.findViewById(R.id.album_heading);
                    line = this.trackInfoView.findViewById(R.id.album_line);
                    text = (TextView) this.trackInfoView.findViewById(R.id.album_text);

                    if (this.trackInfoAlbum == null || this.trackInfoAlbum.length() <= 0) {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }

                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }

                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (text != null) {
                            text.setText(this.trackInfoAlbum);
                            text.setVisibility(View.VISIBLE);
                        }
                    }

                    heading = this.trackInfoView.findViewById(R.id.year_heading);
                    line = this.trackInfoView.findViewById(R.id.year_line);
                    text = (TextView) this.trackInfoView.findViewById(R.id.year_text);

                    if (this.trackInfoYear == null || this.trackInfoYear.length() <= 0) {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }

                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }

                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (text != null) {
                            text.setText(this.trackInfoYear);
                            text.setVisibility(View.VISIBLE);
                        }
                    }

                    heading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = this.trackInfoView.findViewById(R.id.shoutcast_line);
                    text = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);

                    if (this.trackInfoShoutcast == null || this.trackInfoShoutcast.length() <= 0) {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }

                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }

                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (text != null) {
                            text.setText(this.trackInfoShoutcast);
                            text.setVisibility(View.VISIBLE);
                        }
                    }

                    heading = this.trackInfoView.findViewById(R.id.description_heading);
                    line = this.trackInfoView.findViewById(R.id.description_line);
                    text = (TextView) this.trackInfoView.findViewById(R.id.description_text);

                    if (this.trackInfoDescription == null || this.trackInfoDescription.length() <= 0) {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }

                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }

                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (text != null) {
                            text.setText(this.trackInfoDescription);
                            text.setVisibility(View.VISIBLE);

                            final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so it runs after layout, restoring the
                                // offset saved in onSaveInstanceState.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, Audio587327.this.trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                }

                break;
            }
            case 3: {
                final AudioItem audioItem = this.pendingItem;
                // Nothing pending, for example after a cancel, means nothing to fetch; the dialog
                // is removed on a later handler turn instead of while it is being prepared.
                if (audioItem == null) {
                    if (this.handler != null) {
                        this.handler.post(new Runnable() {
                            @Override
                            public final void run() {
                                removeDialog(3);
                            }
                        });
                    }

                    break;
                }

                if (audioItem.type.isLiveStream()) {
                    // A URL that failed before skips the download and shows the item's own info at
                    // once.
                    if (this.isNewHtml(audioItem.uri)) {
                        this.pendingItem = audioItem;

                        Downloader.ResultListener listener = new Downloader.ResultListener() {
                            @Override
                            public final void onResult(DownloadResult result) {
                                Audio587327.this.showTrackInfo(audioItem, result);
                            }

                            @Override
                            public final void onError(String url, int code) {
                                // Recording the URL makes the next request for this stream skip
                                // the download.
                                Audio587327.this.lastBadHtml = url;
                            }
                        };

                        Downloader downloader = new Downloader(listener);
                        this.pendingTask = downloader;
                        downloader.execute(audioItem.uri);

                        break;
                    }

                    this.showTrackInfo(audioItem, DownloadResult.empty());

                    break;
                }

                this.pendingItem = audioItem;

                // Shared by the asset and remote tag readers; it clears the pending fields and
                // fills the dialog on the handler's thread.
                TrackInfoListener listener = new TrackInfoListener() {
                    @Override
                    public final void onTrackInfo(final TrackInfo metadata) {
                        pendingTask = null;
                        pendingItem = null;

                        // Null metadata (tags that could not be read) shows blank tag fields.
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    removeDialog(3);

                                    // A blank item title leaves trackInfoTitle as it was before.
                                    String title = audioItem.title;
                                    if (title != null && title.length() > 0) {
                                        trackInfoTitle = title;
                                    }

                                    trackInfoAlbum = metadata != null ? metadata.album : "";
                                    trackInfoArtist = metadata != null ? metadata.artist : "";
                                    trackInfoYear = metadata != null ? metadata.year : "";
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = audioItem.description;
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;

                                    showDialog(2);
                                }
                            });
                        }
                    }
                };

                if (audioItem.isAsset()) {
                    AssetMetadataTask assetTask = new AssetMetadataTask(listener);
                    this.pendingTask = assetTask;

                    try {
                        String file = audioItem.uri;
                        String folder = this.playlist != null ? this.playlist.folder : null;

                        // Assets sit under the playlist folder when one is set: folder f and uri
                        // a.mp3 open f/a.mp3.
                        if (folder != null && !"".equals(folder)) {
                            file = folder + "/" + file;
                        }

                        AssetFileDescriptor afd = this.getAssets().openFd(file);

                        assetTask.execute(afd);
                    } catch (IOException e) {
                        e.printStackTrace();
                        pendingTask = null;
                        pendingItem = null;

                        if (this.handler != null) {
                            this.handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    removeDialog(3);

                                    trackInfoTitle = audioItem.title;
                                    trackInfoAlbum = "";
                                    trackInfoArtist = "";
                                    trackInfoYear = "";
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = audioItem.description;
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;

                                    showDialog(2);
                                }
                            });
                        }
                    }
                } else {
                    RemoteMetadataTask remoteTask = new RemoteMetadataTask(listener);
                    this.pendingTask = remoteTask;
                    remoteTask.execute(audioItem.uri);
                }

                break;
            }
        }
    }

    /**
     * Checks the submenu entry that matches the stored mode each time the menu opens; shuffle maps
     * anything but SEQUENTIAL to the on entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffle = menu.findItem(R.id.shuffle_mode);
        if (shuffle != null) {
            SubMenu shuffleMenu = shuffle.getSubMenu();

            if (shuffleMenu != null) {
                ShuffleMode shuffleMode = this.getShuffleMode();

                MenuItem shuffleItem = shuffleMenu.findItem(shuffleMode == ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (shuffleItem != null) {
                    shuffleItem.setChecked(true);
                }
            }
        }

        MenuItem repeat = menu.findItem(R.id.repeat_mode);
        if (repeat != null) {
            SubMenu repeatMenu = repeat.getSubMenu();

            if (repeatMenu != null) {
                RepeatMode repeatMode = this.getRepeatMode();

                int repeatOffId = R.id.repeat_mode_off;

                switch (repeatMode) {
                    case ONE_TRACK:
                        repeatOffId = R.id.repeat_mode_single;

                        break;
                    case ALL_TRACKS:
                        repeatOffId = R.id.repeat_mode_all;

                        break;
                    default:
                        break;
                }

                MenuItem repeatItem = repeatMenu.findItem(repeatOffId);
                if (repeatItem != null) {
                    repeatItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes are the menu types 1 to 3, mapped to sound codes 1, 2 and 4. A denial or empty
     * result does nothing, and the pending fields are reset in every case, including unknown codes
     * passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsSound(this.pendingTrackIndex, 1);
                }

                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsSound(this.pendingTrackIndex, 2);
                }

                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsSound(this.pendingTrackIndex, 4);
                }

                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);

                break;
        }

        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Only for expandable playlists: an EXPANDED status starts a fresh expansion, SAVED a reload
     * accepting a file up to 86400000 ms old, and other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (!this.playlistExpandable) {
            return;
        }

        AdManager.refresh();

        PlaylistStatus status = Audio587327_PlaylistManager.readStatus(this);

        if (status == PlaylistStatus.EXPANDED) {
            this.expandPlaylist();
        } else if (status == PlaylistStatus.SAVED) {
            this.loadPlaylist(86400000);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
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
     * Saves what onCreate restores. The scroll offset is read from the live dialog view only while
     * the dialog shows; otherwise the key is absent and onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (this.pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingItem);
        }

        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);

        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", this.progressPending);
        outState.putBoolean("NeedRefreshAction", this.refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);

        outState.putString("StatusText", this.statusText);
    }

    /**
     * Binds the player with a START intent unless already bound or requested, registers each of
     * the three receivers once, then redraws the controls. onStop undoes the binding and
     * registrations.
     */
    @Override
    protected void onStart() {
        super.onStart();

        this.playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;

            final Intent intent = new Intent("com.elravia.new_music_marwa_loud.audio.action.START", null, Audio587327.this, AudioService.class);

            intent.putExtra("com.elravia.new_music_marwa_loud.extra.PLAYER_TYPE", 0);

            // BIND_AUTO_CREATE creates the player service if it is not running yet.
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.elravia.new_music_marwa_loud.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.elravia.new_music_marwa_loud.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.elravia.new_music_marwa_loud.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.elravia.new_music_marwa_loud.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.elravia.new_music_marwa_loud.broadcast.ERROR");
            // Local broadcasts from the player service; AudioServiceReceiver drops them while the
            // service holds another playlist.
            intentFilter.addCategory("android.intent.category.DEFAULT");

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(this.audioServiceReceiver, intentFilter);
            }
        }

        if (this.setRingtoneReceiver == null) {
            final IntentFilter ringtoneFilter = new IntentFilter("com.elravia.new_music_marwa_loud.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.elravia.new_music_marwa_loud.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory("android.intent.category.DEFAULT");

            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(this.setRingtoneReceiver, ringtoneFilter);
            }
        }

        if (this.playlistManagerReceiver == null) {
            final IntentFilter playlistFilter = new IntentFilter("com.elravia.new_music_marwa_loud.Audio587327.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.elravia.new_music_marwa_loud.Audio587327.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.elravia.new_music_marwa_loud.Audio587327.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.elravia.new_music_marwa_loud.Audio587327.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.elravia.new_music_marwa_loud.Audio587327.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory("android.intent.category.DEFAULT");

            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(this.playlistManagerReceiver, playlistFilter);
            }
        }

        // Runs even before the connection arrives, so the controls start in the disabled state
        // until onServiceConnected refreshes them.
        this.updateControls();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // An expandable playlist is saved unless the manager is already saving or expanding.
        if (this.playlistExpandable && !Audio587327_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }

        if (this.cacheTask != null) {
            // Cancelling ends the sync loop before its next row and keeps onPostExecute from
            // redrawing.
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }

        if (this.serviceBound) {
            this.unbindService(playerConnection);
            this.serviceBound = false;
            this.serviceBindRequested = false;
        }

        if (this.audioServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        if (this.setRingtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }

        if (this.playlistManagerReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }

        // Clearing these cached views forces fresh lookups on the next start and ends the
        // progressUpdater chain.
        this.titleView = null;
        this.seekBar = null;

        // Also drops any pending start, so a rebuilt menu comes up without the busy indicator.
        this.stopRefreshAnimation();
    }

    private int toolbarColor;

    /**
     * A background of -1 leaves the control bar color alone; the foreground color, or -1 for theme
     * colors, recolors the controls.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
        if (backgroundColor != -1) {
            this.toolbarColor = backgroundColor;

            LinearLayout controlsLayout = (LinearLayout) this.findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(this.toolbarColor);
            }
        }

        this.applyThemeColors(foregroundColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    /**
     * Repeats itself every 1000 ms through the seek bar's message queue while the service reports
     * playing, and ends once playback stops or onStop clears the seek bar.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null && seekBar != null) {
                int progress = audioService.getCurrentPosition();

                String current;
                if (progress != -1) {
                    seekBar.setProgress(progress);
                    current = TimeFormatter.format(progress);
                } else {
                    seekBar.setProgress(progress);
                    current = "0:00";
                }

                Audio587327.this.setCurrentTime(current);

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Receives the ringtone service's success and error broadcasts; neither branch takes any
     * action.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.elravia.new_music_marwa_loud.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.elravia.new_music_marwa_loud.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Applies the manager's results. LOADED and EXPANDED take the manager's current playlist,
     * stamp it with the stored modes, attach it to the service and redraw; LOADED also saves it
     * back and restores paused blinking. NOT_LOADED falls back to expanding from resources, and
     * EXPANDED or ERROR_EXPANDING stops the refresh animation.
     */
    public class PlaylistManagerReceiver extends android.content.BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String extra;

            if ("com.elravia.new_music_marwa_loud.Audio587327.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before the field is replaced: true when the service has no list or
                // holds the same playlist as the old one, in which case the new list replaces the
                // service's afterwards.
                boolean serviceRunningThisPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

                RepeatMode repeat = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();
                Playlist currentPlaylist = Audio587327_PlaylistManager.getCurrentPlaylist();

                if (currentPlaylist != null) {
                    Audio587327.this.playlist = currentPlaylist;
                    Audio587327.this.playlist.repeatMode = repeat;
                    Audio587327.this.playlist.shuffleMode = shuffleMode;

                    // Carries the service's index and play state into the new list before the rows
                    // are drawn from it.
                    attachPlaylistToService(Audio587327.this.playlist);

                    refreshList();
                    Audio587327.this.updateShuffleIndicator(getShuffleMode());
                    Audio587327.this.updateRepeatIndicator(getRepeatMode());
                    Audio587327.this.savePlaylist();

                    if (serviceRunningThisPlaylist) {
                        audioService.setPlaylist(Audio587327.this.playlist);
                        audioService.startIndex = 0;
                    }

                    updateControls();

                    if (audioService != null && Audio587327.this.isPlayingThisPlaylist() && audioService.getPlayState() == AudioService.PlayState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("com.elravia.new_music_marwa_loud.Audio587327.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A missing or too old saved file leads to a fresh expansion from the resource
                // arrays.
                Audio587327.this.expandPlaylist();
            } else if ("com.elravia.new_music_marwa_loud.Audio587327.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean serviceRunningThisPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                RepeatMode repeat = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();
                Playlist p = Audio587327_PlaylistManager.getCurrentPlaylist();

                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffleMode;

                    attachPlaylistToService(playlist);

                    refreshList();
                    Audio587327.this.updateShuffleIndicator(getShuffleMode());
                    Audio587327.this.updateRepeatIndicator(getRepeatMode());

                    if (serviceRunningThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                stopRefreshAnimation();
            } else if ("com.elravia.new_music_marwa_loud.Audio587327.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.elravia.new_music_marwa_loud.Audio587327.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status names a PlaylistStatus constant; only an expanding error needs the
                // busy indicator stopped.
                extra = intent.getStringExtra("com.elravia.new_music_marwa_loud.PlaylistManager.extra.STATUS");
                if (extra != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(extra);

                    switch (status) {
                        case ERROR_LOADING:
                        case ERROR_SAVING:

                            break;
                        case ERROR_EXPANDING:
                            Audio587327.this.stopRefreshAnimation();
                            break;
                    }
                }
            }
        }
    }

    /**
     * Ignores every broadcast while the service holds another playlist. State changes update
     * buttons, seek bar, title and blinking and then redraw rows; position changes move the bar;
     * text changes update the title; errors show their message as the title.
     */
    public class AudioServiceReceiver extends android.content.BroadcastReceiver {
        @Override
        public void onReceive(android.content.Context context, Intent intent) {
            String action = intent.getAction();

            if (!Audio587327.this.isPlayingThisPlaylist()) {
                return;
            }

            if ("com.elravia.new_music_marwa_loud.broadcast.STATE_CHANGED".equals(action)) {
                AudioService.PlayState playState = AudioService.PlayState.valueOf(intent.getStringExtra("com.elravia.new_music_marwa_loud.extra.STATE"));
                intent.getIntExtra("com.elravia.new_music_marwa_loud.extra.PLAYER_TYPE", 0);

                switch (playState) {
                    // Preparing shows pause already and a reset clock so the controls react before
                    // playback starts.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);

                        stopBlinking();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        Audio587327.this.setCurrentTime("0:00");

                        break;

                    // The seek bar may have been cleared by onStop, so it is looked up again
                    // before being reset.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) Audio587327.this.findViewById(R.id.seekbar);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        Audio587327.this.setCurrentTime("0:00");

                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // A stopped track blanks the title unless it already shows the no-track
                        // text.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }

                        break;

                    // Playing runs a full updateControls, which also restarts the progress ticks.
                    case Playing:
                        updateControls();

                        updatePlayPauseButtons(true);
                        stopBlinking();

                        break;

                    // Paused shows play and starts the clock blinking until another state stops
                    // it.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }

                        break;
                }

                // Rows are redrawn after every state change so the playing row's look follows the
                // service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.elravia.new_music_marwa_loud.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position extra defaults to 0 when absent.
                    int position = intent.getIntExtra("com.elravia.new_music_marwa_loud.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    Audio587327.this.setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.elravia.new_music_marwa_loud.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String extra = intent.getStringExtra("com.elravia.new_music_marwa_loud.extra.NOW_PLAYING_TEXT");
                if (extra == null || extra.length() == 0) {
                    extra = getString(R.string.no_track);
                } else if (audioService != null && audioService.getPlayState() == AudioService.PlayState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    extra = "";
                }

                setTrackTitle(extra);
            } else if ("com.elravia.new_music_marwa_loud.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.elravia.new_music_marwa_loud.broadcast.ERROR".equals(action)) {
                // A null message leaves the title unchanged.
                String extra = intent.getStringExtra("com.elravia.new_music_marwa_loud.extra.ERROR_MESSAGE");
                if (extra != null) {
                    setTrackTitle(extra);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends android.content.BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Background pass that reconciles the cache service's record of each playlist row with the
     * files on storage and with the player's state, returning whether anything changed so
     * onPostExecute can redraw the rows. The activity field must be set before execute.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio587327 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;
            boolean connected;

            if (this.activity.playlist != null && this.activity.audioCacheService != null) {
                // A file is confirmed only when storageAvailable is true. When it is false, every file check
                // below counts as missing.
                boolean storageAvailable = NetworkUtils.isStorageAvailable();

                connected = NetworkUtils.isConnected();

                if (this.activity.audioService != null) {
                    boolean isRunning = this.activity.playlist.isSameAs(this.activity.audioService.getPlaylist());
                    // When another list is in the service, currentItem is an empty item so no row
                    // matches it.
                    AudioItem currentItem = isRunning ? this.activity.audioService.getCurrentItem() : AudioItem.empty();

                    int count = this.activity.playlist.size();
                    // Cancellation is checked before each row, so a cancel from onStop ends the
                    // loop early.
                    for (int i = 0; i < count && !this.isCancelled(); i++) {
                        AudioItem item = this.activity.playlist.getItem(i);

                        if (item != null) {
                            String url = item.uri;
                            boolean matchesCurrentItem = item.isSameAs(currentItem);

                            if (this.activity.audioCacheService.hasItem(url)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getStatus(url);

                                // An entry flagged downloaded is kept only while its cache file
                                // exists; otherwise the flag is cleared.
                                if (cacheItem.downloaded) {
                                    boolean fileMatches = false;

                                    if (storageAvailable && this.activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        File file = new File(this.activity.audioCacheService.getCacheFilePath(cacheItem.fileName));
                                        if (file.exists()) {
                                            fileMatches = true;
                                        }
                                    }

                                    if (!fileMatches) {
                                        this.activity.audioCacheService.setDownloaded(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileMatches = false;

                                    if (storageAvailable && this.activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        File file = new File(this.activity.audioCacheService.getCacheFilePath(cacheItem.fileName));
                                        if (file.exists()) {
                                            fileMatches = true;
                                        }
                                    }

                                    if (fileMatches) {
                                        this.activity.audioCacheService.setDownloaded(url, true);
                                    } else {
                                        this.activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }

                                    changed = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;

                                // Queued rows restart their download only with a network
                                // connection, and only for cacheable items that are not live
                                // streams.
                                if (connected && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        this.activity.audioCacheService.download(item.uri);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    // A row still marked playing or streaming that is not the
                                    // service's current item is set to STOPPED.
                                    if (!isRunning || !matchesCurrentItem) {
                                        this.activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);

                                        changed = true;
                                    }
                                }
                            }

                            // The current row mirrors the player: STREAMING or PLAYING while
                            // playing, PAUSED while paused, and unchanged when stopped.
                            if (isRunning && matchesCurrentItem) {
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        this.activity.audioCacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                    } else {
                                        this.activity.audioCacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                    }

                                    changed = true;
                                } else if (this.activity.audioService.isPaused()) {
                                    this.activity.audioCacheService.setStatus(url, CacheItem.CacheState.PAUSED);

                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the player service only the file checks run; play-related states are
                    // left as they are.
                    int count = this.activity.playlist.size();
                    for (int i = 0; i < count && !this.isCancelled(); i++) {
                        AudioItem item = this.activity.playlist.getItem(i);

                        if (item != null) {
                            String url = item.uri;

                            if (this.activity.audioCacheService.hasItem(url)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getStatus(url);

                                if (cacheItem.downloaded) {
                                    boolean fileMatches = false;

                                    if (storageAvailable && this.activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        File file = new File(this.activity.audioCacheService.getCacheFilePath(cacheItem.fileName));
                                        if (file.exists()) {
                                            fileMatches = true;
                                        }
                                    }

                                    if (!fileMatches) {
                                        changed = true;

                                        this.activity.audioCacheService.setDownloaded(url, false);
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileMatches = false;

                                    if (storageAvailable && this.activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        File file = new File(this.activity.audioCacheService.getCacheFilePath(cacheItem.fileName));
                                        if (file.exists()) {
                                            fileMatches = true;
                                        }
                                    }

                                    if (fileMatches) {
                                        this.activity.audioCacheService.setDownloaded(url, true);
                                    } else {
                                        this.activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }

                                    changed = true;
                                }
                            }
                        }
                    }
                }
            } else if (this.activity.playlist != null) {
                AudioCacheService service = this.activity.audioCacheService;
            }

            // Boxed so the generic AsyncTask can return it; onPostExecute unboxes it.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            boolean changed = (Boolean) result;

            // Rows are redrawn only for a pass that was not cancelled, changed something and still
            // has a list view.
            if (!this.isCancelled() && changed && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
