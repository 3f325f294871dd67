/*
 * Receives the TrackInfo fetched for one AudioItem on Audio587339, resets the state with
 * clearTrackInfo, writes title and description from the item and artist, album and year from the
 * info, then calls updateTrackInfo and prepareTrackInfoDialog before showing dialog 2.
 */
package com.elravia.new_music_marwa_loud;

   final class Audio587339TrackInfoListener implements TrackInfoCallback {
      final Audio587339 activity;
      final AudioItem item;
      Audio587339TrackInfoListener(Audio587339 activity, AudioItem item) {
         this.activity = activity;
         this.item = item;
      }

      @Override
      @SuppressWarnings("deprecation")
      public final void onTrackInfo(TrackInfo info) {
         this.activity.removeDialog(3);

         this.activity.clearTrackInfo();
         this.activity.trackInfoTitle = this.item.title;
         // A null info leaves artist, album and year empty, the same result as
         // Audio587339NoTrackInfoTask.
         if(info != null) {
            this.activity.trackInfoArtist = info.artist;
            this.activity.trackInfoAlbum = info.album;
            this.activity.trackInfoYear = info.year;
         } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
         }

         this.activity.trackInfoShoutcast = "";
         this.activity.trackInfoDescription = this.item.description;
         this.activity.updateTrackInfo();
         this.activity.showingTrackInfo = true;
         // Here prepareTrackInfoDialog runs after the fields are written, whereas
         // Audio587339NoTrackInfoTask calls it before writing them.
         this.activity.prepareTrackInfoDialog();
         this.activity.showDialog(2);
      }
   }
