/*
 * Runnable for when no tags are available. It closes progress dialog 3, calls the owner's helper
 * methods, fills the track-info fields from the item alone and opens dialog 2.
 */
package com.elravia.new_music_marwa_loud;

final class Audio587328NoTrackInfoTask implements Runnable {
	final Audio587328 owner;
	final AudioItem item;
	Audio587328NoTrackInfoTask(final Audio587328 owner, final AudioItem item) {
		super();
		this.owner = owner;
		this.item = item;
	}

	/**
	 * Shows dialog 2 with only the item's title and description. Artist, album, year and shoutcast
	 * fields are blanked.
	 */
	@Override public final void run() {
		owner.removeDialog(3);
		Audio587328.access$5300(owner);
		Audio587328.access$5500(owner);
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		// Runs after the fields are filled and before showingTrackInfo is set.
		Audio587328.access$5100(owner);
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
