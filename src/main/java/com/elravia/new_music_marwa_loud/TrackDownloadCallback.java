/*
 * Receives the result of a track download: a result is passed to showTrackInfo with its item, and
 * an error with code -3 or -1 records the URL as lastBadUrl.
 */
package com.elravia.new_music_marwa_loud;

final class TrackDownloadCallback implements DownloadManager.Callback {

    TrackDownloadCallback(Audio587337 audio587337, AudioItem item) {
        this.audio587337 = audio587337;
        this.item = item;
    }

    @Override
    public final void onResult(DownloadResult downloadresult) {
        audio587337.showTrackInfo(item, downloadresult);
    }

    @Override
    public final void onError(String s, int i) {
        // Errors with any other code are ignored.
        if (i == -3 || i == -1)
            audio587337.lastBadUrl = s;
    }

    final AudioItem item;
    final Audio587337 audio587337;

}
