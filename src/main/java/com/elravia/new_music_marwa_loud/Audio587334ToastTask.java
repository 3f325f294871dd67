/*
 * Runnable that ends an Audio587334 track-info request with a toast instead of dialog 2, leaving
 * trackTitle and the other track fields unchanged.
 */
package com.elravia.new_music_marwa_loud;

import android.widget.Toast;

final class Audio587334ToastTask
    implements Runnable
{

    final Audio587334 this$0;

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        // Closes dialog 3 before the toast; a duration of 1 is Toast.LENGTH_LONG.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }

    Audio587334ToastTask(Audio587334 audio587334)
    {
        this$0 = audio587334;
    }
}
