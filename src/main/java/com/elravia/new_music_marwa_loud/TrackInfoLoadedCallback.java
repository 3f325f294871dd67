/*
 * Fills the activity's track-info fields once track details arrive and shows dialog 2 in place of
 * dialog 3. Title and description always come from the item, while artist, album and year come
 * from the TrackInfo, or empty strings when it is null. The Shoutcast field is cleared in both
 * cases.
 */
package com.elravia.new_music_marwa_loud;

final class TrackInfoLoadedCallback implements TrackInfoCallback {

    TrackInfoLoadedCallback(Audio587337 audio587337, AudioItem item) {
        this.audio587337 = audio587337;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        audio587337.removeDialog(3);
        audio587337.stopBlinking();
        audio587337.trackInfoTitle = item.title;
        // A null TrackInfo still opens the dialog, with only title and description filled.
        if (trackinfo != null) {
            audio587337.trackInfoArtist = trackinfo.artist;
            audio587337.trackInfoAlbum = trackinfo.album;
            audio587337.trackInfoYear = trackinfo.year;
        } else {
            audio587337.trackInfoArtist = "";
            audio587337.trackInfoAlbum = "";
            audio587337.trackInfoYear = "";
        }
        audio587337.trackInfoShoutcast = "";
        audio587337.trackInfoDescription = item.description;
        // All fields are assigned before updateTrackInfoViews, so the views never show the
        // previous track's values.
        audio587337.updateTrackInfoViews();
        // showingTrackInfo is set before showDialog(2) runs.
        audio587337.showingTrackInfo = true;
        audio587337.hideRefreshProgress();
        audio587337.showDialog(2);
    }

    final AudioItem item;
    final Audio587337 audio587337;

}
