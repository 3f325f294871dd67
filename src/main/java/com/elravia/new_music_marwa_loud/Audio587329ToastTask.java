/*
 * Runnable that ends an Audio587329 track-info request without dialog 2. Unlike the other tasks,
 * it leaves the owner's fetch state and track-info fields untouched.
 */
package com.elravia.new_music_marwa_loud;

import android.widget.Toast;

/**
 * Closes the wait dialog and shows a long toast instead of track info.
 */
final class Audio587329ToastTask implements Runnable {
	@Override
	public final void run() {
		owner.removeDialog(3); // wait dialog
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
		     .show();
	}

  Audio587329ToastTask(Audio587329 owner) {
    this.owner = owner;
  }

  private final Audio587329 owner;
}
