/*
 * Runs when no track info is available for an AudioItem on Audio587339: it dismisses dialog 3,
 * resets the state through clearTrackInfo, prepares the dialog, fills only title and description
 * from the item and shows dialog 2.
 */
package com.elravia.new_music_marwa_loud;

   final class Audio587339NoTrackInfoTask implements Runnable {
      final Audio587339 activity;
      final AudioItem item;

      Audio587339NoTrackInfoTask(Audio587339 activity, AudioItem item) {
         this.activity = activity;
         this.item = item;
      }

      @Override
      @SuppressWarnings("deprecation")
      public final void run() {
         this.activity.removeDialog(3);
         this.activity.clearTrackInfo();
         this.activity.prepareTrackInfoDialog();
         this.activity.trackInfoTitle = this.item.title;
         this.activity.trackInfoArtist = "";
         this.activity.trackInfoAlbum = "";
         this.activity.trackInfoYear = "";
         this.activity.trackInfoShoutcast = "";
         this.activity.trackInfoDescription = this.item.description;
         // updateTrackInfo runs after every field is written, so it works on the final values.
         this.activity.updateTrackInfo();
         this.activity.showingTrackInfo = true;
         this.activity.showDialog(2);
      }
   }
