/*
 * Drives a playlist screen: it builds or loads a playlist, hands it to a bound playback service,
 * and mirrors the service's state in a seek bar, time labels, play and pause buttons and shuffle
 * and repeat indicators. Loading, expanding and saving the playlist run in a separate manager
 * service that answers with local broadcasts, which PlaylistManagerReceiver turns into a new
 * playlist synced with the player. The playback service is bound in onStart and unbound in onStop,
 * and the three receivers are registered and unregistered in the same pair. Player broadcasts only
 * change the controls while this screen's playlist is the one the service holds. Long presses on
 * rows lead to a permission chain for setting ringtones, to sharing, to cache actions, and to a
 * track info dialog filled from tags or from stream status.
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
 * Activity showing one playlist with player controls; it receives clicks on the controls directly
 * and clicks and long presses on playlist rows through PlaylistAdapter's two callbacks.
 */
public class Audio587339
extends AndromoActivity
implements View.OnClickListener,
PlaylistAdapter.OnTrackClickListener,
PlaylistAdapter.OnTrackContextListener {
	private static boolean defaultEnabled = true;
	/**
	 * Shared by every instance of this screen; here it is only asked whether the parent screen can
	 * be reached.
	 */
	private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();
	private int toolbarColor;
	/**
	 * Last text put into the title view by setTrackTitle. It is compared with the no_track string
	 * to decide whether the title still needs a real value, and it is saved and restored across
	 * recreation.
	 */
	private String statusText;
	/**
	 * Service object taken from the binder in onServiceConnected. Most handlers test it for null
	 * before use, and onDestroy drops it.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private boolean cacheBound;
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Background reconciliation of cache states; onStop cancels it when one is set.
	 */
	private CacheSyncTask cacheTask;
	/**
	 * Content view of the track info dialog, inflated once in onCreateDialog and filled each time
	 * in onPrepareDialog.
	 */
	private View trackInfoView;
	/**
	 * Scroll offset of the track info text; reset to 0 for each newly opened dialog and carried
	 * across recreation through the saved bundle.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched while the progress dialog is up. It is saved as a
	 * parcelable, so a recreated activity that finds it treats track info as still in progress.
	 */
	AudioItem pendingTrackItem;
	/**
	 * The running fetch for the info dialog, kept so cancelling the progress dialog and onDestroy
	 * can stop it.
	 */
	MetadataTask trackInfoTask;
	/**
	 * Address whose stream status fetch last failed; isNewLastBadHtml checks it so that address is
	 * not fetched again right away. It is volatile so a write from any thread is seen by later
	 * reads.
	 */
	volatile String lastBadHtml;
	/**
	 * True when the playlist comes from the manager service rather than straight from the resource
	 * arrays; it gates saving in onStop and reloading in onRestart.
	 */
	private boolean playlistExpandable;
	/**
	 * Request to start track 0 once playlist and service are both available; onServiceConnected or
	 * refreshPlaylistAdapter consumes it.
	 */
	private boolean autoPlayPending;
	private boolean retainingInstance;
	protected RecyclerView playlistView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshItem;
	/**
	 * Set when the refresh spinner is wanted before the options menu exists; onCreateOptionsMenu
	 * starts the spinner once it finds the refresh item.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Keeps the refresh item in the options menu; onCreate sets it only for an expandable
	 * playlist.
	 */
	private boolean needRefreshAction;
	/**
	 * True while the track info dialog is meant to be open; its buttons clear it, and it is saved
	 * so the dialog can be refilled after recreation.
	 */
	boolean showingTrackInfo;
	/**
	 * The playlist this screen shows. It can be replaced by the service's own object when both
	 * describe the same list, and by each list the manager loads or expands.
	 */
	private Playlist playlist;
	private AudioCacheApi cacheBinding;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * -1 until onCreate reads it from AppTitles; the index picks the app title used as fallback
	 * share text.
	 */
	int themeIndex = -1;
	/**
	 * Context menu action waiting on a permission (1 ringtone, 2 notification sound, 3 alarm) and
	 * the track it applies to. -1 in both means nothing is pending; they carry the request across
	 * the settings screen and the permission dialog.
	 */
	private int pendingPermRequest = -1;
	private int pendingPermTrack = -1;
	private PlayerType streamType = PlayerType.STREAM;
	private Toast toast = null;
	/**
	 * Tint for the main controls, set by applyTheme; secondaryColor tints shuffle and repeat when
	 * they are off.
	 */
	private int primaryColor = -536870913;
	private int secondaryColor = -536870913;
	/**
	 * serviceBound follows the connection callbacks, while bindRequested stops onStart and
	 * playTrack from binding again while a bind is already in flight. onStop clears both after
	 * unbinding.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	/**
	 * Switches for the context menu entries; each is checked when the menu is built and again when
	 * an entry is chosen.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;
	/**
	 * Current phase of the blink: true while the elapsed time label is hidden.
	 */
	private boolean indicatorHidden = false;
	/**
	 * Created with the activity, so work posted to it runs on the thread that builds the activity,
	 * where dialogs may be touched.
	 */
	private final Handler handler = new Handler();
	private int displayRotation = -1;
	/**
	 * Track to start once ready, read from the AutoPlayTrack extra on a fresh start. -1 means
	 * none; it is consumed by whichever of onServiceConnected and refreshPlaylistAdapter first
	 * runs with both playlist and service present.
	 */
	private int autoPlayTrack = -1;
	private ServiceConnection serviceConnection = new ServiceConnection(){

		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			Audio587339.this.audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
			Audio587339.this.serviceBound = true;
			// Controls are refreshed before the playlist is reconciled, using whatever list the
			// service already holds.
			Audio587339.this.refreshControls();
			// A paused service playing this playlist resumes the elapsed-time blink a fresh screen
			// would otherwise lack.
			if (Audio587339.this.audioService != null && Audio587339.this.isPlayingThisPlaylist() && Audio587339.this.audioService.getPlayState() == AudioService.PlayState.Paused) {
				Audio587339.this.startBlinking();
			}
			// With both sides present, the service's list is adopted when it is the same playlist,
			// so the rows show the live play state. An absent or empty service list is replaced by
			// this one; a different, non-empty list is left playing.
			if (Audio587339.this.playlist != null && Audio587339.this.audioService != null) {
				Playlist servicePlaylist = Audio587339.this.audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (Audio587339.this.playlist.isSameAs(servicePlaylist)) {
						Audio587339.this.playlist = servicePlaylist;
						Audio587339.this.audioService.startIndex = 0;
						Audio587339.this.audioService.setAutoPlay(false);
						PlaylistAdapter playlistAdapter = (PlaylistAdapter)Audio587339.this.playlistView.getAdapter();
						if (playlistAdapter != null) {
							playlistAdapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					Audio587339.this.audioService.setPlaylist(Audio587339.this.playlist);
					Audio587339.this.audioService.startIndex = 0;
					Audio587339.this.audioService.setAutoPlay(false);
				}
				// A track named by the launching intent wins over the generic request for track 0;
				// both requests are cleared so each fires once.
				if (Audio587339.this.autoPlayTrack >= 0) {
					Audio587339.this.playTrack(Audio587339.this.autoPlayTrack);
					Audio587339.this.autoPlayTrack = -1;
					Audio587339.this.autoPlayPending = false;
				} else if (Audio587339.this.autoPlayPending) {
					Audio587339.this.playTrack(0);
					Audio587339.this.autoPlayPending = false;
				}
			}
			Audio587339.this.updateModeIndicators();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; audioService keeps its reference until onDestroy, so a
			// non-null audioService alone does not mean the connection is up.
			Audio587339.this.serviceBound = false;
		}
	};
	private ServiceConnection cacheConnection = new ServiceConnection(){

		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			// The service object comes from a weak-style reference inside the binder; the two
			// calls that follow pass fixed cache file names, the shared one first and then this
			// screen's own.
			Audio587339.this.audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
			Audio587339.this.cacheBound = true;
			Audio587339.this.audioCacheService.checkSubscribedAudioFile("audio_cache.dat");
			Audio587339.this.audioCacheService.setCurrentAudioFile("Audio587339_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// audioCacheService keeps its reference here; isCachedFileAvailable and the cache menu
			// actions test only that reference, not cacheBound.
			Audio587339.this.cacheBound = false;
			Audio587339.this.cacheBinding = null;
		}
	};
	// Blinks the elapsed time while playback is paused.
	private BlinkTimer blinker = new BlinkTimer(new Runnable(){

		@Override
		public final void run() {
			if (Audio587339.this.currentTimeView != null) {
				// Toggles between VISIBLE and INVISIBLE rather than GONE, so the label keeps its
				// space and the layout does not jump while it blinks.
				Audio587339.this.currentTimeView.setVisibility(Audio587339.this.indicatorHidden ? 0 : 4);
				Audio587339.this.indicatorHidden = !Audio587339.this.indicatorHidden;
			}
		}
	});
	/**
	 * Ticks the seek bar and elapsed label once a second. It reschedules itself only while the
	 * service reports playing, so a pause or stop ends the loop; refreshControls starts it again.
	 */
	private Runnable seekRunnable = new Runnable(){

		@Override
		public final void run() {
			if (Audio587339.this.audioService != null) {
				if (Audio587339.this.seekBar != null) {
					int position = Audio587339.this.audioService.getCurrentPosition();
					// -1 from the service means it has no position yet; the label then shows 0:00.
					if (position != -1) {
						Audio587339.this.seekBar.setProgress(position);
						Audio587339.this.setCurrentTimeText(TimeFormatter.format(position));
					} else {
						Audio587339.this.seekBar.setProgress(position);
						Audio587339.this.setCurrentTimeText("0:00");
					}
					if (Audio587339.this.audioService.isPlaying()) {
						Audio587339.this.seekBar.postDelayed(Audio587339.this.seekRunnable, 1000L);
					}
				}
			}
		}
	};

	/**
	 * Builds the share line for one track. With a title, present fields among artist, album and
	 * year go in parentheses joined by ", ": title Song, artist A and year 1999 give Song (A,
	 * 1999); album B with year 1999 gives Song (B, 1999); only a year gives Song (1999). A remote
	 * item gets a space and its uri appended. Without a title the uri stands alone, and with
	 * neither the listening_to text receives an empty argument.
	 */
	private String getNowPlayingText(AudioItem audioItem) {
		String text = "";
		if (audioItem != null) {
			String title = audioItem.title;
			if (title != null && title.length() > 0) {
				String artist = audioItem.artist;
				String album = audioItem.album;
				String year = audioItem.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasArtist || hasAlbum || hasYear) {
					String details = title + " (";
					if (hasArtist) {
						details = details + artist;
						if (hasAlbum) {
							details = details + ", " + album;
						}
						if (hasYear) {
							details = details + ", " + year;
						}
					} else if (!hasAlbum) {
						if (hasYear) {
							details = details + year;
						}
					} else {
						details = details + album;
						if (hasYear) {
							details = details + ", " + year;
						}
					}
					title = details + ")";
				}
				text = audioItem.isRemote() ? (title.length() > 0 ? title + " " : title) + audioItem.uri : title;
			} else {
				String uri = audioItem.uri;
				if (uri != null && uri.length() > 0) {
					text = audioItem.uri;
				}
			}
		}
		return this.getString(R.string.listening_to, text);
	}

	/**
	 * Second step of the ringtone flow, after write-settings access. requestCode 1, 2 or 3 picks
	 * ringtone, notification or alarm, which setAsRingtone receives as types 1, 2 and 4. Storage
	 * access already granted acts at once; otherwise the system prompt, preceded by an explanation
	 * when the platform asks for one, reports to onRequestPermissionsResult under the same code.
	 */
	private void requestStoragePermissionAndSet(int requestCode, int trackIndex) {
		this.pendingPermRequest = requestCode;
		this.pendingPermTrack = trackIndex;
		// 0 is PackageManager.PERMISSION_GRANTED, so this branch runs when storage access is still
		// missing.
		if (android.support.v4.content.ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
				this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener(){

					@Override
					public final void onClick(DialogInterface dialogInterface, int which) {
						// -1 is the positive (OK) button and -2 the negative one; anything but OK
						// drops the pending request.
						switch (which) {
							case -2: {
								Audio587339.this.pendingPermRequest = -1;
								Audio587339.this.pendingPermTrack = -1;
								return;
							}
							case -1: {
								// The stored code is passed so onRequestPermissionsResult can map
								// it back to a ringtone type and use the stored track.
								ActivityCompat.requestPermissions(Audio587339.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio587339.this.pendingPermRequest);
								return;
							}
							default: {
								Audio587339.this.pendingPermRequest = -1;
								Audio587339.this.pendingPermTrack = -1;
								return;
							}
						}
					}
				}, new DialogInterface.OnCancelListener(){

					@Override
					public final void onCancel(DialogInterface dialogInterface) {
						Audio587339.this.pendingPermRequest = -1;
						Audio587339.this.pendingPermTrack = -1;
					}
				});
				return;
			}
			ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
			return;
		}
		// Same mapping as onRequestPermissionsResult: code 3 becomes ringtone type 4.
		switch (requestCode) {
			case 1: {
				this.setAsRingtone(trackIndex, 1);
				break;
			}
			case 2: {
				this.setAsRingtone(trackIndex, 2);
				break;
			}
			case 3: {
				this.setAsRingtone(trackIndex, 4);
				break;
			}
			default: {
				break;
			}
		}
		// Reached only when permission was already granted; the request is complete, so the
		// pending pair is cleared.
		this.pendingPermRequest = -1;
		this.pendingPermTrack = -1;
	}

	/**
	 * Asks the manager service to load the saved JSON playlist, passing maxAge as
	 * MAX_AGE_MILLISECS; callers here pass 86400000, one day in milliseconds, or 0. The answer
	 * arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the second makes the receiver rebuild
	 * the list with expandPlaylist.
	 */
	private void loadPlaylist(long maxAge) {
		Intent intent = new Intent("com.elravia.new_music_marwa_loud.Audio587339.PlaylistManager.action.LOAD", null, this, Audio587339_PlaylistManager.class);
		intent.putExtra("com.elravia.new_music_marwa_loud.PlaylistManager.extra.FILENAME", "Audio587339_playlist.json");
		intent.putExtra("com.elravia.new_music_marwa_loud.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		this.startService(intent);
	}

	/**
	 * Sets the dialog fields for a track from a stream status result. A usable result puts the
	 * stream's song title under the track title after a blank line and builds the status section
	 * one line each: online when status is non-zero, current and unique listeners, peak, maximum
	 * and bitrate. Artist, album and year are blanked here; the tag reader fills them afterwards
	 * for non-stream tracks.
	 */
	private void fillTrackInfo(AudioItem audioItem, DownloadResult downloadResult) {
		String shoutcast;
		// DownloadResult.empty() is compared by reference as the marker for no data.
		if (downloadResult != null && downloadResult != DownloadResult.empty()) {
			String lineSeparator = System.getProperty("line.separator");
			this.trackInfoTitle = downloadResult.getSongTitle().length() > 0 ? audioItem.title + lineSeparator + lineSeparator + downloadResult.getSongTitle() : audioItem.title;
			shoutcast = new StringBuilder()
					.append(this.getString(downloadResult.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(lineSeparator)
					.append(this.getString(R.string.metadata_current_listeners, Integer.valueOf(downloadResult.currentListeners), Integer.valueOf(downloadResult.uniqueListeners))).append(lineSeparator)
					.append(this.getString(R.string.metadata_peak_listeners, Integer.valueOf(downloadResult.peakListeners))).append(lineSeparator)
					.append(this.getString(R.string.metadata_max_listeners, Integer.valueOf(downloadResult.maxListeners))).append(lineSeparator)
					.append(this.getString(R.string.metadata_bitrate, Integer.valueOf(downloadResult.bitrate))).toString();
		} else {
			this.trackInfoTitle = audioItem.title;
			shoutcast = "";
		}
		this.trackInfoShoutcast = shoutcast;
		this.trackInfoArtist = "";
		this.trackInfoAlbum = "";
		this.trackInfoYear = "";
		this.trackInfoDescription = audioItem.description;
	}

	/**
	 * Ends a stream status fetch: the task and pending item are cleared at once, and the handler
	 * then swaps the progress dialog for a freshly filled info dialog scrolled to the top.
	 */
	private void showTrackInfo(final AudioItem audioItem, final DownloadResult downloadResult) {
		this.trackInfoTask = null;
		this.pendingTrackItem = null;
		if (this.handler != null) {
			this.handler.post(new Runnable(){

				@Override
				public final void run() {
					// Dialog 3 is the progress dialog and dialog 2 the info dialog, both built in
					// onCreateDialog.
					Audio587339.this.removeDialog(3);
					Audio587339.this.fillTrackInfo(audioItem, downloadResult);
					Audio587339.this.trackInfoScrollY = 0;
					Audio587339.this.showingTrackInfo = true;
					Audio587339.this.showDialog(2);
					Audio587339.this.isNewLastBadHtml(audioItem.uri);
				}
			});
		}
	}

	/**
	 * Tints the shuffle button: primary colour while shuffling, secondary otherwise, with the
	 * default icon put back for sequential and unknown modes.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		ImageButton imageButton = (ImageButton)this.findViewById(R.id.indicator_shuffle);
		if (imageButton != null) {
			int color;
			switch (shuffleMode) {
				case SEQUENTIAL: {
					imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = this.secondaryColor;
					break;
				}
				case SHUFFLE: {
					color = this.primaryColor;
					break;
				}
				default: {
					imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					imageButton.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
					return;
				}
			}
			imageButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Applies a shuffle mode to the activity's list and to the service's, stores it under
	 * PLAYLIST_MODE in the file getShuffleMode reads, and shows the message when it is not empty.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
		if (this.playlist != null) {
			this.playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				this.playlist.shuffle();
			}
		}
		Playlist servicePlaylist;
		if (this.audioService != null) {
			servicePlaylist = this.audioService.getPlaylist();
		} else {
			servicePlaylist = null;
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
			// The service list is reshuffled only when the activity has no list or when its order
			// differs from the activity's freshly shuffled one, so a list already in that order is
			// not shuffled a second time.
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (this.playlist != null ? !servicePlaylist.hasSameOrder(this.playlist) : true)) {
				servicePlaylist.shuffle();
			}
		}
		this.updateShuffleIndicator(shuffleMode);
		SharedPreferences preferences = this.getPrefs();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			this.showToast(message);
		}
	}

	/**
	 * ONE_TRACK shows the repeat-one icon and the other modes the plain one; OFF and unknown modes
	 * get the secondary tint, ONE_TRACK and ALL_TRACKS the primary one.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView imageView = (ImageView)this.findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			int color;
			switch (repeatMode) {
				case OFF: {
					imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = this.secondaryColor;
					break;
				}
				case ONE_TRACK: {
					imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = this.primaryColor;
					break;
				}
				case ALL_TRACKS: {
					imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					color = this.primaryColor;
					break;
				}
				default: {
					imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
					return;
				}
			}
			imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Pushes the mode to the service and to the activity's list, stores it under REPEAT_MODE for
	 * getRepeatMode, and shows the message when it is not empty.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		if (this.audioService != null) {
			this.audioService.setRepeatMode(repeatMode);
		}
		if (this.playlist != null) {
			this.playlist.repeatMode = repeatMode;
		}
		this.updateRepeatIndicator(repeatMode);
		SharedPreferences preferences = this.getPrefs();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			this.showToast(message);
		}
	}

	/**
	 * Both buttons share one click listener, which tells them apart by its which argument;
	 * dismissing without a button goes to the cancel listener instead.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
	}

	/**
	 * Shows exactly one of play and pause. Pause appears only when playing is true and the service
	 * holds this playlist, so playback of another list leaves the play button here. 8 is GONE and
	 * 0 VISIBLE; both buttons are looked up lazily and kept.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		boolean showPause = playing && this.isPlayingThisPlaylist();
		if (this.playButton == null) {
			this.playButton = (ImageButton)this.findViewById(R.id.play);
		}
		if (this.playButton != null) {
			if (showPause) {
				this.playButton.setVisibility(8);
			} else {
				this.playButton.setVisibility(0);
			}
		}
		if (this.pauseButton == null) {
			this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
		}
		if (this.pauseButton != null) {
			if (showPause) {
				this.pauseButton.setVisibility(0);
				return;
			}
			this.pauseButton.setVisibility(8);
		}
	}

	/**
	 * True only with a cache service reference, a non-empty name and an existing file at the path
	 * the cache service gives for that name.
	 */
	private boolean isCachedFileAvailable(String fileName) {
		return this.audioCacheService != null && fileName != null && fileName.length() > 0 && new File(this.audioCacheService.getCacheFilePath(fileName)).exists();
	}

	/**
	 * True when url is non-null and differs from the last address whose fetch failed; a null url
	 * counts as not new.
	 */
	private boolean isNewLastBadHtml(String url) {
		return url != null && !url.equals(this.lastBadHtml);
	}

	/**
	 * First step of the ringtone flow on systems that gate system settings. After the user
	 * confirms, it opens the platform screen for this package's write-settings access with request
	 * code 50; onActivityResult then checks access and continues with
	 * requestStoragePermissionAndSet using the stored pair.
	 */
	private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
		this.pendingPermRequest = requestCode;
		this.pendingPermTrack = trackIndex;
		this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener(){

			@Override
			public final void onClick(DialogInterface dialogInterface, int which) {
				switch (which) {
					case -2: {
						Audio587339.this.pendingPermRequest = -1;
						Audio587339.this.pendingPermTrack = -1;
						return;
					}
					case -1: {
						Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
						intent.setData(Uri.parse("package:com.elravia.new_music_marwa_loud"));
						Audio587339.this.startActivityForResult(intent, 50);
						return;
					}
					default: {
						Audio587339.this.pendingPermRequest = -1;
						Audio587339.this.pendingPermTrack = -1;
						return;
					}
				}
			}
		}, new DialogInterface.OnCancelListener(){

			@Override
			public final void onCancel(DialogInterface dialogInterface) {
				Audio587339.this.pendingPermRequest = -1;
				Audio587339.this.pendingPermTrack = -1;
			}
		});
	}

	/**
	 * Hands newPlaylist to the service while keeping the service's place in it. When the service
	 * holds a list that differs from the activity's but describes the same playlist as
	 * newPlaylist, the playing position is carried over: the service's own index if it still
	 * points at its current item, else that item found in newPlaylist by identity and then by uri.
	 * A service list for some other playlist makes it return without handing anything over.
	 */
	private void syncPlaylistWithService(Playlist newPlaylist) {
		if (this.audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = this.audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.ensureInitialized();
				if (!servicePlaylist.isEqualTo(this.playlist)) {
					if (!servicePlaylist.isSameAs(newPlaylist)) {
						return;
					}
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
						AudioItem audioItem = this.audioService.getCurrentItem();
						if (audioItem != null) {
							index = newPlaylist.indexOf(audioItem);
							if (index == -1) {
								index = newPlaylist.indexOfUri(audioItem.uri);
							}
						} else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// Whenever the service holds a list, newPlaylist takes the service's play state so
				// rows drawn from it match the player.
				newPlaylist.playState = this.audioService.getPlayState();
			}
			this.audioService.setPlaylist(newPlaylist);
			this.audioService.startIndex = 0;
		}
	}

	/**
	 * One Toast is created and reused, so each message replaces the text of the one already
	 * showing instead of adding another.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (this.toast == null) {
				this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (this.toast != null) {
				this.toast.setText(message);
				this.toast.show();
			}
		}
	}

	/**
	 * color -1 means take the primary colour from the toolbar theme's primary text colour; without
	 * a toolbar theme the previous primaryColor stays. The secondary colour follows the primary
	 * one, or the toolbar theme's secondary text colour when that theme exists. Play, pause, prev,
	 * next and the time and title labels get the primary tint; shuffle and repeat start with the
	 * secondary one.
	 */
	private void applyTheme(int color) {
		if (color == -1) {
			int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				color = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
				this.primaryColor = color;
			}
		} else {
			this.primaryColor = color;
		}
		this.secondaryColor = this.primaryColor;
		int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			this.secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme), this.primaryColor);
		}
		ImageView playView = (ImageView)this.findViewById(R.id.play);
		if (playView != null) {
			playView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseView = (ImageView)this.findViewById(R.id.pause);
		if (pauseView != null) {
			pauseView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
		}
		TextView titleView = (TextView)this.findViewById(R.id.track_title);
		if (titleView != null) {
			titleView.setTextColor(this.primaryColor);
		}
		TextView currentView = (TextView)this.findViewById(R.id.time_current);
		if (currentView != null) {
			currentView.setTextColor(this.primaryColor);
		}
		ImageView prevView = (ImageView)this.findViewById(R.id.prev);
		if (prevView != null) {
			prevView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView nextView = (ImageView)this.findViewById(R.id.next);
		if (nextView != null) {
			nextView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffleView = (ImageView)this.findViewById(R.id.indicator_shuffle);
		if (shuffleView != null) {
			shuffleView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatView = (ImageView)this.findViewById(R.id.indicator_repeat);
		if (repeatView != null) {
			repeatView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		TextView totalView = (TextView)this.findViewById(R.id.time_total);
		if (totalView != null) {
			totalView.setTextColor(this.primaryColor);
		}
	}

	/**
	 * Checks in order: external storage mounted, a playlist, a valid index, not a live stream, and
	 * telephony for the phone ringtone; each failure shows its own toast. Only when all pass is
	 * SetRingtoneService started with the item, the playlist's folder and the type.
	 */
	private void setAsRingtone(int trackIndex, int ringtoneType) {
		if ("mounted".equals(Environment.getExternalStorageState())) {
			if (this.playlist != null) {
				AudioItem audioItem;
				if (this.playlist.isValidIndex(trackIndex)) {
					audioItem = this.playlist.getItem(trackIndex);
				} else {
					audioItem = null;
				}
				if (audioItem != null) {
					if (audioItem.type.isLiveStream()) {
						Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
						return;
					}
					// Type 1 is the phone ringtone, refused on devices reporting no telephony.
					if (!this.hasTelephony() && ringtoneType == 1) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.elravia.new_music_marwa_loud.SetRingtoneService.AUDIO_ITEM", audioItem);
					intent.putExtra("com.elravia.new_music_marwa_loud.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
					intent.putExtra("com.elravia.new_music_marwa_loud.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					this.startService(intent);
					return;
				}
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				return;
			}
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
	}

	private void setTotalTimeText(String text) {
		if (this.totalTimeView == null) {
			this.totalTimeView = (TextView)this.findViewById(R.id.time_total);
		}
		if (this.totalTimeView != null) {
			this.totalTimeView.setText(text);
		}
	}

	/**
	 * Moves the list's cursor to trackIndex and asks the service to play that index. Nothing is
	 * sent unless the adapter has a row there and a service reference exists.
	 */
	private void playTrack(int trackIndex) {
		if (this.playlist != null) {
			this.playlist.setCurrentIndex(trackIndex);
		}
		PlaylistAdapter playlistAdapter = (PlaylistAdapter)this.playlistView.getAdapter();
		if ((playlistAdapter != null ? playlistAdapter.getItem(trackIndex) : null) != null && this.audioService != null) {
			this.audioService.setPlaylist(this.playlist);
			this.audioService.startIndex = 0;
			this.audioService.setAutoPlay(false);
			Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
			intent.putExtra("com.elravia.new_music_marwa_loud.extra.TRACK_INDEX", trackIndex);
			this.startService(intent);
			// Dropping the cached title view makes the next setTrackTitle look it up again.
			this.trackTitleView = null;
			// With the connection down, the play intent is also used to bind; onServiceConnected
			// then refreshes the controls instead of the call below.
			if (!this.serviceBound) {
				this.bindRequested = true;
				this.bindService(intent, this.serviceConnection, 1);
				return;
			}
			this.refreshControls();
		}
	}

	private void setCurrentTimeText(String text) {
		if (this.currentTimeView == null) {
			this.currentTimeView = (TextView)this.findViewById(R.id.time_current);
		}
		if (this.currentTimeView != null) {
			this.currentTimeView.setText(text);
		}
	}

	/**
	 * Always yields audio_event.
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Maps a ringtone type to its label: 1 ringtone, 2 notification sound, 4 alarm sound; any
	 * other value throws IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		int resId;
		if (ringtoneType != 4) {
			switch (ringtoneType) {
				case 1: {
					resId = R.string.ringtone;
					break;
				}
				case 2: {
					resId = R.string.notification_sound;
					break;
				}
				default: {
					throw new IllegalArgumentException("Invalid type: " + ringtoneType);
				}
			}
		} else {
			resId = R.string.alarm_sound;
		}
		return this.getString(resId);
	}

	/**
	 * Records the text in statusText even when the title view cannot be found, so later checks
	 * against no_track still see it.
	 */
	private void setTrackTitle(String text) {
		this.statusText = text;
		if (this.trackTitleView == null) {
			this.trackTitleView = (TextView)this.findViewById(R.id.track_title);
		}
		if (this.trackTitleView != null) {
			this.trackTitleView.setText(text);
		}
	}

	/**
	 * Rebuilds the playlist from the resource arrays. A playlist with only a name and modes goes
	 * to the manager through its static setCurrentPlaylist, and the service fills it and saves it as
	 * JSON. The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.elravia.new_music_marwa_loud.Audio587339.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio587339_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.name = "Audio587339/playlist_1026149_879380_587339";
		builder.loadMode = Playlist.LoadMode.AUTOMATIC;
		builder.shuffleMode = this.getShuffleMode();
		builder.repeatMode = this.getRepeatMode();
		builder.ownerClassName = this.getClass().getName();
		Audio587339_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.elravia.new_music_marwa_loud.PlaylistManager.extra.FILES_RES_ID", R.array.Audio587339_track_files);
		intent.putExtra("com.elravia.new_music_marwa_loud.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio587339_track_titles);
		intent.putExtra("com.elravia.new_music_marwa_loud.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio587339_track_descriptions);
		intent.putExtra("com.elravia.new_music_marwa_loud.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio587339_track_types);
		intent.putExtra("com.elravia.new_music_marwa_loud.PlaylistManager.extra.FILENAME", "Audio587339_playlist.json");
		intent.putExtra("com.elravia.new_music_marwa_loud.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		this.startService(intent);
		this.startRefreshAnimation();
	}

	/**
	 * Creates the row adapter on first use or swaps its playlist, scrolls back to the row saved by
	 * savePlaybackState, then handles pending auto-play. Does nothing without the list view.
	 */
	private void refreshPlaylistAdapter() {
		if (this.playlistView == null) {
			return;
		}
		if (this.playlistView.getAdapter() == null) {
			this.playlistView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio587339));
		} else {
			PlaylistAdapter playlistAdapter = (PlaylistAdapter)this.playlistView.getAdapter();
			if (playlistAdapter != null) {
				playlistAdapter.setPlaylist(this.playlist);
			}
		}
		// getPreferences(0) is this activity's private store, separate from getPrefs, and holds
		// listIndex, playerState and currentTrack.
		SharedPreferences preferences = this.getPreferences(0);
		if (preferences != null) {
			int listIndex = preferences.getInt("listIndex", 0);
			if (this.layoutManager != null) {
				this.layoutManager.scrollToPosition(listIndex);
			}
		}
		if (this.playlist != null && this.audioService != null) {
			if (this.autoPlayTrack >= 0) {
				boolean playingThis = this.playlist.isSameAs(this.audioService.getPlaylist());
				// Auto-play starts only when the player is idle: stopped, or paused on another
				// playlist. Paused on this playlist keeps the user's place, yet the request is
				// still consumed.
				if (this.audioService.isStopped() || this.audioService.isPaused() && !playingThis) {
					this.playTrack(this.autoPlayTrack);
				}
				this.autoPlayTrack = -1;
			} else {
				if (!this.autoPlayPending) {
					return;
				}
				boolean playingThis = this.playlist.isSameAs(this.audioService.getPlaylist());
				if (this.audioService.isStopped() || this.audioService.isPaused() && !playingThis) {
					this.playTrack(0);
				}
			}
			this.autoPlayPending = false;
		}
	}

	/**
	 * Named preferences file holding the shuffle and repeat modes; list position and play state go
	 * to the activity's own store instead.
	 */
	private SharedPreferences getPrefs() {
		return this.getSharedPreferences("com.elravia.new_music_marwa_loud.AudioActivity", 0);
	}

	/**
	 * Reads REPEAT_MODE, defaulting to OFF. valueOf throws IllegalArgumentException for a stored
	 * name that is not a RepeatMode, and never returns null, so the playlist and service fallbacks
	 * apply only when getPrefs returns null.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		SharedPreferences preferences = this.getPrefs();
		Playlist.RepeatMode repeatMode;
		if (preferences != null) {
			repeatMode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		} else {
			repeatMode = null;
		}
		if (repeatMode == null) {
			if (this.playlist != null) {
				return this.playlist.repeatMode;
			}
			if (this.audioService != null) {
				return this.audioService.getRepeatMode();
			}
			repeatMode = Playlist.RepeatMode.OFF;
		}
		return repeatMode;
	}

	/**
	 * Same scheme as getRepeatMode for PLAYLIST_MODE, defaulting to SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		SharedPreferences preferences = this.getPrefs();
		Playlist.ShuffleMode shuffleMode;
		if (preferences != null) {
			shuffleMode = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		} else {
			shuffleMode = null;
		}
		if (shuffleMode == null) {
			if (this.playlist != null) {
				return this.playlist.shuffleMode;
			}
			if (this.audioService != null) {
				return this.audioService.getShuffleMode();
			}
			shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return shuffleMode;
	}

	/**
	 * Stores the first fully visible row, 0 when none is fully visible, plus the playlist's play
	 * state name and current index. Needs the layout manager, so nothing is written before
	 * onCreate has set it.
	 */
	private void savePlaybackState() {
		if (this.layoutManager != null) {
			int firstVisible = this.layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisible == -1) {
				firstVisible = 0;
			}
			SharedPreferences preferences = this.getPreferences(0);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstVisible);
					if (this.playlist != null) {
						editor.putString("playerState", this.playlist.playState.name());
						editor.putInt("currentTrack", this.playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * True only when the service exists and holds a list that isSameAs this screen's playlist;
	 * most control updates are gated on it.
	 */
	private boolean isPlayingThisPlaylist() {
		return this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist());
	}

	/**
	 * Write-settings access is a runtime grant from API 23; below that there is no such check
	 * here, so it returns true.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= 23) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	/**
	 * 0 is TelephonyManager.PHONE_TYPE_NONE; a missing TelephonyManager counts as telephony
	 * present.
	 */
	private boolean hasTelephony() {
		TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService("phone");
		return telephonyManager == null || telephonyManager.getPhoneType() != 0;
	}

	/**
	 * Expands the refresh item's action view as the spinner. Without the item yet, it records the
	 * wish in startProgressWhenReady for onCreateOptionsMenu.
	 */
	private void startRefreshAnimation() {
		boolean pending;
		if (this.refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(this.refreshItem);
			pending = false;
		} else {
			pending = true;
		}
		this.startProgressWhenReady = pending;
	}

	private void resetSeekBar() {
		if (this.seekBar == null) {
			this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
		}
		if (this.seekBar != null) {
			this.seekBar.setProgress(0);
		}
		this.setCurrentTimeText("0:00");
	}

	/**
	 * Also clears any deferred start, so a later options menu does not begin spinning again.
	 */
	private void stopRefreshAnimation() {
		if (this.refreshItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshItem);
		}
		this.startProgressWhenReady = false;
	}

	/**
	 * Brings every control in line with the service. The seek bar is looked up anew each time;
	 * without one nothing changes.
	 */
	private void refreshControls() {
		this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
		if (this.seekBar != null) {
			if (this.audioService != null && this.isPlayingThisPlaylist()) {
				this.seekBar.setEnabled(true);
				if (this.audioService.isPrepared()) {
					this.seekBar.setMax(this.audioService.getDuration());
					// The title is only replaced when it was never set or still shows no_track, so
					// a text from NOW_PLAYING_TEXT_CHANGED or an error is kept.
					if (this.trackTitleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track))) {
						this.setTrackTitle(this.audioService.getNowPlayingText());
					}
					int position = this.audioService.getCurrentPosition();
					String positionText;
					if (position != -1) {
						this.seekBar.setProgress(position);
						positionText = TimeFormatter.format(position);
					} else {
						this.seekBar.setProgress(0);
						positionText = "0:00";
					}
					this.setCurrentTimeText(positionText);
					int duration = this.audioService.getDuration();
					this.setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");
					if (this.audioService.isPlaying()) {
						// Starts the once-a-second tick; seekRunnable keeps it going while
						// playing.
						this.seekBar.postDelayed(this.seekRunnable, 1000L);
					}
				} else {
					this.seekBar.setProgress(0);
				}
				// Only user drags seek, and only while this playlist is playing; the label follows
				// the drag either way.
				this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){

					@Override
					public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
						if (fromUser && Audio587339.this.audioService != null) {
							if (Audio587339.this.isPlayingThisPlaylist()) {
								Audio587339.this.audioService.seekTo(progress);
							}
							Audio587339.this.setCurrentTimeText(TimeFormatter.format(progress));
						}
					}

					@Override
					public final void onStartTrackingTouch(SeekBar bar) {
					}

					@Override
					public final void onStopTrackingTouch(SeekBar bar) {
					}
				});
				this.updatePlayPauseButtons(this.audioService.isPlaying());
				return;
			}
			// Another playlist or no service: the controls go to the idle look, the blink stops
			// and the rows are redrawn so none shows a play state.
			this.seekBar.setEnabled(false);
			this.seekBar.setProgress(0);
			this.updatePlayPauseButtons(false);
			this.setCurrentTimeText("0:00");
			this.setTotalTimeText("0:00");
			this.setTrackTitle(this.getString(R.string.no_track));
			this.stopBlinking();
			RecyclerView.Adapter adapter = this.playlistView.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Puts the current list in the manager's static slot and asks it to write the JSON file; the
	 * answer is PLAYLIST_SAVED or an ERROR status.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.elravia.new_music_marwa_loud.Audio587339.PlaylistManager.action.SAVE", null, this, Audio587339_PlaylistManager.class);
		intent.putExtra("com.elravia.new_music_marwa_loud.PlaylistManager.extra.FILENAME", "Audio587339_playlist.json");
		Audio587339_PlaylistManager.setCurrentPlaylist(this.playlist);
		this.startService(intent);
	}

	private void startBlinking() {
		if (this.blinker != null) {
			this.blinker.start();
		}
	}

	/**
	 * Also forces the label visible, since the blink may have stopped in its hidden phase. Does
	 * nothing until the label has been found.
	 */
	private void stopBlinking() {
		if (this.blinker != null && this.currentTimeView != null) {
			this.blinker.stop();
			this.currentTimeView.setVisibility(0);
		}
	}

	private void updateModeIndicators() {
		this.updateShuffleIndicator(this.getShuffleMode());
		this.updateRepeatIndicator(this.getRepeatMode());
	}

	/**
	 * Negative indexes from the adapter are ignored.
	 */
	@Override
	public final void onTrackClick(int trackIndex) {
		if (trackIndex < 0) {
			return;
		}
		this.playTrack(trackIndex);
		Audio587339.getEventName();
		this.getActivityTitleForAnalytics();
	}

	/**
	 * Each entry's item id is the track index and its group the action: 6 info, 1 ringtone, 2
	 * notification, 3 alarm, 4 share; onContextItemSelected decodes both. The info entry needs a
	 * real item, and the ringtone entry also needs telephony.
	 */
	@Override
	public final void onCreateTrackContextMenu(ContextMenu contextMenu, int trackIndex) {
		if (this.playlist != null && this.playlist.isValidIndex(trackIndex)) {
			AudioItem audioItem = this.playlist.getItem(trackIndex);
			if (audioItem != null) {
				contextMenu.setHeaderTitle(audioItem.title);
				contextMenu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
			} else {
				contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (this.ringtoneEnabled && this.hasTelephony()) {
				contextMenu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
			}
			if (this.notificationEnabled) {
				contextMenu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
			}
			if (this.alarmEnabled) {
				contextMenu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (this.shareEnabled) {
				contextMenu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return this.getString(R.string.Audio587339_activity_title);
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
		return this.getResources().getStringArray(R.array.activity_000_classes);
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
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// 50 is the request code used when opening the write-settings screen. With access now
		// granted and a pending pair stored, the flow continues with the storage step; without
		// access the pair is dropped.
		if (requestCode == 50) {
			if (this.canWriteSettings()) {
				if (this.pendingPermRequest != -1 && this.pendingPermTrack != -1) {
					this.requestStoragePermissionAndSet(this.pendingPermRequest, this.pendingPermTrack);
				}
			} else {
				this.pendingPermRequest = -1;
				this.pendingPermTrack = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Dispatches clicks from the control strip by view id; most actions are sent to the service as
	 * intents naming its action strings.
	 */
	@Override
	public void onClick(View view) {
		if (view == null) return;
		int id = view.getId();
		if (id == R.id.play) {
			// The activity's list is handed over first so the service plays this playlist even if
			// it held another.
			if (this.audioService != null) {
				this.audioService.setPlaylist(this.playlist);
				this.audioService.startIndex = 0;
				Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
				// TRACK_INDEX is the list's current index, or 0 without a list.
				intent.putExtra("com.elravia.new_music_marwa_loud.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
				intent.putExtra("com.elravia.new_music_marwa_loud.extra.PLAYER_TYPE", 0);
				this.startService(intent);
				Audio587339.getEventName();
				this.getActivityTitleForAnalytics();
			}
			return;
		}
		if (id == R.id.pause) {
			if (this.audioService != null) {
				this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
			}
			return;
		}
		if (id == R.id.stop) {
			if (this.audioService != null) {
				this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
			}
			return;
		}
		// While this playlist plays, prev and next go to the service; otherwise only the list's
		// cursor moves and the rows are redrawn. Without a list a toast is shown.
		if (id == R.id.prev) {
			if (this.isPlayingThisPlaylist()) {
				this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
				return;
			}
			if (this.playlist != null) {
				this.playlist.previous();
				RecyclerView.Adapter adapter = this.playlistView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				return;
			}
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		if (id == R.id.next) {
			if (this.isPlayingThisPlaylist()) {
				this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
				return;
			}
			if (this.playlist != null) {
				this.playlist.next(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = this.playlistView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				return;
			}
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		if (id == R.id.indicator_shuffle) {
			// Shuffle toggles between SEQUENTIAL and SHUFFLE with a toast.
			if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
				return;
			}
			this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
			return;
		}
		if (id == R.id.indicator_repeat) {
			// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast each time.
			Playlist.RepeatMode repeatMode = this.getRepeatMode();
			switch (repeatMode) {
				case OFF: {
					this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
					break;
				}
				case ONE_TRACK: {
					this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
					return;
				}
				case ALL_TRACKS: {
					this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
					return;
				}
				default: {
					return;
				}
			}
		}
	}

	/**
	 * The item id carries the track index and the group id the action. Groups 1 to 4 come from
	 * onCreateTrackContextMenu and 6 opens the info dialog; 11 to 19 are cache and playback
	 * actions, and other groups go to the base class.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		int itemId = menuItem.getItemId();
		if (itemId != -1) {
			int groupId = menuItem.getGroupId();
			if (groupId != 6) {
				Intent shareIntent = null;
				boolean changed = false;
				// The label lets the cache cases leave both switches at once and end at the shared
				// return true below.
				menuGroups: switch (groupId) {
					case 1: {
						if (this.ringtoneEnabled) {
							// Ringtone steps: write-settings access first, then storage access,
							// then SetRingtoneService. Both branches report the item as handled
							// even though the work continues later.
							if (this.canWriteSettings()) {
								this.requestStoragePermissionAndSet(1, itemId);
								return true;
							}
							this.requestWriteSettingsPermission(1, itemId);
							return true;
						}
						break;
					}
					case 2: {
						if (this.notificationEnabled) {
							if (this.canWriteSettings()) {
								this.requestStoragePermissionAndSet(2, itemId);
								return true;
							}
							this.requestWriteSettingsPermission(2, itemId);
							return true;
						}
						break;
					}
					case 3: {
						if (this.alarmEnabled) {
							if (this.canWriteSettings()) {
								this.requestStoragePermissionAndSet(3, itemId);
								return true;
							}
							this.requestWriteSettingsPermission(3, itemId);
							return true;
						}
						break;
					}
					case 4: {
						if (this.shareEnabled) {
							if (this.playlist != null) {
								AudioItem audioItem = this.playlist.getItem(itemId);
								if (audioItem != null) {
									String nowPlaying = this.getNowPlayingText(audioItem);
									// An empty now-playing text falls back to listening to the
									// app's title.
									String shareText = nowPlaying.length() == 0 ? this.getString(R.string.listening_to, AppTitles.getTitle(this, this.themeIndex)) : nowPlaying;
									shareIntent = new Intent("android.intent.action.SEND");
									shareIntent.setType("text/plain");
									shareIntent.putExtra("android.intent.extra.TEXT", shareText);
								} else {
									Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
								}
							} else {
								Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
							}
							if (shareIntent != null) {
								this.startActivity(shareIntent);
								return true;
							}
						}
						break;
					}
					default: {
						switch (groupId) {
							// Download then play: a play intent for this track, with playlist id,
							// manager prefix, title and a pending intent that reloads the saved
							// playlist, is wrapped as a PendingIntent and passed with the
							// download, either directly to the bound cache service or by starting
							// it with a DOWNLOAD intent.
							case 11: {
								if (this.playlist != null) {
									AudioItem audioItem = this.playlist.getItem(itemId);
									if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
										// Fresh request codes keep the two PendingIntents distinct
										// from each other and from earlier ones.
										int requestCode = IdGenerator.next();
										Playlist currentPlaylist = this.playlist;
										String title = audioItem.title;
										Intent playIntent = new Intent("com.elravia.new_music_marwa_loud.audio.action.PLAY", null, this, AudioService.class);
										playIntent.putExtra("com.elravia.new_music_marwa_loud.extra.TRACK_INDEX", itemId);
										playIntent.putExtra("com.elravia.new_music_marwa_loud.extra.PLAYER_TYPE", 0);
										if (currentPlaylist != null) {
											playIntent.putExtra("com.elravia.new_music_marwa_loud.extra.PLAYLIST_ID", currentPlaylist.id);
										}
										playIntent.putExtra("com.elravia.new_music_marwa_loud.extra.PLAYLIST_MANAGER_PREFIX", Audio587339_PlaylistManager.getActionPrefix());
										if (title != null && !title.isEmpty()) {
											playIntent.putExtra("com.elravia.new_music_marwa_loud.extra.TITLE", title);
										}
										Intent loadIntent = Audio587339_PlaylistManager.createLoadIntent(this, "Audio587339_playlist.json");
										playIntent.putExtra("com.elravia.new_music_marwa_loud.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
										PendingIntent pendingPlay = PendingIntent.getService(this, requestCode, playIntent, 0);
										if (pendingPlay != null) {
											if (this.audioCacheService != null) {
												this.audioCacheService.download(audioItem.uri, false, true, pendingPlay);
												// break leaves only the inner switch, so this path
												// ends at the shared return true below.
												break;
											}
											Intent downloadIntent = new Intent("com.elravia.new_music_marwa_loud.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
											downloadIntent.putExtra("com.elravia.new_music_marwa_loud.extra.FROM_URI", audioItem.uri);
											downloadIntent.putExtra("com.elravia.new_music_marwa_loud.extra.AUTOPLAY", true);
											downloadIntent.putExtra("com.elravia.new_music_marwa_loud.extra.AUTOPLAY_INTENT", pendingPlay);
											this.startService(downloadIntent);
											break;
										}
										Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
										return true;
									}
								}
								break menuGroups;
							}
							// Download only: same cacheable, non-live check, with AUTOPLAY false
							// when the service has to be started.
							case 12: {
								if (this.playlist != null) {
									AudioItem audioItem = this.playlist.getItem(itemId);
									if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
										if (this.audioCacheService != null) {
											this.audioCacheService.download(audioItem.uri);
											return true;
										}
										Intent intent = new Intent("com.elravia.new_music_marwa_loud.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
										intent.putExtra("com.elravia.new_music_marwa_loud.extra.FROM_URI", audioItem.uri);
										intent.putExtra("com.elravia.new_music_marwa_loud.extra.AUTOPLAY", false);
										this.startService(intent);
										return true;
									}
								}
								break menuGroups;
							}
							// Cancelling a download needs the bound cache service; without it
							// nothing happens.
							case 13: {
								if (this.playlist != null && this.audioCacheService != null) {
									AudioItem audioItem = this.playlist.getItem(itemId);
									if (audioItem != null) {
										this.audioCacheService.cancel(audioItem.uri);
										return true;
									}
								}
								break menuGroups;
							}
							// Both groups simply play the track, then end at the shared return
							// true.
							case 14:
							case 15: {
								this.playTrack(itemId);
								break;
							}
							// Pause and stop act only on the track this playlist is playing in the
							// service; otherwise the item is reported handled with nothing done.
							case 16: {
								if (this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
									this.audioService.startIndex = 0;
									this.audioService.setAutoPlay(false);
									this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
									return true;
								}
								break menuGroups;
							}
							case 17: {
								if (this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
									this.audioService.startIndex = 0;
									this.audioService.setAutoPlay(false);
									this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
									return true;
								}
								break menuGroups;
							}
							// Rewind: the playing track seeks to 0 and its stored cache position
							// is reset; any other track only has its stored position reset. The
							// rows are redrawn when something changed.
							case 18: {
								if (this.audioService != null && this.playlist != null) {
									if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
										this.audioService.startIndex = 0;
										this.audioService.setAutoPlay(false);
										this.audioService.seekTo(0);
										if (this.audioCacheService != null) {
											this.audioCacheService.setPosition(this.playlist.getItemUri(itemId), 0);
										}
										changed = true;
									} else if (this.audioCacheService != null) {
										this.audioCacheService.setPosition(this.playlist.getItemUri(itemId), 0);
										changed = true;
									}
									if (changed) {
										RecyclerView.Adapter adapter = this.playlistView.getAdapter();
										if (adapter != null) {
											adapter.notifyDataSetChanged();
											return true;
										}
									}
								}
								break menuGroups;
							}
							// Deletes the cached file, directly or through a DELETE intent when
							// the cache service is not bound.
							case 19: {
								if (this.playlist != null) {
									AudioItem audioItem = this.playlist.getItem(itemId);
									if (audioItem != null) {
										if (this.audioCacheService != null) {
											this.audioCacheService.delete(audioItem.uri);
											return true;
										}
										Intent intent = new Intent("com.elravia.new_music_marwa_loud.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
										intent.putExtra("com.elravia.new_music_marwa_loud.extra.FROM_URI", audioItem.uri);
										this.startService(intent);
										return true;
									}
								}
								break menuGroups;
							}
							default: {
								return super.onContextItemSelected(menuItem);
							}
						}
						Audio587339.getEventName();
						this.getActivityTitleForAnalytics();
						return true;
					}
				}
			} else if (this.playlist != null) {
				AudioItem audioItem = this.playlist.getItem(itemId);
				if (audioItem != null) {
					audioItem.type.isLiveStream();
					this.pendingTrackItem = audioItem;
					this.showDialog(3);
				}
			}
			// Every path that reaches here reports the item as handled, including ones that did
			// nothing.
			return true;
		}
		return super.onContextItemSelected(menuItem);
	}

	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
		this.setToolbarTitle(R.string.Audio587339_activity_title);
		// The control strip sits in a ViewStub and is inflated here; without a result the stub is
		// hidden.
		ViewStub viewStub = (ViewStub)this.findViewById(R.id.music_controls);
		if (viewStub != null) {
			viewStub.setLayoutResource(R.layout.music_controls);
			// -1 is View.NO_ID, so the inflated root keeps the id from its own layout.
			viewStub.setInflatedId(-1);
			if (viewStub.inflate() == null) {
				viewStub.setVisibility(8);
			}
		}
		if (this.playButton == null) {
			this.playButton = (ImageButton)this.findViewById(R.id.play);
		}
		if (this.playButton != null) {
			this.playButton.setOnClickListener(this);
		}
		if (this.pauseButton == null) {
			this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
		}
		if (this.pauseButton != null) {
			this.pauseButton.setOnClickListener(this);
		}
		ImageButton prevButton = (ImageButton)this.findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton)this.findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		ImageButton shuffleButton = (ImageButton)this.findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}
		ImageButton repeatButton = (ImageButton)this.findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}
		this.playlistView = (RecyclerView)this.findViewById(R.id.recycler);
		this.playlistView.setHasFixedSize(true);
		this.layoutManager = new LinearLayoutManager(this);
		this.playlistView.setLayoutManager(this.layoutManager);
		if (this.themeIndex == -1) {
			this.themeIndex = AppTitles.getIndex(this);
		}
		boolean restoringTrackInfo;
		// Restores the dialog fields, status text and menu flags saved by onSaveInstanceState.
		if (bundle != null) {
			restoringTrackInfo = bundle.getBoolean("ShowingTrackInfo");
			this.showingTrackInfo = restoringTrackInfo;
			this.lastBadHtml = bundle.getString("LastBad7Html");
			this.pendingTrackItem = (AudioItem)bundle.getParcelable("GettingTrackInfo");
			if (this.pendingTrackItem != null) {
				// A fetch in progress counts as showing info for the load decision below.
				restoringTrackInfo = true;
			}
			this.trackInfoTitle = bundle.getString("TrackInfoTitle");
			this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
			this.trackInfoArtist = bundle.getString("TrackInfoArtist");
			this.trackInfoYear = bundle.getString("TrackInfoYear");
			this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
			this.trackInfoDescription = bundle.getString("TrackInfoDescription");
			this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
			this.statusText = bundle.getString("StatusText");
			if (this.statusText != null) {
				this.setTrackTitle(this.statusText);
			}
			this.startProgressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
			this.needRefreshAction = bundle.getBoolean("NeedRefreshAction");
			this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
		} else {
			restoringTrackInfo = false;
		}
		Intent intent = this.getIntent();
		if (intent != null) {
			// Only a fresh start honours AutoPlayTrack, so recreation does not start the track
			// again.
			this.autoPlayTrack = bundle == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
			intent.getBooleanExtra("fromNotification", false);
		}
		this.autoPlayPending = false;
		// When the manager is idle, an expandable list is loaded from its saved file and a plain
		// one is built here; when the manager is busy, its pending broadcast will supply the list.
		if (!Audio587339_PlaylistManager.isLoadingOrExpanding(this)) {
			this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio587339_track_types, R.array.Audio587339_track_files);
			if (this.playlistExpandable) {
				this.needRefreshAction = true;
				// Max age is one day normally and 0 while track info is shown or being restored.
				this.loadPlaylist(!this.showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
			} else {
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.name = "Audio587339/playlist_1026149_879380_587339";
				// Non-expandable lists are built straight from the four resource arrays with no
				// manager round trip, so the adapter can be filled at once.
				Playlist.PlaylistBuilder filledBuilder = builder.fromResources(this, R.array.Audio587339_track_files, R.array.Audio587339_track_titles, R.array.Audio587339_track_descriptions, R.array.Audio587339_track_types);
				filledBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
				filledBuilder.shuffleMode = this.getShuffleMode();
				filledBuilder.repeatMode = this.getRepeatMode();
				filledBuilder.ownerClassName = this.getClass().getName();
				this.playlist = filledBuilder.build();
				this.refreshPlaylistAdapter();
			}
		} else {
			if (bundle == null) {
				// A saved bundle already restored both flags; a fresh start recomputes them.
				this.needRefreshAction = this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio587339_track_types, R.array.Audio587339_track_files);
			}
			if (Audio587339_PlaylistManager.isExpanding(this)) {
				this.startRefreshAnimation();
			}
		}
		// 3 is AudioManager.STREAM_MUSIC, so the volume keys adjust music on this screen.
		this.setVolumeControlStream(3);
		AdManager.loadContentAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
		Display defaultDisplay = ((WindowManager)this.getSystemService("window")).getDefaultDisplay();
		if (defaultDisplay != null) {
			this.displayRotation = defaultDisplay.getRotation();
		}
		// -1 takes the colours from the toolbar theme until onToolbarSwatchReady supplies one.
		this.applyTheme(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
			case 2: {
				// The view is kept in trackInfoView because onPrepareDialog fills it on every show
				// and onSaveInstanceState reads its scroll offset.
				this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				return new android.support.v7.app.AlertDialog.Builder(this).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener(){

					@Override
					public final void onClick(DialogInterface dialogInterface, int which) {
						Audio587339.this.showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener(){

					@Override
					public final void onCancel(DialogInterface dialogInterface) {
						Audio587339.this.showingTrackInfo = false;
					}
				}).create();
			}
			case 3: {
				// Indeterminate progress shown while track info is fetched. Cancelling it stops a
				// running task and drops the dialog so the next request builds a fresh one.
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(this.getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener(){

					@Override
					public final void onCancel(DialogInterface dialogInterface) {
						if (Audio587339.this.trackInfoTask != null) {
							Audio587339.this.trackInfoTask.cancel(true);
							Audio587339.this.trackInfoTask = null;
							Audio587339.this.pendingTrackItem = null;
							Audio587339.this.removeDialog(3);
						}
					}
				});
				return progressDialog;
			}
			default: {
				return super.onCreateDialog(id);
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = this.getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);
		// Share is pinned to the action bar when enabled, else removed; 2 is
		// SHOW_AS_ACTION_ALWAYS.
		if (this.shareMenuEnabled) {
			MenuItem menuItem = menu.findItem(R.id.share);
			if (menuItem != null) {
				menuItem.setShowAsAction(2);
				if (menuItem != null) {
					menuItem.setShowAsAction(2);
					menuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		// The refresh item is kept only for expandable playlists; a spinner requested before the
		// menu existed starts now.
		if (this.needRefreshAction) {
			this.refreshItem = menu.findItem(R.id.refresh);
			if (this.startProgressWhenReady) {
				this.startRefreshAnimation();
			}
		} else {
			this.refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onDestroy() {
		// A fetch still running is cancelled so its callbacks do not reach this finished activity.
		if (this.trackInfoTask != null) {
			this.trackInfoTask.cancel(true);
			this.trackInfoTask = null;
		}
		this.pendingTrackItem = null;
		this.audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		boolean handled;
		switch (menuItem.getItemId()) {
			case R.id.goto_current_track: {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			}
			case R.id.refresh: {
				// Saves the list position first, then rebuilds the list from the resource arrays
				// through the manager.
				this.savePlaybackState();
				this.expandPlaylist();
				Audio587339.getEventName();
				this.getActivityTitleForAnalytics();
				handled = true;
				break;
			}
			case R.id.repeat_mode_all: {
				if (this.playlist != null) {
					this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
					break;
				}
				handled = false;
				break;
			}
			case R.id.repeat_mode_off: {
				if (this.playlist != null) {
					this.setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
					break;
				}
				handled = false;
				break;
			}
			case R.id.repeat_mode_single: {
				if (this.playlist != null) {
					this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
					break;
				}
				handled = false;
				break;
			}
			case R.id.share: {
				// Prefers the service's now-playing text when it has a prepared track, adding the
				// uri of a remote item; otherwise uses the list's current item, and finally the
				// app title.
				String text = "";
				if (this.audioService != null && this.audioService.isPrepared()) {
					String nowPlaying = this.audioService.getNowPlayingText();
					if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(this.getString(R.string.no_track))) {
						text = this.getString(R.string.listening_to, nowPlaying);
					}
					AudioItem currentItem = this.audioService.getCurrentItem();
					if (currentItem != null && currentItem.isRemote()) {
						if (text.length() > 0) {
							text = text + " ";
						}
						text = text + currentItem.uri;
					}
				} else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
					text = this.getNowPlayingText(this.playlist.getCurrentItem());
				}
				String shareText = text.length() == 0 ? this.getString(R.string.listening_to, AppTitles.getTitle(this, this.themeIndex)) : text;
				Intent intent = new Intent("android.intent.action.SEND");
				intent.setType("text/plain");
				intent.putExtra("android.intent.extra.TEXT", shareText);
				this.startActivity(intent);
				handled = true;
				break;
			}
			case R.id.shuffle_mode_off: {
				// handled stays false, so after the mode changes the base class also receives
				// these items.
				this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;
			}
			case R.id.shuffle_mode_on: {
				this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;
			}
			case R.id.stop: {
				if (this.audioService != null) {
					this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
				}
				handled = true;
				break;
			}
			default: {
				handled = false;
				break;
			}
		}
		if (!handled) {
			if (super.onOptionsItemSelected(menuItem)) {
				return true;
			}
			return false;
		}
		return true;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// List position and play state are saved on every pause so refreshPlaylistAdapter can
		// scroll back.
		this.savePlaybackState();
		this.retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			// Each optional section (artist, album, year, station status, description) is shown
			// with its heading and rule only when its text is non-empty, and set GONE otherwise;
			// the title falls back to track_has_no_title.
			if (this.showingTrackInfo && this.trackInfoView != null) {
				TextView titleText = (TextView)this.trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					titleText.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle : this.getString(R.string.track_has_no_title));
				}
				View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
				if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(0);
					}
					if (artistLine != null) {
						artistLine.setVisibility(0);
					}
					if (artistText != null) {
						artistText.setText(this.trackInfoArtist);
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
				View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
				View albumLine = this.trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView)this.trackInfoView.findViewById(R.id.album_text);
				if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(0);
					}
					if (albumLine != null) {
						albumLine.setVisibility(0);
					}
					if (albumText != null) {
						albumText.setText(this.trackInfoAlbum);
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
				View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
				View yearLine = this.trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView)this.trackInfoView.findViewById(R.id.year_text);
				if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(0);
					}
					if (yearLine != null) {
						yearLine.setVisibility(0);
					}
					if (yearText != null) {
						yearText.setText(this.trackInfoYear);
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
				View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
				if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(0);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(0);
					}
					if (shoutcastText != null) {
						shoutcastText.setText(this.trackInfoShoutcast);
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
				View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView)this.trackInfoView.findViewById(R.id.description_text);
				if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(0);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(0);
					}
					if (descriptionText != null) {
						descriptionText.setText(this.trackInfoDescription);
						descriptionText.setVisibility(0);
						final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// The scroll is posted to run later on the UI thread, after the text
							// just set can be laid out, so the restored offset is not clipped to
							// an empty view.
							scrollView.post(new Runnable(){

								@Override
								public final void run() {
									scrollView.scrollTo(0, Audio587339.this.trackInfoScrollY);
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
			// Starts the fetch for the item chosen from the context menu. Streams get a status
			// download, asset tracks a tag read from the asset file and other tracks a remote tag
			// read.
			final AudioItem audioItem = this.pendingTrackItem;
			if (audioItem != null) {
				if (audioItem.type.isLiveStream()) {
					// A stream whose address failed last time skips the fetch and opens the dialog
					// with no status section.
					if (this.isNewLastBadHtml(audioItem.uri)) {
						this.pendingTrackItem = audioItem;
						Downloader.ResultListener listener = new Downloader.ResultListener(){

							@Override
							public final void onResult(DownloadResult downloadResult) {
								// A usable result for the same item clears lastBadHtml; a failed
								// fetch stored its url in it.
								if (Audio587339.this.pendingTrackItem != null && Audio587339.this.pendingTrackItem.isSameAs(audioItem) && downloadResult != null && downloadResult != DownloadResult.empty()) {
									Audio587339.this.lastBadHtml = null;
								}
								Audio587339.this.showTrackInfo(audioItem, downloadResult);
							}

							@Override
							public final void onError(String url, int code) {
								Audio587339.this.lastBadHtml = url;
							}
						};
						// The Downloader is stored as trackInfoTask so cancelling the progress
						// dialog or onDestroy can stop it.
						Downloader downloader = new Downloader(listener);
						this.trackInfoTask = downloader;
						downloader.execute(new String[]{audioItem.uri});
						return;
					}
					this.showTrackInfo(audioItem, DownloadResult.empty());
					return;
				}
				this.pendingTrackItem = audioItem;
				TrackInfoListener listener = new TrackInfoListener(){

					@Override
					public final void onTrackInfo(TrackInfo trackInfo) {
						// Tag results close the progress dialog and open the info dialog directly,
						// without going through showTrackInfo.
						Audio587339.this.trackInfoTask = null;
						Audio587339.this.pendingTrackItem = null;
						Audio587339.this.removeDialog(3);
						Audio587339.this.fillTrackInfo(audioItem, null);
						// The tags read from the track fill the sections fillTrackInfo clears.
						if (trackInfo != null) {
							Audio587339.this.trackInfoArtist = trackInfo.artist;
							Audio587339.this.trackInfoAlbum = trackInfo.album;
							Audio587339.this.trackInfoYear = trackInfo.year;
						}
						Audio587339.this.trackInfoScrollY = 0;
						Audio587339.this.showingTrackInfo = true;
						Audio587339.this.showDialog(2);
					}
				};
				if (audioItem.isAsset()) {
					AssetMetadataTask assetMetadataTask = new AssetMetadataTask(listener);
					this.trackInfoTask = assetMetadataTask;
					try {
						String fileName = audioItem.uri;
						String folder = this.playlist != null ? this.playlist.folder : null;
						// With folder music and uri a.mp3 the asset opened is music/a.mp3; a null
						// or empty folder uses the uri alone.
						String assetPath = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
						assetMetadataTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(assetPath)});
						return;
					}
					catch (IOException iOException) {
						iOException.printStackTrace();
						this.trackInfoTask = null;
						this.pendingTrackItem = null;
						if (this.handler != null) {
							this.handler.post(new Runnable(){

								@Override
								public final void run() {
									Audio587339.this.removeDialog(3);
								}
							});
						}
						return;
					}
				}
				RemoteMetadataTask remoteMetadataTask = new RemoteMetadataTask(listener);
				this.trackInfoTask = remoteMetadataTask;
				remoteMetadataTask.execute(new String[]{audioItem.uri});
				return;
			}
			// No item to fetch for, for example after recreation lost it; the progress dialog is
			// removed after this call returns.
			if (this.handler != null) {
				this.handler.post(new Runnable(){

					@Override
					public final void run() {
						Audio587339.this.removeDialog(3);
					}
				});
			}
		}
	}

	/**
	 * Checks the submenu entries that match the stored shuffle and repeat modes before the menu
	 * shows.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			SubMenu subMenu = shuffleItem.getSubMenu();
			if (subMenu != null) {
				MenuItem checkedItem = subMenu.findItem(this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (checkedItem != null) {
					checkedItem.setChecked(true);
				}
			}
		}
		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			SubMenu subMenu = repeatItem.getSubMenu();
			if (subMenu != null) {
				Playlist.RepeatMode repeatMode = this.getRepeatMode();
				int checkedId = R.id.repeat_mode_off;
				switch (repeatMode) {
					case ONE_TRACK: {
						checkedId = R.id.repeat_mode_single;
						break;
					}
					case ALL_TRACKS: {
						checkedId = R.id.repeat_mode_all;
						break;
					}
					default: {
						break;
					}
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
	 * Codes 1, 2 and 3 match requestStoragePermissionAndSet and map to ringtone types 1, 2 and 4;
	 * grantResults[0] of 0 means granted, and an empty array counts as refused. The pending pair
	 * is cleared whatever the outcome.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1: {
				if (grantResults.length > 0 && grantResults[0] == 0) {
					this.setAsRingtone(this.pendingPermTrack, 1);
				}
				break;
			}
			case 2: {
				if (grantResults.length > 0 && grantResults[0] == 0) {
					this.setAsRingtone(this.pendingPermTrack, 2);
				}
				break;
			}
			case 3: {
				if (grantResults.length > 0 && grantResults[0] == 0) {
					this.setAsRingtone(this.pendingPermTrack, 4);
				}
				break;
			}
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}
		this.pendingPermRequest = -1;
		this.pendingPermTrack = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// On return to an expandable screen: an EXPANDED status makes it expand again, and SAVED
		// reloads the file with one day's max age.
		if (this.playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus playlistStatus = Audio587339_PlaylistManager.readStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED) {
				this.expandPlaylist();
				return;
			}
			if (playlistStatus == PlaylistStatus.SAVED) {
				this.loadPlaylist(86400000L);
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
		// Marks a configuration-change restart in progress; onPause clears the mark.
		this.retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle bundle) {
		super.onSaveInstanceState(bundle);
		// The pending item is saved only while a fetch runs, which lets onCreate know info was in
		// progress.
		if (this.pendingTrackItem != null) {
			bundle.putParcelable("GettingTrackInfo", this.pendingTrackItem);
		}
		// The key LastBad7Html must match the one onCreate reads.
		bundle.putString("LastBad7Html", this.lastBadHtml);
		bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
		// Scroll is captured only while the dialog is up; otherwise no offset is saved and
		// onCreate restores 0.
		if (this.showingTrackInfo && this.trackInfoView != null) {
			View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				this.trackInfoScrollY = scrollView.getScrollY();
				bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
			}
		}
		bundle.putString("TrackInfoTitle", this.trackInfoTitle);
		bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
		bundle.putString("TrackInfoArtist", this.trackInfoArtist);
		bundle.putString("TrackInfoYear", this.trackInfoYear);
		bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
		bundle.putString("TrackInfoDescription", this.trackInfoDescription);
		bundle.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
		bundle.putBoolean("NeedRefreshAction", this.needRefreshAction);
		bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
		bundle.putString("StatusText", this.statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Read on every start, since the stored player type may have changed while the screen was
		// away.
		this.streamType = PodcastPreferences.getPlayerType(this);
		// Binds with flag 1, BIND_AUTO_CREATE, using a START intent; bindRequested keeps a second
		// onStart from binding twice before the connection arrives.
		if (!this.serviceBound && !this.bindRequested) {
			this.bindRequested = true;
			Intent intent = new Intent("com.elravia.new_music_marwa_loud.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.elravia.new_music_marwa_loud.extra.PLAYER_TYPE", 0);
			this.bindService(intent, this.serviceConnection, 1);
		}
		// Each receiver is registered only when its field is null; onStop unregisters it and nulls
		// the field, so start and stop stay paired.
		if (this.audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.elravia.new_music_marwa_loud.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.elravia.new_music_marwa_loud.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.elravia.new_music_marwa_loud.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.elravia.new_music_marwa_loud.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.elravia.new_music_marwa_loud.broadcast.ERROR");
			intentFilter.addCategory("android.intent.category.DEFAULT");
			this.audioServiceReceiver = new AudioServiceReceiver();
			if (this.audioServiceReceiver != null) {
				this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, intentFilter);
			}
		}
		if (this.setRingtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.elravia.new_music_marwa_loud.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.elravia.new_music_marwa_loud.SetRingtoneService.ERROR");
			intentFilter.addCategory("android.intent.category.DEFAULT");
			this.setRingtoneReceiver = new SetRingtoneReceiver();
			if (this.setRingtoneReceiver != null) {
				this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, intentFilter);
			}
		}
		if (this.playlistManagerReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.elravia.new_music_marwa_loud.Audio587339.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.elravia.new_music_marwa_loud.Audio587339.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.elravia.new_music_marwa_loud.Audio587339.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.elravia.new_music_marwa_loud.Audio587339.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.elravia.new_music_marwa_loud.Audio587339.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory("android.intent.category.DEFAULT");
			this.playlistManagerReceiver = new PlaylistManagerReceiver();
			if (this.playlistManagerReceiver != null) {
				this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, intentFilter);
			}
		}
		// Refreshes with whatever service reference remains; onServiceConnected refreshes again
		// once the new binding arrives.
		this.refreshControls();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// An expandable list is saved on every stop unless the manager is already saving or
		// expanding it.
		if (this.playlistExpandable && !Audio587339_PlaylistManager.isSavingOrExpanding(this)) {
			this.savePlaylist();
		}
		if (this.cacheTask != null) {
			this.cacheTask.cancel(true);
			this.cacheTask = null;
		}
		if (this.serviceBound) {
			this.unbindService(this.serviceConnection);
			this.serviceBound = false;
			this.bindRequested = false;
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
		// Cached views are dropped so the next start looks them up afresh.
		this.trackTitleView = null;
		this.seekBar = null;
		this.stopRefreshAnimation();
	}

	/**
	 * A background of -1 leaves the control strip's colour alone; the foreground goes to
	 * applyTheme, where -1 again means the toolbar theme colour.
	 */
	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
		if (backgroundColor != -1) {
			this.toolbarColor = backgroundColor;
			LinearLayout controlsLayout = (LinearLayout)this.findViewById(R.id.music_controls);
			if (controlsLayout != null) {
				controlsLayout.setBackgroundColor(this.toolbarColor);
			}
		}
		this.applyTheme(foregroundColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		this.setContentView(R.layout.audio_main);
	}

	public class SetRingtoneReceiver
	extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"com.elravia.new_music_marwa_loud.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.elravia.new_music_marwa_loud.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Turns manager broadcasts into a new playlist on screen and in the player, and stops the
	 * refresh spinner when an expansion ends.
	 */
	public class PlaylistManagerReceiver
	extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			boolean loaded = "com.elravia.new_music_marwa_loud.Audio587339.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action);
			boolean followService = true;
			if (loaded) {
				// Decided before the new list replaces the old one: the service follows only when
				// it exists and holds nothing or the same playlist as this screen had. So
				// followService being true also means audioService is not null.
				if (Audio587339.this.audioService == null || Audio587339.this.audioService.getPlaylist() != null && !Audio587339.this.audioService.getPlaylist().isSameAs(Audio587339.this.playlist)) {
					followService = false;
				}
				// Modes stored in preferences override whatever the loaded file carried.
				Playlist.RepeatMode repeatMode = Audio587339.this.getRepeatMode();
				Playlist.ShuffleMode shuffleMode = Audio587339.this.getShuffleMode();
				Playlist loadedPlaylist = Audio587339_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					Audio587339.this.playlist = loadedPlaylist;
					Audio587339.this.playlist.repeatMode = repeatMode;
					Audio587339.this.playlist.shuffleMode = shuffleMode;
					Audio587339.this.syncPlaylistWithService(Audio587339.this.playlist);
					Audio587339.this.refreshPlaylistAdapter();
					Audio587339.this.updateModeIndicators();
					// A freshly loaded list is saved back at once through the manager.
					Audio587339.this.savePlaylist();
					if (followService) {
						Audio587339.this.audioService.setPlaylist(Audio587339.this.playlist);
						Audio587339.this.audioService.startIndex = 0;
					}
					Audio587339.this.refreshControls();
					if (Audio587339.this.audioService != null && Audio587339.this.isPlayingThisPlaylist() && Audio587339.this.audioService.getPlayState() == AudioService.PlayState.Paused) {
						Audio587339.this.startBlinking();
					}
				}
				return;
			}
			if ("com.elravia.new_music_marwa_loud.Audio587339.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No usable saved file: the list is rebuilt from resources, and PLAYLIST_EXPANDED
				// follows.
				Audio587339.this.expandPlaylist();
				return;
			}
			if ("com.elravia.new_music_marwa_loud.Audio587339.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				if (Audio587339.this.audioService == null || Audio587339.this.audioService.getPlaylist() != null && !Audio587339.this.audioService.getPlaylist().isSameAs(Audio587339.this.playlist)) {
					followService = false;
				}
				Playlist.RepeatMode repeatMode = Audio587339.this.getRepeatMode();
				Playlist.ShuffleMode shuffleMode = Audio587339.this.getShuffleMode();
				Playlist expandedPlaylist = Audio587339_PlaylistManager.getCurrentPlaylist();
				if (expandedPlaylist != null) {
					Audio587339.this.playlist = expandedPlaylist;
					Audio587339.this.playlist.repeatMode = repeatMode;
					Audio587339.this.playlist.shuffleMode = shuffleMode;
					Audio587339.this.syncPlaylistWithService(Audio587339.this.playlist);
					Audio587339.this.refreshPlaylistAdapter();
					Audio587339.this.updateModeIndicators();
					if (followService) {
						Audio587339.this.audioService.setPlaylist(Audio587339.this.playlist);
						Audio587339.this.audioService.startIndex = 0;
					}
				}
				// The spinner stops even when the manager's slot held no list.
				Audio587339.this.stopRefreshAnimation();
				return;
			}
			// PLAYLIST_SAVED needs no action; for ERROR only a failed expansion changes the
			// screen, by stopping the spinner.
			if (!"com.elravia.new_music_marwa_loud.Audio587339.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) && "com.elravia.new_music_marwa_loud.Audio587339.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status = intent.getStringExtra("com.elravia.new_music_marwa_loud.PlaylistManager.extra.STATUS");
				if (status != null) {
					// The STATUS extra must name a PlaylistStatus constant, since valueOf throws
					// IllegalArgumentException for any other name.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus) {
						case ERROR_SAVING:
						case ERROR_LOADING: {
							break;
						}
						case ERROR_EXPANDING: {
							Audio587339.this.stopRefreshAnimation();
							return;
						}
						default: {
							return;
						}
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver
	extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Applies player broadcasts to the controls; each one is dropped unless this screen's playlist
	 * is the one the service holds.
	 */
	public class AudioServiceReceiver
	extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!Audio587339.this.isPlayingThisPlaylist()) {
				return;
			}
			if ("com.elravia.new_music_marwa_loud.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.elravia.new_music_marwa_loud.extra.STATE");
				intent.getIntExtra("com.elravia.new_music_marwa_loud.extra.PLAYER_TYPE", 0);
				// STATE must be present and name a PlayState constant for valueOf. Preparing shows
				// the new title and the pause button with the time reset; Stopped resets the time
				// and blanks a real title; Playing refreshes everything; Paused shows play and
				// starts the blink.
				switch (AudioService.PlayState.valueOf(state)) {
					case Preparing: {
						if (Audio587339.this.audioService != null) {
							Audio587339.this.setTrackTitle(Audio587339.this.audioService.getNowPlayingText());
						}
						Audio587339.this.updatePlayPauseButtons(true);
						Audio587339.this.stopBlinking();
						if (Audio587339.this.seekBar != null) {
							Audio587339.this.seekBar.setProgress(0);
						}
						Audio587339.this.setCurrentTimeText("0:00");
						break;
					}
					case Stopped: {
						Audio587339.this.resetSeekBar();
						Audio587339.this.updatePlayPauseButtons(false);
						Audio587339.this.stopBlinking();
						// A title already showing no_track is kept; any other title is cleared on
						// stop.
						if (Audio587339.this.statusText != null && !Audio587339.this.statusText.equals(Audio587339.this.getString(R.string.no_track))) {
							Audio587339.this.setTrackTitle("");
						}
						break;
					}
					case Playing: {
						Audio587339.this.refreshControls();
						Audio587339.this.updatePlayPauseButtons(true);
						Audio587339.this.stopBlinking();
						break;
					}
					case Paused: {
						Audio587339.this.updatePlayPauseButtons(false);
						Audio587339.this.startBlinking();
						break;
					}
					default: {
						break;
					}
				}
				// Rows are redrawn after every state change so their play markers follow the
				// player.
				RecyclerView.Adapter adapter = Audio587339.this.playlistView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				return;
			}
			if ("com.elravia.new_music_marwa_loud.broadcast.POSITION_CHANGED".equals(action)) {
				if (Audio587339.this.seekBar != null) {
					// The broadcast position is taken as the seek bar's progress and formatted for
					// the label; a missing extra reads as 0.
					int position = intent.getIntExtra("com.elravia.new_music_marwa_loud.extra.SEEK_POSITION", 0);
					Audio587339.this.seekBar.setProgress(position);
					Audio587339.this.setCurrentTimeText(TimeFormatter.format(position));
				}
				return;
			}
			if ("com.elravia.new_music_marwa_loud.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlaying = intent.getStringExtra("com.elravia.new_music_marwa_loud.extra.NOW_PLAYING_TEXT");
				// An empty text shows no_track. A non-empty one is blanked while the player is
				// stopped and the title is not already no_track, matching the Stopped branch
				// above.
				if (nowPlaying != null && nowPlaying.length() != 0) {
					if (Audio587339.this.audioService != null && Audio587339.this.audioService.getPlayState() == AudioService.PlayState.Stopped && Audio587339.this.statusText != null && !Audio587339.this.statusText.equals(Audio587339.this.getString(R.string.no_track))) {
						nowPlaying = "";
					}
				} else {
					nowPlaying = Audio587339.this.getString(R.string.no_track);
				}
				Audio587339.this.setTrackTitle(nowPlaying);
				return;
			}
			// TRACK_CHANGED is received but changes nothing here; ERROR puts the message in the
			// title when one is given.
			if (!"com.elravia.new_music_marwa_loud.broadcast.TRACK_CHANGED".equals(action) && "com.elravia.new_music_marwa_loud.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.elravia.new_music_marwa_loud.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					Audio587339.this.setTrackTitle(errorMessage);
				}
			}
		}
	}

	// Brings the cache states of the playlist's tracks in line with the files and the player.
	final class CacheSyncTask
	extends AsyncTask<Object, Void, Object> {
		/**
		 * Activity whose playlist and services the task reads and whose list it redraws.
		 */
		Audio587339 owner;

		@Override
		protected final Object doInBackground(Object[] params) {
			Playlist playlist = this.owner.playlist;
			boolean changed = false;
			if (playlist != null && this.owner.audioCacheService != null) {
				boolean cacheReadable = NetworkUtils.isStorageAvailable();
				boolean downloadAllowed = NetworkUtils.isConnected();
				if (this.owner.audioService != null) {
					boolean playingThis = this.owner.playlist.isSameAs(this.owner.audioService.getPlaylist());
					// AudioItem.empty() stands for no current track when another playlist is
					// playing, so isCurrent below is false for every row.
					AudioItem currentItem = playingThis ? this.owner.audioService.getCurrentItem() : AudioItem.empty();
					int count = this.owner.playlist.size();
					changed = false;
					for (int i = 0; i < count && !this.isCancelled(); i++) {
						AudioItem track = this.owner.playlist.getItem(i);
						if (track != null) {
							String uri = track.uri;
							boolean isCurrent = track.isSameAs(currentItem);
							if (this.owner.audioCacheService.hasItem(uri)) {
								CacheItem cacheItem = this.owner.audioCacheService.getStatus(uri);
								if (cacheItem.downloaded) {
									if (!(cacheReadable && this.owner.isCachedFileAvailable(cacheItem.fileName))) {
										this.owner.audioCacheService.setDownloaded(uri, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (cacheReadable && this.owner.isCachedFileAvailable(cacheItem.fileName)) {
										this.owner.audioCacheService.setDownloaded(uri, true);
									} else {
										this.owner.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								// The state used below comes from the CacheItem fetched before any
								// status change in this pass.
								CacheItem.CacheState cacheState = cacheItem.state;
								// Queued downloads start only with a connection and for cacheable,
								// non-live tracks; starting one does not count as a change.
								if (downloadAllowed && cacheState == CacheItem.CacheState.QUEUED) {
									if (track.isCacheable() && !track.type.isLiveStream()) {
										this.owner.audioCacheService.download(track.uri);
									}
								} else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!playingThis || !isCurrent)) {
									this.owner.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							// The playing track is marked STREAMING or PLAYING to match the
							// player, or PAUSED; a stopped player leaves its state as it is.
							if (playingThis && isCurrent) {
								AudioCacheService service;
								CacheItem.CacheState newState;
								if (this.owner.audioService.isPlaying()) {
									if (this.owner.audioService.isStreaming()) {
										service = this.owner.audioCacheService;
										newState = CacheItem.CacheState.STREAMING;
									} else {
										service = this.owner.audioCacheService;
										newState = CacheItem.CacheState.PLAYING;
									}
								} else {
									if (!this.owner.audioService.isPaused()) {
										continue;
									}
									service = this.owner.audioCacheService;
									newState = CacheItem.CacheState.PAUSED;
								}
								service.setStatus(uri, newState);
								changed = true;
							}
						}
					}
				} else {
					// Without a player only the file checks run, and each track that needed a fix
					// counts as a change.
					int count = this.owner.playlist.size();
					changed = false;
					for (int i = 0; i < count && !this.isCancelled(); i++) {
						AudioItem track = this.owner.playlist.getItem(i);
						if (track != null) {
							String uri = track.uri;
							if (this.owner.audioCacheService.hasItem(uri)) {
								CacheItem cacheItem = this.owner.audioCacheService.getStatus(uri);
								if (cacheItem.downloaded) {
									if (cacheReadable && this.owner.isCachedFileAvailable(cacheItem.fileName)) {
										continue;
									}
									this.owner.audioCacheService.setDownloaded(uri, false);
								} else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (cacheReadable && this.owner.isCachedFileAvailable(cacheItem.fileName)) {
										this.owner.audioCacheService.setDownloaded(uri, true);
									} else {
										this.owner.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			}
			// Wrapped as Boolean for onPostExecute, which redraws the rows only when something
			// changed.
			return new Boolean(changed);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object object) {
			Boolean result = (Boolean)object;
			// A cancelled task or a missing list view leaves the rows untouched.
			if (!this.isCancelled() && result && this.owner.playlistView != null) {
				RecyclerView.Adapter adapter = this.owner.playlistView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

}
