/*
 * Metadata callback for one Audio587329 item. When the lookup ends, it turns the artist, album and
 * year result into the owner's state for dialog 2. It also clears metadataTask and trackInfoItem
 * to mark the fetch as done.
 */
package com.elravia.new_music_marwa_loud;

/**
 * Fills owner's track-info fields from item and the lookup result, closes the wait dialog and
 * shows dialog 2.
 */
final class Audio587329TrackInfoListener implements TrackInfoListener {
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		owner.removeDialog(3); // wait dialog
		owner.metadataTask = null;
		owner.trackInfoTitle = item.title;
		// A null trackInfo still opens the dialog, with artist, album and year empty.
		if (trackInfo != null) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		}
		else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		// Only stream status results fill shoutcast, so it is emptied here and no figures from an
		// earlier stream lookup remain.
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		// The dialog opens scrolled to the top.
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.trackInfoItem = null;
		owner.showDialog(2); // track info dialog
	}

  Audio587329TrackInfoListener(Audio587329 owner, AudioItem audioItem) {
    this.owner = owner;
    this.item = audioItem;
  }

  private final Audio587329 owner;

  private final AudioItem item;
}
