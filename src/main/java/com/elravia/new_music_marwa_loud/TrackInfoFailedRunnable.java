/*
 * Closes the track-info loading dialog and shows a long toast saying the track info could not be
 * obtained.
 */
package com.elravia.new_music_marwa_loud;

import android.widget.Toast;

final class TrackInfoFailedRunnable implements Runnable
{
   final Audio587336 activity;

   TrackInfoFailedRunnable(final Audio587336 context)
   {
      this.activity = context;
   }

   @Override
   public final void run()
   {
      // Dialog 3 is the track info loading dialog.
      this.activity.removeDialog(3);
      Toast.makeText(this.activity, R.string.unable_to_get_track_info,
         Toast.LENGTH_LONG).show();
   }
}
