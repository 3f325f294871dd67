/*
 * Ends a failed track-info lookup by dismissing dialog 3 and showing the unable_to_get_track_info
 * message as a toast.
 */
package com.elravia.new_music_marwa_loud;

import android.widget.Toast;

final class UnableToGetTrackInfoRunnable
    implements Runnable {

        @Override
        public final void run() {
            // Unlike the other two paths, this one does not call onTrackInfoLookupDone.
            activity.removeDialog(3);
            Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
        }

        UnableToGetTrackInfoRunnable(AudioActivity activity) {
            this.activity = activity;
        }

        final AudioActivity activity;
}
