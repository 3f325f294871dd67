package com.elravia.new_music_marwa_loud;

/**
 * Same outcome as a null result in Audio587324$17, except setBackground runs before the fields are
 * set.
 */
final class Audio587324$18 implements Runnable {
	
	final Audio587324 outer;
	final AudioItem item;

	Audio587324$18(final Audio587324 this$0, final AudioItem i) {
		this.outer = this$0;
		this.item = i;
	}

	@SuppressWarnings("synthetic-access")
	@Override
	public final void run() {
		this.outer.removeDialog(3);
		outer.setTrackInfoButtonEnabled();
		outer.setBackground();
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.setAlbumArt();
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
