/*
 * Receives the TrackInfo fetched for one AudioItem, dismisses dialog 3 and writes the item's title
 * and description plus the info's artist, album and year into the shared Audio587335 track-info
 * fields before showing dialog 2. A null TrackInfo gives the same field values as
 * Audio587335NoTrackInfoTask.
 */
package com.elravia.new_music_marwa_loud;

final class Audio587335TrackInfoListener implements TrackInfoListener {
    final AudioItem item;
    final Audio587335 audio;

    Audio587335TrackInfoListener(Audio587335 audio, AudioItem audioItem) {
        this.audio = audio;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo infoResult) {
        this.audio.removeDialog(3);
        audio.metadataTask = null;
        audio.trackInfoTitle = item.title;
        // Fields are reset even when no info arrived, so no values from a previous track remain.
        if (infoResult != null) {
            audio.trackInfoArtist = infoResult.artist;
            audio.trackInfoAlbum = infoResult.album;
            audio.trackInfoYear = infoResult.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        // The shoutcast field is always emptied on this path, whatever the info holds.
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        // showingTrackInfo is set after the scroll reset, and before the pending item is cleared.
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.trackInfoItem = null;

        audio.showDialog(2);
    }
}
