/*
 * Forwards Downloader results to the activity: a success passes the item and result to
 * downloadSucceeded, and a failure only records the URL for two error codes.
 */
package com.elravia.new_music_marwa_loud;

final class TrackDownloadListener implements Downloader.ResultListener
{
   final Audio587336 activity;
   final AudioItem i;

   TrackDownloadListener(final Audio587336 context,
      final AudioItem i)
   {
      this.activity = context;
      this.i = i;
   }

   @Override
   public final void onDownloadSucceeded(DownloadResult result)
   {
      this.activity.downloadSucceeded(this.i, result);
   }

   @Override
   public final void onDownloadFailed(String url, int error)
   {
      // Remember the URL only for these two error codes.
      switch (error)
      {
         case -3:
         case -1:
            // Any other code leaves lastBadUrl unchanged, and a failure triggers nothing else
            // here.
            this.activity.lastBadUrl = url;
            break;
      }
   }
}
