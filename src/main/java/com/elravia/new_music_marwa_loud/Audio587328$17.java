package com.elravia.new_music_marwa_loud;

final class Audio587328$17 implements TrackInfoCallback {
	final Audio587328 owner;
	final AudioItem item;
	Audio587328$17(final Audio587328 owner, final AudioItem item) {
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
		Audio587328.access$5300(owner);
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

		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		Audio587328.access$5100(owner);
		owner.showingTrackInfo = true;
		Audio587328.access$5500(owner);
		owner.showDialog(2);
	}
}
