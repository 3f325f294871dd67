/*
 * Shows one audio playlist in a RecyclerView under a bar of play, pause, previous, next, shuffle,
 * repeat and seek controls, and drives all playback through a bound AudioService instead of
 * playing audio itself. onCreate either builds the playlist directly from resource arrays or, when
 * the playlist is expandable, asks the Audio587331_PlaylistManager service to load or expand it
 * and takes the result from its local broadcasts in PlaylistManagerReceiver. onStart binds the
 * AudioService and registers three local receivers, and onStop undoes both, so service updates
 * reach the screen only between those calls. Shuffle and repeat modes are kept in shared
 * preferences and copied onto both the activity's playlist and the service's playlist. The
 * per-track context menu leads to a track info dialog, sharing, cache actions, or setting the
 * track as a ringtone, notification or alarm sound after a chain of permission checks.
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

/**
 * The activity is its own click listener for the control buttons and also the track click and
 * track context listener for PlaylistAdapter; refreshList passes this instance to the adapter in
 * all three roles.
 */
public class Audio587331 extends AndromoActivity implements View.OnClickListener,
															PlaylistAdapter.OnTrackClickListener,
															PlaylistAdapter.OnTrackContextListener
{
	private static boolean RIGHT_CONTROLS_WRAPPED_IN_SCROLLVIEW = true;

	/**
	 * Static, so every instance of this activity shares one helper; it is only used by
	 * isParentReachable, with the "material" style argument.
	 */
	private static AndromoActivity.ActivityHelper helper = new AndromoActivity.ActivityHelper();

	/**
	 * Both keys live in the getPrefs file and hold enum constant names. They are read back with
	 * valueOf, so a stored string must match a ShuffleMode or RepeatMode constant exactly or the
	 * read throws IllegalArgumentException.
	 */
	private static final String PLAYLIST_MODE_KEY = "PLAYLIST_MODE";
	private static final String REPEAT_MODE_KEY = "REPEAT_MODE";

	private static final String ACTIVITY_TYPE_FOR_ANALYTICS = "Audio";

	// Maximum age of the cached playlist: one day.
	private static final long CACHE_TIME_ONE_DAY_MILLISECS = 86400000L;

	/**
	 * Action of the AudioService intent that context menu group 11 wraps in a PendingIntent, to be
	 * fired once a track download finishes.
	 */
	private static final String ACTION_PLAY = "com.elravia.new_music_marwa_loud.audio.action.PLAY";

	/**
	 * -1 means not resolved yet; onCreate fills it once from AppTitles.getIndex, and the value is
	 * then handed to AppTitles.getTitle when a share message has no track text of its own.
	 */
	int accentColor = -1;
	/**
	 * Last text written to the title view. It is saved in the instance state and reapplied in
	 * onCreate, and several places compare it with the no_track string to decide whether a real
	 * title is showing.
	 */
	private String statusText;

	/**
	 * Both starting values are replaced in onCreate by applyToolbarTheme; controlColor tints the
	 * active controls and indicatorColor the inactive shuffle and repeat icons.
	 */
	private int controlColor = -536870913;
	private int indicatorColor = -536870913;
	private int toolbarColor;

	/**
	 * Exists only when needRefreshAction kept the refresh item in the menu. refreshProgressShown
	 * records that progress must be shown once the item exists, and is saved across restarts so a
	 * running expansion keeps its spinner.
	 */
	private MenuItem refreshMenuItem;
	private boolean refreshProgressShown;
	private boolean needRefreshAction;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private TextView trackTitleView;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	/**
	 * Created with the activity on the UI thread, so runnables posted to it run on that thread;
	 * the track info code posts to it to switch dialogs after the current callback returns.
	 */
	private final Handler handler = new Handler();
	/**
	 * Rotation of the default display as read in onCreate; it stays -1 when no display is
	 * returned.
	 */
	private int displayRotation = -1;

	/**
	 * Shared by the UI, the service connection and the receivers. It can be replaced wholesale,
	 * either by the service's own playlist instance when both describe the same list, or by the
	 * playlist the manager delivers.
	 */
	private Playlist playlist;

	/**
	 * Track and sound type waiting for a permission answer; both are -1 whenever no ringtone,
	 * notification or alarm request is in progress.
	 */
	private int pendingContextId = -1;
	private int pendingTrackIndex = -1;

	private AudioCacheApi cacheServiceRef;
	/**
	 * Track index from the launching intent's AutoPlayTrack extra, read only on a fresh launch. It
	 * is consumed once, by whichever of onServiceConnected and refreshList sees a playlist and a
	 * service first, and then reset to -1.
	 */
	private int autoPlayTrack = -1;

	private PlayerType playerType = PlayerType.STREAM;

	// Used to prevent overlapping toast messages
	private Toast toast = null;

	/**
	 * Gates for the context menu entries and their handlers; the share flag also decides whether
	 * the toolbar share action appears as an icon.
	 */
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareActionShown = true;

	/**
	 * Visibility the next blink tick applies to the current time view.
	 */
	private boolean blinkVisible = false;

	// Blinks the current time while playback is paused.
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			// Each tick applies the stored visibility and then flips it, so consecutive ticks
			// alternate between visible and invisible; nothing happens until the time view has
			// been looked up.
			if(currentTimeView != null) {
				if(blinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				}
				else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * True from onRetainCustomNonConfigurationInstance until the following onPause resets it.
	 */
	private boolean retainingInstance;

	/**
	 * Whether the playlist comes from the manager service rather than straight from resources. It
	 * decides whether a refresh action exists, whether onRestart reloads, and whether onStop
	 * saves.
	 */
	private boolean playlistExpandable;

	/**
	 * Set false in onCreate and checked by onServiceConnected and refreshList, which play track 0
	 * when it is set and then clear it.
	 */
	private boolean autoPlayPending;

   	/**
   	 * Runs when the bind from onStart or playTrack completes. It refreshes the controls, restarts
   	 * the blink if this playlist is paused, reconciles the activity's playlist with the service's,
   	 * and then performs any pending auto-play.
   	 */
   	private ServiceConnection audioServiceConnection = new ServiceConnection()
	{
		public void onServiceConnected(ComponentName className, IBinder binderIface)
		{
			audioService = (AudioService)((ServiceBinder)binderIface).serviceRef.get();
			serviceBound = true;
			refreshPlayerUi();
			// The paused-state broadcast may have gone out while the receivers were unregistered,
			// so blinking is started from the service state directly.
			if(audioService != null && isPlayingThisPlaylist() && audioService.getPlayState() == AudioService.PlayState.Paused) {
				if(blinkTimer != null) {
					blinkTimer.start();
				}
			}

			if(playlist != null && audioService != null) {
				// Same list already in the service: adopt the service's instance so the shown
				// current index and play state match it. Service empty or without a playlist: hand
				// it ours. Service holding a different, non-empty list: leave it alone.
				final Playlist checkPlaylist = audioService.getPlaylist();
				if(checkPlaylist != null && checkPlaylist.size() != 0) {
					if(playlist.isSameAs(checkPlaylist)) {
						playlist = checkPlaylist;

						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if(adapter != null) {
							adapter.setPlaylist(checkPlaylist);
						}
					}
				}
				else {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				}

				// An explicit track from the intent wins over the generic pending flag; both are
				// cleared so a later reconnect does not start playback again.
				if(autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else if(autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}

			// The indicators are redrawn from the stored modes once the service is known.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		// Only the flag is cleared; the audioService reference stays, and the null checks
		// elsewhere do not see the disconnect.
		public void onServiceDisconnected(ComponentName arg0)
		{
			serviceBound = false;
		}
	};

	private ServiceConnection cacheServiceConnection = new ServiceConnection()
	{
		public void onServiceConnected(ComponentName className, IBinder binderIface)
		{
			// cacheService is used by context menu groups 11, 12, 13, 18 and 19 and by
			// CacheSyncTask. When it is null, the download and delete actions start
			// AudioCacheService with an intent instead, and the other cache actions do nothing.
			cacheService = (AudioCacheService)((ServiceBinder)binderIface).serviceRef.get();
			cacheServiceBound = true;
			cacheService.checkSubscribedAudioFile("audio_cache.dat");
			cacheService.setCurrentAudioFile("Audio587331_cache.dat");
		}

		public void onServiceDisconnected(ComponentName arg0)
		{
			cacheServiceBound = false;
			cacheServiceRef = null;
		}
	};

	/**
	 * Together these keep onStart from binding twice before the first connection arrives; onStop
	 * resets both after unbinding.
	 */
	private boolean serviceBound = false;
	private boolean serviceBindRequested = false;

	/* package */ AudioService audioService;

	private AudioCacheService cacheService;
	private boolean cacheServiceBound;

	// Receives broadcasts from the AudioService.
	private AudioServiceReceiver audioReceiver;

	/**
	 * Local broadcasts stay inside this process; all three receivers are registered with this
	 * manager.
	 */
	private LocalBroadcastManager broadcastManager;

	// Receives broadcasts from the SetRingtoneService.
	private SetRingtoneReceiver ringtoneReceiver;

	private PlaylistManagerReceiver playlistReceiver;

	/**
	 * Cancelled in onStop.
	 */
	private CacheSyncTask cacheSyncTask;

	/**
	 * Content view of the track info dialog, inflated when dialog 2 is first created;
	 * onPrepareDialog fills it and onSaveInstanceState reads its scroll position.
	 */
	private View trackInfoView;

	/**
	 * Texts for the track info dialog. They are saved in the instance state so the dialog can be
	 * rebuilt after a restart; a null or empty value hides the matching section.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched; non-null from the moment dialog 3 is requested until the
	 * fetch ends or is cancelled, and saved across restarts.
	 */
	AudioItem pendingInfoItem;

	// Used to get Shoutcast metadata or asset/remote track info.
	MetadataTask infoTask;

	/**
	 * Holds the single stream URL whose metadata download last failed. It is volatile so a write
	 * from whatever thread the download callback runs on is visible to later reads.
	 */
	volatile String lastBadHtml;

	// Whether the track info dialog is showing.
	boolean showingTrackInfo;

	/** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio587331_activity_title);

		// The control bar comes from a stub and must be inflated before the button lookups below,
		// or findViewById would not find the controls.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if(stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(-1);
			// This automatically replaces the ViewStub in the hierarchy
			View controlsView = stub.inflate();
			if(controlsView == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// Each listener is attached only when its button exists, so a layout without some of the
		// controls still works.
		if(playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}

		if(playButton != null) {
			playButton.setOnClickListener(this);
		}

		if(pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}

		if(pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		ImageButton button = (ImageButton) findViewById(R.id.prev);
		if(button != null) {
			button.setOnClickListener(this);
		}

		button = (ImageButton) findViewById(R.id.next);
		if(button != null) {
			button.setOnClickListener(this);
		}

		button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if(button != null) {
			button.setOnClickListener(this);
		}

		button = (ImageButton) findViewById(R.id.indicator_repeat);
		if(button != null) {
			button.setOnClickListener(this);
		}

		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		// Item changes do not alter the RecyclerView's own size, so adapter updates do not force a
		// relayout of the parent.
		recyclerView.setHasFixedSize(true);

		// use a linear layout manager
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if(accentColor == -1) {
			accentColor = AppTitles.getIndex(this);
		}

		// True when track info was showing or being fetched before a restart.
		boolean trackInfoPending;
		// The track info state counts as pending if the dialog was showing or a fetch was
		// interrupted. The key strings here must match onSaveInstanceState exactly, including the
		// unusual LastBad7Html.
		if(savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			trackInfoPending = showingTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if(pendingInfoItem != null) {
				trackInfoPending = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			// Restores the title text that was showing before the restart instead of leaving the
			// layout default.
			if(statusText != null) {
				setTrackTitle(statusText);
			}
			refreshProgressShown = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else {
			trackInfoPending = false;
		}

		Intent intent = getIntent();
		if(intent != null) {
			// Auto-play is honoured only on a fresh launch, so recreating the activity on rotation
			// does not restart the chosen track.
			autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
			intent.getBooleanExtra("fromNotification", false);
		}

		autoPlayPending = false;

		// If the manager is idle, decide between the expandable path and the plain resource
		// playlist. If it is already loading or expanding, its broadcast will deliver the
		// playlist, so only the refresh state is restored here.
		if(!Audio587331_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio587331_track_types,
														R.array.Audio587331_track_files);
			if(playlistExpandable) {
				needRefreshAction = true;

				// Accept any cached playlist when track info is being restored.
				long cacheMaxAgeMillis;
				if(showingTrackInfo || trackInfoPending) {
					cacheMaxAgeMillis = 0L;
				}
				else {
					cacheMaxAgeMillis = CACHE_TIME_ONE_DAY_MILLISECS;
				}
				// The answer comes back as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which makes
				// PlaylistManagerReceiver expand the playlist instead.
				loadPlaylistFromCache(cacheMaxAgeMillis);
			}
			else {
				// A non-expandable playlist is built synchronously from resources with the stored
				// modes and shown right away.
				playlist = buildPlaylist(getShuffleMode(), getRepeatMode());
				refreshList();
			}
		}
		else {
			// After a restart the saved expandable and refresh flags stand; only a fresh launch
			// works them out again.
			if(savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio587331_track_types,
															R.array.Audio587331_track_files);
				needRefreshAction = playlistExpandable;
			}

			// Re-show the refresh progress if an expansion is still running.
			if(Audio587331_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
		}

		// Volume keys adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		final WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		Display disp = wm.getDefaultDisplay();
		if(disp != null) {
			displayRotation = disp.getRotation();
		}

		// Passing -1 derives the colours from the toolbar theme; onToolbarSwatchReady may later
		// apply a colour of its own.
		applyToolbarTheme(-1);
    }

	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
													DialogInterface.OnCancelListener cancelListener)
	{
		// One listener serves both buttons and tells them apart by the which argument; back
		// presses and outside touches reach the separate cancel listener.
		AlertDialog dlg = new AlertDialog.Builder(this).
														setMessage(message).
														setPositiveButton(android.R.string.ok, listener).
														setNegativeButton(android.R.string.cancel, listener).
														setOnCancelListener(cancelListener).
														create();
		dlg.show();
	}

	/**
	 * Coming back from the stopped state, an expandable playlist is refreshed by status. EXPANDED
	 * runs the expansion again, SAVED reloads from a cache at most one day old, and any other
	 * status leaves the playlist alone.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();

		// Check if the playlist should be expanded or reloaded.
		if(playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus playlistStatus = Audio587331_PlaylistManager.readStatus(this);
			if(playlistStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if(playlistStatus == PlaylistStatus.SAVED) {
				loadPlaylistFromCache(CACHE_TIME_ONE_DAY_MILLISECS);
			}
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	protected void onPause()
	{
		super.onPause();

		// Runs on every pause, so the scroll position and play state are stored even if the
		// activity is killed afterwards.
		savePlaybackState();

		retainingInstance = false;
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Stores the first fully visible row under listIndex, in the activity's private preferences
	 * and not the getPrefs file; refreshList scrolls back to it. With rows 3 to 9 on screen and
	 * row 3 partly cut off, 4 is stored; with no row fully visible, 0. The playlist's play state
	 * name and current index are stored too, and commit writes synchronously.
	 */
	private void savePlaybackState()
	{
		if(layoutManager != null) {
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if(index == -1) {
				// Nothing is fully visible so
				// just use the first one.
				index = 0;
			}

			SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
			if(prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if(editor != null) {
					editor.putInt("listIndex", index);
					if(playlist != null) {
						editor.putString("playerState", playlist.playState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	@Override
	protected void onStart()
	{
		super.onStart();

		// The player type is read again on every start, since it may have changed while the
		// activity was stopped.
		playerType = PodcastPreferences.getPlayerType(this);

		if(!serviceBound && !serviceBindRequested) {
			serviceBindRequested = true;
			Intent intent = new Intent("com.elravia.new_music_marwa_loud.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.elravia.new_music_marwa_loud.extra.PLAYER_TYPE", 0);
			bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
		}

		// onStop unregisters each receiver and nulls it, so each of the three is registered at
		// most once per start.
		if(audioReceiver == null) {
			IntentFilter filter = new IntentFilter("com.elravia.new_music_marwa_loud.broadcast.STATE_CHANGED");
			filter.addAction("com.elravia.new_music_marwa_loud.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.elravia.new_music_marwa_loud.broadcast.POSITION_CHANGED");
			filter.addAction("com.elravia.new_music_marwa_loud.broadcast.TRACK_CHANGED");
			filter.addAction("com.elravia.new_music_marwa_loud.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if(audioReceiver != null) {
				broadcastManager.registerReceiver(audioReceiver, filter);
			}
		}

		if(ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.elravia.new_music_marwa_loud.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.elravia.new_music_marwa_loud.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if(ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}

		if(playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.elravia.new_music_marwa_loud.Audio587331.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.elravia.new_music_marwa_loud.Audio587331.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.elravia.new_music_marwa_loud.Audio587331.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.elravia.new_music_marwa_loud.Audio587331.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.elravia.new_music_marwa_loud.Audio587331.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if(playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}

		// On the first start audioService is still null here, so the controls show the idle state
		// until onServiceConnected refreshes them.
		refreshPlayerUi();
	}

	@Override
	protected void onStop()
	{
		super.onStop();

		// An expandable playlist is written back to the json file on stop, unless the manager is
		// already saving or expanding.
		if(playlistExpandable && !Audio587331_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if(cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		if(serviceBound) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}

		if(audioReceiver != null) {
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		if(ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if(playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// The cached views are dropped so they are looked up again; with seekBar null,
		// progressUpdater stops rescheduling itself.
		trackTitleView = null;
		seekBar = null;
		hideRefreshProgress();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		// The item is written only while a fetch is in progress, which is how onCreate tells an
		// interrupted fetch from none.
		if(pendingInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingInfoItem);
		}

		outState.putString("LastBad7Html", lastBadHtml);

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll position is read live from the dialog's scroll view, so the restored dialog
		// reopens at the same spot.
		if(showingTrackInfo && trackInfoView != null) {
			final View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if(scrollView != null) {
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
		outState.putBoolean("StartProgressWhenActionReady", refreshProgressShown);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedSvcConnection)
	{
		super.onRestoreInstanceState(savedSvcConnection);
	}


	@Override
	protected void onDestroy()
	{
		// The fetch is cancelled and its item dropped before the activity goes away, so the
		// fetch's listener no longer has a pending item to report for.
		if(infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
        pendingInfoItem = null;

		audioService = null;
		super.onDestroy();
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	@Override
	protected void onToolbarSwatchReady(int swatchRgb, int titleColour)
	{
		// -1 means no swatch colour; the control bar background then keeps its layout colour.
		if(swatchRgb != -1) {
			toolbarColor = swatchRgb;
			LinearLayout bottomPanel = (LinearLayout)findViewById(R.id.music_controls);
			if(bottomPanel != null) {
				bottomPanel.setBackgroundColor(toolbarColor);
			}
		}

		applyToolbarTheme(titleColour);
	}

	/**
	 * titleColour -1 means derive the control colour from the toolbar theme. The indicator colour
	 * is the toolbar theme's secondary colour, so inactive shuffle and repeat icons get a tint
	 * different from the active one.
	 */
	private void applyToolbarTheme(int titleColour)
	{
		if(titleColour == -1) {
			int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if(toolbarTheme != 0) {
				controlColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
			}
		}
		else {
			controlColor = titleColour;
		}

		// Without a toolbar theme the indicator colour stays equal to the control colour, so
		// active and inactive icons look the same.
		indicatorColor = controlColor;
		int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if(toolbarTheme != 0) {
			indicatorColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme), controlColor);
		}

		// SRC_IN keeps each icon's shape from its alpha but replaces its colour with the tint.
		ImageView view = (ImageView)findViewById(R.id.play);
		if(view != null) {
			view.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
		}

		view = (ImageView)findViewById(R.id.pause);
		if(view != null) {
			view.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
		}

		TextView tv = (TextView)findViewById(R.id.track_title);
		if(tv != null) {
			tv.setTextColor(controlColor);
		}

		tv = (TextView)findViewById(R.id.time_current);
		if(tv != null) {
			tv.setTextColor(controlColor);
		}

		view = (ImageView)findViewById(R.id.prev);
		if(view != null) {
			view.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
		}

		view = (ImageView)findViewById(R.id.next);
		if(view != null) {
			view.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
		}

		view = (ImageView)findViewById(R.id.indicator_shuffle);
		if(view != null) {
			view.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
		}

		view = (ImageView)findViewById(R.id.indicator_repeat);
		if(view != null) {
			view.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
		}

		tv = (TextView)findViewById(R.id.time_total);
		if(tv != null) {
			tv.setTextColor(controlColor);
		}
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio587331_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return ACTIVITY_TYPE_FOR_ANALYTICS;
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
		return helper.isParentReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	/**
	 * Returns "audio_event".
	 */
	private static String getAnalyticsEventName()
	{
		return "Audio".toLowerCase() + "_event";
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		// Reloads the content ad into the same layout used in onCreate.
		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
    public boolean onOptionsItemSelected(MenuItem item)
	{
		int id = item.getItemId();

		boolean handled = true;

		// Shuffle changes leave handled false, so the item is still passed to the superclass.
		// Repeat changes count as handled only when a playlist exists. Any other item not handled
		// here goes to the superclass.
		switch(id) {
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;
			case R.id.shuffle_mode_on:
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;
			case R.id.shuffle_mode_off:
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;
			case R.id.repeat_mode_off:
				if(playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				}
				else {
					handled = false;
				}
				break;
			case R.id.repeat_mode_all:
				if(playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				}
				else {
					handled = false;
				}
				break;
			case R.id.repeat_mode_single:
				if(playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				}
				else {
					handled = false;
				}
				break;
			case R.id.stop: {
				if(audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;
			}
			case R.id.refresh:
				// The scroll position is stored first so that refreshList returns the list to it
				// once the expanded playlist arrives.
				savePlaybackState();
				expandPlaylist();

				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				break;
			// Message order: the service's now-playing text unless it is empty or the no_track
			// string, plus the URI of a remote item; otherwise the local playlist's current item
			// through describeItem; otherwise the app title. For now-playing text "Song A" on a
			// remote item the result is the listening_to text with "Song A", then a space and the
			// URI.
			case R.id.share: {
				String msg = "";
				if(audioService != null && audioService.isPrepared()) {
					final String nowPlaying = audioService.getNowPlayingText();
					if(nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
						msg = getString(R.string.listening_to, nowPlaying);
					}
					final AudioItem currentItem = audioService.getCurrentItem();
					if(currentItem != null && currentItem.isRemote()) {
						if(msg.length() > 0) {
							msg += " ";
						}
						msg += currentItem.uri;
					}
				}
				else if(playlist != null && playlist.getCurrentIndex() != -1) {
					msg = describeItem(playlist.getCurrentItem());
				}

				if(msg.length() == 0) {
					msg = getString(R.string.listening_to, AppTitles.getTitle(this, accentColor));
				}
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, msg);
				startActivity(intent);
				break;
				}
			default:
				handled = false;
				break;
		}

		if(!handled) {
			handled = super.onOptionsItemSelected(item);
			if(!handled) {
				return false;
			}
		}

		return true;
    }

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Inflate the menu; this adds items to the action bar if it is present.
		MenuInflater mi = getMenuInflater();
		mi.inflate(R.menu.audio_list_options_menu, menu);

		if(shareActionShown) {
			MenuItem item = menu.findItem(R.id.share);
			if(item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				item.setIcon(R.drawable.ic_share_black_24dp);
			}
		}
		else {
			menu.removeItem(R.id.share);
		}

		// The refresh item is kept only for an expandable playlist. A spinner requested before the
		// menu existed is shown now that the item can be expanded.
		if(needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);

			if(refreshProgressShown) {
				showRefreshProgress();
			}
		}
		else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(mi, menu, false);
	}


	@Override
    public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Check the menu items matching the current modes.

		MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
		if(shuffleMenuItem != null) {
			SubMenu subMenu = shuffleMenuItem.getSubMenu();
			if(subMenu != null) {
				MenuItem item = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
												R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if(item != null) {
					item.setChecked(true);
				}
			}
		}

		MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
		if(repeatMenuItem != null) {
			SubMenu subMenu = repeatMenuItem.getSubMenu();
			if(subMenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int repeatModeMenuItem = R.id.repeat_mode_off;
				switch(repeatMode) {
					case ONE_TRACK:
						repeatModeMenuItem = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						repeatModeMenuItem = R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				MenuItem item = subMenu.findItem(repeatModeMenuItem);
				if(item != null) {
					item.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		switch (id) {
			// Dialog 2 is the track info dialog. It is created once and refilled by
			// onPrepareDialog on each show, and both the OK button and cancelling clear
			// showingTrackInfo so it is not reopened after a restart.
			case 2: {
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				AlertDialog dlg =
						new AlertDialog.Builder(this).
								setView(trackInfoView).
								setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										showingTrackInfo = false;
									}
								}).
								setOnCancelListener(new DialogInterface.OnCancelListener() {
									public void onCancel(DialogInterface dialog) {
										showingTrackInfo = false;
									}
								}).
								create();
				return dlg;
			}
			case 3: {
				// Dialog 3 shows while info is fetched. Cancelling it stops the fetch and removes
				// the dialog, so the next request builds it fresh.
				ProgressDialog progDlg = new ProgressDialog(this);
				progDlg.setMessage(getString(R.string.getting_track_info));
				progDlg.setIndeterminate(true);
				progDlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						if(infoTask != null) {
							infoTask.cancel(true);
							infoTask = null;
							pendingInfoItem = null;
							removeDialog(3);
						}
					}
				});

				return progDlg;
			}
			default:
				return super.onCreateDialog(id);
		}
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		if(id == 2) {
			// Each optional section shows its heading, divider and text together when the text is
			// non-empty, and hides all three otherwise; the title falls back to
			// track_has_no_title.
			if(showingTrackInfo && trackInfoView != null) {
				TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
				if(textView != null) {
					String trackTitle;
					if(trackInfoTitle != null && trackInfoTitle.length() > 0) {
						trackTitle = trackInfoTitle;
					}
					else {
						trackTitle = getString(R.string.track_has_no_title);
					}
					textView.setText(trackTitle);
				}

				View heading = trackInfoView.findViewById(R.id.artist_heading);
				View line = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if(trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if(heading != null) {
						heading.setVisibility(View.VISIBLE);
					}

					if(line != null) {
						line.setVisibility(View.VISIBLE);
					}

					if(textView != null) {
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if(heading != null) {
						heading.setVisibility(View.GONE);
					}
					if(line != null) {
						line.setVisibility(View.GONE);
					}
					if(textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView)trackInfoView.findViewById(R.id.album_text);
				if(trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if(heading != null) {
						heading.setVisibility(View.VISIBLE);
					}

					if(line != null) {
						line.setVisibility(View.VISIBLE);
					}

					if(textView != null) {
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if(heading != null) {
						heading.setVisibility(View.GONE);
					}
					if(line != null) {
						line.setVisibility(View.GONE);
					}
					if(textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView)trackInfoView.findViewById(R.id.year_text);
				if(trackInfoYear != null && trackInfoYear.length() > 0) {
					if(heading != null) {
						heading.setVisibility(View.VISIBLE);
					}

					if(line != null) {
						line.setVisibility(View.VISIBLE);
					}

					if(textView != null) {
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if(heading != null) {
						heading.setVisibility(View.GONE);
					}
					if(line != null) {
						line.setVisibility(View.GONE);
					}
					if(textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if(heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if(line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if(textView != null) {
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if(heading != null) {
						heading.setVisibility(View.GONE);
					}
					if(line != null) {
						line.setVisibility(View.GONE);
					}
					if(textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView)trackInfoView.findViewById(R.id.description_text);
				if(trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if(heading != null) {
						heading.setVisibility(View.VISIBLE);
					}

					if(line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if(textView != null) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);

						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if(scrollView != null) {
							// Scroll after layout so the restored position takes effect.
							scrollView.post(new Runnable() {
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else {
					if(heading != null) {
						heading.setVisibility(View.GONE);
					}
					if(line != null) {
						line.setVisibility(View.GONE);
					}
					if(textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
			}
		}
		else if(id == 3) {
			final AudioItem assignedItem = pendingInfoItem;
			if(assignedItem != null) {
				if(assignedItem.type.isLiveStream()) {
					// Only query stream metadata that has not failed before.
					boolean tryGetMetadata = isNewHtml(assignedItem.uri);
					if(tryGetMetadata) {
						pendingInfoItem = assignedItem;
						Downloader.ResultListener listener = new Downloader.ResultListener() {
							@Override
							public void onResult(DownloadResult results) {
								showTrackInfo(assignedItem, results);
							}

							@Override
							public void onError(String url, int code) {
								// Remembering the failed URL makes the next request for that
								// stream skip the download and show the item's own info.
								lastBadHtml = url;
							}
						};
						Downloader task = new Downloader(listener);
						infoTask = task;
						task.execute(new String[]{assignedItem.uri});
					}
					else {
						// An empty result makes setTrackInfo use the item's title with no stream
						// section.
						showTrackInfo(assignedItem, DownloadResult.empty());
					}
				}
				else {
					pendingInfoItem = assignedItem;

					TrackInfoListener listener = new TrackInfoListener() {
						@Override
						public void onTrackInfo(TrackInfo trackInfo) {
							infoTask = null;
							pendingInfoItem = null;
							removeDialog(3);
							// setTrackInfo with no result sets title and description from the item
							// and clears the other sections before the tags fill them.
							setTrackInfo(assignedItem, null);
							// The tags read from the track fill the sections setTrackInfo cleared.
							if(trackInfo != null) {
								trackInfoArtist = trackInfo.artist;
								trackInfoAlbum = trackInfo.album;
								trackInfoYear = trackInfo.year;
							}
							trackInfoScrollY = 0;
							showingTrackInfo = true;
							showDialog(2);
						}
					};

					if(assignedItem.isAsset()) {
						AssetMetadataTask task = new AssetMetadataTask(listener);
						infoTask = task;
						try {
							// With folder "music" and uri "a.mp3" the asset opened is
							// "music/a.mp3"; a null or empty folder uses the uri as it is.
							String fromUri = assignedItem.uri;
							String folder = playlist != null ? playlist.folder : null;
							if(folder != null && !"".equals(folder)) {
								fromUri = folder + "/" + fromUri;
							}
							final AssetFileDescriptor afd = this.getAssets().openFd(fromUri);
							task.execute(new AssetFileDescriptor[]{afd});
						} catch(IOException e) {
							e.printStackTrace();

							infoTask = null;
							pendingInfoItem = null;

							// Even when the asset cannot be opened, the dialog falls back to the
							// item's own info; posting switches the dialogs after onPrepareDialog
							// returns.
							if(handler != null) {
								handler.post(new Runnable() {
									public void run() {
										removeDialog(3);
										setTrackInfo(assignedItem, null);
										trackInfoScrollY = 0;
										showingTrackInfo = true;
										showDialog(2);
									}
								});
							}
						}
					}
					else {
						RemoteMetadataTask task = new RemoteMetadataTask(listener);
						infoTask = task;
						task.execute(new String[]{assignedItem.uri});
					}
				}
			}
			else {
				// Without an item there is nothing to fetch, so the progress dialog is removed on
				// the next message loop pass.
				if(handler != null) {
					handler.post(new Runnable() {
						public void run() {
							removeDialog(3);
						}
					});
				}
			}
		}
	}

	/**
	 * Builds "title (album, artist, year)", leaving out missing parts and their commas. A title
	 * "Song" with artist "Ann", year "1999" and no album gives "Song (Ann, 1999)". A remote item
	 * gets a space and its URI appended, an item without a title uses its URI alone, and the
	 * result is always wrapped in the listening_to string.
	 */
	private String describeItem(AudioItem item)
	{
		String msg = "";
		if(item != null) {
			if(item.title != null && item.title.length() > 0) {
				// Include the album, artist and year, if available.

				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;

				msg = item.title;
				if(hasAlbum || hasArtist || hasYear) {
					msg += " (";
					if(hasAlbum) {
						msg += album;
						if(hasArtist) {
							msg += ", " + artist;
						}
						if(hasYear) {
							msg += ", " + year;
						}
					}
					else if(hasArtist) {
						msg += artist;
						if(hasYear) {
							msg += ", " + year;
						}
					}
					else if(hasYear) {
						msg += year;
					}
					msg += ")";
				}

				if(item.isRemote()) {
					if(msg.length() > 0) {
						msg += " ";
					}
					msg += item.uri;
				}
			}
			else if(item.uri != null && item.uri.length() > 0) {
				msg = item.uri;
			}
		}

		msg = getString(R.string.listening_to, msg);
		return msg;
	}

	/**
	 * With a download result, the stream's song title follows the item title after a blank line,
	 * and the stream section lists status, current and unique listeners, peak, maximum and
	 * bitrate, one per line. Artist, album and year are always cleared here for the caller to
	 * fill.
	 */
	private void setTrackInfo(AudioItem item, DownloadResult results)
	{
		if(results != null && results != DownloadResult.empty()) {
			String crlf = System.getProperty("line.separator");

			if(results.getSongTitle().length() > 0) {
				trackInfoTitle = item.title + crlf + crlf + results.getSongTitle();
			}
			else {
				trackInfoTitle = item.title;
			}
			// A non-zero status selects the online text, zero the offline text.
			trackInfoShoutcast = getString(results.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + crlf +
				getString(R.string.metadata_current_listeners, results.currentListeners, results.uniqueListeners) + crlf +
				getString(R.string.metadata_peak_listeners, results.peakListeners) + crlf +
				getString(R.string.metadata_max_listeners, results.maxListeners) + crlf +
				getString(R.string.metadata_bitrate, results.bitrate);
		}
		else {
			trackInfoTitle = item.title;
			trackInfoShoutcast = "";
		}
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	private void showTrackInfo(final AudioItem item, final DownloadResult results)
	{
		// The fetch fields are cleared at once, so a restart before the posted runnable runs does
		// not start the fetch again.
		infoTask = null;
		pendingInfoItem = null;

		// Post so the dialogs are switched on the UI thread.
		if(handler != null) {
			handler.post(new Runnable() {
				public void run() {
					removeDialog(3);
					setTrackInfo(item, results);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Returns false for null and for the one URL stored in lastBadHtml. Only the latest failure is
	 * kept, so a second failing URL makes the first one eligible again.
	 */
	private boolean isNewHtml(String html)
	{
		// Avoid repeating lookups that failed before.
		return html != null && !html.equals(lastBadHtml);
	}

	@Override
	public void onTrackClick(int position)
	{
		if(position < 0) {
			return;
		}

		playTrack(position);

		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public void onClick(View v)
	{
		if(v == null) {
			return;
		}

		switch(v.getId()) {
			case R.id.play:
				// Play hands this playlist to the service each time and starts at the local
				// current index, or at 0 when there is no playlist.
				if(audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.elravia.new_music_marwa_loud.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.elravia.new_music_marwa_loud.extra.PLAYER_TYPE", 0);
					startService(intent);

					getAnalyticsEventName();
					getActivityTitleForAnalytics();
				}
				break;
			case R.id.pause:
				if(audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;
			case R.id.stop:
				if(audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;
			case R.id.prev:
				// While the service plays this playlist it moves to the other track; otherwise
				// only the local cursor moves and the list is redrawn so the highlighted row
				// follows it.
				if(isPlayingThisPlaylist()) {
					Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else if(playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if(adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				break;
			case R.id.next:
				if(isPlayingThisPlaylist()) {
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else if(playlist != null) {
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if(adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				break;
			case R.id.indicator_shuffle:
				if(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else {
					setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
				break;
			// Each tap moves repeat one step along OFF, ONE_TRACK, ALL_TRACKS and back to OFF,
			// with a toast for the new mode.
			case R.id.indicator_repeat: {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch(repeatMode) {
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
				break;
				}
			default:
				break;
		}
	}

	// Shows the current playlist in the list and handles any pending auto-play.
	private void refreshList()
	{
		if(recyclerView == null) {
			return;
		}

		// The adapter is created on the first call and given the new playlist on later calls, so
		// the list keeps its view state.
		if(recyclerView.getAdapter() == null) {
			PlaylistAdapter adapter = new PlaylistAdapter(this, this,this, playlist, R.layout.audio_list_row_audio587331);
			recyclerView.setAdapter(adapter);
		}
		else {
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if(adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
		if(prefs != null) {
			int selectedIndex = prefs.getInt("listIndex", 0);
			if(layoutManager != null) {
				layoutManager.scrollToPosition(selectedIndex);
			}
		}

		if(playlist != null && audioService != null) {
			// Auto-play starts a track only when the service is stopped, or paused on another
			// playlist, so a track of this playlist that is already playing or paused is not
			// restarted. The request is cleared either way.
			if(autoPlayTrack >= 0) {
				final Playlist curPlaylist = audioService.getPlaylist();
				boolean isSamePlaylist = playlist.isSameAs(curPlaylist);
				if(audioService.isStopped() ||
					(audioService.isPaused() && !isSamePlaylist)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
				autoPlayPending = false;
			}
			else if(autoPlayPending) {
				final Playlist curPlaylist = audioService.getPlaylist();
				boolean isSamePlaylist = playlist.isSameAs(curPlaylist);
				if(audioService.isStopped() ||
					(audioService.isPaused() && !isSamePlaylist)) {
					playTrack(0);
				}
				autoPlayPending = false;
			}
		}
	}

	/**
	 * The local index is set first, and the item is taken from the adapter, which shows the same
	 * playlist. Nothing is sent when the index has no item or the service is not connected. If the
	 * service is not bound, the play intent is also used to bind it.
	 */
	private void playTrack(int trackIndex)
	{
		if(playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}

		final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		final AudioItem item = (adapter != null ? adapter.getItem(trackIndex) : null);
		if(item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.elravia.new_music_marwa_loud.extra.TRACK_INDEX", trackIndex);
			startService(intent);

			// Dropping the cached title view makes refreshPlayerUi replace the title with the
			// service's now-playing text for the new track.
			trackTitleView = null;
			if(!serviceBound) {
				serviceBindRequested = true;
				bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
			}
			else {
				refreshPlayerUi();
			}
		}
	}

	private void setTrackTitle(String trackTitle)
	{
		// The text is kept in statusText so it survives a restart through the instance state.
		statusText = trackTitle;

		if(trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}

		if(trackTitleView != null) {
			trackTitleView.setText(trackTitle);
		}
	}

	private void setCurrentTime(String str)
	{
		if(currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}

		if(currentTimeView != null) {
			currentTimeView.setText(str);
		}
	}

	private void setTotalTime(String str)
	{
		if(totalTimeView == null) {
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}

		if(totalTimeView != null) {
			totalTimeView.setText(str);
		}
	}

	/**
	 * Both playlists get the mode. The service's playlist is reshuffled only when its order
	 * differs from the local one, so when both are the same instance it is not shuffled twice. The
	 * mode is stored, and a toast appears only when a message is given, which the menu path does
	 * not do.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode mode, String toastMsg)
	{
		if(playlist != null) {
			playlist.shuffleMode = mode;
			if(mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist svcPlaylist = (audioService != null ? audioService.getPlaylist() : null);
		if(svcPlaylist != null) {
			svcPlaylist.shuffleMode = mode;
			if(mode == Playlist.ShuffleMode.SHUFFLE &&
				(playlist == null || !svcPlaylist.hasSameOrder(playlist))) {
				svcPlaylist.shuffle();
			}
		}

		updateShuffleIndicator(mode);

		SharedPreferences prefs = getPrefs();
		if(prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null) {
				editor.putString(PLAYLIST_MODE_KEY, mode.name());
				editor.commit();
			}
		}

		if(toastMsg != null && toastMsg.length() > 0) {
			showToast(toastMsg);
		}
	}

	/**
	 * The mode goes to the service, the local playlist, the indicator and the preferences, in that
	 * order.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toastMsg)
	{
		if(audioService != null) {
			audioService.setRepeatMode(mode);
		}

		if(playlist != null) {
			playlist.repeatMode = mode;
		}

		updateRepeatIndicator(mode);

		SharedPreferences prefs = getPrefs();
		if(prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null) {
				editor.putString(REPEAT_MODE_KEY, mode.name());
				editor.commit();
			}
		}

		if(toastMsg != null && toastMsg.length() > 0) {
			showToast(toastMsg);
		}
	}

	private void updateShuffleIndicator(Playlist.ShuffleMode mode)
	{
		ImageButton view = (ImageButton) findViewById(R.id.indicator_shuffle);
		if(view != null) {
			int tint = indicatorColor;
			// SEQUENTIAL resets the shuffle icon with the inactive tint; SHUFFLE keeps the icon
			// and uses the active control colour.
			switch(mode) {
				case SEQUENTIAL:
					int iconId = R.drawable.ic_shuffle_black_24dp;
					Drawable icon = getResources().getDrawable(iconId);
					view.setImageDrawable(icon);
					tint = indicatorColor;
					break;
				case SHUFFLE:
					tint = controlColor;
					break;
				default:
					int iconId2 = R.drawable.ic_shuffle_black_24dp;
					Drawable icon2 = getResources().getDrawable(iconId2);
					view.setImageDrawable(icon2);
					view.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
					return;
			}

			view.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
		}
	}

	private void updateRepeatIndicator(Playlist.RepeatMode mode)
	{
		ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
		if(view != null) {
			int tint = indicatorColor;
			int iconId;
			Drawable icon;
			// OFF uses the plain icon with the inactive tint. ONE_TRACK uses the repeat-one icon
			// and ALL_TRACKS the plain icon, and both end with controlColor, applied after the
			// switch.
			switch(mode) {
				case OFF:
					iconId = R.drawable.ic_repeat_black_24dp;
					icon = getResources().getDrawable(iconId);
					view.setImageDrawable(icon);
					tint = indicatorColor;
					break;
				case ONE_TRACK:
					iconId = R.drawable.ic_repeat_one_black_24dp;
					icon = getResources().getDrawable(iconId);
					view.setImageDrawable(icon);
					tint = controlColor;
					break;
				case ALL_TRACKS:
					iconId = R.drawable.ic_repeat_black_24dp;
					icon = getResources().getDrawable(iconId);
					view.setImageDrawable(icon);
					view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					tint = controlColor;
					break;
				default:
					int iconId2 = R.drawable.ic_repeat_black_24dp;
					Drawable icon2 = getResources().getDrawable(iconId2);
					view.setImageDrawable(icon2);
					view.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
					return;
			}

			view.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
		}
	}

	private void showToast(String msgStr)
	{
		if(msgStr != null && msgStr.length() > 0) {
			// A single Toast is reused and its text replaced, so quick taps update the message
			// instead of queueing new toasts.
			if(toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if(toast != null) {
				toast.setText(msgStr);
				toast.show();
			}
		}
	}

	/**
	 * Without a service playing this playlist, everything is reset to the idle look and the list
	 * redrawn. Otherwise the bar's maximum becomes the track duration, and position and times are
	 * shown; -1 from the service means unknown and shows "0:00". While playing, the once-a-second
	 * progressUpdater poll starts.
	 */
	private void refreshPlayerUi()
	{
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if(seekBar != null) {
			if(audioService == null || !isPlayingThisPlaylist()) {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				resetTimeDisplay();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if(adapter != null) {
					adapter.notifyDataSetChanged();
				}
				return;
			}
			seekBar.setEnabled(true);

			boolean prepared = audioService.isPrepared();
			if(prepared) {
				seekBar.setMax(audioService.getDuration());
				// The title is taken from the service only when none is showing yet, or when it is
				// the no_track placeholder, so an error text set by the receiver is not replaced.
				if(trackTitleView == null ||
					statusText == null ||
					statusText.equals(getString(R.string.no_track))) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				String timeStr = "0:00";
				int position = audioService.getCurrentPosition();
				if(position != -1) {
					seekBar.setProgress(position);
					timeStr = TimeFormatter.format(position);
				}
				else {
					seekBar.setProgress(0);
				}
				setCurrentTime(timeStr);

				timeStr = "0:00";
				int duration = audioService.getDuration();
				if(duration != -1) {
					timeStr = TimeFormatter.format(duration);
				}
				setTotalTime(timeStr);

				if(audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000L); // 1 second
				}
			}
			else {
				seekBar.setProgress(0);
			}

			// Only drags by the user seek, and only while the service is playing this playlist;
			// otherwise the thumb moves and the time text follows without seeking.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					if(fromUser) {
						if(audioService != null) {
							if(isPlayingThisPlaylist()) {
								audioService.seekTo(progress);
							}
							String timeText = TimeFormatter.format(progress);
							setCurrentTime(timeText);
						}
					}
				}
				public void onStartTrackingTouch(SeekBar seekBar) {
				}
				public void onStopTrackingTouch(SeekBar seekBar) {
				}
			});

			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	private void updatePlayPauseButtons(boolean playing)
	{
		// A play state reported for another playlist never shows the pause button here; exactly
		// one of the two buttons is visible.
		playing = playing && isPlayingThisPlaylist();

		if(playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}

		if(playButton != null) {
			if(playing) {
				playButton.setVisibility(View.GONE);
			}
			else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if(pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}

		if(pauseButton != null) {
			if(playing) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

    /**
     * Polls the service position once a second and reposts itself while the service is playing; it
     * stops once playback stops, the service is gone, or onStop has cleared seekBar.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if(audioService == null) {
				return;
			}

			if(seekBar != null) {
				int timeMillis = audioService.getCurrentPosition();
				if(timeMillis != -1) {
					seekBar.setProgress(timeMillis);
					String timeStr = TimeFormatter.format(timeMillis);
					setCurrentTime(timeStr);
				}
				else {
					seekBar.setProgress(timeMillis);
					String timeStr = "0:00";
					setCurrentTime(timeStr);
				}

				if(audioService.isPlaying()) {
					seekBar.postDelayed(this, 1000L); // 1 second
				}
			}
        }
    };

	/**
	 * Stops blinking and leaves the time visible; nothing happens until the time view has been
	 * looked up.
	 */
	private void resetTimeDisplay()
	{
		if(blinkTimer != null) {
			if(currentTimeView == null) {
				return;
			}
			blinkTimer.stop();

			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	// Applies the current position and state of the service's playlist to the new one
	// and hands the new one to the service.
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		if(audioService != null && newPlaylist != null) {
			Playlist curPlaylist = audioService.getPlaylist();
			if(curPlaylist != null) {
				Playlist.ensureInitialized();
				// No remapping is needed when the service still holds a playlist equal to the old
				// local one. If the service's list is not the same as the new one, the method
				// returns without handing over anything, so an unrelated playlist in the service
				// is never replaced.
				if(!curPlaylist.isEqualTo(playlist)) {
					if(!curPlaylist.isSameAs(newPlaylist)) {
						return;
					}
					// The service's index is kept while it still points at the item the service is
					// playing; otherwise the item is searched in the new list, first as an item
					// and then by URI. If the service is at 2 and its item moved to 5, indexOf
					// finds 5; an index that is not valid is not applied.
					int newIndex = curPlaylist.getCurrentIndex();
					if(newIndex == -1 || !AudioItem.areSame(curPlaylist.getItem(newIndex), audioService.getCurrentItem())) {
						AudioItem curItem = audioService.getCurrentItem();
						if(curItem != null) {
							newIndex = newPlaylist.indexOf(curItem);
							if(newIndex == -1) {
								newIndex = newPlaylist.indexOfUri(curItem.uri);
							}
						}
						else {
							newIndex = -1;
						}
					}
					if(newPlaylist.isValidIndex(newIndex)) {
						newPlaylist.setCurrentIndex(newIndex);
					}
				}
				newPlaylist.playState = audioService.getPlayState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

   	/**
   	 * Ignores every broadcast while the service is on another playlist. STATE_CHANGED maps the
   	 * state extra through valueOf, so it must carry a PlayState name. Preparing shows the title
   	 * and the pause button, Stopped clears a real title, Playing runs a full refresh, and Paused
   	 * starts the blink; the list is redrawn afterwards so row indicators follow.
   	 */
   	public class AudioServiceReceiver extends BroadcastReceiver
	{
        @Override
        public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if(!isPlayingThisPlaylist()) {
				return;
			}

			if("com.elravia.new_music_marwa_loud.broadcast.STATE_CHANGED".equals(action)) {
				String stateString = intent.getStringExtra("com.elravia.new_music_marwa_loud.extra.STATE");
				intent.getIntExtra("com.elravia.new_music_marwa_loud.extra.PLAYER_TYPE", 0);
				AudioService.PlayState state = AudioService.PlayState.valueOf(stateString);
				switch(state) {
					case Preparing:
						if(audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}

						updatePlayPauseButtons(true);

						resetTimeDisplay();

						if(seekBar != null) {
							seekBar.setProgress(0);
						}

						setCurrentTime("0:00");
						break;
					case Stopped:
						if(seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}

						if(seekBar != null) {
							seekBar.setProgress(0);
						}

						setCurrentTime("0:00");
						updatePlayPauseButtons(false);

						resetTimeDisplay();

						if(statusText != null &&
							!statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					case Playing:
						refreshPlayerUi();
						updatePlayPauseButtons(true);
						resetTimeDisplay();
						break;
					case Paused:
						updatePlayPauseButtons(false);
						if(blinkTimer != null) {
							blinkTimer.start();
						}
						break;
					default:
						break;
				}
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if(adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if("com.elravia.new_music_marwa_loud.broadcast.POSITION_CHANGED".equals(action)) {
				if(seekBar != null) {
					int seekPosition = intent.getIntExtra("com.elravia.new_music_marwa_loud.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					String posStr = TimeFormatter.format(seekPosition);
					setCurrentTime(posStr);
				}
			}
			else if("com.elravia.new_music_marwa_loud.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent.getStringExtra("com.elravia.new_music_marwa_loud.extra.NOW_PLAYING_TEXT");
				// An empty text shows no_track. While the service is stopped and a real title is
				// showing, the title is blanked instead of replaced.
				if(nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.no_track);
				}
				else if(audioService != null &&
								audioService.getPlayState() == AudioService.PlayState.Stopped &&
							statusText != null && !statusText.equals(getString(R.string.no_track))) {
					nowPlayingText = "";
				}
				setTrackTitle(nowPlayingText);
			}
			else if("com.elravia.new_music_marwa_loud.broadcast.TRACK_CHANGED".equals(action)) {
			}
			else if("com.elravia.new_music_marwa_loud.broadcast.ERROR".equals(action)) {
				final String msg = intent.getStringExtra("com.elravia.new_music_marwa_loud.extra.ERROR_MESSAGE");
				if(msg != null) {
					setTrackTitle(msg);
				}
			}
        }
    }

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
        @Override
        public void onReceive(Context context, Intent intent)
		{
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
        @Override
        public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if("com.elravia.new_music_marwa_loud.SetRingtoneService.RINGTONE_SET".equals(action)) {
			}
			else if("com.elravia.new_music_marwa_loud.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

   	/**
   	 * LOADED and EXPANDED both install the manager's playlist. First they note whether the service
   	 * was playing the old one, counting a service with no playlist as the same. They then apply
   	 * the stored modes, sync and redraw, and hand the new list to the service again in that case.
   	 * LOADED also saves the playlist and restarts the blink if paused; EXPANDED ends the refresh
   	 * spinner. NOT_LOADED expands instead, and of the errors only ERROR_EXPANDING hides the
   	 * spinner.
   	 */
   	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if("com.elravia.new_music_marwa_loud.Audio587331.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Example: a connected service whose playlist isSameAs the old local one gives
				// true, a service with a different playlist gives false, and no service gives
				// false.
				boolean playingSamePlaylist = true;
				if(audioService == null ||
					(audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))) {
					playingSamePlaylist = false;
				}

				final Playlist.RepeatMode savedRepeatMode = getRepeatMode();
				final Playlist.ShuffleMode savedShuffleMode = getShuffleMode();

				final Playlist newPlaylist = Audio587331_PlaylistManager.getCurrentPlaylist();
				if(newPlaylist != null) {
					playlist = newPlaylist;

					// The modes saved in the preferences take precedence.
					playlist.repeatMode = savedRepeatMode;
					playlist.shuffleMode = savedShuffleMode;

					syncServicePlaylist(playlist);

					refreshList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					// The loaded playlist is written back through the manager, which also makes it
					// the manager's current playlist.
					savePlaylist();

					if(playingSamePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}

					refreshPlayerUi();
					if(audioService != null && isPlayingThisPlaylist() &&
									audioService.getPlayState() == AudioService.PlayState.Paused) {
						if(blinkTimer != null) {
							blinkTimer.start();
						}
					}
				}
			}
			else if("com.elravia.new_music_marwa_loud.Audio587331.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			}
			else if("com.elravia.new_music_marwa_loud.Audio587331.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean playingSamePlaylist = true;
				if(audioService == null ||
					(audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))) {
					playingSamePlaylist = false;
				}

				final Playlist.RepeatMode savedRepeatMode = getRepeatMode();
				final Playlist.ShuffleMode savedShuffleMode = getShuffleMode();

				final Playlist newPlaylist = Audio587331_PlaylistManager.getCurrentPlaylist();
				if(newPlaylist != null) {
					playlist = newPlaylist;

					// The modes saved in the preferences take precedence.
					playlist.repeatMode = savedRepeatMode;
					playlist.shuffleMode = savedShuffleMode;

					syncServicePlaylist(playlist);

					refreshList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					if(playingSamePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}

				hideRefreshProgress();
			}
			else if("com.elravia.new_music_marwa_loud.Audio587331.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			}
			else if("com.elravia.new_music_marwa_loud.Audio587331.PlaylistManager.broadcast.ERROR".equals(action)) {
				final String statusStr = intent.getStringExtra("com.elravia.new_music_marwa_loud.PlaylistManager.extra.STATUS");
				if(statusStr != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
					switch(status) {
						case ERROR_SAVING:
						case ERROR_LOADING:
							break;
						case ERROR_EXPANDING:
							hideRefreshProgress();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Reconciles the cache service's records with the files on disk and with playback. A
	 * downloaded item whose file is missing loses its flag, and a DOWNLOADED state without the
	 * flag gets the flag if the file exists, or NONE if not. With the audio service connected it
	 * also starts queued downloads, marks PLAYING or STREAMING items other than the current one as
	 * STOPPED, and writes the current item's live state.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		Audio587331 activity;

		@Override
		protected void onCancelled()
		{
		}

		@Override
		protected Object doInBackground(Object[] objects)
		{
			boolean changed = false;
			if(activity.playlist != null && activity.cacheService != null) {
				final boolean storageAvailable = NetworkUtils.isStorageAvailable();
				final boolean connected = NetworkUtils.isConnected();

				if(activity.audioService != null) {
					boolean isCurrentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					AudioItem curItem;
					if(isCurrentPlaylist) {
						curItem = activity.audioService.getCurrentItem();
					}
					else {
						curItem = AudioItem.empty();
					}

					int size = activity.playlist.size();
					for(int i = 0; i < size && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if(item != null) {
							String id = item.uri;
							boolean isCurItem = item.isSameAs(curItem);
							if(activity.cacheService.hasItem(id)) {
								CacheItem cacheItem = activity.cacheService.getStatus(id);
								if(cacheItem.downloaded) {
									// The file check also needs mounted storage, so while storage
									// is unavailable every downloaded item loses its flag.
									boolean exists = storageAvailable && activity.cacheService != null &&
																		cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
																		new File(activity.cacheService.getCacheFilePath(cacheItem.fileName)).exists();
									if(!exists) {
										activity.cacheService.setDownloaded(id, false);
										changed = true;
									}
								}
								else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									// Check whether it actually still exists and fix it if not.
									boolean exists = storageAvailable && activity.cacheService != null &&
																	cacheItem.fileName != null &&
																	cacheItem.fileName.length() > 0 &&
																	new File(activity.cacheService.getCacheFilePath(cacheItem.fileName)).exists();
									if(exists) {
										activity.cacheService.setDownloaded(id, true);
									}
									else {
										activity.cacheService.setStatus(id, CacheItem.CacheState.NONE);
									}
									changed = true;
								}

								CacheItem.CacheState itemCacheState = cacheItem.state;

								// Queued items are downloaded only while connected, and never for
								// live streams or items that cannot be cached.
								if(connected && itemCacheState == CacheItem.CacheState.QUEUED) {
									if(item.isCacheable() && !item.type.isLiveStream()) {
										activity.cacheService.download(item.uri);
									}
								}
								else if(itemCacheState == CacheItem.CacheState.PLAYING || itemCacheState == CacheItem.CacheState.STREAMING) {
									// Items no longer playing are marked as stopped.
									if(!isCurrentPlaylist || !isCurItem) {
										activity.cacheService.setStatus(id, CacheItem.CacheState.STOPPED);
										changed = true;
								   	}
								}
							}

							if(isCurrentPlaylist && isCurItem) {
								CacheItem.CacheState state;
								if(activity.audioService.isPlaying()) {
									if(activity.audioService.isStreaming()) {
										state = CacheItem.CacheState.STREAMING;
									}
									else {
										state = CacheItem.CacheState.PLAYING;
									}
								}
								else if(activity.audioService.isPaused()) {
									state = CacheItem.CacheState.PAUSED;
								}
								else {
									// While the current item is neither playing nor paused, its
									// record is left as it is.
									continue;
								}
								activity.cacheService.setStatus(id, state);
								changed = true;
							}
						}
					}
				}
				else {
					int size = activity.playlist.size();
					for(int i = 0; i < size && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if(item != null) {
							String id = item.uri;
							if(activity.cacheService.hasItem(id)) {
								CacheItem cacheItem = activity.cacheService.getStatus(id);
								if(cacheItem.downloaded) {
									boolean exists = storageAvailable && activity.cacheService != null &&
										cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
										new File(activity.cacheService.getCacheFilePath(cacheItem.fileName)).exists();
									if(!exists) {
										activity.cacheService.setDownloaded(id, false);
										changed = true;
									}
								}
								else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									// Check whether it actually still exists and fix it if not.
									boolean exists = storageAvailable && activity.cacheService != null &&
										cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
										new File(activity.cacheService.getCacheFilePath(cacheItem.fileName)).exists();
									if(exists) {
										activity.cacheService.setDownloaded(id, true);
									}
									else {
										activity.cacheService.setStatus(id, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
							}
						}
					}
				}
			}
			else {
				if(activity.playlist != null) {
					AudioCacheService service = activity.cacheService;
				}
			}

			// Reports whether any record changed, so onPostExecute redraws the list only then.
			return new Boolean(changed);
		}

		@Override
		protected void onPostExecute(Object result)
		{
			// A cancelled task leaves the list alone.
			if(isCancelled()) {
				return;
			}

			Boolean changed = (Boolean)result;
			if(changed && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if(adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * From Android M writing system settings needs a runtime grant checked with
	 * Settings.System.canWrite; before M the method returns true.
	 */
	private boolean canWriteSettings()
	{
		boolean canWrite;
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWrite = Settings.System.canWrite(this);
		}
		else {
			canWrite = true;
		}

		return canWrite;
	}

	private boolean canSetRingtone()
	{
		// Devices without telephony cannot use a ringtone.
		final TelephonyManager telephonyMgr =
						(TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		// Only a phone type of PHONE_TYPE_NONE disables ringtones; without a TelephonyManager the
		// method still returns true.
		return (telephonyMgr == null ||
							telephonyMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	/**
	 * Second step of setting a track as a sound. contextId 1, 2 and 3 select ringtone,
	 * notification and alarm sound, and the same number serves as the permission request code so
	 * onRequestPermissionsResult can map the answer back. The pair waits in pendingContextId and
	 * pendingTrackIndex and is reset to -1 on every outcome.
	 */
	private void requestSaveToStorage(int contextId, int trackNumber)
	{
		pendingContextId = contextId;
		pendingTrackIndex = trackNumber;

		int writePermissionState = ContextCompat.checkSelfPermission(this,
			Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// Without the storage grant, the rationale dialog is shown first when the platform asks
		// for it, and otherwise the grant is requested directly; onRequestPermissionsResult
		// continues. With the grant, the sound is set at once and the pair is cleared.
		if(writePermissionState != PackageManager.PERMISSION_GRANTED) {
			if(ActivityCompat.shouldShowRequestPermissionRationale(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							switch(which) {
								case DialogInterface.BUTTON_POSITIVE:
									// The context id doubles as the request code.
									ActivityCompat.requestPermissions(Audio587331.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingContextId);
									break;
								case DialogInterface.BUTTON_NEGATIVE:
								default:
									pendingContextId = -1;
									pendingTrackIndex = -1;
									break;
							}
						}
					},
					new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog)
						{
							pendingContextId = -1;
							pendingTrackIndex = -1;
						}
					}

				);
			}
			else {
				ActivityCompat.requestPermissions(Audio587331.this,
					new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, contextId);
			}
		}
		else {
			switch(contextId) {
				case 1:
					startRingtoneSetting(trackNumber, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					startRingtoneSetting(trackNumber, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					startRingtoneSetting(trackNumber, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}
			pendingContextId = -1;
			pendingTrackIndex = -1;
		}
	}

	@Override
	public void onCreateTrackContextMenu(ContextMenu contextMenu, int trackNumber)
	{
		// Group ids carry the action and item ids carry the track number, which is how
		// onContextItemSelected reads both back. The info entry needs a non-null item, and the
		// ringtone entry also needs a device that can use ringtones.
		if(playlist != null && playlist.isValidIndex(trackNumber)) {
			AudioItem item = playlist.getItem(trackNumber);
			if(item != null) {
				String title = item.title;
				contextMenu.setHeaderTitle(title);

				contextMenu.add(6, trackNumber, 0, R.string.audio_context_menu_track_info);
			}
			else {
				contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if(ringtoneMenuEnabled && canSetRingtone()) {
				contextMenu.add(1, trackNumber, 0, R.string.audio_context_menu_ringtone);
			}

			if(notificationMenuEnabled) {
				contextMenu.add(2, trackNumber, 0, R.string.audio_context_menu_notification_sound);
			}

			if(alarmMenuEnabled) {
				contextMenu.add(3, trackNumber, 0, R.string.audio_context_menu_alarm_sound);
			}

			if(shareMenuEnabled) {
				contextMenu.add(4, trackNumber, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Maps a RingtoneManager type to its display name and throws for any other value; callers pass
	 * only the three types.
	 */
	private String getTypeName(int ringtoneType)
	{
		int resourceId;
		switch(ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				resourceId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_ALARM:
				resourceId = R.string.alarm_sound;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				resourceId = R.string.notification_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}

		return getString(resourceId);
	}

	/**
	 * Needs mounted external storage, a playlist, a valid index and an item that is not a live
	 * stream. A ringtone also needs a device that can use one. The item, its folder and the type
	 * go to SetRingtoneService, whose results come back through SetRingtoneReceiver; each failed
	 * check shows its own toast.
	 */
	private void startRingtoneSetting(int trackNumber, int ringtoneType)
	{
		final String storageState = Environment.getExternalStorageState();
		if(Environment.MEDIA_MOUNTED.equals(storageState)) {
			if(playlist != null) {
				AudioItem item = (playlist.isValidIndex(trackNumber) ? playlist.getItem(trackNumber) : null);
				if(item != null) {
					// Live streams cannot be used as sounds.
					if(item.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
					}
					else if(canSetRingtone() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.elravia.new_music_marwa_loud.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.elravia.new_music_marwa_loud.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.elravia.new_music_marwa_loud.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(intent);
					} else {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}

				}
				else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		int trackNumber = item.getItemId();

		// An item id of -1 cannot be a track number, so such items go to the superclass.
		if(trackNumber == -1) {
			return super.onContextItemSelected(item);
		}

		int groupId = item.getGroupId();
		// Only the item is stored here; showing dialog 3 runs onPrepareDialog, which starts the
		// fetch.
		if(groupId == 6) {
			if(playlist != null) {
				AudioItem currentItem = playlist.getItem(trackNumber);
				if(currentItem != null) {
					currentItem.type.isLiveStream();
					pendingInfoItem = currentItem;
					showDialog(3);
				}
			}
			return true;
		}

		// Sound types first need the write settings permission and then storage;
		// requestWriteSettingsPermission returns to requestSaveToStorage through onActivityResult.
		switch(groupId) {
			case 1:
				if(ringtoneMenuEnabled) {
					if(canWriteSettings()) {
						requestSaveToStorage(1, trackNumber);
					}
					else {
						requestWriteSettingsPermission(1, trackNumber);
					}
				}
				break;
			case 2:
				if(notificationMenuEnabled) {
					if(canWriteSettings()) {
						requestSaveToStorage(2, trackNumber);
					}
					else {
						requestWriteSettingsPermission(2, trackNumber);
					}
				}
				break;
			case 3:
				if(alarmMenuEnabled) {
					if(canWriteSettings()) {
						requestSaveToStorage(3, trackNumber);
					}
					else {
						requestWriteSettingsPermission(3, trackNumber);
					}
				}
				break;
			case 4: {
				if(shareMenuEnabled) {
					Intent sendIntent = null;
					if(playlist != null) {
						AudioItem currentItem = playlist.getItem(trackNumber);
						if(currentItem != null) {
							final String description = describeItem(currentItem);
							final String msg = description.length() == 0 ?
								getString(R.string.listening_to, AppTitles.getTitle(this, accentColor)) :
								description;
							sendIntent = new Intent(Intent.ACTION_SEND);
							sendIntent.setType("text/plain");
							sendIntent.putExtra(Intent.EXTRA_TEXT, msg);
						}
						else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					if(sendIntent != null) {
						startActivity(sendIntent);
					}
				}
				break;
				}
			case 11:
				// Download the track and play it when done.
				if(playlist != null) {
					AudioItem currentItem = playlist.getItem(trackNumber);
					if(currentItem != null && currentItem.isCacheable() && !currentItem.type.isLiveStream()) {
						// Each PendingIntent gets its own request code from IdGenerator, because
						// PendingIntents that differ only in extras would otherwise be treated as
						// the same and overwrite each other. The play intent carries the track
						// index, playlist id, manager prefix and title, plus a nested
						// PendingIntent that reloads the playlist json.
						int requestID = IdGenerator.next();
						Playlist pl = playlist;
						String title = currentItem.title;

						final Intent intent = new Intent(ACTION_PLAY, null, this, AudioService.class);
						intent.putExtra("com.elravia.new_music_marwa_loud.extra.TRACK_INDEX", trackNumber);
						intent.putExtra("com.elravia.new_music_marwa_loud.extra.PLAYER_TYPE", 0);

						if(pl != null) {
							intent.putExtra("com.elravia.new_music_marwa_loud.extra.PLAYLIST_ID", pl.id);
						}
						intent.putExtra("com.elravia.new_music_marwa_loud.extra.PLAYLIST_MANAGER_PREFIX", Audio587331_PlaylistManager.getActionPrefix());
						if(title != null && !title.isEmpty()) {
							intent.putExtra("com.elravia.new_music_marwa_loud.extra.TITLE", title);
						}
						Intent loadIntent = Audio587331_PlaylistManager.createLoadIntent(this, "Audio587331_playlist.json");
						intent.putExtra("com.elravia.new_music_marwa_loud.extra.PLAYLIST_LOAD_INTENT",
														PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

						PendingIntent pendingIntent = PendingIntent.getService(this, requestID, intent, 0);
						if(pendingIntent != null) {
							if(cacheService != null) {
								cacheService.download(currentItem.uri, false, true, pendingIntent);
							}
							else {
								Intent newCacheIntent = new Intent("com.elravia.new_music_marwa_loud.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								newCacheIntent.putExtra("com.elravia.new_music_marwa_loud.extra.FROM_URI", currentItem.uri);
								newCacheIntent.putExtra("com.elravia.new_music_marwa_loud.extra.AUTOPLAY", true);
								newCacheIntent.putExtra("com.elravia.new_music_marwa_loud.extra.AUTOPLAY_INTENT", pendingIntent);
								startService(newCacheIntent);
							}
							getAnalyticsEventName();
							getActivityTitleForAnalytics();
						}
						else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service,
								Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			case 12:
				// Download the track without playing it.
				if(playlist != null) {
					AudioItem currentItem = playlist.getItem(trackNumber);
					if(currentItem != null && currentItem.isCacheable() && !currentItem.type.isLiveStream()) {
						if(cacheService != null) {
							cacheService.download(currentItem.uri);
						}
						else {
							Intent intent = new Intent("com.elravia.new_music_marwa_loud.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.elravia.new_music_marwa_loud.extra.FROM_URI", currentItem.uri);
							intent.putExtra("com.elravia.new_music_marwa_loud.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
				break;
			case 13:
				if(playlist != null && cacheService != null) {
					AudioItem currentItem = playlist.getItem(trackNumber);
					if(currentItem != null) {
						cacheService.cancel(currentItem.uri);
					}
				}
				break;
			case 14:
			case 15:
				playTrack(trackNumber);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				break;
			case 16:
				// Pause and stop act only on the track the service is playing from this playlist;
				// other tracks are ignored.
				if(audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackNumber)) {
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);

					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;
			case 17:
				if(audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackNumber)) {
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);

					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;
			case 18: {
				// For the track being played, the service seeks to 0 and the stored cache position
				// is reset. For any other track, only the stored position is reset, which needs
				// the cache service. The list is redrawn only when something was reset.
				if(audioService != null && playlist != null) {
					boolean handled = false;
					if(playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackNumber)) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);

						if(cacheService != null) {
							cacheService.setPosition(playlist.getItemUri(trackNumber), 0);
						}
						handled = true;
					}
					else if(cacheService != null) {
						cacheService.setPosition(playlist.getItemUri(trackNumber), 0);
						handled = true;
					}

					if(handled) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if(adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
				}
			case 19:
				// Delete the cached copy of the track.
				if(playlist != null) {
					AudioItem currentItem = playlist.getItem(trackNumber);
					if(currentItem != null) {
						if(cacheService != null) {
							cacheService.delete(currentItem.uri);
						}
						else {
							Intent intent = new Intent("com.elravia.new_music_marwa_loud.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.elravia.new_music_marwa_loud.extra.FROM_URI", currentItem.uri);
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

	/**
	 * Named preferences file for the shuffle and repeat modes, separate from the activity's own
	 * preferences that hold the scroll position and play state.
	 */
	private SharedPreferences getPrefs()
	{
		return this.getSharedPreferences("com.elravia.new_music_marwa_loud.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * The stored value defaults to SEQUENTIAL, and valueOf never yields null, so the playlist,
	 * service and constant fallbacks apply only when getPrefs returns null.
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		SharedPreferences prefs = this.getPrefs();
		Playlist.ShuffleMode mode = null;
		if(prefs != null) {
			String modeStr = prefs.getString(PLAYLIST_MODE_KEY, Playlist.ShuffleMode.SEQUENTIAL.name());
			mode = Playlist.ShuffleMode.valueOf(modeStr);
		}

		if(mode == null) {
			if(playlist != null) {
				mode = playlist.shuffleMode;
			}
			else if(audioService != null) {
				mode = audioService.getShuffleMode();
			}
			else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return mode;
	}

	/**
	 * Same lookup as getShuffleMode, defaulting to OFF.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		SharedPreferences prefs = this.getPrefs();
		Playlist.RepeatMode mode = null;
		if(prefs != null) {
			String modeStr = prefs.getString(REPEAT_MODE_KEY, Playlist.RepeatMode.OFF.name());
			mode = Playlist.RepeatMode.valueOf(modeStr);
		}

		if(mode == null) {
			if(playlist != null) {
				mode = playlist.repeatMode;
			}
			else if(audioService != null) {
				mode = audioService.getRepeatMode();
			}
			else {
				mode = Playlist.RepeatMode.OFF;
			}
		}

		return mode;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// Request codes are the context ids from requestSaveToStorage. The track comes from
		// pendingTrackIndex, stored before the request was made.
		switch(requestCode) {
			case 1:
				// The track comes from pendingTrackIndex, and the pair is cleared afterwards
				// whatever the answer, so a refusal leaves nothing pending.
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					startRingtoneSetting(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					startRingtoneSetting(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					startRingtoneSetting(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		pendingContextId = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * The pair is stored before the system write settings screen for this package opens with
	 * request code 50. A negative answer or a cancel clears it, and onActivityResult resumes with
	 * the storage step.
	 */
	private void requestWriteSettingsPermission(int contextId, int trackIndex)
	{
		pendingContextId = contextId;
		pendingTrackIndex = trackIndex;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					switch(which) {
						case DialogInterface.BUTTON_POSITIVE:
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse("package:com.elravia.new_music_marwa_loud"));
							startActivityForResult(intent, 50);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							pendingContextId = -1;
							pendingTrackIndex = -1;
							break;
					}
				}
			},
			new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog)
				{
					pendingContextId = -1;
					pendingTrackIndex = -1;
				}
			}

		);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// 50 is the request code of the write settings screen.
		if(requestCode == 50) {
			// Resumes only when the permission is now granted and both pending values survived;
			// otherwise the request is dropped.
			if(canWriteSettings()) {
				if(pendingContextId != -1 && pendingTrackIndex != -1) {
					requestSaveToStorage(pendingContextId, pendingTrackIndex);
				}
			}
			else {
				pendingContextId = -1;
				pendingTrackIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Builds from four resource arrays, files, titles, descriptions and types, taken as parallel
	 * lists. The same playlist name is used by expandPlaylist, and ownerClassName records this
	 * activity.
	 */
	private Playlist buildPlaylist(Playlist.ShuffleMode shuffleMode, Playlist.RepeatMode repeatMode)
	{
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.name = "Audio587331/playlist_1026149_879380_587331";
		Playlist.PlaylistBuilder resBuilder = builder.fromResources(this, R.array.Audio587331_track_files, R.array.Audio587331_track_titles, R.array.Audio587331_track_descriptions, R.array.Audio587331_track_types);
		resBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
		resBuilder.shuffleMode = shuffleMode;
		resBuilder.repeatMode = repeatMode;
		resBuilder.ownerClassName = getClass().getName();
		return resBuilder.build();
	}

	/**
	 * Asks the manager to load the saved json playlist if it is no older than the given age; the
	 * result arrives as a broadcast handled by PlaylistManagerReceiver.
	 */
	private void loadPlaylistFromCache(long cacheTimeMillis)
	{
		Intent intent = new Intent("com.elravia.new_music_marwa_loud.Audio587331.PlaylistManager.action.LOAD", null, this, Audio587331_PlaylistManager.class);
		intent.putExtra("com.elravia.new_music_marwa_loud.PlaylistManager.extra.FILENAME", "Audio587331_playlist.json");

		intent.putExtra("com.elravia.new_music_marwa_loud.PlaylistManager.extra.MAX_AGE_MILLISECS", cacheTimeMillis);

		startService(intent);
	}

	private void expandPlaylist()
	{
		// An empty playlist with this activity's name and stored modes is placed in the manager
		// first, and the intent passes the resource array ids to expand from. The manager saves
		// the result to the json file, and its EXPANDED broadcast hides the spinner shown here.
		Intent intent = new Intent("com.elravia.new_music_marwa_loud.Audio587331.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio587331_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.name = "Audio587331/playlist_1026149_879380_587331";
		builder.loadMode = Playlist.LoadMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClassName = getClass().getName();
		Audio587331_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.elravia.new_music_marwa_loud.PlaylistManager.extra.FILES_RES_ID", R.array.Audio587331_track_files);
		intent.putExtra("com.elravia.new_music_marwa_loud.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio587331_track_titles);
		intent.putExtra("com.elravia.new_music_marwa_loud.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio587331_track_descriptions);
		intent.putExtra("com.elravia.new_music_marwa_loud.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio587331_track_types);
		intent.putExtra("com.elravia.new_music_marwa_loud.PlaylistManager.extra.FILENAME", "Audio587331_playlist.json");
		intent.putExtra("com.elravia.new_music_marwa_loud.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);
		showRefreshProgress();
	}

	private void showRefreshProgress()
	{
		// Without the menu item yet, remember to show the progress once it exists.
		boolean showWhenReady;
		// Expands the refresh item's action view when the item exists; otherwise it only records
		// that the spinner is due.
		if(refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			showWhenReady = false;
		}
		else {
			showWhenReady = true;
		}
		refreshProgressShown = showWhenReady;
	}

	private void hideRefreshProgress()
	{
		if(refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		refreshProgressShown = false;
	}

	private boolean isPlayingThisPlaylist()
	{
		// True only when both sides exist and the service's playlist isSameAs the local one; most
		// UI updates and service commands depend on it.
		return audioService != null && playlist != null &&
			playlist.isSameAs(audioService.getPlaylist());
	}

	private void savePlaylist()
	{
		Intent intent = new Intent("com.elravia.new_music_marwa_loud.Audio587331.PlaylistManager.action.SAVE", null, this, Audio587331_PlaylistManager.class);
		intent.putExtra("com.elravia.new_music_marwa_loud.PlaylistManager.extra.FILENAME", "Audio587331_playlist.json");

		// The SAVE intent carries only the file name, so the playlist itself is handed over
		// through setCurrentPlaylist just before the service is started.
		Audio587331_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

}
