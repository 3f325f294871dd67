/*
 * Shows track info built from the item alone: it dismisses dialog 3, drops the pending runnable
 * and request, takes title and description from the item, blanks every other field, then opens
 * dialog 2.
 */
package com.elravia.new_music_marwa_loud;

final class TrackInfoFallback implements Runnable { 
    final Audio587330 activity;
    final AudioItem item;

    TrackInfoFallback(Audio587330 activity, AudioItem item) {
        this.activity = activity; this.item = item;
    }

    public final void run() {
        activity.removeDialog(3);
        activity.clearTrackInfoRunnable();
        activity.cancelTrackInfoRequest();
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;

        activity.setTrackInfo();
        activity.showingTrackInfo = true;

        activity.showDialog(2);
    }
}
