package com.elravia.new_music_marwa_loud;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class AudioService extends Service {
	public enum PlayState {Stopped, Preparing, Playing, Paused}

	public static void onPlaylistLoaded(final Playlist playlist) {
		// filled by the service branch
	}

	public static void onPlaylistExpanded(final Playlist playlist) {
		// filled by the service branch
	}

	@Override
	public IBinder onBind(final Intent intent) {
		return null;
	}
}
