/*
 * A screen that lists one playlist of tracks, drives a separate playback service through
 * start-service intents and shows that service's state in play and pause buttons, a seek bar, time
 * labels and a title line. The playlist is either built at once from resource arrays or, when
 * expandable, loaded and expanded by a playlist-manager service whose replies come back as local
 * broadcasts to PlaylistManagerReceiver, which hands the result on through syncServicePlaylist.
 * onStart binds the playback service and registers three receivers, and onStop unbinds and
 * unregisters them, so broadcast-driven UI updates happen only between those calls. Shuffle and
 * repeat modes are kept in shared preferences and read back from there first. A per-track context
 * menu can set a track as ringtone, notification or alarm sound after permission checks, share it,
 * manage its download cache, or show metadata fetched by background tasks in a dialog.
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

/**
 * The activity is its own click listener for the control buttons and also receives the adapter's
 * track-click and context-menu callbacks, so all user input for the list and the controls arrives
 * in onClick, onTrackClick, onCreateTrackContextMenu and onContextItemSelected.
 */
public class Audio587340 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnTrackContextListener
{
	/**
	 * -1 means not yet resolved; onCreate fills it from AppTitles.getIndex, and it picks the app
	 * title used as share text when a track gives no text of its own.
	 */
	int colorScheme = -1;
	/**
	 * Holds one of the PendingPermission_ values while a storage permission or write-settings
	 * request is outstanding, and PendingPermission_None otherwise. It doubles as the request code
	 * passed to requestPermissions, so onRequestPermissionsResult can tell which sound type was
	 * asked for.
	 */
	private int pendingPermissionType = PendingPermission_None;
	/**
	 * Index of the track waiting on a permission outcome; -1 when nothing is pending. It is reset
	 * together with pendingPermissionType on every completion, refusal or cancel.
	 */
	private int pendingTrackIndex = -1;
	/**
	 * Refreshed from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * Group ids for context-menu items. Each item is added with one of these as its group id and
	 * the track index as its item id, so onContextItemSelected recovers both the action and the
	 * track from the MenuItem alone.
	 */
	private static final int MenuGroupId_Ringtone = 1;
	private static final int MenuGroupId_NotificationSound = 2;
	private static final int MenuGroupId_AlarmSound = 3;
	private static final int MenuGroupId_Share = 4;
	private static final int MenuGroupId_TrackInfo = 6;
	private static final int MenuGroupId_DownloadAndPlay = 11;
	private static final int MenuGroupId_DownloadAudio = 12;
	private static final int MenuGroupId_CancelAudioDownload = 13;
	private static final int MenuGroupId_Play = 14;
	private static final int MenuGroupId_PlayOnBackground = 15;
	private static final int MenuGroupId_Pause = 16;
	private static final int MenuGroupId_Stop = 17;
	private static final int MenuGroupId_Restart = 18;
	private static final int MenuGroupId_DeleteCachedAudio = 19;

	/**
	 * The three sound values are consecutive (1, 2, 3) and serve both as the pending state and as
	 * permission request codes; any other request code goes to the superclass in
	 * onRequestPermissionsResult.
	 */
	private static final int PendingPermission_Ringtone = 1;
	private static final int PendingPermission_NotificationSound = PendingPermission_Ringtone + 1;
	private static final int PendingPermission_AlarmSound = PendingPermission_NotificationSound + 1;
	private static final int PendingPermission_None = -1;

	/**
	 * Ids for the showDialog, onCreateDialog and onPrepareDialog mechanism: 2 shows the info
	 * dialog and 3 the progress dialog shown while info is fetched.
	 */
	private static final int Dialog_ShowTrackInfo = 2;
	private static final int Dialog_GetTrackInfo = Dialog_ShowTrackInfo + 1;

	/**
	 * Request code for the system write-settings screen, matched in onActivityResult.
	 */
	private static final int Request_WriteSettings = 50;

	private static boolean defaultEnabled = true;
	/**
	 * Shared across instances; used only to answer isParentReachable.
	 */
	private static ActivityHelper activityHelper = new ActivityHelper();
	/**
	 * The three receiver fields are non-null exactly between their registration in onStart and
	 * their removal in onStop, which is how onStart avoids registering a receiver twice.
	 */
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager broadcastManager;
	private int toolbarColor;
	/**
	 * Last text put into the title line. It survives recreation through the saved state, and
	 * several places compare it with the no_track string to decide whether the title may be
	 * replaced or cleared.
	 */
	private String statusText;
	/**
	 * Set when the playback service connects and cleared in onDestroy; nearly every method
	 * null-checks it because the bind completes some time after onStart.
	 */
	private AudioService audioService;
	/**
	 * Set when cacheConnection connects. Where it is null, the download, delete and cancel actions
	 * fall back to starting AudioCacheService with explicit intents.
	 */
	private AudioCacheService cacheService;
	/**
	 * One Toast is reused so a new message replaces the previous one instead of queuing behind it.
	 */
	private Toast toast = null;
	/**
	 * Tint for controls and for an active shuffle or repeat mode; applyToolbarTheme replaces the
	 * initial value.
	 */
	private int activeColor = -0x20000001;
	/**
	 * Tint for inactive shuffle and repeat indicators; applyToolbarTheme derives it from
	 * activeColor.
	 */
	private int inactiveColor = -0x20000001;
	/**
	 * True from onServiceConnected until onStop unbinds or the service disconnects.
	 */
	private boolean serviceBound = false;
	/**
	 * Set as soon as bindService is called so onStart and playTrackAt do not bind a second time
	 * while the first bind is still pending; onStop clears it along with serviceBound.
	 */
	private boolean bindRequested = false;
	private AudioServiceReceiver audioReceiver;
	/**
	 * Flipped on each blink tick so the current-time label alternates between visible and
	 * invisible.
	 */
	private boolean blinkVisible = false;
	/**
	 * Posts UI work to the thread that created the activity; showTrackInfo and the metadata error
	 * path use it to run dialog changes there.
	 */
	private final Handler handler = new Handler();
	private int displayRotation = -1;
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private Playlist playlist;
	/**
	 * One-shot request to start the first track once both playlist and service exist; cleared
	 * after the first attempt in onServiceConnected or refreshPlaylistAdapter.
	 */
	private boolean autoPlayFirst;
	/**
	 * Track index requested through the AutoPlayTrack intent extra, read only on a fresh start; -1
	 * means none. It takes precedence over autoPlayFirst and is cleared once used.
	 */
	private int autoPlayTrack = -1;
	/**
	 * True from onRetainCustomNonConfigurationInstance until the next onPause. While true, a
	 * failed stream lookup is not recorded in lastBadHtml.
	 */
	private boolean retainingInstance;

	private boolean cacheBound;

	private AudioCacheApi pendingConnection;

	/**
	 * The view fields below are looked up lazily. seekBar and trackTitleView are nulled in onStop,
	 * and trackTitleView also in playTrackAt, so the next use looks them up again.
	 */
	private SeekBar seekBar;

	private TextView currentTimeView;

	private TextView totalTimeView;

	private TextView trackTitleView;

	private ImageButton playButton;

	private ImageButton pauseButton;

	/**
	 * Cancelled and dropped in onStop.
	 */
	private CacheSyncTask cacheTask;

	/**
	 * The refresh action item, or null when the menu has not been built yet or the refresh action
	 * was removed from it.
	 */
	private MenuItem refreshItem;

	/**
	 * Records a refresh-animation request made before refreshItem existed; onCreateOptionsMenu
	 * replays it and stopRefreshAnimation clears it.
	 */
	private boolean startProgressWhenReady;

	/**
	 * Whether the options menu keeps its refresh item; true only for expandable playlists.
	 */
	private boolean needRefreshAction;

	private boolean shareMenuEnabled = true;

	private boolean shareItemVisible = true;

	/**
	 * Decides whether the playlist goes through the manager service (load, expand and save) or is
	 * built directly from resources; onStop and onRestart act only when it is true.
	 */
	private boolean playlistExpandable;

	/**
	 * True while the track-info dialog is meant to be up; the dialog's OK and cancel handlers
	 * clear it, and it is saved so the dialog content can be refilled after recreation.
	 */
	boolean showingTrackInfo;

	/**
	 * The trackInfo fields hold the dialog's content: showTrackInfo or the TrackInfoListener fills
	 * them, onPrepareDialog reads them, and onSaveInstanceState stores them under matching keys.
	 * trackInfoShoutcast carries the formatted stream details.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Uri of the last live stream whose metadata lookup gave no result. isNewBadHtml compares
	 * against it so the same stream is not queried again; it is saved under the key LastBad7Html.
	 */
	volatile String lastBadHtml;
	/**
	 * The track whose info is being fetched. When it is found in saved state, onCreate loads the
	 * playlist with a max age of 0 and onPrepareDialog starts the lookup again.
	 */
	AudioItem pendingTrackItem;
	/**
	 * The running metadata task; cancelling the progress dialog and onDestroy cancel it.
	 */
	MetadataTask trackInfoTask;

	/**
	 * Inflated once in onCreateDialog and refilled in onPrepareDialog each time the dialog is
	 * shown.
	 */
	private View trackInfoView;

	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(final ComponentName name, final IBinder service)
		{
			// The binder is cast to ServiceBinder and its serviceRef read; the audioService null
			// checks below cover a reference that yields no service.
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();

			serviceBound = true;
			// The UI is refreshed before the playlists are reconciled, so this first refresh
			// compares the activity's playlist with whatever the service held before.
			refreshPlaybackUi();

			// A service paused on this playlist is shown by blinking the current-time label.
			if (audioService != null && isPlayingThisPlaylist() && audioService.getPlayState() == AudioService.PlayState.Paused) {
				if (blinkTimer != null) {
					blinkTimer.start();
				}
			}

			if (playlist != null && audioService != null) {
				final Playlist servicePlaylist = audioService.getPlaylist();
				// A service with no playlist, or an empty one, is given the activity's playlist
				// without autoplay.
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				}
				else if (playlist.isSameAs(servicePlaylist)) {
					// When the service already holds an equivalent playlist, the activity and the
					// adapter adopt the service's object, so the list's current track and play
					// state follow the service directly from then on.
					playlist = servicePlaylist;
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(servicePlaylist);
					}
				}

				// A specific requested track wins over autoPlayFirst. Both flags are cleared so
				// the request runs once, even if the service later reconnects.
				if (autoPlayTrack >= 0) {
					playTrackAt(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayFirst = false;
				}
				else if (autoPlayFirst) {
					playTrackAt(0);
					autoPlayFirst = false;
				}
			}

