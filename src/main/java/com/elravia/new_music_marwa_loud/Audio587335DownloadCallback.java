/*
 * Passes a finished download for one AudioItem to the Audio587335 instance through
 * showTrackInfoAsync, or keeps the error message on that instance when the error code is one of
 * the two it tracks.
 */
package com.elravia.new_music_marwa_loud;

final class Audio587335DownloadCallback implements Downloader.ResultListener {
    final AudioItem item;
    final Audio587335 audio;

    Audio587335DownloadCallback(Audio587335 audio, AudioItem audioItem) {
        this.audio = audio;
        this.item = audioItem;
    }

    @Override
    public final void onResult(DownloadResult infoResult) {
        // The result is passed on together with the item this listener was built for.
        this.audio.showTrackInfoAsync(item, infoResult);
    }

    @Override
    public final void onError(String errorMessage, int errorCode) {
        // Only codes -3 and -1 record a pending error; every other error code is ignored.
        if ((errorCode == -3) || (errorCode == -1)) {
            // A later error with one of these codes overwrites the message stored by an earlier
            // one.
            this.audio.lastBadHtml = errorMessage;
        }
    }
}
