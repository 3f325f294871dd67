/*
 * Drives one playlist screen. onCreate restores the saved state and either builds the list from
 * the resource arrays or asks the playlist manager for it; the manager answers through
 * PlaylistManagerReceiver. onStart binds AudioService and registers both receivers, and onStop
 * undoes that and saves an expandable list. The service and the activity may share one Playlist
 * object, so index, play state and modes are kept in step. Track info moves through trackInfoItem,
 * dialog 3 (fetch with progress) and the trackInfo fields shown by dialog 2, which the instance
 * state keeps across recreation.
 */
package com.elravia.new_music_marwa_loud;

import android.app.Dialog;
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
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.elravia.new_music_marwa_loud.AudioService.PlayState;
import com.elravia.new_music_marwa_loud.Playlist.AdvanceReason;
import com.elravia.new_music_marwa_loud.Playlist.LoadMode;
import com.elravia.new_music_marwa_loud.Playlist.PlaylistBuilder;
import com.elravia.new_music_marwa_loud.Playlist.RepeatMode;
import com.elravia.new_music_marwa_loud.Playlist.ShuffleMode;

import java.io.IOException;

/**
 * Playlist screen with transport controls. Playback runs in AudioService, bound while the activity
 * is started. The list is built directly from the Audio587329 resource arrays, or through
 * Audio587329_PlaylistManager when those arrays make it expandable. Track info is fetched by the
 * tasks and shown through Audio587329DownloadCallback, Audio587329TrackInfoListener,
 * Audio587329NoTrackInfoTask and Audio587329ToastTask.
 */
