/*
 * Failure path for Audio587339 track-info requests: no track-info field is touched and no other
 * dialog is shown, only a message for the user.
 */
package com.elravia.new_music_marwa_loud;

import android.widget.Toast;

   final class Audio587339ToastTask implements Runnable {
      final Audio587339 activity;

      Audio587339ToastTask(Audio587339 activity) {
         this.activity = activity;
      }

      @Override
      @SuppressWarnings("deprecation")
      public final void run() {
         // Dismisses dialog 3 and reports in a long toast that the track info could not be
         // obtained.
         this.activity.removeDialog(3);
         Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
      }
   }
