/*
 * Failure path for a track-info request on Audio587335, which also serves as the Context for the
 * toast; the message shown is the unable_to_get_track_info string.
 */
package com.elravia.new_music_marwa_loud;

import android.widget.Toast;

final class Audio587335ToastTask implements Runnable {
    final Audio587335 audio;

    Audio587335ToastTask(Audio587335 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        // This path dismisses dialog 3 and reports the failure without changing any track field.
        this.audio.removeDialog(3);
        Toast.makeText((audio), (R.string.unable_to_get_track_info), (Toast.LENGTH_LONG)).show();
    }
}
