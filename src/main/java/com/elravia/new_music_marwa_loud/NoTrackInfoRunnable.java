/*
 * Shows the track-info dialog for an item when no extra track details exist: it removes dialog 3,
 * stops blinking and progress, fills title and description from the item, and blanks the other
 * fields before showing dialog 2.
 */
package com.elravia.new_music_marwa_loud;

final class NoTrackInfoRunnable implements Runnable {

    NoTrackInfoRunnable(Audio587337 audio587337, AudioItem item) {
        this.audio587337 = audio587337;
        this.item = item;
    }

    @Override
    public final void run() {
        audio587337.removeDialog(3);
        audio587337.stopBlinking();
        audio587337.hideRefreshProgress();
        audio587337.trackInfoTitle = item.title;
        audio587337.trackInfoArtist = "";
        audio587337.trackInfoAlbum = "";
        audio587337.trackInfoYear = "";
        audio587337.trackInfoShoutcast = "";
        audio587337.trackInfoDescription = item.description;
        // Fields are set first so updateTrackInfoViews displays these values.
        audio587337.updateTrackInfoViews();
        audio587337.showingTrackInfo = true;
        audio587337.showDialog(2);
    }

    final Audio587337 audio587337;
    final AudioItem item;
}
