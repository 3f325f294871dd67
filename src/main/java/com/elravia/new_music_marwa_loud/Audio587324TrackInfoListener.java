/*
 * Turns the tag-reading result for one captured item into the outer activity's track-info fields,
 * then opens dialog 2 to show them.
 */
package com.elravia.new_music_marwa_loud;

final class Audio587324TrackInfoListener implements TrackInfoListener {
	
	final Audio587324 outer;
	final AudioItem item;

	Audio587324TrackInfoListener(final Audio587324 this$0, final AudioItem i) {
		this.outer = this$0;
		this.item = i;
	}

	@Override
	@SuppressWarnings("synthetic-access")
	public final void onTrackInfo(final TrackInfo trackInfo) {
		// Dialog 3 is removed first, and every trackInfo field is set before showDialog(2) runs.
		this.outer.removeDialog(3);
		// The finished task is no longer referenced by the activity.
		outer.trackInfoTask = null;
		outer.trackInfoTitle = item.title;
		// A null result clears artist, album and year, so no values from the previous track
		// remain.
		if (trackInfo != null) {
			outer.trackInfoArtist = trackInfo.artist;
			outer.trackInfoAlbum = trackInfo.album;
			outer.trackInfoYear = trackInfo.year;
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		// Tags carry no stream status, so the shoutcast section is always blank here.
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		// Scroll offset reset for the new item.
		outer.trackInfoScrollY = 0;
		outer.showingTrackInfo = true;
		// The pending item is cleared only after every field is set.
		outer.pendingTrackItem = null;
		outer.showDialog(2);
	}
}
