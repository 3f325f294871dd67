/*
 * Handles a finished track-info lookup for one item: it dismisses dialog 3, fills the activity's
 * track-info fields from the lookup result and the item, refreshes the views, and then shows
 * dialog 2.
 */
package com.elravia.new_music_marwa_loud;

final class TrackInfoCallbackListener
    implements TrackInfoListener {

        @Override
        public final void onTrackInfo(TrackInfo info) {
            activity.removeDialog(3);
            AudioActivity.onTrackInfoLookupDone(activity);
            activity.trackInfoTitle = item.title;
            // A null result counts as no info, so artist, album and year become empty strings and
            // never reach the views as null from here.
            if (info != null) {
                activity.trackInfoArtist = info.artist;
                activity.trackInfoAlbum = info.album;
                activity.trackInfoYear = info.year;
            } else {
                activity.trackInfoArtist = "";
                activity.trackInfoAlbum = "";
                activity.trackInfoYear = "";
            }
            // Shoutcast is cleared on both branches, whatever the lookup returned.
            activity.trackInfoShoutcast = "";
            activity.trackInfoDescription = item.description;
            AudioActivity.updateTrackInfoViews(activity);
            activity.showingTrackInfo = true;
            AudioActivity.prepareTrackInfoDialog(activity);
            activity.showDialog(2);
        }

        TrackInfoCallbackListener(AudioActivity activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        final AudioActivity activity;
        final AudioItem item;
}