public class Audio587329 extends AndromoActivity implements View.OnClickListener,
		PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnTrackContextListener {
	/**
	 * Prefix for manager actions and broadcasts, e.g. MANAGER + "action.LOAD".
	 */
	private static final String MANAGER = "com.elravia.new_music_marwa_loud.Audio587329.PlaylistManager.";
	/**
	 * Prefix for manager intent extras such as FILENAME and STATUS.
	 */
	private static final String EXTRA = "com.elravia.new_music_marwa_loud.PlaylistManager.extra.";
	/**
	 * Prefix for service actions, broadcasts and extras, and for the ringtone service's extras.
	 */
	private static final String APP = "com.elravia.new_music_marwa_loud.";
	/**
	 * Name given to every PlaylistBuilder on this screen.
	 */
	private static final String FOLDER = "Audio587329/playlist_1026149_879380_587329";
	/**
	 * File the manager loads from and saves to.
	 */
	private static final String FILENAME = "Audio587329_playlist.json";
	/**
	 * Shared by all instances; the helper holds no state.
	 */
	private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();
	/**
	 * -1 until onCreate resolves the app label id; the share text falls back to that title.
	 */
	int titleIndex = -1;
	/**
	 * Contents of dialog 2; this field and the six below are saved with the instance state so the
	 * dialog survives recreation.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info dialog 3 fetches; while non-null it is saved as GettingTrackInfo.
	 */
	AudioItem trackInfoItem;
	/**
	 * The running fetch, cancelled when dialog 3 is cancelled or the activity is destroyed.
	 */
	MetadataTask metadataTask;
	/**
	 * volatile, so a write from another thread is seen by isNewHtml on the main thread.
	 */
	volatile String lastBadHtml;
	/**
	 * True while dialog 2 is open or should be shown again after recreation.
	 */
	boolean showingTrackInfo;
	/** -1 while no ringtone request is parked. */
	private int requestCode = -1;
	/**
	 * List position that the parked sound request is for; -1 when none is parked.
	 */
	private int pendingPosition = -1;
	private Playlist playlist;
	private AudioService audioService;
	private Toast toast;
	private TextView trackTitleView;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private SeekBar seekBar;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private int toolbarColor;
	/** Both colours start the same; applyThemeColor replaces them from the toolbar theme. */
	private int activeColor = 0xDFFFFFFF;
	private int inactiveColor = 0xDFFFFFFF;
	private boolean serviceBound;
	/**
	 * Stops onStart from binding twice while a bind is under way; onStop clears it with
	 * serviceBound.
	 */
	private boolean serviceBinding;
	private boolean showRingtoneItem = true;
	private boolean showNotificationItem = true;
	private boolean showAlarmItem = true;
	private boolean showShareItem = true;
	private boolean showShareActionItem = true;
	/**
	 * Visibility the next blink tick applies.
	 */
	private boolean blinkVisible;
	/**
	 * Created with the activity on the main thread, so runnables posted from callbacks run there.
	 */
	private final Handler handler = new Handler();
	/**
	 * Last text put in the title view; saved as StatusText.
	 */
	private String statusText;
	private AudioServiceReceiver audioServiceReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * Whether the list comes through the manager instead of straight from the resources.
	 */
	private boolean playlistExpandable;
	private boolean startFromFirst;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * The refresh menu item; null before the menu exists or when needRefresh is false.
	 */
	private MenuItem refreshItem;
	/**
	 * A spinner requested before the menu existed; it is saved so it resumes after recreation.
	 */
	private boolean refreshPending;
	/**
	 * Whether the menu keeps the refresh item; set for expandable lists.
	 */
	private boolean needRefresh;
	/**
	 * Content view of dialog 2, inflated in onCreateDialog.
	 */
	private View trackInfoView;
	/** The track the launch intent asks to play, or -1. */
	private int autoPlayTrack = -1;
	private LocalBroadcastManager broadcastManager;

	/**
	 * Runs whenever the playback service binds. It adopts the service's copy of the playlist when it
	 * is the same list, so both share one current index and state.
	 */
	private final ServiceConnection playbackConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(final ComponentName componentName, final IBinder binder) {
			// The cast assumes the service's binder is a ServiceBinder.
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			serviceBound = true;
			refreshPlaybackUi();
			// A paused track of this playlist is shown by blinking the elapsed time.
			if (audioService != null && isPlayingCurrent() && audioService.getPlayState() == PlayState.Paused) {
				// Started only when the service is paused on this very list.
				blinkTimer.start();
			}
			if (playlist != null && audioService != null) {
				final Playlist servicePlaylist = audioService.getPlaylist();
				// An empty service takes this list without starting playback; startIndex 0 and
				// autoplay off leave the choice of track to playTrack or Play.
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				} else if (playlist.isSameAs(servicePlaylist)) {
					// From here on, index changes made by the service and by this screen hit the
					// same object; the adapter is switched to it as well.
					playlist = servicePlaylist;
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(servicePlaylist);
					}
				}
				// A track asked for by the launch intent comes before startFromFirst; both are
				// cleared, so autoplay happens at most once per launch.
				if (autoPlayTrack >= 0) {
					// The launch intent's track is played even when the service was busy with
					// another list.
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					startFromFirst = false;
				} else if (startFromFirst) {
					playTrack(0);
					startFromFirst = false;
				}
			}
			// Indicators follow the stored modes, not the service, so they are right even while
			// the service holds another list.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(final ComponentName componentName) {
			// Only the flag is cleared; audioService keeps its reference until onDestroy.
			serviceBound = false;
		}
	};

	/** Each tick toggles the elapsed time between VISIBLE and INVISIBLE; stopBlink shows it again. */
	private final BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				// Flipped after being applied, so with blinkVisible starting false the first tick
				// hides the time.
				blinkVisible = !blinkVisible;
			}
		}
	});

	/** Reposts itself every second only while the service plays, so the chain ends by itself. */
	private final Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null && seekBar != null) {
				final int currentPosition = audioService.getCurrentPosition();
				seekBar.setProgress(currentPosition);
				// -1 from the service means no position; the text then shows 0:00.
				setCurrentTimeText(currentPosition != -1 ? TimeFormatter.format(currentPosition) : "0:00");
				if (audioService.isPlaying()) {
					// A paused or stopped service ends the chain; refreshPlaybackUi or a Playing
					// broadcast starts it again.
					seekBar.postDelayed(progressUpdater, 1000L);
				}
			}
		}
	};

	/**
	 * Builds "title (album, artist, year)", leaving out empty parts and the brackets when all three
	 * are empty; remote items get their uri appended. Without a title only the uri is used. The
	 * result is always wrapped in the listening_to string.
	 */
	private String getNowPlayingText(final AudioItem a) {
		String s = "";
		if (a != null) {
			if (a.title != null && a.title.length() > 0) {
				String parts = "";
				for (final String part : new String[] { a.album, a.artist, a.year }) {
					if (part != null && part.length() > 0) {
						parts += (parts.length() > 0 ? ", " : "") + part;
					}
				}
				// E.g. title "T", album empty, artist "A", year "1999" gives "T (A, 1999)"; with
				// all three empty it gives just "T".
				s = parts.length() > 0 ? a.title + " (" + parts + ")" : a.title;
				if (a.isRemote()) {
					// A remote item appends a space and its uri.
					s += (s.length() > 0 ? " " : "") + a.uri;
				}
			} else if (a.uri != null && a.uri.length() > 0) {
				s = a.uri;
			}
		}
		// Even with no item the result is the wrapped string.
		return getString(R.string.listening_to, s);
	}

	/** Clears the parked ringtone request. */
	private void clearRequest() {
		requestCode = -1;
		pendingPosition = -1;
	}

	/**
	 * requestCode 1, 2 and 3 (ringtone, notification, alarm) map to sound types 1, 2 and 4. Without
	 * storage permission the request is parked until onRequestPermissionsResult answers.
	 */
	private void setSound(final int requestCode, final int pendingPosition) {
		// Parked before any permission check, so the permission callbacks can resume the request.
		this.requestCode = requestCode;
		this.pendingPosition = pendingPosition;
		final String permission = "android.permission.WRITE_EXTERNAL_STORAGE";
		// 0 is PackageManager.PERMISSION_GRANTED.
		if (ActivityCompat.checkSelfPermission(this, permission) != 0) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
				showRationaleDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(final DialogInterface dialogInterface, final int which) {
						// Every way out except the positive button clears the parked request.
						if (which == DialogInterface.BUTTON_POSITIVE) {
							// The parked code becomes the permission request code, so
							// onRequestPermissionsResult can map it back to a sound type.
							ActivityCompat.requestPermissions(Audio587329.this, new String[] { permission }, Audio587329.this.requestCode);
						} else {
							clearRequest();
						}
					}
				});
				return;
			}
			// No rationale is needed, so the request goes out at once; the answer arrives in
			// onRequestPermissionsResult under the same code.
			ActivityCompat.requestPermissions(this, new String[] { permission }, requestCode);
		} else {
			if (requestCode >= 1 && requestCode <= 3) {
				// E.g. requestCode 3 (alarm) gives type 4; codes 1 and 2 pass through unchanged.
				applySound(pendingPosition, requestCode == 3 ? 4 : requestCode);
			}
			// The granted path finishes here, so nothing stays parked.
			clearRequest();
		}
	}

	/**
	 * Asks the playlist manager to load the saved copy no older than maxAge milliseconds.
	 */
	private void loadPlaylist(final long maxAge) {
		// The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, handled in
		// PlaylistManagerReceiver.
		final Intent intent = new Intent(MANAGER + "action.LOAD", null, this, Audio587329_PlaylistManager.class);
		intent.putExtra(EXTRA + "FILENAME", FILENAME);
		intent.putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	/**
	 * Fills the track-info fields for dialog 2 from a stream status result; DownloadResult.empty()
	 * or null give the title and description alone.
	 */
	private void showTrackInfo(final AudioItem audioItem, final DownloadResult result) {
		trackInfoTitle = audioItem.title;
		trackInfoShoutcast = "";
		// Status lines appear only for a result that is neither null nor the
		// DownloadResult.empty() instance, compared by reference.
		if (result != null && result != DownloadResult.empty()) {
			final String nl = System.getProperty("line.separator");
			if (result.getSongTitle().length() > 0) {
				// E.g. item title "Radio" and song "S" give "Radio", a blank line, then "S"; an
				// empty song title leaves the item title alone.
				trackInfoTitle = audioItem.title + nl + nl + result.getSongTitle();
			}
			// A status of 0 reads as offline and any other value as online; four more lines
			// follow: listeners, peak, maximum and bitrate.
			trackInfoShoutcast = getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + nl
					+ getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + nl
					+ getString(R.string.metadata_peak_listeners, result.peakListeners) + nl
					+ getString(R.string.metadata_max_listeners, result.maxListeners) + nl
					+ getString(R.string.metadata_bitrate, result.bitrate);
		}
		// Stream status carries no tags, so artist, album and year are always blank on this path.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = audioItem.description;
	}

	/**
	 * May be called from the download callback, so the dialog work is posted to the handler. Task
	 * and item are cleared first, so a state save after this point does not start the fetch again.
	 */
	void showTrackInfoAsync(final AudioItem audioItem, final DownloadResult downloadResult) {
		metadataTask = null;
		trackInfoItem = null;
		handler.post(new Runnable() {
			@Override
			public final void run() {
				// Dialog 3 is removed before dialog 2 is shown, so the progress dialog never stays
				// behind the result.
				removeDialog(3);
				showTrackInfo(audioItem, downloadResult);
				// Scroll offset reset, so the new info starts at the top.
				trackInfoScrollY = 0;
				showingTrackInfo = true;
				showDialog(2);
			}
		});
	}

	/** SHUFFLE tints the icon with the active colour, any other mode with the inactive one. */
	private void updateShuffleIndicator(final ShuffleMode shuffleMode) {
		final ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null) {
			// Only non-shuffle modes reset the icon; in SHUFFLE the current drawable stays and
			// only the tint changes.
			if (shuffleMode != ShuffleMode.SHUFFLE) {
				button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
			}
			button.setColorFilter(shuffleMode == ShuffleMode.SHUFFLE ? activeColor : inactiveColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Applies the mode to the activity's list and the service's list, and stores it under
	 * PLAYLIST_MODE. The toast appears only for a non-empty message.
	 */
	private void setShuffleMode(final ShuffleMode mode, final String message) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == ShuffleMode.SHUFFLE) {
				// Only the activity's list is reordered here.
				playlist.shuffle();
			}
		}
		final Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
			// The service's copy is shuffled too unless it is the list shuffled above.
			if (mode == ShuffleMode.SHUFFLE && (playlist == null || !servicePlaylist.hasSameOrder(playlist))) {
				servicePlaylist.shuffle();
			}
		}
		updateShuffleIndicator(mode);
		// commit writes at once, so the next getShuffleMode call, e.g. in onPrepareOptionsMenu,
		// sees the new mode.
		getPrefs().edit().putString("PLAYLIST_MODE", mode.name()).commit();
		// A null message, as the options menu passes, shows no toast.
		showToast(message);
	}

	private void updateRepeatIndicator(final RepeatMode repeatMode) {
		final ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
		if (view != null) {
			// ONE_TRACK gets the repeat-one icon and every other mode the plain repeat icon.
			view.setImageDrawable(getResources().getDrawable(repeatMode == RepeatMode.ONE_TRACK ? R.drawable.ic_repeat_one_black_24dp
					: R.drawable.ic_repeat_black_24dp));
			// Only OFF is tinted inactive; ONE_TRACK and ALL_TRACKS both use the active colour.
			view.setColorFilter(repeatMode == RepeatMode.OFF ? inactiveColor : activeColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/** Service first, then the local list, then storage under REPEAT_MODE. */
	private void setRepeatMode(final RepeatMode mode, final String message) {
		if (audioService != null) {
			// The service's repeat setting changes through its method rather than through a
			// playlist field.
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIndicator(mode);
		getPrefs().edit().putString("REPEAT_MODE", mode.name()).commit();
		showToast(message);
	}

	/** Any answer but the positive button, and cancelling, clear the parked request. */
	private void showRationaleDialog(final String message, final DialogInterface.OnClickListener listener) {
		// Both buttons share the listener, which tells them apart by which.
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(final DialogInterface dialogInterface) {
						clearRequest();
					}
				}).create().show();
	}

	/** Pause shows only when playing is true and the service plays this activity's list. */
	private void updatePlayPauseButtons(final boolean playing) {
		final boolean pause = playing && isPlayingCurrent();
		// Looked up lazily, since the controls come from a ViewStub and may be missing.
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setVisibility(pause ? View.GONE : View.VISIBLE);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(pause ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * A null uri counts as not new. The uri saved in lastBadHtml makes onPrepareDialog skip the
	 * stream download for that item.
	 */
	private boolean isNewHtml(final String s) {
		return s != null && !s.equals(lastBadHtml);
	}

	/**
	 * Parks the request like setSound. The positive button opens the system write-settings screen
	 * for this package under request 50, and onActivityResult then resumes setSound.
	 */
	private void requestWriteSettings(final int requestCode, final int pendingPosition) {
		this.requestCode = requestCode;
		this.pendingPosition = pendingPosition;
		showRationaleDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(final DialogInterface dialogInterface, final int which) {
				if (which == DialogInterface.BUTTON_POSITIVE) {
					final Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					// The package uri opens the settings screen for this app.
					intent.setData(Uri.parse("package:com.elravia.new_music_marwa_loud"));
					startActivityForResult(intent, 50);
				} else {
					clearRequest();
				}
			}
		});
	}

	/**
	 * Points the service at a newly loaded or expanded list. A service holding another playlist is
	 * left alone; a service holding this one carries its current track over to the new list.
	 */
	private void syncServicePlaylist(final Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			final Playlist current = audioService.getPlaylist();
			if (current != null) {
				// Runs before any comparison of the lists.
				Playlist.ensureInitialized();
				// A service that still holds the list being replaced skips the index search and
				// keeps its own current track.
				if (!current.isEqualTo(playlist)) {
					if (!current.isSameAs(newPlaylist)) {
						return;
					}
					// The service's index is trusted only while its entry is the playing item;
					// otherwise the item is looked up in the new list, by equality, then by uri.
					int index = current.getCurrentIndex();
					// E.g. the service list's index is 4 but entry 4 is not the playing item, so
					// the playing item is searched for in the new list instead.
					if (index == -1 || !AudioItem.areSame(current.getItem(index), audioService.getCurrentItem())) {
						final AudioItem item = audioService.getCurrentItem();
						index = -1;
						if (item != null) {
							index = newPlaylist.indexOf(item);
							if (index == -1) {
								// The uri lookup finds the item when it is no longer equal after a
								// reload but kept its uri.
								index = newPlaylist.indexOfUri(item.uri);
							}
						}
					}
					// An index of -1 leaves the new list's current index as the list already has
					// it.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The play state carries over whenever the service had a list at all.
				newPlaylist.playState = audioService.getPlayState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	/** A single Toast is reused, so quick messages replace one another. */
	private void showToast(final String text) {
		if (text != null && text.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			toast.setText(text);
			toast.show();
		}
	}

	/**
	 * -1 takes the foreground colour from the toolbar theme. The inactive colour is derived from the
	 * theme and the active colour. Shuffle and repeat are tinted inactive here whatever their mode.
	 */
	private void applyThemeColor(final int color) {
		final int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (color != -1) {
			activeColor = color;
		} else if (theme != 0) {
			activeColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, theme));
		}
		// When the toolbar theme resolves to 0 both colours match, so the indicators look the same
		// in every mode.
		inactiveColor = theme != 0 ? ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, theme), activeColor) : activeColor;
		for (final int id : new int[] { R.id.play, R.id.pause, R.id.prev, R.id.next, R.id.indicator_shuffle, R.id.indicator_repeat }) {
			final ImageView view = (ImageView) findViewById(id);
			if (view != null) {
				view.setColorFilter(id == R.id.indicator_shuffle || id == R.id.indicator_repeat ? inactiveColor : activeColor, PorterDuff.Mode.SRC_IN);
			}
		}
		for (final int id : new int[] { R.id.track_title, R.id.time_current, R.id.time_total }) {
			final TextView view = (TextView) findViewById(id);
			if (view != null) {
				view.setTextColor(activeColor);
			}
		}
	}

	/**
	 * position is the list position and type the sound type (1 ringtone, 2 notification, 4 alarm).
	 * It needs mounted external storage and a track that is no live stream, and a ringtone a phone
	 * radio. SetRingtoneService does the work.
	 */
	private void applySound(final int position, final int type) {
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundName(type)), Toast.LENGTH_LONG).show();
		} else if (playlist == null) {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		} else {
			// An out-of-range position gives null and an error toast, not an exception.
			final AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
			if (item == null) {
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			} else if (item.type.isLiveStream()) {
				Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundName(type)), Toast.LENGTH_LONG).show();
			} else if (!hasPhoneRadio() && type == 1) {
				Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
			} else {
				final Intent intent = new Intent(this, SetRingtoneService.class);
				intent.putExtra(APP + "SetRingtoneService.AUDIO_ITEM", item);
				intent.putExtra(APP + "SetRingtoneService.AUDIO_FOLDER", playlist.folder);
				intent.putExtra(APP + "SetRingtoneService.RINGTONE_TYPE", type);
				startService(intent);
			}
		}
	}

	private void setTotalTimeText(final String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	/**
	 * Moves the local index and, when the adapter has that item and the service is there, plays it;
	 * binds first if not yet bound.
	 */
	private void playTrack(final int trackIndex) {
		if (playlist != null) {
			// The index moves even when there is no service and nothing plays.
			playlist.setCurrentIndex(trackIndex);
		}
		final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if (adapter != null && adapter.getItem(trackIndex) != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);
			final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			// The service plays the track at this index of the list it was just given.
			intent.putExtra(APP + "extra.TRACK_INDEX", trackIndex);
			startService(intent);
			// Cleared so that setTrackTitle looks the view up again.
			trackTitleView = null;
			if (!serviceBound) {
				serviceBinding = true;
				// Binds with the play intent; onServiceConnected then refreshes the controls.
				bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
			} else {
				refreshPlaybackUi();
			}
		}
	}

	private void setCurrentTimeText(final String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	/** Only types 1, 2 and 4 have names. */
	private String getSoundName(final int type) {
		switch (type) {
			case 1:
				return getString(R.string.ringtone);
			case 2:
				return getString(R.string.notification_sound);
			case 4:
				return getString(R.string.alarm_sound);
			default:
				// Reached only with a type outside 1, 2 and 4; setSound and
				// onRequestPermissionsResult map code 3 to 4 first.
				throw new IllegalArgumentException("Invalid type: " + type);
		}
	}

	/** statusText is kept even without the view: it is saved with the instance state. */
	private void setTrackTitle(final String statusText) {
		this.statusText = statusText;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(statusText);
		}
	}

	/** Gives the builder the load mode, the stored shuffle and repeat modes and the owner. */
	private PlaylistBuilder newBuilder(final PlaylistBuilder builder) {
		builder.loadMode = LoadMode.AUTOMATIC;
		// The modes come from the shared preferences, so a rebuilt list keeps the user's choice.
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClassName = getClass().getName();
		return builder;
	}

	/**
	 * Hands the builder's playlist to the manager and has it expanded from the resource arrays, then
	 * saved. The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
	 */
	private void expandPlaylist() {
		final Intent intent = new Intent(MANAGER + "action.EXPAND", null, getApplicationContext(), Audio587329_PlaylistManager.class);
		final PlaylistBuilder builder = new PlaylistBuilder(this);
		builder.name = FOLDER;
		// The unexpanded list goes over through the manager's static slot before the intent
		// starts; PlaylistManagerReceiver reads the expanded list back from the same slot.
		Audio587329_PlaylistManager.setCurrentPlaylist(newBuilder(builder).build());
		intent.putExtra(EXTRA + "FILES_RES_ID", R.array.Audio587329_track_files);
		intent.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio587329_track_titles);
		intent.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio587329_track_descriptions);
		intent.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio587329_track_types);
		intent.putExtra(EXTRA + "FILENAME", FILENAME);
		intent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
		startService(intent);
		// Started after the intent, so the spinner shows while the manager works.
		startRefreshAnimation();
	}

	/**
	 * Creates the adapter once and afterwards only swaps its playlist, restores the scroll position
	 * and runs a pending autoplay. Autoplay never interrupts playback: it starts only when the
	 * service is stopped, or paused on another playlist.
	 */
	private void refreshList() {
		if (recyclerView == null) {
			return;
		}
		final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if (adapter == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio587329));
		} else {
			adapter.setPlaylist(playlist);
		}
		// getPreferences(0) is this activity's own private file, the one savePosition writes;
		// without a save it scrolls to 0.
		layoutManager.scrollToPosition(getPreferences(0).getInt("listIndex", 0));
		if (playlist != null && audioService != null && (autoPlayTrack >= 0 || startFromFirst)) {
			// E.g. a service paused on this same list stays paused; a service paused on another
			// list switches to this one.
			if (audioService.isStopped() || audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist())) {
				playTrack(autoPlayTrack >= 0 ? autoPlayTrack : 0);
			}
			// Cleared even when playback was skipped, so a later refresh cannot start it.
			autoPlayTrack = -1;
			startFromFirst = false;
		}
	}

	/** Shuffle and repeat modes live in this named file, shared by the screens. */
	private SharedPreferences getPrefs() {
		// Mode 0 is MODE_PRIVATE.
		return getSharedPreferences(APP + "AudioActivity", 0);
	}

	private RepeatMode getRepeatMode() {
		// valueOf throws if the stored name matches no constant.
		return RepeatMode.valueOf(getPrefs().getString("REPEAT_MODE", RepeatMode.OFF.name()));
	}

	private ShuffleMode getShuffleMode() {
		return ShuffleMode.valueOf(getPrefs().getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name()));
	}

	/** Saves the first fully visible row (0 if none), with the playlist's state and current index. */
	private void savePosition() {
		if (layoutManager != null) {
			final SharedPreferences.Editor edit = getPreferences(0).edit();
			// findFirstCompletelyVisibleItemPosition gives -1 when no row is fully visible, hence
			// the max with 0.
			edit.putInt("listIndex", Math.max(layoutManager.findFirstCompletelyVisibleItemPosition(), 0));
			if (playlist != null) {
				edit.putString("playerState", playlist.playState.name());
				edit.putInt("currentTrack", playlist.getCurrentIndex());
			}
			// commit writes synchronously, before onPause returns.
			edit.commit();
		}
	}

	/** True while the service holds this activity's list. */
	private boolean isPlayingCurrent() {
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}

	private boolean canWriteSettings() {
		// Before API 23 no runtime grant is needed to write system settings.
		return Build.VERSION.SDK_INT < 23 || Settings.System.canWrite(this);
	}

	/** Without a telephony service the device counts as having a radio. */
	private boolean hasPhoneRadio() {
		final TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/** Before the menu exists only refreshPending is set; onCreateOptionsMenu starts the spinner. */
	private void startRefreshAnimation() {
		if (refreshItem != null) {
			MenuItemCompat.expandActionView(refreshItem);
		}
		// E.g. called from onCreate before the menu exists: refreshPending becomes true and
		// onCreateOptionsMenu starts the spinner later.
		refreshPending = refreshItem == null;
	}

	private void stopRefreshAnimation() {
		if (refreshItem != null) {
			MenuItemCompat.collapseActionView(refreshItem);
		}
		refreshPending = false;
	}

	/**
	 * Without a service, or while it plays another list, the controls are reset and disabled;
	 * otherwise they show the service's track, position and duration.
	 */
	private void refreshPlaybackUi() {
		// Looked up on every call because onStop clears it.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar == null) {
			return;
		}
		if (audioService == null || !isPlayingCurrent()) {
			seekBar.setEnabled(false);
			seekBar.setProgress(0);
			updatePlayPauseButtons(false);
			setCurrentTimeText("0:00");
			setTotalTimeText("0:00");
			setTrackTitle(getString(R.string.no_track));
			stopBlink();
			if (recyclerView.getAdapter() != null) {
				recyclerView.getAdapter().notifyDataSetChanged();
			}
			return;
		}
		seekBar.setEnabled(true);
		if (audioService.isPrepared()) {
			// The bar's range is the track duration, so progress and position share one unit.
			seekBar.setMax(audioService.getDuration());
			// An error or status text from the service stays until no_track would show.
			if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
				setTrackTitle(audioService.getNowPlayingText());
			}
			final int currentPosition = audioService.getCurrentPosition();
			seekBar.setProgress(currentPosition != -1 ? currentPosition : 0);
			setCurrentTimeText(currentPosition != -1 ? TimeFormatter.format(currentPosition) : "0:00");
			final int duration = audioService.getDuration();
			setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");
			if (audioService.isPlaying()) {
				// Starts the updater, which stops by itself once playback stops.
				seekBar.postDelayed(progressUpdater, 1000L);
			}
		} else {
			seekBar.setProgress(0);
		}
		// The listener reads the fields when it fires, so it always uses the current service.
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public final void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
				// Only user drags seek, and only while this list plays.
				if (fromUser && audioService != null) {
					if (isPlayingCurrent()) {
						audioService.seekTo(progress);
					}
					setCurrentTimeText(TimeFormatter.format(progress));
				}
			}

			@Override
			public final void onStartTrackingTouch(final SeekBar seekBar) {
			}

			@Override
			public final void onStopTrackingTouch(final SeekBar seekBar) {
			}
		});
		updatePlayPauseButtons(audioService.isPlaying());
	}

	/** Hands the current list to the manager and starts the save. */
	private void savePlaylist() {
		final Intent intent = new Intent(MANAGER + "action.SAVE", null, this, Audio587329_PlaylistManager.class);
		intent.putExtra(EXTRA + "FILENAME", FILENAME);
		// The list goes over through the manager's static slot before the save starts.
		Audio587329_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	private void stopBlink() {
		if (currentTimeView != null) {
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/** Redraws the rows. */
	private void notifyRows() {
		if (recyclerView.getAdapter() != null) {
			recyclerView.getAdapter().notifyDataSetChanged();
		}
	}

	/** Starts the service's action; callers check that the service is there. */
	private void startAction(final String action) {
		startService(new Intent(action, null, this, audioService.getClass()));
	}

	@Override
	public final void onTrackClick(final int position) {
		if (position >= 0) {
			playTrack(position);
		}
	}

	/**
	 * The group picks the action and the item id carries the track position: 6 track info, 1 to 3
	 * sounds, 4 share.
	 */
	@Override
	public final void onCreateTrackContextMenu(final ContextMenu contextMenu, final int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			final AudioItem item = playlist.getItem(position);
			if (item != null) {
				contextMenu.setHeaderTitle(item.title);
				// Track info is offered only for a real item; group 6 is handled in
				// onContextItemSelected.
				contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (showRingtoneItem && hasPhoneRadio()) {
				contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (showNotificationItem) {
				contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (showAlarmItem) {
				contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (showShareItem) {
				contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio587329_activity_title);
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
		// Only the class list matters here: the helper ignores the style.
		return activityHelper.isParentReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * 50 is the write-settings screen: the parked request resumes if the app may now write them.
	 */
	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
		if (requestCode == 50) {
			if (!canWriteSettings()) {
				clearRequest();
			} else if (this.requestCode != -1 && pendingPosition != -1) {
				setSound(this.requestCode, pendingPosition);
			}
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}

	/**
	 * Play gives the service the activity's list and plays its current index. Prev and next go to
	 * the service only when this list plays; otherwise they move the local index.
	 */
	@Override
	public void onClick(final View view) {
		final int id = view.getId();
		if (id == R.id.play) {
			if (audioService != null) {
				// Play gives this list to the service even when it held another one.
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra(APP + "extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				// The same player type 0 is sent on the bind intent in onStart.
				intent.putExtra(APP + "extra.PLAYER_TYPE", 0);
				startService(intent);
			}
		} else if (id == R.id.pause || id == R.id.stop) {
			if (audioService != null) {
				startAction(id == R.id.pause ? audioService.getPauseAction() : audioService.getStopAction());
			}
		} else if (id == R.id.prev || id == R.id.next) {
			if (isPlayingCurrent()) {
				startAction(id == R.id.prev ? audioService.getPreviousAction() : audioService.getNextAction());
			} else if (playlist != null) {
				// Without this list playing, prev and next only move the local index; notifyRows
				// then redraws the rows.
				if (id == R.id.prev) {
					playlist.previous();
				} else {
					playlist.next(AdvanceReason.MANUAL);
				}
				notifyRows();
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.indicator_shuffle) {
			// Any stored mode other than SEQUENTIAL counts as on, so the tap turns shuffle off.
			if (getShuffleMode() == ShuffleMode.SEQUENTIAL) {
				setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat) {
			// Each tap moves one step: OFF, ONE_TRACK, ALL_TRACKS, OFF.
			switch (getRepeatMode()) {
				case OFF:
					setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				default:
					setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
			}
		}
	}

	/**
	 * The item id is the track position. Groups 1, 2 and 3 are sound requests, 4 share and 6 track
	 * info; anything else goes to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(final MenuItem menuItem) {
		final int position = menuItem.getItemId();
		// An item id of -1 carries no track position, so the superclass handles it.
		if (position == -1) {
			return super.onContextItemSelected(menuItem);
		}
		switch (menuItem.getGroupId()) {
			case 4:
				if (showShareItem) {
					final AudioItem item = playlist != null ? playlist.getItem(position) : null;
					if (item != null) {
						String text = getNowPlayingText(item);
						if (text.length() == 0) {
							// Fallback to the app title, found through titleIndex.
							text = getString(R.string.listening_to, AppTitles.getTitle(this, titleIndex));
						}
						startActivity(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text));
					} else {
						Toast.makeText(this, playlist != null ? R.string.error_could_not_get_selected_item : R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
				}
				return true;
			case 6:
				if (playlist != null && playlist.getItem(position) != null) {
					trackInfoItem = playlist.getItem(position);
					// onPrepareDialog reads trackInfoItem to start the fetch, so it is set before
					// showDialog.
					showDialog(3);
				}
				return true;
			case 1:
			case 2:
			case 3:
				final int group = menuItem.getGroupId();
				// E.g. group 2 is checked against showNotificationItem and group 3 against
				// showAlarmItem.
				if (group == 1 ? showRingtoneItem : group == 2 ? showNotificationItem : showAlarmItem) {
					// The settings check comes first; setSound then checks storage permission.
					if (canWriteSettings()) {
						setSound(group, position);
					} else {
						requestWriteSettings(group, position);
					}
				}
				return true;
			default:
				return super.onContextItemSelected(menuItem);
		}
	}

	/**
	 * Inflates the controls, restores the saved state and starts the list: an expandable list is
	 * loaded through the manager, any other built from resources at once.
	 */
	@Override
	public void onCreate(final Bundle bundle) {
		super.onCreate(bundle);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio587329_activity_title);
		final ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
		if (viewStub != null) {
			viewStub.setLayoutResource(R.layout.music_controls);
			// -1 is View.NO_ID, so the inflated view keeps the id from its own layout.
			viewStub.setInflatedId(-1);
			if (viewStub.inflate() == null) {
				viewStub.setVisibility(View.GONE);
			}
		}
		for (final int id : new int[] { R.id.play, R.id.pause, R.id.prev, R.id.next, R.id.indicator_shuffle, R.id.indicator_repeat }) {
			final View button = findViewById(id);
			if (button != null) {
				button.setOnClickListener(this);
			}
		}
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// The RecyclerView's own size does not depend on its contents, so adapter changes skip
		// relayout of the list view itself.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		if (titleIndex == -1) {
			titleIndex = AppTitles.getIndex(this);
		}
		// True when a track-info fetch was in progress before recreation.
		boolean gettingTrackInfo = false;
		if (bundle != null) {
			showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
			lastBadHtml = bundle.getString("LastBad7Html");
			trackInfoItem = bundle.getParcelable("GettingTrackInfo");
			gettingTrackInfo = trackInfoItem != null;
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
			refreshPending = bundle.getBoolean("StartProgressWhenActionReady");
			needRefresh = bundle.getBoolean("NeedRefreshAction");
			playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
		}
		// Only a fresh launch autoplays; a recreated screen never plays the requested track again.
		autoPlayTrack = bundle == null ? getIntent().getIntExtra("AutoPlayTrack", -1) : -1;
		startFromFirst = false;
		// While the manager is idle, an expandable list is loaded (any age while track info is
		// restored); while it is busy, the spinner resumes if it is expanding.
		if (!Audio587329_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio587329_track_types, R.array.Audio587329_track_files);
			if (playlistExpandable) {
				needRefresh = true;
				// 86400000 ms is 24 hours; 0 is passed while track info is shown or being fetched.
				loadPlaylist(showingTrackInfo || gettingTrackInfo ? 0L : 86400000L);
			} else {
				final PlaylistBuilder builder = new PlaylistBuilder(this);
				builder.name = FOLDER;
				playlist = newBuilder(builder.fromResources(this, R.array.Audio587329_track_files, R.array.Audio587329_track_titles,
						R.array.Audio587329_track_descriptions, R.array.Audio587329_track_types)).build();
				// Built synchronously, so the list shows before the service binds.
				refreshList();
			}
		} else {
			if (bundle == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio587329_track_types, R.array.Audio587329_track_files);
				// A recreated screen keeps its restored flags; only a fresh launch computes them
				// again here.
				needRefresh = playlistExpandable;
			}
			if (Audio587329_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}
		setVolumeControlStream(3); // AudioManager.STREAM_MUSIC
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		// -1 takes the colours from the toolbar theme until onToolbarSwatchReady supplies the
		// toolbar's text colour.
		applyThemeColor(-1);
	}

	/**
	 * Dialog 2 shows track info; closing it clears showingTrackInfo. Dialog 3 shows progress while
	 * the info loads; cancelling it aborts the fetch.
	 */
	@Override
	protected Dialog onCreateDialog(final int id) {
		switch (id) {
			case 2:
				// The view is kept so onPrepareDialog and onSaveInstanceState can reach its
				// sections and scroll view.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				return new AlertDialog.Builder(this).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(final DialogInterface dialogInterface, final int which) {
						showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(final DialogInterface dialogInterface) {
						showingTrackInfo = false;
					}
				}).create();
			case 3:
				final ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(final DialogInterface dialogInterface) {
						// Only a running fetch is cancelled; without one the dialog simply closes.
						if (metadataTask != null) {
							metadataTask.cancel(true);
							metadataTask = null;
							trackInfoItem = null;
							// removeDialog discards the managed instance rather than only hiding
							// it.
							removeDialog(3);
						}
					}
				});
				return progressDialog;
			default:
				return super.onCreateDialog(id);
		}
	}

	/** The refresh item exists only for expandable lists; a spinner asked for earlier starts here. */
	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		getMenuInflater().inflate(R.menu.audio_list_options_menu, menu);
		final MenuItem share = menu.findItem(R.id.share);
		if (!showShareActionItem) {
			menu.removeItem(R.id.share);
		} else if (share != null) {
			share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			share.setIcon(R.drawable.ic_share_black_24dp);
		}
		if (needRefresh) {
			// Kept so startRefreshAnimation and stopRefreshAnimation can drive it.
			refreshItem = menu.findItem(R.id.refresh);
			if (refreshPending) {
				startRefreshAnimation();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(getMenuInflater(), menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		// A second try at the content ad, some time after the first one in onCreate.
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/** The binding itself is released in onStop. */
	@Override
	protected void onDestroy() {
		if (metadataTask != null) {
			metadataTask.cancel(true);
			metadataTask = null;
		}
		trackInfoItem = null;
		// Nulled, so checks such as isPlayingCurrent fail from here on.
		audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem menuItem) {
		final int id = menuItem.getItemId();
		if (id == R.id.goto_current_track) {
			// This screen never jumps to a track; the entry only shows a toast.
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
		} else if (id == R.id.refresh) {
			// The scroll position is saved first, so refreshList restores it on the new list.
			savePosition();
			expandPlaylist();
		} else if (id == R.id.repeat_mode_all || id == R.id.repeat_mode_off || id == R.id.repeat_mode_single) {
			if (playlist == null) {
				return super.onOptionsItemSelected(menuItem);
			}
			// A null message: menu choices show no toast, unlike the indicator buttons.
			setRepeatMode(id == R.id.repeat_mode_all ? RepeatMode.ALL_TRACKS : id == R.id.repeat_mode_off ? RepeatMode.OFF : RepeatMode.ONE_TRACK, null);
		} else if (id == R.id.share) {
			// While the service has a prepared track, its now-playing text is shared (with the uri
			// of a remote item); otherwise the local current item. Empty text gives the app title.
			String text = "";
			if (audioService == null || !audioService.isPrepared()) {
				if (playlist != null && playlist.getCurrentIndex() != -1) {
					text = getNowPlayingText(playlist.getCurrentItem());
				}
			} else {
				final String nowPlaying = audioService.getNowPlayingText();
				if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
					text = getString(R.string.listening_to, nowPlaying);
				}
				final AudioItem item = audioService.getCurrentItem();
				if (item != null && item.isRemote()) {
					text += (text.length() > 0 ? " " : "") + item.uri;
				}
			}
			if (text.length() == 0) {
				text = getString(R.string.listening_to, AppTitles.getTitle(this, titleIndex));
			}
			startActivity(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text));
		} else if (id == R.id.shuffle_mode_off || id == R.id.shuffle_mode_on) {
			setShuffleMode(id == R.id.shuffle_mode_on ? ShuffleMode.SHUFFLE : ShuffleMode.SEQUENTIAL, null);
			// Unlike the other handled items, shuffle also passes the item to the superclass and
			// returns its answer.
			return super.onOptionsItemSelected(menuItem);
		} else if (id == R.id.stop) {
			if (audioService != null) {
				startAction(audioService.getStopAction());
			}
		} else {
			return super.onOptionsItemSelected(menuItem);
		}
		return true;
	}

	/** The list position and player state are saved on every pause. */
	@Override
	protected void onPause() {
		super.onPause();
		savePosition();
	}

	/**
	 * Shows a dialog section when its text is non-empty and hides it (GONE) otherwise.
	 */
	private boolean showSection(final int heading, final int line, final int text, final String value) {
		final boolean shown = value != null && value.length() > 0;
		for (final int id : new int[] { heading, line, text }) {
			final View view = trackInfoView.findViewById(id);
			if (view != null) {
				view.setVisibility(shown ? View.VISIBLE : View.GONE);
				// Only the text view gets the value; the heading and line only change visibility.
				if (shown && id == text) {
					((TextView) view).setText(value);
				}
			}
		}
		// The result lets the caller restore the description's scroll only when that section
		// shows.
		return shown;
	}

	/**
	 * Dialog 2 shows the track-info fields, hiding empty sections. Dialog 3 starts the fetch: a live
	 * stream's status unless its uri is lastBadHtml, otherwise the tags of the asset or remote file.
	 */
	@Override
	protected void onPrepareDialog(final int id, final Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			// Sections are filled only while track info is meant to show and the view exists.
			if (showingTrackInfo && trackInfoView != null) {
				final TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
							: getString(R.string.track_has_no_title));
				}
				showSection(R.id.artist_heading, R.id.artist_line, R.id.artist_text, trackInfoArtist);
				showSection(R.id.album_heading, R.id.album_line, R.id.album_text, trackInfoAlbum);
				showSection(R.id.year_heading, R.id.year_line, R.id.year_text, trackInfoYear);
				showSection(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, trackInfoShoutcast);
				final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
				if (showSection(R.id.description_heading, R.id.description_line, R.id.description_text, trackInfoDescription)
						&& scrollView != null) {
					// Restores the scroll position saved with the instance state.
					scrollView.post(new Runnable() {
						@Override
						public final void run() {
							scrollView.scrollTo(0, trackInfoScrollY);
						}
					});
				}
			}
		} else if (id == 3) {
			final AudioItem audioItem = trackInfoItem;
			if (audioItem == null) {
				// With no item the request fails at once: the toast task closes dialog 3.
				handler.post(new Audio587329ToastTask(this));
			} else if (audioItem.type.isLiveStream()) {
				if (isNewHtml(audioItem.uri)) {
					final Downloader downloader = new Downloader(new Audio587329DownloadCallback(this, audioItem));
					// Stored before execute, so cancelling dialog 3 can reach it.
					metadataTask = downloader;
					downloader.execute(audioItem.uri);
				} else {
					// A stream whose uri is lastBadHtml goes straight to dialog 2 with title and
					// description only.
					showTrackInfoAsync(audioItem, DownloadResult.empty());
				}
			} else if (audioItem.isAsset()) {
				final AssetMetadataTask assetTask = new AssetMetadataTask(new Audio587329TrackInfoListener(this, audioItem));
				metadataTask = assetTask;
				try {
					// Assets are opened under the playlist folder, e.g. "F/a.ogg".
					final String folder = playlist != null ? playlist.folder : null;
					assetTask.execute(getAssets().openFd(folder != null && !"".equals(folder) ? folder + "/" + audioItem.uri : audioItem.uri));
				} catch (IOException ex) {
					ex.printStackTrace();
					// openFd failed and no task runs, so the fallback shows title and description
					// alone.
					metadataTask = null;
					trackInfoItem = null;
					handler.post(new Audio587329NoTrackInfoTask(this, audioItem));
				}
			} else {
				// Neither a stream nor an asset: tags are read from the remote uri.
				final RemoteMetadataTask remoteTask = new RemoteMetadataTask(new Audio587329TrackInfoListener(this, audioItem));
				metadataTask = remoteTask;
				remoteTask.execute(audioItem.uri);
			}
		}
	}

	/** Checks the submenu entries that match the stored shuffle and repeat modes. */
	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {
		final MenuItem shuffle = menu.findItem(R.id.shuffle_mode);
		if (shuffle != null && shuffle.getSubMenu() != null) {
			// Any stored mode other than SEQUENTIAL checks the "on" entry.
			final MenuItem item = shuffle.getSubMenu().findItem(getShuffleMode() == ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
			if (item != null) {
				item.setChecked(true);
			}
		}
		final MenuItem repeat = menu.findItem(R.id.repeat_mode);
		if (repeat != null && repeat.getSubMenu() != null) {
			final RepeatMode mode = getRepeatMode();
			final SubMenu subMenu = repeat.getSubMenu();
			final MenuItem item = subMenu.findItem(mode == RepeatMode.ONE_TRACK ? R.id.repeat_mode_single
					: mode == RepeatMode.ALL_TRACKS ? R.id.repeat_mode_all : R.id.repeat_mode_off);
			if (item != null) {
				item.setChecked(true);
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Request codes 1 to 3 map to sound types 1, 2 and 4; the parked request is cleared for every
	 * request code.
	 */
	@Override
	public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] results) {
		if (requestCode >= 1 && requestCode <= 3) {
			// 0 is PackageManager.PERMISSION_GRANTED; a denial or an empty result applies nothing.
			if (results.length > 0 && results[0] == 0) {
				applySound(pendingPosition, requestCode == 3 ? 4 : requestCode);
			}
		} else {
			super.onRequestPermissionsResult(requestCode, permissions, results);
		}
		clearRequest();
	}

	/**
	 * After a restart the list follows the manager's status: EXPANDED expands again, SAVED reloads a
	 * copy up to 24 hours old.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.refresh();
			final PlaylistStatus status = Audio587329_PlaylistManager.readStatus(this);
			// Any other status leaves the current list as it is.
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	/** The keys here match those read in onCreate. */
	@Override
	public void onSaveInstanceState(final Bundle bundle) {
		super.onSaveInstanceState(bundle);
		if (trackInfoItem != null) {
			// Saved only while a fetch is pending; onCreate treats its presence as a fetch in
			// progress.
			bundle.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		bundle.putString("LastBad7Html", lastBadHtml);
		bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			final View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				// Read from the live view, so the dialog reopens at the same place.
				trackInfoScrollY = scrollView.getScrollY();
				bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		bundle.putString("TrackInfoTitle", trackInfoTitle);
		bundle.putString("TrackInfoAlbum", trackInfoAlbum);
		bundle.putString("TrackInfoArtist", trackInfoArtist);
		bundle.putString("TrackInfoYear", trackInfoYear);
		bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
		bundle.putString("TrackInfoDescription", trackInfoDescription);
		bundle.putBoolean("StartProgressWhenActionReady", refreshPending);
		bundle.putBoolean("NeedRefreshAction", needRefresh);
		bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
		bundle.putString("StatusText", statusText);
	}

	/**
	 * Binds the playback service unless bound or binding, and registers the receivers on the local
	 * broadcast manager.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		if (!serviceBound && !serviceBinding) {
			// Set before the call, so a second onStart during the bind does not bind again.
			serviceBinding = true;
			final Intent intent = new Intent(APP + "audio.action.START", null, this, AudioService.class);
			intent.putExtra(APP + "extra.PLAYER_TYPE", 0);
			bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
		}
		if (audioServiceReceiver == null) {
			final IntentFilter filter = new IntentFilter(APP + "broadcast.STATE_CHANGED");
			for (final String action : new String[] { "NOW_PLAYING_TEXT_CHANGED", "POSITION_CHANGED", "TRACK_CHANGED", "ERROR" }) {
				filter.addAction(APP + "broadcast." + action);
			}
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			// Registered on the local manager, so only broadcasts sent inside this app arrive.
			broadcastManager.registerReceiver(audioServiceReceiver, filter);
		}
		if (playlistManagerReceiver == null) {
			final IntentFilter filter = new IntentFilter(MANAGER + "broadcast.PLAYLIST_LOADED");
			for (final String action : new String[] { "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED", "PLAYLIST_EXPANDED", "ERROR" }) {
				filter.addAction(MANAGER + "broadcast." + action);
			}
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			broadcastManager.registerReceiver(playlistManagerReceiver, filter);
		}
		// Shows the disabled state until the service connects.
		refreshPlaybackUi();
	}

	/**
	 * An expandable list is saved here unless the manager is saving or expanding it. The view
	 * fields are cleared so they are found again after a restart.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		if (playlistExpandable && !Audio587329_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		if (serviceBound) {
			// Unbinds only when a connection has arrived.
			unbindService(playbackConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		trackTitleView = null;
		seekBar = null;
		// The spinner stops and refreshPending becomes false, so it does not resume after a
		// restart on its own.
		stopRefreshAnimation();
	}

	/** A toolbar colour of -1 keeps the controls' background. */
	@Override
	protected void onToolbarSwatchReady(final int toolbarColor, final int textColor) {
		if (toolbarColor != -1) {
			this.toolbarColor = toolbarColor;
			final LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(this.toolbarColor);
			}
		}
		// The toolbar's text colour replaces the theme colour chosen in onCreate; -1 keeps the
		// theme colour.
		applyThemeColor(textColor);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {
		/**
		 * Takes the manager's list on LOADED (and saves it back) or EXPANDED, with the stored
		 * modes. The service gets it only if it had none or played the list being replaced.
		 * NOT_LOADED expands the list from resources; ERROR_EXPANDING stops the spinner.
		 */
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			final boolean loaded = (MANAGER + "broadcast.PLAYLIST_LOADED").equals(action);
			if (loaded || (MANAGER + "broadcast.PLAYLIST_EXPANDED").equals(action)) {
				// Decided before playlist is replaced, because it compares against the old list.
				final boolean assignToService = audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
				final RepeatMode repeatMode = getRepeatMode();
				final ShuffleMode shuffleMode = getShuffleMode();
				final Playlist newPlaylist = Audio587329_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// Runs before refreshList, so the service's current track is carried over to
					// the new list first.
					syncServicePlaylist(playlist);
					refreshList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					if (loaded) {
						// A loaded list is saved back at once.
						savePlaylist();
					}
					// After this the service holds the new list whenever it had none or held the
					// old one.
					if (assignToService) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					if (loaded) {
						refreshPlaybackUi();
						// Resumes the blink for a paused track of the freshly loaded list.
						if (audioService != null && isPlayingCurrent() && audioService.getPlayState() == PlayState.Paused) {
							blinkTimer.start();
						}
					}
				}
				// Only an expansion ends the spinner here.
				if (!loaded) {
					stopRefreshAnimation();
				}
			} else if ((MANAGER + "broadcast.PLAYLIST_NOT_LOADED").equals(action)) {
				// No usable saved copy: the list is expanded from the resources instead.
				expandPlaylist();
			} else if ((MANAGER + "broadcast.ERROR").equals(action)) {
				final String status = intent.getStringExtra(EXTRA + "STATUS");
				// valueOf throws if the status names no PlaylistStatus constant.
				if (status != null && PlaylistStatus.valueOf(status) == PlaylistStatus.ERROR_EXPANDING) {
					stopRefreshAnimation();
				}
			}
		}
	}

	/**
	 * Every broadcast is ignored unless this activity's list is the one the service holds.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			if (!isPlayingCurrent()) {
				return;
			}
			if ((APP + "broadcast.STATE_CHANGED").equals(action)) {
				// The STATE extra must name a PlayState constant; otherwise valueOf throws.
				switch (PlayState.valueOf(intent.getStringExtra(APP + "extra.STATE"))) {
					case Preparing:
						// Preparing already shows Pause and the new title, and restarts the time
						// at 0:00.
						setTrackTitle(audioService.getNowPlayingText());
						updatePlayPauseButtons(true);
						stopBlink();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					case Stopped:
						if (seekBar == null) {
							// seekBar may be null after onStop, so it is looked up again.
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						stopBlink();
						// A stopped service blanks the title unless it shows no_track.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					case Playing:
						// A full refresh, which also restarts the progress updater.
						refreshPlaybackUi();
						updatePlayPauseButtons(true);
						stopBlink();
						break;
					case Paused:
						updatePlayPauseButtons(false);
						// The elapsed time blinks while paused.
						blinkTimer.start();
						break;
				}
				// Rows are redrawn on every state change.
				notifyRows();
			} else if ((APP + "broadcast.POSITION_CHANGED").equals(action)) {
				if (seekBar != null) {
					final int position = intent.getIntExtra(APP + "extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
			} else if ((APP + "broadcast.NOW_PLAYING_TEXT_CHANGED").equals(action)) {
				String text = intent.getStringExtra(APP + "extra.NOW_PLAYING_TEXT");
				// Empty text shows no_track. While stopped, other text blanks a shown title.
				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				} else if (audioService.getPlayState() == PlayState.Stopped && statusText != null
						&& !statusText.equals(getString(R.string.no_track))) {
					// E.g. a stopped service that sends a title while "Song" is shown blanks the
					// title instead.
					text = "";
				}
				setTrackTitle(text);
			} else if ((APP + "broadcast.ERROR").equals(action)) {
				final String message = intent.getStringExtra(APP + "extra.ERROR_MESSAGE");
				if (message != null) {
					setTrackTitle(message);
				}
			}
		}
	}
}
