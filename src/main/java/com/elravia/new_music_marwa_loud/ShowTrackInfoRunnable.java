/*
 * Fills the activity's track-info fields from the AudioItem alone, giving title and description
 * with artist, album, year and shoutcast left blank, then filters them and shows the track-info
 * dialog in place of the loading dialog.
 */
package com.elravia.new_music_marwa_loud;

final class ShowTrackInfoRunnable implements Runnable
{
   final Audio587336 activity;
   final AudioItem i;

   ShowTrackInfoRunnable(final Audio587336 context,
      final AudioItem i)
   {
      this.activity = context;
      this.i = i;
   }

   @Override
   public final void run()
   {
      // Dialog 3 is the loading dialog, dialog 2 shows the track info.
      this.activity.removeDialog(3);
      this.activity.resetTrackInfo();
      this.activity.resetTrackInfoScrollPosition();

      this.activity.trackInfoTitle = this.i.title;

      // No fetched metadata is used on this path, so these fields are cleared instead of left from
      // an earlier track.
      this.activity.trackInfoArtist = "";
      this.activity.trackInfoAlbum = "";
      this.activity.trackInfoYear = "";
      this.activity.trackInfoShoutcast = "";

      this.activity.trackInfoDescription = this.i.description;
      this.activity.filterTrackInfo();

      this.activity.showingTrackInfo = true;
      this.activity.showDialog(2);
   }
}
