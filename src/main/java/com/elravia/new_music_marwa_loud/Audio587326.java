/*
 * Shows a playlist of audio tracks in a RecyclerView with play, pause, previous, next, seek,
 * shuffle and repeat controls, and hands playback to a bound AudioService and caching to a bound
 * AudioCacheService. The playlist is either built at once from resource arrays or loaded and
 * expanded by Audio587326_PlaylistManager, whose results come back as local broadcasts to
 * PlaylistManagerReceiver. Playback state changes come back the same way to AudioServiceReceiver,
 * which updates the seek bar, title, buttons and list rows. onStart binds the service and
 * registers the receivers and onStop undoes both, while serviceConnection reconciles the
 * activity's playlist with the service's and runs any deferred autoplay. Ringtone, notification
 * and alarm actions pass through a write-settings screen and a storage permission prompt, with
 * pendingRequestCode and pendingTrackIndex carrying the chosen action across both steps, and
 * shuffle and repeat modes are kept in shared preferences.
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
 * Acts as its own click listener for the control buttons, and receives row clicks and row
 * context-menu requests from PlaylistAdapter.
 */
public class Audio587326 extends AndromoActivity
		implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener,
		PlaylistAdapter.OnTrackContextListener {
	/**
	 * Static and always true here, so isToolbarEnabled returns true and isDetailActivity returns
	 * false.
	 */
	private static boolean enabledFlag = true;

	/**
	 * Used only by isParentReachable.
	 */
	private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();

	// context menu groups
	private static final int SET_AS_RINGTONE_CONTEXT_GROUP = 1;
	private static final int SET_AS_NOTIFICATION_CONTEXT_GROUP = 2;
	private static final int SET_AS_ALARM_CONTEXT_GROUP = 3;
	private static final int SHARE_TRACK_CONTEXT_GROUP = 4;
	private static final int CONTEXT_GROUP_TRACK_INFO = 6;
	/**
	 * onCreateTrackContextMenu adds only the ringtone, notification, alarm, share and track-info
	 * groups; onContextItemSelected also handles these download, playback and cache groups for any
	 * menu item that carries them, always reading the track index from the item id.
	 */
	private static final int CONTEXT_DOWNLOAD_AND_PLAY_GROUP = 11;
	private static final int CONTEXT_DOWNLOAD_TO_CACHE_CONTEXT_GROUP = 12;
	private static final int CONTEXT_STOP_DOWNLOAD_CONTEXT_GROUP = 13;
	private static final int CONTEXT_PLAY_TRACK_GROUP = 14;
	private static final int CONTEXT_PLAY_TRACK_GROUP_2 = 15;
	private static final int CONTEXT_PAUSE_IN_LIST_GROUP = 16;
	private static final int CONTEXT_STOP_IN_LIST_GROUP = 17;
	private static final int CONTEXT_RESET_IN_LIST_GROUP = 18;
	private static final int CONTEXT_DELETE_FROM_CACHE_CONTEXT_GROUP = 19;

	// permission request codes
	private static final int SET_AS_RINGTONE = 1;
	/**
	 * Together with SET_AS_RINGTONE these are passed as the requestCode to
	 * ActivityCompat.requestPermissions, matched again in onRequestPermissionsResult, and mapped
	 * to a RingtoneManager type in handleWritePermission.
	 */
	private static final int SET_AS_NOTIFICATION = 2;
	private static final int SET_AS_ALARM = 3;

	/**
	 * Ids for the managed dialogs created in onCreateDialog and filled in onPrepareDialog; they
	 * share values with the permission codes but are a separate set of numbers.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;
	
	/**
	 * Text shown by the track info dialog. It is filled by showTrackInfo or the metadata callback
	 * in onPrepareDialog, and saved in onSaveInstanceState so the dialog can be rebuilt after
	 * recreation.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Vertical scroll offset of the info dialog's scroll view. It is captured on save and
	 * reapplied after layout in onPrepareDialog, and reset to 0 whenever new info is shown.
	 */
	int infoScrollY;
	/**
	 * Track whose info is being fetched. The context menu sets it before showing the progress
	 * dialog, and onPrepareDialog reads it to start the fetch; it is saved as a parcelable so a
	 * fetch in progress restarts after recreation.
	 */
	AudioItem pendingItem;
	/**
	 * Running metadata task. It is cancelled when the progress dialog is cancelled or the activity
	 * is destroyed, and cleared when a result arrives.
	 */
	MetadataTask pendingTask;
	boolean showingTrackInfo;
	/**
	 * URL of the last stream whose lookup reported an error; isNewHtml returns false for it, so
	 * that stream is not downloaded again. It is volatile so a write made from any thread is seen
	 * by later reads.
	 */
	volatile String lastBadHtml;
	/**
	 * Whether the options menu keeps its refresh item. It is true only for expandable playlists
	 * and is saved across recreation.
	 */
	private boolean refreshNeeded;
	/**
	 * Set when the refresh progress was asked for before the menu item existed, so
	 * onCreateOptionsMenu can start it once the item is found.
	 */
	private boolean progressPending;
	/**
	 * -1 means not yet set. onCreate fills it from AppTitles.getIndex, and it is passed to
	 * AppTitles.getTitle to build the share text fallback.
	 */
	int defaultColor = -1;
	/**
	 * When true, the first track is played once the service is connected or the list is refreshed;
	 * autoPlayTrack takes precedence over it.
	 */
	private boolean autoPlayPending;
	/**
	 * True when the resource track list needs expanding by the playlist manager instead of being
	 * built directly.
	 */
	private boolean playlistExpandable;
	private boolean retainingInstance;
	private int toolbarColor;

	/**
	 * Carries every broadcast this activity registers for: audio service state, ringtone results
	 * and playlist manager results.
	 */
	private LocalBroadcastManager broadcastManager;
	private boolean serviceBound = false;
	private boolean cacheBound;

	protected RecyclerView recycler;
	protected LinearLayoutManager layoutManager;

	/**
	 * The activity's playlist. It can be replaced by the service's instance on connect, or by the
	 * playlist the manager loads or expands.
	 */
	private Playlist playlist;
	/**
	 * Last text given to the title view, recorded even when the view is missing. Other code
	 * compares it with the no_track string to decide whether to overwrite it, and it is saved
	 * across recreation.
	 */
	private String statusText;

	// request code and track index saved while a permission is being requested
	private int pendingRequestCode = -1;
	/**
	 * -1 in either field means no action is waiting; every path that finishes or abandons a
	 * request resets both.
	 */
	private int pendingTrackIndex = -1;

	/**
	 * Read from PodcastPreferences in onStart; the intents sent to the service pass 0 as their
	 * player type.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;
	/**
	 * Recomputed in applyThemeColors: iconColor marks active controls and active indicators,
	 * accentIconColor marks inactive shuffle and repeat indicators.
	 */
	private int iconColor = -536870913,
			accentIconColor = -536870913;
	/**
	 * Stops onStart and playTrack from binding again while a bind is under way; onStop clears it
	 * after unbinding.
	 */
	private boolean bindRequested = false;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private AudioService audioService;
	private AudioCacheService cacheService;
	private boolean showSetRingtone = true;
	private boolean showSetNotification = true;
	private boolean showSetAlarm = true;
	private boolean showShare = true;
	private boolean showTrackInfoMenu = true;
	/**
	 * Current phase of the paused-time blink, flipped on every tick.
	 */
	private boolean blinkVisible = false;
	private TextView titleView, currentTimeView, totalTimeView;
	private SeekBar seekBar;
	private MenuItem refreshItem;
	/**
	 * Created with the activity, so runnables posted to it from task callbacks run on the thread
	 * that created the activity.
	 */
	private final Handler handler = new Handler();
	/**
	 * Track index from the launching intent's "AutoPlayTrack" extra, with -1 meaning none. It is
	 * read only on a fresh launch and consumed once by serviceConnection or refreshList.
	 */
	private int autoPlayTrack = -1;
	private View infoDialogView;
	private int displayRotation = -1;
	private AudioServiceReceiver audioReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private CacheSyncTask cacheTask;
	private AudioCacheApi cacheServiceState;

	/**
	 * Connects the activity to AudioService. On connect it reconciles playlists, runs deferred
	 * autoplay and refreshes the controls; on disconnect it only clears the bound flag.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			// The binder carries the service through serviceRef; the null checks below allow for
			// get() returning null.
			audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
			serviceBound = true;

			// Refreshes the seek bar, times, title and buttons as soon as the service is
			// reachable, before the playlists are reconciled.
			updateServiceUi();

			// A service already paused on this playlist makes the current time blink right away.
			if (audioService != null && isPlayingThisPlaylist() &&
					audioService.getPlayState() == AudioService.PlayState.Paused) {
				startBlink();
			}

			if (playlist != null && audioService != null) {
				// see if audio service has a playlist -- if not,
				// pass our playlist to it

				Playlist servicePlaylist = audioService.getPlaylist();
				// A service with no tracks takes this playlist and starts from index 0 with
				// autoplay off, so it does not start playing by itself.
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				}
				else if (playlist.isSameAs(servicePlaylist)) {
					// audio service is using our playlist; adopt its instance
					playlist = servicePlaylist;
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);

					// refresh the list, if we have a list adapter
					PlaylistAdapter adapter = (PlaylistAdapter)recycler.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(servicePlaylist);
					}
				}

				// Deferred autoplay: an explicit track from the launching intent wins over playing
				// track 0, and both flags are consumed so it runs once.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else if (autoPlayPending) {
					// play the first track
					playTrack(0);
					autoPlayPending = false;
				}
			}

			// Redraws the shuffle and repeat indicators from the saved modes.
			updateModeIcons();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};

	/**
	 * Connects to AudioCacheService. On connect it passes the two cache data file names; on
	 * disconnect it clears the bound flag and the cached state.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			cacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
			cacheBound = true;
			cacheService.checkSubscribedAudioFile("audio_cache.dat");
			cacheService.setCurrentAudioFile("Audio587326_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			cacheServiceState = null;
		}
	};

	// blinks the current time while playback is paused
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			// Each tick hides or shows the current time, so paused playback flashes; stopBlink
			// leaves it visible.
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Polls the service's position once a second. It posts itself again only while the service
	 * reports playing, so it stops on pause or stop; updateServiceUi starts it.
	 */
	private Runnable progressRunnable = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null && seekBar != null) {
				int seekPosition = audioService.getCurrentPosition();
				// -1 means the service has no position; the time text then falls back to 0:00.
				if (seekPosition != -1) {
					seekBar.setProgress(seekPosition);
					setCurrentTime(TimeFormatter.format(seekPosition));
				}
				else {
					seekBar.setProgress(seekPosition);
					setCurrentTime("0:00");
				}

				// continue updating while playing
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressRunnable, 1000);
				}
			}
		}
	};

	/**
	 * Background reconciliation of the cache service's per-track state with the files on disk and
	 * the player's live state. It returns a Boolean that is true when any track state changed, and
	 * onPostExecute then redraws the list. The activity field must be set before execute.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio587326 activity;

		/**
		 * Walks every playlist item and stops early once cancelled. With a service bound it also
		 * moves queued tracks to download and sets the current track's live state; without one it
		 * only checks files.
		 */
		@Override
		protected final Object doInBackground(Object[] objects) {
			boolean listChanged = false;

			if (activity.playlist != null && activity.cacheService != null) {
				// Read once per run, so every item is judged against the same storage and network
				// state.
				boolean storageAvailable = NetworkUtils.isStorageAvailable();
				boolean connected = NetworkUtils.isConnected();
				if (activity.audioService != null) {
					// The current item is taken only when the service plays this playlist;
					// otherwise AudioItem.empty() is used, so no row can match it.
					boolean playingThisPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					AudioItem currentAudioItem =
							(playingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty());

					int listSize = activity.playlist.size();
					for (int x = 0; x < listSize && !isCancelled(); x++) {
						AudioItem currentItem = activity.playlist.getItem(x);
						boolean current = false;
						if (currentItem != null) {
							String trackId = currentItem.uri;
							current = currentItem.isSameAs(currentAudioItem);

							// update the cache state of the item
							if (activity.cacheService.hasItem(trackId)) {
								CacheItem cacheItem = activity.cacheService.getStatus(trackId);
								// A track marked downloaded whose file is missing or whose storage
								// is gone loses its downloaded flag.
								if (cacheItem.downloaded) {
									// cached file is gone or not reachable
									if (!storageAvailable || !activity.cachedFileExists(cacheItem.fileName)) {
										activity.cacheService.setDownloaded(trackId, false);
										listChanged = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (storageAvailable && activity.cachedFileExists(cacheItem.fileName)) {
										activity.cacheService.setDownloaded(trackId, true);
									}
									else {
										activity.cacheService.setStatus(trackId, CacheItem.CacheState.NONE);
									}

									listChanged = true;
								}

								CacheItem.CacheState state = cacheItem.state;
								// Queued tracks start downloading only while connected, and never
								// for non-cacheable items or live streams.
								if (connected && state == CacheItem.CacheState.QUEUED) {
									if (currentItem.isCacheable() && !currentItem.type.isLiveStream()) {
										activity.cacheService.download(currentItem.uri);
									}
								}
								else if (state == CacheItem.CacheState.PLAYING
										|| state == CacheItem.CacheState.STREAMING) {
									if (!playingThisPlaylist || !current) {
										activity.cacheService.setStatus(trackId, CacheItem.CacheState.STOPPED);
										listChanged = true;
									}
								}
							}

							// The current track then takes its state from the service: STREAMING
							// or PLAYING while playing, PAUSED while paused. This runs after the
							// checks above, so the live state is the one kept.
							if (playingThisPlaylist && current) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										// item is still streaming
										activity.cacheService.setStatus(trackId, CacheItem.CacheState.STREAMING);
									}
									else {
										// item is playing from cache
										activity.cacheService.setStatus(trackId, CacheItem.CacheState.PLAYING);
									}
									listChanged = true;
								}
								else if (activity.audioService.isPaused()) {
									// item was playing, but paused
									activity.cacheService.setStatus(trackId, CacheItem.CacheState.PAUSED);
									listChanged = true;
								}
							}
						}
					}
				}
				else {
					int listSize = activity.playlist.size();
					for (int x = 0; x < listSize && !isCancelled(); x++) {
						AudioItem currentItem = activity.playlist.getItem(x);
						if (currentItem != null) {
							String trackId = currentItem.uri;

							// update the cache state of the item
							if (activity.cacheService.hasItem(trackId)) {
								CacheItem cacheItem = activity.cacheService.getStatus(trackId);
								if (cacheItem.downloaded) {
									// cached file is gone or not reachable
									if (!storageAvailable || !activity.cachedFileExists(cacheItem.fileName)) {
										activity.cacheService.setDownloaded(trackId, false);
										listChanged = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (storageAvailable && activity.cachedFileExists(cacheItem.fileName)) {
										activity.cacheService.setDownloaded(trackId, true);
									}
									else {
										activity.cacheService.setStatus(trackId, CacheItem.CacheState.NONE);
									}
									listChanged = true;
								}
							}
						}
					}
				}
			}
			else if (activity.playlist != null) {
				AudioCacheService service = activity.cacheService;
			}

			return new Boolean(listChanged);
		}

		@Override
		protected final void onCancelled() {
		}

		/**
		 * Redraws every row only when the task was not cancelled and something changed; onStop
		 * cancels the task, so a stopped activity is not touched.
		 */
		@Override
		protected final void onPostExecute(Object o) {
			Boolean listChanged = (Boolean)o;

			if (!isCancelled() && listChanged.booleanValue() && activity.recycler != null) {
				RecyclerView.Adapter adapter = activity.recycler.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Builds the share line "title (album, artist, year)", leaving out empty parts and their
	 * commas, and appends the URI for remote items. For example, title "Song" with artist "Band"
	 * and year "1999" and no album gives "Song (Band, 1999)". Without a title the URI is used
	 * alone. The result is always wrapped in the listening_to string, even when the text is empty.
	 */
	private String buildTrackText(AudioItem item) {
		String trackText = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				trackText = title;

				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);
				if (hasAlbum || hasArtist || hasYear) {
					trackText += " (";
					if (hasAlbum) {
						trackText += album;
						if (hasArtist) {
							trackText += ", " + artist;
						}
						if (hasYear) {
							trackText += ", " + year;
						}
					}
					else if (hasArtist) {
						trackText += artist;
						if (hasYear) {
							trackText += ", " + year;
						}
					}
					else if (hasYear) {
						trackText += year;
					}
					trackText += ")";
				}

				if (item.isRemote()) {
					if (trackText.length() > 0) {
						trackText += " ";
					}
					trackText += item.uri;
				}
			}
			else {
				String uri = item.uri;
				if (uri != null && uri.length() > 0) {
					trackText = item.uri;
				}
			}
		}

		return getString(R.string.listening_to, trackText);
	}

	/**
	 * The pending fields are stored first because the rationale dialog and
	 * onRequestPermissionsResult read them later. If storage write permission is already granted,
	 * the chosen action runs at once and the pending state is cleared.
	 */
	private void handleWritePermission(int requestCode, int trackIndex) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;

		if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			// When the platform advises a rationale, the request is made only after the user
			// confirms; a negative answer or a cancel drops the pending action.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										String[] permissions = {
												Manifest.permission.WRITE_EXTERNAL_STORAGE
										};

										// request the missing permission, using a request code
										// appropriate for the pending action
										ActivityCompat.requestPermissions(Audio587326.this,
												permissions,
												pendingRequestCode);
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
						});
			}
			else {
				// request the missing permission, using a request code
				// appropriate for the pending action
				String[] permissions = { Manifest.permission.WRITE_EXTERNAL_STORAGE };
				ActivityCompat.requestPermissions(this, permissions, requestCode);
			}
		}
		else {
			// permission is granted; do whatever it was we were waiting to do
			switch (requestCode) {
				case SET_AS_RINGTONE:
					setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;

				case SET_AS_NOTIFICATION:
					setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;

				case SET_AS_ALARM:
					setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
					break;

				default:
					break;
			}

			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	// initiate a load of the playlist
	private void loadPlaylist(long maxAgeMilliSecs) {
		// onCreate passes a day, or 0 while track info is being restored, and onRestart passes a
		// day. The manager answers with a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
		Intent intent =
				new Intent("com.elravia.new_music_marwa_loud.Audio587326.PlaylistManager.action.LOAD",
						null,
						this,
						Audio587326_PlaylistManager.class);
		intent.putExtra("com.elravia.new_music_marwa_loud.PlaylistManager.extra.FILENAME",
				"Audio587326_playlist.json");
		intent.putExtra("com.elravia.new_music_marwa_loud.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);
		startService(intent);
	}

	/**
	 * Fills the track info fields but does not show the dialog. With a stream result, the song
	 * title is appended after a blank line and a status block lists online or offline, listeners,
	 * peak, maximum and bitrate, one per line. Without one, only the item title is kept and the
	 * stats are empty.
	 */
	private void showTrackInfo(AudioItem audioItem, DownloadResult result) {
		String trackTitle;
		String trackStats;

		// The result is compared by reference with DownloadResult.empty(), which callers pass when
		// no lookup was made.
		if (result != null && result != DownloadResult.empty()) {
			String separator = System.getProperty("line.separator");
			trackTitle = audioItem.title;
			if (result.getSongTitle().length() > 0) {
				trackTitle += separator + separator + result.getSongTitle();
			}

			String status = getString(result.status != 0 ?
					R.string.metadata_status_online :
					R.string.metadata_status_offline);
			trackStats = status + separator +
					getString(R.string.metadata_current_listeners,
							result.currentListeners, result.uniqueListeners) + separator +
					getString(R.string.metadata_peak_listeners, result.peakListeners) + separator +
					getString(R.string.metadata_max_listeners, result.maxListeners) + separator +
					getString(R.string.metadata_bitrate, result.bitrate);
		}
		else {
			trackTitle = audioItem.title;
			trackStats = "";
		}

		trackInfoTitle = trackTitle;
		trackInfoShoutcast = trackStats;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = audioItem.description;
	}

	/**
	 * Clears the pending fetch first, then posts the dialog work through the handler so it runs on
	 * the activity's thread. The post removes the progress dialog, fills the fields, resets the
	 * scroll, then shows the info dialog.
	 */
	private void showTrackInfoDialog(final AudioItem item, final DownloadResult result) {
		pendingTask = null;
		pendingItem = null;

		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO);

					showTrackInfo(item, result);
					infoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isNewHtml(item.uri);
				}
			});
		}
	}

	/**
	 * SHUFFLE tints the indicator with iconColor to mark it active; every other mode restores the
	 * shuffle drawable and tints it with accentIconColor.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode mode) {
		ImageButton shuffleIndicator =
				(ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			switch (mode) {
				case SHUFFLE: {
					shuffleIndicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
					break;
				}

				case SEQUENTIAL: {
					shuffleIndicator.setImageDrawable(getResources().
							getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIndicator.setColorFilter(accentIconColor, PorterDuff.Mode.SRC_IN);

					break;
				}

				default: {
					shuffleIndicator.setImageDrawable(getResources().
							getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIndicator.setColorFilter(accentIconColor, PorterDuff.Mode.SRC_IN);
					break;
				}
			}
		}
	}

	/**
	 * Applies the mode to both the activity's playlist and the service's. The service's playlist
	 * is reshuffled only when its order differs from ours, or when we have none, so a shared
	 * instance is not shuffled twice. The mode is saved under PLAYLIST_MODE, and the options menu
	 * passes a null message so no toast is shown.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist servicePlaylist = (audioService != null ? audioService.getPlaylist() : null);
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE &&
					(playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
				servicePlaylist.shuffle();
			}
		}

		updateShuffleIcon(mode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE",
						mode.name());
				editor.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * OFF shows the plain repeat icon in the accent colour. ONE_TRACK shows the repeat-one icon
	 * and ALL_TRACKS the plain icon, both in iconColor to mark them active.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode mode) {
		ImageView repeatIndicator =
				(ImageView)findViewById(R.id.indicator_repeat);

		if (repeatIndicator != null) {
			switch (mode) {
				case OFF: {
					repeatIndicator.setImageDrawable(getResources().
							getDrawable(R.drawable.ic_repeat_black_24dp));

					repeatIndicator.setColorFilter(accentIconColor,
							PorterDuff.Mode.SRC_IN);
					break;
				}

				case ONE_TRACK: {
					repeatIndicator.setImageDrawable(getResources().
							getDrawable(R.drawable.ic_repeat_one_black_24dp));

					repeatIndicator.setColorFilter(iconColor,
							PorterDuff.Mode.SRC_IN);
					break;
				}

				case ALL_TRACKS: {
					repeatIndicator.setImageDrawable(getResources().
							getDrawable(R.drawable.ic_repeat_black_24dp));

					repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this,
							R.attr.colorPrimary));
					repeatIndicator.setColorFilter(iconColor,
							PorterDuff.Mode.SRC_IN);
					break;
				}

				default: {
					repeatIndicator.setImageDrawable(getResources().
							getDrawable(R.drawable.ic_repeat_black_24dp));

					repeatIndicator.setColorFilter(accentIconColor,
							PorterDuff.Mode.SRC_IN);
					break;
				}
			}
		}
	}

	/**
	 * The service receives the mode through its setter and the activity's playlist through its
	 * field. The mode is then saved under REPEAT_MODE, which getSavedRepeatMode reads back.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}

		if (playlist != null) {
			playlist.repeatMode = mode;
		}

		updateRepeatIcon(mode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE",
						mode.name());
				editor.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * Both buttons share one listener, which switches on the button value; the cancel listener
	 * covers dismissing with back or a touch outside.
	 */
	private void showConfirmDialog(String message,
								   DialogInterface.OnClickListener listener,
								   DialogInterface.OnCancelListener cancelListener) {
		android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
		builder.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	/**
	 * The pause button shows only while playing this playlist, and the play button shows
	 * otherwise; the hidden one is GONE, so exactly one takes the slot. Both buttons are looked up
	 * lazily.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		boolean showPause = isPlaying && isPlayingThisPlaylist();

		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}

		if (playButton != null) {
			if (showPause) {
				playButton.setVisibility(View.GONE);
			}
			else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}

		if (pauseButton != null) {
			if (showPause) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * False when the cache service is not bound or the name is null or empty; otherwise the
	 * service's path for the name is checked on disk.
	 */
	private boolean cachedFileExists(String fileName) {
		return cacheService != null && fileName != null && fileName.length() > 0 &&
				new File(cacheService.getCacheFilePath(fileName)).exists();
	}

	/**
	 * True for any non-null URL except the last one that failed, so a failed stream is shown
	 * without another download.
	 */
	private boolean isNewHtml(String html) {
		return (html != null && !html.equals(lastBadHtml));
	}

	/**
	 * After confirmation, opens the system write-settings screen for this package with request
	 * code 50. onActivityResult picks up from there, and declining clears the pending action.
	 */
	private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;

		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.elravia.new_music_marwa_loud"));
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
				});
	}

	// hands the given playlist to the audio service, keeping the service's current track
	private void adoptServicePlaylist(Playlist newPlaylist) {
		// If the service plays some other playlist, the method returns without touching it.
		// Otherwise the new playlist takes over the service's current track and play state and is
		// then set on the service; a service with no playlist receives the new one directly.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.ensureInitialized();
				if (!servicePlaylist.isEqualTo(playlist)) {
					if (!servicePlaylist.isSameAs(newPlaylist)) {
						return;
					}

					int index = servicePlaylist.getCurrentIndex();
					// The service playlist's index is kept when it still points at the service's
					// current item. Otherwise the current item is searched for in the new
					// playlist, first by item and then by URI; for example, an item found at
					// position 5 sets index 5. The isValidIndex check keeps -1 from being applied.
					if (index == -1 ||
							!AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = newPlaylist.indexOfUri(currentItem.uri);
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

				newPlaylist.playState = audioService.getPlayState();
			}

			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	/**
	 * One Toast is reused, so a quick series of messages replaces the shown text instead of
	 * queuing toasts.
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
	 * A backgroundColor of -1 leaves the control bar's colour alone; textColor is passed on, where
	 * -1 means the colour is derived from the theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
		if (backgroundColor != -1) {
			toolbarColor = backgroundColor;

			LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(toolbarColor);
			}
		}

		applyThemeColors(textColor);
	}

	/**
	 * iconColor comes from the given text colour, or from the toolbar theme's primary text colour
	 * when it is -1. accentIconColor is the theme's secondary text colour based on iconColor. Both
	 * are applied to the controls, with the shuffle and repeat indicators in the accent colour
	 * until update*Icon retints them.
	 */
	private void applyThemeColors(int textColor) {
		if (textColor == -1) {
			int themeId = ThemeUtils.resolveResourceId(this,
					R.attr.toolbar_theme);
			if (themeId != 0) {
				int color = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, themeId));
				iconColor = color;
			}
		}
		else {
			iconColor = textColor;
		}

		accentIconColor = iconColor;
		int themeId = ThemeUtils.resolveResourceId(this,
				R.attr.toolbar_theme);
		if (themeId != 0) {
			int color = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, themeId), iconColor);
			accentIconColor = color;
		}

		ImageView imageView = (ImageView)findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView)findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}

		TextView textView = (TextView)findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(iconColor);
		}

		textView = (TextView)findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(iconColor);
		}

		imageView = (ImageView)findViewById(R.id.prev);
		if (imageView != null) {
			imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView)findViewById(R.id.next);
		if (imageView != null) {
			imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView)findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			imageView.setColorFilter(accentIconColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView)findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			imageView.setColorFilter(accentIconColor, PorterDuff.Mode.SRC_IN);
		}

		textView = (TextView)findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(iconColor);
		}
	}

	/**
	 * Checks, in order, that external storage is mounted, that the index gives an item, that it is
	 * not a live stream, and that a ringtone is not being set on a device without telephony. It
	 * then hands the item, folder and type to SetRingtoneService. Each failure shows a long toast
	 * and returns.
	 */
	private void setAsRingtone(int playlistIndex, int type) {
		boolean writeable = false;
		String state = Environment.getExternalStorageState();
		// The literal is the value of Environment.MEDIA_MOUNTED.
		if ("mounted".equals(state)) {
			writeable = true;
		}

		if (!writeable) {
			Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
					Toast.LENGTH_LONG).show();
			return;
		}

		if (playlist != null) {
			AudioItem item = (playlist.isValidIndex(playlistIndex) ?
					playlist.getItem(playlistIndex) : null);

			if (item != null) {
				if (item.type.isLiveStream()) {
					Toast.makeText(this,
							getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
							Toast.LENGTH_LONG).show();
					return;
				}
			}
			else {
				Toast.makeText(this,
						R.string.error_could_not_get_selected_item,
						Toast.LENGTH_LONG).show();
				return;
			}

			// Only the ringtone type needs a phone radio; notification and alarm sounds are
			// allowed on any device.
			if (!canSetRingtone() && type == RingtoneManager.TYPE_RINGTONE) {
				Toast.makeText(this,
						R.string.unable_to_set_ringtone_on_wifi,
						Toast.LENGTH_LONG).show();
				return;
			}

			Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
			ringtoneIntent.putExtra("com.elravia.new_music_marwa_loud.SetRingtoneService.AUDIO_ITEM",
					item);
			ringtoneIntent.putExtra("com.elravia.new_music_marwa_loud.SetRingtoneService.AUDIO_FOLDER",
					playlist.folder);
			ringtoneIntent.putExtra("com.elravia.new_music_marwa_loud.SetRingtoneService.RINGTONE_TYPE",
					type);
			startService(ringtoneIntent);
		}
		else {
			Toast.makeText(this,
					R.string.error_no_playlist,
					Toast.LENGTH_LONG).show();
		}
	}

	private void setTotalTime(String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}

		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	/**
	 * Moves our playlist to the track, gives the playlist to the service and sends its play action
	 * with the index. The same intent is used to bind when not yet bound; otherwise the controls
	 * are refreshed at once. titleView is cleared so the next title update looks the view up
	 * again. If the adapter has no item at that index, only the playlist index changes.
	 */
	private void playTrack(int trackIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}

		PlaylistAdapter adapter = (PlaylistAdapter)recycler.getAdapter();
		AudioItem item = (adapter != null ? adapter.getItem(trackIndex) : null);
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);

			Intent intent = new Intent(audioService.getPlayAction(),
					null,
					this,
					audioService.getClass());
			intent.putExtra("com.elravia.new_music_marwa_loud.extra.TRACK_INDEX", trackIndex);
			startService(intent);
			titleView = null;

			if (!serviceBound) {
				bindRequested = true;
				bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
			}
			else {
				updateServiceUi();
			}
		}
	}

	private void setCurrentTime(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}

		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	/**
	 * Always returns "audio_event".
	 */
	private static String buildEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Maps the three RingtoneManager types to their display names and throws for any other value;
	 * every caller passes one of the three.
	 */
	private String getRingtoneTypeName(int type) {
		int resourceId = 0;

		switch (type) {
			case RingtoneManager.TYPE_RINGTONE: {
				resourceId = R.string.ringtone;
				break;
			}

			case RingtoneManager.TYPE_NOTIFICATION: {
				resourceId = R.string.notification_sound;
				break;
			}

			case RingtoneManager.TYPE_ALARM: {
				resourceId = R.string.alarm_sound;
				break;
			}

			default: {
				throw new IllegalArgumentException("Invalid type: " + type);
			}
		}

		return getString(resourceId);
	}

	/**
	 * statusText is updated even when the title view cannot be found, so the text survives into
	 * onSaveInstanceState.
	 */
	private void setTrackTitle(String text) {
		statusText = text;

		if (titleView == null) {
			titleView = (TextView)findViewById(R.id.track_title);
		}

		if (titleView != null) {
			titleView.setText(text);
		}
	}

	/**
	 * Registers an empty playlist, carrying the saved shuffle and repeat modes, as the manager's
	 * current playlist. It then asks the manager to expand the track resource arrays into it and
	 * save the result, and shows the refresh progress; the outcome arrives as a PLAYLIST_EXPANDED
	 * or ERROR broadcast.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.elravia.new_music_marwa_loud.Audio587326.PlaylistManager.action.EXPAND",
				null,
				getApplicationContext(),
				Audio587326_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.name = "Audio587326/playlist_1026149_879380_587326";
		builder.loadMode = Playlist.LoadMode.AUTOMATIC;
		builder.shuffleMode = getSavedShuffleMode();
		builder.repeatMode = getSavedRepeatMode();
		builder.ownerClassName = getClass().getName();
		Audio587326_PlaylistManager.setCurrentPlaylist(builder.build());

		intent.putExtra("com.elravia.new_music_marwa_loud.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio587326_track_files);
		intent.putExtra("com.elravia.new_music_marwa_loud.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio587326_track_titles);
		intent.putExtra("com.elravia.new_music_marwa_loud.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio587326_track_descriptions);
		intent.putExtra("com.elravia.new_music_marwa_loud.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio587326_track_types);
		intent.putExtra("com.elravia.new_music_marwa_loud.PlaylistManager.extra.FILENAME",
				"Audio587326_playlist.json");
		intent.putExtra("com.elravia.new_music_marwa_loud.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		showRefreshItem();
	}

	/**
	 * Creates the adapter the first time and afterwards only swaps its playlist. It scrolls to the
	 * row saved by savePlaylistPosition, then runs deferred autoplay only if the service is
	 * stopped, or paused on another playlist, so current playback is not interrupted. The autoplay
	 * flags are consumed in either case.
	 */
	private void refreshList() {
		if (recycler == null) {
			return;
		}

		if (recycler.getAdapter() == null) {
			PlaylistAdapter adapter =
					new PlaylistAdapter(this, this, this, playlist,
							R.layout.audio_list_row_audio587326);
			recycler.setAdapter(adapter);
		}
		else {
			PlaylistAdapter adapter = (PlaylistAdapter)recycler.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		// getPreferences is the activity's own file, separate from getPrefs, and holds the list
		// position saved in onPause.
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int trackIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(trackIndex);
			}
		}

		if (playlist != null && audioService != null) {
			boolean playingThisPlaylist = false;

			if (autoPlayTrack >= 0) {
				playingThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() ||
						(audioService.isPaused() && !playingThisPlaylist)) {
					playTrack(autoPlayTrack);
				}

				autoPlayTrack = -1;
				autoPlayPending = false;
			}
			else if (autoPlayPending) {
				playingThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() ||
						(audioService.isPaused() && !playingThisPlaylist)) {
					playTrack(0);
				}

				autoPlayPending = false;
			}
		}
	}

	/**
	 * Shared file holding the PLAYLIST_MODE and REPEAT_MODE names.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.elravia.new_music_marwa_loud.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * Returns the saved name as an enum, OFF when nothing is saved; valueOf throws on an unknown
	 * name. The playlist, then service, then OFF fallback is reached only when the preferences are
	 * null.
	 */
	private Playlist.RepeatMode getSavedRepeatMode() {
		Playlist.RepeatMode mode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			String modeName = prefs.getString("REPEAT_MODE",
					Playlist.RepeatMode.OFF.name());
			mode = Playlist.RepeatMode.valueOf(modeName);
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
	 * Same scheme as getSavedRepeatMode, with SEQUENTIAL as the default.
	 */
	private Playlist.ShuffleMode getSavedShuffleMode() {
		Playlist.ShuffleMode mode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			String modeName = prefs.getString("PLAYLIST_MODE",
					Playlist.ShuffleMode.SEQUENTIAL.name());
			mode = Playlist.ShuffleMode.valueOf(modeName);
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
	 * Saves the first fully visible row, or 0 when none is, together with the playlist's play
	 * state and current index. It runs in onPause and before a refresh so the list can scroll back
	 * to that row.
	 */
	private void savePlaylistPosition() {
		if (layoutManager != null) {
			int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (pos == RecyclerView.NO_POSITION) {
				pos = 0;
			}

			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", pos);

					if (playlist != null) {
						editor.putString("playerState", playlist.playState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	private boolean isPlayingThisPlaylist() {
		return (audioService != null && playlist != null &&
				playlist.isSameAs(audioService.getPlaylist()));
	}

	/**
	 * Settings.System.canWrite applies from API 23 on; earlier versions grant it at install, so
	 * the result is true.
	 */
	private boolean canWriteSettings() {
		boolean result;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			result = Settings.System.canWrite(this);
		}
		else {
			result = true;
		}

		return result;
	}

	/**
	 * False only when a telephony manager exists and reports no phone type; a missing manager
	 * counts as able.
	 */
	private boolean canSetRingtone() {
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return (telephonyManager == null || telephonyManager.getPhoneType() !=
				TelephonyManager.PHONE_TYPE_NONE);
	}

	private void showRefreshItem() {
		// if the menu item isn't available yet, remember to start the progress later
		progressPending = true;

		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			progressPending = false;
		}
	}

	private void resetProgress() {
		if (seekBar == null) {
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}

		if (seekBar != null) {
			seekBar.setProgress(0);
		}

		setCurrentTime("0:00");
	}

	/**
	 * Always clears the pending flag, so a menu created later will not restart the progress.
	 */
	private void hideRefreshItem() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}

		progressPending = false;
	}

	/**
	 * The seek bar is looked up again on each call because onStop clears it. When the service is
	 * absent or plays another playlist, every control is reset to its empty state and the method
	 * returns. Otherwise a prepared service supplies the max, position, times and title, and
	 * polling starts if it is playing.
	 */
	private void updateServiceUi() {
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService == null || !isPlayingThisPlaylist()) {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);

				updatePlayPauseButtons(false);

				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlink();

				RecyclerView.Adapter adapter = recycler.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}

				return;
			}

			seekBar.setEnabled(true);

			if (audioService.isPrepared()) {
				seekBar.setMax(audioService.getDuration());
				// The title is replaced only when it was never set or shows no_track, so an error
				// text or cleared title set by the receiver is kept.
				if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
					setTrackTitle(audioService.getNowPlayingText());
				}

				int pos = audioService.getCurrentPosition();
				if (pos != -1) {
					seekBar.setProgress(pos);
					setCurrentTime(TimeFormatter.format(pos));
				}
				else {
					seekBar.setProgress(0);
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
					seekBar.postDelayed(progressRunnable, 1000);
				}
			}
			else {
				seekBar.setProgress(0);
			}

			// fromUser filters out the progress set by polling and broadcasts; a drag seeks the
			// service only while it plays this playlist, but the time text follows the drag either
			// way.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					if (fromUser && audioService != null) {
						if (isPlayingThisPlaylist()) {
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

	/**
	 * Publishes the playlist as the manager's current one before starting the save, the same order
	 * expandPlaylist uses.
	 */
	private void savePlaylist() {
		Intent intent =
				new Intent("com.elravia.new_music_marwa_loud.Audio587326.PlaylistManager.action.SAVE",
						null,
						this,
						Audio587326_PlaylistManager.class);
		intent.putExtra("com.elravia.new_music_marwa_loud.PlaylistManager.extra.FILENAME",
				"Audio587326_playlist.json");
		Audio587326_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	private void startBlink() {
		if (blinker != null) {
			blinker.start();
		}
	}

	/**
	 * Runs only once the time view is known, and leaves it visible so the time is not stuck hidden
	 * after a pause.
	 */
	private void stopBlink() {
		if (blinker != null && currentTimeView != null) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void updateModeIcons() {
		updateShuffleIcon(getSavedShuffleMode());
		updateRepeatIcon(getSavedRepeatMode());
	}

	/**
	 * Negative positions, such as a row with no adapter position, are ignored.
	 */
	@Override
	public final void onTrackClick(int viewPosition) {
		if (viewPosition < 0) {
			return;
		}

		playTrack(viewPosition);

		String eventName = buildEventName();
		String title = getActivityTitleForAnalytics();
	}

	/**
	 * Each item's id is the row position, so onContextItemSelected can get the track back, and the
	 * group picks the action. Info is offered only for a real item, and the ringtone entry also
	 * needs telephony.
	 */
	@Override
	public final void onCreateTrackContextMenu(ContextMenu menu, int viewPosition) {
		if (playlist != null && playlist.isValidIndex(viewPosition)) {
			AudioItem item = playlist.getItem(viewPosition);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(CONTEXT_GROUP_TRACK_INFO, viewPosition, 0, R.string.audio_context_menu_track_info);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (showSetRingtone && canSetRingtone()) {
				menu.add(SET_AS_RINGTONE_CONTEXT_GROUP, viewPosition, 0, R.string.audio_context_menu_ringtone);
			}

			if (showSetNotification) {
				menu.add(SET_AS_NOTIFICATION_CONTEXT_GROUP, viewPosition, 0, R.string.audio_context_menu_notification_sound);
			}

			if (showSetAlarm) {
				menu.add(SET_AS_ALARM_CONTEXT_GROUP, viewPosition, 0, R.string.audio_context_menu_alarm_sound);
			}

			if (showShare) {
				menu.add(SHARE_TRACK_CONTEXT_GROUP, viewPosition, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio587326_activity_title);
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
		return !com.elravia.new_music_marwa_loud.Audio587326.enabledFlag;
	}

	@Override
	protected boolean isParentReachable() {
		return com.elravia.new_music_marwa_loud.Audio587326.activityHelper.isParentReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return com.elravia.new_music_marwa_loud.Audio587326.enabledFlag;
	}

	/**
	 * Code 50 comes back from the write-settings screen. If the permission is now granted and an
	 * action is pending, the storage permission step follows; otherwise the pending action is
	 * dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case 50: {
				if (canWriteSettings()) {
					if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
						handleWritePermission(pendingRequestCode, pendingTrackIndex);
					}
				}
				else {
					pendingRequestCode = -1;
					pendingTrackIndex = -1;
				}
				break;
			}

			default:
				break;
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Dispatches on the view id. Play hands the playlist to the service and plays its current
	 * index, or 0 without a playlist. Previous and next go to the service only when it plays this
	 * playlist, and otherwise just move our playlist's cursor and redraw the rows. Shuffle
	 * toggles, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			int viewId = view.getId();
			Intent intent = null;

			if (viewId == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;

					intent = new Intent(audioService.getPlayAction(),
							null,
							this,
							audioService.getClass());
					int trackIndex = (playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.elravia.new_music_marwa_loud.extra.TRACK_INDEX",
							trackIndex);
					intent.putExtra("com.elravia.new_music_marwa_loud.extra.PLAYER_TYPE",
							0);
					startService(intent);

					String eventName = buildEventName();
					String title = getActivityTitleForAnalytics();
				}
			}
			else if (viewId == R.id.pause) {
				if (audioService != null) {
					intent = new Intent(audioService.getPauseAction(),
							null,
							this,
							audioService.getClass());
					startService(intent);
				}
			}
			else if (viewId == R.id.stop) {
				if (audioService != null) {
					intent = new Intent(audioService.getStopAction(),
							null,
							this,
							audioService.getClass());
					startService(intent);
				}
			}
			else if (viewId == R.id.prev) {
				if (isPlayingThisPlaylist()) {
					intent = new Intent(audioService.getPreviousAction(),
							null,
							this,
							audioService.getClass());
					startService(intent);
				}
				else {
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = recycler.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
					else {
						Toast.makeText(this,
								R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (viewId == R.id.next) {
				if (isPlayingThisPlaylist()) {
					intent = new Intent(audioService.getNextAction(),
							null,
							this,
							audioService.getClass());
					startService(intent);
				}
				else {
					if (playlist != null) {
						playlist.next(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recycler.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
					else {
						Toast.makeText(this,
								R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (viewId == R.id.indicator_shuffle) {
				Playlist.ShuffleMode mode = getSavedShuffleMode();

				if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
							getString(R.string.audio_shuffle_is_on));
				}
				else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
							getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (viewId == R.id.indicator_repeat) {
				Playlist.RepeatMode mode = getSavedRepeatMode();

				switch (mode) {
					case OFF: {
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
								getString(R.string.repeating_current_song));
						break;
					}

					case ONE_TRACK: {
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
								getString(R.string.repeating_all_songs));
						break;
					}

					case ALL_TRACKS: {
						setRepeatMode(Playlist.RepeatMode.OFF,
								getString(R.string.repeat_is_off));
						break;
					}

					default: {
						break;
					}
				}
			}
		}
	}

	/**
	 * The item id is the track index, with -1 meaning the item is not a track entry, so the base
	 * class handles it; the group id picks the action. Any handled group returns true.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int index = item.getItemId();
		if (index == -1) {
			return super.onContextItemSelected(item);
		}

		int groupId = item.getGroupId();
		switch (groupId) {
			// Only records the item and shows the progress dialog; onPrepareDialog starts the
			// actual fetch.
			case CONTEXT_GROUP_TRACK_INFO: {
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null) {
						audioItem.type.isLiveStream();
						pendingItem = audioItem;
						showDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
				break;
			}

			// Write-settings access is checked first and storage permission second, so the
			// ringtone is set only after both steps succeed.
			case SET_AS_RINGTONE_CONTEXT_GROUP: {
				if (showSetRingtone) {
					if (canWriteSettings()) {
						handleWritePermission(SET_AS_RINGTONE, index);
					}
					else {
						requestWriteSettingsPermission(SET_AS_RINGTONE, index);
					}
				}
				break;
			}

			case SET_AS_NOTIFICATION_CONTEXT_GROUP: {
				if (showSetNotification) {
					if (canWriteSettings()) {
						handleWritePermission(SET_AS_NOTIFICATION, index);
					}
					else {
						requestWriteSettingsPermission(SET_AS_NOTIFICATION, index);
					}
				}
				break;
			}

			case SET_AS_ALARM_CONTEXT_GROUP: {
				if (showSetAlarm) {
					if (canWriteSettings()) {
						handleWritePermission(SET_AS_ALARM, index);
					}
					else {
						requestWriteSettingsPermission(SET_AS_ALARM, index);
					}
				}
				break;
			}

			case SHARE_TRACK_CONTEXT_GROUP: {
				if (showShare) {
					Intent shareIntent = null;

					if (playlist != null) {
						AudioItem currentItem = playlist.getItem(index);
						if (currentItem != null) {
							String shareText = buildTrackText(currentItem);
							// The fallback text uses the app title when the built text is empty.
							if (shareText.length() == 0) {
								String label = AppTitles.getTitle(this, defaultColor);
								shareText = getString(R.string.listening_to, label);
							}

							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
						}
						else {
							Toast.makeText(this,
									R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
						}
					}
					else {
						Toast.makeText(this,
								R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}

					if (shareIntent != null) {
						startActivity(shareIntent);
					}
				}
				break;
			}

			// Builds a play intent that the cache service can fire when the download completes,
			// with the track index, playlist id, manager prefix, title and a pending load intent
			// so the playlist can be reloaded first. Each PendingIntent gets a fresh IdGenerator
			// request code, so one download's intent does not replace another's. When the cache
			// service is not bound, the same request goes out as a DOWNLOAD intent.
			case CONTEXT_DOWNLOAD_AND_PLAY_GROUP: {
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
						int requestCode = IdGenerator.next();
						Playlist currentPlaylist = playlist;
						String title = audioItem.title;

						// intent that starts playback once the download is complete
						Intent playIntent = new Intent("com.elravia.new_music_marwa_loud.audio.action.PLAY",
								null,
								this,
								AudioService.class);
						playIntent.putExtra("com.elravia.new_music_marwa_loud.extra.TRACK_INDEX", index);
						playIntent.putExtra("com.elravia.new_music_marwa_loud.extra.PLAYER_TYPE", 0);
						if (currentPlaylist != null) {
							playIntent.putExtra("com.elravia.new_music_marwa_loud.extra.PLAYLIST_ID",
									currentPlaylist.id);
						}
						playIntent.putExtra("com.elravia.new_music_marwa_loud.extra.PLAYLIST_MANAGER_PREFIX",
								Audio587326_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty()) {
							playIntent.putExtra("com.elravia.new_music_marwa_loud.extra.TITLE", title);
						}

						Intent loadIntent = Audio587326_PlaylistManager.createLoadIntent(this,
								"Audio587326_playlist.json");
						playIntent.putExtra("com.elravia.new_music_marwa_loud.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

						PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
						if (playPendingIntent != null) {
							if (cacheService != null) {
								cacheService.download(audioItem.uri, false, true, playPendingIntent);
							}
							else {
								Intent cacheIntent =
										new Intent("com.elravia.new_music_marwa_loud.AudioCache.action.DOWNLOAD",
												null,
												getApplicationContext(),
												AudioCacheService.class);
								cacheIntent.putExtra("com.elravia.new_music_marwa_loud.extra.FROM_URI",
										audioItem.uri);
								cacheIntent.putExtra("com.elravia.new_music_marwa_loud.extra.AUTOPLAY", true);
								cacheIntent.putExtra("com.elravia.new_music_marwa_loud.extra.AUTOPLAY_INTENT",
										playPendingIntent);
								startService(cacheIntent);
							}

							String eventName = buildEventName();
							String analyticsTitle = getActivityTitleForAnalytics();
						}
						else {
							Toast.makeText(this,
									R.string.error_unable_to_start_audio_service,
									Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			}

			// Plain download without autoplay, done directly or through a DOWNLOAD intent when
			// unbound; live streams and non-cacheable items are skipped.
			case CONTEXT_DOWNLOAD_TO_CACHE_CONTEXT_GROUP: {
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
						if (cacheService != null) {
							cacheService.download(audioItem.uri);
						}
						else {
							Intent cacheIntent =
									new Intent("com.elravia.new_music_marwa_loud.AudioCache.action.DOWNLOAD",
											null,
											getApplicationContext(),
											AudioCacheService.class);
							cacheIntent.putExtra("com.elravia.new_music_marwa_loud.extra.FROM_URI",
									audioItem.uri);
							cacheIntent.putExtra("com.elravia.new_music_marwa_loud.extra.AUTOPLAY", false);
							startService(cacheIntent);
						}
					}
				}

				break;
			}

			case CONTEXT_STOP_DOWNLOAD_CONTEXT_GROUP: {
				if (playlist != null && cacheService != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null) {
						cacheService.cancel(audioItem.uri);
					}
				}

				break;
			}

			case CONTEXT_PLAY_TRACK_GROUP:
			case CONTEXT_PLAY_TRACK_GROUP_2: {
				playTrack(index);
				String eventName = buildEventName();
				String title = getActivityTitleForAnalytics();
				break;
			}

			// Pauses only when the row is the current track of the playlist the service is
			// playing; other rows do nothing.
			case CONTEXT_PAUSE_IN_LIST_GROUP: {
				boolean playing = (audioService != null &&
						playlist != null &&
						playlist.isSameAs(audioService.getPlaylist()) &&
						playlist.isCurrentIndex(index));
				if (playing) {
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					Intent intent = new Intent(audioService.getPauseAction(),
							null,
							this,
							audioService.getClass());
					startService(intent);
				}

				break;
			}

			case CONTEXT_STOP_IN_LIST_GROUP: {
				boolean playing = (audioService != null &&
						playlist != null &&
						playlist.isSameAs(audioService.getPlaylist()) &&
						playlist.isCurrentIndex(index));
				if (playing) {
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					Intent intent = new Intent(audioService.getStopAction(),
							null,
							this,
							audioService.getClass());
					startService(intent);
				}

				break;
			}

			// For the playing row the service seeks to 0 and the cache's stored position is reset;
			// for any other row only the stored position is reset when the cache service is bound.
			// Rows are redrawn only if something changed.
			case CONTEXT_RESET_IN_LIST_GROUP: {
				if (audioService != null && playlist != null) {
					boolean changed = false;
					if (playlist.isSameAs(audioService.getPlaylist()) &&
							playlist.isCurrentIndex(index)) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						if (cacheService != null) {
							cacheService.setPosition(playlist.getItemUri(index), 0);
						}
						changed = true;
					}
					else if (cacheService != null) {
						cacheService.setPosition(playlist.getItemUri(index), 0);
						changed = true;
					}

					if (changed) {
						RecyclerView.Adapter adapter = recycler.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}

				break;
			}

			// Deleted directly when bound, or through a DELETE intent otherwise.
			case CONTEXT_DELETE_FROM_CACHE_CONTEXT_GROUP: {
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null) {
						if (cacheService != null) {
							cacheService.delete(audioItem.uri);
						}
						else {
							Intent cacheIntent =
									new Intent("com.elravia.new_music_marwa_loud.AudioCache.action.DELETE",
											null,
											getApplicationContext(),
											AudioCacheService.class);
							cacheIntent.putExtra("com.elravia.new_music_marwa_loud.extra.FROM_URI",
									audioItem.uri);
							startService(cacheIntent);
						}
					}
				}

				break;
			}

			default: {
				return super.onContextItemSelected(item);
			}
		}

		return true;
	}

	/**
	 * Inflates the controls, wires click listeners and sets up the recycler, then restores saved
	 * state before choosing where the playlist comes from. restoringTrackInfo and showingTrackInfo
	 * must be set before that choice because they decide the load's maximum age.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio587326_activity_title);

		// The stub is inflated into the music controls layout; an inflated id of NO_ID leaves the
		// inflated root's own id in place.
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			View stubView = stub.inflate();
			if (stubView == null) {
				stub.setVisibility(View.GONE);
			}
		}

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

		ImageButton imageButton = (ImageButton)findViewById(R.id.prev);
		if (imageButton != null) {
			imageButton.setOnClickListener(this);
		}

		imageButton = (ImageButton)findViewById(R.id.next);
		if (imageButton != null) {
			imageButton.setOnClickListener(this);
		}

		imageButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (imageButton != null) {
			imageButton.setOnClickListener(this);
		}

		imageButton = (ImageButton)findViewById(R.id.indicator_repeat);
		if (imageButton != null) {
			imageButton.setOnClickListener(this);
		}

		recycler = (RecyclerView)findViewById(R.id.recycler);
		recycler.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recycler.setLayoutManager(layoutManager);

		if (defaultColor == -1) {
			defaultColor = AppTitles.getIndex(this);
		}

		// True when the info dialog was showing or a fetch was pending; the saved playlist's age
		// limit is then 0.
		boolean restoringTrackInfo = false;
		if (savedInstanceState != null) {
			restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = restoringTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null) {
				restoringTrackInfo = true;
			}

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			infoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent startingIntent = getIntent();
		if (startingIntent != null) {
			// Autoplay is taken from the intent only on a fresh launch, so recreation does not
			// replay the track.
			autoPlayTrack = savedInstanceState == null ? startingIntent.getIntExtra("AutoPlayTrack", -1) : -1;

			boolean fromNotification =
					startingIntent.getBooleanExtra("fromNotification", false);
		}

		autoPlayPending = false;

		// While the manager is not loading, an expandable playlist is loaded in the background
		// and the list is filled on PLAYLIST_LOADED. A fixed playlist is built from resources
		// straight away.
		if (!Audio587326_PlaylistManager.isLoadingOrExpanding(this)) {
			// A fixed list is built at once and shown through refreshList. An expandable one keeps
			// the refresh item, and its rows appear when PLAYLIST_LOADED or PLAYLIST_EXPANDED
			// arrives.
			playlistExpandable =
					Playlist.isExpandable(this, R.array.Audio587326_track_types, R.array.Audio587326_track_files);

			if (playlistExpandable) {
				refreshNeeded = true;
				// reuse a saved playlist for up to a day, unless track info is being restored
				long maxAge = (!showingTrackInfo && !restoringTrackInfo ? 1000L * 60 * 60 * 24 : 0L);
				// 1000 × 60 × 60 × 24 = 86,400,000 ms, one day.
				loadPlaylist(maxAge);
			}
			else {
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.name = "Audio587326/playlist_1026149_879380_587326";
				Playlist.PlaylistBuilder resourceBuilder =
						builder.fromResources(this, R.array.Audio587326_track_files, R.array.Audio587326_track_titles,
								R.array.Audio587326_track_descriptions, R.array.Audio587326_track_types);
				resourceBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
				resourceBuilder.shuffleMode = getSavedShuffleMode();
				resourceBuilder.repeatMode = getSavedRepeatMode();
				resourceBuilder.ownerClassName = getClass().getName();
				playlist = resourceBuilder.build();
				refreshList();
			}
		}
		else {
			// While the manager is busy, expandability is worked out again only on a fresh launch,
			// since a recreated instance already restored its flags. The list fills when the
			// manager's broadcast arrives.
			if (savedInstanceState == null) {
				playlistExpandable =
						Playlist.isExpandable(this, R.array.Audio587326_track_types, R.array.Audio587326_track_files);
				refreshNeeded = playlistExpandable;
			}

			if (Audio587326_PlaylistManager.isExpanding(this)) {
				showRefreshItem();
			}
		}

		// Volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// -1 derives the control colours from the theme; onToolbarSwatchReady may apply a toolbar
		// colour later.
		applyThemeColors(-1);
	}

	/**
	 * DIALOG_TRACK_INFO keeps its inflated view in infoDialogView so onPrepareDialog can fill it
	 * and onSaveInstanceState can read its scroll. Closing it by OK or cancel clears
	 * showingTrackInfo so it is not restored.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;

		switch (id) {
			case DIALOG_TRACK_INFO: {
				int layoutResId = R.layout.audio_track_info;
				LayoutInflater inflater = LayoutInflater.from(this);
				infoDialogView = inflater.inflate(layoutResId, null);

				android.support.v7.app.AlertDialog.Builder infoBuilder = new android.support.v7.app.AlertDialog.Builder(this);
				dialog = infoBuilder.setView(infoDialogView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog, int which) {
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
				break;
			}

			case DIALOG_GETTING_TRACK_INFO: {
				ProgressDialog pdialog = new ProgressDialog(this);
				pdialog.setMessage(getString(R.string.getting_track_info));
				pdialog.setIndeterminate(true);
				// Cancelling the progress dialog cancels the fetch and removes the cached dialog,
				// so the next request builds a fresh one.
				pdialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (pendingTask != null) {
							pendingTask.cancel(true);
							pendingTask = null;
							pendingItem = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}

					}
				});

				dialog = pdialog;
				break;
			}

			default:
				dialog = super.onCreateDialog(id);
		}

		return dialog;
	}

	/**
	 * The share item is kept only when showTrackInfoMenu is set, and the refresh item only when
	 * refreshNeeded; a progress requested before the menu existed starts once the item is found.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);

		if (!showTrackInfoMenu) {
			menu.removeItem(R.id.share);
		}
		else {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}

		if (refreshNeeded) {
			refreshItem = menu.findItem(R.id.refresh);
			if (progressPending) {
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

	/**
	 * Cancels any metadata fetch and drops the pending item and the service reference before the
	 * base teardown.
	 */
	@Override
	protected void onDestroy() {
		if (pendingTask != null) {
			pendingTask.cancel(true);
			pendingTask = null;
		}

		pendingItem = null;

		audioService = null;

		super.onDestroy();
	}

	/**
	 * Repeat items act only when a playlist exists; shuffle items always apply but leave handled
	 * false, so the base class sees them too. Refresh saves the list position, then expands. Share
	 * prefers the service's now-playing text plus a remote URI, then the playlist's current item,
	 * then the app title.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;

		switch (item.getItemId()) {
			case R.id.repeat_mode_off:
				if (playlist != null) {
					Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
					setRepeatMode(mode, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_single:
				if (playlist != null) {
					Playlist.RepeatMode mode = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(mode, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_all:
				if (playlist != null) {
					Playlist.RepeatMode mode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(mode, null);
					handled = true;
				}
				break;

			case R.id.shuffle_mode_off: {
				Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
				setShuffleMode(mode, null);
				break;
			}

			case R.id.shuffle_mode_on: {
				Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
				setShuffleMode(mode, null);
				break;
			}

			case R.id.stop:
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(),
							null,
							this,
							audioService.getClass());
					startService(intent);
				}
				handled = true;
				break;

			case R.id.refresh:
				savePlaylistPosition();
				expandPlaylist();
				String eventName = buildEventName();
				String title = getActivityTitleForAnalytics();
				handled = true;
				break;

			case R.id.goto_current_track:
				handled = true;
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;

			case R.id.share: {
				String shareText = "";

				if (audioService != null && audioService.isPrepared()) {
					String status = audioService.getNowPlayingText();
					if (status != null && status.length() > 0 &&
							!status.equals(getString(R.string.no_track))) {
						shareText = getString(R.string.listening_to, status);
					}

					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null && audioItem.isRemote()) {
						if (shareText.length() > 0) {
							shareText += " ";
						}

						shareText += audioItem.uri;
					}
				}
				else {
					if (playlist != null) {
						int trackIndex = playlist.getCurrentIndex();
						if (trackIndex != -1) {
							AudioItem currentItem = playlist.getCurrentItem();
							shareText = buildTrackText(currentItem);
						}
					}
				}

				if (shareText.length() == 0) {
					String label = AppTitles.getTitle(this, defaultColor);
					shareText = getString(R.string.listening_to, label);
				}

				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(shareIntent);

				handled = true;
				break;
			}

			default:
				break;
		}

		if (!handled) {
			return (super.onOptionsItemSelected(item) ? true : false);
		}

		return true;
	}

	/**
	 * Saves the list position every time the activity leaves the foreground.
	 */
	@Override
	protected void onPause() {
		super.onPause();

		savePlaylistPosition();
		retainingInstance = false;
	}

	/**
	 * Runs before each display of a managed dialog. DIALOG_TRACK_INFO fills the title, then shows
	 * each optional section (artist, album, year, stream stats, description) with its heading and
	 * divider only when its text is non-empty, and hides all three otherwise.
	 * DIALOG_GETTING_TRACK_INFO starts the fetch for pendingItem.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch (id) {
			case DIALOG_TRACK_INFO:
				if (showingTrackInfo) {
					if (infoDialogView != null) {
						TextView infoText =
								(TextView)infoDialogView.findViewById(R.id.title_text);
						if (infoText != null) {
							String title = (trackInfoTitle != null &&
									trackInfoTitle.length() > 0 ? trackInfoTitle :
									getString(R.string.track_has_no_title));
							infoText.setText(title);
						}

						View headingView =
								infoDialogView.findViewById(R.id.artist_heading);
						View lineView =
								infoDialogView.findViewById(R.id.artist_line);
						infoText =
								(TextView)infoDialogView.findViewById(R.id.artist_text);
						if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
							if (headingView != null) {
								headingView.setVisibility(View.VISIBLE);
							}
							if (lineView != null) {
								lineView.setVisibility(View.VISIBLE);
							}
							if (infoText != null) {
								infoText.setText(trackInfoArtist);
								infoText.setVisibility(View.VISIBLE);
							}
						}
						else {
							if (headingView != null) {
								headingView.setVisibility(View.GONE);
							}
							if (lineView != null) {
								lineView.setVisibility(View.GONE);
							}
							if (infoText != null) {
								infoText.setVisibility(View.GONE);
							}
						}

						headingView =
								infoDialogView.findViewById(R.id.album_heading);
						lineView =
								infoDialogView.findViewById(R.id.album_line);
						infoText =
								(TextView)infoDialogView.findViewById(R.id.album_text);
						if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
							if (headingView != null) {
								headingView.setVisibility(View.VISIBLE);
							}
							if (lineView != null) {
								lineView.setVisibility(View.VISIBLE);
							}
							if (infoText != null) {
								infoText.setText(trackInfoAlbum);
								infoText.setVisibility(View.VISIBLE);
							}
						}
						else {
							if (headingView != null) {
								headingView.setVisibility(View.GONE);
							}
							if (lineView != null) {
								lineView.setVisibility(View.GONE);
							}
							if (infoText != null) {
								infoText.setVisibility(View.GONE);
							}
						}

						headingView = infoDialogView.findViewById(R.id.year_heading);
						lineView = infoDialogView.findViewById(R.id.year_line);
						infoText = (TextView)infoDialogView.findViewById(R.id.year_text);
						if (trackInfoYear != null && trackInfoYear.length() > 0) {
							if (headingView != null) {
								headingView.setVisibility(View.VISIBLE);
							}
							if (lineView != null) {
								lineView.setVisibility(View.VISIBLE);
							}
							if (infoText != null) {
								infoText.setText(trackInfoYear);
								infoText.setVisibility(View.VISIBLE);
							}
						}
						else {
							if (headingView != null) {
								headingView.setVisibility(View.GONE);
							}
							if (lineView != null) {
								lineView.setVisibility(View.GONE);
							}
							if (infoText != null) {
								infoText.setVisibility(View.GONE);
							}
						}

						headingView =
								infoDialogView.findViewById(R.id.shoutcast_heading);
						lineView =
								infoDialogView.findViewById(R.id.shoutcast_line);
						infoText =
								(TextView)infoDialogView.findViewById(R.id.shoutcast_text);
						if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
							if (headingView != null) {
								headingView.setVisibility(View.VISIBLE);
							}
							if (lineView != null) {
								lineView.setVisibility(View.VISIBLE);
							}
							if (infoText != null) {
								infoText.setText(trackInfoShoutcast);
								infoText.setVisibility(View.VISIBLE);
							}
						}
						else {
							if (headingView != null) {
								headingView.setVisibility(View.GONE);
							}
							if (lineView != null) {
								lineView.setVisibility(View.GONE);
							}
							if (infoText != null) {
								infoText.setVisibility(View.GONE);
							}
						}

						headingView =
								infoDialogView.findViewById(R.id.description_heading);
						lineView =
								infoDialogView.findViewById(R.id.description_line);
						infoText =
								(TextView)infoDialogView.findViewById(R.id.description_text);
						if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
							if (headingView != null) {
								headingView.setVisibility(View.VISIBLE);
							}
							if (lineView != null) {
								lineView.setVisibility(View.VISIBLE);
							}
							if (infoText != null) {
								infoText.setText(trackInfoDescription);
								infoText.setVisibility(View.VISIBLE);

								// restore the saved scroll position
								final ScrollView scroll = (ScrollView)infoDialogView.findViewById(R.id.scrollview);
								if (scroll != null) {
									// Posted so the scroll happens after the description is laid
									// out; before layout the scroll view has no room to move.
									scroll.post(new Runnable() {
										@Override
										public final void run() {
											scroll.scrollTo(0, infoScrollY);
										}
									});
								}
							}
						}
						else {
							if (headingView != null) {
								headingView.setVisibility(View.GONE);
							}
							if (lineView != null) {
								lineView.setVisibility(View.GONE);
							}
							if (infoText != null) {
								infoText.setVisibility(View.GONE);
							}
						}
					}
				}
				break;

			case DIALOG_GETTING_TRACK_INFO: {
				final AudioItem item = pendingItem;
				if (item != null) {
					// Live streams are queried with Downloader unless the URL failed before, in
					// which case the dialog opens with an empty result. Other items read tags from
					// the asset file or from the remote URI.
					if (item.type.isLiveStream()) {
						String url = item.uri;
						if (isNewHtml(url)) {
							pendingItem = item;
							Downloader.ResultListener callback = new Downloader.ResultListener() {
								@Override
								public final void onResult(final DownloadResult result) {
									showTrackInfoDialog(item, result);
								}

								@Override
								public final void onError(final String url, final int code) {
									lastBadHtml = url;
								}
							};

							Downloader downloader = new Downloader(callback);
							pendingTask = downloader;
							downloader.execute(new String[] { url });
						}
						else {
							showTrackInfoDialog(item, DownloadResult.empty());
						}
					}
					else {
						pendingItem = item;
						TrackInfoListener callback = new TrackInfoListener() {
							@Override
							public final void onTrackInfo(final TrackInfo trackInfo) {
								pendingTask = null;
								pendingItem = null;

								// Posted so the dialog changes run on the activity's thread
								// whatever thread delivers the result.
								handler.post(new Runnable() {
									@Override
									public final void run() {
										removeDialog(DIALOG_GETTING_TRACK_INFO);

										trackInfoTitle = item.title;

										trackInfoAlbum = (trackInfo != null ? trackInfo.album : "");
										trackInfoArtist = (trackInfo != null ? trackInfo.artist : "");
										trackInfoYear = (trackInfo != null ? trackInfo.year : "");
										trackInfoShoutcast = "";
										trackInfoDescription = item.description;
										infoScrollY = 0;
										showingTrackInfo = true;
										showDialog(DIALOG_TRACK_INFO);
									}
								});
							}
						};

						if (item.isAsset()) {
							AssetMetadataTask assetTask = new AssetMetadataTask(callback);
							pendingTask = assetTask;

							try {
								String filename = item.uri;
								String assetPath = playlist != null ? playlist.folder : null;
								if (assetPath != null && !"".equals(assetPath)) {
									// For example, folder "music" and URI "a.mp3" open
									// "music/a.mp3"; with no folder the URI is opened as is.
									filename = assetPath + "/" + filename;
								}

								AssetFileDescriptor descriptor = getAssets().openFd(filename);
								assetTask.execute(new AssetFileDescriptor[] { descriptor });
							}
							catch (IOException ioe) {
								ioe.printStackTrace();
								pendingTask = null;
								pendingItem = null;

								if (handler != null) {
									handler.post(new Runnable() {
										@Override
										public final void run() {
											removeDialog(DIALOG_GETTING_TRACK_INFO);
										}
									});
								}
							}
						}
						else {
							RemoteMetadataTask remoteTask = new RemoteMetadataTask(callback);
							pendingTask = remoteTask;
							remoteTask.execute(new String[] { item.uri });
						}
					}
				}
				else if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public final void run() {
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					});
				}

				break;
			}

			default:
				break;
		}
	}

	/**
	 * Checks the submenu entries that match the saved shuffle and repeat modes each time the menu
	 * is shown; an unknown repeat mode leaves OFF checked.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
		if (shuffleMenu != null) {
			SubMenu shuffleSubMenu = shuffleMenu.getSubMenu();
			if (shuffleSubMenu != null) {
				Playlist.ShuffleMode mode = getSavedShuffleMode();
				int id = (mode == Playlist.ShuffleMode.SEQUENTIAL ?
						R.id.shuffle_mode_off :
						R.id.shuffle_mode_on);
				MenuItem checkedItem = shuffleSubMenu.findItem(id);
				if (checkedItem != null) {
					checkedItem.setChecked(true);
				}
			}
		}

		MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
		if (repeatMenu != null) {
			SubMenu repeatSubMenu = repeatMenu.getSubMenu();
			if (repeatSubMenu != null) {
				Playlist.RepeatMode mode = getSavedRepeatMode();
				int id = R.id.repeat_mode_off;

				switch (mode) {
					case OFF: {
						id = R.id.repeat_mode_off;
						break;
					}

					case ONE_TRACK: {
						id = R.id.repeat_mode_single;
						break;
					}

					case ALL_TRACKS: {
						id = R.id.repeat_mode_all;
						break;
					}

					default: {
						break;
					}
				}

				MenuItem checkedItem = repeatSubMenu.findItem(id);
				if (checkedItem != null) {
					checkedItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Each of the three codes sets the pending track as the matching sound once the first result
	 * is granted. The pending state is cleared afterwards on every path, including codes handled
	 * by the base class.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,
	                                       int[] grantResults) {
		switch (requestCode) {
			case SET_AS_RINGTONE: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// permission granted; go ahead and set as ringtone
					setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}

				break;
			}

			case SET_AS_NOTIFICATION: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// permission granted; go ahead and set as notification sound
					setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}

				break;
			}

			case SET_AS_ALARM: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// permission granted; go ahead and set as alarm sound
					setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}

			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}

		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * For an expandable playlist the manager's last status decides the reload: EXPANDED expands
	 * again and SAVED loads the saved copy if under a day old.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdManager.refresh();

			PlaylistStatus status =
					Audio587326_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED) {
				long maxAge = 1000L * 60 * 60 * 24;
				loadPlaylist(maxAge);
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

	/**
	 * Marks that the instance is being kept across a configuration change; onPause resets it.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Every key written here is read back in onCreate. The scroll position is captured from the
	 * live dialog only while it is showing; otherwise the last stored value is not written.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}

		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && infoDialogView != null) {
			View view = infoDialogView.findViewById(R.id.scrollview);
			if (view != null) {
				infoScrollY = view.getScrollY();
				outState.putInt("TrackInfoScrollY", infoScrollY);
			}
		}

		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", progressPending);
		outState.putBoolean("NeedRefreshAction", refreshNeeded);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * Binds AudioService with its START action unless a bind is done or under way, and registers
	 * the three receivers, each only once thanks to the null checks. It then refreshes the
	 * controls from whatever state is known.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		playerType =
				com.elravia.new_music_marwa_loud.PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			Intent intent = new Intent("com.elravia.new_music_marwa_loud.audio.action.START",
					null,
					this,
					AudioService.class);
			intent.putExtra("com.elravia.new_music_marwa_loud.extra.PLAYER_TYPE",
					0);
			bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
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
				broadcastManager.registerReceiver(audioReceiver, filter);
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
			IntentFilter filter = new IntentFilter("com.elravia.new_music_marwa_loud.Audio587326.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.elravia.new_music_marwa_loud.Audio587326.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.elravia.new_music_marwa_loud.Audio587326.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.elravia.new_music_marwa_loud.Audio587326.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.elravia.new_music_marwa_loud.Audio587326.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}

		updateServiceUi();
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
	 * cache task, unbinds, unregisters every receiver and drops the cached views so onStart finds
	 * them again.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		if (playlistExpandable &&
				!Audio587326_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		if (serviceBound) {
			unbindService(serviceConnection);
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

		titleView = null;
		seekBar = null;
		hideRefreshItem();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		super.setContentView(R.layout.audio_main);
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Ignores every broadcast unless the service plays this playlist. State changes drive the
	 * buttons, the blink and the progress, and every state change ends by redrawing the rows so
	 * per-track state shows. Position, now-playing text and error broadcasts update only the seek
	 * bar or title.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String intentName = intent.getAction();

			boolean playingThisPlaylist = isPlayingThisPlaylist();

			if (!playingThisPlaylist) {
				return;
			}

			if ("com.elravia.new_music_marwa_loud.broadcast.STATE_CHANGED".equals(intentName)) {
				String serviceStateName =
						intent.getStringExtra("com.elravia.new_music_marwa_loud.extra.STATE");
				int playerTypeId = intent.getIntExtra("com.elravia.new_music_marwa_loud.extra.PLAYER_TYPE",
						0);

				// valueOf throws if the state extra is missing or unknown.
				AudioService.PlayState state =
						AudioService.PlayState.valueOf(serviceStateName);

				switch (state) {
					case Paused: {
						updatePlayPauseButtons(false);
						startBlink();
						break;
					}

					case Playing: {
						updateServiceUi();
						updatePlayPauseButtons(true);
						stopBlink();
						break;
					}

					case Preparing: {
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
					}

					case Stopped: {
						resetProgress();
						updatePlayPauseButtons(false);
						stopBlink();

						// On stop the title is blanked unless it already shows no_track.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					}

					default:
						break;
				}

				RecyclerView.Adapter adapter = recycler.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.elravia.new_music_marwa_loud.broadcast.POSITION_CHANGED".equals(intentName)) {
				if (seekBar != null) {
					int seekPosition =
							intent.getIntExtra("com.elravia.new_music_marwa_loud.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);

					setCurrentTime(TimeFormatter.format(seekPosition));
				}
			}
			else if ("com.elravia.new_music_marwa_loud.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(intentName)) {
				String status =
						intent.getStringExtra("com.elravia.new_music_marwa_loud.extra.NOW_PLAYING_TEXT");
				// An empty text shows no_track. While the service is stopped and the title already
				// shows something other than no_track, it is blanked instead; any other text is
				// shown as sent.
				if (status == null || status.length() == 0) {
					status = getString(R.string.no_track);
				}
				else if (audioService != null &&
						audioService.getPlayState() == AudioService.PlayState.Stopped &&
						statusText != null &&
						!statusText.equals(getString(R.string.no_track))) {
					status = "";
				}

				setTrackTitle(status);
			}
			else if ("com.elravia.new_music_marwa_loud.broadcast.TRACK_CHANGED".equals(intentName)) {
			}
			else if ("com.elravia.new_music_marwa_loud.broadcast.ERROR".equals(intentName)) {
				String errorMessage =
						intent.getStringExtra("com.elravia.new_music_marwa_loud.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String intentName = intent.getAction();

			if ("com.elravia.new_music_marwa_loud.SetRingtoneService.RINGTONE_SET".equals(intentName))
				;
			else if ("com.elravia.new_music_marwa_loud.SetRingtoneService.ERROR".equals(intentName))
				;
		}
	}

	/**
	 * Handles the manager's results. A loaded or expanded playlist replaces ours, takes the saved
	 * modes and is handed to the service; a missing saved playlist triggers an expansion; an
	 * expansion error stops the refresh progress.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String intentName = intent.getAction();

			/*
			 * A saved playlist was loaded - adopt it, refresh the list and save the playlist
			 */
			if ("com.elravia.new_music_marwa_loud.Audio587326.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(intentName)) {
				// Computed against the old playlist before it is replaced: true when the service
				// has no playlist or holds one equivalent to ours.
				boolean playingThisPlaylist =
						(audioService != null &&
								(audioService.getPlaylist() == null ||
										audioService.getPlaylist().isSameAs(playlist)));

				Playlist.RepeatMode repeatMode = getSavedRepeatMode();
				Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();

				Playlist loadedPlaylist = Audio587326_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// adoptServicePlaylist carries over the service's current track and play state
					// before the list is redrawn, and the loaded playlist is then saved back
					// through the manager.
					adoptServicePlaylist(playlist);
					refreshList();
					updateModeIcons();
					savePlaylist();

					if (playingThisPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}

					updateServiceUi();
					if (audioService != null && isPlayingThisPlaylist() &&
							audioService.getPlayState() == AudioService.PlayState.Paused) {
						startBlink();
					}
				}
			}

			/*
			 * If the playlist we requested to load is not available, initiate an
			 * expansion of the playlist
			 */
			else if ("com.elravia.new_music_marwa_loud.Audio587326.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(intentName)) {
				expandPlaylist();
			}

			/*
			 * If an expanded playlist is ready, adopt it for our playlist and reload
			 * the recycler
			 */
			else if ("com.elravia.new_music_marwa_loud.Audio587326.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(intentName)) {
				// Same as the loaded case but without saving or refreshing the controls; the
				// refresh progress is hidden whether or not a playlist came back.
				boolean playingThisPlaylist =
						(audioService != null &&
								(audioService.getPlaylist() == null ||
										audioService.getPlaylist().isSameAs(playlist)));

				Playlist.RepeatMode repeatMode = getSavedRepeatMode();
				Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();

				Playlist expandedPlaylist = Audio587326_PlaylistManager.getCurrentPlaylist();
				if (expandedPlaylist != null) {
					playlist = expandedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					adoptServicePlaylist(playlist);
					refreshList();
					updateModeIcons();

					if (playingThisPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}

				hideRefreshItem();
			}
			else if ("com.elravia.new_music_marwa_loud.Audio587326.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(intentName)) {
			}
			/*
			 * If there was a problem with the playlist.
			 */
			else if ("com.elravia.new_music_marwa_loud.Audio587326.PlaylistManager.broadcast.ERROR".equals(intentName)) {
				String stateName = intent.getStringExtra("com.elravia.new_music_marwa_loud.PlaylistManager.extra.STATUS");
				if (stateName != null) {
					// valueOf throws on an unknown status name; only ERROR_EXPANDING has an effect
					// here.
					PlaylistStatus state =
							PlaylistStatus.valueOf(stateName);
					switch (state) {
						case ERROR_EXPANDING: {
							hideRefreshItem();
							break;
						}

						case ERROR_LOADING:
						case ERROR_SAVING: {
							break;
						}

						default:
							break;
					}
				}
			}
		}
	}
}
