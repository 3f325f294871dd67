/*
 * Shows one playlist as a scrolling list with player controls and drives a separate playback
 * service, AudioService, through intents. It also offers per-track context actions: ringtone,
 * notification or alarm sound, share, track info, download, pause, stop and delete. In onCreate
 * the playlist is either built at once from resource arrays or requested from the playlist manager
 * service, whose broadcasts arrive in PlaylistManagerReceiver, which installs the playlist, merges
 * it into the playback service and refreshes the adapter. onStart binds the service and registers
 * three local receivers, and onStop undoes both, so service and broadcast state is live only
 * between those calls. Track info uses managed dialogs: showing GETTING_TRACK_INFO starts a
 * background metadata task in onPrepareDialog, and its callback then shows TRACK_INFO from fields
 * that also survive recreation through the saved-instance bundle.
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
import android.content.res.Resources;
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
 * Audio player screen showing the tracks of one playlist.
 */
public class Audio587343 extends AndromoActivity implements
        View.OnClickListener,
        PlaylistAdapter.OnTrackClickListener,
        PlaylistAdapter.OnTrackContextListener
{

    private static boolean flagEnabled = true;

    // Group ids of the track context menu; the item id holds the track index.
    private static final int CONTEXT_MENU_RINGTONE = 1;
    private static final int CONTEXT_MENU_NOTIFICATION_SOUND = 2;
    private static final int CONTEXT_MENU_ALARM_SOUND = 3;
    private static final int CONTEXT_MENU_SHARE = 4;
    private static final int CONTEXT_MENU_TRACK_INFO = 6;
    private static final int CONTEXT_MENU_DOWNLOAD_AND_PLAY = 11;
    private static final int CONTEXT_MENU_DOWNLOAD = 12;
    private static final int CONTEXT_MENU_STOP_DOWNLOAD = 13;
    private static final int CONTEXT_MENU_PLAY = 14;
    private static final int CONTEXT_MENU_STREAM = 15;
    private static final int CONTEXT_MENU_PAUSE = 16;
    private static final int CONTEXT_MENU_STOP_PLAYING = 17;
    private static final int CONTEXT_MENU_GO_TO_START = 18;
    private static final int CONTEXT_MENU_DELETE = 19;

    /**
     * Ids of the two managed dialogs passed to showDialog and removeDialog; onCreateDialog builds
     * each one and onPrepareDialog fills or starts work for it, switching on these values.
     */
    private static final int TRACK_INFO = 2;
    private static final int GETTING_TRACK_INFO = 3;

    /**
     * Ringtone kinds passed to setRingtone and sent to SetRingtoneService in its RINGTONE_TYPE
     * extra. setRingtoneWithPermission maps the context-menu groups 1, 2 and 3 onto 1, 2 and 4,
     * and typeName throws for any other value.
     */
    private static final int RINGTONE_TYPE_RINGTONE = 1;
    private static final int RINGTONE_TYPE_NOTIFICATION = 2;
    private static final int RINGTONE_TYPE_ALARM = 4;

    /**
     * Request code for the system write-settings screen, checked in onActivityResult. It differs
     * from the storage-permission request codes, which reuse the context-menu group ids 1 to 3.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Keys in the preferences() file; the values are enum constant names that repeatMode and
     * shuffleMode turn back into enums with valueOf.
     */
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
    private static final String PREF_SHUFFLE_MODE = "PLAYLIST_MODE";

    private static ActivityHelper activityHelper = new ActivityHelper();

    private int toolbarColor;
    /**
     * Last text given to setTrackTitle. It is saved across recreation and compared with the
     * no_track string to tell a real title from the placeholder.
     */
    private String statusText;
    /**
     * Set when playerConnection connects and cleared in onDestroy. Almost every control path
     * checks it for null, because clicks and broadcasts can arrive before the bind completes.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Background task that reconciles cache states; onStop cancels it and drops the reference.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Layout inflated once for the TRACK_INFO dialog in onCreateDialog. onPrepareDialog fills it
     * and onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    /**
     * Track-info values shown by the TRACK_INFO dialog. fillTrackInfo and the metadata callback
     * write them, the instance bundle carries them across recreation, and onPrepareDialog hides
     * each section whose value is null or empty.
     */
    int trackInfoScrollY;
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * Item whose info is being fetched. It is saved as a parcelable, so a recreated activity sees
     * it in onCreate and treats track info as being restored; showTrackInfo and cancellation clear
     * it.
     */
    AudioItem pendingItem;
    /**
     * Running metadata task for the progress dialog. Cancelling the dialog and onDestroy both
     * cancel it; the result callbacks null it.
     */
    MetadataTask metadataTask;
    /**
     * URL whose live-stream metadata download last failed, written in the Downloader onError
     * callback. isNewHtml is false for that URL, so the next request for the same stream skips the
     * download and shows the item's own info straight away.
     */
    volatile String lastHtml;
    /**
     * True when the resource track list needs expanding by the playlist manager. It drives loading
     * in onCreate, saving in onStop and reloading in onRestart, and it is kept in the
     * saved-instance bundle.
     */
    private boolean playlistExpandable;
    /**
     * Request to start track 0 once both playlist and service exist; onServiceConnected and
     * refreshList reset it to false after acting on it.
     */
    private boolean autoPlayFirst;
    private boolean retaining;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh action item whose action view is expanded while the playlist manager expands the
     * list. refreshPending remembers a request made before the menu existed, and needRefresh
     * decides whether the item stays in the menu at all.
     */
    private MenuItem refreshItem;
    private boolean refreshPending;
    private boolean needRefresh;
    /**
     * True while the TRACK_INFO dialog is meant to be visible; both of its close paths reset it,
     * and onPrepareDialog fills the view only when it is set.
     */
    boolean trackInfoShowing;
    private Playlist playlist;
    private AudioCacheApi pendingCallback;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 means not yet known; onCreate replaces it with AppTitles.getIndex, and the value is
     * passed to AppTitles.getTitle for the share fallback text.
     */
    int appColor = -1;
    /**
     * Ringtone request kept across the permission dialogs, as a context-menu group id and a track
     * index; -1 in either means nothing is pending.
     */
    private int pendingType = -1;
    private int pendingTrack = -1;
    private PlayerType playbackMode = PlayerType.STREAM;
    /**
     * One Toast reused by showToast, so quick mode changes replace the shown message instead of
     * queueing new ones.
     */
    private Toast toast = null;
    /**
     * Tints for mode indicators in the on and off states; applyToolbarColor replaces these initial
     * values with colours taken from the toolbar theme.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    /**
     * serviceBound follows the connection callbacks; bindRequested is set before each bindService
     * call and cleared only after unbinding in onStop, so onStart and playTrack do not bind twice.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Switches for the optional track context-menu entries and the share option. Both
     * onCreateTrackContextMenu and onContextItemSelected check them.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareOptionEnabled = true;
    /**
     * Next visibility applied by the blink tick; it flips on every tick.
     */
    private boolean blinkVisible = false;
    private final Handler handler = new Handler();
    private int rotation = -1;
    /**
     * Track to start from the launching intent's AutoPlayTrack extra, or -1. Whichever of
     * onServiceConnected or refreshList acts on it resets it to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * Binding to the playback service. On connect it reconciles this screen's playlist with the
     * one the service holds, then starts any track requested at launch.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder carries a reference to the service whose get() can yield null, which is
            // why every use below checks audioService first.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            updateControls();
            if (audioService != null) {
                if (isPlayingThisPlaylist()) {
                    // A paused service playing this list gets the blinking time display right
                    // away, without waiting for a state broadcast.
                    if (audioService.getPlayState() == AudioService.PlayState.Paused) {
                        startBlink();
                    }
                }
            }
            if (playlist != null && audioService != null) {
                Playlist existingPlaylist = audioService.getPlaylist();
                // A service with no tracks takes this screen's playlist, set to start from index 0
                // without auto-play.
                if (existingPlaylist == null || existingPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                else {
                    // For the same list the service's instance is adopted, so the adapter shows
                    // the service's current index and play state. A different list stays untouched
                    // in the service.
                    if (playlist.isSameAs(existingPlaylist)) {
                        playlist = existingPlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(existingPlaylist);
                        }
                    }
                }
                // A launch-requested track takes precedence over autoPlayFirst; both flags are
                // reset so a later reconnect does not start playback again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                } else if (autoPlayFirst) {
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }
            updateModeIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared here; audioService keeps its last value until onDestroy
            // sets it to null.
            serviceBound = false;
        }
    };

    /**
     * Connection to the cache service. On connect it stores the service and names the data files
     * the cache service should check and use for this screen.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            cacheService.checkSubscribedAudioFile("audio_cache.dat");
            cacheService.setCurrentAudioFile("Audio587343_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // A callback waiting on the cache service is dropped when the connection is lost.
            pendingCallback = null;
        }
    };

    /**
     * Each timer tick toggles the current-time text between visible and invisible, which makes the
     * paused state blink. stopBlink stops the timer and leaves the text visible.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the service position once a second. It reposts itself only while the service reports
     * playing, so polling ends by itself after a pause or stop; -1 from getCurrentPosition means
     * no position and shows "0:00".
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int progress = audioService.getCurrentPosition();
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        setCurrentTime(TimeFormatter.format(progress));
                    } else {
                        seekBar.setProgress(progress);
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying()) {seekBar.postDelayed(progressRunnable, 1000L);}
                }
            }
        }
    };

    /**
     * Builds the event name by lower-casing "Audio" and adding a suffix, giving "audio_event".
     */
    private static String eventKey() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Describes the item with its title, album, artist and year when present,
     * followed by its URL when the item shows one.
     */
    private String describeItem(AudioItem item) {
        // Parts present are joined with ", " in the order album, artist, year. For example, title
        // "Song", album "Best", year "1999" and no artist give "Song (Best, 1999)". When
        // isRemote() is true, the URI follows after a space.
        String title = "";
        // A null item gives an empty title, which is still passed through the listening_to format
        // below.
        if (item != null) {
            String s;
            s = item.title;
            if (s != null && s.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean bAlbum = album != null && album.length() > 0;
                boolean bArtist = artist != null && artist.length() > 0;
                boolean bYear = year != null && year.length() > 0;
                if (bAlbum || bArtist || bYear) {
                    title = s + " (";
                    if (bAlbum) {
                        title += album;
                        if (bArtist) {
                            title += ", " + artist;
                        }
                        if (bYear) {
                            title += ", " + year;
                        }
                    } else if (bArtist) {
                        title += artist;
                        if (bYear) {
                            title += ", " + year;
                        }
                    } else if (bYear) {
                        title += year;
                    }
                    title += ")";
                } else {
                    title = s;
                }
                if (item.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
            } else {
                // Without a title the URI alone is used. An item with neither yields an empty
                // title.
                s = item.uri;
                if (s != null && s.length() > 0) {
                    title = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, title);
    }

    /**
     * Request permission from user then set ringtone
     */
    private void setRingtoneWithPermission(int type, int position) {
        // The request is stored first because the rationale dialog, the permission callback and
        // onActivityResult all finish it later from these fields rather than from arguments.
        pendingType = type;
        pendingTrack = position;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // When the system says to explain the request, a confirm dialog comes first; OK asks
            // for the permission and Cancel, back or outside touch clear the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dlg, int btn) {
                        switch(btn) {
                            case DialogInterface.BUTTON_POSITIVE : {
                                // The request code is the context-menu group id (1, 2 or 3), which
                                // onRequestPermissionsResult switches on to pick the ringtone
                                // kind.
                                ActivityCompat.requestPermissions(Audio587343.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingType);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE :
                            default : {
                                pendingType = -1;
                                pendingTrack = -1;
                                break;
                            }
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dlg) {
                        pendingType = -1;
                        pendingTrack = -1;
                    }
                };
                showConfirmDialog(getString(R.string.file_save_permission_request), listener, cancelListener);
            } else {
                // The type doubles as the request code here as well, so the permission result maps
                // back to the same ringtone kind.
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, type);
            }
        } else {
            // Storage access already granted: map the menu group to a ringtone kind, so group 3
            // (alarm) becomes kind 4, and act at once.
            switch(type) {
                case CONTEXT_MENU_RINGTONE : {
                    setRingtone(position, RINGTONE_TYPE_RINGTONE);
                    break;
                }
                case CONTEXT_MENU_NOTIFICATION_SOUND : {
                    setRingtone(position, RINGTONE_TYPE_NOTIFICATION);
                    break;
                }
                case CONTEXT_MENU_ALARM_SOUND : {
                    setRingtone(position, RINGTONE_TYPE_ALARM);
                    break;
                }
                default : {
                    break;
                }
            }
            // The request is finished here, so the pending fields go back to -1.
            pendingType = -1;
            pendingTrack = -1;
        }
    }

    /**
     * Starts the service that sets the given track as ringtone, notification or alarm sound.
     */
    private void setRingtone(int trackNumber, int ringtoneType) {
        // Checks run in order: external storage mounted, playlist present, index valid, item not a
        // live stream, and for the ringtone kind a device with telephony. Each failure shows its
        // own long toast; only when all pass is the item, the playlist's folder and the kind sent
        // to SetRingtoneService.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(trackNumber)) {
                    item = playlist.getItem(trackNumber);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(Audio587343.this, getString(R.string.unable_to_set_live_stream, typeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else {
                        // Notification and alarm sounds skip this check; only the ringtone kind
                        // needs canSetRingtone.
                        if (!canSetRingtone() && ringtoneType == RINGTONE_TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent = new Intent(Audio587343.this, SetRingtoneService.class);
                            intent.putExtra("com.elravia.new_music_marwa_loud.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.elravia.new_music_marwa_loud.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.elravia.new_music_marwa_loud.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(Audio587343.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(Audio587343.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(Audio587343.this, getString(R.string.unable_to_set_no_external_storage, typeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Returns the localised name of a ringtone kind for the error toasts. Any value other than 1,
     * 2 or 4 throws IllegalArgumentException.
     */
    private String typeName(int ringtoneType) {
        String name;
        switch(ringtoneType) {
            case RINGTONE_TYPE_RINGTONE : {
                name = getString(R.string.ringtone);
                break;
            }
            case RINGTONE_TYPE_NOTIFICATION : {
                name = getString(R.string.notification_sound);
                break;
            }
            case RINGTONE_TYPE_ALARM : {
                name = getString(R.string.alarm_sound);
                break;
            }
            default : {
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        }
        return name;
    }

    /**
     * Tints the player controls. -1 means derive the active colour from the toolbar theme's
     * primary text colour; any other value is used as given. The inactive colour is the theme's
     * secondary text colour, and falls back to the active one when the theme attribute does not
     * resolve. Play, pause, prev, next and both time texts use the active colour; the mode
     * indicators start inactive.
     */
    private void applyToolbarColor(int primaryDark) {
        if (primaryDark == -1) {
            int styleId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            // If the theme attribute does not resolve, activeColor keeps its previous value, which
            // is the initial field value on the first call.
            if (styleId != 0) {
                activeColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, styleId));
            }
        } else {
            activeColor = primaryDark;
        }
        inactiveColor = activeColor;
        int styleId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (styleId != 0) {
            inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, styleId), activeColor);
        }
        ImageView ctl;
        ctl = (ImageView)findViewById(R.id.play);
        if (ctl != null) {ctl.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);}
        ctl = (ImageView)findViewById(R.id.pause);
        if (ctl != null) {ctl.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);}
        TextView tctl;
        tctl = (TextView) findViewById(R.id.track_title);
        if (tctl != null) {tctl.setTextColor(activeColor);}
        tctl = (TextView) findViewById(R.id.time_current);
        if (tctl != null) {tctl.setTextColor(activeColor);}
        ctl = (ImageView)findViewById(R.id.prev);
        if (ctl != null) {ctl.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);}
        ctl = (ImageView)findViewById(R.id.next);
        if (ctl != null) {ctl.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);}
        ctl = (ImageView)findViewById(R.id.indicator_shuffle);
        if (ctl != null) {ctl.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);}
        ctl = (ImageView)findViewById(R.id.indicator_repeat);
        if (ctl != null) {ctl.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);}
        tctl =(TextView) findViewById(R.id.time_total);
        if (tctl != null) {tctl.setTextColor(activeColor);}
    }

    /**
     * The playlist goes to the manager through its static setCurrentPlaylist, not inside the
     * intent; the intent names only the action and the file to write.
     */
    private void savePlaylist() {
        Intent intent = new Intent(
                "com.elravia.new_music_marwa_loud.Audio587343.PlaylistManager.action.SAVE",
                null,
                Audio587343.this,
                Audio587343_PlaylistManager.class
        );
        intent.putExtra("com.elravia.new_music_marwa_loud.PlaylistManager.extra.FILENAME", "Audio587343_playlist.json");
        Audio587343_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Fills the track-info fields for a live stream. A null result, or the object returned by
     * DownloadResult.empty() (compared by reference), gives the item's title and an empty stream
     * section. Otherwise a non-empty song title is appended after two line breaks, and the stream
     * section lists status, current and unique listeners, peak, maximum and bitrate, one per line.
     * Artist, album and year are always reset to empty, and the tag callback overwrites them for
     * non-stream items.
     */
    private void fillTrackInfo(AudioItem item, DownloadResult result) {
        String s;
        if (result != null && result != DownloadResult.empty()) {
            String nl = System.getProperty("line.separator");
            trackTitle = (result.getSongTitle().length() > 0) ?
                    item.title + nl + nl + result.getSongTitle() :
                    item.title;
            // A non-zero status selects the online text and zero selects the offline text.
            s = getString(result.status != 0 ?
                    R.string.metadata_status_online :
                    R.string.metadata_status_offline) +
                    nl + getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) +
                    nl + getString(R.string.metadata_peak_listeners, result.peakListeners) +
                    nl + getString(R.string.metadata_max_listeners, result.maxListeners) +
                    nl + getString(R.string.metadata_bitrate, result.bitrate);
        } else {
            trackTitle = item.title;
            s = "";
        }
        trackShoutcast = s;
        trackArtist = "";
        trackAlbum = "";
        trackYear = "";
        trackDescription = item.description;
    }

    /**
     * Finishes a live-stream info request. The task and pending item are cleared at once so
     * neither cancellation nor a saved state restarts the fetch. The dialog work is posted to the
     * handler so the dialog changes run from the main looper.
     */
    private void showTrackInfo(final AudioItem item, final DownloadResult result) {
        metadataTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(GETTING_TRACK_INFO);
                    fillTrackInfo(item, result);
                    trackInfoScrollY = 0;
                    trackInfoShowing = true;
                    showDialog(TRACK_INFO);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * True when the URI is non-null and differs from the last stream URL whose download failed.
     */
    private boolean isNewHtml(String uri) {
        return uri != null && !uri.equals(lastHtml);
    }

    /**
     * Needs a bound cache service to turn the cache file name into a path; null or empty names, or
     * no bound service, give false.
     */
    private boolean isCachedFilePresent(String path) {
        return cacheService != null && path != null && path.length() > 0
                && new File(cacheService.getCacheFilePath(path)).exists();
    }

    /**
     * Installs a freshly loaded playlist into the service while keeping the service's position. If
     * the service holds a list that is neither this screen's playlist nor the same list as the
     * loaded one, it returns without touching the service. Otherwise it carries over the current
     * index, copies the play state and sets the loaded list on the service.
     */
    private void mergePlaylist(Playlist loaded) {
        if (audioService != null && loaded != null) {
            Playlist current = audioService.getPlaylist();
            if (current != null) {
                Playlist.ensureInitialized();
                // When the service already holds this screen's playlist, the index transfer is
                // skipped and only the play state is copied.
                if (!current.isEqualTo(playlist)) {
                    if (!current.isSameAs(loaded)) {
                        return;
                    }
                    // The service's own index is kept when the item at that index is still the one
                    // playing. For example, index 3 holding the playing track stays 3; otherwise
                    // the playing item is looked up in the loaded list, first as an item and then
                    // by URI.
                    int index = current.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(current.getItem(index), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = loaded.indexOf(item);
                            if (index == -1) {
                                index = loaded.indexOfUri(item.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // The index may be -1 after a failed lookup. setCurrentIndex runs only when
                    // isValidIndex accepts the index.
                    if (loaded.isValidIndex(index)) {
                        loaded.setCurrentIndex(index);
                    }
                }
                // The play state is copied from the service even when the index transfer was
                // skipped.
                loaded.playState = audioService.getPlayState();
            }
            // A service with no playlist also reaches this point, so it receives the loaded list
            // as well.
            audioService.setPlaylist(loaded);
            audioService.startIndex = 0;
        }
    }

    /**
     * Clears the seek bar and time text, finding the seek bar first if onStop dropped the
     * reference.
     */
    private void resetProgress() {
        if (seekBar == null) {seekBar = (SeekBar) findViewById(R.id.seekbar);}
        if (seekBar != null) {seekBar.setProgress(0);}
        setCurrentTime("0:00");
    }

    private void startBlink() {
        if (blinker != null) {blinker.start();}
    }

    /**
     * Both indicators are refreshed from the persisted modes, not from the playlist fields.
     */
    private void updateModeIndicators() {
        updateShuffleIndicator(shuffleMode());
        updateRepeatIndicator(repeatMode());
    }

    /**
     * Most UI updates and broadcast handling are gated on this, so playback of another list
     * through the same service does not drive this screen's controls.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null &&
                playlist != null &&
                playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Only a device reporting PHONE_TYPE_NONE is refused; if the telephony service is unavailable
     * the answer stays true.
     */
    private boolean canSetRingtone() {
        boolean canSet = true;
        TelephonyManager telephony = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (telephony != null) {
            switch(telephony.getPhoneType()) {
                case TelephonyManager.PHONE_TYPE_NONE : {
                    canSet = false;
                }
                break;
                default :
                    break;
            }
        }
        return canSet;
    }

    /**
     * From API 23 writing system settings needs the user's grant through Settings.System.canWrite;
     * earlier versions always return true.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= 23) {
            result =  Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * SHUFFLE keeps the current drawable and switches to the active tint; SEQUENTIAL and any other
     * value reset the drawable and use the inactive tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton ctl = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (ctl != null) {
            switch(mode) {
                case SEQUENTIAL: {
                    ctl.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    ctl.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case SHUFFLE : {
                    ctl.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default:
                    ctl.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    ctl.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to this screen's playlist and to the service's, updates the indicator,
     * persists the mode and shows the optional toast. The service's list is shuffled only when its
     * order differs from this screen's, so an adopted shared instance is not shuffled a second
     * time right after the first shuffle.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {playlist.shuffle();}
        }
        Playlist temp = null;
        if (audioService != null) {temp = audioService.getPlaylist();}
        if (temp != null) {
            temp.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist == null || !temp.hasSameOrder(playlist)) {
                    temp.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences sp = preferences();
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString(PREF_SHUFFLE_MODE, mode.name());
                // commit writes synchronously, so repeatMode and shuffleMode read the new value
                // right after this call.
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * ONE_TRACK has its own drawable; OFF and ALL_TRACKS share the repeat drawable and differ only
     * by tint, inactive for OFF and active for ALL_TRACKS.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView ctl = (ImageView)findViewById(R.id.indicator_repeat);
        if (ctl != null) {
            switch(mode) {
                case OFF: {
                    ctl.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    ctl.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ONE_TRACK: {
                    ctl.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    ctl.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ALL_TRACKS: {
                    ctl.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    ctl.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    ctl.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default : {
                    ctl.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    ctl.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Sets the mode on the service and on the playlist, redraws the indicator, persists the mode
     * name and shows the toast only when the message is non-empty.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        if (audioService != null) {audioService.setRepeatMode(mode);}
        if (playlist != null) {playlist.repeatMode = mode;}
        updateRepeatIndicator(mode);
        SharedPreferences sp = preferences();
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString(PREF_REPEAT_MODE, mode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by the button constant; back or an
     * outside touch goes to the cancel listener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * Shows pause while this playlist is playing and play otherwise; playback of another list
     * counts as not playing. The button views are found once and cached.
     */
    private void updatePlayPause(boolean playing) {
        boolean appearsPlaying = playing && isPlayingThisPlaylist();
        if (playButton == null) {playButton = (ImageButton)findViewById(R.id.play);}
        if (playButton != null) {
            if (appearsPlaying) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {pauseButton = (ImageButton)findViewById(R.id.pause);}
        if (pauseButton != null) {
            if (appearsPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * request permission to set ringtone i.e. permission to write global settings
     */
    private void requestWriteSettings(int type, int position) {
        // The request is stored before the dialog, because onActivityResult resumes it from these
        // fields once the user returns from the system screen.
        pendingType = type;
        pendingTrack = position;
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dlg, int btn) {
                switch(btn) {
                    case DialogInterface.BUTTON_POSITIVE : {
                        Intent writeSettingsPermissionIntent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        // The package URI opens the write-settings screen for this app directly;
                        // its result comes back to onActivityResult with REQUEST_WRITE_SETTINGS.
                        writeSettingsPermissionIntent.setData(Uri.parse("package:com.elravia.new_music_marwa_loud"));
                        startActivityForResult(writeSettingsPermissionIntent, REQUEST_WRITE_SETTINGS);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE :
                    default : {
                        pendingType = -1;
                        pendingTrack = -1;
                        break;
                    }
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dlg) {
                pendingType = -1;
                pendingTrack = -1;
            }
        };
        showConfirmDialog(getString(R.string.write_settings_permission_request), listener, cancelListener);
    }

    /**
     * Null or empty messages show nothing; the toast is created once with empty text and reused
     * afterwards.
     */
    private void showToast(String msg) {
        if (msg != null && msg.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    private void setTotalTime(String total) {
        if (totalTimeView == null) {totalTimeView = (TextView) findViewById(R.id.time_total);}
        if (totalTimeView != null) {totalTimeView.setText(total);}
    }

    /**
     * Starts a track through the service. The item is looked up through the adapter, so no play
     * intent goes out when the adapter or item is missing. The service gets this screen's
     * playlist, then a play intent with the index. If not bound it binds so the controls update on
     * connect; otherwise they update now.
     */
    private void playTrack(int which) {
        if (playlist != null) {
            // The playlist index moves even when no play intent follows, so the list reflects the
            // selection anyway.
            playlist.setCurrentIndex(which);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = adapter.getItem(which);
        }
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent playIntent = new Intent(audioService.getPlayAction(), null, Audio587343.this, audioService.getClass());
            playIntent.putExtra("com.elravia.new_music_marwa_loud.extra.TRACK_INDEX", which);
            startService(playIntent);
            // Dropping the title view makes updateControls treat the title as unset and take the
            // service's now-playing text, instead of keeping the old track's title.
            titleView = null;
            if (!serviceBound) {
                bindRequested = true;
                bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateControls();
            }
        }
    }

    private void setCurrentTime(String current) {
        if (currentTimeView == null) {currentTimeView = (TextView) findViewById(R.id.time_current);}
        if (currentTimeView != null) {currentTimeView.setText(current);}
    }

    /**
     * Records the text for recreation and for placeholder checks before showing it.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (titleView == null) {titleView = (TextView) findViewById(R.id.track_title);}
        if (titleView != null) {titleView.setText(title);}
    }

    /**
     * Asks the playlist manager to build the track list from the resource arrays. A track-less
     * playlist carrying the name, load mode, persisted modes and owner class goes through the
     * static hand-off, and the intent carries the array ids and the file to save after expanding.
     * The refresh indicator stays up until PLAYLIST_EXPANDED or an expand error arrives.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent(
                "com.elravia.new_music_marwa_loud.Audio587343.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio587343_PlaylistManager.class
        );
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Audio587343/playlist_1026149_879380_587343";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = shuffleMode();
        builder.repeatMode = repeatMode();
        builder.ownerClassName = getClass().getName();
        Audio587343_PlaylistManager.setCurrentPlaylist(builder.build());
        expandIntent.putExtra("com.elravia.new_music_marwa_loud.PlaylistManager.extra.FILES_RES_ID", R.array.Audio587343_track_files);
        expandIntent.putExtra("com.elravia.new_music_marwa_loud.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio587343_track_titles);
        expandIntent.putExtra("com.elravia.new_music_marwa_loud.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio587343_track_descriptions);
        expandIntent.putExtra("com.elravia.new_music_marwa_loud.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio587343_track_types);
        expandIntent.putExtra("com.elravia.new_music_marwa_loud.PlaylistManager.extra.FILENAME", "Audio587343_playlist.json");
        expandIntent.putExtra("com.elravia.new_music_marwa_loud.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        showRefreshItem();
    }

    /**
     * Attaches the playlist to the list and handles launch auto-play. The adapter is created once
     * and later only given the new playlist. The scroll position comes from the activity's own
     * preferences, written by savePosition. Nothing here runs without the recycler view, and the
     * auto-play part waits until both playlist and service exist.
     */
    private void refreshList() {
        if (recyclerView == null) {return;}

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio587343));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences sp = getPreferences(Context.MODE_PRIVATE);
        if (sp != null) {
            int listIndex = sp.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                // Computed before any play call, because playTrack installs this playlist into the
                // service and would make every later check true.
                boolean isMergedPlaylist = playlist.isSameAs(audioService.getPlaylist());
                // Precedence groups this as isStopped() || (isPaused() && !isMergedPlaylist). A
                // stopped service always takes the requested track; a paused one only does so when
                // it holds another playlist, so a playing track is never interrupted.
                if (audioService.isStopped() || audioService.isPaused() && !isMergedPlaylist) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else {
                // Without a request, leave at once and keep the flags as they are.
                if (!autoPlayFirst) {return;}
                boolean isMergedPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !isMergedPlaylist) {
                    playTrack(0);
                }
            }
            // Either branch consumes the auto-play request, whether or not playback was started.
            autoPlayFirst = false;
        }
    }

    /**
     * A fixed file name, so the persisted repeat and shuffle modes do not depend on the activity
     * class the way getPreferences does.
     */
    private SharedPreferences preferences() {
        return getSharedPreferences("com.elravia.new_music_marwa_loud.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Stored mode, default OFF. valueOf throws on a name that is not a constant and never returns
     * null, so the fallback chain below runs only when the preferences object itself is null.
     */
    private Playlist.RepeatMode repeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences sp = preferences();
        if (sp != null) {
            mode = Playlist.RepeatMode.valueOf(sp.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Same pattern as repeatMode, with SEQUENTIAL as the default and the fallback chain reached
     * only without a preferences object.
     */
    private Playlist.ShuffleMode shuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences sp = preferences();
        if (sp != null) {
            mode = Playlist.ShuffleMode.valueOf(sp.getString(PREF_SHUFFLE_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Saves the first fully visible row, or 0 when none is fully visible, plus the playlist's play
     * state name and current index, in the activity's own preferences; refreshList later restores
     * only the scroll position.
     */
    private void savePosition() {
        int listIndex;
        if (layoutManager != null) {
            listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences sp = getPreferences(Context.MODE_PRIVATE);
            if (sp != null) {
                SharedPreferences.Editor editor = sp.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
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
     * Asks the manager to load the saved list file, passing the maximum age it accepts. The
     * outcome arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter falls back to
     * expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillisecs) {
        Intent loadIntent = new Intent(
                "com.elravia.new_music_marwa_loud.Audio587343.PlaylistManager.action.LOAD",
                null,
                Audio587343.this,
                Audio587343_PlaylistManager.class
        );
        loadIntent.putExtra("com.elravia.new_music_marwa_loud.PlaylistManager.extra.FILENAME", "Audio587343_playlist.json");
        loadIntent.putExtra("com.elravia.new_music_marwa_loud.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(loadIntent);
    }

    /**
     * With the menu item present, its action view is expanded at once; otherwise the request waits
     * in refreshPending until onCreateOptionsMenu replays it.
     */
    private void showRefreshItem() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            refreshPending = false;
        } else {
            refreshPending = true;
        }
    }

    /**
     * The pending flag is cleared even when there is no menu item yet, so a later menu creation
     * does not show the indicator.
     */
    private void hideRefreshItem() {
        if (refreshItem != null) {android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);}
        refreshPending = false;
    }

    /**
     * Syncs seek bar, times, title and play/pause with the service. The seek bar is looked up
     * again on every call because onStop drops it. Controls are live only while the service plays
     * this playlist; otherwise everything resets to "0:00" and the no_track title, blinking stops
     * and the list redraws.
     */
    private void updateControls() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is overwritten only when there is no view yet or it shows the
                    // placeholder, so a newer text set by a broadcast is kept.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int progress = audioService.getCurrentPosition();
                    String s;
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        s = TimeFormatter.format(progress);
                    } else {
                        seekBar.setProgress(0);
                        s = "0:00";
                    }
                    setCurrentTime(s);
                    // Total time falls back to "0:00" when the duration is -1.
                    s = "0:00";
                    progress = audioService.getDuration();
                    if (progress != -1) {
                        s = TimeFormatter.format(progress);
                    }
                    setTotalTime(s);
                    // Restarts the once-a-second position polling while the service plays.
                    if (audioService.isPlaying()) {seekBar.postDelayed(progressRunnable, 1000L);}
                } else {
                    seekBar.setProgress(0);
                }
                // The listener is installed again on each call; only user drags seek, and only
                // while the service plays this playlist, but the time text follows the drag either
                // way.
                seekBar.setOnSeekBarChangeListener(
                        new SeekBar.OnSeekBarChangeListener() {
                            @Override
                            public void onProgressChanged(SeekBar ctl, int progress, boolean touched) {
                                if (touched){
                                    if (audioService != null) {
                                        if (isPlayingThisPlaylist()) {audioService.seekTo(progress);}
                                        String s = TimeFormatter.format(progress);
                                        setCurrentTime(s);
                                    }
                                }
                            }

                            @Override
                            public void onStartTrackingTouch(SeekBar ctl) {}

                            @Override
                            public void onStopTrackingTouch(SeekBar ctl) {}
                        }
                );
                updatePlayPause(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPause(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {adapter.notifyDataSetChanged();}
            }
        }
    }

    private void stopBlink() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public final void onTrackClick(int which) {
        // Negative positions, such as a row without a valid adapter position, are ignored.
        if (which < 0) {
            return;
        }
        playTrack(which);
        eventKey();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds a track's menu with the action in the group id and the track position in the item id,
     * the pair onContextItemSelected reads back. Track info appears only when the item exists, and
     * the ringtone entry only on devices with telephony.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(CONTEXT_MENU_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneMenuEnabled && canSetRingtone()) {
                menu.add(CONTEXT_MENU_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(CONTEXT_MENU_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(CONTEXT_MENU_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(CONTEXT_MENU_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio587343_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {return "Audio";}

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        Resources res = getResources();
        String[] parentNames = res.getStringArray(R.array.activity_000_classes);
        return parentNames;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return activityHelper.isParentReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Back from the write-settings screen: with the grant, the stored request continues into
        // the storage-permission step; without it the request is dropped.
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingType != -1 && pendingTrack != -1) {
                    setRingtoneWithPermission(pendingType, pendingTrack);
                }
            } else {
                pendingType = -1;
                pendingTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            switch(v.getId()) {
                // Play always installs this screen's playlist into the service, so playing from
                // here switches the service away from any other list. It starts at the playlist's
                // current index, or 0 without a playlist.
                case R.id.play : {
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                        Intent playIntent = new Intent(
                                audioService.getPlayAction(),
                                null,
                                Audio587343.this,
                                audioService.getClass());
                        int index = 0;
                        if (playlist != null) {index = playlist.getCurrentIndex();}
                        playIntent.putExtra("com.elravia.new_music_marwa_loud.extra.TRACK_INDEX", index);
                        playIntent.putExtra("com.elravia.new_music_marwa_loud.extra.PLAYER_TYPE", 0);
                        startService(playIntent);

                        eventKey();
                        getActivityTitleForAnalytics();
                    }
                }
                break;
                case R.id.pause : {
                    if (audioService != null) {
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, Audio587343.this, audioService.getClass());
                        startService(pauseIntent);
                    }
                }
                break;
                case R.id.stop : {
                    if (audioService != null) {
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, Audio587343.this, audioService.getClass());
                        startService(stopIntent);
                    }
                }
                break;
                case R.id.prev : {
                    // When the service plays this list it moves to the previous track; otherwise
                    // only the local selection moves and the list is redrawn.
                    if (isPlayingThisPlaylist()) {
                        Intent prevIntent = new Intent(audioService.getPreviousAction(), null, Audio587343.this, audioService.getClass());
                        startService(prevIntent);
                    } else if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(Audio587343.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                break;
                case R.id.next : {
                    // Same split as prev: the service advances when it plays this list, otherwise
                    // the playlist moves manually and the list is redrawn.
                    if (isPlayingThisPlaylist()) {
                        Intent nextIntent = new Intent(audioService.getNextAction(), null, Audio587343.this, audioService.getClass());
                        startService(nextIntent);
                    } else if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(Audio587343.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                break;
                case R.id.indicator_shuffle : {
                    // Toggles between the two shuffle modes, judged by the persisted mode rather
                    // than the playlist field.
                    if (shuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    } else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                }
                break;
                case R.id.indicator_repeat : {
                    // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, judged by the
                    // persisted mode; each step toasts the new mode.
                    Playlist.RepeatMode mode = repeatMode();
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
                break;
                default : {
                    break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the track position set in onCreateTrackContextMenu; -1 marks an item not
        // built there and goes to the base class.
        int currentId = item.getItemId();
        if (currentId == -1) {
            return super.onContextItemSelected(item);
        }
        switch(item.getGroupId()) {
            case CONTEXT_MENU_TRACK_INFO :
                if (playlist != null) {
                    AudioItem item2 = playlist.getItem(currentId);
                    if (item2 != null) {
                        item2.type.isLiveStream();
                        // The progress dialog's onPrepareDialog picks up this pending item and
                        // starts the fetch.
                        pendingItem = item2;
                        showDialog(GETTING_TRACK_INFO);
                    }
                }
                return true;
            case CONTEXT_MENU_RINGTONE :
                if (ringtoneMenuEnabled) {
                    // From API 23 the write-settings grant comes first through the system screen,
                    // then the storage permission through setRingtoneWithPermission; the
                    // notification and alarm cases below follow the same order.
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(CONTEXT_MENU_RINGTONE, currentId);
                    } else {
                        requestWriteSettings(CONTEXT_MENU_RINGTONE, currentId);
                    }
                }
                return true;
            case CONTEXT_MENU_NOTIFICATION_SOUND :
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(CONTEXT_MENU_NOTIFICATION_SOUND, currentId);
                    } else {
                        requestWriteSettings(CONTEXT_MENU_NOTIFICATION_SOUND, currentId);
                    }
                }
                return true;
            case CONTEXT_MENU_ALARM_SOUND :
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(CONTEXT_MENU_ALARM_SOUND, currentId);
                    } else {
                        requestWriteSettings(CONTEXT_MENU_ALARM_SOUND, currentId);
                    }
                }
                return true;
            case CONTEXT_MENU_SHARE :
                if (shareMenuEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(currentId);
                        if (audioItem != null) {
                            String title = describeItem(audioItem);
                            // An empty description falls back to the app title inside the same
                            // listening_to format.
                            if (title.length() == 0) {
                                title = getString(R.string.listening_to, AppTitles.getTitle(Audio587343.this, appColor));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, title);
                        } else {
                            Toast.makeText(Audio587343.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(Audio587343.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                return true;
            // Only remote, non-live tracks are downloaded. The cache service gets a PendingIntent
            // that later sends the play action for this track to AudioService. The PendingIntent
            // also carries the playlist id, the manager prefix, the title and a nested
            // PendingIntent that reloads the saved list file, so playback can start after the
            // download even without this activity.
            case CONTEXT_MENU_DOWNLOAD_AND_PLAY :
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(currentId);
                    if (audioItem != null &&
                            audioItem.isRemote() &&
                            !audioItem.type.isLiveStream()) {
                        // Fresh request codes from IdGenerator keep the outer and nested
                        // PendingIntents apart, since PendingIntents with the same request code
                        // and an equal intent are merged by the system.
                        int pendingIntentId = IdGenerator.next();
                        Playlist temp = playlist;
                        String title = audioItem.title;
                        Intent mainIntent = new Intent(
                                "com.elravia.new_music_marwa_loud.audio.action.PLAY",
                                null,
                                Audio587343.this,
                                AudioService.class);
                        mainIntent.putExtra("com.elravia.new_music_marwa_loud.extra.TRACK_INDEX", currentId);
                        mainIntent.putExtra("com.elravia.new_music_marwa_loud.extra.PLAYER_TYPE", 0);
                        if (temp != null) {
                            mainIntent.putExtra("com.elravia.new_music_marwa_loud.extra.PLAYLIST_ID", temp.id);
                        }
                        mainIntent.putExtra("com.elravia.new_music_marwa_loud.extra.PLAYLIST_MANAGER_PREFIX", Audio587343_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            mainIntent.putExtra("com.elravia.new_music_marwa_loud.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio587343_PlaylistManager.createLoadIntent(
                                Audio587343.this,
                                "Audio587343_playlist.json"
                        );
                        mainIntent.putExtra(
                                "com.elravia.new_music_marwa_loud.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(
                                        this,
                                        IdGenerator.next(),
                                        loadIntent,
                                        0
                                )
                        );
                        PendingIntent onDownloaded = PendingIntent.getService(
                                this,
                                pendingIntentId,
                                mainIntent,
                                0
                        );
                        // Without a PendingIntent nothing could start playback after the download,
                        // so the download is not requested.
                        if (onDownloaded == null) {
                            Toast.makeText(Audio587343.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                        // A bound cache service is called directly; otherwise a DOWNLOAD intent
                        // with auto-play and the PendingIntent starts the cache service.
                        if (cacheService != null) {
                            cacheService.download(audioItem.uri, false, true, onDownloaded);
                        } else {
                            Intent intentDownload = new Intent(
                                    "com.elravia.new_music_marwa_loud.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class
                            );
                            intentDownload.putExtra("com.elravia.new_music_marwa_loud.extra.FROM_URI", audioItem.uri);
                            intentDownload.putExtra("com.elravia.new_music_marwa_loud.extra.AUTOPLAY", true);
                            intentDownload.putExtra("com.elravia.new_music_marwa_loud.extra.AUTOPLAY_INTENT", onDownloaded);
                            startService(intentDownload);
                        }
                        eventKey();
                        getActivityTitleForAnalytics();
                        return true;
                    }
                }
                return true;
            case CONTEXT_MENU_DOWNLOAD :
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(currentId);
                    if (audioItem != null &&
                            audioItem.isRemote() &&
                            !audioItem.type.isLiveStream()) {
                        if (cacheService != null) {
                            // Plain download: no playback afterwards, by direct call or by intent
                            // with AUTOPLAY false.
                            cacheService.download(audioItem.uri);
                        } else {
                            Intent intentDownload = new Intent(
                                    "com.elravia.new_music_marwa_loud.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class
                            );
                            intentDownload.putExtra("com.elravia.new_music_marwa_loud.extra.FROM_URI", audioItem.uri);
                            intentDownload.putExtra("com.elravia.new_music_marwa_loud.extra.AUTOPLAY", false);
                            startService(intentDownload);
                        }
                    }
                }
                return true;
            case CONTEXT_MENU_STOP_DOWNLOAD :
                // Cancelling needs the bound cache service; without it the item does nothing.
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(currentId);
                    if (audioItem != null) {
                        cacheService.cancel(audioItem.uri);
                    }
                }
                return true;
            case CONTEXT_MENU_PLAY :
            case CONTEXT_MENU_STREAM :
                playTrack(currentId);
                eventKey();
                getActivityTitleForAnalytics();
                return true;
            case CONTEXT_MENU_PAUSE :
                // Acts only when this row is the current track of the list the service plays;
                // other rows do nothing.
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(currentId)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    Intent pauseIntent = new Intent(
                            audioService.getPauseAction(),
                            null,
                            Audio587343.this,
                            audioService.getClass());
                    startService(pauseIntent);
                }
                return true;
            case CONTEXT_MENU_STOP_PLAYING :
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(currentId)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    Intent stopIntent = new Intent(
                            audioService.getStopAction(),
                            null,
                            Audio587343.this,
                            audioService.getClass()
                    );
                    startService(stopIntent);
                }
                return true;
            case CONTEXT_MENU_GO_TO_START : {
                // For the playing track the service seeks to 0 and any cached position is reset;
                // for other tracks only the cache service's saved position is reset, which needs a
                // bound cache service. The list is redrawn only when something changed.
                boolean bGoToStart = false;
                if (audioService != null && playlist != null) {
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(currentId)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setPosition(playlist.getItemUri(currentId), 0);
                        }
                        bGoToStart = true;
                    }
                    else if (cacheService != null) {
                        cacheService.setPosition(playlist.getItemUri(currentId), 0);
                        bGoToStart = true;
                    }
                    if (bGoToStart) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            }
            case CONTEXT_MENU_DELETE :
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(currentId);
                    if (audioItem != null) {
                        // Deletes the cached file through the bound cache service or, without it,
                        // through a DELETE intent.
                        if (cacheService != null) {
                            cacheService.delete(audioItem.uri);
                        } else {
                            Intent intentDelete = new Intent(
                                    "com.elravia.new_music_marwa_loud.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class
                            );
                            intentDelete.putExtra("com.elravia.new_music_marwa_loud.extra.FROM_URI", audioItem.uri);
                            startService(intentDelete);
                        }
                    }
                }
                return true;
            default :
                return super.onContextItemSelected(item);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio587343_activity_title);
        // The music controls stub is inflated before any control lookup below, since the buttons
        // live in the inflated layout.
        ViewStub musicStub = (ViewStub)findViewById(R.id.music_controls);
        if (musicStub != null) {
            musicStub.setLayoutResource(R.layout.music_controls);
            // View.NO_ID as inflated id keeps the id set inside the music_controls layout.
            musicStub.setInflatedId(-1);
            View viewInflated = musicStub.inflate();
            if (viewInflated == null) {
                musicStub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {playButton = (ImageButton)findViewById(R.id.play);}
        if (playButton != null) {playButton.setOnClickListener(this);}
        if (pauseButton == null) {pauseButton = (ImageButton)findViewById(R.id.pause);}
        if (pauseButton != null) {pauseButton.setOnClickListener(this);}
        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null) {prevButton.setOnClickListener(this);}
        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null) {nextButton.setOnClickListener(this);}
        ImageButton shuffleBtn = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleBtn != null) {shuffleBtn.setOnClickListener(this);}
        ImageButton repeatBtn = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatBtn != null) {repeatBtn.setOnClickListener(this);}

        // The recycler view is used without null checks in many later methods, so the layout must
        // provide it.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appColor == -1) {appColor = AppTitles.getIndex(this);}

        boolean restoringTrackInfo = false;
        // Restores the track-info fields and refresh flags written by onSaveInstanceState. A
        // pending info item also counts as restoring track info, which affects the load age below.
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            trackInfoShowing = restoringTrackInfo;
            lastHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                restoringTrackInfo = true;
            }
            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {setTrackTitle(statusText);}
            refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent startIntent = getIntent();
        if (startIntent != null) {
            // The auto-play extra counts only on a fresh start, so recreation after rotation does
            // not restart a track.
            autoPlayTrack = savedInstanceState == null ? startIntent.getIntExtra("AutoPlayTrack", -1) : -1;
            startIntent.getBooleanExtra("fromNotification", false);
        }
        autoPlayFirst = false;
        // While the manager is still loading or expanding, no new request is made; the result
        // arrives through the receiver registered in onStart.
        if (!Audio587343_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio587343_track_types, R.array.Audio587343_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                // Reuse a saved playlist for up to one day unless track info is being restored.
                loadPlaylist(!trackInfoShowing && !restoringTrackInfo ? 86400000L : 0L);
            } else {
                // A list that needs no expansion is built at once from the resource arrays with
                // the persisted modes and shown straight away.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Audio587343/playlist_1026149_879380_587343";
                Playlist.PlaylistBuilder trackBuilder = builder.fromResources(this, R.array.Audio587343_track_files, R.array.Audio587343_track_titles, R.array.Audio587343_track_descriptions, R.array.Audio587343_track_types);
                trackBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
                trackBuilder.shuffleMode = shuffleMode();
                trackBuilder.repeatMode = repeatMode();
                trackBuilder.ownerClassName = getClass().getName();
                playlist = trackBuilder.build();
                refreshList();
            }
        }
        else {
            // On a fresh start during a running manager job the flags are computed again; after
            // recreation they come from the bundle.
            if (savedInstanceState == null) {
                needRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Audio587343_track_types, R.array.Audio587343_track_files);
            }
            if (Audio587343_PlaylistManager.isExpanding(this)) {showRefreshItem();}
        }
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // Rotation at creation time is recorded in the field.
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }
        // First tint from the theme; onToolbarSwatchReady may tint again once the toolbar colours
        // are known.
        applyToolbarColor(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch(id) {
            case TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                // Both closing the dialog and cancelling it clear the showing flag, so a later
                // recreation does not reopen it.
                DialogInterface.OnClickListener closeListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        trackInfoShowing = false;
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        trackInfoShowing = false;
                    }
                };
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, closeListener)
                        .setOnCancelListener(cancelListener)
                        .create();
                break;
            case GETTING_TRACK_INFO:
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                // Cancelling the progress dialog cancels the task with interruption and removes
                // the dialog, so the next request builds a fresh one.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingItem = null;
                            removeDialog(GETTING_TRACK_INFO);
                        }
                    }
                });
                dialog = progress;
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        // When sharing is on, the share item is always shown as an action with the share icon;
        // when off it is removed from the menu.
        if (shareOptionEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // The refresh item stays only for expandable lists, and a refresh requested before the
        // menu existed is shown now.
        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshPending) {
                showRefreshItem();
            }
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // The metadata task and pending item are dropped so no callback fills dialogs of a
        // destroyed activity, and the service reference is cleared.
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // false lets the base class see the item too; the shuffle items return false even after
        // handling them.
        boolean result = true;
        int selectedItem = item.getItemId();
        switch(selectedItem) {
            case R.id.goto_current_track : {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            }
            break;
            case R.id.refresh : {
                // Refresh saves the scroll position first, then expands the playlist again from
                // the resource arrays.
                savePosition();
                expandPlaylist();
                eventKey();
                getActivityTitleForAnalytics();
            }
            break;
            case R.id.repeat_mode_all :
                // The repeat submenu items act only when a playlist exists; otherwise they go to
                // the base class.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                else {result = false;}
                break;
            case R.id.repeat_mode_off :
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                else {result = false;}
                break;
            case R.id.repeat_mode_single :
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                else {result = false;}
                break;
            case R.id.share : {
                String title = "";
                // Share text comes from whatever the prepared service is playing, even from
                // another list, with the URL for remote items; next from this playlist's current
                // item; and finally from the app title.
                if (audioService != null && audioService.isPrepared()) {
                    String s = audioService.getNowPlayingText();
                    if (s != null && s.length() > 0 && !s.equals(getString(R.string.no_track))) {
                        title = getString(R.string.listening_to, s);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (title.length() > 0) {title += " ";}
                        title += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    title = describeItem(playlist.getCurrentItem());
                }
                if (title.length() == 0) {
                    title = getString(R.string.listening_to, AppTitles.getTitle(Audio587343.this, appColor));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, title);
                startActivity(intent);
            }
            break;
            case R.id.shuffle_mode_off :
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                result = false;
                break;
            case R.id.shuffle_mode_on :
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                result = false;
                break;
            case R.id.stop : {
                if (audioService != null) {
                    startService(new Intent(
                            audioService.getStopAction(),
                            null,
                            Audio587343.this,
                            audioService.getClass()
                    ));
                }
            }
            break;
            default :
                result = false;
                break;
        }
        return result || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The list position and play state are saved on every pause.
        savePosition();
        retaining = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch(id) {
            // Each section's heading, divider and text are hidden together when its value is null
            // or empty; an empty title shows the track_has_no_title text.
            case TRACK_INFO :
                if (trackInfoShowing && trackInfoView != null) {
                    TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        textView.setText(trackTitle != null && trackTitle.length() > 0 ?
                                trackTitle :
                                getString(R.string.track_has_no_title));
                    }
                    View view1 = trackInfoView.findViewById(R.id.artist_heading);
                    View view2 = trackInfoView.findViewById(R.id.artist_line);
                    TextView view3 = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if (trackArtist == null || trackArtist.length() <= 0) {
                        if (view1 != null) {view1.setVisibility(View.GONE);}
                        if (view2 != null) {view2.setVisibility(View.GONE);}
                        if (view3 != null) {view3.setVisibility(View.GONE);}
                    }
                    else {
                        if (view1 != null) {view1.setVisibility(View.VISIBLE);}
                        if (view2 != null) {view2.setVisibility(View.VISIBLE);}
                        if (view3 != null) {
                            view3.setText(trackArtist);
                            view3.setVisibility(View.VISIBLE);
                        }
                    }
                    view1 = trackInfoView.findViewById(R.id.album_heading);
                    view2 = trackInfoView.findViewById(R.id.album_line);
                    view3 = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackAlbum == null || trackAlbum.length() <= 0) {
                        if (view1 != null) {view1.setVisibility(View.GONE);}
                        if (view2 != null) {view2.setVisibility(View.GONE);}
                        if (view3 != null) {view3.setVisibility(View.GONE);}
                    }
                    else {
                        if (view1 != null) {view1.setVisibility(View.VISIBLE);}
                        if (view2 != null) {view2.setVisibility(View.VISIBLE);}
                        if (view3 != null) {
                            view3.setText(trackAlbum);
                            view3.setVisibility(View.VISIBLE);
                        }
                    }
                    view1 = trackInfoView.findViewById(R.id.year_heading);
                    view2 = trackInfoView.findViewById(R.id.year_line);
                    view3 = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackYear == null || trackYear.length() <= 0) {
                        if (view1 != null) {view1.setVisibility(View.GONE);}
                        if (view2 != null) {view2.setVisibility(View.GONE);}
                        if (view3 != null) {view3.setVisibility(View.GONE);}
                    }
                    else {
                        if (view1 != null) {view1.setVisibility(View.VISIBLE);}
                        if (view2 != null) {view2.setVisibility(View.VISIBLE);}
                        if (view3 != null) {
                            view3.setText(trackYear);
                            view3.setVisibility(View.VISIBLE);
                        }
                    }
                    view1 = trackInfoView.findViewById(R.id.shoutcast_heading);
                    view2 = trackInfoView.findViewById(R.id.shoutcast_line);
                    view3 = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackShoutcast == null || trackShoutcast.length() <= 0) {
                        if (view1 != null) {view1.setVisibility(View.GONE);}
                        if (view2 != null) {view2.setVisibility(View.GONE);}
                        if (view3 != null) {view3.setVisibility(View.GONE);}
                    } else {
                        if (view1 != null) {view1.setVisibility(View.VISIBLE);}
                        if (view2 != null) {view2.setVisibility(View.VISIBLE);}
                        if (view3 != null) {
                            view3.setText(trackShoutcast);
                            view3.setVisibility(View.VISIBLE);
                        }
                    }
                    view1 = trackInfoView.findViewById(R.id.description_heading);
                    view2 = trackInfoView.findViewById(R.id.description_line);
                    view3 = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackDescription == null || trackDescription.length() <= 0) {
                        if (view1 != null) {view1.setVisibility(View.GONE);}
                        if (view2 != null) {view2.setVisibility(View.GONE);}
                        if (view3 != null) {view3.setVisibility(View.GONE);}
                    }
                    else {
                        if (view1 != null) {view1.setVisibility(View.VISIBLE);}
                        if (view2 != null) {view2.setVisibility(View.VISIBLE);}
                        if (view3 != null) {
                            view3.setText(trackDescription);
                            view3.setVisibility(View.VISIBLE);
                            // The saved scroll offset is applied through post so it runs after the
                            // description text is laid out.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                }
                break;
            case GETTING_TRACK_INFO :
                // Starts the fetch for the pending item. Live streams download stream statistics
                // through Downloader unless that URL failed before. Other items read their tags
                // from an asset file or a remote URI, and the callback fills artist, album and
                // year.
                final AudioItem item = pendingItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        if (isNewHtml(item.uri)) {
                            pendingItem = item;
                            Downloader.ResultListener callback = new Downloader.ResultListener() {
                                @Override
                                public void onResult(DownloadResult result) {
                                    showTrackInfo(item, result);
                                }

                                @Override
                                public void onError(String url, int code) {
                                    // A failed download only records the URL; later requests for
                                    // it show the item's own info without downloading.
                                    lastHtml = url;
                                }
                            };
                            Downloader downloader = new Downloader(callback);
                            metadataTask = downloader;
                            downloader.execute(new String[]{item.uri});
                        } else {
                            showTrackInfo(item, DownloadResult.empty());
                        }
                    } else {
                        pendingItem = item;
                        TrackInfoListener callback = new TrackInfoListener() {
                            @Override
                            public void onTrackInfo(TrackInfo trackInfo) {
                                // Runs on the main thread; the track's tags fill artist, album and year.
                                metadataTask = null;
                                pendingItem = null;
                                removeDialog(GETTING_TRACK_INFO);
                                fillTrackInfo(item, null);
                                if (trackInfo != null) {
                                    trackArtist = trackInfo.artist;
                                    trackAlbum = trackInfo.album;
                                    trackYear = trackInfo.year;
                                }
                                trackInfoScrollY = 0;
                                trackInfoShowing = true;
                                showDialog(TRACK_INFO);
                            }
                        };
                        if (item.isAsset()) {
                            AssetMetadataTask assetTask = new AssetMetadataTask(callback);
                            metadataTask = assetTask;
                            try {
                                // An asset path gets the playlist folder in front, so folder
                                // "music" and URI "a.mp3" open "music/a.mp3".
                                String path = item.uri;
                                String assetsDir = playlist != null ? playlist.folder : null;
                                if (assetsDir != null && !"".equals(assetsDir)) {
                                    path = assetsDir + "/" + path;
                                }
                                AssetFileDescriptor afd = getAssets().openFd(path);
                                AssetFileDescriptor[] assetPaths = { afd };
                                assetTask.execute(assetPaths);
                            } catch (IOException e) {
                                e.printStackTrace();
                                metadataTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(GETTING_TRACK_INFO);
                                            showTrackInfo(item, null);
                                        }
                                    });
                                }
                            }
                        } else {
                            RemoteMetadataTask remoteTask = new RemoteMetadataTask(callback);
                            metadataTask = remoteTask;
                            remoteTask.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // Without a pending item, such as after a cancel, the progress dialog is
                    // simply removed again.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(GETTING_TRACK_INFO);
                            }
                        });
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entries matching the persisted shuffle and repeat modes each time the
        // menu is shown.
        MenuItem parent = menu.findItem(R.id.shuffle_mode);
        if (parent != null) {
            SubMenu menu2 = parent.getSubMenu();
            if (menu2 != null) {
                int itemId = shuffleMode() == Playlist.ShuffleMode.SEQUENTIAL? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem item = menu2.findItem(itemId);
                if (item != null) {item.setChecked(true);}
            }
        }
        parent = menu.findItem(R.id.repeat_mode);
        if (parent != null) {
            SubMenu menu2 = parent.getSubMenu();
            if (menu2 != null) {
                int itemId = R.id.repeat_mode_off;
                switch (repeatMode()) {
                    case ONE_TRACK: {
                        itemId = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        itemId = R.id.repeat_mode_all;
                        break;
                    }
                    default:
                        break;
                }
                MenuItem item = menu2.findItem(itemId);
                if (item != null) {item.setChecked(true);}
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch(requestCode) {
        case CONTEXT_MENU_RINGTONE : {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setRingtone(pendingTrack, RINGTONE_TYPE_RINGTONE);
            }
            break;
        }
        case CONTEXT_MENU_NOTIFICATION_SOUND : {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setRingtone(pendingTrack, RINGTONE_TYPE_NOTIFICATION);
            }
            break;
        }
        case CONTEXT_MENU_ALARM_SOUND : {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setRingtone(pendingTrack, RINGTONE_TYPE_ALARM);
            }
            break;
        }
        default : {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }
    }
        pendingType = -1;
        pendingTrack = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable lists react on restart: an EXPANDED status expands again, while a SAVED
        // status reloads the file under the same one-day age limit as onCreate.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio587343_PlaylistManager.readStatus(this);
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
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Records that the instance is retained across the configuration change; onPause resets
        // it.
        retaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        // Keys match the reads in onCreate; the scroll offset is taken from the live dialog view
        // only while it is showing.
        if (pendingItem != null) {
            state.putParcelable("GettingTrackInfo", pendingItem);
        }
        state.putString("LastBad7Html", lastHtml);
        state.putBoolean("ShowingTrackInfo", trackInfoShowing);
        if (trackInfoShowing && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                state.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        state.putString("TrackInfoTitle", trackTitle);
        state.putString("TrackInfoAlbum", trackAlbum);
        state.putString("TrackInfoArtist", trackArtist);
        state.putString("TrackInfoYear", trackYear);
        state.putString("TrackInfoShoutcast", trackShoutcast);
        state.putString("TrackInfoDescription", trackDescription);
        state.putBoolean("StartProgressWhenActionReady", refreshPending);
        state.putBoolean("NeedRefreshAction", needRefresh);
        state.putBoolean("PlaylistIsExpandable", playlistExpandable);
        state.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The player type is read from the podcast preferences each time the activity starts.
        playbackMode = PodcastPreferences.getPlayerType(this);
        // Binds with a START intent; BIND_AUTO_CREATE creates the service if needed. The
        // connection callback then reconciles the playlists.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent startIntent = new Intent(
                    "com.elravia.new_music_marwa_loud.audio.action.START",
                    null,
                    Audio587343.this,
                    AudioService.class
            );
            startIntent.putExtra("com.elravia.new_music_marwa_loud.extra.PLAYER_TYPE", 0);
            bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is created and registered only when its field is null; onStop unregisters
        // and nulls all three, so every start registers them exactly once.
        if (audioReceiver == null) {
            IntentFilter audioFilter = new IntentFilter("com.elravia.new_music_marwa_loud.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.elravia.new_music_marwa_loud.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.elravia.new_music_marwa_loud.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.elravia.new_music_marwa_loud.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.elravia.new_music_marwa_loud.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, audioFilter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.elravia.new_music_marwa_loud.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.elravia.new_music_marwa_loud.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.elravia.new_music_marwa_loud.Audio587343.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.elravia.new_music_marwa_loud.Audio587343.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.elravia.new_music_marwa_loud.Audio587343.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.elravia.new_music_marwa_loud.Audio587343.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.elravia.new_music_marwa_loud.Audio587343.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        // Runs before the bind completes, so the controls first show the idle state until
        // onServiceConnected calls this again.
        updateControls();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // An expandable list is saved unless the manager is already saving or expanding it.
        if (playlistExpandable && !Audio587343_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound) {
            unbindService(playerConnection);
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
        // These view references are dropped so the next start looks the views up again.
        titleView = null;
        seekBar = null;
        hideRefreshItem();
    }

    @Override
    protected void onToolbarSwatchReady(int color, int textColor) {
        // A colour of -1 leaves the controls background alone; the text colour is passed on, where
        // -1 means derive it from the theme.
        if (color != -1) {
            toolbarColor = color;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColor(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        // The base class calls this to inflate the screen; every view looked up in onCreate comes
        // from audio_main or the stub inside it.
        setContentView(R.layout.audio_main);
    }

    /**
     * Registered in onStart for the ringtone-set and error broadcasts from SetRingtoneService.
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

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // LOADED and EXPANDED share a path: adopt the manager's playlist, re-apply the
            // persisted modes, merge it into the service, refresh the list and indicators. LOADED
            // also saves the list, updates the controls and restarts blinking if the service is
            // paused on it.
            if ("com.elravia.new_music_marwa_loud.Audio587343.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced, so it compares the service's
                // list with the previous one. A service with no list also counts as merged.
                boolean isMergedPlaylist = audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = repeatMode();
                Playlist.ShuffleMode shuffleMode = shuffleMode();
                Playlist temp = Audio587343_PlaylistManager.getCurrentPlaylist();
                if (temp != null) {
                    playlist = temp;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    mergePlaylist(playlist);
                    refreshList();
                    updateModeIndicators();
                    savePlaylist();
                    if (isMergedPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateControls();
                    if (audioService != null) {
                        if (isPlayingThisPlaylist()) {
                            if (audioService.getPlayState() == AudioService.PlayState.Paused) {
                                startBlink();
                            }
                        }
                    }
                }
            } else if ("com.elravia.new_music_marwa_loud.Audio587343.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)){
                // No saved list could be used, so the list is built again from the resource
                // arrays.
                expandPlaylist();
            } else if ("com.elravia.new_music_marwa_loud.Audio587343.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isMergedPlaylist = audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = repeatMode();
                Playlist.ShuffleMode shuffleMode = shuffleMode();
                Playlist temp = Audio587343_PlaylistManager.getCurrentPlaylist();
                if (temp != null) {
                    playlist = temp;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    mergePlaylist(playlist);
                    refreshList();
                    updateModeIndicators();
                    if (isMergedPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                hideRefreshItem();
            } else if ("com.elravia.new_music_marwa_loud.Audio587343.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.elravia.new_music_marwa_loud.Audio587343.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.elravia.new_music_marwa_loud.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // The status arrives as an enum name; only an expansion error needs the
                    // refresh indicator hidden.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch(status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshItem();
                            break;
                        default:
                            break;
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

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts about another list are ignored, so this screen's controls only follow its
            // own playlist.
            if (!isPlayingThisPlaylist()) {return;}
            if ("com.elravia.new_music_marwa_loud.broadcast.STATE_CHANGED".equals(action)) {
                String s = intent.getStringExtra("com.elravia.new_music_marwa_loud.extra.STATE");
                intent.getIntExtra("com.elravia.new_music_marwa_loud.extra.PLAYER_TYPE", 0);
                AudioService.PlayState state = AudioService.PlayState.valueOf(s);
                // Preparing shows the new title and pause button; Stopped resets the progress and
                // blanks a real title; Playing refreshes all controls; Paused shows play and
                // starts blinking. Each case ends with a list redraw.
                switch (state) {
                    case Preparing :
                        if (audioService != null) {setTrackTitle(audioService.getNowPlayingText());}
                        updatePlayPause(true);
                        stopBlink();
                        if (seekBar != null) {seekBar.setProgress(0);}
                        setCurrentTime("0:00");
                        break;
                    case Stopped :
                        resetProgress();
                        updatePlayPause(false);
                        stopBlink();
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing :
                        updateControls();
                        updatePlayPause(true);
                        stopBlink();
                        break;
                    case Paused :
                        updatePlayPause(false);
                        startBlink();
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.elravia.new_music_marwa_loud.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position extra defaults to 0 when missing.
                    int pos = intent.getIntExtra("com.elravia.new_music_marwa_loud.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setCurrentTime(TimeFormatter.format(pos));
                }
            } else if ("com.elravia.new_music_marwa_loud.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String s = intent.getStringExtra("com.elravia.new_music_marwa_loud.extra.NOW_PLAYING_TEXT");
                // An empty text shows the no_track placeholder. A real text arriving while the
                // service is stopped and a real title is shown blanks the title instead, matching
                // the Stopped case above.
                if (s != null && s.length() != 0) {
                    if (audioService != null &&
                            audioService.getPlayState() == AudioService.PlayState.Stopped &&
                            statusText != null &&
                            !statusText.equals(getString(R.string.no_track))) {
                        s = "";
                    }
                } else {
                    s = getString(R.string.no_track);
                }
                setTrackTitle(s);
            } else if ("com.elravia.new_music_marwa_loud.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.elravia.new_music_marwa_loud.broadcast.ERROR".equals(action)) {
                // Error messages replace the track title; a missing message leaves the title
                // unchanged.
                String message = intent.getStringExtra("com.elravia.new_music_marwa_loud.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Brings the cache states of the playlist's tracks in line with the files
     * present and with what the audio service is playing.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * The activity whose playlist and services the task reads; doInBackground dereferences it
         * without a check, so it must be set before execute.
         */
        Audio587343 activity;

        @Override
        protected Object doInBackground(Object[] params) {
            Playlist playlist = this.activity.playlist;
            boolean isDirty = false;
            if (playlist != null && activity.cacheService != null) {
                // allowPinning means downloaded files can be kept, from storage availability;
                // allowDownload means queued downloads may start, from connectivity.
                boolean allowPinning = NetworkUtils.isStorageAvailable();
                boolean allowDownload = NetworkUtils.isConnected();
                if (activity.audioService != null) {
                    boolean isCurrentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // For another list the empty item is used as current, so no row here counts as
                    // playing.
                    AudioItem currentItem = isCurrentPlaylist ?
                            activity.audioService.getCurrentItem() :
                            AudioItem.empty();
                    int listSize = activity.playlist.size();
                    // The loop checks for cancellation on every pass, so onStop's cancel ends it
                    // between items.
                    for (int i = 0; i < listSize && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentItem = item.isSameAs(currentItem);
                            if (activity.cacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getStatus(uri);
                                // A downloaded flag without a usable file is cleared; a DOWNLOADED
                                // state becomes the flag when the file exists and NONE when it
                                // does not. Either change marks the list dirty.
                                if (cacheItem.downloaded) {
                                    if (!(allowPinning && activity.isCachedFilePresent(cacheItem.fileName))) {
                                        activity.cacheService.setDownloaded(uri, false);
                                        isDirty = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (allowPinning && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        activity.cacheService.setDownloaded(uri, true);
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    isDirty = true;
                                }
                                // The state is taken from the status object read above, before the
                                // updates in this pass.
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued remote, non-live tracks resume downloading while
                                // connected; a PLAYING or STREAMING state left on any row other
                                // than the service's current one becomes STOPPED.
                                if (allowDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isRemote() && !item.type.isLiveStream()) {
                                        activity.cacheService.download(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!isCurrentPlaylist || !isCurrentItem)) {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    isDirty = true;
                                }
                            }
                            // The service's current row gets STREAMING or PLAYING while playing
                            // and PAUSED while paused; a stopped service leaves it unchanged.
                            if (isCurrentPlaylist && isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    isDirty = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    isDirty = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the downloaded flags are reconciled with the files;
                    // play states are left as they are.
                    int listSize = activity.playlist.size();
                    for (int i = 0; i < listSize && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.cacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getStatus(uri);
                                if (cacheItem.downloaded) {
                                    if (!(allowPinning && activity.isCachedFilePresent(cacheItem.fileName))) {
                                        activity.cacheService.setDownloaded(uri, false);
                                        isDirty = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (allowPinning && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        activity.cacheService.setDownloaded(uri, true);
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    isDirty = true;
                                }
                            }
                        }
                    }
                }
            }
            // The dirty flag becomes the task result that onPostExecute reads.
            return new Boolean(isDirty);
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Object result) {
            Boolean isDirty = (Boolean)result;
            // The list is redrawn only when some state changed and the task was not cancelled.
            if (!isCancelled() && isDirty && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
