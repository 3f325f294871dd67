package com.elravia.new_music_marwa_loud;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays a playlist's items with MediaPlayer. The screens bind to it through ServiceBinder, hand
 * it their playlist, start it with the actions below and follow it through local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
	public enum PlayState {Stopped, Preparing, Playing, Paused}

	private static final String P = "com.elravia.new_music_marwa_loud.";
	private static final String PLAY = P + "audio.action.PLAY", PAUSE = P + "audio.action.PAUSE",
			STOP = P + "audio.action.STOP", NEXT = P + "audio.action.NEXT",
			PREVIOUS = P + "audio.action.PREVIOUS";

	/** The running service, which the playlist managers' static calls reach. */
	private static AudioService instance;
	/** The index setAutoPlay(true) starts playing at. */
	public int startIndex;
	private Playlist playlist;
	private AudioItem currentItem;
	private MediaPlayer player;
	private PlayState playState = PlayState.Stopped;

	/** A manager loaded a fresh copy of a playlist; the service takes it if it plays that one. */
	public static void onPlaylistLoaded(final Playlist playlist) {
		adopt(playlist);
	}

	/** A manager expanded a playlist; the service takes the given copy if it plays that one. */
	public static void onPlaylistExpanded(final Playlist playlist) {
		adopt(playlist);
	}

	/**
	 * The managers call from their worker threads, so the copy is taken on the main thread. An
	 * empty copy is left alone. The current track keeps its place, found first by identity, then
	 * by uri, and the copy gets the modes of the one it replaces.
	 */
	private static void adopt(final Playlist copy) {
		new Handler(Looper.getMainLooper()).post(() -> {
			final AudioService service = instance;
			if (service == null || copy == null || copy.size() == 0 || !copy.isSameAs(service.playlist)) {
				return;
			}
			if (service.currentItem != null) {
				int index = copy.indexOf(service.currentItem);
				if (index == -1) {
					index = copy.indexOfUri(service.currentItem.uri);
				}
				if (copy.isValidIndex(index)) {
					copy.setCurrentIndex(index);
				}
			}
			copy.shuffleMode = service.playlist.shuffleMode;
			copy.repeatMode = service.playlist.repeatMode;
			service.playlist = copy;
		});
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
	}

	@Override
	public void onDestroy() {
		release();
		instance = null;
		super.onDestroy();
	}

	@Override
	public IBinder onBind(final Intent intent) {
		return new ServiceBinder<>(this);
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		final String action = intent != null ? intent.getAction() : null;
		if (PLAY.equals(action)) {
			play(intent.getIntExtra(P + "extra.TRACK_INDEX", 0));
		} else if (PAUSE.equals(action)) {
			if (playState == PlayState.Playing) {
				player.pause();
				setPlayState(PlayState.Paused);
			}
		} else if (STOP.equals(action)) {
			stop();
		} else if (NEXT.equals(action) && playlist != null) {
			playlist.next(Playlist.AdvanceReason.MANUAL);
			play(playlist.getCurrentIndex());
		} else if (PREVIOUS.equals(action) && playlist != null) {
			playlist.previous();
			play(playlist.getCurrentIndex());
		}
		return START_NOT_STICKY;
	}

	/** Plays the track at index; on the paused current track this resumes it. */
	private void play(final int index) {
		if (playlist == null || !playlist.isValidIndex(index)) {
			sendError(String.valueOf(index));
			return;
		}
		playlist.setCurrentIndex(index);
		final AudioItem item = playlist.getItem(index);
		if (playState == PlayState.Paused && item.isSameAs(currentItem)) {
			player.start();
			setPlayState(PlayState.Playing);
			return;
		}
		release();
		currentItem = item;
		player = new MediaPlayer();
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		send(new Intent(P + "broadcast.TRACK_CHANGED"));
		send(new Intent(P + "broadcast.NOW_PLAYING_TEXT_CHANGED").putExtra(P + "extra.NOW_PLAYING_TEXT",
				getNowPlayingText()));
		setPlayState(PlayState.Preparing);
		try {
			if (item.isAsset()) {
				final String folder = playlist.folder;
				final AssetFileDescriptor fd = getAssets().openFd(folder.isEmpty() ? item.uri : folder + "/" + item.uri);
				player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
				fd.close();
			} else {
				player.setDataSource(item.uri);
			}
			player.prepareAsync();
		} catch (IOException e) {
			onError(player, MediaPlayer.MEDIA_ERROR_IO, 0);
		}
	}

	private void stop() {
		release();
		setPlayState(PlayState.Stopped);
		stopSelf();
	}

	private void release() {
		if (player != null) {
			player.release();
			player = null;
		}
	}

	@Override
	public void onPrepared(final MediaPlayer mp) {
		mp.start();
		setPlayState(PlayState.Playing);
	}

	/** The playlist decides what follows by its repeat mode; nothing follows stops the service. */
	@Override
	public void onCompletion(final MediaPlayer mp) {
		if (playlist.next(Playlist.AdvanceReason.AUTOMATIC)) {
			play(playlist.getCurrentIndex());
		} else {
			stop();
		}
	}

	@Override
	public boolean onError(final MediaPlayer mp, final int what, final int extra) {
		release();
		setPlayState(PlayState.Stopped);
		sendError(currentItem.uri);
		return true;
	}

	private void setPlayState(final PlayState state) {
		playState = state;
		send(new Intent(P + "broadcast.STATE_CHANGED").putExtra(P + "extra.STATE", state.name()));
	}

	private void sendError(final String track) {
		send(new Intent(P + "broadcast.ERROR").putExtra(P + "extra.ERROR_MESSAGE",
				getString(R.string.audio_service_error, track)));
	}

	private void send(final Intent intent) {
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	public Playlist getPlaylist() {
		return playlist;
	}

	public void setPlaylist(final Playlist playlist) {
		this.playlist = playlist;
	}

	/** True starts playing at startIndex when the service is stopped. */
	public void setAutoPlay(final boolean autoPlay) {
		if (autoPlay && isStopped()) {
			play(startIndex);
		}
	}

	public PlayState getPlayState() {
		return playState;
	}

	public boolean isPlaying() {
		return playState == PlayState.Playing;
	}

	public boolean isPaused() {
		return playState == PlayState.Paused;
	}

	public boolean isStopped() {
		return playState == PlayState.Stopped;
	}

	/** Whether a track is loaded: playing or paused. */
	public boolean isPrepared() {
		return isPlaying() || isPaused();
	}

	/** Whether the current track comes by its uri rather than from the assets. */
	public boolean isStreaming() {
		return currentItem != null && currentItem.isRemote();
	}

	/** The position in ms, -1 without a loaded track. */
	public int getCurrentPosition() {
		return isPrepared() ? player.getCurrentPosition() : -1;
	}

	/** The duration in ms, -1 without a loaded track. */
	public int getDuration() {
		return isPrepared() ? player.getDuration() : -1;
	}

	public void seekTo(final int position) {
		if (isPrepared()) {
			player.seekTo(position);
			send(new Intent(P + "broadcast.POSITION_CHANGED").putExtra(P + "extra.SEEK_POSITION", position));
		}
	}

	/** The current track's title, empty without one. */
	public String getNowPlayingText() {
		return currentItem != null ? currentItem.title : "";
	}

	/** The track last played, null before any. */
	public AudioItem getCurrentItem() {
		return currentItem;
	}

	public String getPlayAction() {
		return PLAY;
	}

	public String getPauseAction() {
		return PAUSE;
	}

	public String getStopAction() {
		return STOP;
	}

	public String getNextAction() {
		return NEXT;
	}

	public String getPreviousAction() {
		return PREVIOUS;
	}

	/** The repeat mode is the playlist's own, which its next() follows at a track's end. */
	public void setRepeatMode(final Playlist.RepeatMode repeatMode) {
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
	}

	public Playlist.RepeatMode getRepeatMode() {
		return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
	}

	public Playlist.ShuffleMode getShuffleMode() {
		return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}
}
