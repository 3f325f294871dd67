/*
 * Relays one audio item's download callbacks to its owner: a result is passed to showTrackInfo
 * with the captured item, and some status codes store the returned HTML.
 */
package com.elravia.new_music_marwa_loud;

final class Audio587338DownloadCallback implements DownloadManager.Callback {
    final AudioItem item;
    final Audio587338 owner;

    Audio587338DownloadCallback(Audio587338 audio587338, AudioItem item) {
        this.owner = audio587338;
        this.item = item;
    }

    @Override
    public final void onDownloadResult(DownloadResult downloadResult) {
        this.owner.showTrackInfo(this.item, downloadResult);
    }

    @Override
    public final void onDownloadStatus(String html, int errorCode) {
        // Only codes -3 and -1 keep the returned HTML on the owner. Every other code is ignored.
        switch (errorCode) {
            case -3:
            case -1:
                // Overwrites any earlier value, so the owner keeps only the latest HTML.
                this.owner.lastHtml = html;
                return;
            default:
                return;
        }
    }
}
