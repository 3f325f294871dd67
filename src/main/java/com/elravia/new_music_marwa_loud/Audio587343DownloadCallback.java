/*
 * Hands a finished download and its item to Audio587343.access$3300, and keeps a changed title in
 * afTitle for the codes -3 and -1 only.
 */
package com.elravia.new_music_marwa_loud;

final class Audio587343DownloadCallback implements Downloader.ResultListener {
    final Audio587343 audio;
    final AudioItem item;

    Audio587343DownloadCallback(Audio587343 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onResult(DownloadResult result) {
        Audio587343.access$3300(this.audio, this.item, result);
    }

    @Override
    public final void onTitleChange(String title, int audioFocus) {
        // Any other code, 0 included, leaves afTitle as it was.
        switch (audioFocus) {
            case -3:
            case -1:
                this.audio.afTitle = title;
                return;
            default:
                return;
        }
    }
}
