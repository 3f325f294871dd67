/*
 * Download callback for Audio587339 that passes a finished DownloadResult, with the AudioItem it
 * was created for, to the static Audio587339.handleDownloadResult, and keeps the html reported for
 * status -3 or -1 in lastBadHtml.
 */
package com.elravia.new_music_marwa_loud;

final class Audio587339DownloadCallback implements DownloadManager.Callback {
   final Audio587339 activity;
   final AudioItem item;
   Audio587339DownloadCallback(Audio587339 activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
   }

   @Override
   public final void onDownloadResult(DownloadResult result) {
      Audio587339.handleDownloadResult(this.activity, this.item, result);
   }

   /**
    * For statuses -3 and -1 the returned html is kept on the activity. Every other status is
    * ignored.
    */
   @Override
   public final void onDownloadStatus(String html, int status) {
      switch (status) {
      case -3:
      case -1:
         this.activity.lastBadHtml = html;
      default:
      }
   }
}
