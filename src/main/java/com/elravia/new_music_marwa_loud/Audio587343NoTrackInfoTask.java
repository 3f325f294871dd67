/*
 * Fills Audio587343's gaTrack* fields for an item without looked-up info and opens dialog 2:
 * category and label come from the item, while artist, album, title and type are emptied.
 */
package com.elravia.new_music_marwa_loud;

final class Audio587343NoTrackInfoTask implements Runnable {
    final Audio587343 audio;
    final AudioItem item;

    Audio587343NoTrackInfoTask(Audio587343 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        // Both accessors run before any field is written; access$5100 runs after the writes, and
        // the flag is set just before showDialog(2).
        Audio587343.access$5300(this.audio);
        Audio587343.access$5500(this.audio);
        this.audio.gaTrackCategory = this.item.category;
        this.audio.gaTrackArtist = "";
        this.audio.gaTrackAlbum = "";
        this.audio.gaTrackTitle = "";
        this.audio.gaTrackType = "";
        this.audio.gaTrackLabel = this.item.label;
        Audio587343.access$5100(this.audio);
        this.audio.isBlockingDialogueOnGoing = true;
        this.audio.showDialog(2);
    }
}
