/*
 * Shows the track-info dialog for an AudioItem using only its title and description, after
 * clearing the artist, album, year and shoutcast fields.
 */
package com.elravia.new_music_marwa_loud;

final class TrackDialogRunnable implements Runnable {
    final AudioItem item;
    final Audio587338 owner;

    TrackDialogRunnable(Audio587338 audio587338, AudioItem item) {
        this.owner = audio587338;
        this.item = item;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        this.owner.cancelTrackInfoLookup();
        this.owner.prepareTrackInfoDialog();
        this.owner.trackInfoTitle = this.item.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        // Runs only after every field has been assigned, so the rebuilt text holds all the new
        // values.
        this.owner.updateTrackInfoText();
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
