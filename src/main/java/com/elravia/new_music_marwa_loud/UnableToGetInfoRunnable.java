/*
 * Closes dialog 3 and tells the user that track information could not be fetched.
 */
package com.elravia.new_music_marwa_loud;

import android.widget.Toast;

final class UnableToGetInfoRunnable implements Runnable {
    final Audio587338 owner;

    UnableToGetInfoRunnable(Audio587338 audio587338) {
        this.owner = audio587338;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        // The duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, 1).show();
    }
}
