/*
 * Receives fetched track info and fills the activity's fields from both the AudioItem and the
 * result: title and description come from the item, and artist, album and year come from the
 * result. The fields are then filtered, the scroll position is reset, and the track-info dialog
 * replaces the loading dialog.
 */
package com.elravia.new_music_marwa_loud;

final class TrackInfoLoadListener implements TrackInfoListener
{
   final Audio587336 activity;
   final AudioItem i;

   TrackInfoLoadListener(final Audio587336 context,
      final AudioItem i)
   {
      this.activity = context;
      this.i = i;
   }

   @Override
   public final void onTrackInfoAvailable(TrackInfo track_info)
   {
      // Dialog 3 is the loading dialog, dialog 2 shows the track info.
      this.activity.removeDialog(3);
      this.activity.resetTrackInfo();

      this.activity.trackInfoTitle = this.i.title;

      // A null result leaves only title and description, with the other fields blanked so values
      // from an earlier track do not show.
      if (track_info != null)
      {
         this.activity.trackInfoArtist = track_info.artist;
         this.activity.trackInfoAlbum = track_info.album;
         this.activity.trackInfoYear = track_info.year;
      }
      else
      {
         this.activity.trackInfoArtist = "";
         this.activity.trackInfoAlbum = "";
         this.activity.trackInfoYear = "";
      }
      // Always blank on this path, whatever the result holds.
      this.activity.trackInfoShoutcast = "";

      this.activity.trackInfoDescription = this.i.description;
      this.activity.filterTrackInfo();

      this.activity.showingTrackInfo = true;
      this.activity.resetTrackInfoScrollPosition();

      this.activity.showDialog(2);
   }
}
