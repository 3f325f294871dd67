/*
 * Shows an audio playlist in a RecyclerView and controls playback through a bound AudioService,
 * mostly by starting it with action intents that the service itself supplies. The playlist is
 * either built at once from resource arrays or loaded, expanded and saved by
 * Audio587341_PlaylistManager, which replies with local broadcasts to PlaylistManagerReceiver.
 * onStart binds the service and registers the receivers, and onStop undoes both, so the player UI
 * is live only between them. The shared playlist field feeds the adapter, the service, the share
 * and ringtone actions and the track info dialogs. CacheSyncTask matches cache records against
 * files and player state.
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
import android.content.res.AssetManager;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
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
 * Handles the control bar buttons itself as View.OnClickListener, which onCreate wires up. It also
 * implements the adapter's row-click and row-context callbacks, so a tap on a row arrives at
 * onTrackClick and a long press builds its menu in onCreateTrackContextMenu. That menu is then
 * resolved in onContextItemSelected, using the group id as the action and the item id as the track
 * index.
 */
public class Audio587341
extends AndromoActivity
implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnTrackContextListener {

    private static boolean defaultEnabled = true;

    /**
     * A single static helper shared by every instance; isParentReachable is the only member here
     * that uses it.
     */
    private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();

    /**
     * Last toolbar color reported by onToolbarSwatchReady; the same value is painted behind the
     * player controls so they match the toolbar.
     */
    private int toolbarColor;
    /**
     * Text last passed to setTrackTitle. It is kept so the title survives recreation through
     * onSaveInstanceState. Several places compare it with the no_track placeholder to decide
     * whether a title is already showing.
     */
    private String statusText;
    /**
     * Set from the binder in playerConnection and cleared in onDestroy. Most controls and
     * broadcasts do nothing while it is null. Other methods reach the service only through this
     * reference.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set and cleared only by the cacheConnection callbacks.
     */
    private boolean cacheServiceBound;
    /**
     * When non-null, cache actions call the service directly; when null, they fall back to
     * starting AudioCacheService with DOWNLOAD or DELETE intents. The cancel action (group 13) has
     * no such fallback.
     */
    private AudioCacheService cacheService;
    /**
     * Like the other two receivers, created and registered in onStart and then unregistered and
     * set back to null in onStop, so null means not registered.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Obtained in onCreate. All three receivers register with it, so they only see broadcasts sent
     * through the local broadcast manager of this process.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Cancelled and cleared in onStop, so a background scan never outlives the visible screen.
     */
    private CacheSyncTask cacheTask;

    /**
     * Content view of dialog 2, inflated in onCreateDialog. onPrepareDialog fills it, and
     * onSaveInstanceState reads its scroll offset from it.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track info text. It is saved on recreation and restored by a
     * scrollTo that is posted after layout.
     */
    int trackInfoScrollY;
    /**
     * Together with the other trackInfo strings, this holds what dialog 2 shows. onPrepareDialog
     * hides the heading, divider line and text of any field that is null or empty, and
     * onSaveInstanceState stores all of them so a rotated screen reopens the same dialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose details progress dialog 3 is fetching. Non-null means a fetch is pending. It is
     * saved as a Parcelable, so a recreated activity restarts the fetch when dialog 3 is prepared
     * again.
     */
    AudioItem trackInfoItem;

    /**
     * Running metadata fetch. It is cancelled when the progress dialog is cancelled or the
     * activity is destroyed, and set to null once a result has been shown.
     */
    MetadataTask infoTask;

    /**
     * Last stream URL whose metadata download reported an error. It is volatile because the
     * downloader's error callback writes it. A later request for the same URL skips the download
     * and shows an empty result.
     */
    volatile String lastBadHtml;

    /**
     * True when the resource arrays describe a playlist that the manager must expand. This enables
     * the refresh action, saving the playlist on stop and reloading it on restart.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next sync point starts track 0, unless the service is busy with this list.
     * Both onServiceConnected and refreshList clear it once they have acted.
     */
    private boolean refreshPending;
    private boolean retainingInstance;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Refresh action whose expanded action view shows progress. It is null while the menu is not
     * built or when the refresh item was removed.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records that the refresh animation was asked for before the menu existed;
     * onCreateOptionsMenu starts it once the item is available.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is restored from saved state.
     */
    private boolean needRefreshAction;
    /**
     * True while dialog 2 is meant to be on screen. Its OK button and its cancel clear it. It also
     * decides whether the scroll offset is saved.
     */
    boolean showingTrackInfo;
    /**
     * The activity's own playlist. It is replaced whenever the manager broadcasts a loaded or
     * expanded list, and it is handed to the service whenever something is played.
     */
    private Playlist playlist;
    private AudioCacheApi cacheObserver;
    /**
     * This view and the ones below are looked up lazily by their setters and kept. onStop sets
     * titleView and progressBar back to null so they are looked up again.
     */
    private SeekBar progressBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Stays -1 until onCreate asks AppTitles for an index. The index picks the app title used in
     * fallback share text.
     */
    int themeIndex = -1;

    /**
     * Sound type (1 ringtone, 2 notification, 3 alarm) waiting on a storage permission grant or on
     * the write-settings screen; -1 means nothing is pending. The same value serves as the
     * permission request code.
     */
    private int pendingType = -1;
    /**
     * Track index that goes with pendingType. Both are set together and cleared together once the
     * request is carried out or declined.
     */
    private int pendingTrackIndex = -1;

    private PlayerType streamType = PlayerType.STREAM;

    /**
     * Reused by showToast, so a new message replaces the text of the one already showing instead
     * of queueing a second toast.
     */
    private Toast toast = null;
    /**
     * Both colors are overwritten by applyThemeColors in onCreate and again when the toolbar
     * swatch arrives. All icon tinting reads them.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    /**
     * serviceBound is set by the connection callback. serviceBinding marks a bindService call in
     * flight, so onStart does not bind a second time before the connection arrives.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * These flags gate both the context menu entries and their handlers in onContextItemSelected.
     * shareMenuShown controls the toolbar share item instead.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareMenuShown = true;

    /**
     * Flipped on each blinkTimer tick. The following tick shows the elapsed time when it is true
     * and hides it when it is false.
     */
    private boolean blinkState = false;

    /**
     * Created while the activity is being built, so posted runnables run on the main thread. The
     * metadata callbacks and the asset error path use it to reach the dialogs.
     */
    private final Handler handler = new Handler();

    private int displayRotation = -1;
    /**
     * Track index from the AutoPlayTrack extra of the launching intent. onServiceConnected or
     * refreshList consumes it once. -1 means none, and it is ignored on recreation.
     */
    private int autoPlayTrack = -1;

    /**
     * The binder is a ServiceBinder holding the service. audioService may still come out null, so
     * the steps below check it.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            // refreshPlayerUi compares the service's list with ours, so it shows the service state
            // as it stood before the playlist sync below runs.
            serviceBound = true;
            refreshPlayerUi();
            // A paused session on this playlist makes the elapsed time blink, the same way the
            // Paused broadcast does.
            if (audioService != null && isServicePlayingPlaylist()
                && audioService.getPlayState() == AudioService.PlayState.Paused) {
                startBlinking();
            }
            if (playlist != null && audioService != null) {
                // Three cases follow. A non-empty service list that isSameAs ours is adopted as
                // our playlist, so both share one object with its index and state. A non-empty
                // list that differs is left alone. An empty or absent list is replaced with ours.
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        // The adapter is switched to the adopted object so that row state reads
                        // from the list the service updates.
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                // A pending auto-play track takes priority over refreshPending. Both are cleared
                // after starting, so each fires at most once. playTrack now sees serviceBound true
                // and refreshes the UI instead of binding again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    refreshPending = false;
                }
                else if (refreshPending) {
                    playTrack(0);
                    refreshPending = false;
                }
            }
            // The icons come from the stored preferences, which are the same source the menu
            // checks use.
            updateModeIcons();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheServiceBound = true;
            // The shared cache file is checked first and then the service is switched to this
            // screen's own cache file. Both names are passed exactly as they stand.
            cacheService.checkSubscribedAudioFile("audio_cache.dat");
            cacheService.setCurrentAudioFile("Audio587341_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag and cacheObserver are cleared; cacheService keeps its last reference.
            cacheServiceBound = false;
            cacheObserver = null;
        }
    };

    /**
     * Each tick flips the elapsed-time view between visible and invisible. startBlinking and
     * stopBlinking drive the timer, and stopBlinking forces the view visible again so it never
     * stays hidden.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                int visibility = View.INVISIBLE;
                if (blinkState) {
                    visibility = View.VISIBLE;
                }
                currentTimeView.setVisibility(visibility);
                blinkState = !blinkState;
            }
        }
    });

    /**
     * Polls the service once a second while it plays. Each run sets the seek bar and the elapsed
     * text, then re-posts itself only while isPlaying is still true. The loop therefore ends on
     * its own after pause or stop, and refreshPlayerUi starts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (progressBar != null) {
                    int position = audioService.getCurrentPosition();
                    // A position of -1 from the service means it has none; the text then shows
                    // 0:00.
                    if (position != -1) {
                        progressBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                    else {
                        progressBar.setProgress(position);
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        // The runnable is posted on the seek bar, so it only runs while that view
                        // is attached.
                        progressBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(com.elravia.new_music_marwa_loud.R.string.Audio587341_activity_title);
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
        return getResources().getStringArray(com.elravia.new_music_marwa_loud.R.array.activity_000_classes);
    }

    /**
     * Builds the share text for one item. The title comes first, then the non-empty album, artist
     * and year in parentheses, then the URI for remote items. With no title, the URI alone is
     * used. Example: title "Song", no album, artist "A", year "1999", local file gives "Song (A,
     * 1999)", which is formatted into listening_to. A null item formats listening_to with an empty
     * string.
     */
    private String buildListeningText(AudioItem item) {
        String title = "";

        if (item != null) {
            if (item.title != null && item.title.length() > 0) {
                title = item.title;

                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // Commas appear only between values that are present. Example: album "X" with year
                // "2001" and no artist gives " (X, 2001)".
                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";

                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) {
                            title += ", " + artist;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    }
                    else if (hasArtist) {
                        title += artist;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    }
                    else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }

                // For titled remote items the URI is appended after a space; an untitled item
                // already received the URI in the branch below.
                if (item.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
            }
            else if (item.uri != null && item.uri.length() > 0) {
                title = item.uri;
            }
        }

