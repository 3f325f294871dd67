/*
 * Removes dialog 3 and shows the unable-to-get-track-info message as a long toast.
 */
package com.elravia.new_music_marwa_loud;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {

    TrackInfoErrorRunnable(Audio587337 audio587337) {
        this.audio587337 = audio587337;
    }

    @Override
    public final void run() {
        audio587337.removeDialog(3);
        Toast.makeText(audio587337, R.string.unable_to_get_track_info, 1).show();
    }

    final Audio587337 audio587337;
}
