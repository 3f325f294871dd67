/*
 * Closes dialog 3 and shows a long unable_to_get_track_info toast, with Audio587343 as the
 * context.
 */
package com.elravia.new_music_marwa_loud;

import android.widget.Toast;

final class Audio587343ToastTask implements Runnable {
    final Audio587343 audio;

    Audio587343ToastTask(Audio587343 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        // The duration 1 equals Toast.LENGTH_LONG.
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, 1).show();
    }
}
