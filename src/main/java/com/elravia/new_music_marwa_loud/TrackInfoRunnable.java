/*
 * Shows the track-info dialog for an item with no looked-up data: it dismisses dialog 3, takes
 * only the title and description from the item, blanks the other fields, refreshes the views and
 * shows dialog 2.
 */
package com.elravia.new_music_marwa_loud;

final class TrackInfoRunnable
    implements Runnable {

        @Override
        public final void run() {
            activity.removeDialog(3);
            AudioActivity.onTrackInfoLookupDone(activity);
            // Unlike the listener, this path prepares the dialog before setting the fields, which
            // are still filled before showDialog(2).
            AudioActivity.prepareTrackInfoDialog(activity);
            activity.trackInfoTitle = item.title;
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
            activity.trackInfoShoutcast = "";
            activity.trackInfoDescription = item.description;
            AudioActivity.updateTrackInfoViews(activity);
            activity.showingTrackInfo = true;
            activity.showDialog(2);
        }

        TrackInfoRunnable(AudioActivity activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        final AudioActivity activity;
        final AudioItem item;
}
