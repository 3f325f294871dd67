/*
 * Removes dialog 3 from the owning Audio587342, then shows the unable_to_get_track_info string as
 * a long toast.
 */
package com.elravia.new_music_marwa_loud;

import android.widget.Toast;

final class Audio587342ToastTask implements Runnable {
	final Audio587342 outer;

	Audio587342ToastTask(Audio587342 outer) {
		this.outer = outer;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
