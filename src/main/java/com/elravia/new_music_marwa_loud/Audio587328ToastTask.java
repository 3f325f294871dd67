/*
 * Failure path for a track-info request on Audio587328; every track-info field is left as it was.
 */
package com.elravia.new_music_marwa_loud;

import android.widget.Toast;

final class Audio587328ToastTask implements Runnable {
	final Audio587328 owner;
	Audio587328ToastTask(final Audio587328 owner) {
		super();
		this.owner = owner;
	}

	/**
	 * Removes dialog 3 and reports the failure with a long toast.
	 */
	@Override public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
