/*
 * Runs when no track info is available for an AudioItem: it dismisses dialog 3, clears
 * metadataTask and fills the shared Audio587335 track-info fields from the item's title and
 * description only, then shows dialog 2. The values match what Audio587335TrackInfoListener writes
 * for a null TrackInfo.
 */
package com.elravia.new_music_marwa_loud;

final class Audio587335NoTrackInfoTask implements Runnable {
    final AudioItem item;
    final Audio587335 audio;

    Audio587335NoTrackInfoTask(Audio587335 audio, AudioItem audioItem) {
        this.audio = audio;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        audio.metadataTask = null;
        // The pending item is cleared before the fields are set; the tag fields stay empty.
        audio.trackInfoItem = null;
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        // The description still comes from the item, even though no info was fetched.
        audio.trackInfoDescription = item.description;
        // The scroll position starts at the top for each track shown.
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;

        audio.showDialog(2);
    }
}
