/*
 * Receives the result of a track-info lookup for one AudioItem, fills the owner's track-info
 * fields from it, then shows dialog 2.
 */
package com.elravia.new_music_marwa_loud;

final class TrackInfoLoadCallback implements TrackInfoCallback {
    final AudioItem item;
    final Audio587338 owner;

    TrackInfoLoadCallback(Audio587338 audio587338, AudioItem item) {
        this.owner = audio587338;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.owner.removeDialog(3);
        this.owner.cancelTrackInfoLookup();
        this.owner.trackInfoTitle = this.item.title;
        // A null result blanks artist, album and year, so the dialog still opens showing only the
        // title and description.
        if (trackInfo != null) {
            this.owner.trackInfoArtist = trackInfo.artist;
            this.owner.trackInfoAlbum = trackInfo.album;
            this.owner.trackInfoYear = trackInfo.year;
        } else {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.updateTrackInfoText();
        this.owner.showingTrackInfo = true;
        // Here the dialog is prepared only after all the fields are set, whereas
        // TrackDialogRunnable prepares it first.
        this.owner.prepareTrackInfoDialog();
        this.owner.showDialog(2);
    }
}
