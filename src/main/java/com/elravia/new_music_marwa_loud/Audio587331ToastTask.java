/*
 * Runnable that ends an Audio587331 track-info request with a message instead of a dialog. It
 * leaves every track-info field and showingTrackInfo as they were.
 */
package com.elravia.new_music_marwa_loud;

import android.widget.Toast;

/**
 * Dismisses dialog 3 and shows a long toast instead of the info dialog.
 */
final class Audio587331ToastTask implements Runnable {
	final Audio587331 audio; 
	Audio587331ToastTask(Audio587331 audio) { this.audio = audio; }
	@Override
	public final void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info,
        		Toast.LENGTH_LONG).show();
	}
}
