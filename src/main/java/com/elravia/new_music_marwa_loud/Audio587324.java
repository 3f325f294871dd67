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
 * Acts as the click listener for the transport buttons and as the adapter's row-click and
 * context-menu callbacks, so playlist rows and control buttons all route back into this activity.
 */
public class Audio587324 extends AndromoActivity
		implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnTrackContextListener {
	/**
	 * Context menu group ids: onContextItemSelected switches on the group id and reads the track
	 * position from the item id. onCreateTrackContextMenu only ever adds the INFO, RINGTONE,
	 * NOTIFICATION, ALARM and SHARE groups.
	 */
	private static final int MENU_IS_RINGTONE = 1;
	private static final int MENU_IS_NOTIFICATION = 2;
	private static final int MENU_IS_ALARM = 3;
	private static final int MENU_IS_SHARE = 4;
	private static final int MENU_IS_INFO = 6;
	private static final int MENU_IS_CACHE_QUEUE = 11;
	private static final int MENU_IS_CACHE_DOWNLOAD = 12;
	private static final int MENU_IS_DELETE_FILE = 13;
	private static final int MENU_IS_PLAY = 14;
	private static final int MENU_IS_AUTOPLAY = 15;
	private static final int MENU_IS_PAUSE = 16;
	private static final int MENU_IS_STOP = 17;
	private static final int MENU_IS_PRIORITY = 18;
	private static final int MENU_IS_DELETE_ITEM = 19;
	/**
	 * These request codes are used both as the ringtone-type selector in
	 * requestStorageAndSetRingtone and as runtime permission request codes, so
	 * onRequestPermissionsResult can map a returning code back to a RingtoneManager type.
	 */
	private static final int REQUEST_STORAGE_TO_SET_RINGTONE = 1;
	private static final int REQUEST_STORAGE_TO_SET_NOTIFICATION = 2;
	private static final int REQUEST_STORAGE_TO_SET_ALARM = 3;
	/**
	 * Activity-result code for the system write-settings screen; it must differ from the
	 * permission codes 1 to 3 because onActivityResult only reacts to this value.
	 */
	private static final int REQUEST_WRITE_SETTINGS = 50;
	/**
	 * Ids for the activity-managed dialogs: showDialog builds them once in onCreateDialog, and
	 * onPrepareDialog refills them on every show.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int PROGRESS_DIALOG = 3;
	private static boolean enabledFlag = true;
	private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();
	/**
	 * Stays -1 until onCreate fills it from AppTitles.getIndex; it only feeds the fallback share
	 * title.
	 */
	int themeIndex = -1;
	/**
	 * Hold a ringtone request across the permission dialog and the write-settings round trip; -1
	 * means nothing is pending. Every completing or declining path resets both fields together.
	 */
	private int permissionRequestType = -1;
	private int permissionRequestTrack = -1;
	private Playlist playlist;
	/**
	 * Refreshed from PodcastPreferences each time the activity starts.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;
	/**
	 * Both start at the same value and are replaced by applyThemeColors: normalColor tints the
	 * transport buttons and time labels, activeColor the shuffle and repeat indicators in their
	 * default state.
	 */
	private int normalColor = -536870913;
	private int activeColor = -536870913;
	private int toolbarColor;
	private String statusText;
	/**
	 * serviceBinding is set as soon as bindService is called and stops onStart from binding a
	 * second time while a bind is still outstanding; onStop clears both flags after unbinding.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	private AudioService audioService;
	/**
	 * The first connection adopts or seeds the service playlist, runs any pending autoplay and
	 * refreshes the controls.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName componentName, IBinder service) {
			// The binder exposes the service through serviceRef.get(), which may yield null, which
			// is why every use below checks audioService first.
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;
			// Refresh the controls before the playlist checks below so the seek bar and buttons
			// reflect the service's state as soon as it is reachable.
			updateControls();
			if (audioService != null) {
				// When the service is paused on this activity's tracks, blink the current-time
				// label to signal the pause.
				if (isPlayingCurrentPlaylist() && audioService.getPlayState() == AudioService.PlayState.Paused) {
					if (blinkTimer != null)
						blinkTimer.start();
				}
			}
			// A service with no tracks gets this activity's playlist from the start, without
			// autoplay, so the play button and the next row tap act on the tracks shown here.
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				} else if (playlist.isSameAs(servicePlaylist)) {
					// The service is playing the same tracks we are, so synchronize info
					playlist = servicePlaylist;
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
					if (adapter != null)
						adapter.setPlaylist(servicePlaylist);
				}
				// Autoplay waits for the service; a requested track index wins over the generic
				// pending flag, and both are cleared so a later rebind does not start playback
				// again.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}
			// Indicators reflect the persisted modes, which may differ from what the service
			// reported.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			// Only the flag is cleared; audioService keeps its last reference until onDestroy
			// nulls it, so later calls still check for null themselves.
			serviceBound = false;
		}
	};
	private AudioCacheService audioCacheService;
	/**
	 * On connection the cache service is told which cache data files to check and use for this
	 * activity.
	 */
	private ServiceConnection audioCacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName componentName, IBinder service) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheServiceBound = true;
			audioCacheService.checkSubscribedAudioFile("audio_cache.dat");
			audioCacheService.setCurrentAudioFile("Audio587324_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			cacheServiceBound = false;
			// serviceHolder is dropped together with the bound flag so nothing keeps reaching into
			// a disconnected cache service.
			serviceHolder = null;
		}
	};
	private boolean cacheServiceBound;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager localBroadcastManager;
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareActionVisible = true;
	private ImageButton pauseButton;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private boolean timeLabelVisible = false;
	/**
	 * Created on the main thread with the activity, so runnables posted here from metadata
	 * callbacks run on the UI thread.
	 */
	private final Handler uiHandler = new Handler();
	private MetadataLoadTask metadataLoadTask;
	/**
	 * Read from the default display in onCreate.
	 */
	private int displayRotation = -1;
	/**
	 * Show info about a track when the activity creates the dialog.
	 */
	private View trackInfoView;
	/**
	 * Contents of the track info dialog; onSaveInstanceState stores them so onPrepareDialog can
	 * rebuild the same dialog after recreation, and trackInfoScrollY restores the description's
	 * scroll offset.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Track whose info is being fetched; non-null while the progress dialog's task is running, and
	 * saved as a parcelable so a recreated activity shows the progress dialog again.
	 */
	AudioItem pendingTrackItem;
	/**
	 * The running metadata task, kept so cancelling the progress dialog or destroying the activity
	 * can cancel it.
	 */
	MetadataTask trackInfoTask;
	boolean showingTrackInfo;
	/**
	 * A uri compared by isDifferentFromLastBad: a live stream whose uri equals it skips the
	 * download and shows an empty result. Declared volatile so a write from another thread is seen
	 * by the UI thread.
	 */
	volatile String lastBadHtml;
	private boolean playlistExpandable;
	private boolean autoPlayPending;
	private boolean retainingInstance;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;
	/**
	 * Set when refresh progress was requested before the options menu existed; onCreateOptionsMenu
	 * replays it once the refresh item is found.
	 */
	private boolean progressWhenReady;
	/**
	 * Whether the options menu keeps the refresh action at all; true only for expandable
	 * playlists.
	 */
	private boolean needRefreshAction;
	private AudioCacheApi serviceHolder;
	/**
	 * Track index from the launching intent's "AutoPlayTrack" extra on first creation; -1 means no
	 * request.
	 */
	private int autoPlayTrack = -1;
	/**
	 * Polls the service once a second while it plays; it reschedules itself only while isPlaying
	 * is true, so pausing or stopping ends the loop and updateControls starts it again.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService == null) {
				return;
			}
			if (seekBar != null) {
				int pos = audioService.getCurrentPosition();
				if (pos != -1) {
					seekBar.setProgress(pos);
					setCurrentTime(TimeFormatter.format(pos));
				} else {
					seekBar.setProgress(pos);
					setCurrentTime("0:00");
				}
				if (audioService.isPlaying()) {
					seekBar.postDelayed( progressUpdater, 1000 ) ;
				}
			}
		}
	};
	private SeekBar seekBar;
	private TextView titleView;
	private ImageButton playButton;
	/**
	 * Toggles the current-time label's visibility on each tick while playback is paused; stopBlink
	 * ends the cycle and leaves the label visible.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(timeLabelVisible ? View.VISIBLE : View.INVISIBLE);
				timeLabelVisible = !timeLabelVisible;
			}
		}
	});

	/**
	 * Builds share text as "title (album, artist, year)" using only the parts present, adds the
	 * uri for remote items, and falls back to the bare uri when there is no title. Example: title
	 * "Song", empty album, artist "A", year "2001" gives "Song (A, 2001)". The result is always
	 * wrapped in the listening_to string.
	 */
	private String describeTrack(AudioItem item) {
		String result = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);
				if (hasAlbum || hasArtist || hasYear) {
					title += " (";
					if (hasAlbum) {
						title += album;
						if (hasArtist) {
							title += ", ";
							title += artist;
						}
						if (hasYear) {
							title += ", ";
							title += year;
						}
					} else if (hasArtist) {
						title += artist;
						if (hasYear) {
							title += ", ";
							title += year;
						}
					} else if (hasYear) {
						title += year;
					}
					title += ")";
				}

				// Remote tracks also carry their uri after a space so the recipient can open the
				// stream.
				if (item.isRemote()) {
					if (title.length() > 0)
						title += " ";
					title += item.uri;
				}
				result = title;
			} else if (item.uri != null && item.uri.length() > 0) {
				result = item.uri;
			}
		}

		return getString(R.string.listening_to, result);
	}

	/**
	 * Records the pending request, then either sets the sound at once when storage permission is
	 * held, or asks for it, first through a rationale dialog when the platform says one should be
	 * shown. The ringtone type is passed as the permission request code, so
	 * onRequestPermissionsResult knows which sound to set.
	 */
	private void requestStorageAndSetRingtone(final int ringtoneType, final int trackIndex) {
		permissionRequestType = ringtoneType;
		permissionRequestTrack = trackIndex;
		int hasWriteStoragePermission = android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (hasWriteStoragePermission != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				String message = getString(R.string.file_save_permission_request);
				showConfirmDialog(message,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										// Reads the field rather than the parameter, as the click
										// arrives after this method has returned and the field
										// still holds the pending type.
										ActivityCompat.requestPermissions(Audio587324.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestType);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
										permissionRequestType = -1;
										permissionRequestTrack = -1;
										break;
									default:
										permissionRequestType = -1;
										permissionRequestTrack = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								permissionRequestType = -1;
								permissionRequestTrack = -1;
							}
						});
			} else {
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, ringtoneType);
			}
		} else {
			// Maps the request code to the RingtoneManager type; the pending state is cleared
			// afterwards because the request is complete.
			switch (ringtoneType) {
				case REQUEST_STORAGE_TO_SET_RINGTONE:
					setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case REQUEST_STORAGE_TO_SET_NOTIFICATION:
					setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case REQUEST_STORAGE_TO_SET_ALARM:
					setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
			}
			permissionRequestType = -1;
			permissionRequestTrack = -1;
		}
	}

	/**
	 * Asks the playlist manager service to load the saved JSON playlist in the background;
	 * maxAgeMillis goes with the request, and the outcome comes back as a PLAYLIST_LOADED or
	 * PLAYLIST_NOT_LOADED broadcast.
	 */
	private void loadPlaylist(final long maxAgeMillis) {
		Intent serviceIntent = new Intent("com.elravia.new_music_marwa_loud.Audio587324.PlaylistManager.action.LOAD", null, this,
				Audio587324_PlaylistManager.class);
		serviceIntent.putExtra("com.elravia.new_music_marwa_loud.PlaylistManager.extra.FILENAME", "Audio587324_playlist.json");
		serviceIntent.putExtra("com.elravia.new_music_marwa_loud.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(serviceIntent);
	}

	/**
	 * Called by the metadata callbacks when a fetch ends. Pending state is cleared at once, and
	 * the dialog work is posted to uiHandler so it runs on the UI thread even when the callback
	 * does not.
	 */
	void onMetadataResult(final AudioItem item, final DownloadResult result) {
		pendingTrackItem = null;
		trackInfoTask = null;
		if (uiHandler != null) {
			uiHandler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(PROGRESS_DIALOG);
					String title;
					String description = "";
					// A null or empty result shows only the item's title and no stream statistics.
					if (result == null || result == DownloadResult.empty()) {
						title = item.title;
					} else {
						// Song title and statistics are separated by the platform line separator;
						// the song title is appended after a blank line only when the stream
						// reported one.
						String nl = System.getProperty("line.separator");
						if (result.getSongTitle().length() > 0) {
							title = item.title + nl + nl + result.getSongTitle();
						} else {
							title = item.title;
						}
						// A non-zero status picks the online label; the following lines show
						// current and unique listeners, peak, maximum and bitrate.
						description = getString(result.status != 0 ? R.string.metadata_status_online
								: R.string.metadata_status_offline) + nl
																 + getString(R.string.metadata_current_listeners,
								result.currentListeners, result.uniqueListeners) + nl
																 + getString(R.string.metadata_peak_listeners, result.peakListeners) + nl
																 + getString(R.string.metadata_max_listeners, result.maxListeners) + nl
																 + getString(R.string.metadata_bitrate, result.bitrate);
					}
					trackInfoTitle = title;
					trackInfoShoutcast = description;
					// Artist, album and year are blanked so onPrepareDialog hides those rows for
					// this result.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					// A new result starts the description at the top instead of the previous
					// dialog's offset.
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					// The progress dialog was removed above, so the info dialog replaces it;
					// onPrepareDialog fills it from the fields just set.
					showDialog(DIALOG_TRACK_INFO);
					isDifferentFromLastBad(item.uri);
				}
			});
		}
	}

	/**
	 * SEQUENTIAL and any unknown mode reset the shuffle icon and tint it with activeColor; SHUFFLE
	 * tints it with normalColor.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (indicator != null) {
			switch (shuffleMode) {
				case SEQUENTIAL:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					indicator.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Applies the mode to the activity playlist and the service playlist, updates the indicator,
	 * persists the mode and shows the optional toast. The service playlist is only reshuffled when
	 * its order differs from the freshly shuffled local one, so a shared or matching playlist is
	 * not shuffled twice.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String message) {
		String toastMessage;
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE
						&& (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
				servicePlaylist.shuffle();
			}
		}
		updateShuffleIndicator(shuffleMode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				// commit writes synchronously, so the getShuffleMode read by the next toggle in
				// onClick already sees the new value.
				editor.commit();
			}
		}
		// Menu-driven changes pass null and stay silent; the indicator toggle passes a message.
		toastMessage = message;
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * OFF uses the plain repeat icon with activeColor, ONE_TRACK the repeat-one icon with
	 * normalColor, ALL_TRACKS the plain icon with normalColor.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (indicator != null) {
			switch (repeatMode) {
				case OFF:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					indicator.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					indicator.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Pushes the mode to the service first so the running track follows it, then to the local
	 * playlist, then persists it under REPEAT_MODE for getRepeatMode.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		String toastMessage;
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIndicator(repeatMode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		toastMessage = message;
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * OK and Cancel share one listener that tells them apart by the button constant, while
	 * dismissing with back or outside goes to cancelListener.
	 */
	private void showConfirmDialog(String message, final DialogInterface.OnClickListener confirmListener,
								   DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message)
				.setPositiveButton(android.R.string.ok, confirmListener).setNegativeButton(android.R.string.cancel, confirmListener)
				.setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Shows the pause button only when the service is playing this activity's tracks; play and
	 * pause are mutually exclusive, and both views are looked up once and cached.
	 */
	private void updatePlayPauseButtons(boolean playMode) {
		boolean showPause;
		if (playMode && isPlayingCurrentPlaylist()) {
			showPause = true;
		} else {
			showPause = false;
		}
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showPause)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (showPause)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	/**
	 * True only when the cache service is bound, the name is non-empty and the file exists at the
	 * path the cache service reports; MetadataLoadTask uses it off the main thread.
	 */
	private boolean hasCachedFile(String fileName) {
		return audioCacheService != null && fileName != null && fileName.length() > 0
					   && new File(audioCacheService.getCacheFilePath(fileName)).exists();
	}

	/**
	 * A null uri returns false, so live streams without a uri go straight to the empty result.
	 */
	private boolean isDifferentFromLastBad(String uri) {
		return uri != null && !uri.equals(lastBadHtml);
	}

	/**
	 * Used when canWriteSettings is false: OK opens the system screen where the user grants this
	 * package permission to modify system settings, and onActivityResult continues with the
	 * storage step if the grant arrived.
	 */
	private void requestWriteSettingsAndSetRingtone(final int ringtoneType, final int trackIndex) {
		permissionRequestType = ringtoneType;
		permissionRequestTrack = trackIndex;
		String message = getString(R.string.write_settings_permission_request);
		showConfirmDialog(message,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								Intent goToSettings = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								goToSettings.setData(Uri.parse("package:com.elravia.new_music_marwa_loud"));
								startActivityForResult(goToSettings, REQUEST_WRITE_SETTINGS);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
								permissionRequestType = -1;
								permissionRequestTrack = -1;
								break;
							default:
								permissionRequestType = -1;
								permissionRequestTrack = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						permissionRequestType = -1;
						permissionRequestTrack = -1;
					}
				});
	}

	/**
	 * Hands newPlaylist to the service while keeping the service's current track. If the service
	 * holds tracks unrelated to both the old and new playlist, it returns without touching the
	 * service. When the service playlist is not the local one but has the same tracks, the current
	 * index is carried over, or looked up by item and then by uri when the old index no longer
	 * points at the playing item. Example: service index 3 plays X, newPlaylist holds X at 5, so
	 * newPlaylist's current index becomes 5.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.ensureInitialized();
				if (!servicePlaylist.isEqualTo(playlist)) {
					if (!servicePlaylist.isSameAs(newPlaylist)) {
						return;
					}
					int currentIndex = servicePlaylist.getCurrentIndex();
					if (currentIndex == -1
								|| !AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
						// The indices may not map, so look up the current track.
						AudioItem item = audioService.getCurrentItem();
						if (item != null) {
							currentIndex = newPlaylist.indexOf(item);
							if (currentIndex == -1) {
								currentIndex = newPlaylist.indexOfUri(item.uri);
							}
						} else {
							currentIndex = -1;
						}
					}
					// An index not found in newPlaylist (-1) leaves the new playlist's own current
					// index untouched.
					if (newPlaylist.isValidIndex(currentIndex)) {
						newPlaylist.setCurrentIndex(currentIndex);
					}
				}
				// Copying the play state lets the list mark the current row as playing or paused
				// right away.
				newPlaylist.playState = audioService.getPlayState();
			}
			// Runs even when the service had no playlist, so a freshly loaded list always reaches
			// the service.
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	/**
	 * Reuses one Toast so quick successive messages replace each other instead of queueing.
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
	 * themeColor -1 derives normalColor from the toolbar theme's primary text color, keeping the
	 * old value when no toolbar theme is set; otherwise the given color is used. activeColor
	 * becomes the toolbar theme's secondary text color with normalColor as fallback. Both colors
	 * are then applied to every control that exists in the layout.
	 */
	private void applyThemeColors(int themeColor) {
		if (themeColor == -1) {
			int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				int color = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
				normalColor = color;
			}
		} else {
			normalColor = themeColor;
		}
		activeColor = normalColor;
		int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			activeColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme), normalColor);
		}
		{
			ImageView button = (ImageView) findViewById(R.id.play);
			if (button != null) {
				button.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
			}
		}
		{
			ImageView button = (ImageView) findViewById(R.id.pause);
			if (button != null) {
				button.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
			}
		}
		{
			TextView view = (TextView) findViewById(R.id.track_title);
			if (view != null) {
				view.setTextColor(normalColor);
			}
		}
		TextView view = (TextView) findViewById(R.id.time_current);
		if (view != null) {
			view.setTextColor(normalColor);
		}
		{
			ImageView button = (ImageView) findViewById(R.id.prev);
			if (button != null) {
				button.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
			}
		}
		{
			ImageView button = (ImageView) findViewById(R.id.next);
			if (button != null) {
				button.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
			}
		}
		{
			ImageView indicator = (ImageView) findViewById(R.id.indicator_shuffle);
			if (indicator != null) {
				indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
			}
		}
		{
			ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
			if (indicator != null) {
				indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
			}
		}
		view = (TextView) findViewById(R.id.time_total);
		if (view != null) {
			view.setTextColor(normalColor);
		}
	}

	/**
	 * Needs mounted external storage; live streams are refused, and the phone ringtone is refused
	 * on devices without a phone radio. A valid request starts SetRingtoneService with the item,
	 * the playlist folder and the type; its outcome arrives at SetRingtoneReceiver.
	 */
	private void setRingtone(int trackIndex, int ringtoneType) {
		int messageId = 0;
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			AudioItem ringtoneItem;
			if (playlist != null) {
				ringtoneItem = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
				if (ringtoneItem != null) {
					if (ringtoneItem.type.isLiveStream()) {
						Toast.makeText(this,
								getString(R.string.unable_to_set_live_stream,
										getRingtoneTypeName(ringtoneType)),
								Toast.LENGTH_LONG).show();
						return;
					}
					// isCellularPhone is false only when telephony reports PHONE_TYPE_NONE.
					if (!isCellularPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.elravia.new_music_marwa_loud.SetRingtoneService.AUDIO_ITEM", ringtoneItem);
					intent.putExtra("com.elravia.new_music_marwa_loud.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.elravia.new_music_marwa_loud.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					startService(intent);
					return;
				}
				messageId = R.string.error_could_not_get_selected_item;
			} else {
				messageId = R.string.error_no_playlist;
			}
		} else {
			Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage,
							getRingtoneTypeName(ringtoneType)),
					Toast.LENGTH_LONG).show();
			return;
		}
		// Reached only from the no-playlist and no-item branches, each of which set messageId.
		Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
	}

	private void setTotalTime(String totalTime) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(totalTime);
		}
	}

	/**
	 * Moves the playlist cursor, then takes the item from the adapter, which shows the same
	 * playlist; a missing item, for example from an out-of-range index, ends here. The service
	 * then receives this playlist and a play action with the track index; startService keeps
	 * playback running beyond this activity's binding.
	 */
	private void playTrack(int trackIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}
		AudioItem trackItem = null;
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if (adapter != null) {
			trackItem = adapter.getItem(trackIndex);
		}
		if (trackItem == null) {
			return;
		}
		if (audioService != null) {
			// Set playlist to tracks displayed in the activity
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);
			Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this,
					audioService.getClass());
			serviceIntent.putExtra("com.elravia.new_music_marwa_loud.extra.TRACK_INDEX", trackIndex);
			startService(serviceIntent);
			// Nulling the cached title view makes updateControls take the service's now-playing
			// text again.
			titleView = null;
			// audioService can still be set while unbound after a disconnect, so bind again and
			// let onServiceConnected refresh the controls.
			if (!serviceBound) {
				serviceBinding = true;
				bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			} else {
				updateControls();
			}
		}
	}

	private void setCurrentTime(String currentTime) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(currentTime);
		}
	}

	/**
	 * Returns "audio_event".
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Throws for any type other than the three RingtoneManager sound types; callers only pass
	 * those.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				return getString(R.string.ringtone);
			case RingtoneManager.TYPE_NOTIFICATION:
				return getString(R.string.notification_sound);
			case RingtoneManager.TYPE_ALARM:
				return getString(R.string.alarm_sound);
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
	}

	/**
	 * statusText is kept even when the view is missing, because onSaveInstanceState saves it and
	 * other methods compare it with the no_track string.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(title);
		}
	}

	/**
	 * The playlist descriptor must be handed to the manager before the EXPAND request is started,
	 * because the manager reads it statically; the resource array ids tell it which tracks to
	 * expand, and SAVE_AFTER_EXPANDING makes it persist the result. Completion arrives as
	 * PLAYLIST_EXPANDED, so the refresh progress is shown meanwhile.
	 */
	private void expandPlaylist() {
		Intent serviceIntent = new Intent("com.elravia.new_music_marwa_loud.Audio587324.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio587324_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.name = "Audio587324/playlist_1026149_879380_587324";
		builder.loadMode = Playlist.LoadMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClassName = getClass().getName();
		Audio587324_PlaylistManager.setCurrentPlaylist(builder.build());
		serviceIntent.putExtra("com.elravia.new_music_marwa_loud.PlaylistManager.extra.FILES_RES_ID", R.array.Audio587324_track_files);
		serviceIntent.putExtra("com.elravia.new_music_marwa_loud.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio587324_track_titles);
		serviceIntent.putExtra("com.elravia.new_music_marwa_loud.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio587324_track_descriptions);
		serviceIntent.putExtra("com.elravia.new_music_marwa_loud.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio587324_track_types);
		serviceIntent.putExtra("com.elravia.new_music_marwa_loud.PlaylistManager.extra.FILENAME", "Audio587324_playlist.json");
		serviceIntent.putExtra("com.elravia.new_music_marwa_loud.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(serviceIntent);
		updateRefreshItem();
	}

	/**
	 * Creates the adapter on first use and afterwards only swaps its playlist, then scrolls to the
	 * row saved by savePlaybackState.
	 */
	private void refreshList() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this,
					this,
					this,
					playlist, R.layout.audio_list_row_audio587324));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			final int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
		// A pending autoplay runs only if the service is stopped, or is paused on a different
		// playlist. Otherwise the request is dropped. While playlist or service is null, both
		// requests are kept for onServiceConnected.
		if (playlist != null && audioService != null) {
			// The track request is consumed whether or not it played, so it never fires twice.
			if (autoPlayTrack >= 0) {
				boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else if (autoPlayPending) {
				boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
					playTrack(0);
				}
			} else {
				return;
			}
			autoPlayPending = false;
		}
	}

	/**
	 * A named preferences file shared by every activity that reads these keys, holding shuffle and
	 * repeat modes; list position uses the activity-private getPreferences file instead.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.elravia.new_music_marwa_loud.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Defaults to OFF when nothing is stored; valueOf throws if the stored text is not a
	 * RepeatMode name. The playlist, service and OFF fallbacks apply only when prefs is null.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		SharedPreferences prefs = getPrefs();
		Playlist.RepeatMode result = null;
		if (prefs != null) {
			String modeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			result = Playlist.RepeatMode.valueOf(modeName);
		}
		if (result == null) {
			if (playlist != null) {
				result = playlist.repeatMode;
			} else if (audioService != null) {
				result = audioService.getRepeatMode();
			} else {
				result = Playlist.RepeatMode.OFF;
			}
		}
		return result;
	}

	/**
	 * Same lookup as getRepeatMode under PLAYLIST_MODE, defaulting to SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		SharedPreferences prefs = getPrefs();
		Playlist.ShuffleMode result = null;
		if (prefs != null) {
			String modeName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			result = Playlist.ShuffleMode.valueOf(modeName);
		}
		if (result == null) {
			if (playlist != null) {
				result = playlist.shuffleMode;
			} else if (audioService != null) {
				result = audioService.getShuffleMode();
			} else {
				result = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return result;
	}

	/**
	 * Stores the first fully visible row, 0 when none is fully visible, plus the playlist's play
	 * state and current index. Runs on pause and before a refresh so refreshList can scroll back.
	 */
	private void savePlaybackState() {
		if (layoutManager != null) {
			int first = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (first == -1) {
				first = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", first);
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
	 * The gate for most UI updates: true only while the service is bound and holds the same tracks
	 * this activity shows.
	 */
	private boolean isPlayingCurrentPlaylist() {
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * Before Android M there is no runtime grant for writing system settings, so it is treated as
	 * allowed.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			return Settings.System.canWrite(this);
		return true;
	}

	/**
	 * A missing TelephonyManager counts as a phone, so only a reported PHONE_TYPE_NONE blocks the
	 * ringtone option.
	 */
	private boolean isCellularPhone() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager == null
					   || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Expanding the refresh item's action view shows progress; without the menu item the request
	 * is remembered in progressWhenReady.
	 */
	private void updateRefreshItem() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			progressWhenReady = false;
		} else {
			progressWhenReady = true;
		}
	}

	private void resetSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	/**
	 * Clears the deferred flag as well, so a later menu creation does not show stale progress.
	 */
	private void hideRefreshProgress() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		progressWhenReady = false;
	}

	/**
	 * Re-finds the seek bar every call because onStop drops the cached view. When the service is
	 * not on this playlist everything is reset and disabled. Otherwise, once the player is
	 * prepared, the seek bar gets the duration as maximum, position and total time are formatted,
	 * the title is filled if it is missing or shows no_track, and polling starts while playing.
	 */
	private void updateControls() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService == null || !isPlayingCurrentPlaylist()) {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlink();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			} else {
				seekBar.setEnabled(true);
				if (audioService.isPrepared()) {
					int duration = audioService.getDuration();
					seekBar.setMax(duration);
					// Leaves a title set by a broadcast in place unless there is none yet or it
					// still shows no_track.
					if (titleView == null || statusText == null
								|| statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int pos = audioService.getCurrentPosition();
					if (pos != -1) {
						seekBar.setProgress(pos);
						setCurrentTime(TimeFormatter.format(pos));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
					duration = audioService.getDuration();
					if (duration != -1) {
						setTotalTime(TimeFormatter.format(duration));
					} else {
						setTotalTime("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}
				// Only user drags seek, and only when the service is playing this playlist;
				// otherwise just the label follows the thumb.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser && audioService != null) {
							if (isPlayingCurrentPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTime(TimeFormatter.format(progress));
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
			}
		}
	}

	/**
	 * The playlist is passed to the manager statically before the SAVE request starts, as the
	 * manager reads it from there.
	 */
	private void savePlaylist() {
		Intent serviceIntent = new Intent("com.elravia.new_music_marwa_loud.Audio587324.PlaylistManager.action.SAVE", null,
				this, Audio587324_PlaylistManager.class);
		serviceIntent.putExtra("com.elravia.new_music_marwa_loud.PlaylistManager.extra.FILENAME", "Audio587324_playlist.json");
		Audio587324_PlaylistManager.setCurrentPlaylist(playlist);
		startService(serviceIntent);
	}

	/**
	 * Needs the time label to have been looked up already; otherwise the blink timer is left as it
	 * is.
	 */
	private void stopBlink() {
		if (blinkTimer != null && currentTimeView != null) {
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Negative positions are ignored; valid ones play at once through playTrack.
	 */
	@Override
	public void onTrackClick(final int which) {
		if (which < 0) {
			return;
		}
		playTrack(which);
		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Every item uses the group id as the action and the row position as the item id, which
	 * onContextItemSelected decodes. Track info appears only for a real item, and the ringtone
	 * entry only on devices with a phone radio.
	 */
	@Override
	public void onCreateTrackContextMenu(ContextMenu menu, int position) {
		if (playlist == null || !playlist.isValidIndex(position)) {
			return;
		}
		AudioItem item = playlist.getItem(position);
		if (item != null) {
			menu.setHeaderTitle(item.title);
			menu.add(MENU_IS_INFO, position, 0, R.string.audio_context_menu_track_info);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		if (ringtoneMenuEnabled && isCellularPhone()) {
			menu.add(MENU_IS_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
		}
		if (notificationMenuEnabled) {
			menu.add(MENU_IS_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
		}
		if (alarmMenuEnabled) {
			menu.add(MENU_IS_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
		}
		if (shareMenuEnabled) {
			menu.add(MENU_IS_SHARE, position, 0, R.string.audio_context_menu_share);
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		// The activity title string also serves as the analytics title.
		return getString(R.string.Audio587324_activity_title);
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
		// Delegates to the shared helper with the "material" style key.
		return activityHelper.isParentReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Returning from the write-settings screen: the grant is checked directly with
	 * canWriteSettings rather than from resultCode, and a still-pending request continues to the
	 * storage permission step; otherwise it is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		if (requestCode == REQUEST_WRITE_SETTINGS) {
			if (canWriteSettings()) {
				if (permissionRequestType != -1 && permissionRequestTrack != -1) {
					requestStorageAndSetRingtone(permissionRequestType, permissionRequestTrack);
				}
			} else {
				permissionRequestType = -1;
				permissionRequestTrack = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Play gives the service this playlist and plays its current index, or 0 without a playlist.
	 * Prev and next are forwarded to the service when it plays this playlist; otherwise only the
	 * local cursor moves and the list is redrawn. The shuffle indicator toggles between its two
	 * modes, and the repeat indicator cycles OFF, ONE_TRACK, ALL_TRACKS, OFF.
	 */
	@Override
	public void onClick(View view) {
		if (view == null) {
			return;
		}
		int id = view.getId();
		if (id == R.id.play) {
			if (audioService != null) {
				// Set playlist to tracks displayed in the activity
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this,
						audioService.getClass());
				serviceIntent.putExtra("com.elravia.new_music_marwa_loud.extra.TRACK_INDEX",
						playlist != null ? playlist.getCurrentIndex() : 0);
				serviceIntent.putExtra("com.elravia.new_music_marwa_loud.extra.PLAYER_TYPE", 0);
				startService(serviceIntent);
				getEventName();
				getActivityTitleForAnalytics();
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
				Intent serviceIntent = new Intent(audioService.getPauseAction(), null,
						this, audioService.getClass());
				startService(serviceIntent);
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				Intent serviceIntent = new Intent(audioService.getStopAction(), null,
						this, audioService.getClass());
				startService(serviceIntent);
			}
		} else if (id == R.id.prev) {
			if (isPlayingCurrentPlaylist()) {
				Intent serviceIntent = new Intent(audioService.getPreviousAction(), null,
						this, audioService.getClass());
				startService(serviceIntent);
			} else if (playlist != null) {
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				return;
			}
		} else if (id == R.id.next) {
			if (isPlayingCurrentPlaylist()) {
				Intent serviceIntent = new Intent(audioService.getNextAction(), null,
						this, audioService.getClass());
				startService(serviceIntent);
			} else if (playlist != null) {
				playlist.next(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				return;
			}
		} else if (id == R.id.indicator_shuffle) {
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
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

	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		// The item id carries the track position; -1 means the item did not come from the track
		// menu.
		int position = menuItem.getItemId();
		if (position == -1) {
			return super.onContextItemSelected(menuItem);
		}
		switch (menuItem.getGroupId()) {
			// Each sound type first needs the write-settings grant and then storage permission, so
			// the request enters the chain at the first step that is still missing.
			case MENU_IS_RINGTONE:
				if (ringtoneMenuEnabled) {
					if (canWriteSettings()) {
						requestStorageAndSetRingtone(REQUEST_STORAGE_TO_SET_RINGTONE, position);
					} else {
						requestWriteSettingsAndSetRingtone(REQUEST_STORAGE_TO_SET_RINGTONE, position);
					}
				}
				return true;
			case MENU_IS_NOTIFICATION:
				if (notificationMenuEnabled) {
					if (canWriteSettings()) {
						requestStorageAndSetRingtone(REQUEST_STORAGE_TO_SET_NOTIFICATION, position);
					} else {
						requestWriteSettingsAndSetRingtone(REQUEST_STORAGE_TO_SET_NOTIFICATION, position);
					}
				}
				return true;
			case MENU_IS_ALARM:
				if (alarmMenuEnabled) {
					if (canWriteSettings()) {
						requestStorageAndSetRingtone(REQUEST_STORAGE_TO_SET_ALARM, position);
					} else {
						requestWriteSettingsAndSetRingtone(REQUEST_STORAGE_TO_SET_ALARM, position);
					}
				}
				return true;
			// Share text comes from describeTrack for the chosen row, with the app title as
			// fallback when the text is empty.
			case MENU_IS_SHARE:
				if (shareMenuEnabled) {
					Intent shareIntent = null;
					if (playlist != null) {
						AudioItem item = playlist.getItem(position);
						if (item != null) {
							String subject = describeTrack(item);
							if (subject.length() == 0) {
								subject = getString(R.string.listening_to, AppTitles.getTitle(this, themeIndex));
							}
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, subject);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (shareIntent != null) {
						startActivity(shareIntent);
					}
				}
				return true;
			// Showing the progress dialog is what starts the fetch: onPrepareDialog reads
			// pendingTrackItem and launches the task that ends in onMetadataResult.
			case MENU_IS_INFO:
				if (playlist != null) {
					AudioItem item = playlist.getItem(position);
					if (item != null) {
						item.type.isLiveStream();
						pendingTrackItem = item;
						showDialog(PROGRESS_DIALOG);
					}
				}
				return true;
			// Builds a play intent for the service and wraps it in a PendingIntent that the cache
			// service can fire after downloading. Each PendingIntent gets its own IdGenerator
			// request code because PendingIntents with equal intents and request codes resolve to
			// the same one, and differing extras alone would not keep them apart.
			case MENU_IS_CACHE_QUEUE: {
				AudioItem item;
				if (playlist == null || (item = playlist.getItem(position)) == null || !item.isCacheable()
							|| item.type.isLiveStream()) {
					break;
				}
				int requestId = IdGenerator.next();
				Playlist itemPlaylist = playlist;
				String titleForNotification = item.title;
				Intent serviceIntent = new Intent("com.elravia.new_music_marwa_loud.audio.action.PLAY", null,
						this, AudioService.class);
				serviceIntent.putExtra("com.elravia.new_music_marwa_loud.extra.TRACK_INDEX", position);
				serviceIntent.putExtra("com.elravia.new_music_marwa_loud.extra.PLAYER_TYPE", 0);
				if (itemPlaylist != null) {
					serviceIntent.putExtra("com.elravia.new_music_marwa_loud.extra.PLAYLIST_ID", itemPlaylist.id);
				}
				serviceIntent.putExtra("com.elravia.new_music_marwa_loud.extra.PLAYLIST_MANAGER_PREFIX",
						Audio587324_PlaylistManager.getActionPrefix());
				if (titleForNotification != null && !titleForNotification.isEmpty()) {
					serviceIntent.putExtra("com.elravia.new_music_marwa_loud.extra.TITLE", titleForNotification);
				}
				Intent loadIntent = Audio587324_PlaylistManager.createLoadIntent(this,
						"Audio587324_playlist.json");
				PendingIntent pendingLoadIntent = PendingIntent.getService(this, IdGenerator.next(),
						loadIntent, 0);
				serviceIntent.putExtra("com.elravia.new_music_marwa_loud.extra.PLAYLIST_LOAD_INTENT",
						pendingLoadIntent);
				PendingIntent pendingPlayIntent = PendingIntent.getService(this, requestId,
						serviceIntent, 0);
				if (pendingPlayIntent == null) {
					Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG)
							.show();
					return true;
				}
				// Calls the bound cache service directly when possible, otherwise sends the same
				// download request as an intent.
				if (audioCacheService != null) {
					audioCacheService.download(item.uri, false, true, pendingPlayIntent);
				} else {
					serviceIntent = new Intent("com.elravia.new_music_marwa_loud.AudioCache.action.DOWNLOAD", null,
							getApplicationContext(), AudioCacheService.class);
					serviceIntent.putExtra("com.elravia.new_music_marwa_loud.extra.FROM_URI", item.uri);
					serviceIntent.putExtra("com.elravia.new_music_marwa_loud.extra.AUTOPLAY", true);
					serviceIntent.putExtra("com.elravia.new_music_marwa_loud.extra.AUTOPLAY_INTENT",
							pendingPlayIntent);
					startService(serviceIntent);
				}
				getEventName();
				getActivityTitleForAnalytics();
				return true;
			}
			case MENU_IS_CACHE_DOWNLOAD: {
				AudioItem item;
				if (playlist == null || (item = playlist.getItem(position)) == null || !item.isCacheable()
							|| item.type.isLiveStream()) {
					break;
				}
				if (audioCacheService != null) {
					audioCacheService.download(item.uri);
					return true;
				}
				Intent serviceIntent = new Intent("com.elravia.new_music_marwa_loud.AudioCache.action.DOWNLOAD", null,
						getApplicationContext(), AudioCacheService.class);
				serviceIntent.putExtra("com.elravia.new_music_marwa_loud.extra.FROM_URI", item.uri);
				serviceIntent.putExtra("com.elravia.new_music_marwa_loud.extra.AUTOPLAY", false);
				startService(serviceIntent);
				return true;
			}
			case MENU_IS_DELETE_FILE: {
				AudioItem item;
				if (playlist == null || audioCacheService == null
							|| (item = playlist.getItem(position)) == null) {
					break;
				}
				audioCacheService.delete(item.uri);
				return true;
			}
			// Both play entries start the chosen track right away.
			case MENU_IS_PLAY:
			case MENU_IS_AUTOPLAY:
				playTrack(position);
				getEventName();
				getActivityTitleForAnalytics();
				return true;
			case MENU_IS_PAUSE:
				if (audioService == null || playlist == null) {
					break;
				}
				// Pause and stop only act when the row is the service's current track in this
				// playlist; other rows fall through to the generic true result.
				if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					Intent serviceIntent = new Intent(audioService.getPauseAction(), null,
							this, audioService.getClass());
					startService(serviceIntent);
					return true;
				}
				break;
			case MENU_IS_STOP:
				if (audioService == null || playlist == null) {
					break;
				}
				if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					Intent serviceIntent = new Intent(audioService.getStopAction(), null,
							this, audioService.getClass());
					startService(serviceIntent);
					return true;
				}
				break;
			case MENU_IS_PRIORITY:
				if (audioService == null || playlist == null) {
					break;
				}
				// Restarting the current track seeks to zero and resets its cached position; other
				// rows only get their cached position reset when the cache service is bound.
				boolean handled = false;
				if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					audioService.seekTo(0);
					if (audioCacheService != null) {
						audioCacheService.setPosition(playlist.getItemUri(position), 0);
					}
					handled = true;
				} else if (audioCacheService != null) {
					audioCacheService.setPosition(playlist.getItemUri(position), 0);
					handled = true;
				}
				if (handled) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
						return true;
					}
				}
				break;
			case MENU_IS_DELETE_ITEM: {
				AudioItem item;
				if (playlist == null || (item = playlist.getItem(position)) == null) {
					break;
				}
				if (audioCacheService != null) {
					audioCacheService.delete(item.uri);
					return true;
				}
				Intent serviceIntent = new Intent("com.elravia.new_music_marwa_loud.AudioCache.action.DELETE", null,
						getApplicationContext(), AudioCacheService.class);
				serviceIntent.putExtra("com.elravia.new_music_marwa_loud.extra.FROM_URI", item.uri);
				startService(serviceIntent);
				return true;
			}
			default:
				return super.onContextItemSelected(menuItem);
		}
		// Cases that break out still report the item as handled.
		return true;
	}

	/**
	 * The control stub is inflated before the buttons are looked up, and the recycler and layout
	 * manager exist before refreshList can run. Saved dialog and refresh state is restored, then
	 * the playlist comes from one of three paths: wait for a manager already loading or expanding,
	 * ask it to load an expandable list, or build the list synchronously from resource arrays.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio587324_activity_title);
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		// The inflated id is cleared so the controls keep the ids from their own layout.
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			View stubChild = stub.inflate();
			if (stubChild == null) {
				stub.setVisibility(View.GONE);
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
		{
			ImageButton button = (ImageButton) findViewById(R.id.prev);
			if (button != null) {
				button.setOnClickListener(this);
			}
		}
		{
			ImageButton button = (ImageButton) findViewById(R.id.next);
			if (button != null) {
				button.setOnClickListener(this);
			}
		}
		{
			ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
			if (button != null) {
				button.setOnClickListener(this);
			}
		}
		{
			ImageButton button = (ImageButton) findViewById(R.id.indicator_repeat);
			if (button != null) {
				button.setOnClickListener(this);
			}
		}
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		if (themeIndex == -1) {
			themeIndex = AppTitles.getIndex(this);
		}
		boolean showTrackInfo = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
			// A saved pending item means the progress dialog was open; it forces a fresh load
			// below.
			if (pendingTrackItem != null) {
				showTrackInfo = true;
			}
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
			progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		Intent intent = getIntent();
		if (intent != null) {
			// Autoplay is honoured only on first creation so recreating the activity does not
			// start the track again.
			autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = false;
		// While the manager is busy, its broadcast will deliver the playlist; only the flags are
		// set here, and progress is shown when it is expanding.
		if (Audio587324_PlaylistManager.isLoadingOrExpanding(this)) {
			if (savedInstanceState == null) {
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio587324_track_types,
						R.array.Audio587324_track_files);
			}
			if (Audio587324_PlaylistManager.isExpanding(this)) {
				updateRefreshItem();
			}
		} else {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio587324_track_types,
					R.array.Audio587324_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// Uses maximum age 0 when the info dialog was open or pending, otherwise 86400 *
				// 1000 = 86,400,000 ms, one day; the int product fits in an int before widening to
				// long.
				loadPlaylist(showingTrackInfo || showTrackInfo ? 0L
									 : 86400 * 1000);
			} else {
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.name = "Audio587324/playlist_1026149_879380_587324";
				Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this,
						R.array.Audio587324_track_files,
						R.array.Audio587324_track_titles,
						R.array.Audio587324_track_descriptions,
						R.array.Audio587324_track_types);
				resourceBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
				resourceBuilder.shuffleMode = getShuffleMode();
				resourceBuilder.repeatMode = getRepeatMode();
				resourceBuilder.ownerClassName = getClass().getName();
				// A resource-built list is ready at once, so the adapter is filled here instead of
				// waiting for a broadcast.
				playlist = resourceBuilder.build();
				refreshList();
			}
		}
		// Volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
		applyThemeColors(-1);
	}

	/**
	 * Called once per dialog id by the managed dialog system; the info view is kept in
	 * trackInfoView so onPrepareDialog and onSaveInstanceState can reach its children.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case DIALOG_TRACK_INFO:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this).setView(trackInfoView).setPositiveButton(android.R.string.ok,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Closing the info dialog clears the flag so it is not saved and
								// rebuilt after recreation.
								showingTrackInfo = false;
							}
						}).setOnCancelListener(new DialogInterface.OnCancelListener() {
																				  @Override
																				  public void onCancel(DialogInterface dialog) {
																					  showingTrackInfo = false;
																				  }
																			  }
				).create();
				break;
			case PROGRESS_DIALOG:
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Cancelling the progress dialog cancels the running fetch and drops the
						// pending item, so no info dialog follows.
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackItem = null;
							removeDialog(PROGRESS_DIALOG);
						}
					}
				});
				dialog = progressDialog;
				break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	/**
	 * The share item is forced into the toolbar with its icon when sharing is on, and removed
	 * otherwise. The refresh item is kept only when needRefreshAction is set, and any progress
	 * requested before the menu existed is applied now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();

		menuInflater.inflate(R.menu.audio_list_options_menu, menu);
		if (shareActionVisible) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			}
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				{
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressWhenReady) {
				updateRefreshItem();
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
	 * Cancels the metadata fetch and drops the service reference so nothing outlives the activity.
	 */
	@Override
	protected void onDestroy() {
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackItem = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * Share prefers the service's now-playing text, plus the uri for remote items, when the
	 * service is prepared, then the playlist's current track, and finally the app title. The
	 * shuffle items leave handled false, so the item is also offered to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;

		switch (item.getItemId()) {
			case R.id.share: {
				String subject = "";
				if (audioService != null && audioService.isPrepared()) {
					String titleToShare = audioService.getNowPlayingText();
					if (titleToShare != null && titleToShare.length() > 0
								&& !titleToShare.equals(getString(R.string.no_track))) {
						titleToShare = getString(R.string.listening_to, titleToShare);
					} else {
						titleToShare = "";
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.isRemote()) {
						if (titleToShare.length() > 0) {
							titleToShare += " ";
						}
						titleToShare += currentItem.uri;
					}
					subject = titleToShare;
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					subject = describeTrack(playlist.getCurrentItem());
				}
				if (subject.length() == 0) {
					subject = getString(R.string.listening_to, AppTitles.getTitle(this, themeIndex));
				}
				final Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, subject);
				startActivity(shareIntent);
			}
			handled = true;
			break;
			// Saves the list position before expanding, so the refreshed list can scroll back to
			// it.
			case R.id.refresh: {
				savePlaybackState();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
			}
			handled = true;
			break;
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			case R.id.shuffle_mode_on:
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;
			case R.id.shuffle_mode_off:
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;
			case R.id.repeat_mode_single:
				// Repeat menu items only take effect when a playlist exists.
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			case R.id.stop:
				if (audioService != null) {
					Intent serviceIntent = new Intent(audioService.getStopAction(), null,
							this, audioService.getClass());
					startService(serviceIntent);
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
		} else {
			return true;
		}
		return false;
	}

	/**
	 * Persists list position and play state every time the activity leaves the foreground.
	 */
	@Override
	protected void onPause() {
		super.onPause();

		savePlaybackState();
		retainingInstance = false;
	}

	/**
	 * For the info dialog, each section's heading, divider and text are shown only when its field
	 * is non-empty; the title always shows, with a placeholder when missing. For the progress
	 * dialog, the fetch for pendingTrackItem is started here, so recreating the dialog after
	 * rotation restarts it.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch (id) {
			case DIALOG_TRACK_INFO: {
				if (!showingTrackInfo || trackInfoView == null) {
					break;
				}
				TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (textView != null) {
					textView.setText(
							(trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle
									: getString(R.string.track_has_no_title));
				}
				View heading = trackInfoView.findViewById(R.id.artist_heading);
				View line = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// The scroll is posted because the ScrollView has not laid out its new
							// text yet; an immediate scrollTo would be clamped against the old
							// content.
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
			}
			break;
			case PROGRESS_DIALOG: {
				final AudioItem item = pendingTrackItem;
				// Reaching this without an item posts a toast task instead of starting a fetch.
				if (item == null) {
					if (uiHandler != null) {
						uiHandler.post(new Audio587324ToastTask(Audio587324.this));
					}
					break;
				}
				// Live streams use the Downloader for stream statistics unless the uri matches
				// lastBadHtml, in which case an empty result is shown at once.
				if (item.type.isLiveStream()) {
					if (isDifferentFromLastBad(item.uri)) {
						pendingTrackItem = item;
						Audio587324DownloadCallback callback = new Audio587324DownloadCallback(Audio587324.this, item);
						Downloader downloader = new Downloader(callback);
						trackInfoTask = downloader;
						downloader.execute(item.uri);
					} else {
						onMetadataResult(item, DownloadResult.empty());
					}
				} else {
					pendingTrackItem = item;
					Audio587324TrackInfoListener callback = new Audio587324TrackInfoListener(Audio587324.this, item);
					// Bundled assets are opened through the asset manager, with the playlist
					// folder prefixed: folder "music" and uri "a.mp3" open "music/a.mp3". An open
					// failure clears the pending state and posts a no-info message instead.
					if (item.isAsset()) {
						AssetMetadataTask aTask = new AssetMetadataTask(callback);
						trackInfoTask = aTask;
						try {
							String path = item.uri;
							String folder = playlist != null ? playlist.folder : null;
							if (folder != null && !"".equals(folder)) {
								path = folder + "/" + path;
							}
							AssetFileDescriptor afd = getAssets().openFd(path);
							aTask.execute(afd);
						} catch (IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							pendingTrackItem = null;
							if (uiHandler != null) {
								uiHandler.post(new Audio587324NoTrackInfoTask(Audio587324.this, item));
							}
						}
					} else {
						// Any other track has its metadata read remotely from its uri.
						RemoteMetadataTask rTask = new RemoteMetadataTask(callback);
						trackInfoTask = rTask;
						rTask.execute(item.uri);
					}
				}
			}
			break;
			default:
				// Do nothing.
				break;
		}
	}

	/**
	 * Checks the shuffle and repeat submenu entries that match the persisted modes each time the
	 * menu is about to show.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
		if (menuItem != null) {
			SubMenu subMenu = menuItem.getSubMenu();
			if (subMenu != null) {
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				int menuItemId;
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					menuItemId = R.id.shuffle_mode_off;
				} else {
					menuItemId = R.id.shuffle_mode_on;
				}
				MenuItem subMenuItem = subMenu.findItem(menuItemId);
				if (subMenuItem != null) {
					subMenuItem.setChecked(true);
				}
			}
		}
		menuItem = menu.findItem(R.id.repeat_mode);
		if (menuItem != null) {
			SubMenu subMenu = menuItem.getSubMenu();
			if (subMenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int menuItemId = R.id.repeat_mode_off;
				switch (repeatMode) {
					case ONE_TRACK:
						menuItemId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						menuItemId = R.id.repeat_mode_all;
						break;
					case OFF:
						menuItemId = R.id.repeat_mode_off;
						break;
				}
				MenuItem subMenuItem = subMenu.findItem(menuItemId);
				if (subMenuItem != null) {
					subMenuItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Maps the request code back to the sound type and sets it only when the first result is a
	 * grant. The pending request is cleared for every code, including those passed to the
	 * superclass.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case REQUEST_STORAGE_TO_SET_RINGTONE: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(permissionRequestTrack, RingtoneManager.TYPE_RINGTONE);
				}
			}
			break;
			case REQUEST_STORAGE_TO_SET_NOTIFICATION: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(permissionRequestTrack, RingtoneManager.TYPE_NOTIFICATION);
				}
			}
			break;
			case REQUEST_STORAGE_TO_SET_ALARM: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(permissionRequestTrack, RingtoneManager.TYPE_ALARM);
				}
			}
			break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		permissionRequestType = -1;
		permissionRequestTrack = -1;
	}

	/**
	 * Coming back from the stopped state re-reads the manager's status: an expanded list is
	 * expanded again, while a saved one is reloaded with a one-day maximum age.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Audio587324_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400 * 1000);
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
		// Marks that the activity is being recreated for a configuration change; onPause resets
		// it.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Keys must match the reads in onCreate exactly, including "LastBad7Html". The info dialog's
	 * scroll offset is captured only while it is showing.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (pendingTrackItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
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
		outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * Binds with the START action unless a bind is already active or pending, then registers the
	 * three local receivers. Each receiver is created only when its field is null; onStop nulls
	 * them, so every start registers them again. updateControls runs last to show current state
	 * even before the service connects.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent serviceIntent = new Intent("com.elravia.new_music_marwa_loud.audio.action.START", null,
					this, AudioService.class);
			serviceIntent.putExtra("com.elravia.new_music_marwa_loud.extra.PLAYER_TYPE", 0);
			bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.elravia.new_music_marwa_loud.broadcast.STATE_CHANGED");
			filter.addAction("com.elravia.new_music_marwa_loud.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.elravia.new_music_marwa_loud.broadcast.POSITION_CHANGED");
			filter.addAction("com.elravia.new_music_marwa_loud.broadcast.TRACK_CHANGED");
			filter.addAction("com.elravia.new_music_marwa_loud.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}
		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.elravia.new_music_marwa_loud.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.elravia.new_music_marwa_loud.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}
		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.elravia.new_music_marwa_loud.Audio587324.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.elravia.new_music_marwa_loud.Audio587324.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.elravia.new_music_marwa_loud.Audio587324.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.elravia.new_music_marwa_loud.Audio587324.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.elravia.new_music_marwa_loud.Audio587324.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}
		updateControls();
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding it, cancels
	 * the metadata task, unbinds, and unregisters every receiver. The cached title and seek bar
	 * views are dropped so the next start looks them up again.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		if (playlistExpandable && !Audio587324_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		if (metadataLoadTask != null) {
			metadataLoadTask.cancel(true);
			metadataLoadTask = null;
		}
		if (serviceBound) {
			unbindService(audioServiceConnection);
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
		titleView = null;
		seekBar = null;
		hideRefreshProgress();
	}

	/**
	 * A primary color of -1 means none was found, so the control bar background is left as it is;
	 * the accent color always goes through applyThemeColors.
	 */
	@Override
	protected void onToolbarSwatchReady(int primaryColor, int accentColor) {
		if (primaryColor != -1) {
			toolbarColor = primaryColor;
			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColors(accentColor);
	}

	@Override
	protected void onUserLeaveHint() {

	}

	@Override
	protected void setContentView() {
		// Supplies the audio_main layout, whose views onCreate looks up.
		setContentView(R.layout.audio_main);
	}

	/**
	 * Handle broadcast from the SetRingtoneService.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		/**
		 * Both actions are accepted but change nothing on screen.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.elravia.new_music_marwa_loud.SetRingtoneService.RINGTONE_SET".equals(action)) {
				// do nothing
			} else if ("com.elravia.new_music_marwa_loud.SetRingtoneService.ERROR".equals(action)) {
				// do nothing
			}
		}
	}

	/**
	 * Handle broadcast from the AudioService.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		/**
		 * Broadcasts from the service are ignored unless it is playing this activity's tracks.
		 * STATE_CHANGED requires a state extra that names a PlayState, because valueOf throws for
		 * null or unknown text.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isPlayingCurrentPlaylist()) {
				return;
			}
			if ("com.elravia.new_music_marwa_loud.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.elravia.new_music_marwa_loud.extra.STATE");
				intent.getIntExtra("com.elravia.new_music_marwa_loud.extra.PLAYER_TYPE", 0);
				AudioService.PlayState playState = AudioService.PlayState.valueOf(state);
				switch (playState) {
					// Stopped clears a real title to an empty string but leaves no_track in place.
					case Stopped:
						resetSeekBar();
						updatePlayPauseButtons(false);
						stopBlink();
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopBlink();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;
					case Playing:
						updateControls();
						updatePlayPauseButtons(true);
						stopBlink();
						break;
					// Paused keeps the time label blinking until another state calls stopBlink.
					case Paused:
						updatePlayPauseButtons(false);
						if (blinkTimer != null) {
							blinkTimer.start();
						}
						break;
				}
				// Every state change redraws the rows so the current track's marker follows the
				// service.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.elravia.new_music_marwa_loud.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int pos = intent.getIntExtra("com.elravia.new_music_marwa_loud.extra.SEEK_POSITION", 0);
					seekBar.setProgress(pos);
					setCurrentTime(TimeFormatter.format(pos));
				}
			} else if ("com.elravia.new_music_marwa_loud.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// Empty text shows no_track; when the service is already stopped and a real title
				// is shown, the title is cleared instead of replaced.
				String text = intent.getStringExtra("com.elravia.new_music_marwa_loud.extra.NOW_PLAYING_TEXT");
				if (text != null && text.length() != 0) {
					if (audioService != null
								&& audioService.getPlayState() == AudioService.PlayState.Stopped) {
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							text = "";
						}
					}
				} else {
					text = getString(R.string.no_track);
				}
				setTrackTitle(text);
			} else if ("com.elravia.new_music_marwa_loud.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.elravia.new_music_marwa_loud.broadcast.ERROR".equals(action)) {
				String message = intent.getStringExtra("com.elravia.new_music_marwa_loud.extra.ERROR_MESSAGE");
				if (message != null) {
					setTrackTitle(message);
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
	 * Replacing the activity's playlist after a load or expansion keeps the persisted modes, syncs
	 * it into the service, redraws the list and indicators, and re-blinks when paused.
	 * samePlaylist must be computed before the playlist field is replaced, because it compares the
	 * service with the old list.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.elravia.new_music_marwa_loud.Audio587324.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				boolean samePlaylist = (audioService != null
												&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist newPlaylist = Audio587324_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					savePlaylist();
					// A service that had no playlist or was on the old tracks is switched to the
					// new instance explicitly, covering the case where syncServicePlaylist
					// returned early.
					if (samePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					updateControls();
					if (audioService != null) {
						if (isPlayingCurrentPlaylist() && audioService.getPlayState() == AudioService.PlayState.Paused) {
							if (blinkTimer != null)
								blinkTimer.start();
						}
					}
				}
			} else if ("com.elravia.new_music_marwa_loud.Audio587324.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No saved copy to load, so the list is built afresh by expanding it.
				expandPlaylist();
			} else if ("com.elravia.new_music_marwa_loud.Audio587324.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean samePlaylist = (audioService != null
												&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist newPlaylist = Audio587324_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					if (samePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				hideRefreshProgress();
			} else if ("com.elravia.new_music_marwa_loud.Audio587324.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.elravia.new_music_marwa_loud.Audio587324.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The status extra must name a PlaylistStatus; only an expansion error affects the
				// UI, by ending the refresh progress.
				String statusName = intent.getStringExtra("com.elravia.new_music_marwa_loud.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status) {
						case ERROR_LOADING:
							break;
						case ERROR_SAVING:
							break;
						case ERROR_EXPANDING:
							hideRefreshProgress();
							break;
					}
				}
			}
		}
	}

	/**
	 * Reconciles cache records with files on disk and with the service's playback in the
	 * background, returning whether any record changed so onPostExecute knows to redraw. Both
	 * loops stop early once the task is cancelled.
	 */
	final class MetadataLoadTask extends AsyncTask {
		Audio587324 activity;

		@Override
		protected Object doInBackground(Object[] params) {
			boolean updated = false;
			if (activity.playlist != null && activity.audioCacheService != null) {
				boolean storageAvailable = NetworkUtils.isStorageAvailable();
				boolean connected = NetworkUtils.isConnected();
				if (activity.audioService != null) {
					boolean playingCurrentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					// When the service is on another playlist, AudioItem.empty() stands in so no
					// row matches as the current track.
					AudioItem currentItem = playingCurrentPlaylist ? activity.audioService.getCurrentItem()
													: AudioItem.empty();
					int count = activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); ++i) {
						AudioItem item = activity.playlist.getItem(i);
						if (item == null) {
							continue;
						}
						String uri = item.uri;
						boolean isCurrentTrack = item.isSameAs(currentItem);
						if (activity.audioCacheService.hasItem(uri)) {
							CacheItem cacheItem = activity.audioCacheService.getStatus(uri);
							// A pinned entry stays pinned only if storageAvailable, which holds
							// NetworkUtils.isStorageAvailable(), and its cached file exists. An unpinned
							// DOWNLOADED entry becomes pinned under the same test, or is reset to
							// NONE.
							if (cacheItem.downloaded) {
								boolean cachedFileAvailable = (storageAvailable && activity.hasCachedFile(cacheItem.fileName));
								if (!cachedFileAvailable) {
									activity.audioCacheService.setDownloaded(uri, false);
									updated = true;
								}
							} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								boolean cachedFileAvailable = (storageAvailable && activity.hasCachedFile(cacheItem.fileName));
								if (cachedFileAvailable) {
									activity.audioCacheService.setDownloaded(uri, true);
								} else {
									activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
								}
								updated = true;
							}
							// Uses the state read before the updates above, so a record just reset
							// to NONE is not handled as queued.
							CacheItem.CacheState state = cacheItem.state;
							// Queued downloads restart only when connected, and only for cacheable
							// items that are not live streams.
							if (connected && state == CacheItem.CacheState.QUEUED) {
								if (item.isCacheable() && !item.type.isLiveStream()) {
									activity.audioCacheService.download(item.uri);
								}
							} else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
											   && (!playingCurrentPlaylist || !isCurrentTrack)) {
								activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
								updated = true;
							}
						}
						// The current track's record follows the service: STREAMING or PLAYING
						// while playing, PAUSED while paused.
						if (playingCurrentPlaylist && isCurrentTrack) {
							if (activity.audioService.isPlaying()) {
								if (activity.audioService.isStreaming()) {
									activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
								} else {
									activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
								}
								updated = true;
							} else if (activity.audioService.isPaused()) {
								activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
								updated = true;
							}
						}
					}
				} else {
					// Without the playback service only the file checks run, and rows whose cached
					// file is present are skipped.
					int count = activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); ++i) {
						AudioItem item = activity.playlist.getItem(i);
						if (item == null) {
							continue;
						}
						String uri = item.uri;
						if (activity.audioCacheService.hasItem(uri)) {
							CacheItem cacheItem = activity.audioCacheService.getStatus(uri);
							if (cacheItem.downloaded) {
								boolean cachedFileAvailable = (storageAvailable && activity.hasCachedFile(cacheItem.fileName));
								if (cachedFileAvailable) {
									continue;
								}
								activity.audioCacheService.setDownloaded(uri, false);
								updated = true;
							} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								boolean cachedFileAvailable = (storageAvailable && activity.hasCachedFile(cacheItem.fileName));
								if (cachedFileAvailable) {
									activity.audioCacheService.setDownloaded(uri, true);
								} else {
									activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
								}
								updated = true;
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService service = activity.audioCacheService;
			}
			return new Boolean(updated);
		}

		@Override
		protected void onCancelled() {

		}

		/**
		 * Runs on the main thread; a cancelled task or one with no changes leaves the list alone.
		 */
		@Override
		protected void onPostExecute(Object o) {
			Boolean changes = (Boolean) o;
			if (isCancelled()) {
				return;
			}
			if (changes && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}
}