			// The mode getters read preferences first, so the indicators show the saved choice
			// rather than the service's.
			final Playlist.ShuffleMode shuffleMode = getShuffleMode();
			updateShuffleIndicator(shuffleMode);
			final Playlist.RepeatMode repeatMode = getRepeatMode();
			updateRepeatIndicator(repeatMode);
		}

		@Override
		public final void onServiceDisconnected(final ComponentName name)
		{
			// Only the flag is cleared; the audioService reference stays until onDestroy.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(final ComponentName name, final IBinder service)
		{
			// From here on, the cache actions in onContextItemSelected call the service directly
			// instead of sending intents.
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();

			cacheBound = true;

			// One cache data file is checked first, then this screen's own file is made current,
			// in that order.
			cacheService.checkSubscribedAudioFile("audio_cache.dat");
			cacheService.setCurrentAudioFile("Audio587340_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(final ComponentName name)
		{
			cacheBound = false;
			// pendingConnection is dropped with the connection.
			pendingConnection = null;
		}
	};

	/**
	 * Each tick of the timer flips the current-time label; startTimeBlink stops the timer and
	 * leaves the label visible. It is started when the service is found paused on this playlist.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public final void run()
		{
			if (currentTimeView != null) {
				// The label takes the current blinkVisible value and the flag is then inverted, so
				// successive ticks alternate visible and invisible.
				if (blinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				}
				else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});

	@Override
	public final void onTrackClick(final int trackIndex)
	{
		// Negative indexes, such as RecyclerView.NO_POSITION (-1), are ignored.
		if (trackIndex < 0) {
			return;
		}

		playTrackAt(trackIndex);

		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public final void onCreateTrackContextMenu(final ContextMenu menu, final int trackIndex)
	{
		// No menu is built for an index outside the playlist. Every item added below carries the
		// track index as its item id.
		if (playlist == null || !playlist.isValidIndex(trackIndex)) {
			return;
		}

		final AudioItem audioItem = playlist.getItem(trackIndex);
		if (audioItem != null) {
			menu.setHeaderTitle(audioItem.title);
			// Track info is offered only when the playlist has an item at this index; otherwise a
			// generic header is shown.
			menu.add(MenuGroupId_TrackInfo, trackIndex, 0, R.string.audio_context_menu_track_info);
		}
		else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		// The ringtone entry needs both the enabling flag and a device with telephony.
		if (ringtoneMenuEnabled && hasTelephony()) {
			menu.add(MenuGroupId_Ringtone, trackIndex, 0, R.string.audio_context_menu_ringtone);
		}

		if (notificationMenuEnabled) {
			menu.add(MenuGroupId_NotificationSound, trackIndex, 0, R.string.audio_context_menu_notification_sound);
		}

		if (alarmMenuEnabled) {
			menu.add(MenuGroupId_AlarmSound, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
		}

		if (shareMenuEnabled) {
			menu.add(MenuGroupId_Share, trackIndex, 0, R.string.audio_context_menu_share);
		}
	}

	/**
	 * This builds "title (album, artist, year)" from the non-empty parts. For example, title
	 * "Song", album "A" and artist "B" give "Song (A, B)", and a remote item then gets a space and
	 * its uri appended. Without a title the uri alone is used. The result is always formatted
	 * through listening_to.
	 */
	private String buildNowPlayingText(final AudioItem audioItem)
	{
		String nowPlaying = "";
		if (audioItem != null) {
			final String title = audioItem.title;
			if (title != null && title.length() > 0) {
				// Parentheses are added only when at least one of album, artist or year is
				// non-empty; for example, title "Song" with only year "Y" gives "Song (Y)".
				boolean hasParentheses = false;
				final String album = audioItem.album;
				final String artist = audioItem.artist;
				final String shoutcast = audioItem.year;
				final boolean hasAlbum = (album != null && album.length() > 0);
				final boolean hasArtist = (artist != null && artist.length() > 0);
				final boolean hasShoutcast = (shoutcast != null && shoutcast.length() > 0);

				if (hasAlbum || hasArtist || hasShoutcast) {
					hasParentheses = true;
				}

				String s = title;
				if (hasParentheses) {
					s += " (";
				}

				// Extras are joined with ", " in the order album, artist, year, and a missing one
				// leaves no empty slot: artist "B" with year "Y" and no album gives "Song (B, Y)".
				if (hasAlbum) {
					s += album;
					if (hasArtist) {
						s += ", ";
						s += artist;
					}
					if (hasShoutcast) {
						s += ", ";
						s += shoutcast;
					}
				}
				else if (hasArtist) {
					s += artist;
					if (hasShoutcast) {
						s += ", ";
						s += shoutcast;
					}
				}
				else if (hasShoutcast) {
					s += shoutcast;
				}

				if (hasParentheses) {
					s += ")";
				}

				// For a remote item the uri follows the text after one space, even when there were
				// no extras.
				if (audioItem.isRemote()) {
					if (s.length() > 0) {
						s += " ";
					}
					s += audioItem.uri;
				}

				nowPlaying = s;
			}
			else {
				// With no title, the uri is used if it is non-empty; otherwise an empty string is
				// passed to listening_to.
				final String path = audioItem.uri;
				if (path != null && path.length() > 0) {
					nowPlaying = audioItem.uri;
				}
			}
		}
		return getString(R.string.listening_to, nowPlaying);
	}

	/**
	 * Stores the pending sound type and track first, so the permission callbacks and the rationale
	 * dialog can find them later. With storage permission granted, the service starts at once.
	 * Otherwise, when the platform asks for a rationale, a confirm dialog comes first and its OK
	 * button makes the request; else the request is made at once. In both request paths
	 * onRequestPermissionsResult finishes the job.
	 */
	private void setTrackAsSound(final int permissionType, final int trackIndex)
	{
		pendingPermissionType = permissionType;
		pendingTrackIndex = trackIndex;

		final int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

		if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				final String title = getString(R.string.file_save_permission_request);

				showConfirmDialog(title, new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(final DialogInterface dialog, final int which)
					{
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// The request code is the stored pending type, which
								// onRequestPermissionsResult maps back to a RingtoneManager type.
								ActivityCompat.requestPermissions(Audio587340.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingPermissionType);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
								pendingPermissionType = PendingPermission_None;
								pendingTrackIndex = -1;
								break;
							// Any other button value clears the pending state, like the cancel
							// button.
							default:
								pendingPermissionType = PendingPermission_None;
								pendingTrackIndex = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(final DialogInterface dialog)
					{
						pendingPermissionType = PendingPermission_None;
						pendingTrackIndex = -1;
					}
				});
			}
			else {
				// permissionType is 1, 2 or 3 here, matching the cases in
				// onRequestPermissionsResult.
				ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, permissionType);
			}
		}
		else {
			// Permission is already held, so the sound type maps directly to its RingtoneManager
			// type; an unknown type does nothing but still clears the pending state below.
			switch (permissionType) {
				case PendingPermission_Ringtone:
					startSetRingtoneService(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case PendingPermission_NotificationSound:
					startSetRingtoneService(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case PendingPermission_AlarmSound:
					startSetRingtoneService(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}

			pendingPermissionType = PendingPermission_None;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Asks the playlist-manager service to load the saved playlist JSON, passing the caller's max
	 * age. onCreate passes 86400000 ms (24 hours), or 0 while a track-info dialog is being
	 * restored, and onRestart passes 86400000. The receiver registered in onStart listens for the
	 * manager's loaded and not-loaded broadcasts.
	 */
	private void loadPlaylist(final long maxAgeMilliSecs)
	{
		final Intent intent = new Intent("com.elravia.new_music_marwa_loud.Audio587340.PlaylistManager.action.LOAD", null, this, Audio587340_PlaylistManager.class);
		intent.putExtra("com.elravia.new_music_marwa_loud.PlaylistManager.extra.FILENAME", "Audio587340_playlist.json");
		intent.putExtra("com.elravia.new_music_marwa_loud.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);
		startService(intent);
	}

	private void showTrackInfo(final AudioItem audioItem, final DownloadResult details)
	{
		// The task and pending item are cleared first, so a later onSaveInstanceState does not
		// store a lookup that has already finished.
		audioConnectionReset();

		if (handler != null) {
			// The UI work is posted to the handler, so this method can be called from task
			// callbacks as well as from the main thread.
			handler.post(new Runnable() {
				@Override
				public final void run()
				{
					removeDialog(Dialog_GetTrackInfo);

					String detailsString = "";
					// The check against DownloadResult.empty() uses != and so compares references;
					// any other result object is formatted as stream details.
					if (details != null && details != DownloadResult.empty()) {
						final String eol = System.getProperty("line.separator");
						// A non-empty song title is placed below the item title after a blank
						// line: item "Radio" with song "Tune" gives "Radio", an empty line, then
						// "Tune".
						trackInfoTitle = (details.getSongTitle().length() > 0) ? (audioItem.title + eol + eol + details.getSongTitle()) : audioItem.title;
						// A non-zero status selects the online text; listener counts, peak,
						// maximum and bitrate follow, one per line.
						detailsString = (details.status != 0) ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline);
						detailsString += eol + getString(R.string.metadata_current_listeners, details.currentListeners, details.uniqueListeners) + eol
								+ getString(R.string.metadata_peak_listeners, details.peakListeners) + eol + getString(R.string.metadata_max_listeners, details.maxListeners) + eol
								+ getString(R.string.metadata_bitrate, details.bitrate);
					}
					else {
						trackInfoTitle = audioItem.title;
					}

					trackInfoShoutcast = detailsString;
					// Artist, album and year are blanked, so onPrepareDialog hides those sections
					// for stream info.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = audioItem.description;

					// The saved scroll offset is reset so the new dialog opens at the top.
					trackTitleWidthReset();
					showingTrackInfo = true;
					showDialog(Dialog_ShowTrackInfo);
					isNewBadHtml(audioItem.uri);
				}
			});
		}
	}

	/**
	 * Clears both the running task and the pending item; called when a lookup finishes or fails.
	 */
	private void audioConnectionReset()
	{
		trackInfoTask = null;
		pendingTrackItem = null;
	}

	/**
	 * Resets the scroll offset that onPrepareDialog applies to the info dialog.
	 */
	private void trackTitleWidthReset()
	{
		trackInfoScrollY = 0;
	}

	/**
	 * SHUFFLE keeps the current drawable and tints it active; SEQUENTIAL resets the drawable and
	 * tints it inactive. Any other value resets and tints inactive, then returns before the shared
	 * tint line.
	 */
	private void updateShuffleIndicator(final Playlist.ShuffleMode shuffleMode)
	{
		final ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);

		if (shuffleIndicator != null) {
			int color;
			switch (shuffleMode) {
				case SHUFFLE:
					color = activeColor;
					break;
				case SEQUENTIAL:
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = inactiveColor;
					break;
				default:
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			shuffleIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Sets the mode on the activity's playlist and on the service's playlist, reshuffling the
	 * activity's one when shuffle is chosen, then updates the indicator and persists the mode name
	 * under PLAYLIST_MODE.
	 */
	private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, final String message)
	{
		Playlist servicePlaylist = null;

		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}

		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				// The service playlist is shuffled only when there is no local playlist or its
				// order differs from the freshly shuffled local one.
				if ((playlist == null) || !servicePlaylist.hasSameOrder(playlist)) {
					servicePlaylist.shuffle();
				}
			}
		}

		updateShuffleIndicator(shuffleMode);

		final SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				// commit writes synchronously, so getShuffleMode sees the new value at once.
				editor.commit();
			}
		}

		// The options-menu paths pass null, so only the shuffle button shows a toast.
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * ONE_TRACK and ALL_TRACKS get their own icons with the active tint, OFF gets the plain repeat
	 * icon with the inactive tint, and any other value returns early after tinting inactive.
	 */
	private void updateRepeatIndicator(final Playlist.RepeatMode repeatMode)
	{
		final ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);

		if (repeatIndicator != null) {
			int color;

			switch (repeatMode) {
				case ONE_TRACK:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = activeColor;
					break;
				case ALL_TRACKS:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					color = activeColor;
					break;
				case OFF:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = inactiveColor;
					break;
				default:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					return;
			}

			repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * The service is updated first, then the local playlist, the indicator and the REPEAT_MODE
	 * preference.
	 */
	private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String message)
	{
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		updateRepeatIndicator(repeatMode);

		final SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * One listener serves both buttons and tells them apart by the which argument; the cancel
	 * listener covers back presses and touches outside the dialog.
	 */
	private void showConfirmDialog(final String message, final DialogInterface.OnClickListener listener, final DialogInterface.OnCancelListener cancelListener)
	{
		final AlertDialog dialog = new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create();
		dialog.show();
	}

	/**
	 * Exactly one of play and pause is visible. Pause is shown only when canPause is true and the
	 * service holds this playlist; for example, canPause true while the service holds another
	 * playlist still shows play.
	 */
	private void updatePlayPauseButtons(final boolean canPause)
	{
		final boolean showPlay = !(canPause && isPlayingThisPlaylist());

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}

		if (playButton != null) {
			if (showPlay) {
				playButton.setVisibility(View.VISIBLE);
			}
			else {
				playButton.setVisibility(View.GONE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}

		if (pauseButton != null) {
			if (showPlay) {
				pauseButton.setVisibility(View.GONE);
			}
			else {
				pauseButton.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Returns true only for a non-null url that differs from the last failed stream: with
	 * lastBadHtml null, any non-null url counts as new, and a null url never does.
	 */
	private boolean isNewBadHtml(final String trackUrl)
	{
		boolean newHtml = false;
		if (trackUrl != null && !trackUrl.equals(lastBadHtml)) {
			newHtml = true;
		}
		return newHtml;
	}

	/**
	 * Stores the pending request, then offers to open the system write-settings page for this
	 * package. onActivityResult with Request_WriteSettings resumes through setTrackAsSound once
	 * canWriteSettings allows it; refusing or cancelling clears the pending state.
	 */
	private void requestWriteSettingsAndSet(final int soundType, final int trackIndex)
	{
		pendingPermissionType = soundType;
		pendingTrackIndex = trackIndex;

		final String title = getString(R.string.write_settings_permission_request);

		showConfirmDialog(title, new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(final DialogInterface dialog, final int which)
			{
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						final Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS, Uri.parse("package:com.elravia.new_music_marwa_loud"));
						startActivityForResult(intent, Request_WriteSettings);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
						pendingPermissionType = PendingPermission_None;
						pendingTrackIndex = -1;
						break;
					default:
						pendingPermissionType = PendingPermission_None;
						pendingTrackIndex = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(final DialogInterface dialog)
			{
				pendingPermissionType = PendingPermission_None;
				pendingTrackIndex = -1;
			}
		});
	}

	// Hands a freshly loaded playlist to the service, keeping the service's current track selected
	private void syncServicePlaylist(final Playlist newPlaylist)
	{
		if (audioService != null && newPlaylist != null) {
			final Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.ensureInitialized();
				// When the service's playlist is not equal to the activity's playlist field, a
				// service playlist unrelated to newPlaylist leaves the service untouched; a
				// related one has its current track carried over.
				if (!servicePlaylist.isEqualTo(playlist)) {
					if (!servicePlaylist.isSameAs(newPlaylist)) {
						return;
					}
					// The service playlist's own index is trusted only if its item there is the
					// service's current item. Otherwise the current item is searched in
					// newPlaylist by item, then by uri: a current item with uri U that sits at
					// index 2 of the new list makes the index 2.
					int trackIndex = servicePlaylist.getCurrentIndex();
					if (trackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
						final AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							trackIndex = newPlaylist.indexOf(currentItem);
							if (trackIndex == -1) {
								trackIndex = newPlaylist.indexOfUri(currentItem.uri);
							}
						}
						else {
							trackIndex = -1;
						}
					}
					// An index of -1 leaves newPlaylist's current index as it was.
					if (newPlaylist.isValidIndex(trackIndex)) {
						newPlaylist.setCurrentIndex(trackIndex);
					}
				}
				// The play state is copied so the list rows can show playing or paused for the new
				// playlist.
				newPlaylist.playState = audioService.getPlayState();
			}
			// This is reached also when the service had no playlist. startIndex is reset with
			// every hand-over.
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	/**
	 * null or empty messages are ignored; otherwise the shared toast gets the new text.
	 */
	private void showToast(final String message)
	{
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
	 * An accent of -1 means none was supplied: the active colour then comes from the primary text
	 * colour of the toolbar theme when that theme resolves to a non-zero id, and keeps its
	 * previous value otherwise. The inactive colour starts equal to the active one and becomes the
	 * theme's secondary text colour derived from it.
	 */
	private void applyToolbarTheme(final int colorToolbarAccent)
	{
		final int toolbarTheme;

		if (colorToolbarAccent == -1) {
			toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				activeColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
			}
		}
		else {
			activeColor = colorToolbarAccent;
		}

		inactiveColor = activeColor;
		final int toolbarTheme2 = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (toolbarTheme2 != 0) {
			inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme2), activeColor);
		}

		// Play, pause, previous, next, the title and both time labels take the active colour.
		final ImageView playIcon = (ImageView) findViewById(R.id.play);
		if (playIcon != null) {
			playIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		final ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
		if (pauseIcon != null) {
			pauseIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		final TextView trackTitle = (TextView) findViewById(R.id.track_title);
		if (trackTitle != null) {
			trackTitle.setTextColor(activeColor);
		}

		final TextView currentTime = (TextView) findViewById(R.id.time_current);
		if (currentTime != null) {
			currentTime.setTextColor(activeColor);
		}

		final ImageView prevIcon = (ImageView) findViewById(R.id.prev);
		if (prevIcon != null) {
			prevIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		final ImageView nextIcon = (ImageView) findViewById(R.id.next);
		if (nextIcon != null) {
			nextIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		// Both indicators are reset to the inactive tint here; the mode-specific tint comes back
		// with the next updateShuffleIndicator or updateRepeatIndicator call.
		final ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		final ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		final TextView totalTime = (TextView) findViewById(R.id.time_total);
		if (totalTime != null) {
			totalTime.setTextColor(activeColor);
		}
	}

	/**
	 * Checks run in order: external storage mounted, playlist present, item at a valid index, not
	 * a live stream, and for a ringtone a device with telephony. The first failing check shows a
	 * long toast and nothing is started. On success SetRingtoneService receives the item, the
	 * playlist folder and the sound type.
	 */
	private void startSetRingtoneService(final int trackIndex, final int soundType)
	{
		final String externalState = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(externalState)) {
			if (playlist != null) {
				final AudioItem audioItem = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
				if (audioItem != null) {
					if (!audioItem.type.isLiveStream()) {
						if (hasTelephony() || soundType != RingtoneManager.TYPE_RINGTONE) {
							final Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.elravia.new_music_marwa_loud.SetRingtoneService.AUDIO_ITEM", audioItem);
							intent.putExtra("com.elravia.new_music_marwa_loud.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.elravia.new_music_marwa_loud.SetRingtoneService.RINGTONE_TYPE", soundType);
							startService(intent);
						}
						else {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
					}
					else {
						// getSoundTypeName throws for any type but the three RingtoneManager
						// types, and only those three reach this method.
						final String message = getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType));
						Toast.makeText(this, message, Toast.LENGTH_LONG).show();
					}
				}
				else {
					final String error = getString(R.string.error_could_not_get_selected_item);
					Toast.makeText(this, error, Toast.LENGTH_LONG).show();
				}
			}
			else {
				final String error = getString(R.string.error_no_playlist);
				Toast.makeText(this, error, Toast.LENGTH_LONG).show();
			}
		}
		else {
			final String message = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType));
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * The view is looked up on first use; without it in the layout the text is dropped.
	 */
	private void setTotalTimeText(final String timeText)
	{
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}

		if (totalTimeView != null) {
			totalTimeView.setText(timeText);
		}
	}

	/**
	 * The local playlist's current index moves even when nothing plays. Playback needs both an
	 * adapter item and a bound service: the playlist is handed over, a play intent carries the
	 * index, and then the service is bound if needed or the UI refreshed.
	 */
	private void playTrackAt(final int trackIndex)
	{
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}

		final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		final AudioItem audioItem = (adapter != null) ? adapter.getItem(trackIndex) : null;
		if (audioItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);

			final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.elravia.new_music_marwa_loud.extra.TRACK_INDEX", trackIndex);
			startService(intent);

			// Dropping the cached title view makes setTrackTitle look it up again on the next
			// update.
			trackTitleView = null;
			// If no bind is in place, binding with the play intent lets onServiceConnected refresh
			// the UI later.
			if (!serviceBound) {
				bindRequested = true;
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			}
			else {
				refreshPlaybackUi();
			}
		}
	}

	/**
	 * Looked up on first use, like the total-time label.
	 */
	private void setCurrentTimeText(final String timeText)
	{
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}

		if (currentTimeView != null) {
			currentTimeView.setText(timeText);
		}
	}

	/**
	 * Returns "audio_event".
	 */
	private static String getAnalyticsEventName()
	{
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Maps RingtoneManager alarm, notification and ringtone types to their display strings and
	 * throws IllegalArgumentException for any other value.
	 */
	private String getSoundTypeName(final int soundType)
	{
		int soundTypeResId;
		switch (soundType) {
			case RingtoneManager.TYPE_ALARM:
				soundTypeResId = R.string.alarm_sound;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				soundTypeResId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_RINGTONE:
				soundTypeResId = R.string.ringtone;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + soundType);
		}
		return getString(soundTypeResId);
	}

	/**
	 * statusText is stored even when the view is missing, so the text can still be saved and
	 * restored.
	 */
	private void setTrackTitle(final String status)
	{
		statusText = status;

		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}

		if (trackTitleView != null) {
			trackTitleView.setText(status);
		}
	}

	/**
	 * Builds a fresh playlist description (name, load mode, current shuffle and repeat modes,
	 * owner class) and publishes it through the manager's static current-playlist slot before
	 * starting the service, because the intent itself carries only resource ids and the file name.
	 * The manager is asked to expand it from the four track arrays and save it afterwards.
	 */
	private void expandPlaylist()
	{
		final Intent intent = new Intent("com.elravia.new_music_marwa_loud.Audio587340.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio587340_PlaylistManager.class);
		final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.name = "Audio587340/playlist_1026149_879380_587340";
		builder.loadMode = Playlist.LoadMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClassName = getClass().getName();
		Audio587340_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.elravia.new_music_marwa_loud.PlaylistManager.extra.FILES_RES_ID", R.array.Audio587340_track_files);
		intent.putExtra("com.elravia.new_music_marwa_loud.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio587340_track_titles);
		intent.putExtra("com.elravia.new_music_marwa_loud.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio587340_track_descriptions);
		intent.putExtra("com.elravia.new_music_marwa_loud.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio587340_track_types);
		intent.putExtra("com.elravia.new_music_marwa_loud.PlaylistManager.extra.FILENAME", "Audio587340_playlist.json");
		intent.putExtra("com.elravia.new_music_marwa_loud.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		// The animation runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status reaches
		// PlaylistManagerReceiver.
		startRefreshAnimation();
	}

	/**
	 * Creates the adapter once and afterwards only swaps in the current playlist. It then restores
	 * the scroll row that savePlaybackState stored, and runs any pending autoplay request.
	 */
	private void refreshPlaylistAdapter()
	{
		if (recyclerView == null) {
			return;
		}

		if (recyclerView.getAdapter() == null) {
			final PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio587340);
			recyclerView.setAdapter(adapter);
		}
		else {
			final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		// getPreferences(0) is the activity's own preference file, separate from getPrefs;
		// listIndex defaults to row 0.
		final SharedPreferences prefs = getPreferences(0);
		if (prefs != null) {
			final int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}

		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				// Autoplay starts only when the service is stopped, or paused on a different
				// playlist, so playback already running or paused on this list is not interrupted.
				// The request is dropped either way.
				boolean playlistsMatch = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !playlistsMatch)) {
					playTrackAt(autoPlayTrack);
				}
				autoPlayTrack = -1;
			}
			else if (autoPlayFirst) {
				boolean playlistsMatch = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !playlistsMatch)) {
					playTrackAt(0);
				}
			}
			else {
				// With no request pending, the return skips the flag reset below.
				return;
			}
			autoPlayFirst = false;
		}
	}

	/**
	 * The named preference file that stores the shuffle and repeat modes under PLAYLIST_MODE and
	 * REPEAT_MODE.
	 */
	private SharedPreferences getPrefs()
	{
		return getSharedPreferences("com.elravia.new_music_marwa_loud.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * The saved preference wins, with OFF when the key is absent; the playlist, the service and
	 * finally OFF are consulted only when no preference file is returned. Enum.valueOf throws
	 * IllegalArgumentException for a stored name that is no RepeatMode.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode repeatMode = null;
		final SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			}
			else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			}
			else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	/**
	 * Same order as getRepeatMode, with SEQUENTIAL as the default.
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode shuffleMode = null;
		final SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			}
			else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			}
			else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	/**
	 * Stores the first completely visible row (0 when none is), plus the play state and current
	 * index when a playlist exists. Nothing is stored before the layout manager exists.
	 */
	private void savePlaybackState()
	{
		if (layoutManager != null) {
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == RecyclerView.NO_POSITION) {
				listIndex = 0;
			}

			final SharedPreferences prefs = getPreferences(0);
			if (prefs != null) {
				final SharedPreferences.Editor editor = prefs.edit();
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
	 * True when the service's playlist isSameAs the activity's; the service's play state is not
	 * checked, so a stopped service on this playlist also counts.
	 */
	private boolean isPlayingThisPlaylist()
	{
		return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
	}

	/**
	 * Before API 23 (M) there is no runtime write-settings permission, so the result is true.
	 */
	private boolean canWriteSettings()
	{
		boolean result = true;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			result = Settings.System.canWrite(this);
		}

		return result;
	}

	/**
	 * With no TelephonyManager the device is assumed to have telephony; otherwise any phone type
	 * other than PHONE_TYPE_NONE counts.
	 */
	private boolean hasTelephony()
	{
		final TelephonyManager tm = (TelephonyManager)(getSystemService(TELEPHONY_SERVICE));
		return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	/**
	 * Expands the refresh action view when the item exists; otherwise the request is recorded for
	 * onCreateOptionsMenu.
	 */
	private void startRefreshAnimation()
	{
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			startProgressWhenReady = false;
		}
		else {
			startProgressWhenReady = true;
		}
	}

	private void stopRefreshAnimation()
	{
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}

		startProgressWhenReady = false;
	}

	/**
	 * The seek bar is looked up again on every call, since onStop drops it. Without a service
	 * holding this playlist everything is reset to 0:00 and no_track and the list is redrawn.
	 * Otherwise the bar is enabled and, once the service is prepared, filled from duration and
	 * position.
	 */
	private void refreshPlaybackUi()
	{
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService == null || !isPlayingThisPlaylist()) {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
				startTimeBlink();

				final RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				return;
			}

			seekBar.setEnabled(true);

			if (audioService.isPrepared()) {
				final int maxDuration = audioService.getDuration();
				seekBar.setMax(maxDuration);
				// The title is taken from the service only when none is shown yet or it still
				// reads no_track, so a title set by a broadcast is not overwritten.
				if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
					final String nowPlayingText = audioService.getNowPlayingText();
					setTrackTitle(nowPlayingText);
				}

				final int currentPos = audioService.getCurrentPosition();
				// -1 marks an unknown position, shown as 0:00.
				if (currentPos != -1) {
					seekBar.setProgress(currentPos);
					final String currentTimeString = TimeFormatter.format(currentPos);
					setCurrentTimeText(currentTimeString);
				}
				else {
					seekBar.setProgress(0);
					setCurrentTimeText("0:00");
				}
				final int totalTime = audioService.getDuration();
				final String totalTimeString = (totalTime != -1) ? TimeFormatter.format(totalTime) : "0:00";
				setTotalTimeText(totalTimeString);

				// The progress updater takes over from here, once a second while playing.
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
			else {
				seekBar.setProgress(0);
			}

			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public final void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser)
				{
					// Only user drags seek, and only on this playlist's playback; the time label
					// follows the thumb either way.
					if (fromUser && audioService != null) {
						if (isPlayingThisPlaylist()) {
							audioService.seekTo(progress);
						}

						final String currentTimeString = TimeFormatter.format(progress);
						setCurrentTimeText(currentTimeString);
					}
				}

				@Override
				public final void onStartTrackingTouch(final SeekBar seekBar)
				{}

				@Override
				public final void onStopTrackingTouch(final SeekBar seekBar)
				{}
			});

			final boolean isPlaying = audioService.isPlaying();
			updatePlayPauseButtons(isPlaying);
		}
	}

	/**
	 * The playlist is published through the manager's static slot before the save request, since
	 * the intent carries only the file name.
	 */
	private void savePlaylist()
	{
		final Intent intent = new Intent("com.elravia.new_music_marwa_loud.Audio587340.PlaylistManager.action.SAVE", null, this, Audio587340_PlaylistManager.class);
		intent.putExtra("com.elravia.new_music_marwa_loud.PlaylistManager.extra.FILENAME", "Audio587340_playlist.json");
		Audio587340_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Stops the blink timer and leaves the current-time label visible; nothing happens until the
	 * label has been looked up.
	 */
	private void startTimeBlink()
	{
		if (blinkTimer != null && currentTimeView != null) {
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Updates position and time once a second and reschedules itself only while the service is
	 * still playing, so pausing or stopping ends the chain.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run()
		{
			if (audioService != null && seekBar != null) {
				final int currentPos = audioService.getCurrentPosition();
				if (currentPos != -1) {
					seekBar.setProgress(currentPos);
					final String currentTimeString = TimeFormatter.format(currentPos);
					setCurrentTimeText(currentTimeString);
				}
				else {
					// The -1 unknown position goes to setProgress, which clamps it to the bar's
					// minimum, and the label shows 0:00.
					seekBar.setProgress(currentPos);
					setCurrentTimeText("0:00");
				}
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(final Context context, final Intent intent)
		{}
	}

	/**
	 * Broadcasts from the playback service are ignored unless the service holds this playlist, so
	 * a service playing another playlist does not touch these controls.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(final Context context, final Intent intent)
		{
			final String action = intent.getAction();

			if (!isPlayingThisPlaylist()) {
				return;
			}

			if ("com.elravia.new_music_marwa_loud.broadcast.STATE_CHANGED".equals(action)) {
				final String audioStateString = intent.getStringExtra("com.elravia.new_music_marwa_loud.extra.STATE");
				final int playerType = intent.getIntExtra("com.elravia.new_music_marwa_loud.extra.PLAYER_TYPE", 0);

				// Stopped resets the position, shows play, stops the blink and clears the title
				// unless it reads no_track. Preparing shows the service's title and the pause
				// button. Playing runs a full refresh. Paused shows play and starts the blink.
				switch (AudioService.PlayState.valueOf(audioStateString)) {
					case Stopped:
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						startTimeBlink();
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					case Preparing:
						if (audioService != null) {
							final String nowPlayingText = audioService.getNowPlayingText();
							setTrackTitle(nowPlayingText);
						}
						updatePlayPauseButtons(true);
						startTimeBlink();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					case Playing:
						refreshPlaybackUi();
						updatePlayPauseButtons(true);
						startTimeBlink();
						break;
					case Paused:
						updatePlayPauseButtons(false);
						if (blinkTimer != null) {
							blinkTimer.start();
						}
						break;
					default:
						break;
				}

				// After any state change the list is redrawn so the row highlights follow the
				// service.
				final RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.elravia.new_music_marwa_loud.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// A missing seek position reads as 0.
					final int position = intent.getIntExtra("com.elravia.new_music_marwa_loud.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					final String currentTimeString = TimeFormatter.format(position);
					setCurrentTimeText(currentTimeString);
				}
			}
			else if ("com.elravia.new_music_marwa_loud.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent.getStringExtra("com.elravia.new_music_marwa_loud.extra.NOW_PLAYING_TEXT");
				// An empty text becomes no_track; a non-empty text while the service is stopped
				// and a title other than no_track is shown becomes empty, which clears the title
				// line.
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.no_track);
				}
				else if ((audioService != null) && (audioService.getPlayState() == AudioService.PlayState.Stopped) && (statusText != null) && !statusText.equals(getString(R.string.no_track))) {
					nowPlayingText = "";
				}
				setTrackTitle(nowPlayingText);
			}
			else if ("com.elravia.new_music_marwa_loud.broadcast.TRACK_CHANGED".equals(action)) {}
			else if ("com.elravia.new_music_marwa_loud.broadcast.ERROR".equals(action)) {
				// The error text replaces the title; a broadcast without a message changes
				// nothing.
				final String message = intent.getStringExtra("com.elravia.new_music_marwa_loud.extra.ERROR_MESSAGE");
				if (message != null) {
					setTrackTitle(message);
				}
			}
		}
	}

	/**
	 * Handles the playlist manager's replies. Loaded and expanded playlists replace the activity's
	 * playlist, are reconciled with the service and shown; a not-loaded reply triggers an expand;
	 * among the error statuses only ERROR_EXPANDING has an effect, which is to stop the refresh
	 * animation.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(final Context context, final Intent intent)
		{
			final String action = intent.getAction();
			if ("com.elravia.new_music_marwa_loud.Audio587340.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the playlist is replaced, so the comparison uses the old
				// playlist; true also when the service has no playlist at all.
				boolean playlistsMatched = (
						audioService != null &&
						(audioService.getPlaylist() == null ||
						audioService.getPlaylist().isSameAs(playlist)));

				// The modes are read before replacement so the loaded playlist's own modes do not
				// override the saved choice.
				final Playlist.RepeatMode prevRepeatMode = getRepeatMode();
				final Playlist.ShuffleMode prevShuffleMode = getShuffleMode();

				final Playlist loadedPlaylist = Audio587340_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					applyLoadedPlaylist(loadedPlaylist);
					playlist.repeatMode = prevRepeatMode;
					playlist.shuffleMode = prevShuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistAdapter();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					// The freshly loaded playlist is saved back through the manager.
					savePlaylist();

					if (playlistsMatched) {
						// When the service had no playlist or held the old one, it now gets the
						// new instance.
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}

					refreshPlaybackUi();

					// As in onServiceConnected, a service paused on this playlist makes the time
					// label blink.
					if (audioService != null && isPlayingThisPlaylist() && audioService.getPlayState() == AudioService.PlayState.Paused) {
						if (blinkTimer != null) {
							blinkTimer.start();
						}
					}
				}
			}
			else if ("com.elravia.new_music_marwa_loud.Audio587340.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No saved playlist is available, so it is rebuilt from the resource arrays.
				expandPlaylist();
			}
			else if ("com.elravia.new_music_marwa_loud.Audio587340.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean playlistsMatched = (
						audioService != null &&
						(audioService.getPlaylist() == null ||
						audioService.getPlaylist().isSameAs(playlist)));

				final Playlist.RepeatMode prevRepeatMode = getRepeatMode();
				final Playlist.ShuffleMode prevShuffleMode = getShuffleMode();

				final Playlist loadedPlaylist = Audio587340_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					applyLoadedPlaylist(loadedPlaylist);
					playlist.repeatMode = prevRepeatMode;
					playlist.shuffleMode = prevShuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistAdapter();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					if (playlistsMatched) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}

				// The animation stops even when no expanded playlist was published.
				stopRefreshAnimation();
			}
			else if ("com.elravia.new_music_marwa_loud.Audio587340.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {}
			else if ("com.elravia.new_music_marwa_loud.Audio587340.PlaylistManager.broadcast.ERROR".equals(action)) {
				final String statusString = intent.getStringExtra("com.elravia.new_music_marwa_loud.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					// Enum.valueOf throws IllegalArgumentException for a status name that is no
					// PlaylistStatus.
					final PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status) {
						case ERROR_LOADING:
						case ERROR_SAVING:
							break;
						case ERROR_EXPANDING: {
							stopRefreshAnimation();
							break;
						}
					}
				}
			}
		}

		/**
		 * Replaces the activity's playlist field with the loaded instance.
		 */
		private void applyLoadedPlaylist(final Playlist loadedPlaylist)
		{
			playlist = loadedPlaylist;
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(final Context context, final Intent intent)
		{
			final String action = intent.getAction();
			if ("com.elravia.new_music_marwa_loud.SetRingtoneService.RINGTONE_SET".equals(action)) {}
			else if ("com.elravia.new_music_marwa_loud.SetRingtoneService.ERROR".equals(action)) {}
		}
	}

	/**
	 * Reconciles each playlist item's cache status with the files on disk and with the service's
	 * playback, off the main thread. The result is a Boolean telling whether any status changed;
	 * onPostExecute redraws the list when it did and the task was not cancelled. owner must be
	 * assigned before execute.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		Audio587340 owner;

		@Override
		protected final Object doInBackground(final Object... params)
		{
			boolean playlistChanged = false;

			if (owner.playlist != null && owner.cacheService != null) {
				final boolean isConnected = NetworkUtils.isConnected();
				final boolean connected = NetworkUtils.isConnected();

				if (owner.audioService != null) {
					final boolean isCurrentPlaylist = owner.playlist.isSameAs(owner.audioService.getPlaylist());
					// For a different playlist an empty item stands in, so isCurrentItem stays
					// false for every row.
					final AudioItem currentItem = (isCurrentPlaylist) ? owner.audioService.getCurrentItem() : AudioItem.empty();
					final int itemCount = owner.playlist.size();
					// The loop stops early once the task is cancelled.
					for (int i = 0; i < itemCount && !isCancelled(); ++i) {
						final AudioItem audioItem = owner.playlist.getItem(i);
						if (audioItem != null) {
							final String filePath = audioItem.uri;
							final boolean isCurrentItem = isCurrentPlaylist && audioItem.isSameAs(currentItem);
							if (owner.cacheService.hasItem(filePath)) {
								final CacheItem cachedItem = owner.cacheService.getStatus(filePath);
								// An item flagged downloaded keeps the flag only when
								// hasExternalCache holds; otherwise the flag is cleared.
								if (cachedItem.downloaded == true) {
									final boolean hasExternalCache = (isConnected &&
											owner.cacheService != null &&
											cachedItem.fileName != null &&
											cachedItem.fileName.length() > 0 &&
											new File(owner.cacheService.getCacheFilePath(cachedItem.fileName)).exists());

									if (!hasExternalCache) {
										owner.cacheService.setDownloaded(filePath, false);
										playlistChanged = true;
									}
								}
								else if (cachedItem.state == CacheItem.CacheState.DOWNLOADED) {
									final boolean hasExternalCache = (isConnected &&
											owner.cacheService != null &&
											cachedItem.fileName != null &&
											cachedItem.fileName.length() > 0 &&
											new File(owner.cacheService.getCacheFilePath(cachedItem.fileName)).exists());

									if (hasExternalCache) {
										owner.cacheService.setDownloaded(filePath, true);
									}
									else {
										owner.cacheService.setStatus(filePath, CacheItem.CacheState.NONE);
									}
									playlistChanged = true;
								}

								// Queued downloads start only while connected and only for downloadable,
								// non-live items.
								if (connected && cachedItem.state == CacheItem.CacheState.QUEUED) {
									if (audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
										owner.cacheService.download(audioItem.uri);
									}
								}
								else if (cachedItem.state == CacheItem.CacheState.PLAYING || cachedItem.state == CacheItem.CacheState.STREAMING) {
									if (!isCurrentPlaylist || !isCurrentItem) {
										owner.cacheService.setStatus(filePath, CacheItem.CacheState.STOPPED);
										playlistChanged = true;
									}
								}
							}
							// The current item gets STREAMING or PLAYING while the service plays
							// and PAUSED while it is paused; a stopped service leaves its state as
							// it is.
							if (isCurrentPlaylist && isCurrentItem) {
								if (owner.audioService.isPlaying()) {
									if (owner.audioService.isStreaming()) {
										owner.cacheService.setStatus(filePath, CacheItem.CacheState.STREAMING);
									}
									else {
										owner.cacheService.setStatus(filePath, CacheItem.CacheState.PLAYING);
									}
									playlistChanged = true;
								}
								else if (owner.audioService.isPaused()) {
									owner.cacheService.setStatus(filePath, CacheItem.CacheState.PAUSED);
									playlistChanged = true;
								}
							}
						}
					}
				}
				else {
					// Without a service only the downloaded flags are reconciled; playback states
					// are left alone.
					final int itemCount = owner.playlist.size();
					for (int i = 0; i < itemCount && !isCancelled(); ++i) {
						final AudioItem audioItem = owner.playlist.getItem(i);
						if (audioItem != null) {
							final String filePath = audioItem.uri;
							if (owner.cacheService.hasItem(filePath)) {
								final CacheItem cachedItem = owner.cacheService.getStatus(filePath);
								if (cachedItem.downloaded == true) {
									final boolean hasExternalCache = (isConnected && owner.cacheService != null && cachedItem.fileName != null && cachedItem.fileName.length() > 0 && new File(owner.cacheService.getCacheFilePath(cachedItem.fileName)).exists());
									if (hasExternalCache) {
										// continue skips the DOWNLOADED branch, so a confirmed
										// file leaves the item unchanged.
										continue;
									}
									owner.cacheService.setDownloaded(filePath, false);
									playlistChanged = true;
								}
								else if (cachedItem.state == CacheItem.CacheState.DOWNLOADED) {
									final boolean hasExternalCache = (isConnected && owner.cacheService != null && cachedItem.fileName != null && cachedItem.fileName.length() > 0 && new File(owner.cacheService.getCacheFilePath(cachedItem.fileName)).exists());
									if (hasExternalCache) {
										owner.cacheService.setDownloaded(filePath, true);
									}
									else {
										owner.cacheService.setStatus(filePath, CacheItem.CacheState.NONE);
									}
									playlistChanged = true;
								}
							}
						}
					}
				}
			}
			else if (owner.playlist != null) {
				final AudioCacheService cacheService = owner.cacheService;
			}

			return new Boolean(playlistChanged);
		}

		@Override
		protected final void onCancelled()
		{}

		@Override
		protected final void onPostExecute(final Object result)
		{
			final Boolean playlistChanged = (Boolean)result;
			// The Boolean is unboxed for the comparison; nothing is redrawn after a cancel.
			if (!isCancelled() && playlistChanged == true) {
				if (owner.recyclerView != null) {
					final RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

	@Override
	public void onClick(final View view)
	{
		// Every control button routes here; a null view is ignored.
		if (view == null) {
			return;
		}

		final int id = view.getId();
		if (id == R.id.play) {
			if (audioService != null) {
				// Play hands the playlist over and starts the current track, or index 0 when there
				// is no playlist.
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;

				final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.elravia.new_music_marwa_loud.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.elravia.new_music_marwa_loud.extra.PLAYER_TYPE", 0);
				startService(intent);

				getAnalyticsEventName();
				getActivityTitleForAnalytics();
			}
		}
		else if (id == R.id.pause) {
			if (audioService != null) {
				final Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
			}
		}
		else if (id == R.id.stop) {
			if (audioService != null) {
				final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
		}
		else if (id == R.id.prev) {
			// With the service on this playlist, previous and next go to the service; otherwise
			// only the local current index moves and the list redraws, without starting playback.
			if (isPlayingThisPlaylist()) {
				final Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(intent);
			}
			else if (playlist != null) {
				playlist.previous();
				final RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else {
				final String error = getString(R.string.error_no_playlist);
				Toast.makeText(this, error, Toast.LENGTH_LONG).show();
			}
		}
		else if (id == R.id.next) {
			if (isPlayingThisPlaylist()) {
				final Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(intent);
			}
			else if (playlist != null) {
				playlist.next(Playlist.AdvanceReason.MANUAL);
				final RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else {
				final String error = getString(R.string.error_no_playlist);
				Toast.makeText(this, error, Toast.LENGTH_LONG).show();
			}
		}
		else if (id == R.id.indicator_shuffle) {
			// The button toggles between sequential and shuffle, each with its own toast.
			final Playlist.ShuffleMode shuffleMode = getShuffleMode();
			if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
				final Playlist.ShuffleMode newShuffleMode = Playlist.ShuffleMode.SHUFFLE;
				final String toastMessage = getString(R.string.audio_shuffle_is_on);
				setShuffleMode(newShuffleMode, toastMessage);
			}
			else {
				final Playlist.ShuffleMode newShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				final String toastMessage = getString(R.string.audio_shuffle_is_off);
				setShuffleMode(newShuffleMode, toastMessage);
			}
		}
		else if (id == R.id.indicator_repeat) {
			// The button cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
			final Playlist.RepeatMode repeatMode = getRepeatMode();
			switch (repeatMode) {
				case OFF: {
					final Playlist.RepeatMode newRepeatMode = Playlist.RepeatMode.ONE_TRACK;
					final String toastMessage = getString(R.string.repeating_current_song);
					setRepeatMode(newRepeatMode, toastMessage);
					break;
				}
				case ONE_TRACK: {
					final Playlist.RepeatMode newRepeatMode = Playlist.RepeatMode.ALL_TRACKS;
					final String toastMessage = getString(R.string.repeating_all_songs);
					setRepeatMode(newRepeatMode, toastMessage);
					break;
				}
				case ALL_TRACKS: {
					final Playlist.RepeatMode newRepeatMode = Playlist.RepeatMode.OFF;
					final String toastMessage = getString(R.string.repeat_is_off);
					setRepeatMode(newRepeatMode, toastMessage);
					break;
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(final MenuItem item)
	{
		final int itemId = item.getItemId();

		// An item id of -1 carries no track index, so the superclass handles it.
		if (itemId == -1) {
			return super.onContextItemSelected(item);
		}

		final int groupId = item.getGroupId();

		switch (groupId) {
			case MenuGroupId_Play:
			case MenuGroupId_PlayOnBackground:
				// Playing in the background uses the same path as playing in the foreground.
				playTrackAt(itemId);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				break;
			case MenuGroupId_Pause:
				if (audioService != null) {
					// Pause and stop act only on the track the service is currently on, and only
					// when the service holds this playlist.
					if (playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);

						final Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}
				break;
			case MenuGroupId_Stop:
				if (audioService != null) {
					if (playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);

						final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}
				break;
			case MenuGroupId_Restart: {
				if (audioService != null && playlist != null) {
					boolean cacheOperationsChanged = false;
					// Restart seeks to the start when the item is the service's current track and
					// resets the item's stored cache position to 0; for any other item only the
					// cache position is reset.
					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);

						audioService.seekTo(0);

						if (cacheService != null) {
							cacheService.setPosition(playlist.getItemUri(itemId), 0);
						}

						cacheOperationsChanged = true;
					}
					else if (cacheService != null) {
						cacheService.setPosition(playlist.getItemUri(itemId), 0);
						cacheOperationsChanged = true;
					}

					if (cacheOperationsChanged) {
						final RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			}
			// Each sound entry needs write-settings access first; canWriteSettings chooses between
			// going straight on and asking for it. These cases return true even when the entry is
			// disabled.
			case MenuGroupId_Ringtone:
				if (ringtoneMenuEnabled) {
					if (canWriteSettings()) {
						setTrackAsSound(PendingPermission_Ringtone, itemId);
					}
					else {
						requestWriteSettingsAndSet(PendingPermission_Ringtone, itemId);
					}
				}
				return true;
			case MenuGroupId_NotificationSound:
				if (notificationMenuEnabled) {
					if (canWriteSettings()) {
						setTrackAsSound(PendingPermission_NotificationSound, itemId);
					}
					else {
						requestWriteSettingsAndSet(PendingPermission_NotificationSound, itemId);
					}
				}
				return true;
			case MenuGroupId_AlarmSound:
				if (alarmMenuEnabled) {
					if (canWriteSettings()) {
						setTrackAsSound(PendingPermission_AlarmSound, itemId);
					}
					else {
						requestWriteSettingsAndSet(PendingPermission_AlarmSound, itemId);
					}
				}
				return true;
			case MenuGroupId_Share:
				if (shareMenuEnabled) {
					Intent shareIntent = null;
					if (playlist != null) {
						final AudioItem audioItem = playlist.getItem(itemId);
						if (audioItem != null) {
							// buildNowPlayingText never returns an empty string, since it formats
							// through listening_to.
							String nowPlaying = buildNowPlayingText(audioItem);

							if (nowPlaying.length() == 0) {
								nowPlaying = getString(R.string.listening_to, AppTitles.getTitle(this, colorScheme));
							}

							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
						}
						else {
							final String error = getString(R.string.error_could_not_get_selected_item);
							Toast.makeText(this, error, Toast.LENGTH_LONG).show();
						}
					}
					else {
						final String error = getString(R.string.error_no_playlist);
						Toast.makeText(this, error, Toast.LENGTH_LONG).show();
					}

					if (shareIntent != null) {
						startActivity(shareIntent);
					}
				}
				break;
			case MenuGroupId_DownloadAndPlay:
				if (playlist != null) {
					final AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null) {
						if (audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
							// The download's completion intent is a PendingIntent for a play
							// request, so playback starts when the cached file is ready. A second
							// PendingIntent reloads the saved playlist. Both use fresh ids from
							// IdGenerator.next() as request codes, so they do not replace other
							// pending intents.
							int cacheServiceRequestCode = IdGenerator.next();
							final Playlist oldPlaylist = playlist;
							String title = audioItem.title;
							final Intent audioActivityPlayIntent = new Intent("com.elravia.new_music_marwa_loud.audio.action.PLAY", null, this, AudioService.class);
							audioActivityPlayIntent.putExtra("com.elravia.new_music_marwa_loud.extra.TRACK_INDEX", itemId);
							audioActivityPlayIntent.putExtra("com.elravia.new_music_marwa_loud.extra.PLAYER_TYPE", 0);
							if (oldPlaylist != null) {
								audioActivityPlayIntent.putExtra("com.elravia.new_music_marwa_loud.extra.PLAYLIST_ID", oldPlaylist.id);
							}
							audioActivityPlayIntent.putExtra("com.elravia.new_music_marwa_loud.extra.PLAYLIST_MANAGER_PREFIX", Audio587340_PlaylistManager.getActionPrefix());
							if (title != null && title.isEmpty() == false) {
								audioActivityPlayIntent.putExtra("com.elravia.new_music_marwa_loud.extra.TITLE", title);
							}
							final Intent audioPlaylistLoadIntent = Audio587340_PlaylistManager.createLoadIntent(this, "Audio587340_playlist.json");
							final PendingIntent audioPlaylistLoadPendingIntent = PendingIntent.getService(this, IdGenerator.next(), audioPlaylistLoadIntent, 0);
							audioActivityPlayIntent.putExtra("com.elravia.new_music_marwa_loud.extra.PLAYLIST_LOAD_INTENT", audioPlaylistLoadPendingIntent);
							final PendingIntent startPlaybackIntent = PendingIntent.getService(this, cacheServiceRequestCode, audioActivityPlayIntent, 0);
							if (startPlaybackIntent != null) {
								// Without a bound cache service, the same request goes out as an
								// explicit download intent with autoplay turned on.
								if (cacheService != null) {
									cacheService.download(audioItem.uri, false, true, startPlaybackIntent);
								}
								else {
									final Intent intent = new Intent("com.elravia.new_music_marwa_loud.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.elravia.new_music_marwa_loud.extra.FROM_URI", audioItem.uri);
									intent.putExtra("com.elravia.new_music_marwa_loud.extra.AUTOPLAY", true);
									intent.putExtra("com.elravia.new_music_marwa_loud.extra.AUTOPLAY_INTENT", startPlaybackIntent);
									startService(intent);
								}

								getAnalyticsEventName();
								getActivityTitleForAnalytics();
							}
							else {
								final String error = getString(R.string.error_unable_to_start_audio_service);
								Toast.makeText(this, error, Toast.LENGTH_LONG).show();
								return true;
							}
						}
					}
				}
				break;
			case MenuGroupId_DownloadAudio:
				if (playlist != null) {
					final AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null) {
						// Only cacheable, non-live items can be downloaded; others fall through to
						// the shared return true.
						if (audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
							if (cacheService != null) {
								cacheService.download(audioItem.uri);
							}
							else {
								final Intent intent = new Intent("com.elravia.new_music_marwa_loud.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.elravia.new_music_marwa_loud.extra.FROM_URI", audioItem.uri);
								intent.putExtra("com.elravia.new_music_marwa_loud.extra.AUTOPLAY", false);
								startService(intent);
							}
							return true;
						}
					}
				}
				break;
			case MenuGroupId_CancelAudioDownload:
				// Cancelling needs a bound cache service; there is no intent fallback.
				if (playlist != null && cacheService != null) {
					final AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null) {
						cacheService.cancel(audioItem.uri);
						return true;
					}
				}
				break;
			case MenuGroupId_DeleteCachedAudio:
				if (playlist != null) {
					final AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null) {
						if (cacheService != null) {
							cacheService.delete(audioItem.uri);
						}
						else {
							final Intent intent = new Intent("com.elravia.new_music_marwa_loud.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.elravia.new_music_marwa_loud.extra.FROM_URI", audioItem.uri);
							startService(intent);
						}
						return true;
					}
				}
				break;
			case MenuGroupId_TrackInfo:
				if (playlist != null) {
					final AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null) {
						audioItem.type.isLiveStream();
						// The lookup itself starts in onPrepareDialog when the progress dialog is
						// shown.
						pendingTrackItem = audioItem;
						showDialog(Dialog_GetTrackInfo);
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
		}
		return true;
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio587340_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isParentReachable()
	{
		return activityHelper.isParentReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data)
	{
		// Resumes the pending sound change once write-settings access is granted, and drops it
		// otherwise.
		if (requestCode == Request_WriteSettings) {
			if (canWriteSettings()) {
				if (pendingPermissionType != PendingPermission_None && pendingTrackIndex != -1) {
					setTrackAsSound(pendingPermissionType, pendingTrackIndex);
				}
			}
			else {
				pendingPermissionType = PendingPermission_None;
				pendingTrackIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	public void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio587340_activity_title);

		// The controls stub is inflated before the buttons are looked up, since they live in the
		// inflated layout. With NO_ID (-1) as the inflated id, the inflated view keeps the id from
		// its own layout.
		final ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(-1);
			final View inflated = stub.inflate();
			if (inflated == null) {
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

		final ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}

		final ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}

		final ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}

		final ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}

		// The list uses a vertical LinearLayoutManager; setHasFixedSize tells the RecyclerView
		// that content changes do not change its size.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		boolean showTrackInfoDialog = false;
		if (colorScheme == -1) {
			colorScheme = AppTitles.getIndex(this);
		}

		// Each key read here matches one written in onSaveInstanceState.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackItem != null) {
				showTrackInfoDialog = true;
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
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		final Intent intent = getIntent();
		if (intent != null) {
			// The autoplay extra is honoured only on a fresh start, so recreating the activity
			// does not start playback again.
			autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
			final boolean fromNotification = intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayFirst = false;

		// When the manager is idle, an expandable playlist is loaded (max age 0 while a track-info
		// dialog is being restored, 24 hours otherwise), and a fixed one is built directly from
		// the four resource arrays and shown. When the manager is busy, its reply arrives later;
		// only the flags are recomputed on a fresh start and the animation resumed during an
		// expand.
		if (Audio587340_PlaylistManager.isLoadingOrExpanding(this) == false) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio587340_track_types, R.array.Audio587340_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				loadPlaylist(showingTrackInfo || showTrackInfoDialog ? 0L : 86400000L);
			}
			else {
				final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.name = "Audio587340/playlist_1026149_879380_587340";
				final Playlist.PlaylistBuilder tracksBuilder = builder.fromResources(this, R.array.Audio587340_track_files, R.array.Audio587340_track_titles,
						R.array.Audio587340_track_descriptions, R.array.Audio587340_track_types);
				tracksBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
				tracksBuilder.shuffleMode = getShuffleMode();
				tracksBuilder.repeatMode = getRepeatMode();
				tracksBuilder.ownerClassName = getClass().getName();
				playlist = tracksBuilder.build();
				refreshPlaylistAdapter();
			}
		}
		else {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio587340_track_types, R.array.Audio587340_track_files);
				needRefreshAction = playlistExpandable;
			}

			if (Audio587340_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		// The hardware volume keys then control the music stream on this screen.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		final Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// Applies the default theme colours; onToolbarSwatchReady applies them again once the
		// toolbar colours are known.
		applyToolbarTheme(-1);
	}

	@Override
	protected Dialog onCreateDialog(final int id)
	{
		Dialog dialog = null;

		switch (id) {
			// The info dialog is built once; onPrepareDialog fills it before every show. OK and
			// cancel both mark it closed.
			case Dialog_ShowTrackInfo: {
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				final AlertDialog.Builder builder = new AlertDialog.Builder(this).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(final DialogInterface dialog, final int which)
					{
						showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(final DialogInterface dialog)
					{
						showingTrackInfo = false;
					}
				});

				dialog = builder.create();
				break;
			}
			case Dialog_GetTrackInfo: {
				final ProgressDialog progress = new ProgressDialog(this);

				progress.setMessage(getString(R.string.getting_track_info));
				progress.setIndeterminate(true);

				// Cancelling the progress dialog stops a running lookup and discards the pending
				// item; with no task running it does nothing.
				progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(final DialogInterface dialog)
					{
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackItem = null;
							removeDialog(Dialog_GetTrackInfo);
						}
					}
				});

				dialog = progress;
				break;
			}
			default:
				dialog = super.onCreateDialog(id);
				break;
		}

		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu)
	{
		final MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// The share action is always shown on the toolbar with its icon.
		if (shareItemVisible) {
			final MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}

		// The refresh item stays only for expandable playlists, and a deferred animation request
		// is replayed once it exists.
		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				startRefreshAnimation();
			}
		}
		else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();

		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onDestroy()
	{
		// A running lookup is cancelled so its callback does not touch this destroyed activity's
		// dialogs.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackItem = null;

		audioService = null;

		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item)
	{
		boolean success = true;

		switch (item.getItemId()) {
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;
			case R.id.refresh: {
				savePlaybackState();
				expandPlaylist();
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				break;
			}
			// The shuffle items set success to false, so the superclass's onOptionsItemSelected
			// also runs for them.
			case R.id.shuffle_mode_off: {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				success = false;
				break;
			}
			case R.id.shuffle_mode_on: {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				success = false;
				break;
			}
			// The repeat items need a playlist; without one the superclass gets the item.
			case R.id.repeat_mode_all: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				}
				else {
					success = false;
				}
				break;
			}
			case R.id.repeat_mode_off: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				}
				else {
					success = false;
				}
				break;
			}
			case R.id.repeat_mode_single: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				}
				else {
					success = false;
				}
				break;
			}
			case R.id.stop: {
				if (audioService != null) {
					final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;
			}
			case R.id.share: {
				// The service's now-playing text is used when it is prepared, not no_track, and
				// non-empty, with the uri appended for remote items. Otherwise the local current
				// item is described, and the app title is the last fallback.
				String nowPlaying = "";

				if (audioService != null && audioService.isPrepared()) {
					final String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
						nowPlaying = getString(R.string.listening_to, title);
					}

					final AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null) {
						if (audioItem.isRemote()) {
							final boolean isPlaying = (nowPlaying.length() > 0);
							if (isPlaying) {
								nowPlaying += " ";
							}
							nowPlaying += audioItem.uri;
						}
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1) {
					final AudioItem audioItem = playlist.getCurrentItem();
					nowPlaying = buildNowPlayingText(audioItem);
				}

				if (nowPlaying.length() == 0) {
					nowPlaying = getString(R.string.listening_to, AppTitles.getTitle(this, colorScheme));
				}

				final Intent intent = new Intent(android.content.Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlaying);
				startActivity(intent);
				break;
			}
			default:
				success = false;
				break;
		}

		if (!success) {
			success = super.onOptionsItemSelected(item);
		}

		return success;
	}

	@Override
	protected void onPause()
	{
		super.onPause();

		// The scroll row and play state are stored on every pause.
		savePlaybackState();

		retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(final int id, final Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		switch (id) {
			case Dialog_ShowTrackInfo: {
				// Each of the five sections, artist, album, year, stream details and description,
				// shows its heading, divider and text only when its text is non-empty. The title
				// falls back to track_has_no_title.
				if (showingTrackInfo && trackInfoView != null) {
					final TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (title != null) {
						final String titleText = (trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title);
						title.setText(titleText);
					}

					final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					final View artistLine = trackInfoView.findViewById(R.id.artist_line);
					final TextView artist = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.VISIBLE);
						}
						if (artistLine != null) {
							artistLine.setVisibility(View.VISIBLE);
						}
						if (artist != null) {
							artist.setText(trackInfoArtist);
							artist.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.GONE);
						}
						if (artistLine != null) {
							artistLine.setVisibility(View.GONE);
						}
						if (artist != null) {
							artist.setVisibility(View.GONE);
						}
					}

					final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
					final View albumLine = trackInfoView.findViewById(R.id.album_line);
					final TextView album = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.VISIBLE);
						}
						if (albumLine != null) {
							albumLine.setVisibility(View.VISIBLE);
						}
						if (album != null) {
							album.setText(trackInfoAlbum);
							album.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.GONE);
						}
						if (albumLine != null) {
							albumLine.setVisibility(View.GONE);
						}
						if (album != null) {
							album.setVisibility(View.GONE);
						}
					}

					final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
					final View yearLine = trackInfoView.findViewById(R.id.year_line);
					final TextView year = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.VISIBLE);
						}
						if (yearLine != null) {
							yearLine.setVisibility(View.VISIBLE);
						}
						if (year != null) {
							year.setText(trackInfoYear);
							year.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.GONE);
						}
						if (yearLine != null) {
							yearLine.setVisibility(View.GONE);
						}
						if (year != null) {
							year.setVisibility(View.GONE);
						}
					}

					final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
					final TextView shoutcast = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.VISIBLE);
						}
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.VISIBLE);
						}
						if (shoutcast != null) {
							shoutcast.setText(trackInfoShoutcast);
							shoutcast.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.GONE);
						}
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.GONE);
						}
						if (shoutcast != null) {
							shoutcast.setVisibility(View.GONE);
						}
					}

					final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
					final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
					final TextView description = (TextView) trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.VISIBLE);
						}
						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.VISIBLE);
						}
						if (description != null) {
							description.setText(trackInfoDescription);
							description.setVisibility(View.VISIBLE);

							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								// The scroll is posted so it runs after the dialog has laid out
								// its content.
								scrollView.post(new Runnable() {
									@Override
									public final void run()
									{
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					}
					else {
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.GONE);
						}
						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.GONE);
						}
						if (description != null) {
							description.setVisibility(View.GONE);
						}
					}
				}
				break;
			}
			case Dialog_GetTrackInfo: {
				if (pendingTrackItem != null) {
					final AudioItem audioItem = pendingTrackItem;
					// Live streams are queried with Downloader unless this uri was the last failed
					// one; in that case the dialog opens at once with an empty result.
					if (audioItem.type.isLiveStream()) {
						if (isNewBadHtml(audioItem.uri)) {
							pendingTrackItem = audioItem;
							final AudioItem _audioItem = audioItem;
							final Downloader.ResultListener callback = new Downloader.ResultListener() {
								@Override
								public final void onResult(final DownloadResult details)
								{
									if (details == null || details == DownloadResult.empty()) {
										// A failed lookup is recorded only when the activity is
										// not being retained for recreation and the request is
										// still pending.
										if (!retainingInstance && pendingTrackItem != null && isNewBadHtml(_audioItem.uri)) {
											lastBadHtml = _audioItem.uri;
										}
									}

									showTrackInfo(_audioItem, details);
								}

								// onResult records the failed stream.
								@Override
								public final void onError(final String url, final int code)
								{}
							};

							final Downloader downloader = new Downloader(callback);
							trackInfoTask = downloader;
							downloader.execute(audioItem.uri);
						}
						else {
							showTrackInfo(audioItem, DownloadResult.empty());
						}
					}
					else {
						// Other tracks get tag metadata: bundled assets through AssetMetadataTask
						// and anything else through RemoteMetadataTask.
						pendingTrackItem = audioItem;
						final AudioItem _audioItem = audioItem;

						final TrackInfoListener callback = new TrackInfoListener() {
							@Override
							public final void onTrackInfo(final TrackInfo trackInfo)
							{
								// Runs on the main thread; the track's tags fill artist, album and year.
								audioConnectionReset();
								removeDialog(Dialog_GetTrackInfo);
								trackInfoTitle = _audioItem.title;
								trackInfoShoutcast = "";
								trackInfoArtist = (trackInfo != null) ? trackInfo.artist : "";
								trackInfoAlbum = (trackInfo != null) ? trackInfo.album : "";
								trackInfoYear = (trackInfo != null) ? trackInfo.year : "";
								trackInfoDescription = _audioItem.description;
								trackTitleWidthReset();
								showingTrackInfo = true;
								showDialog(Dialog_ShowTrackInfo);
							}
						};

						if (audioItem.isAsset()) {
							try {
								final AssetMetadataTask assetTask = new AssetMetadataTask(callback);
								trackInfoTask = assetTask;

								final String trackPath = audioItem.uri;
								final String audioFolderPath = playlist != null ? playlist.folder : null;
								String trackUrl = null;
								// The playlist folder prefixes the asset path: folder "music" with
								// uri "a.mp3" opens "music/a.mp3".
								if (audioFolderPath != null && !"".equals(audioFolderPath)) {
									trackUrl = audioFolderPath + "/" + trackPath;
								}
								else {
									trackUrl = trackPath;
								}

								final AssetFileDescriptor fileDescriptor = getAssets().openFd(trackUrl);
								assetTask.execute(fileDescriptor);
							}
							catch (final IOException exception) {
								// When the asset cannot be opened, the pending state is cleared
								// and the dialog opens with null details, showing only the title
								// and description.
								exception.printStackTrace();
								trackInfoTask = null;
								pendingTrackItem = null;
								if (handler != null) {
									handler.post(new Runnable() {
										@Override
										public final void run()
										{
											removeDialog(Dialog_GetTrackInfo);
											showTrackInfo(_audioItem, null);
										}
									});
								}
							}
						}
						else {
							final RemoteMetadataTask remoteTask = new RemoteMetadataTask(callback);
							trackInfoTask = remoteTask;
							remoteTask.execute(audioItem.uri);
						}
					}
				}
				else {
					// Without a pending item, such as a progress dialog restored after its lookup
					// was lost, the dialog is removed.
					if (handler != null) {
						handler.post(new Runnable() {
							@Override
							public final void run()
							{
								removeDialog(Dialog_GetTrackInfo);
							}
						});
					}
				}
				break;
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(final Menu menu)
	{
		// The checked items reflect the modes read from preferences each time the menu is shown.
		final MenuItem shuffleSubmenuItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleSubmenuItem != null) {
			final SubMenu shuffleSubmenu = shuffleSubmenuItem.getSubMenu();
			if (shuffleSubmenu != null) {
				final Playlist.ShuffleMode shuffleMode = getShuffleMode();
				final MenuItem shuffleMenuItem = shuffleSubmenu.findItem((shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (shuffleMenuItem != null) {
					shuffleMenuItem.setChecked(true);
				}
			}
		}

		final MenuItem repeatSubmenuItem = menu.findItem(R.id.repeat_mode);
		if (repeatSubmenuItem != null) {
			final SubMenu repeatSubmenu = repeatSubmenuItem.getSubMenu();
			if (repeatSubmenu != null) {
				final Playlist.RepeatMode repeatMode = getRepeatMode();

				// Any other repeat mode leaves the OFF item checked.
				int subMenuItemId = R.id.repeat_mode_off;
				switch (repeatMode) {
					case OFF:
						subMenuItemId = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						subMenuItemId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						subMenuItemId = R.id.repeat_mode_all;
						break;
				}
				final MenuItem repeatMenuItem = repeatSubmenu.findItem(subMenuItemId);
				if (repeatMenuItem != null) {
					repeatMenuItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults)
	{
		// The request code is the pending sound type; the service starts only when the first
		// result was granted, and the pending state is cleared in every case.
		switch (requestCode) {
			case PendingPermission_Ringtone:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case PendingPermission_NotificationSound:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case PendingPermission_AlarmSound:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		pendingPermissionType = PendingPermission_None;
		pendingTrackIndex = -1;
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();

		// Only expandable playlists are refreshed: an EXPANDED status expands again and a SAVED
		// status reloads with a 24-hour max age.
		if (playlistExpandable) {
			AdManager.refresh();

			final PlaylistStatus status = Audio587340_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(final Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Marks that the activity is being retained for a configuration change; onPause clears the
		// mark.
		retainingInstance = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(final Bundle outState)
	{
		super.onSaveInstanceState(outState);

		// Each key written here is read back in onCreate.
		if (pendingTrackItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is captured only while the info dialog is showing.
		if (showingTrackInfo && trackInfoView != null) {
			final View scrollView = trackInfoView.findViewById(R.id.scrollview);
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
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart()
	{
		super.onStart();

		// Reads the player type preference on every start.
		playerType = PodcastPreferences.getPlayerType(this);

		// Binds once per start; onStop clears both flags so the next onStart binds again.
		if (serviceBound == false && bindRequested == false) {
			bindRequested = true;

			final Intent intent = new Intent("com.elravia.new_music_marwa_loud.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.elravia.new_music_marwa_loud.extra.PLAYER_TYPE", 0);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is created and registered only when its field is null, and onStop
		// unregisters and clears all three.
		if (audioReceiver == null) {
			final IntentFilter intentFilter = new IntentFilter("com.elravia.new_music_marwa_loud.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.elravia.new_music_marwa_loud.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.elravia.new_music_marwa_loud.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.elravia.new_music_marwa_loud.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.elravia.new_music_marwa_loud.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				broadcastManager.registerReceiver(audioReceiver, intentFilter);
			}
		}

		if (ringtoneReceiver == null) {
			final IntentFilter intentFilter = new IntentFilter("com.elravia.new_music_marwa_loud.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.elravia.new_music_marwa_loud.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
			}
		}

		if (playlistReceiver == null) {
			final IntentFilter intentFilter = new IntentFilter("com.elravia.new_music_marwa_loud.Audio587340.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.elravia.new_music_marwa_loud.Audio587340.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.elravia.new_music_marwa_loud.Audio587340.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.elravia.new_music_marwa_loud.Audio587340.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.elravia.new_music_marwa_loud.Audio587340.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, intentFilter);
			}
		}

		// Shows the idle state until the service connects and onServiceConnected refreshes again.
		refreshPlaybackUi();
	}

	@Override
	protected void onStop()
	{
		super.onStop();

		// The playlist is saved only when it is expandable and the manager is not already saving
		// or expanding it.
		if (playlistExpandable && !Audio587340_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// Unbinding happens only after a completed bind; both flags are then reset for the next
		// onStart.
		if (serviceBound) {
			unbindService(audioConnection);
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

		// The cached title and seek-bar views are dropped so they are looked up again after
		// restart.
		trackTitleView = null;

		seekBar = null;

		stopRefreshAnimation();
	}

	@Override
	protected void onToolbarSwatchReady(final int colorToolbar, final int colorToolbarAccent)
	{
		// A colour of -1 means none was supplied and the controls keep their background; the
		// accent still goes to applyToolbarTheme, which treats -1 the same way.
		if (colorToolbar != -1) {
			toolbarColor = colorToolbar;

			final LinearLayout controlsLayout = (LinearLayout)findViewById(R.id.music_controls);
			if (controlsLayout != null) {
				controlsLayout.setBackgroundColor(toolbarColor);
			}
		}

		applyToolbarTheme(colorToolbarAccent);
	}

	@Override
	protected void onUserLeaveHint()
	{}

	@Override
	protected void setContentView()
	{
		// The audio_main layout supplies the music_controls stub and the list that onCreate looks
		// up.
		setContentView(R.layout.audio_main);
	}
}
