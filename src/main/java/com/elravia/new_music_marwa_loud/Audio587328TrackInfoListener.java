/*
 * Turns the tag result for one Audio587328 item into the owner's track-info fields.
 */
package com.elravia.new_music_marwa_loud;

final class Audio587328TrackInfoListener implements TrackInfoListener {
	final Audio587328 owner;
	final AudioItem item;
	Audio587328TrackInfoListener(final Audio587328 owner, final AudioItem item) {
		super();
		this.owner = owner;
		this.item = item;
	}

	/**
	 * A null trackInfo still shows dialog 2, with artist, album and year blank. Title and
	 * description always come from the item, and dialog 3 is removed first.
	 */
	@Override public final void onTrackInfo(final TrackInfo trackInfo) {
		owner.removeDialog(3);
		// metadataTask and gettingTrackInfo are both set to null before dialog 2 opens.
		owner.metadataTask = null;
		owner.trackInfoTitle = item.title;

		if (trackInfo != null) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}

		// Tags hold no stream status, so the shoutcast section is always blank here.
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		// Scroll offset reset, so the new item's text starts at the top.
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.gettingTrackInfo = null;
		owner.showDialog(2);
	}
}
