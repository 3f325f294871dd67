/*
 * Links a Downloader to an Audio587334 activity for one item. onError can update only the
 * activity's lastErrorUrl, and a later error with code -3 or -1 overwrites an earlier one.
 */
package com.elravia.new_music_marwa_loud;

/**
 * Bound to one audio item, which onResult passes along with the download result.
 */
final class Audio587334DownloadCallback implements Downloader.ResultListener {

    final Audio587334 this$0;
    final AudioItem val$audioItem;

    @Override
    public final void onResult(DownloadResult downloadresult) {
        Audio587334.access$3300(this$0, val$audioItem, downloadresult);
    }

    @Override
    public final void onError(String s, int i) {
        // Only error codes -3 and -1 record the URL in lastErrorUrl. Other codes are ignored.
        if (i == -3 || i == -1) {
            this$0.lastErrorUrl = s;
        }
    }

    Audio587334DownloadCallback(Audio587334 audio587334, AudioItem audioItem) {
        this$0 = audio587334;
        val$audioItem = audioItem;
    }
}