        return getString(com.elravia.new_music_marwa_loud.R.string.listening_to, title);
    }

    /**
     * Sets a track as ringtone (1), notification sound (2) or alarm (3) once
     * WRITE_EXTERNAL_STORAGE is granted. Without the grant, the type becomes the permission
     * request code so onRequestPermissionsResult knows which sound to set. If a rationale is due,
     * a confirm dialog asks first. Once granted, types 1 and 2 pass through and 3 becomes 4, the
     * alarm value that RingtoneManager.TYPE_ALARM and getSoundTypeName use.
     */
    private void setTrackAsSound(int type, int trackIndex) {
        pendingType = type;
        pendingTrackIndex = trackIndex;
        // checkSelfPermission returns 0 (PERMISSION_GRANTED) when the permission is held, so any
        // other result takes the request path.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(getString(com.elravia.new_music_marwa_loud.R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            switch (whichButton) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingType = -1;
                                pendingTrackIndex = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code is pendingType, which was set on entry, so the
                                // result comes back under the same 1, 2 or 3.
                                ActivityCompat.requestPermissions(Audio587341.this,
                                    new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingType);
                                break;
                            default:
                                pendingType = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            pendingType = -1;
                            pendingTrackIndex = -1;
                        }
                    });
                return;
            }
            // Returning here leaves pendingType and pendingTrackIndex set.
            // onRequestPermissionsResult reads the index and then clears both.
            ActivityCompat.requestPermissions(this,
                new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, type);
            return;
        }
        // The switch reads type but passes pendingTrackIndex, which equals trackIndex because both
        // were stored on entry.
        switch (type) {
        case 1:
            startSetRingtoneService(pendingTrackIndex, 1);
            break;
        case 2:
            startSetRingtoneService(pendingTrackIndex, 2);
            break;
        case 3:
            startSetRingtoneService(pendingTrackIndex, 4);
            break;
        default:
            break;
        }
        pendingType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist. The reply comes back to
     * PlaylistManagerReceiver as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter triggers
     * expansion. onCreate passes 0 when restoring the track info dialog; otherwise both onCreate
     * and onRestart pass 86400000.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.elravia.new_music_marwa_loud.Audio587341.PlaylistManager.action.LOAD",
                null, this, Audio587341_PlaylistManager.class);

        intent.putExtra("com.elravia.new_music_marwa_loud.PlaylistManager.extra.FILENAME",
                "Audio587341_playlist.json");
        intent.putExtra("com.elravia.new_music_marwa_loud.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);

        startService(intent);
    }

    /**
     * Turns a metadata result into the trackInfo fields and swaps progress dialog 3 for info
     * dialog 2. infoTask and trackInfoItem are cleared at once, so a save after this point does
     * not restart the fetch. The dialog work is posted to the handler because callers include task
     * callbacks and the asset error path.
     */
    private void showTrackInfo(final AudioItem itemShown, final DownloadResult result) {
        infoTask = null;
        trackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @SuppressWarnings("deprecation")
                @Override
                public void run() {
                    removeDialog(3);

                    String shoutCast = "";

                    // Only the exact DownloadResult.empty() instance counts as no data, because
                    // the comparison is by reference. A null result gets the same handling: just
                    // the item title and description.
                    if (result != null && result != DownloadResult.empty()) {
                        String endLine = System.getProperty("line.separator");
                        // Example: item title "Radio" with song title "Tune" gives "Radio", two
                        // line separators, then "Tune" as the heading.
                        if (result.getSongTitle().length() > 0) {
                            trackInfoTitle = itemShown.title + endLine + endLine
                                + result.getSongTitle();
                        }
                        else {
                            trackInfoTitle = itemShown.title;
                        }

                        // A status of 0 selects the offline text and any other value the online
                        // text. Current and unique listeners, peak, maximum and bitrate follow,
                        // each on its own line using the platform line separator.
                        shoutCast = getString(result.status != 0 ? com.elravia.new_music_marwa_loud.R.string.metadata_status_online :
                                com.elravia.new_music_marwa_loud.R.string.metadata_status_offline)
                            + endLine
                            + getString(com.elravia.new_music_marwa_loud.R.string.metadata_current_listeners,
                                result.currentListeners, result.uniqueListeners)
                            + endLine
                            + getString(com.elravia.new_music_marwa_loud.R.string.metadata_peak_listeners,
                                result.peakListeners)
                            + endLine
                            + getString(com.elravia.new_music_marwa_loud.R.string.metadata_max_listeners,
                                result.maxListeners)
                            + endLine
                            + getString(com.elravia.new_music_marwa_loud.R.string.metadata_bitrate,
                                result.bitrate);
                    }
                    else {
                        trackInfoTitle = itemShown.title;
                    }

                    trackInfoShoutcast = shoutCast;

                    // Artist, album and year are blanked so that values left from an earlier file
                    // track do not show for a stream.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = itemShown.description;

                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    differsFromLastHtml(itemShown.uri);
                }
            });
        }
    }

    /**
     * Does nothing for null or empty messages. One Toast is created on first use, and later calls
     * only replace its text before showing it.
     */
    private void showToast(String message) {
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
     * OK and Cancel both go to the one listener, which tells them apart by the which argument
     * (BUTTON_POSITIVE or BUTTON_NEGATIVE). Back or an outside tap reaches cancelListener instead.
     */
    private void showConfirmDialog(String message,
        DialogInterface.OnClickListener buttonListener,
        DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, buttonListener)
            .setNegativeButton(android.R.string.cancel, buttonListener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    /**
     * Applies a shuffle mode to the activity's list and to the service's list, updates the icon,
     * stores the mode under PLAYLIST_MODE and shows the optional toast. Turning shuffle on
     * reshuffles the local list. The service list is reshuffled only when this.playlist is null or
     * hasSameOrder reports a different order, so a list shared with the activity is not shuffled
     * twice.
     */
    private void setShuffleMode(final Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        // This local shadows the field; the field is reached as this.playlist below.
        Playlist playlist = null;
        if (audioService != null) {
            playlist = audioService.getPlaylist();
        }
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if (this.playlist == null || !playlist.hasSameOrder(this.playlist)) {
                    playlist.shuffle();
                }
            }
        }

        updateShuffleIcon(mode);

        SharedPreferences appPrefs = getAppPrefs();
        if (appPrefs != null) {
            SharedPreferences.Editor prefsEditor = appPrefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so getShuffleMode already returns the new mode when
                // the toast shows.
                prefsEditor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Sends the mode to the service and the local playlist, repaints the icon and stores the name
     * under REPEAT_MODE, which getRepeatMode reads back first.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIcon(mode);

        SharedPreferences appPrefs = getAppPrefs();
        if (appPrefs != null) {
            SharedPreferences.Editor prefsEditor = appPrefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("REPEAT_MODE", mode.name());
                prefsEditor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * SEQUENTIAL sets the shuffle icon and tints it inactiveColor. SHUFFLE keeps the current
     * drawable and tints it activeColor. Any other mode resets the icon, tints it inactive and
     * returns before the shared tint at the end.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode newMode) {
        Drawable shuffleIcon;
        ImageButton indicatorShuffle = (ImageButton)findViewById(com.elravia.new_music_marwa_loud.R.id.indicator_shuffle);
        if (indicatorShuffle != null) {
            int color = activeColor;

            switch (newMode) {
            case SEQUENTIAL:
                shuffleIcon = getResources().getDrawable(com.elravia.new_music_marwa_loud.R.drawable.ic_shuffle_black_24dp);
                indicatorShuffle.setImageDrawable(shuffleIcon);
                color = inactiveColor;
                break;
            case SHUFFLE:
                break;
            default:
                shuffleIcon = getResources().getDrawable(com.elravia.new_music_marwa_loud.R.drawable.ic_shuffle_black_24dp);
                indicatorShuffle.setImageDrawable(shuffleIcon);
                indicatorShuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                return;
            }

            indicatorShuffle.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * OFF shows the repeat icon in inactiveColor. ONE_TRACK swaps in the repeat-one icon, and
     * ALL_TRACKS uses the plain repeat icon. Both active modes fall through to the activeColor
     * tint after the switch.
     */
    private void updateRepeatIcon(Playlist.RepeatMode newMode) {
        Drawable repeatIcon;
        ImageView indicatorRepeat = (ImageView)findViewById(com.elravia.new_music_marwa_loud.R.id.indicator_repeat);
        if (indicatorRepeat != null) {
            int color = activeColor;

            switch (newMode) {
            case OFF:
                repeatIcon = getResources().getDrawable(com.elravia.new_music_marwa_loud.R.drawable.ic_repeat_black_24dp);
                indicatorRepeat.setImageDrawable(repeatIcon);
                color = inactiveColor;
                break;
            case ONE_TRACK:
                repeatIcon = getResources().getDrawable(com.elravia.new_music_marwa_loud.R.drawable.ic_repeat_one_black_24dp);
                indicatorRepeat.setImageDrawable(repeatIcon);
                break;
            case ALL_TRACKS:
                repeatIcon = getResources().getDrawable(com.elravia.new_music_marwa_loud.R.drawable.ic_repeat_black_24dp);
                indicatorRepeat.setImageDrawable(repeatIcon);
                // Because ALL_TRACKS breaks instead of returning, this theme-color filter is
                // replaced by the activeColor filter after the switch.
                indicatorRepeat.setColorFilter(ThemeUtils.resolveColor(this,
                    com.elravia.new_music_marwa_loud.R.attr.colorPrimary));
                break;
            default:
                repeatIcon = getResources().getDrawable(com.elravia.new_music_marwa_loud.R.drawable.ic_repeat_black_24dp);
                indicatorRepeat.setImageDrawable(repeatIcon);
                indicatorRepeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                return;
            }

            indicatorRepeat.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Shows pause and hides play only when active is true and the service is on this playlist; in
     * every other case play shows and pause hides. Example: active true while the service plays
     * another screen's list still shows play. Buttons are looked up lazily and kept.
     */
    private void updatePlayPauseButtons(boolean active) {
        boolean playing = active && isServicePlayingPlaylist();

        if (playButton == null) {
            playButton = (ImageButton)findViewById(com.elravia.new_music_marwa_loud.R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(com.elravia.new_music_marwa_loud.R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Returns false when no cache service is bound or the name is null or empty. Otherwise it asks
     * the service for the file's full path and checks that the file exists. CacheSyncTask calls it
     * from its background thread.
     */
    private boolean cachedFileExists(String path) {
        return cacheService != null && path != null && path.length() > 0
            && new File(cacheService.getCacheFilePath(path)).exists();
    }

    /**
     * True for a non-null URL other than lastBadHtml. Example: after a download error on URL X,
     * asking for X again returns false, and dialog 3 shows an empty result at once instead of
     * downloading.
     */
    private boolean differsFromLastHtml(String htmlLink) {
        boolean differs = false;
        if (htmlLink != null && !htmlLink.equals(lastBadHtml)) {
            differs = true;
        }
        return differs;
    }

    /**
     * Used when canWriteSettings is false. It remembers the request, asks the user to confirm,
     * then opens the system write-settings screen for this package with request code 50.
     * onActivityResult checks the grant and retries setTrackAsSound with the remembered type and
     * track.
     */
    private void requestWriteSettings(final int type, final int trackIndex) {
        pendingType = type;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(com.elravia.new_music_marwa_loud.R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                    switch (whichButton) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingType = -1;
                        pendingTrackIndex = -1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent permissionsIntent =
                            new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        permissionsIntent.setData(
                            Uri.parse("package:com.elravia.new_music_marwa_loud"));
                        startActivityForResult(permissionsIntent, 50);
                        break;
                    default:
                        pendingType = -1;
                        pendingTrackIndex = -1;
                        break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    pendingType = -1;
                    pendingTrackIndex = -1;
                }
            });
    }

    // Hands a freshly loaded playlist to the audio service, keeping the track the service is on.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Does nothing without a service or a new list. If the service has a list that is neither
        // equal to the activity's nor the same playlist as the new one, the method returns and the
        // service keeps its own list. In every other case the new list receives the service's play
        // state and replaces the service's list, with startIndex reset to 0.
        if (audioService != null && newPlaylist != null) {
            Playlist audioServicePlaylist = audioService.getPlaylist();
            if (audioServicePlaylist != null) {
                Playlist.ensureInitialized();
                if (!audioServicePlaylist.isEqualTo(playlist)) {
                    if (!audioServicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int audioServiceTrackIndex = audioServicePlaylist.getCurrentIndex();
                    // The service list's stored index is trusted only if it is set and the item
                    // there is the one the service plays. Otherwise the new list is searched by
                    // item and then by URI. Example: the service plays what is now item 5 of the
                    // new list, so indexOf returns 5.
                    if (audioServiceTrackIndex == -1
                        || !AudioItem.areSame(audioServicePlaylist.getItem(audioServiceTrackIndex),
                            audioService.getCurrentItem())) {
                        AudioItem musicServiceItem = audioService.getCurrentItem();
                        if (musicServiceItem != null) {
                            audioServiceTrackIndex = newPlaylist.indexOf(musicServiceItem);
                            if (audioServiceTrackIndex == -1) {
                                audioServiceTrackIndex = newPlaylist.indexOfUri(musicServiceItem.uri);
                            }
                        }
                        else {
                            audioServiceTrackIndex = -1;
                        }
                    }
                    // An index that the new list rejects as invalid, such as -1 when nothing
                    // matched, leaves the new list's current index unchanged.
                    if (newPlaylist.isValidIndex(audioServiceTrackIndex)) {
                        newPlaylist.setCurrentIndex(audioServiceTrackIndex);
                    }
                }
                newPlaylist.playState = audioService.getPlayState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * An itemColor of -1 means none was supplied: activeColor then comes from the primary text
     * color of the toolbar theme, if that attribute resolves. inactiveColor is the theme's
     * secondary text color derived from activeColor. Play, pause, prev, next, the title and both
     * times get activeColor. Shuffle and repeat start inactive until updateShuffleIcon and
     * updateRepeatIcon repaint them.
     */
    private void applyThemeColors(int itemColor) {
        if (itemColor == -1) {
            int themeId = ThemeUtils.resolveResourceId(this,
                com.elravia.new_music_marwa_loud.R.attr.toolbar_theme);
            if (themeId != 0) {
                activeColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, themeId));
            }
        }
        else {
            activeColor = itemColor;
        }

        inactiveColor = activeColor;
        int themeId = ThemeUtils.resolveResourceId(this,
            com.elravia.new_music_marwa_loud.R.attr.toolbar_theme);
        if (themeId != 0) {
            inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, themeId), activeColor);
        }

        ImageView playIcon = (ImageView)findViewById(com.elravia.new_music_marwa_loud.R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseIcon = (ImageView)findViewById(com.elravia.new_music_marwa_loud.R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView heading = (TextView)findViewById(com.elravia.new_music_marwa_loud.R.id.track_title);
        if (heading != null) {
            heading.setTextColor(activeColor);
        }
        TextView curTime = (TextView)findViewById(com.elravia.new_music_marwa_loud.R.id.time_current);
        if (curTime != null) {
            curTime.setTextColor(activeColor);
        }

        ImageView prevButton = (ImageView)findViewById(com.elravia.new_music_marwa_loud.R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextButton = (ImageView)findViewById(com.elravia.new_music_marwa_loud.R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleIcon = (ImageView)findViewById(com.elravia.new_music_marwa_loud.R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            shuffleIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIcon = (ImageView)findViewById(com.elravia.new_music_marwa_loud.R.id.indicator_repeat);
        if (repeatIcon != null) {
            repeatIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTime = (TextView)findViewById(com.elravia.new_music_marwa_loud.R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(activeColor);
        }
    }

    /**
     * Checks, in order, that external storage is mounted, that a playlist exists, that the index
     * gives an item, that the item is not a live stream, and, for type 1, that the device has
     * telephony. Each failure shows a long toast. Only then does it start SetRingtoneService with
     * the item, the playlist folder and the type. type must be 1, 2 or 4, because getSoundTypeName
     * throws for other values on the toast paths.
     */
    private void startSetRingtoneService(int trackIndex, int type) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem selectedItem = null;
                if (playlist.isValidIndex(trackIndex)) {
                    selectedItem = playlist.getItem(trackIndex);
                }
                if (selectedItem != null) {
                    if (selectedItem.type.isLiveStream()) {
                        Toast.makeText(this,
                            getString(com.elravia.new_music_marwa_loud.R.string.unable_to_set_live_stream,
                                getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    }
                    else if (!hasTelephony() && type == 1) {
                        Toast.makeText(this,
                            com.elravia.new_music_marwa_loud.R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                    }
                    else {
                        Intent intent = new Intent(this, SetRingtoneService.class);

                        intent.putExtra(
                            "com.elravia.new_music_marwa_loud.SetRingtoneService.AUDIO_ITEM",
                            selectedItem);
                        intent.putExtra(
                            "com.elravia.new_music_marwa_loud.SetRingtoneService.AUDIO_FOLDER",
                            playlist.folder);
                        intent.putExtra(
                            "com.elravia.new_music_marwa_loud.SetRingtoneService.RINGTONE_TYPE",
                            type);

                        startService(intent);
                    }
                }
                else {
                    Toast.makeText(this, com.elravia.new_music_marwa_loud.R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, com.elravia.new_music_marwa_loud.R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this,
                getString(com.elravia.new_music_marwa_loud.R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Looks the view up on first use and caches it; the call does nothing if the layout has no
     * such view.
     */
    private void setTotalTime(String string) {
        if (totalTimeView == null) {
            totalTimeView =
                (TextView)findViewById(com.elravia.new_music_marwa_loud.R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(string);
        }
    }

    /**
     * Makes trackIndex current locally, hands the list to the service and starts it with the play
     * action and a TRACK_INDEX extra. The item comes from the adapter, so with no adapter or no
     * item at that index nothing is sent, although the local index has already moved. When not yet
     * bound, it binds with the same intent and returns, and onServiceConnected refreshes the UI.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter =
            (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(trackIndex) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            Intent playIntent = new Intent(
                audioService.getPlayAction(), null, this,
                audioService.getClass());
            playIntent.putExtra(
                "com.elravia.new_music_marwa_loud.extra.TRACK_INDEX",
                trackIndex);
            startService(playIntent);
            // A null titleView makes refreshPlayerUi take the service's now-playing text again
            // instead of keeping the old title.
            titleView = null;
            if (!serviceBound) {
                serviceBinding = true;
                bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            refreshPlayerUi();
        }
    }

    private void setCurrentTime(String string) {
        if (currentTimeView == null) {
            currentTimeView =
                (TextView)findViewById(com.elravia.new_music_marwa_loud.R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(string);
        }
    }

    /**
     * Returns "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps type values 1 (ringtone), 2 (notification) and 4 (alarm), the same values
     * RingtoneManager uses, to display names. 3 and every other value throw
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        int resId;

        switch (type) {
        case 1:
            resId = com.elravia.new_music_marwa_loud.R.string.ringtone;
            break;
        case 2:
            resId = com.elravia.new_music_marwa_loud.R.string.notification_sound;
            break;
        case 4:
            resId = com.elravia.new_music_marwa_loud.R.string.alarm_sound;
            break;
        default:
            throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(resId);
    }

    /**
     * statusText is stored even when the view is absent, so saved state and the no_track
     * comparisons still see the latest title.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (titleView == null) {
            titleView =
                (TextView)findViewById(com.elravia.new_music_marwa_loud.R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * Starts a fresh expansion. A new playlist is built with this screen's name, the stored
     * shuffle and repeat modes and this class as owner, and it reaches the manager through its
     * static setter before the service starts. The intent carries the four resource array ids and
     * the file name, and SAVE_AFTER_EXPANDING asks for the result to be written. The reply is
     * PLAYLIST_EXPANDED or ERROR, and both stop the animation started here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.elravia.new_music_marwa_loud.Audio587341.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio587341_PlaylistManager.class);

        Playlist.PlaylistBuilder expander = new Playlist.PlaylistBuilder(this);
        expander.name = "Audio587341/playlist_1026149_879380_587341";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();

        Audio587341_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.elravia.new_music_marwa_loud.PlaylistManager.extra.FILES_RES_ID",
            com.elravia.new_music_marwa_loud.R.array.Audio587341_track_files);
        intent.putExtra("com.elravia.new_music_marwa_loud.PlaylistManager.extra.TITLES_RES_ID",
            com.elravia.new_music_marwa_loud.R.array.Audio587341_track_titles);
        intent.putExtra("com.elravia.new_music_marwa_loud.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            com.elravia.new_music_marwa_loud.R.array.Audio587341_track_descriptions);
        intent.putExtra("com.elravia.new_music_marwa_loud.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            com.elravia.new_music_marwa_loud.R.array.Audio587341_track_types);

        intent.putExtra("com.elravia.new_music_marwa_loud.PlaylistManager.extra.FILENAME",
            "Audio587341_playlist.json");
        intent.putExtra("com.elravia.new_music_marwa_loud.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        startRefreshAnimation();
    }

    /**
     * Creates the adapter on first call and afterwards only swaps its playlist, then scrolls to
     * the listIndex that savePlaybackState stored. With a playlist and a service, a pending
     * autoPlayTrack, or else a pending refresh to track 0, is played only when the service is
     * stopped, or paused on a different list. Either way the pending value is cleared, so it fires
     * at most once.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this,
                this, this, playlist, com.elravia.new_music_marwa_loud.R.layout.audio_list_row_audio587341));
        }
        else {
            PlaylistAdapter ad = (PlaylistAdapter)recyclerView.getAdapter();
            if (ad != null) {
                ad.setPlaylist(playlist);
            }
        }

        // Scroll to the last first visible list entry
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean sameList =
                    playlist.isSameAs(audioService.getPlaylist());
                // && binds tighter than ||, so a stopped service always plays and a paused one
                // plays only when it is on another list. A service that is playing is not
                // interrupted.
                if (audioService.isStopped() || audioService.isPaused() && !sameList) {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
            }
            else {
                // With neither auto-play nor a pending refresh, the method returns here;
                // refreshPending is already false in that case.
                if (!refreshPending) {
                    return;
                }

                boolean sameList =
                    playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !sameList) {
                    playTrack(0);
                }
            }
            refreshPending = false;
        }
    }

    /**
     * A named preferences file, separate from the per-activity getPreferences file that holds the
     * list position; the shuffle and repeat modes live here.
     */
    private SharedPreferences getAppPrefs() {
        return getSharedPreferences(
            "com.elravia.new_music_marwa_loud.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Reads REPEAT_MODE, with OFF as the default. valueOf never returns null, so the playlist,
     * service and OFF fallbacks apply only if getAppPrefs returned null. A stored name that names
     * no constant makes valueOf throw IllegalArgumentException.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;

        SharedPreferences appPrefs = getAppPrefs();
        if (appPrefs != null) {
            String name = appPrefs.getString("REPEAT_MODE",
                Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(name);
        }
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
     * Works like getRepeatMode, reading PLAYLIST_MODE with SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;

        SharedPreferences appPrefs = getAppPrefs();
        if (appPrefs != null) {
            String name = appPrefs.getString("PLAYLIST_MODE",
                Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(name);
        }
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
     * Stores the first fully visible row as listIndex for refreshList. It is clamped to at least
     * 0, because the layout manager returns -1 when no row is fully visible. The playlist's play
     * state and current index are stored too. Nothing is saved before the layout manager exists.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int lastIndex =
                layoutManager.findFirstCompletelyVisibleItemPosition();
            int index = Math.max(lastIndex, 0);
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);

                    if (playlist != null) {
                        editor.putString("playerState",
                            playlist.playState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when both exist and the service's list isSameAs the activity's. Most UI updates
     * and all service broadcasts depend on this check, not on whether anything is actually
     * playing.
     */
    private boolean isServicePlayingPlaylist() {
        boolean playing = false;
        if (audioService != null && playlist != null) {
            playing = playlist.isSameAs(
                audioService.getPlaylist());
        }
        return playing;
    }

    /**
     * Before API 23 writing system settings needs no runtime grant, so the result is true; from 23
     * on, Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;

        if (Build.VERSION.SDK_INT >= 23) {
            canWrite = Settings.System.canWrite(this);
        }

        return canWrite;
    }

    /**
     * A null TelephonyManager counts as having telephony; only PHONE_TYPE_NONE, as on Wi-Fi-only
     * devices, gives false. The ringtone menu entry and the ringtone path of
     * startSetRingtoneService depend on it.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager =
            (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        boolean hasTelephony = telephonyManager == null ||
            telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        return hasTelephony;
    }

    /**
     * Expanding the refresh item's action view shows the progress. If the menu is not built yet,
     * startProgressWhenReady records the request so onCreateOptionsMenu can start it.
     */
    private void startRefreshAnimation() {
        boolean needWait;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            needWait = false;
        }
        else {
            needWait = true;
        }
        startProgressWhenReady = needWait;
    }

    /**
     * Collapses the progress view if the item exists and drops any deferred start request.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Rebuilds the control bar from the service. With the service on this playlist, the bar is
     * enabled, and once prepared it gets the duration as its maximum, the current position, both
     * time texts and, while playing, the once-a-second updater; the seek listener is installed
     * again on every call. Otherwise everything resets to 0:00 and the no_track title, blinking
     * stops and the list is redrawn. The seek bar is looked up on every call because onStop clears
     * it.
     */
    private void refreshPlayerUi() {

        progressBar =
            (SeekBar)findViewById(com.elravia.new_music_marwa_loud.R.id.seekbar);
        if (progressBar != null) {
            if (audioService != null && isServicePlayingPlaylist()) {
                progressBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    progressBar.setMax(audioService.getDuration());
                    // The title is replaced only when it is unset or still the placeholder, so an
                    // error text shown by AudioServiceReceiver survives a refresh.
                    if (titleView == null || statusText == null ||
                        statusText.equals(
                            getString(com.elravia.new_music_marwa_loud.R.string.no_track))) {
                        String text = audioService.getNowPlayingText();
                        setTrackTitle(text);
                    }
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        progressBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                    else {
                        progressBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTime(TimeFormatter.format(duration));
                    }
                    else {
                        setTotalTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        progressBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    progressBar.setProgress(0);
                }
                SeekBar.OnSeekBarChangeListener seekListener = new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int position,
                        boolean fromTouch) {
                        // Only user drags seek; progress that code sets arrives with fromTouch
                        // false and is ignored. The elapsed text follows a drag even when the
                        // service is on another list.
                        if (fromTouch) {
                            if (audioService != null) {
                                if (isServicePlayingPlaylist()) {
                                    audioService.seekTo(position);
                                }
                                setCurrentTime(TimeFormatter.format(position));
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                };
                progressBar.setOnSeekBarChangeListener(seekListener);

                updatePlayPauseButtons(audioService.isPlaying());
            }
            else {
                progressBar.setEnabled(false);
                progressBar.setProgress(0);

                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(
                    getString(
                        com.elravia.new_music_marwa_loud.R.string.no_track));
                stopBlinking();

                RecyclerView.Adapter adapter =
                    recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Hands the current playlist to the manager through its static setter, then asks it to write
     * the JSON file. The reply is PLAYLIST_SAVED or an ERROR broadcast.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.elravia.new_music_marwa_loud.Audio587341.PlaylistManager.action.SAVE",
                null, this, Audio587341_PlaylistManager.class);

        intent.putExtra("com.elravia.new_music_marwa_loud.PlaylistManager.extra.FILENAME",
                "Audio587341_playlist.json");

        Audio587341_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    private void startBlinking() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * The timer is stopped only once the time view has been looked up. The view is then forced
     * visible, so stopping during the hidden phase does not leave it blank.
     */
    private void stopBlinking() {
        if (blinkTimer != null) {
            if (currentTimeView != null) {
                blinkTimer.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    private void updateModeIcons() {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    @Override
    public void onTrackClick(int trackIndex) {
        // Negative indexes from the adapter are ignored.
        if (trackIndex < 0) {
            return;
        }

        playTrack(trackIndex);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int trackIndex) {
        // Each entry's group id is the action that onContextItemSelected switches on: 1 ringtone,
        // 2 notification, 3 alarm, 4 share and 6 track info. Its item id is the track index, so no
        // extra state is needed to know which row was pressed. An invalid index leaves the menu
        // empty, and the ringtone entry also needs telephony.
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, trackIndex, 0,
                    com.elravia.new_music_marwa_loud.R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(
                    com.elravia.new_music_marwa_loud.R.string.audio_context_menu_title);
            }

            if (ringtoneMenuEnabled && hasTelephony()) {
                menu.add(1, trackIndex, 0,
                    com.elravia.new_music_marwa_loud.R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(2, trackIndex, 0,
                    com.elravia.new_music_marwa_loud.R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, trackIndex, 0,
                    com.elravia.new_music_marwa_loud.R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, trackIndex, 0,
                    com.elravia.new_music_marwa_loud.R.string.audio_context_menu_share);
            }
        }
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
    protected void onActivityResult(int requestCode, int resultCode,
        Intent data) {
        // Request 50 returns from the write-settings screen. If the grant now holds and a request
        // is pending, setTrackAsSound resumes it, and it may still ask for storage permission.
        // Otherwise the pending request is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingType != -1 && pendingTrackIndex != -1) {
                    setTrackAsSound(pendingType, pendingTrackIndex);
                }
            }
            else {
                pendingType = -1;
                pendingTrackIndex = -1;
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
        // Dispatches the control bar buttons by view id. Play, pause and stop send the service its
        // own action strings. Prev and next go to the service only when it is on this playlist;
        // otherwise they just move the local current index and redraw the list, or show a toast
        // when there is no playlist.
        if (v != null) {
            Intent intent = null;
            int id = v.getId();
            if (id == com.elravia.new_music_marwa_loud.R.id.play) {
                if (audioService != null) {
                    // Play always hands the activity's list to the service first, which also takes
                    // the service away from any other screen's list.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    intent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());

                    // With no playlist, playback starts at index 0.
                    int trackIndex = 0;
                    if (playlist != null) {
                        trackIndex = playlist.getCurrentIndex();
                    }

                    intent.putExtra("com.elravia.new_music_marwa_loud.extra.TRACK_INDEX",
                        trackIndex);
                    intent.putExtra("com.elravia.new_music_marwa_loud.extra.PLAYER_TYPE",
                            0);

                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == com.elravia.new_music_marwa_loud.R.id.pause) {
                if (audioService != null) {
                    intent = new Intent(audioService.getPauseAction(),
                        null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == com.elravia.new_music_marwa_loud.R.id.stop) {
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == com.elravia.new_music_marwa_loud.R.id.prev) {
                if (isServicePlayingPlaylist()) {
                    intent = new Intent(audioService.getPreviousAction(),
                        null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(Audio587341.this,
                        com.elravia.new_music_marwa_loud.R.string.error_no_playlist, Toast.LENGTH_LONG)
                        .show();
                }
            }
            else if (id == com.elravia.new_music_marwa_loud.R.id.next) {
                if (isServicePlayingPlaylist()) {
                    intent = new Intent(audioService.getNextAction(),
                        null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(Audio587341.this,
                        com.elravia.new_music_marwa_loud.R.string.error_no_playlist, Toast.LENGTH_LONG)
                        .show();
                }
            }
            else if (id == com.elravia.new_music_marwa_loud.R.id.indicator_shuffle) {
                // The stored preference decides the toggle, not the playlist's own field.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(com.elravia.new_music_marwa_loud.R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(com.elravia.new_music_marwa_loud.R.string.audio_shuffle_is_off));
                }
            }
            else if (id == com.elravia.new_music_marwa_loud.R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast at each
                // step.
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                        getString(com.elravia.new_music_marwa_loud.R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                        getString(com.elravia.new_music_marwa_loud.R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF,
                        getString(com.elravia.new_music_marwa_loud.R.string.repeat_is_off));
                    break;
                default:
                    break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // The item id carries the track index and the group id the action. Groups 1 to 3 set a
        // sound, asking for the write-settings grant first when it is lacking. Group 4 shares, 6
        // opens the track info progress dialog, and 11 to 19 handle cache downloads, playback and
        // deletion. An item id of -1 or an unknown group goes to the base class.
        boolean itemHandled = false;
        int handled = menuItem.getItemId();
        if (handled != -1) {
            final int trackIndex = handled;
            itemHandled = true;
            switch (menuItem.getGroupId()) {
            case 1:
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        setTrackAsSound(1, trackIndex);
                    }
                    else {
                        requestWriteSettings(1, trackIndex);
                    }
                }
                break;
            case 2:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        setTrackAsSound(2, trackIndex);
                    }
                    else {
                        requestWriteSettings(2, trackIndex);
                    }
                }
                break;
            case 3:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        setTrackAsSound(3, trackIndex);
                    }
                    else {
                        requestWriteSettings(3, trackIndex);
                    }
                }
                break;
            case 4:
                if (shareMenuEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem audioItem =
                            playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            String listeningTo = buildListeningText(audioItem);
                            if (listeningTo.length() == 0) {
                                listeningTo =
                                    getString(com.elravia.new_music_marwa_loud.R.string.listening_to,
                                        AppTitles.getTitle(this, themeIndex));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, listeningTo);
                        }
                        else {
                            Toast.makeText(this,
                                com.elravia.new_music_marwa_loud.R.string.error_could_not_get_selected_item,
                                Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this,
                            com.elravia.new_music_marwa_loud.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            // Stores the item and shows dialog 3; onPrepareDialog then starts the fetch for
            // trackInfoItem.
            case 6:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        item.type.isLiveStream();
                        trackInfoItem = item;
                        showDialog(3);
                    }
                }
                break;
            // Download, then play. A play intent for AudioService carries the track, the playlist
            // id, the manager prefix, the title and a pending intent to reload this screen's saved
            // playlist. It is wrapped in a PendingIntent for the cache service to fire when the
            // download ends. Only cacheable items that are not live qualify. Fresh IdGenerator
            // request codes keep an older PendingIntent with an equal intent from being reused.
            case 11:
                if (playlist != null) {
                    AudioItem audioItem =
                        playlist.getItem(trackIndex);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        int requestId = IdGenerator.next();

                        Playlist plist = playlist;
                        String title = audioItem.title;

                        Intent playIntent = new Intent(
                            "com.elravia.new_music_marwa_loud.audio.action.PLAY",
                            null, this, AudioService.class);
                        playIntent.putExtra("com.elravia.new_music_marwa_loud.extra.TRACK_INDEX",
                            trackIndex);
                        playIntent.putExtra("com.elravia.new_music_marwa_loud.extra.PLAYER_TYPE",
                            0);
                        if (plist != null) {
                            playIntent.putExtra("com.elravia.new_music_marwa_loud.extra.PLAYLIST_ID",
                                plist.id);
                        }
                        playIntent.putExtra("com.elravia.new_music_marwa_loud.extra.PLAYLIST_MANAGER_PREFIX",
                            Audio587341_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.elravia.new_music_marwa_loud.extra.TITLE", title);
                        }

                        Intent loadIntent = Audio587341_PlaylistManager.createLoadIntent(this, "Audio587341_playlist.json");

                        playIntent.putExtra("com.elravia.new_music_marwa_loud.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                        PendingIntent service = PendingIntent.getService(
                            this, requestId, playIntent, 0);
                        if (service != null) {
                            if (cacheService != null) {
                                // With a bound cache service the download is requested directly.
                                // Otherwise the DOWNLOAD intent carries the same URI, an autoplay
                                // flag and the pending play intent.
                                cacheService.download(
                                    audioItem.uri,
                                    false, true, service);
                            }
                            else {
                                Intent downloadIntent = new Intent(
                                    "com.elravia.new_music_marwa_loud.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra(
                                    "com.elravia.new_music_marwa_loud.extra.FROM_URI",
                                    audioItem.uri);
                                downloadIntent.putExtra(
                                    "com.elravia.new_music_marwa_loud.extra.AUTOPLAY",
                                    true);
                                downloadIntent.putExtra(
                                    "com.elravia.new_music_marwa_loud.extra.AUTOPLAY_INTENT",
                                    service);

                                startService(downloadIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                        else {
                            Toast.makeText(this,
                                com.elravia.new_music_marwa_loud.R.string.error_unable_to_start_audio_service,
                                Toast.LENGTH_LONG).show();
                            // Returns at once, so the toast is the only feedback.
                            return true;
                        }
                    }
                }
                break;
            // Download only, with the same eligibility as group 11 but with autoplay off.
            case 12:
                if (playlist != null) {
                    AudioItem audioItem =
                        playlist.getItem(trackIndex);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.download(audioItem.uri);
                        }
                        else {
                            Intent downloadIntent = new Intent(
                                "com.elravia.new_music_marwa_loud.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra(
                                "com.elravia.new_music_marwa_loud.extra.FROM_URI",
                                audioItem.uri);
                            downloadIntent.putExtra(
                                "com.elravia.new_music_marwa_loud.extra.AUTOPLAY",
                                false);

                            startService(downloadIntent);
                        }
                    }
                }
                break;
            case 13:
                // Cancelling needs a bound cache service; unlike download and delete, there is no
                // intent fallback.
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem =
                        playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        cacheService.cancel(audioItem.uri);
                    }
                }
                break;
            // Both groups simply play the pressed track.
            case 14:
            case 15:
                playTrack(trackIndex);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case 16:
                // Pause, and stop below, act only when the pressed row is the current track of the
                // list the service is playing; for any other row they do nothing.
                if (audioService != null && playlist != null
                    && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);

                    Intent intent = new Intent(
                        audioService.getPauseAction(),
                        null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case 17:
                if (audioService != null && playlist != null
                    && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);

                    Intent intent = new Intent(
                        audioService.getStopAction(),
                        null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            // Rewind. If the row is the service's current track, it seeks to 0. With a bound cache
            // service, the stored position for the row's URI is reset to 0 for any row. The list
            // is redrawn only if one of these happened.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean controllable = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);

                        if (cacheService != null) {
                            cacheService.setPosition(
                                playlist.getItemUri(trackIndex), 0);
                        }
                        controllable = true;
                    }
                    else if (cacheService != null) {
                        cacheService.setPosition(
                            playlist.getItemUri(trackIndex), 0);
                        controllable = true;
                    }

                    if (controllable) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Deletes the cached copy, directly when the cache service is bound or through a
            // DELETE intent otherwise.
            case 19:
                if (playlist != null) {
                    AudioItem audioItem =
                        playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        if (cacheService != null) {
                            cacheService.delete(audioItem.uri);
                        }
                        else {
                            Intent deleteIntent = new Intent(
                                "com.elravia.new_music_marwa_loud.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra(
                                "com.elravia.new_music_marwa_loud.extra.FROM_URI",
                                audioItem.uri);

                            startService(deleteIntent);
                        }
                    }
                }
                break;
            default:
                itemHandled = false;
                break;
            }
        }
        if (!itemHandled) {
            itemHandled = super.onContextItemSelected(menuItem);
        }
        return itemHandled;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(com.elravia.new_music_marwa_loud.R.string.Audio587341_activity_title);

        ViewStub stub = (ViewStub)findViewById(com.elravia.new_music_marwa_loud.R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(com.elravia.new_music_marwa_loud.R.layout.music_controls);
            // -1 (View.NO_ID) leaves the inflated root with the id from its own layout.
            stub.setInflatedId(-1);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton)findViewById(com.elravia.new_music_marwa_loud.R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(com.elravia.new_music_marwa_loud.R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton button;
        button = (ImageButton)findViewById(com.elravia.new_music_marwa_loud.R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton)findViewById(com.elravia.new_music_marwa_loud.R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton)findViewById(com.elravia.new_music_marwa_loud.R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton)findViewById(com.elravia.new_music_marwa_loud.R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        // recyclerView and layoutManager must be set here, before anything that reads the adapter
        // can run.
        recyclerView = (RecyclerView)findViewById(com.elravia.new_music_marwa_loud.R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeIndex == -1) {
            themeIndex = AppTitles.getIndex(this);
        }

        boolean skipDownload = false;

        // skipDownload becomes true when the info dialog was open or a fetch was pending. It feeds
        // the max-age choice when the playlist is loaded below.
        if (savedInstanceState != null) {
            skipDownload = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = skipDownload;
            lastBadHtml =
                savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem)savedInstanceState.getParcelable(
                "GettingTrackInfo");
            if (trackInfoItem != null) {
                skipDownload = true;
            }
            trackInfoTitle =
                savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum =
                savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist =
                savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear =
                savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast =
                savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription =
                savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY =
                savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText =
                savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean(
                "StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // The AutoPlayTrack extra counts only on a fresh start, so a rotation does not restart
            // the track.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra(
                "AutoPlayTrack", -1) : -1;

            intent.getBooleanExtra("fromNotification", false);
        }

        refreshPending = false;

        // If the manager is already loading or expanding, its broadcast will deliver the list, so
        // no new request is sent; the refresh animation resumes if it is expanding.
        if (!Audio587341_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    com.elravia.new_music_marwa_loud.R.array.Audio587341_track_types,
                    com.elravia.new_music_marwa_loud.R.array.Audio587341_track_files);
            // An expandable list keeps the refresh action and loads the saved file, and a missing
            // or stale file comes back as PLAYLIST_NOT_LOADED, which starts expansion.
            if (playlistExpandable) {
                needRefreshAction = true;
                // A saved playlist is reused for up to a day, unless the track info dialog is being restored.
                long maxAgeMillis = 86400000L;

                if (showingTrackInfo || skipDownload) {
                    maxAgeMillis = 0L;
                }

                loadPlaylist(maxAgeMillis);
            }
            else {
                // An auto playlist.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Audio587341/playlist_1026149_879380_587341";
                builder = builder.fromResources(this,
                        com.elravia.new_music_marwa_loud.R.array.Audio587341_track_files,
                        com.elravia.new_music_marwa_loud.R.array.Audio587341_track_titles,
                        com.elravia.new_music_marwa_loud.R.array.Audio587341_track_descriptions,
                        com.elravia.new_music_marwa_loud.R.array.Audio587341_track_types);
                builder.loadMode = Playlist.LoadMode.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerClassName = getClass().getName();

                playlist = builder.build();

                // A list built from resources is complete at once, so refreshList shows it without
                // waiting for a broadcast.
                refreshList();
            }
        }
        else {
            // The playlist manager had the playlist.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        com.elravia.new_music_marwa_loud.R.array.Audio587341_track_types,
                        com.elravia.new_music_marwa_loud.R.array.Audio587341_track_files);
                // After recreation both values are already restored from saved state, so they are
                // recomputed only on a fresh start.
                needRefreshAction = playlistExpandable;
            }
            if (Audio587341_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this,
            (LinearLayout)findViewById(com.elravia.new_music_marwa_loud.R.id.contentAdLayout));

        final Display display = ((WindowManager)getSystemService(
            Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 means there is no toolbar item color yet; onToolbarSwatchReady repaints with the real
        // one.
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialog 2 is the track info view and dialog 3 the indeterminate progress shown during a
        // fetch. Cancelling dialog 3 stops a running fetch and removes the dialog, so a later
        // showDialog(3) builds a new one and onPrepareDialog starts a new fetch.
        Dialog dialog;
        switch (id) {
        case 2:
            trackInfoView = LayoutInflater.from(this).inflate(
                com.elravia.new_music_marwa_loud.R.layout.audio_track_info, null);
            dialog = new android.support.v7.app.AlertDialog.Builder(this)
                .setView(trackInfoView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                })
                .create();
            break;
        case 3:
            ProgressDialog progressDialog;
            progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(
                getString(com.elravia.new_music_marwa_loud.R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
            }});
            dialog = progressDialog;
            break;
        default:
            dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Removes share when it should not show and refresh when the list is not expandable. A
        // refresh that was requested before the menu existed starts here.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(com.elravia.new_music_marwa_loud.R.menu.audio_list_options_menu, menu);
        if (shareMenuShown) {
            MenuItem shareMenuItem =
                menu.findItem(com.elravia.new_music_marwa_loud.R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(
                    MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(
                        MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(
                        com.elravia.new_music_marwa_loud.R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(com.elravia.new_music_marwa_loud.R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(com.elravia.new_music_marwa_loud.R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(com.elravia.new_music_marwa_loud.R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this,
            (LinearLayout)findViewById(com.elravia.new_music_marwa_loud.R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // Cancels any metadata fetch and drops references; unbinding and unregistering happen in
        // onStop, not here.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }

        trackInfoItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // Repeat items act only with a playlist, otherwise the base class gets them. Refresh saves
        // the list position and expands again.
        boolean itemHandled = true;
        switch (menuItem.getItemId()) {
        case com.elravia.new_music_marwa_loud.R.id.goto_current_track:
            Toast.makeText(this,
                com.elravia.new_music_marwa_loud.R.string.no_current_track,
                Toast.LENGTH_LONG).show();
            break;
        case com.elravia.new_music_marwa_loud.R.id.refresh:
            savePlaybackState();
            expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
            break;
        case com.elravia.new_music_marwa_loud.R.id.repeat_mode_all:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            }
            else {
                itemHandled = false;
            }
            break;
        case com.elravia.new_music_marwa_loud.R.id.repeat_mode_off:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
            }
            else {
                itemHandled = false;
            }
            break;
        case com.elravia.new_music_marwa_loud.R.id.repeat_mode_single:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            }
            else {
                itemHandled = false;
            }
            break;
        case com.elravia.new_music_marwa_loud.R.id.share: {
            String listeningTo = "";
            // Share prefers the service's now-playing text plus the URI of a remote item, then the
            // playlist's current item, then the app title. Example: a prepared remote stream
            // titled "News" shares listening_to("News") followed by a space and its URI.
            if (audioService != null && audioService.isPrepared()) {
                String title = audioService.getNowPlayingText();
                if (title != null && title.length() > 0
                    && !title.equals(
                        getString(com.elravia.new_music_marwa_loud.R.string.no_track))) {
                    listeningTo = getString(
                        com.elravia.new_music_marwa_loud.R.string.listening_to, title);
                }
                AudioItem item = audioService.getCurrentItem();
                if (item != null && item.isRemote()) {
                    if (listeningTo.length() > 0) {
                        listeningTo += " ";
                    }
                    listeningTo += item.uri;
                }
            }
            else if (playlist != null && playlist.getCurrentIndex() != -1) {
                listeningTo = buildListeningText(playlist.getCurrentItem());
            }
            if (listeningTo.length() == 0) {
                listeningTo =
                    getString(com.elravia.new_music_marwa_loud.R.string.listening_to,
                        AppTitles.getTitle(this, themeIndex));
            }
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, listeningTo);
            startActivity(intent);
            break;
        }
        case com.elravia.new_music_marwa_loud.R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            itemHandled = false;
            break;
        case com.elravia.new_music_marwa_loud.R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            itemHandled = false;
            break;
        case com.elravia.new_music_marwa_loud.R.id.stop:
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(),
                    null, this, audioService.getClass());
                startService(intent);
            }
            break;
        default:
            itemHandled = false;
        }
        if (!itemHandled) {
            itemHandled = super.onOptionsItemSelected(menuItem);
        }
        return itemHandled;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saving the list position and current track on every pause lets refreshList scroll back
        // to the same row next time.
        savePlaybackState();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, final Dialog dialog) {
        // Runs before each showing. For dialog 2, each trackInfo field shows or hides its heading,
        // divider line and text. For dialog 3, the fetch starts: a stream URL goes to Downloader
        // unless it failed last time, an asset opens through AssetManager, and anything else goes
        // to RemoteMetadataTask. Each path ends by opening dialog 2.
        super.onPrepareDialog(id, dialog);

        TextView heading;

        switch (id) {
        case 2:
            if (showingTrackInfo && trackInfoView != null) {
                heading = (TextView)trackInfoView.findViewById(
                    com.elravia.new_music_marwa_loud.R.id.title_text);
                if (heading != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        heading.setText(trackInfoTitle);
                    }
                    else {
                        heading.setText(
                            getString(com.elravia.new_music_marwa_loud.R.string.track_has_no_title));
                    }
                }
                View artistHeadingLayout =
                    trackInfoView.findViewById(com.elravia.new_music_marwa_loud.R.id.artist_heading);
                View artistLineLayout =
                    trackInfoView.findViewById(com.elravia.new_music_marwa_loud.R.id.artist_line);
                TextView artistText =
                    (TextView)trackInfoView.findViewById(com.elravia.new_music_marwa_loud.R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeadingLayout != null) {
                        artistHeadingLayout.setVisibility(View.VISIBLE);
                    }
                    if (artistLineLayout != null) {
                        artistLineLayout.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (artistHeadingLayout != null) {
                        artistHeadingLayout.setVisibility(View.GONE);
                    }
                    if (artistLineLayout != null) {
                        artistLineLayout.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                View albumHeadingLayout =
                    trackInfoView.findViewById(com.elravia.new_music_marwa_loud.R.id.album_heading);
                View albumLineLayout =
                    trackInfoView.findViewById(com.elravia.new_music_marwa_loud.R.id.album_line);
                TextView albumText =
                    (TextView)trackInfoView.findViewById(com.elravia.new_music_marwa_loud.R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeadingLayout != null) {
                        albumHeadingLayout.setVisibility(View.VISIBLE);
                    }
                    if (albumLineLayout != null) {
                        albumLineLayout.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (albumHeadingLayout != null) {
                        albumHeadingLayout.setVisibility(View.GONE);
                    }
                    if (albumLineLayout != null) {
                        albumLineLayout.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                View yearHeadingLayout =
                    trackInfoView.findViewById(com.elravia.new_music_marwa_loud.R.id.year_heading);
                View yearLineLayout =
                    trackInfoView.findViewById(com.elravia.new_music_marwa_loud.R.id.year_line);
                TextView yearText =
                    (TextView)trackInfoView.findViewById(com.elravia.new_music_marwa_loud.R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeadingLayout != null) {
                        yearHeadingLayout.setVisibility(View.VISIBLE);
                    }
                    if (yearLineLayout != null) {
                        yearLineLayout.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (yearHeadingLayout != null) {
                        yearHeadingLayout.setVisibility(View.GONE);
                    }
                    if (yearLineLayout != null) {
                        yearLineLayout.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                View shoutCastHeadingLayout =
                    trackInfoView.findViewById(com.elravia.new_music_marwa_loud.R.id.shoutcast_heading);
                View shoutCastLineLayout =
                    trackInfoView.findViewById(com.elravia.new_music_marwa_loud.R.id.shoutcast_line);
                TextView shoutCastText =
                    (TextView)trackInfoView.findViewById(com.elravia.new_music_marwa_loud.R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutCastHeadingLayout != null) {
                        shoutCastHeadingLayout.setVisibility(View.VISIBLE);
                    }
                    if (shoutCastLineLayout != null) {
                        shoutCastLineLayout.setVisibility(View.VISIBLE);
                    }
                    if (shoutCastText != null) {
                        shoutCastText.setText(trackInfoShoutcast);
                        shoutCastText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (shoutCastHeadingLayout != null) {
                        shoutCastHeadingLayout.setVisibility(View.GONE);
                    }
                    if (shoutCastLineLayout != null) {
                        shoutCastLineLayout.setVisibility(View.GONE);
                    }
                    if (shoutCastText != null) {
                        shoutCastText.setVisibility(View.GONE);
                    }
                }
                View descriptionHeadingLayout =
                    trackInfoView.findViewById(com.elravia.new_music_marwa_loud.R.id.description_heading);
                View descriptionLineLayout =
                    trackInfoView.findViewById(com.elravia.new_music_marwa_loud.R.id.description_line);
                TextView descriptionText =
                    (TextView)trackInfoView.findViewById(com.elravia.new_music_marwa_loud.R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeadingLayout != null) {
                        descriptionHeadingLayout.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLineLayout != null) {
                        descriptionLineLayout.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(
                            trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView =
                            (ScrollView)trackInfoView.findViewById(com.elravia.new_music_marwa_loud.R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll position only takes effect once the dialog has been laid out.
                            scrollView.post(
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                }
                            );
                        }
                    }
                }
                else {
                    if (descriptionHeadingLayout != null) {
                        descriptionHeadingLayout.setVisibility(View.GONE);
                    }
                    if (descriptionLineLayout != null) {
                        descriptionLineLayout.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
            break;
        case 3:
            // Final, so the callbacks below still reach the item after trackInfoItem is cleared.
            final AudioItem item = trackInfoItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    boolean different = differsFromLastHtml(item.uri);
                    if (!different) {
                        showTrackInfo(item, DownloadResult.empty());
                    }
                    else {
                        trackInfoItem = item;
                        Downloader.ResultListener completeHandler =
                            new Downloader.ResultListener() {
                            @Override
                            public void onResult(
                                DownloadResult downloadResult) {
                                    showTrackInfo(item,
                                        downloadResult);
                                }

                            @Override
                            public void onError(String url, int code) {
                                // Records the URL so that the next request for it skips the
                                // download.
                                lastBadHtml = url;
                            }};
                        Downloader downloadTask = new Downloader(
                            completeHandler);
                        infoTask = downloadTask;
                        downloadTask.execute(new String[]{item.uri});
                    }
                }
                else {
                    trackInfoItem = item;
                    TrackInfoListener completeHandler =
                        new TrackInfoListener() {
                        @Override
                        public void onTrackInfo(
                            TrackInfo trackInfo) {
                                // Runs on the main thread; the track's tags fill artist, album
                                // and year.
                                infoTask = null;
                                trackInfoItem = null;
                                removeDialog(3);
                                trackInfoTitle = item.title;
                                trackInfoShoutcast = "";
                                trackInfoArtist = trackInfo != null ? trackInfo.artist : "";
                                trackInfoAlbum = trackInfo != null ? trackInfo.album : "";
                                trackInfoYear = trackInfo != null ? trackInfo.year : "";
                                trackInfoDescription = item.description;
                                trackInfoScrollY = 0;
                                showingTrackInfo = true;
                                showDialog(2);
                            }};
                    // Asset items are read from the app's assets through a file descriptor; other
                    // non-stream items pass their URI to RemoteMetadataTask.
                    if (item.isAsset()) {
                        AssetMetadataTask assetTask = new AssetMetadataTask(
                            completeHandler);
                        infoTask = assetTask;
                        AssetManager assets = getAssets();
                        try {
                            String audioUrl = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // Example: folder "music" and uri "a.mp3" open music/a.mp3; with a
                            // null or empty folder the uri is used as is.
                            if (folder != null && !"".equals(folder)) {
                                audioUrl = folder + "/" + audioUrl;
                            }
                            AssetFileDescriptor audioFileDescriptor =
                                assets.openFd(audioUrl);
                            assetTask.execute(new AssetFileDescriptor[]{audioFileDescriptor});
                        }
                        catch (IOException ioex) {
                            // If the asset cannot be opened, dialog 2 still appears, posted to the
                            // handler, with only the title and description.
                            ioex.printStackTrace();
                            infoTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showTrackInfo(item, null);
                            }});
                        }
                        }
                    }
                    else {
                        RemoteMetadataTask fileTask = new RemoteMetadataTask(
                            completeHandler);
                        infoTask = fileTask;
                        fileTask.execute(new String[]{item.uri});
                    }
                }
            }
            else {
                // With nothing to fetch, the progress dialog is removed on a later pass of the
                // main loop, after the current showDialog has finished.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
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
        // Checks the submenu entries that match the stored shuffle and repeat modes each time the
        // menu is prepared; a repeat mode with no entry falls back to the off entry.
        MenuItem subMenuItem;
        SubMenu subMenu;
        subMenuItem = menu.findItem(com.elravia.new_music_marwa_loud.R.id.shuffle_mode);
        if (subMenuItem != null) {
            subMenu = subMenuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode mode = getShuffleMode();
                int itemId = mode == Playlist.ShuffleMode.SEQUENTIAL ?
                    com.elravia.new_music_marwa_loud.R.id.shuffle_mode_off : com.elravia.new_music_marwa_loud.R.id.shuffle_mode_on;
                subMenuItem = subMenu.findItem(itemId);
                if (subMenuItem != null) {
                    subMenuItem.setChecked(true);
                }
            }
        }
        subMenuItem = menu.findItem(com.elravia.new_music_marwa_loud.R.id.repeat_mode);
        if (subMenuItem != null) {
            subMenu = subMenuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int itemId = com.elravia.new_music_marwa_loud.R.id.repeat_mode_off;
                switch (mode) {
                case ONE_TRACK:
                    itemId = com.elravia.new_music_marwa_loud.R.id.repeat_mode_single;
                    break;
                case ALL_TRACKS:
                    itemId = com.elravia.new_music_marwa_loud.R.id.repeat_mode_all;
                    break;
                case OFF:
                default:
                    break;
                }
                subMenuItem = subMenu.findItem(itemId);
                if (subMenuItem != null) {
                    subMenuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
        String permissions[], int[] grantResults) {
        // Request codes 1 to 3 are the sound types from setTrackAsSound, mapped here to
        // RingtoneManager constants for startSetRingtoneService. A denied or empty result sets
        // nothing. The pending request is cleared afterwards for every request code, including
        // those passed to the base class.
        switch (requestCode) {
        case 1:
            if (grantResults.length > 0 &&
                grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startSetRingtoneService(pendingTrackIndex,
                    RingtoneManager.TYPE_RINGTONE);
            }
            break;
        case 2:
            if (grantResults.length > 0 &&
                grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startSetRingtoneService(pendingTrackIndex,
                    RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
        case 3:
            if (grantResults.length > 0 &&
                grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startSetRingtoneService(pendingTrackIndex,
                    RingtoneManager.TYPE_ALARM);
            }
            break;
        default:
            super.onRequestPermissionsResult(requestCode, permissions,
                grantResults);
        }
        pendingType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable lists act on restart. EXPANDED status expands again and SAVED reloads
        // with the one-day limit; any other status does nothing.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus playlistStatus = Audio587341_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (playlistStatus == PlaylistStatus.SAVED) {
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
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Keys must match the ones onCreate reads back. The scroll offset is taken from the live
        // dialog only while it shows, and otherwise it is not written, so a restore then reads 0.
        super.onSaveInstanceState(savedInstanceState);

        if (trackInfoItem != null) {
            savedInstanceState.putParcelable(
                "GettingTrackInfo", trackInfoItem);
        }

        savedInstanceState.putString("LastBad7Html", lastBadHtml);

        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(com.elravia.new_music_marwa_loud.R.id.scrollview);
            if (scrollView != null) {
                int scrollY = scrollView.getScrollY();
                trackInfoScrollY = scrollY;
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Binds with a START action and BIND_AUTO_CREATE, and registers the three local receivers,
        // each only if not already done. The player UI is then refreshed with whatever service
        // reference is held until onServiceConnected runs. onStop undoes all of this.
        streamType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent playIntent = new Intent(
                "com.elravia.new_music_marwa_loud.audio.action.START", null, this, AudioService.class);
            playIntent.putExtra("com.elravia.new_music_marwa_loud.extra.PLAYER_TYPE",
                0);
            bindService(playIntent, playerConnection,
                BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter statusIntentFilter = new IntentFilter(
                "com.elravia.new_music_marwa_loud.broadcast.STATE_CHANGED");
            statusIntentFilter.addAction(
                "com.elravia.new_music_marwa_loud.broadcast.NOW_PLAYING_TEXT_CHANGED");
            statusIntentFilter.addAction(
                "com.elravia.new_music_marwa_loud.broadcast.POSITION_CHANGED");
            statusIntentFilter.addAction(
                "com.elravia.new_music_marwa_loud.broadcast.TRACK_CHANGED");
            statusIntentFilter.addAction(
                "com.elravia.new_music_marwa_loud.broadcast.ERROR");
            statusIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver,
                    statusIntentFilter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter ringtoneIntentFilter = new IntentFilter(
                "com.elravia.new_music_marwa_loud.SetRingtoneService.RINGTONE_SET");
            ringtoneIntentFilter.addAction(
                "com.elravia.new_music_marwa_loud.SetRingtoneService.ERROR");
            ringtoneIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver,
                    ringtoneIntentFilter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter playlistManagerIntentFilter = new IntentFilter(
                "com.elravia.new_music_marwa_loud.Audio587341.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistManagerIntentFilter.addAction(
                "com.elravia.new_music_marwa_loud.Audio587341.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistManagerIntentFilter.addAction(
                "com.elravia.new_music_marwa_loud.Audio587341.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistManagerIntentFilter.addAction(
                "com.elravia.new_music_marwa_loud.Audio587341.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistManagerIntentFilter.addAction(
                "com.elravia.new_music_marwa_loud.Audio587341.PlaylistManager.broadcast.ERROR");
            playlistManagerIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver,
                    playlistManagerIntentFilter);
            }
        }

        refreshPlayerUi();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Saving here is what lets onRestart find SAVED status and reload.
        if (playlistExpandable) {
            // An expandable list is written out unless the manager is already saving or expanding
            // it, so onRestart can reload it instead of expanding it.
            if (!Audio587341_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // unbindService runs only after a connection was made, since unbinding a connection that
        // was never bound throws IllegalArgumentException.
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Cached views are cleared so the next onStart looks them up again; the refresh animation
        // stops because the menu may be rebuilt.
        titleView = null;
        progressBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int itemColor) {
        // A toolbarColor of -1 means no swatch color: the controls keep their background, but the
        // icons are still recolored from itemColor.
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            LinearLayout playerControls =
                (LinearLayout)findViewById(com.elravia.new_music_marwa_loud.R.id.music_controls);
            // Same color as the toolbar.
            if (playerControls != null) {
                playerControls.setBackgroundColor(this.toolbarColor);
            }
        }
        applyThemeColors(itemColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        // Supplies the screen's layout; onCreate expects it to contain the recycler, the control
        // stub and the ad layout.
        setContentView(com.elravia.new_music_marwa_loud.R.layout.audio_main);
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

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * Handles the manager's replies. LOADED and EXPANDED swap in the manager's playlist, keep
         * the stored repeat and shuffle modes, sync the list to the service and refresh the list
         * and the icons. LOADED also saves the list back and refreshes the player UI. NOT_LOADED
         * falls back to expansion, and an ERROR_EXPANDING status stops the refresh animation.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.elravia.new_music_marwa_loud.Audio587341.PlaylistManager.broadcast.PLAYLIST_LOADED"
                .equals(action)) {
                boolean wasSynced = true;

                // wasSynced is computed before playlist is replaced, so it describes the old list.
                // It is false when there is no service or the service is on a different list, and
                // true when the service has no list or one that isSameAs the old one.
                if (audioService == null
                    || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    wasSynced = false;
                }
                // Modes are read before the swap, so the user's stored choice overrides whatever
                // the loaded file contained.
                Playlist.RepeatMode oldMode = getRepeatMode();
                Playlist.ShuffleMode oldSmode = getShuffleMode();
                Playlist newPlaylist =
                    Audio587341_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = oldMode;
                    playlist.shuffleMode = oldSmode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateModeIcons();
                    savePlaylist();
                    if (wasSynced) {
                        // Only a service that was on the old list, or had none, is moved to the
                        // new list; a service playing another screen's list is left alone.
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    refreshPlayerUi();
                    if (audioService != null && isServicePlayingPlaylist()
                        && audioService.getPlayState() == AudioService.PlayState.Paused) {
                        startBlinking();
                    }
                }
            }
            else if ("com.elravia.new_music_marwa_loud.Audio587341.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                .equals(action)) {
                // No usable saved list, so it is built by expansion instead.
                expandPlaylist();
            }
            else if ("com.elravia.new_music_marwa_loud.Audio587341.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                .equals(action)) {
                boolean wasSynced = true;

                if (audioService == null
                    || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    wasSynced = false;
                }
                Playlist.RepeatMode oldMode = getRepeatMode();
                Playlist.ShuffleMode oldSmode = getShuffleMode();
                Playlist newPlaylist =
                    Audio587341_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = oldMode;
                    playlist.shuffleMode = oldSmode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateModeIcons();
                    if (wasSynced) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                stopRefreshAnimation();
            }
            else if ("com.elravia.new_music_marwa_loud.Audio587341.PlaylistManager.broadcast.PLAYLIST_SAVED"
                .equals(action)) {
            }
            else if ("com.elravia.new_music_marwa_loud.Audio587341.PlaylistManager.broadcast.ERROR"
                .equals(action)) {
                String statusString =
                    intent.getStringExtra("com.elravia.new_music_marwa_loud.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf throws for a status name it does not know.
                    PlaylistStatus status =
                        PlaylistStatus.valueOf(statusString);
                    switch (status) {
                    case ERROR_SAVING:
                    case ERROR_LOADING:
                        break;
                    case ERROR_EXPANDING:
                        stopRefreshAnimation();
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
        /**
         * Mirrors the service's local broadcasts in the control bar, but only while the service is
         * on this playlist; broadcasts about any other list are ignored entirely.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isServicePlayingPlaylist()) {
                return;
            }
            if ("com.elravia.new_music_marwa_loud.broadcast.STATE_CHANGED".equals(action)) {
                String stateName =
                    intent.getStringExtra("com.elravia.new_music_marwa_loud.extra.STATE");
                intent.getIntExtra("com.elravia.new_music_marwa_loud.extra.PLAYER_TYPE", 0);
                // The STATE extra must name a PlayState; an absent extra or an unknown name makes
                // valueOf throw.
                switch (AudioService.PlayState.valueOf(stateName)) {
                // Preparing shows pause early, resets the time to 0:00 and takes the new
                // now-playing text.
                case Preparing:
                    if (audioService != null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    updatePlayPauseButtons(true);
                    stopBlinking();
                    if (progressBar != null) {
                        progressBar.setProgress(0);
                    }
                    setCurrentTime("0:00");
                    break;
                case Stopped:
                    if (progressBar == null) {
                        progressBar = (SeekBar)findViewById(com.elravia.new_music_marwa_loud.R.id.seekbar);
                    }
                    if (progressBar != null) {
                        progressBar.setProgress(0);
                    }
                    setCurrentTime("0:00");
                    updatePlayPauseButtons(false);
                    stopBlinking();
                    // On stop the title is blanked unless it is the placeholder; the
                    // NOW_PLAYING_TEXT_CHANGED branch below uses the same rule.
                    if (statusText != null &&
                        !statusText.equals(
                            getString(com.elravia.new_music_marwa_loud.R.string.no_track))) {
                        setTrackTitle("");
                    }
                    break;
                case Playing:
                    // refreshPlayerUi restarts the once-a-second updater, which stopped itself
                    // when playback paused or stopped.
                    refreshPlayerUi();
                    updatePlayPauseButtons(true);
                    stopBlinking();
                    break;
                case Paused:
                    updatePlayPauseButtons(false);
                    startBlinking();
                    break;
                default:
                    break;
                }
                // Rows are redrawn after every state change so the adapter can reflect the new
                // play state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.elravia.new_music_marwa_loud.broadcast.POSITION_CHANGED".equals(action)) {
                if (progressBar != null) {
                    int position =
                        intent.getIntExtra("com.elravia.new_music_marwa_loud.extra.SEEK_POSITION", 0);
                    progressBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            }
            else if ("com.elravia.new_music_marwa_loud.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text =
                    intent.getStringExtra("com.elravia.new_music_marwa_loud.extra.NOW_PLAYING_TEXT");
                // An empty or null text shows no_track. A non-empty text that arrives while the
                // service is stopped is blanked if something other than the placeholder was
                // showing. Example: stopped with "Song A" on screen, a new "Song B" text becomes
                // "".
                if (text == null || text.length() == 0) {
                    text = getString(com.elravia.new_music_marwa_loud.R.string.no_track);
                }
                else {
                    if (audioService != null
                        && audioService.getPlayState() == AudioService.PlayState.Stopped
                        && statusText != null
                        && !statusText.equals(
                            getString(com.elravia.new_music_marwa_loud.R.string.no_track))) {
                        text = "";
                    }
                }
                setTrackTitle(text);
            }
            else if ("com.elravia.new_music_marwa_loud.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.elravia.new_music_marwa_loud.broadcast.ERROR".equals(action)) {
                String error =
                    intent.getStringExtra("com.elravia.new_music_marwa_loud.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }

    /**
     * Reconciles the cache service's records with the files on disk and the player state for each
     * item of the activity's playlist, off the main thread. activity must be set before execute.
     * Downloaded flags follow file presence. With a service, queued items restart when online,
     * stale PLAYING or STREAMING states become STOPPED, and the current track gets PLAYING,
     * STREAMING or PAUSED. The Boolean result tells onPostExecute whether to redraw.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio587341 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;

            Playlist currentPlaylist = activity.playlist;
            if (currentPlaylist != null && activity.cacheService != null) {
                final boolean storageAvailable = NetworkUtils.isStorageAvailable();
                final boolean connected = NetworkUtils.isConnected();

                if (activity.audioService != null) {
                    boolean playerSynced = activity.playlist.isSameAs(
                        activity.audioService.getPlaylist());
                    AudioItem current;
                    // When the service is on another list, AudioItem.empty() is compared instead,
                    // so no row counts as current.
                    if (playerSynced) {
                        current = activity.audioService.getCurrentItem();
                    }
                    else {
                        current = AudioItem.empty();
                    }
                    int count = activity.playlist.size();
                    // isCancelled is checked on every pass, so onStop's cancel ends the scan
                    // early.
                    for (int index = 0; index < count && !isCancelled(); ++index) {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item == null) {
                            continue;
                        }
                        String uri = item.uri;
                        boolean isCurrentItem = item.isSameAs(current);
                        if (activity.cacheService.hasItem(uri)) {
                            CacheItem cacheItem =
                                activity.cacheService.getStatus(uri);
                            // A record marked downloaded is unmarked when its file is gone or
                            // storageAvailable is false.
                            if (cacheItem.downloaded) {
                                if (!(storageAvailable && activity.cachedFileExists(cacheItem.fileName))) {
                                    activity.cacheService.setDownloaded(uri, false);
                                    changed = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (storageAvailable && activity.cachedFileExists(cacheItem.fileName)) {
                                    activity.cacheService.setDownloaded(uri, true);
                                }
                                else {
                                    activity.cacheService.setStatus(uri,
                                        CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                            CacheItem.CacheState cacheItemStatus = cacheItem.state;
                            // Items left QUEUED are queued again, but only when connected and the
                            // item is cacheable and not live.
                            if (connected && cacheItemStatus == CacheItem.CacheState.QUEUED) {
                                if (item.isCacheable() && !item.type.isLiveStream()) {
                                    activity.cacheService.download(item.uri);
                                }
                            }
                            else if ((cacheItemStatus == CacheItem.CacheState.PLAYING
                               || cacheItemStatus == CacheItem.CacheState.STREAMING)
                               && !(playerSynced && isCurrentItem)) {
                                activity.cacheService.setStatus(uri,
                                    CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }
                        // This runs even when the cache service has no record for the URI, so the
                        // current track always gets its live state while playing or paused.
                        if (playerSynced && isCurrentItem) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.cacheService.setStatus(uri,
                                        CacheItem.CacheState.STREAMING);
                                }
                                else {
                                    activity.cacheService.setStatus(uri,
                                        CacheItem.CacheState.PLAYING);
                                }
                                changed = true;
                            }
                            else if (activity.audioService.isPaused()) {
                                activity.cacheService.setStatus(uri,
                                    CacheItem.CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                }
                else {
                    // Without a player only the file checks run; play states are left as they are.
                    int count = activity.playlist.size();
                    for (int index = 0; index < count && !isCancelled(); ++index) {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item == null) {
                            continue;
                        }
                        String uri = item.uri;
                        if (activity.cacheService.hasItem(uri)) {
                            CacheItem cacheItem =
                                activity.cacheService.getStatus(uri);
                            if (cacheItem.downloaded) {
                                if (!(storageAvailable && activity.cachedFileExists(cacheItem.fileName))) {
                                    activity.cacheService.setDownloaded(uri, false);
                                    changed = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (storageAvailable && activity.cachedFileExists(cacheItem.fileName)) {
                                    activity.cacheService.setDownloaded(uri, true);
                                }
                                else {
                                    activity.cacheService.setStatus(uri,
                                        CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }
            // Boxed because the raw AsyncTask type returns Object.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object changed) {
            Boolean result = (Boolean)changed;
            // Runs on the main thread, so touching the adapter is allowed. The list is redrawn
            // only when something changed and the task was not cancelled.
            if (!isCancelled() && result && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
