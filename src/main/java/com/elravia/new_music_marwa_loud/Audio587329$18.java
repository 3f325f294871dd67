package com.elravia.new_music_marwa_loud;

/**
 * Shows dialog 2 with only the item's title and description. The artist, album, year and shoutcast
 * fields are left empty.
 */
final class Audio587329$18 implements Runnable {
	@Override
	public final void run() {
		owner.removeDialog(3); // wait dialog
		Audio587329.access$5300(owner);
		Audio587329.access$5500(owner);
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		Audio587329.access$5100(owner);
		owner.showingTrackInfo = true;
		owner.showDialog(2); // track info dialog
	}

  Audio587329$18(Audio587329 owner, AudioItem audioItem) {
    this.owner = owner;
    this.item = audioItem;
  }

  private final Audio587329 owner;

  private final AudioItem item;
}
