/*
 * Takes a track-info lookup result for one item and writes it into Audio587343's gaTrack* fields:
 * category and label from the item, artist, album and title from the result. access$5300 runs
 * before these writes and access$5100 after them. The flag and access$5500 then come before
 * showDialog(2).
 */
package com.elravia.new_music_marwa_loud;

final class Audio587343TrackInfoListener implements TrackInfoListener {
    final Audio587343 audio;
    final AudioItem item;

    Audio587343TrackInfoListener(Audio587343 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed before the tracking fields are filled and dialog 2 is shown.
        this.audio.removeDialog(3);
        Audio587343.access$5300(this.audio);
        this.audio.gaTrackCategory = this.item.category;
        // A null trackInfo is allowed. Artist, album and title then become empty strings rather
        // than null.
        if (trackInfo != null) {
            this.audio.gaTrackArtist = trackInfo.artist;
            this.audio.gaTrackAlbum = trackInfo.album;
            this.audio.gaTrackTitle = trackInfo.title;
        } else {
            this.audio.gaTrackArtist = "";
            this.audio.gaTrackAlbum = "";
            this.audio.gaTrackTitle = "";
        }
        // The type is emptied whether or not a result arrived.
        this.audio.gaTrackType = "";
        this.audio.gaTrackLabel = this.item.label;
        Audio587343.access$5100(this.audio);
        // The flag is set before showDialog(2), unlike in the Runnable variant, where access$5500
        // runs before the fields are set.
        this.audio.isBlockingDialogueOnGoing = true;
        Audio587343.access$5500(this.audio);
        this.audio.showDialog(2);
    }
}
