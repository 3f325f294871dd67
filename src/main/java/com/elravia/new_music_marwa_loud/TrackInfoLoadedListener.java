/*
 * Receives fetched track info and displays it: dismisses dialog 3, fills the activity's track
 * fields from the item and the TrackInfo, applies them with setTrackInfo, cancels the request and
 * then opens dialog 2.
 */
package com.elravia.new_music_marwa_loud;

final class TrackInfoLoadedListener implements TrackInfoListener {
    final Audio587330 activity;
    final AudioItem item;

    TrackInfoLoadedListener(Audio587330 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo ti) {
        activity.removeDialog(3);
        activity.clearTrackInfoRunnable();
        activity.trackInfoTitle = item.title;

        // A null TrackInfo still opens the dialog, with artist, album and year left blank as in
        // the fallback path.
        if (ti != null) {
            activity.trackInfoArtist = ti.artist;
            activity.trackInfoAlbum = ti.album;
            activity.trackInfoYear = ti.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }

        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;

        activity.setTrackInfo();
        activity.showingTrackInfo = true;
        activity.cancelTrackInfoRequest();

        activity.showDialog(2);
    }
}
