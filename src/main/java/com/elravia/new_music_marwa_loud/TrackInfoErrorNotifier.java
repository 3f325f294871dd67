/*
 * Dismisses dialog 3 and shows a long toast saying the track info is unavailable; because this is
 * UI work it belongs on the main thread.
 */
package com.elravia.new_music_marwa_loud;

import android.widget.Toast;

final class TrackInfoErrorNotifier implements Runnable {
    final Audio587330 activity;

    TrackInfoErrorNotifier(Audio587330 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);

        final Toast toast = Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG);
        toast.show();
    }
}
