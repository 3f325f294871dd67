/*
 * Shows one playlist of audio tracks with play, pause, seek, previous, next, shuffle and repeat
 * controls, and hands playback to a bound AudioService. The playlist is either built at once from
 * resource arrays or loaded and expanded by Audio587344_PlaylistManager, which passes the result
 * through a static handoff and reports back by local broadcast. onStart binds the service and
 * registers three broadcast receivers, and onStop saves the playlist, unbinds and unregisters
 * them, so the playlist and audioService fields are shared by every callback in between. Shuffle
 * and repeat modes live in SharedPreferences and are reapplied whenever a playlist is adopted. A
 * per-track context menu sets sounds, shares tracks, shows track info in managed dialogs and
 * drives the download cache.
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
import android.content.res.Resources;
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
 * The activity is its own click listener for the control buttons and its own track click and
 * context menu listener, which is why setupPlaylistAdapter passes this three times to the adapter.
 */
public class Audio587344 extends AndromoActivity
							implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnTrackContextListener {
	// ///////////////////////////////////////////////////////////////////////////
	// Members
	// ///////////////////////////////////////////////////////////////////////////
	private static boolean enabledByDefault = true;
	/**
	 * Static, so every instance shares one helper; in this class it only answers
	 * isParentReachable.
	 */
	private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();

	// Context menu
	private boolean ringtoneEnabled = true;
	/**
	 * These flags are checked twice: onCreateTrackContextMenu uses them to add entries, and
	 * onContextItemSelected checks them again before acting, so turning one off at run time also
	 * stops entries that are already on screen.
	 */
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;

	// Options menu
	private boolean shareMenuEnabled = true;

	// Toolbar
	int accentColor = -1;
	/**
	 * Set only from onToolbarSwatchReady, and only when that callback gives a colour other than
	 * -1; it is then used as the background of the music controls.
	 */
	private int toolbarColor;
	/**
	 * Both colours are overwritten by applyToolbarTheme, which onCreate calls. activeColor tints
	 * the play, pause, previous and next icons and the time and title text; inactiveColor tints
	 * shuffle and repeat while they are off.
	 */
	private int activeColor = -536870913;
	private int inactiveColor = -536870913;
	/**
	 * Flipped on every blinker tick. When true, the next tick makes the current time visible; when
	 * false, the next tick hides it.
	 */
	private boolean titleBlinkOn = false;
	/**
	 * The display rotation is captured at the end of onCreate.
	 */
	private int lastRotation = -1;

	// Notifications
	private SetRingtoneReceiver ringtoneReceiver;

	// Service and playlist
	private int autoPlayTrack = -1;
	/**
	 * The activity's own playlist. It stays null until onCreate builds it or a PLAYLIST_LOADED or
	 * PLAYLIST_EXPANDED broadcast delivers it, and onServiceConnected may swap it for the
	 * service's instance when both describe the same playlist.
	 */
	private Playlist playlist;
	/**
	 * Filled in onServiceConnected and cleared only in onDestroy. Almost every control checks it
	 * for null, because taps can arrive before the binding completes.
	 */
	private AudioService audioService;
	private AudioCacheService cacheService;
	/**
	 * serviceBinding marks a bind request that is still pending, so a second onStart does not bind
	 * twice. onStop resets both flags after unbinding.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	private boolean cacheBound;
	/**
	 * Read again from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * Created with the no-argument constructor while the activity is built on the main thread.
	 * Track-info callbacks use it to post dialog work back onto that thread.
	 */
	private final Handler handler = new Handler();
	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(final ComponentName className, final IBinder service) {
			// The binder must be this process's ServiceBinder for the cast to work.
			// serviceRef.get() may still yield null, and the checks below allow for that.
			final ServiceBinder binder = (ServiceBinder)service;
			audioService = (AudioService)binder.serviceRef.get();
			serviceBound = true;

			// Refreshes the controls first, so the seek bar and title reflect the service even
			// when the playlist checks below change nothing.
			updateNowPlayingUi();

			// The blinker is started when the service is paused on this playlist.
			if (audioService != null && isPlayingThisPlaylist()
				&& audioService.getPlayState() == AudioService.PlayState.Paused) {
				if (titleBlinker != null) {
					titleBlinker.start();
				}
			}

			// If the service holds a non-empty playlist that isSameAs ours, its instance is
			// adopted so that both sides share one current index and order. If the service has no
			// playlist or an empty one, ours is handed over. If the service holds a different
			// non-empty playlist, it is left alone.
			if (playlist != null && audioService != null) {
				final Playlist p = audioService.getPlaylist();
				if (p != null && p.size() != 0) {
					if (playlist.isSameAs(p)) {
						playlist = p;
						// Play requests from here start from the beginning and do not start
						// playing by themselves.
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(p);
						}
					}
				}
				else {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				}

				// An AutoPlayTrack extra from the launching intent wins over pendingAutoPlay. For
				// example, with autoPlayTrack 3, track 3 plays, and both markers are cleared so a
				// later reconnect does not start it again.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					pendingAutoPlay = false;
				}
				else if (pendingAutoPlay) {
					playTrack(0);
					pendingAutoPlay = false;
				}
			}

			// The indicators are redrawn from the stored preferences once the service is known.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}
		@Override
		public void onServiceDisconnected(final ComponentName className) {
			// Only the flag is cleared here; audioService keeps its last reference until
			// onDestroy.
			serviceBound = false;
		}
	};

	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * When connected, the cache service keeps its reference in cacheService, which the
	 * context-menu download, cancel, rewind and delete actions and CacheSyncTask use when it is
	 * non-null.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(final ComponentName className, final IBinder service) {
			final ServiceBinder binder = (ServiceBinder)service;
			cacheService = (AudioCacheService)binder.serviceRef.get();
			cacheBound = true;
			// The order matters: the generic data file is checked before this activity's own file
			// is made current.
			cacheService.checkSubscribedAudioFile("audio_cache.dat");
			cacheService.setCurrentAudioFile("Audio587344_cache.dat");
		}
		@Override
		public void onServiceDisconnected(final ComponentName className) {
			cacheBound = false;
			// Any callback waiting on the cache service is dropped when the connection goes away.
			pendingCallback = null;
		}
	};
	/**
	 * Inflated in onCreateDialog and filled in onPrepareDialog. onSaveInstanceState reads its
	 * scroll view to keep the reader's place.
	 */
	private View trackInfoView;
	/**
	 * These trackInfo fields hold the text of the track-info dialog. They are saved in
	 * onSaveInstanceState and restored in onCreate, so the dialog can be shown again after
	 * recreation without fetching anything.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Non-null while metadata for this item is being fetched. It is saved as "GettingTrackInfo",
	 * and a restored non-null value makes onCreate skip the one-day cache age when loading.
	 */
	AudioItem trackInfoItem;
	/**
	 * The running metadata fetch. It is cancelled by the progress dialog's cancel and by
	 * onDestroy, and cleared by showTrackInfo when the fetch reports back.
	 */
	MetadataTask infoTask;
	/**
	 * Volatile because it may be touched from a task thread. isNewHtml compares a live stream's
	 * uri against it, and a match skips the download and shows empty stream info. It survives
	 * recreation under the key "LastBad7Html".
	 */
	volatile String lastBadHtml;
	/**
	 * When set, the first playlist handover plays track 0. Both onServiceConnected and
	 * setupPlaylistAdapter clear it after acting.
	 */
	private boolean pendingAutoPlay;
	private boolean retainingInstance; // Set while the instance is retained across a configuration change.
	/**
	 * Assigned in onCreate. Many methods call recyclerView.getAdapter() without a null check, so
	 * they depend on onCreate having run first.
	 */
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * The refresh menu item whose action view is expanded as a busy indicator. It is null before
	 * the menu exists and whenever the refresh action is not needed.
	 */
	private MenuItem refreshItem;
	/**
	 * Remembers a spinner request made before the menu existed; onCreateOptionsMenu replays it. It
	 * is saved across recreation so a running expansion keeps its spinner.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item. It is true only for expandable
	 * playlists.
	 */
	private boolean needRefreshAction;
	boolean showingTrackInfo;

	// ///////////////////////////////////////////////////////////////////////////
	// Permissions
	// ///////////////////////////////////////////////////////////////////////////
	private int pendingPermissionCode = -1;
	/**
	 * Together with pendingPermissionCode, this carries the chosen action and track across the
	 * permission prompt or the system settings screen. -1 in either means nothing is pending.
	 */
	private int pendingPermissionTrack = -1;
	/**
	 * The three codes are passed to requestPermissions and come back in
	 * onRequestPermissionsResult, which maps 1, 2 and 3 to the ringtone, notification and alarm
	 * sound types.
	 */
	private static final int REQUESTCODE_PERMISSION_RINGTONE = 1;
	private static final int REQUESTCODE_PERMISSION_NOTIFICATION = 2;
	private static final int REQUESTCODE_PERMISSION_ALARM = 3;
	/**
	 * Request code for the system write-settings screen, checked in onActivityResult.
	 */
	private static final int REQUEST_CODE_PERMISSION_WRITE_SETTINGS = 50;

	// ///////////////////////////////////////////////////////////////////////////
	// Dialog IDs
	// ///////////////////////////////////////////////////////////////////////////
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	// ///////////////////////////////////////////////////////////////////////////
	// Play UI
	// ///////////////////////////////////////////////////////////////////////////
	private boolean playlistExpandable;
	/**
	 * These views are looked up lazily by the setters below. onStop nulls seekBar and
	 * trackTitleView so the next use looks them up again.
	 */
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * The last text given to setTrackTitle, kept even when the view is missing. Broadcast handlers
	 * compare it with the no_track string, and it is saved across recreation.
	 */
	private String statusText;

	// ///////////////////////////////////////////////////////////////////////////
	// Pending callback
	// ///////////////////////////////////////////////////////////////////////////
	private AudioCacheApi pendingCallback;

	// ///////////////////////////////////////////////////////////////////////////
	// Playlist Management
	// ///////////////////////////////////////////////////////////////////////////
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * Local broadcasts reach receivers in this process only; all three receivers are registered
	 * and unregistered through this instance.
	 */
	private LocalBroadcastManager broadcastManager;

	// ///////////////////////////////////////////////////////////////////////////
	// Cache sync with service
	// ///////////////////////////////////////////////////////////////////////////
	private Audio587344.CacheSyncTask cacheTask;

	/**
	 * One Toast is reused so a new message replaces the text of the current one instead of
	 * queueing another.
	 */
	private Toast toast = null;

	// Blinks the current time while playback is paused
	private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				if (titleBlinkOn) {
					currentTimeView.setVisibility(View.VISIBLE);
				}
				else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				titleBlinkOn = !titleBlinkOn;
			}
		}
	});

	/**
	 * Polls the service position once a second and reschedules itself only while the service is
	 * playing, so the loop ends by itself after pause or stop.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					final int progress = audioService.getCurrentPosition();
					if (progress != -1) {
						seekBar.setProgress(progress);
						final String time = TimeFormatter.format(progress);
						setCurrentTime(time);
					}
					else {
						// A position of -1 means none is available; the label shows "0:00", and
						// the bar bounds the value to its range.
						seekBar.setProgress(progress);
						setCurrentTime("0:00");
					}
					if (audioService.isPlaying()) {
						// Posting through the seek bar runs the next tick on the UI thread, tied
						// to that view.
						seekBar.postDelayed(this, 1000);
					}
					return;
				}
			}
		}
	};

	// ///////////////////////////////////////////////////////////////////////////
	// Helpers
	// ///////////////////////////////////////////////////////////////////////////
	private String describeItem(final AudioItem item) {
		// Builds "title (album, year, artist)" using only the parts present. For example, title
		// "Intro", album "Live", no year and artist "X" gives "Intro (Live, X)". A remote item
		// gets " " and its uri appended. With no title, the uri alone is used. The result is
		// always wrapped in the listening_to string.
		String desc = "";
		if (item != null) {
			final String title = item.title;
			if (title != null && title.length() > 0) {
				final String album = item.album;
				final String year = item.year;
				final String artist = item.artist;
				final boolean hasAlbum = album != null && album.length() > 0;
				final boolean hasYear = year != null && year.length() > 0;
				final boolean hasArtist = artist != null && artist.length() > 0;
				String titleAlbumYear = title;

				if (hasAlbum || hasYear || hasArtist) {
					titleAlbumYear += " (";
					if (hasAlbum) {
						titleAlbumYear += album;
						if (hasYear) {
							titleAlbumYear += ", " + year;
						}
						if (hasArtist) {
							titleAlbumYear += ", " + artist;
						}
					}
					else if (hasYear) {
						titleAlbumYear += year;
						if (hasArtist) {
							titleAlbumYear += ", " + artist;
						}
					}
					else if (hasArtist) {
						titleAlbumYear += artist;
					}
					titleAlbumYear += ")";
				}

				if (item.isRemote()) {
					if (titleAlbumYear.length() > 0) {
						titleAlbumYear += " ";
					}
					titleAlbumYear += item.uri;
				}
				desc = titleAlbumYear;
			}
			else {
				final String path = item.uri;
				if (path != null && path.length() > 0) {
					desc = item.uri;
				}
			}
		}
		return getString(R.string.listening_to, desc);
	}

	/**
	 * The builder carries the name, modes and owner, and is handed over through the static
	 * setCurrentPlaylist before the service starts, so the manager finds it when the EXPAND intent
	 * arrives. The result comes back as a PLAYLIST_EXPANDED or ERROR broadcast, which stops the
	 * spinner started here.
	 */
	private void expandPlaylist() {
		final Intent intent = new Intent("com.elravia.new_music_marwa_loud.Audio587344.PlaylistManager.action.EXPAND", null,
			getApplicationContext(), Audio587344_PlaylistManager.class);
		final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.name = "Audio587344/playlist_1026149_879380_587344";
		builder.loadMode = Playlist.LoadMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClassName = getClass().getName();
		Audio587344_PlaylistManager.setCurrentPlaylist(builder.build());
		// The manager gets resource IDs rather than the arrays themselves, and
		// SAVE_AFTER_EXPANDING asks it to write the result to the same JSON file that loadPlaylist
		// reads.
		intent.putExtra("com.elravia.new_music_marwa_loud.PlaylistManager.extra.FILES_RES_ID", R.array.Audio587344_track_files);
		intent.putExtra("com.elravia.new_music_marwa_loud.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio587344_track_titles);
		intent.putExtra("com.elravia.new_music_marwa_loud.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio587344_track_descriptions);
		intent.putExtra("com.elravia.new_music_marwa_loud.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio587344_track_types);
		intent.putExtra("com.elravia.new_music_marwa_loud.PlaylistManager.extra.FILENAME", "Audio587344_playlist.json");
		intent.putExtra("com.elravia.new_music_marwa_loud.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshAnimation();
	}

	/**
	 * Yields "audio_event".
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/*
	 * Checks whether storage permission is granted. If it is, the ringtone is set right away;
	 * otherwise the permission is requested and the result is handled in onRequestPermissionsResult().
	 */
	private void requestStorageThenSet(final int permissionCode, final int trackIndex) {
		// The pending values are stored before the check so that onRequestPermissionsResult and
		// the rationale dialog can find the track whichever path is taken.
		pendingPermissionCode = permissionCode;
		pendingPermissionTrack = trackIndex;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {

			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Explain that we need file save permission if they want to set ringtones.
				showPermissionDialog(
					getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(final DialogInterface dialog, final int which) {
							switch (which) {
								// The positive button asks again with the stored code, so the
								// answer returns to onRequestPermissionsResult under the same
								// case.
								case DialogInterface.BUTTON_POSITIVE:
									// Re-request the permission
									ActivityCompat.requestPermissions(Audio587344.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										pendingPermissionCode);
									break;
								// The negative button and any other button abandon the request by
								// clearing both pending values.
								case DialogInterface.BUTTON_NEGATIVE:
								default:
									pendingPermissionCode = -1;
									pendingPermissionTrack = -1;
									break;
							}
						}
					},
					new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(final DialogInterface dialog) {
							pendingPermissionCode = -1;
							pendingPermissionTrack = -1;
						}
					}
				);
			}
			else {
				// No explanation needed, request the permissions
				ActivityCompat.requestPermissions(this,
					new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
					permissionCode);
			}
		}
		else {
			// The permission has already been granted. Go ahead and try to set the ringtone.
			switch (permissionCode) {
				// With storage already granted, the action runs at once and the pending values are
				// cleared, since no callback will follow.
				case REQUESTCODE_PERMISSION_RINGTONE:
					setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case REQUESTCODE_PERMISSION_NOTIFICATION:
					setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case REQUESTCODE_PERMISSION_ALARM:
					setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingPermissionCode = -1;
			pendingPermissionTrack = -1;
		}
	}

	private void requestWriteSettings(final int permissionCode, final int trackIndex) {
		// The pending values survive the trip to the system settings screen. onActivityResult
		// checks canWriteSettings again and, if writing is now allowed, resumes with the storage
		// step.
		pendingPermissionCode = permissionCode;
		pendingPermissionTrack = trackIndex;
		showPermissionDialog(
			getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(final DialogInterface dialog, final int which) {
					switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							final Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
							intent.setData(Uri.parse("package:com.elravia.new_music_marwa_loud"));
							startActivityForResult(intent, REQUEST_CODE_PERMISSION_WRITE_SETTINGS);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							pendingPermissionCode = -1;
							pendingPermissionTrack = -1;
							break;
					}
				}
			},
			new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(final DialogInterface dialog) {
					pendingPermissionCode = -1;
					pendingPermissionTrack = -1;
				}
			}
		);
	}

	private void setRingtoneFromItem(final int trackIndex, final int type) {
		// Checks run in order: storage mounted, playlist present, index valid, not a live stream,
		// and, for the ringtone type only, a telephony radio. The first failure shows its own
		// toast; if all pass, SetRingtoneService receives the item, the playlist folder and the
		// sound type.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				final AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
							getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
					}
					else if (! hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
							Toast.LENGTH_LONG).show();
					}
					else {
						final Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.elravia.new_music_marwa_loud.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.elravia.new_music_marwa_loud.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.elravia.new_music_marwa_loud.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
					}
				}
				else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
						.show();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
				getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter starts an
	 * expansion. onCreate passes 86400000, which is 24 hours in milliseconds, or 0 when track-info
	 * state is being restored.
	 */
	private void loadPlaylist(final long maxAgeMillis) {
		final Intent intent = new Intent("com.elravia.new_music_marwa_loud.Audio587344.PlaylistManager.action.LOAD", null, this,
			Audio587344_PlaylistManager.class);
		intent.putExtra("com.elravia.new_music_marwa_loud.PlaylistManager.extra.FILENAME", "Audio587344_playlist.json");
		intent.putExtra("com.elravia.new_music_marwa_loud.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
	 * The write-settings permission exists only from API 23, so earlier versions always count as
	 * allowed.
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

	// Ringtones only available with telephony
	private boolean hasTelephony() {
		// A missing TelephonyManager counts as having telephony; only a reported PHONE_TYPE_NONE
		// means none. onCreateTrackContextMenu uses this to hide the ringtone entry.
		boolean result;
		final TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		if (tm != null) {
			final int type = tm.getPhoneType();
			result = type != TelephonyManager.PHONE_TYPE_NONE;
		}
		else {
			result = true;
		}
		return result;
	}

	/**
	 * Only the three RingtoneManager types are accepted; any other value throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeName(final int type) {
		final int resId;
		switch (type) {
			case RingtoneManager.TYPE_NOTIFICATION:
				resId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				resId = R.string.alarm_sound;
				break;
			case RingtoneManager.TYPE_RINGTONE:
				resId = R.string.ringtone;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return this.getString(resId);
	}

	/**
	 * Called when a metadata fetch reports back. Clearing infoTask and trackInfoItem first means a
	 * save made from now on no longer restores the progress dialog. The UI work is posted through
	 * the handler so it runs on the main thread.
	 */
	void showTrackInfo(final AudioItem item, final DownloadResult result) {
		infoTask = null;
		trackInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					final String s;
					// DownloadResult.empty() is compared by reference, so only that shared
					// instance is treated as no data. With a song title the dialog title becomes
					// the item title, two line breaks, then the song title.
					if (result != null && result != DownloadResult.empty()) {
						final String nl = System.getProperty("line.separator");
						trackInfoTitle = result.getSongTitle().length() > 0 ? item.title + nl + nl + result.getSongTitle() : item.title;
						// A non-zero status is shown as online and zero as offline, followed by
						// one line each for current and unique listeners, peak, max and bitrate.
						s = getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + nl +
							getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + nl +
							getString(R.string.metadata_peak_listeners, result.peakListeners) + nl +
							getString(R.string.metadata_max_listeners, result.maxListeners) + nl +
							getString(R.string.metadata_bitrate, result.bitrate);
					}
					else {
						trackInfoTitle = item.title;
						s = "";
					}

					trackInfoShoutcast = s;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isNewHtml(item.uri);
				}
			});
		}
	}

	/**
	 * A null uri never counts as new, so onPrepareDialog shows empty stream info instead of
	 * downloading.
	 */
	private boolean isNewHtml(final String html) {
		return html != null && !html.equals(lastBadHtml);
	}

	/**
	 * False whenever the cache service is not bound or the name is null or empty; otherwise the
	 * file is checked on disk at the path the service gives.
	 */
	private boolean cacheFileExists(final String fileName) {
		return cacheService != null && fileName != null && fileName.length() > 0
			&& new File(cacheService.getCacheFilePath(fileName)).exists();
	}

	/**
	 * The same listener serves both buttons and tells them apart by the which argument; dismissing
	 * the dialog without a button goes to the cancel listener instead.
	 */
	private void showPermissionDialog(final String message, final DialogInterface.OnClickListener listener,
		final DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, listener)
			.setNegativeButton(android.R.string.cancel, listener)
			.setOnCancelListener(cancelListener)
			.create()
			.show();
	}

	/**
	 * Holds the shuffle and repeat modes under a fixed file name. List position and current track
	 * are kept separately in getPreferences, which is private to this activity.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.elravia.new_music_marwa_loud.AudioActivity", MODE_PRIVATE);
	}

	private void updatePlayPauseButtons(final boolean playing) {
		// The pause button shows only when the caller says playing and the service holds this
		// playlist; in every other case play shows and pause is gone.
		final boolean isPlayingThisPlaylist = playing && isPlayingThisPlaylist();

		// Show play or pause buttons based on player state
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			if (isPlayingThisPlaylist) {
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
			if (isPlayingThisPlaylist) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * True whenever the service holds a playlist that isSameAs ours, whatever its play state, so
	 * it also holds while paused or stopped.
	 */
	private boolean isPlayingThisPlaylist() {
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}

	private Playlist.ShuffleMode getShuffleMode() {
		// The stored name defaults to SEQUENTIAL and valueOf throws on an unknown name. The
		// playlist and service fallbacks below are reached only when getPrefs gives null.
		final SharedPreferences prefs = getPrefs();
		Playlist.ShuffleMode mode = null;
		if (prefs != null) {
			final String name = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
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

	private void updateShuffleIndicator(final Playlist.ShuffleMode mode) {
		final ImageButton shuffleIcon = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleIcon != null) {
			int color;
			// SHUFFLE keeps the current drawable and uses activeColor; SEQUENTIAL and any other
			// value reset the shuffle icon and use inactiveColor.
			switch (mode) {
				case SEQUENTIAL:
					shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = inactiveColor;
					break;
				case SHUFFLE:
					color = activeColor;
					break;
				default:
					shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			shuffleIcon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	private void setShuffleMode(final Playlist.ShuffleMode mode, final String toast) {
		// Our playlist is reshuffled first. The service's playlist is reshuffled only if its order
		// still differs from ours, so when both are the same instance, as after onServiceConnected
		// adopts it, the list is not shuffled twice.
		final Playlist p = playlist;
		if (p != null) {
			p.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				p.shuffle();
			}
		}
		final Playlist serviceList = audioService != null ? audioService.getPlaylist() : null;
		if (serviceList != null) {
			serviceList.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				if (p != null) {
					if (!serviceList.hasSameOrder(p)) {
						serviceList.shuffle();
					}
				}
				else {
					serviceList.shuffle();
				}
			}
		}
		updateShuffleIndicator(mode);
		final SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			final SharedPreferences.Editor ed = prefs.edit();
			if (ed != null) {
				// commit writes synchronously, so getShuffleMode called right after, as
				// onPrepareOptionsMenu does, reads the new value.
				ed.putString("PLAYLIST_MODE", mode.name());
				ed.commit();
			}
		}
		if (toast != null && toast.length() > 0) {
			showToast(toast);
		}
	}

	private Playlist.RepeatMode getRepeatMode() {
		// Same lookup as getShuffleMode: the stored name defaults to OFF, and the fallbacks run
		// only when there are no preferences.
		final SharedPreferences prefs = getPrefs();
		Playlist.RepeatMode mode = null;
		if (prefs != null) {
			final String name = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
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

	private void updateRepeatIndicator(final Playlist.RepeatMode mode) {
		final ImageView repeatIcon = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatIcon != null) {
			int color;
			// ONE_TRACK switches to the repeat-one drawable. ONE_TRACK and ALL_TRACKS end tinted
			// with activeColor and OFF with inactiveColor.
			switch (mode) {
				case OFF:
					repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = inactiveColor;
					break;
				case ONE_TRACK:
					repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = activeColor;
					break;
				case ALL_TRACKS:
					repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIcon.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					color = activeColor;
					break;
				default:
					repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			repeatIcon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	private void setRepeatMode(final Playlist.RepeatMode mode, final String toast) {
		// The service takes the mode through its setter, while our playlist field is set directly;
		// the stored preference then makes it stick for later getRepeatMode calls.
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIndicator(mode);
		final SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			final SharedPreferences.Editor ed = prefs.edit();
			if (ed != null) {
				ed.putString("REPEAT_MODE", mode.name());
				ed.commit();
			}
		}
		if (toast != null && toast.length() > 0) {
			showToast(toast);
		}
	}

	private void stopRefreshAnimation() {
		// Collapsing the action view ends the spinner; the deferred request is also dropped so
		// onCreateOptionsMenu will not restart it.
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}
		startProgressWhenReady = false;
	}

	private void startRefreshAnimation() {
		// If the menu does not exist yet, the request is only recorded, and onCreateOptionsMenu
		// starts the spinner once refreshItem is set.
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			startProgressWhenReady = false;
		}
		else {
			startProgressWhenReady = true;
		}
	}

	private void setTotalTime(final String time) {
		if (totalTimeView == null) {
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(time);
		}
	}

	private void setCurrentTime(final String time) {
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}

	/**
	 * statusText is stored before the view lookup, so comparisons and saved state see the new text
	 * even when the view cannot be found.
	 */
	private void setTrackTitle(final String title) {
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	/**
	 * Resets both the bar and the current-time label to zero, for the Stopped broadcast.
	 */
	private void resetSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	/**
	 * Receives the outcome broadcasts from SetRingtoneService; both actions are matched and left
	 * without further handling.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			if ("com.elravia.new_music_marwa_loud.SetRingtoneService.RINGTONE_SET".equals(action)) {
			}
			else if ("com.elravia.new_music_marwa_loud.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
		}
	}

	private void updateNowPlayingUi() {
		// The seek bar is looked up fresh on every call, because onStop clears the cached one.
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null) {
			// When the service holds this playlist, the bar is enabled and filled from the
			// service. Otherwise everything resets to "0:00" and no_track, blinking stops and the
			// list redraws.
			if (audioService != null && isPlayingThisPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.isPrepared()) {
					seekBar.setMax(audioService.getDuration());
					// The title is taken from the service only when no title view is cached yet,
					// there is no status, or the status is no_track, so an error text set by a
					// broadcast is not overwritten.
					if (trackTitleView == null || statusText == null ||
						statusText.equals(getString(R.string.no_track))) {

						setTrackTitle(audioService.getNowPlayingText());
					}
					final int progress = audioService.getCurrentPosition();
					String time = "0:00";
					if (progress != -1) {
						seekBar.setProgress(progress);
						time = TimeFormatter.format(progress);
					}
					else {
						seekBar.setProgress(0);
					}
					setCurrentTime(time);

					final int duration = audioService.getDuration();
					// A duration of -1 means unknown and is shown as "0:00".
					if (duration != -1) {
						time = TimeFormatter.format(duration);
					}
					else {
						time = "0:00";
					}
					setTotalTime(time);

					// Starts the once-a-second progress loop; it runs only while the service
					// reports playing.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else {
					seekBar.setProgress(0);
				}

				// The listener is replaced on every call. A drag seeks the service only while it
				// holds this playlist; otherwise it just moves the label.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
						if (fromUser && audioService != null) {
							if (isPlayingThisPlaylist()) {
								audioService.seekTo(progress);
							}
							final String time = TimeFormatter.format(progress);
							setCurrentTime(time);
						}
					}
					@Override
					public void onStartTrackingTouch(final SeekBar seekBar) {
						// do nothing
					}
					@Override
					public void onStopTrackingTouch(final SeekBar seekBar) {
						// do nothing
					}
				});

				updatePlayPauseButtons(audioService.isPlaying());
			}
			else {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopTitleBlink();
				// recyclerView must already exist here, which onCreate guarantees before onStart
				// calls this method.
				final RecyclerView.Adapter a = recyclerView.getAdapter();
				if (a != null) {
					a.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * The current playlist is handed over through the static field before the SAVE intent,
	 * mirroring expandPlaylist; the manager reports PLAYLIST_SAVED or ERROR.
	 */
	private void savePlaylist() {
		final Intent intent = new Intent("com.elravia.new_music_marwa_loud.Audio587344.PlaylistManager.action.SAVE", null, this,
			Audio587344_PlaylistManager.class);
		intent.putExtra("com.elravia.new_music_marwa_loud.PlaylistManager.extra.FILENAME", "Audio587344_playlist.json");
		Audio587344_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent resultData) {
		// Only the write-settings screen is handled. If the permission is now granted and a
		// request is pending, the storage step resumes; otherwise the pending request is dropped.
		switch(requestCode) {
			case REQUEST_CODE_PERMISSION_WRITE_SETTINGS:
				if (canWriteSettings()) {
					if (pendingPermissionCode != -1 && pendingPermissionTrack != -1) {
						// Try again
						requestStorageThenSet(pendingPermissionCode, pendingPermissionTrack);
					}
				}
				else {
					pendingPermissionCode = -1;
					pendingPermissionTrack = -1;
				}
				break;
		}
		super.onActivityResult(requestCode, resultCode, resultData);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(final View v) {
		if (v != null) {
			final int viewId = v.getId();
			// Play hands our playlist to the service and asks it to play the playlist's current
			// index, or 0 when there is no playlist, with player type 0.
			if (viewId == R.id.play) {
				if (audioService != null) {
					final Intent intent;
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.elravia.new_music_marwa_loud.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.elravia.new_music_marwa_loud.extra.PLAYER_TYPE", 0);
					startService(intent);
					getEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if (viewId == R.id.pause) {
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
			}
			else if (viewId == R.id.stop) {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
			}
			else if (viewId == R.id.prev) {
				// If the service is not on this playlist, previous and next only move our own
				// selection and redraw the list; nothing starts playing.
				if (isPlayingThisPlaylist()) {
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				}
				else {
					if (playlist != null) {
						playlist.previous();
						final RecyclerView.Adapter a = recyclerView.getAdapter();
						if (a != null) {
							a.notifyDataSetChanged();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (viewId == R.id.next) {
				if (isPlayingThisPlaylist()) {
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				}
				else {
					if (playlist != null) {
						playlist.next(Playlist.AdvanceReason.MANUAL);
						final RecyclerView.Adapter a = recyclerView.getAdapter();
						if (a != null) {
							a.notifyDataSetChanged();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (viewId == R.id.indicator_shuffle) {
				// Shuffle toggles between its two modes; any mode other than SEQUENTIAL counts as
				// on and switches to SEQUENTIAL.
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (viewId == R.id.indicator_repeat) {
				final Playlist.RepeatMode oldMode = getRepeatMode();
				// Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then OFF again, with a toast
				// for each step.
				switch (oldMode) {
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					default:
						break;
				}
			}
		}
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * Builds the controls, restores saved dialog and menu state, reads the auto-play request and
	 * then gets a playlist in one of three ways: wait for a load or expansion already under way,
	 * start a load for an expandable playlist, or build it at once from resources. The service
	 * itself is bound later, in onStart.
	 */
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		// Set title and toolbar color
		setToolbarTitle(R.string.Audio587344_activity_title);
		boolean shouldShowHourglass = false;

		// Inflate music controls
		final ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// -1 is View.NO_ID, so the inflated root keeps the id from its own layout instead of
			// taking the stub's.
			stub.setInflatedId(-1);
			final View music = stub.inflate();
			if (music == null) {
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
		final ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		final ImageButton nextButton = (ImageButton)findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		final ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}
		final ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}

		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (accentColor == -1) {
			accentColor = AppTitles.getIndex(this);
		}
		// Restoring trackInfoItem marks that a metadata fetch was interrupted; the progress dialog
		// is managed, and onPrepareDialog restarts the fetch when it is shown again.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			trackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			shouldShowHourglass = trackInfoItem != null;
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
			// Read only on a fresh start, so recreating the activity after a rotation does not
			// start the requested track again.
			autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
			intent.getBooleanExtra("fromNotification", false);
		}

		pendingAutoPlay = false;
		// While the manager is busy, no new request is sent; a fresh start still works out whether
		// the playlist is expandable, and the spinner resumes only if an expansion is running. The
		// result arrives by broadcast.
		if (Audio587344_PlaylistManager.isLoadingOrExpanding(this)) {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio587344_track_types, R.array.Audio587344_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Audio587344_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}
		else {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio587344_track_types, R.array.Audio587344_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// A normal start accepts a cached playlist up to one day old; 0 is passed when
				// track-info state is being restored.
				loadPlaylist(!showingTrackInfo && !shouldShowHourglass ? 86400000L : 0L);
			}
			else {
				// Non-expandable tracks need no service round trip: the playlist is built from the
				// four resource arrays and shown at once.
				final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.name = "Audio587344/playlist_1026149_879380_587344";
				final Playlist.PlaylistBuilder tracks = builder.fromResources(this, R.array.Audio587344_track_files,
					R.array.Audio587344_track_titles,
					R.array.Audio587344_track_descriptions,
					R.array.Audio587344_track_types);
				tracks.loadMode = Playlist.LoadMode.AUTOMATIC;
				tracks.shuffleMode = getShuffleMode();
				tracks.repeatMode = getRepeatMode();
				tracks.ownerClassName = getClass().getName();
				playlist = tracks.build();

				setupPlaylistAdapter();
			}
		}

		// Makes the hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		final WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		final Display display = wm.getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}

		applyToolbarTheme(-1);
	}

	@Override
	protected void onToolbarSwatchReady(final int backgroundColor, final int titleTextColor) {
		// The music controls are nested in another view, so their background is set here.
		if (backgroundColor != -1) {
			toolbarColor = backgroundColor;
			final LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarTheme(titleTextColor);
	}

	private void applyToolbarTheme(final int titleTextColor) {
		// Without an explicit color, derive one from the toolbar theme.
		if (titleTextColor == -1) {
			final int parentTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (parentTheme != 0) {
				activeColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, parentTheme));
			}
		}
		else {
			activeColor = titleTextColor;
		}

		// This is the fallback color.
		inactiveColor = activeColor;
		final int parentTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (parentTheme != 0) {
			inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, parentTheme), activeColor);
		}

		final ImageView playIcon = (ImageView)findViewById(R.id.play);
		if (playIcon != null) {
			playIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		final ImageView pauseIcon = (ImageView)findViewById(R.id.pause);
		if (pauseIcon != null) {
			pauseIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		final TextView title = (TextView)findViewById(R.id.track_title);
		if (title != null) {
			title.setTextColor(activeColor);
		}
		final TextView currentTime = (TextView)findViewById(R.id.time_current);
		if (currentTime != null) {
			currentTime.setTextColor(activeColor);
		}
		final ImageView prevIcon = (ImageView)findViewById(R.id.prev);
		if (prevIcon != null) {
			prevIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		final ImageView nextIcon = (ImageView)findViewById(R.id.next);
		if (nextIcon != null) {
			nextIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		final ImageView shuffleIcon = (ImageView)findViewById(R.id.indicator_shuffle);
		if (shuffleIcon != null) {
			shuffleIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		final ImageView repeatIcon = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatIcon != null) {
			repeatIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		final TextView totalTime = (TextView)findViewById(R.id.time_total);
		if (totalTime != null) {
			totalTime.setTextColor(activeColor);
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio587344_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	public boolean onContextItemSelected(final MenuItem item) {
		// Each context-menu item carries the track index as its item ID and the action as its
		// group ID. onCreateTrackContextMenu adds groups 1 to 4 and 6; the other groups are
		// handled here as well.
		final int trackIndex = item.getItemId();
		if (trackIndex == -1) {
			return super.onContextItemSelected(item);
		}
		switch (item.getGroupId()) {
			case 1:
				// Setting a sound needs write-settings first. Without it, the system screen is
				// requested, and onActivityResult continues with the storage step.
				if (ringtoneEnabled) {
					if (canWriteSettings()) {
						requestStorageThenSet(REQUESTCODE_PERMISSION_RINGTONE, trackIndex);
					}
					else {
						requestWriteSettings(REQUESTCODE_PERMISSION_RINGTONE, trackIndex);
					}
				}
				break;
			case 2:
				if (notificationEnabled) {
					if (canWriteSettings()) {
						requestStorageThenSet(REQUESTCODE_PERMISSION_NOTIFICATION, trackIndex);
					}
					else {
						requestWriteSettings(REQUESTCODE_PERMISSION_NOTIFICATION, trackIndex);
					}
				}
				break;
			case 3:
				if (alarmEnabled) {
					if (canWriteSettings()) {
						requestStorageThenSet(REQUESTCODE_PERMISSION_ALARM, trackIndex);
					}
					else {
						requestWriteSettings(REQUESTCODE_PERMISSION_ALARM, trackIndex);
					}
				}
				break;
			case 4:
				if (shareEnabled) {
					Intent intent = null;
					if (playlist != null) {
						final AudioItem trackItem = playlist.getItem(trackIndex);
						if (trackItem != null) {
							String message = describeItem(trackItem);
							// describeItem always wraps its text, so this app-title fallback is
							// used only if the formatted string comes out empty.
							if (message.length() == 0) {
								message = getString(R.string.listening_to, AppTitles.getTitle(this, accentColor));
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, message);
						}
						else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (intent != null) {
						startActivity(intent);
					}
				}
				break;
			case 6:
				if (playlist != null) {
					final AudioItem trackItem = playlist.getItem(trackIndex);
					if (trackItem != null) {
						trackItem.type.isLiveStream();
						this.trackInfoItem = trackItem;
						// Only the item is recorded here; onPrepareDialog for the progress dialog
						// starts the actual fetch.
						showDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
				break;
			case 11:
				if (playlist != null) {
					final AudioItem playlistItem = playlist.getItem(trackIndex);
					if (playlistItem != null && playlistItem.isCacheable() && !playlistItem.type.isLiveStream()) {
						// Each PendingIntent gets a fresh request code from IdGenerator, so the
						// play intent and the nested load intent do not replace PendingIntents
						// made earlier for other tracks.
						final int callbackIntentRequestCode = IdGenerator.next();
						final Playlist p = playlist;
						final String title = playlistItem.title;
						final Intent playIntent = new Intent("com.elravia.new_music_marwa_loud.audio.action.PLAY",
							null, this, AudioService.class);
						playIntent.putExtra("com.elravia.new_music_marwa_loud.extra.TRACK_INDEX", trackIndex);
						playIntent.putExtra("com.elravia.new_music_marwa_loud.extra.PLAYER_TYPE", 0);
						if (p != null) {
							playIntent.putExtra("com.elravia.new_music_marwa_loud.extra.PLAYLIST_ID", p.id);
						}
						playIntent.putExtra("com.elravia.new_music_marwa_loud.extra.PLAYLIST_MANAGER_PREFIX",
							Audio587344_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty()) {
							playIntent.putExtra("com.elravia.new_music_marwa_loud.extra.TITLE", title);
						}
						// The play request carries a PendingIntent that reloads this playlist's
						// JSON file, so the service can rebuild the playlist when it acts on the
						// callback.
						final Intent loadIntent = Audio587344_PlaylistManager.createLoadIntent(this, "Audio587344_playlist.json");
						playIntent.putExtra("com.elravia.new_music_marwa_loud.extra.PLAYLIST_LOAD_INTENT",
							PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

						final PendingIntent callbackIntent = PendingIntent.getService(this,
							callbackIntentRequestCode, playIntent, 0);
						if (callbackIntent == null) {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							return true;
						}
						// Bound, the cache service is called directly; otherwise a DOWNLOAD intent
						// with AUTOPLAY true and the same callback starts it.
						if (cacheService != null) {
							cacheService.download(playlistItem.uri, false, true, callbackIntent);
						}
						else {
							final Intent cacheIntent = new Intent("com.elravia.new_music_marwa_loud.AudioCache.action.DOWNLOAD",
								null, getApplicationContext(), AudioCacheService.class);
							cacheIntent.putExtra("com.elravia.new_music_marwa_loud.extra.FROM_URI", playlistItem.uri);
							cacheIntent.putExtra("com.elravia.new_music_marwa_loud.extra.AUTOPLAY", true);
							cacheIntent.putExtra("com.elravia.new_music_marwa_loud.extra.AUTOPLAY_INTENT", callbackIntent);
							startService(cacheIntent);
						}
						getEventName();
						getActivityTitleForAnalytics();
					}
				}
				break;
			case 12:
				if (playlist != null) {
					// Download only, with AUTOPLAY false. Live streams and items that are not
					// cacheable are skipped.
					final AudioItem playlistItem = playlist.getItem(trackIndex);
					if (playlistItem != null && playlistItem.isCacheable() && !playlistItem.type.isLiveStream()) {
						if (cacheService != null) {
							cacheService.download(playlistItem.uri);
						}
						else {
							final Intent intent = new Intent("com.elravia.new_music_marwa_loud.AudioCache.action.DOWNLOAD",
								null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.elravia.new_music_marwa_loud.extra.FROM_URI", playlistItem.uri);
							intent.putExtra("com.elravia.new_music_marwa_loud.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
				break;
			case 13:
				// Cancelling needs a bound cache service; otherwise nothing happens.
				if (playlist != null && cacheService != null) {
					final AudioItem playlistItem = playlist.getItem(trackIndex);
					if (playlistItem != null) {
						cacheService.cancel(playlistItem.uri);
					}
				}
				break;
			case 14:
			case 15:
				playTrack(trackIndex);
				getEventName();
				getActivityTitleForAnalytics();
				break;
			case 16:
				// Pause and stop act only when the service holds this playlist and the chosen
				// track is its current one.
				if (audioService != null && playlist != null
					&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
				break;
			case 17:
				if (audioService != null && playlist != null
					&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				break;
			case 18:
				if (audioService != null && playlist != null) {
					boolean changed = false;
					// Rewinding the current track seeks the service to 0 and resets the cached
					// position. Any other track only has its cached position reset, which needs a
					// bound cache service. The list redraws only if something changed.
					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						if (cacheService != null) {
							cacheService.setPosition(playlist.getItemUri(trackIndex), 0);
						}
						changed = true;
					}
					else if (cacheService != null) {
						cacheService.setPosition(playlist.getItemUri(trackIndex), 0);
						changed = true;
					}
					if (changed) {
						final RecyclerView.Adapter a = recyclerView.getAdapter();
						if (a != null) {
							a.notifyDataSetChanged();
						}
					}
				}
				break;
			case 19:
				if (playlist != null) {
					final AudioItem playlistItem = playlist.getItem(trackIndex);
					if (playlistItem != null) {
						// Deleting works with or without a binding: directly when bound, otherwise
						// through a DELETE intent.
						if (cacheService != null) {
							cacheService.delete(playlistItem.uri);
						}
						else {
							final Intent intent = new Intent("com.elravia.new_music_marwa_loud.AudioCache.action.DELETE",
								null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.elravia.new_music_marwa_loud.extra.FROM_URI", playlistItem.uri);
							startService(intent);
						}
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
		}
		return true;
	}

	@Override
	protected Dialog onCreateDialog(final int id) {
		final Dialog result;
		switch(id) {
			case DIALOG_TRACK_INFO:
				final LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

				result = new android.support.v7.app.AlertDialog.Builder(this)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(final DialogInterface dialog, final int which) {
							// Both the OK button and cancelling clear showingTrackInfo, so a later
							// save does not bring the dialog back.
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(final DialogInterface dialog) {
							showingTrackInfo = false;
						}
					})
					.create();
				break;
			case DIALOG_GETTING_TRACK_INFO:
				final ProgressDialog dialog = new ProgressDialog(this);
				dialog.setMessage(getString(R.string.getting_track_info));
				dialog.setIndeterminate(true);
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(final DialogInterface arg0) {
						// Cancelling stops the fetch only if one is running; it also clears
						// trackInfoItem so the dialog does not come back after recreation.
						if (infoTask != null) {
							infoTask.cancel(true);
							infoTask = null;
							trackInfoItem = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				});
				result = dialog;
				break;
			default:
				result = super.onCreateDialog(id);
				break;
		}
		return result;
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		final MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// The share check is repeated inside; either way the share item shows as an action with
		// the share icon.
		if (shareMenuEnabled) {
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
		// refreshItem is kept only when the refresh action is needed; a spinner requested before
		// the menu existed starts now.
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
	protected void onDestroy() {
		// The fetch is cancelled so it cannot post a dialog for a destroyed activity.
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		trackInfoItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		boolean result = true;
		switch (item.getItemId()) {
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;
			case R.id.refresh:
				// Refresh first stores the list position and track, then asks the manager to
				// expand the playlist again.
				savePlaybackState();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				}
				else {
					result = false;
				}
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				}
				else {
					result = false;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				}
				else {
					result = false;
				}
				break;
			case R.id.share:
				// The message prefers the service's now-playing text while it is prepared and adds
				// the uri of a remote current item; otherwise it describes our current item. If
				// both give nothing, the app title is used.
				String message = "";
				if (audioService != null && audioService.isPrepared()) {
					final String playbackSpot = audioService.getNowPlayingText();
					if (playbackSpot != null && playbackSpot.length() > 0 && !playbackSpot.equals(getString(R.string.no_track))) {
						message = getString(R.string.listening_to, playbackSpot);
					}
					final AudioItem current = audioService.getCurrentItem();
					if (current != null && current.isRemote()) {
						if (message.length() > 0) {
							message += " ";
						}
						message += current.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1) {
					message = describeItem(playlist.getCurrentItem());
				}
				if (message.length() == 0) {
					message = getString(R.string.listening_to, AppTitles.getTitle(this, accentColor));
				}

				final Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, message);
				startActivity(intent);
				break;
			case R.id.shuffle_mode_off:
				// Both shuffle entries still return false, so super.onOptionsItemSelected also
				// receives them.
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				result = false;
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				result = false;
				break;
			case R.id.stop:
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				break;
			default:
				result = false;
				break;
		}

		if (!result) {
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Saves the list position and current track whenever the screen loses focus;
		// setupPlaylistAdapter reads the position back.
		savePlaybackState();
		retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(final int id, final Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		if (id == DIALOG_TRACK_INFO) {
			// Each metadata section, with its heading, divider and text, is shown only when its
			// text is non-empty.
			if (showingTrackInfo && trackInfoView != null) {
				TextView v = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (v != null) {
					v.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
				}
				View header = trackInfoView.findViewById(R.id.artist_heading);
				View divider = trackInfoView.findViewById(R.id.artist_line);
				TextView text = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (header != null) {
						header.setVisibility(View.VISIBLE);
					}
					if (divider != null) {
						divider.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(trackInfoArtist);
						text.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (header != null) {
						header.setVisibility(View.GONE);
					}
					if (divider != null) {
						divider.setVisibility(View.GONE);
					}
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}
				header = trackInfoView.findViewById(R.id.album_heading);
				divider = trackInfoView.findViewById(R.id.album_line);
				text = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (header != null) {
						header.setVisibility(View.VISIBLE);
					}
					if (divider != null) {
						divider.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(trackInfoAlbum);
						text.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (header != null) {
						header.setVisibility(View.GONE);
					}
					if (divider != null) {
						divider.setVisibility(View.GONE);
					}
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}
				header = trackInfoView.findViewById(R.id.year_heading);
				divider = trackInfoView.findViewById(R.id.year_line);
				text = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (header != null) {
						header.setVisibility(View.VISIBLE);
					}
					if (divider != null) {
						divider.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(trackInfoYear);
						text.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (header != null) {
						header.setVisibility(View.GONE);
					}
					if (divider != null) {
						divider.setVisibility(View.GONE);
					}
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}
				header = trackInfoView.findViewById(R.id.shoutcast_heading);
				divider = trackInfoView.findViewById(R.id.shoutcast_line);
				text = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (header != null) {
						header.setVisibility(View.VISIBLE);
					}
					if (divider != null) {
						divider.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(trackInfoShoutcast);
						text.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (header != null) {
						header.setVisibility(View.GONE);
					}
					if (divider != null) {
						divider.setVisibility(View.GONE);
					}
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}
				header = trackInfoView.findViewById(R.id.description_heading);
				divider = trackInfoView.findViewById(R.id.description_line);
				text = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (header != null) {
						header.setVisibility(View.VISIBLE);
					}
					if (divider != null) {
						divider.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(trackInfoDescription);
						text.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// The scroll is posted so it runs after the dialog's layout; before
							// that the scroll view cannot reach the saved offset.
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else {
					if (header != null) {
						header.setVisibility(View.GONE);
					}
					if (divider != null) {
						divider.setVisibility(View.GONE);
					}
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}
			}
		}
		else if (id == DIALOG_GETTING_TRACK_INFO) {
			final AudioItem item = trackInfoItem;
			if (item != null) {
				// Live streams go to Downloader, unless the uri is null or matches lastBadHtml, in
				// which case the dialog opens with empty stream info.
				if (item.type.isLiveStream()) {
					if (isNewHtml(item.uri)) {
						this.trackInfoItem = item;
						final Audio587344DownloadCallback callback = new Audio587344DownloadCallback(this, item);
						final Downloader task = new Downloader(callback);
						infoTask = task;
						task.execute(new String[]{item.uri});
					}
					else {
						showTrackInfo(item, DownloadResult.empty());
					}
					return;
				}
				this.trackInfoItem = item;
				final Audio587344TrackInfoListener callback = new Audio587344TrackInfoListener(this, item);
				if (item.isAsset()) {
					final AssetMetadataTask task = new AssetMetadataTask(callback);
					infoTask = task;
					try {
						final String fileName = item.uri;
						final String folder = playlist != null ? playlist.folder : null;
						// Assets are opened relative to the playlist folder. For example, folder
						// "music" and uri "a.mp3" open "music/a.mp3", and an empty or null folder
						// opens "a.mp3".
						final String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
						task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
					}
					catch (final IOException ex) {
						// If the asset cannot be opened, the fetch state is cleared and a no-info
						// task is posted instead.
						ex.printStackTrace();
						infoTask = null;
						this.trackInfoItem = null;
						if (handler != null) {
							handler.post(new Audio587344NoTrackInfoTask(this, item));
						}
					}
					return;
				}
				// Anything that is neither a live stream nor an asset is read as remote metadata
				// from its uri.
				final RemoteMetadataTask task = new RemoteMetadataTask(callback);
				infoTask = task;
				task.execute(new String[]{item.uri});
			}
			else if (handler != null) {
				handler.post(new Audio587344ToastTask(this));
			}
		}
	}

	private void showToast(final String message) {
		// Null or empty messages are ignored; setShuffleMode and setRepeatMode pass null from the
		// options menu to stay silent.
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

	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {
		final MenuItem shufOption = menu.findItem(R.id.shuffle_mode);
		if (shufOption != null) {
			final SubMenu shufMenu = shufOption.getSubMenu();
			if (shufMenu != null) {
				// The checked entries mirror the stored modes each time the menu opens; any repeat
				// mode other than ONE_TRACK and ALL_TRACKS checks "off".
				final MenuItem menuItem =
					getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
						shufMenu.findItem(R.id.shuffle_mode_off) :
						shufMenu.findItem(R.id.shuffle_mode_on);
				if (menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}
		final MenuItem repOption = menu.findItem(R.id.repeat_mode);
		if (repOption != null) {
			final SubMenu repMenu = repOption.getSubMenu();
			if (repMenu != null) {
				final Playlist.RepeatMode mode = getRepeatMode();
				int itemId = R.id.repeat_mode_off;
				switch (mode) {
					case ONE_TRACK:
						itemId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						itemId = R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				final MenuItem menuItem = repMenu.findItem(itemId);
				if (menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(final int requestCode, final String permissions[], final int[] grantResults) {
		switch (requestCode) {
			case REQUESTCODE_PERMISSION_RINGTONE:
			{
				// A denial, or an empty result from an interrupted request, does nothing; in every
				// case, including the default one, the pending values are cleared below.
				if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneFromItem(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case REQUESTCODE_PERMISSION_NOTIFICATION:
			{
				if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneFromItem(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case REQUESTCODE_PERMISSION_ALARM:
			{
				if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneFromItem(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default:
			{
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}
		pendingPermissionCode = -1;
		pendingPermissionTrack = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Only expandable playlists react. If the last status was EXPANDED the tracks are expanded
		// again, and if SAVED the file is reloaded with the one-day age.
		if (playlistExpandable) {
			AdManager.refresh();
			final PlaylistStatus status = Audio587344_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(final Bundle state) {
		super.onRestoreInstanceState(state);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Marks that the instance is being retained across a configuration change; onPause clears
		// it.
		this.retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(final Bundle outState)
	{
		super.onSaveInstanceState(outState);
		if (trackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is captured only while the track-info dialog is showing; otherwise the
		// previous value is saved.
		if (showingTrackInfo && trackInfoView != null) {
			final View title = trackInfoView.findViewById(R.id.scrollview);
			if (title != null) {
				trackInfoScrollY = title.getScrollY();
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
	protected void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		// Binding with BIND_AUTO_CREATE creates the service if needed; the START action and player
		// type 0 travel with the binding intent.
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			final Intent intent = new Intent("com.elravia.new_music_marwa_loud.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.elravia.new_music_marwa_loud.extra.PLAYER_TYPE", 0);
			bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is registered only if the last onStop cleared it, so repeated onStart
		// calls do not register twice.
		if (audioServiceReceiver == null) {
			final IntentFilter filter = new IntentFilter("com.elravia.new_music_marwa_loud.broadcast.STATE_CHANGED");
			filter.addAction("com.elravia.new_music_marwa_loud.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.elravia.new_music_marwa_loud.broadcast.POSITION_CHANGED");
			filter.addAction("com.elravia.new_music_marwa_loud.broadcast.TRACK_CHANGED");
			filter.addAction("com.elravia.new_music_marwa_loud.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (ringtoneReceiver == null) {
			final IntentFilter filter = new IntentFilter("com.elravia.new_music_marwa_loud.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.elravia.new_music_marwa_loud.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}

		if (playlistReceiver == null) {
			final IntentFilter playlistFilter = new IntentFilter("com.elravia.new_music_marwa_loud.Audio587344.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistFilter.addAction("com.elravia.new_music_marwa_loud.Audio587344.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistFilter.addAction("com.elravia.new_music_marwa_loud.Audio587344.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistFilter.addAction("com.elravia.new_music_marwa_loud.Audio587344.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistFilter.addAction("com.elravia.new_music_marwa_loud.Audio587344.PlaylistManager.broadcast.ERROR");
			playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
			}
		}
		// Runs before the binding completes, so it reflects the previous service reference or
		// resets the controls; onServiceConnected refreshes them again.
		updateNowPlayingUi();
	}

	@Override
	protected void onStop()
	{
		super.onStop();

		// The playlist is saved on leaving unless the manager is already saving or expanding,
		// which would write the same file.
		if (playlistExpandable && !Audio587344_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// Unbinding drops the connection, and both flags reset so the next onStart binds again.
		if (serviceBound) {
			unbindService(serviceConnection);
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

		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Cached views are dropped here; the setters and updateNowPlayingUi look them up again.
		trackTitleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Reconciles the cache service's records for every track with the files actually on storage
	 * and with what the service is playing, and returns whether anything changed. activity must be
	 * set before execute. onPostExecute redraws the list when changes were made and the task was
	 * not cancelled.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio587344 activity;

		// Methods
		@Override
		protected final Object doInBackground(final Object[] params) {
			final Playlist playlist = activity.playlist;
			boolean changed = false;
			if (playlist != null && activity.cacheService != null) {
				final boolean storageAvailable = NetworkUtils.isStorageAvailable();
				final boolean connected = NetworkUtils.isConnected();
				if (activity.audioService != null) {
					final boolean playingPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					final AudioItem currentItem = playingPlaylist ? activity.audioService.getCurrentItem() :
						AudioItem.empty();
					final int trackCount = activity.playlist.size();
					// The loop checks isCancelled on each track, so cancelling in onStop stops it
					// between tracks.
					for (int trackIndex = 0; trackIndex < trackCount && !isCancelled(); trackIndex++) {
						final AudioItem item = activity.playlist.getItem(trackIndex);
						if (item != null) {
							final String uri = item.uri;
							final boolean isCurrentTrack = item.isSameAs(currentItem);

							final AudioCacheService cacheService = activity.cacheService;
							if (cacheService.hasItem(uri)) {
								final CacheItem cacheItem = cacheService.getStatus(uri);

								if (cacheItem.downloaded) {
									// A record marked downloaded whose file is gone, or whose
									// storage is unavailable, loses the flag.
									if (!(storageAvailable && activity.cacheFileExists(cacheItem.fileName))) {
										cacheService.setDownloaded(uri, false);
										changed = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (storageAvailable && activity.cacheFileExists(cacheItem.fileName)) {
										cacheService.setDownloaded(uri, true);
									}
									else {
										cacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								final CacheItem.CacheState state = cacheItem.state;
								// Queued items resume downloading only while connected and only if
								// they are cacheable and not live streams.
								if (connected && state == CacheItem.CacheState.QUEUED) {
									if (item.isCacheable() && !item.type.isLiveStream()) {
										cacheService.download(item.uri);
									}
								}
								else if ((state == CacheItem.CacheState.PLAYING ||
									state == CacheItem.CacheState.STREAMING) && (!playingPlaylist || !isCurrentTrack)) {
									cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							// The current track's status then follows the service: STREAMING or
							// PLAYING while playing, PAUSED while paused.
							if (playingPlaylist && isCurrentTrack) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
									}
									else {
										cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
									}
									changed = true;
								}
								else if (activity.audioService.isPaused()) {
									cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				}
				else {
					// Without a service, only the file checks run; continue skips tracks whose
					// records already agree with storage, so only real corrections set changed.
					final int trackCount = activity.playlist.size();
					for (int trackIndex = 0; trackIndex < trackCount && !isCancelled(); trackIndex++) {
						final AudioItem item = activity.playlist.getItem(trackIndex);
						if (item != null) {
							final String uri = item.uri;

							final AudioCacheService cacheService = activity.cacheService;
							if (cacheService.hasItem(uri)) {
								final CacheItem cacheItem = cacheService.getStatus(uri);
								if (cacheItem.downloaded) {
									if (storageAvailable && activity.cacheFileExists(cacheItem.fileName)) {
										continue;
									}
									cacheService.setDownloaded(uri, false);
								}
								else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (storageAvailable && activity.cacheFileExists(cacheItem.fileName)) {
										cacheService.setDownloaded(uri, true);
									}
									else {
										cacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			}
			else if (activity.playlist != null) {
				final AudioCacheService cacheService = activity.cacheService;
			}

			return new Boolean(changed);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(final Object result) {
			final Boolean changed = (Boolean)result;
			if (!isCancelled() && changed && activity.recyclerView != null) {
				final RecyclerView.Adapter a = activity.recyclerView.getAdapter();
				if (a != null) {
					a.notifyDataSetChanged();
				}
			}
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			// Every broadcast is ignored unless the service holds this playlist, so another
			// screen's playback does not touch these controls.
			if (!isPlayingThisPlaylist()) {
				return;
			}

			if ("com.elravia.new_music_marwa_loud.broadcast.STATE_CHANGED".equals(action)) {
				final String state = intent.getStringExtra("com.elravia.new_music_marwa_loud.extra.STATE");
				intent.getIntExtra("com.elravia.new_music_marwa_loud.extra.PLAYER_TYPE", 0);
				// valueOf throws if the state extra is missing or not a PlayState name.
				final AudioService.PlayState playState = AudioService.PlayState.valueOf(state);

				switch (playState) {
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopTitleBlink();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;
					case Stopped:
						resetSeekBar();
						updatePlayPauseButtons(false);
						stopTitleBlink();
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					case Playing:
						updateNowPlayingUi();
						updatePlayPauseButtons(true);
						stopTitleBlink();
						break;
					case Paused:
						updatePlayPauseButtons(false);
						if (titleBlinker != null) {
							titleBlinker.start();
						}
						break;
					default:
						break;
				}
				// After every state change the list redraws so rows can reflect the new state.
				final RecyclerView.Adapter a = recyclerView.getAdapter();
				if (a != null) {
					a.notifyDataSetChanged();
				}
			}
			else if ("com.elravia.new_music_marwa_loud.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// A missing position extra counts as 0.
					final int position = intent.getIntExtra("com.elravia.new_music_marwa_loud.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					final String time = TimeFormatter.format(position);
					setCurrentTime(time);
				}
			}
			else if ("com.elravia.new_music_marwa_loud.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.elravia.new_music_marwa_loud.extra.NOW_PLAYING_TEXT");
				// Empty text shows no_track. While the service is stopped and a track title is
				// shown, the title is blanked instead of showing the new text.
				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				}
				else if (audioService != null && audioService.getPlayState() == AudioService.PlayState.Stopped
					&& statusText != null && !statusText.equals(getString(R.string.no_track))) {
					text = "";
				}
				setTrackTitle(text);
			}
			else if ("com.elravia.new_music_marwa_loud.broadcast.TRACK_CHANGED".equals(action)) {
			}
			else if ("com.elravia.new_music_marwa_loud.broadcast.ERROR".equals(action)) {
				final String error = intent.getStringExtra("com.elravia.new_music_marwa_loud.extra.ERROR_MESSAGE");
				if (error != null) {
					// A missing error message leaves the title as it is.
					setTrackTitle(error);
				}
			}
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			if ("com.elravia.new_music_marwa_loud.Audio587344.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// samePlaylist is worked out before the playlist field is replaced; it is true
				// when the service has no playlist or holds the same one, and only then is the new
				// instance handed over.
				final boolean samePlaylist = audioService != null &&
					(audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
				final Playlist.RepeatMode savedRepeatMode = getRepeatMode();
				final Playlist.ShuffleMode savedShuffleMode = getShuffleMode();
				final Playlist saved = Audio587344_PlaylistManager.getCurrentPlaylist();
				if (saved != null) {
					playlist = saved;
					// The stored modes override whatever the loaded playlist carried, so the
					// user's last choice survives a reload.
					playlist.repeatMode = savedRepeatMode;
					playlist.shuffleMode = savedShuffleMode;
					syncWithServicePlaylist(playlist);
					setupPlaylistAdapter();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					// Saved straight away after loading, and updateNowPlayingUi refreshes the
					// controls before the blinker is restarted for a paused service.
					savePlaylist();
					if (samePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					updateNowPlayingUi();
					if (audioService != null && isPlayingThisPlaylist()
						&& audioService.getPlayState() == AudioService.PlayState.Paused) {
						if (titleBlinker != null) {
							titleBlinker.start();
						}
					}
				}
			}
			else if ("com.elravia.new_music_marwa_loud.Audio587344.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No usable saved playlist, so the tracks are expanded from the resources instead.
				expandPlaylist();
			}
			else if ("com.elravia.new_music_marwa_loud.Audio587344.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same adoption as for PLAYLIST_LOADED, minus the save, since expandPlaylist
				// already asked the manager to save; the spinner stops whether or not a playlist
				// arrived.
				final boolean samePlaylist = audioService != null &&
					(audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
				final Playlist.RepeatMode savedRepeatMode = getRepeatMode();
				final Playlist.ShuffleMode savedShuffleMode = getShuffleMode();
				final Playlist saved = Audio587344_PlaylistManager.getCurrentPlaylist();
				if (saved != null) {
					playlist = saved;
					playlist.repeatMode = savedRepeatMode;
					playlist.shuffleMode = savedShuffleMode;
					syncWithServicePlaylist(playlist);
					setupPlaylistAdapter();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					if (samePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				stopRefreshAnimation();
			}
			else if ("com.elravia.new_music_marwa_loud.Audio587344.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			}
			else if ("com.elravia.new_music_marwa_loud.Audio587344.PlaylistManager.broadcast.ERROR".equals(action)) {
				final String statusString = intent.getStringExtra("com.elravia.new_music_marwa_loud.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					final PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status) {
						case ERROR_LOADING:
						case ERROR_SAVING:
							break;
						case ERROR_EXPANDING:
							// Only a failed expansion needs the spinner stopped; load and save
							// errors are left without handling.
							stopRefreshAnimation();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	/*
	 * Carries the service's current track and play state over to the given playlist,
	 * then hands that playlist to the service.
	 */
	private void syncWithServicePlaylist(final Playlist list) {
		if (audioService != null && list != null) {
			final Playlist serviceList = audioService.getPlaylist();
			if (serviceList != null) {
				// Carries the service's current track over only when the service list differs from
				// ours but still isSameAs the new one. If the service's index is -1 or points at a
				// different item than the one it plays, the item is searched for in the new list,
				// first as an item and then by uri; an index that is not valid in the new list is
				// not applied.
				Playlist.ensureInitialized();
				if (!serviceList.isEqualTo(playlist)) {
					if (!serviceList.isSameAs(list)) {
						return;
					}
					int index = serviceList.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(serviceList.getItem(index), audioService.getCurrentItem())) {
						final AudioItem current = audioService.getCurrentItem();
						if (current != null) {
							index = list.indexOf(current);
							if (index == -1) {
								index = list.indexOfUri(current.uri);
							}
						}
						else {
							index = -1;
						}
					}
					if (list.isValidIndex(index)) {
						list.setCurrentIndex(index);
					}
				}
				// The play state is copied whenever the service has a playlist, even when the
				// lists are equal.
				list.playState = audioService.getPlayState();
			}
			// startIndex is reset after every handover, so playback from here starts at 0.
			audioService.setPlaylist(list);
			audioService.startIndex = 0;
		}
	}

	private void setupPlaylistAdapter() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			// The adapter is created once; later calls only swap in the current playlist.
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
				playlist, R.layout.audio_list_row_audio587344));
		}
		else {
			final PlaylistAdapter audioAdapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (audioAdapter != null) {
				audioAdapter.setPlaylist(playlist);
			}
		}

		// Restore UI state
		final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			// Restores the top item saved by savePlaybackState, defaulting to 0.
			final int scrollItem = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(scrollItem);
			}
		}

		if (playlist != null && audioService != null) {
			// Auto-play starts only when the service is stopped, or paused on a different
			// playlist, so it never interrupts this playlist. The request is cleared either way.
			if (autoPlayTrack >= 0) {
				final boolean playlistMatch = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() ||
					(audioService.isPaused() && !playlistMatch)) {

					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			}
			else {
				// Without a pending auto-play, pendingAutoPlay is left as it is.
				if (!pendingAutoPlay) {
					return;
				}
				final boolean playlistMatch = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() ||
					(audioService.isPaused() && !playlistMatch)) {

					playTrack(0);
				}
			}
			pendingAutoPlay = false;
		}
	}

	@Override
	public void onTrackClick(final int trackIndex) {
		// Negative indices are ignored.
		if (trackIndex < 0) {
			return;
		}
		playTrack(trackIndex);
		getEventName();
		getActivityTitleForAnalytics();
	}

	private void playTrack(final int trackIndex)
	{
		if (playlist != null) {
			// The index is set on the playlist first, but the item is read from the adapter, so
			// nothing plays until the adapter exists.
			playlist.setCurrentIndex(trackIndex);
		}
		final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		final AudioItem item = adapter != null ? adapter.getItem(trackIndex) : null;
		if (item != null && audioService != null) {
			final Intent intent;
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);
			intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.elravia.new_music_marwa_loud.extra.TRACK_INDEX", trackIndex);
			startService(intent);
			// The title view is dropped so updateNowPlayingUi looks it up again.
			trackTitleView = null;
			// If not yet bound, the play intent itself is used to bind, and onServiceConnected
			// refreshes the controls when the binding completes.
			if (!serviceBound) {
				serviceBinding = true;
				bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
			}
			else {
				updateNowPlayingUi();
			}
		}
	}

	@Override
	public void onCreateTrackContextMenu(final ContextMenu menu, final int trackIndex) {
		// Group IDs 6 and 1 to 4 match the cases in onContextItemSelected, and the track index
		// rides in each item ID. An invalid index gives an empty menu.
		if (playlist != null && playlist.isValidIndex(trackIndex)) {
			final AudioItem playlistItem = playlist.getItem(trackIndex);
			if (playlistItem != null) {
				menu.setHeaderTitle(playlistItem.title);
				menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneEnabled && hasTelephony()) {
				menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
			}
		}
	}

	private void stopTitleBlink() {
		// Blinking stops only once the time view has been looked up, and the view is left visible.
		if (titleBlinker != null && currentTimeView != null) {
			titleBlinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void savePlaybackState() {
		if (layoutManager != null) {
			// -1 means no item is completely visible, so position 0 is stored.
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1) {
				listIndex = 0;
			}

			final SharedPreferences state =
				getPreferences(MODE_PRIVATE);
			if (state != null) {
				final SharedPreferences.Editor editor = state.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);

					if (playlist != null) {
						// The play state and current index are stored only when a playlist exists.
						editor.putString("playerState", playlist.playState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	@Override
	public String[] getParentClassNamesArray() {
		final Resources res = getResources();
		// The parent classes come from a string-array resource, not from code.
		final String[] classes = res.getStringArray(R.array.activity_000_classes);
		return classes;
	}

	@Override
	protected boolean isParentReachable() {
		return activityHelper.isParentReachable(this, "material");
	}

	@Override
	protected void onUserLeaveHint() {
	}
}
