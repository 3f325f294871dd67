/*
 * Failure path for a track-info request. It dismisses progress dialog 3 and shows a long toast; no
 * track-info field of the outer activity is touched.
 */
package com.elravia.new_music_marwa_loud;

import android.widget.Toast;

/**
 * Removes dialog 3 and shows a long toast saying track info could not be loaded.
 */
final class Audio587324ToastTask implements Runnable {
	
	final Audio587324 outer;

	Audio587324ToastTask(final Audio587324 this$0) {
		this.outer = this$0;
	}

	@Override
	@SuppressWarnings("synthetic-access")
	public final void run() {
		this.outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
