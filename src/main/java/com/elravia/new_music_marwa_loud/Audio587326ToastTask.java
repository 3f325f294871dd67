/*
 * Failure report for a track-info request on Audio587326: it closes the progress dialog and tells
 * the user.
 */
package com.elravia.new_music_marwa_loud;

import android.widget.Toast;

/**
 * Holds only the activity, since no item's data is shown.
 */
final class Audio587326ToastTask
    implements Runnable
{

    Audio587326ToastTask(Audio587326 audio587326)
    {
        outer = audio587326;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        // Closes dialog 3 and shows a long toast. The track-info fields are not changed.
        Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
    }

    private final Audio587326 outer;
}
