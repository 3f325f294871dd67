/*
 * Runnable that ends a track-info request for an Audio587329 item when no metadata could be read.
 * run resets the owner's fetch state, fills every track-info field and opens dialog 2. Because it
 * removes and shows dialogs, it has to run on the UI thread.
 */
package com.elravia.new_music_marwa_loud;

/**
 * Shows dialog 2 with only the item's title and description. The artist, album, year and shoutcast
 * fields are left empty.
 */
final class Audio587329NoTrackInfoTask implements Runnable {
	@Override
	public final void run() {
		owner.removeDialog(3); // wait dialog
		// Clearing metadataTask and trackInfoItem marks the fetch as finished.
		owner.metadataTask = null;
		owner.trackInfoItem = null;
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		// Scroll offset 0 opens the dialog at its top.
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.showDialog(2); // track info dialog
	}

  Audio587329NoTrackInfoTask(Audio587329 owner, AudioItem audioItem) {
    this.owner = owner;
    this.item = audioItem;
  }

  private final Audio587329 owner;

  private final AudioItem item;
}
