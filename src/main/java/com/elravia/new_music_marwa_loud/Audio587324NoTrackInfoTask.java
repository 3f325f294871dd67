/*
 * Runnable that shows track info when no tags could be read. It closes dialog 3, drops the outer
 * task and pending item, fills the fields from the item alone and opens dialog 2.
 */
package com.elravia.new_music_marwa_loud;

/**
 * Same outcome as a null result in Audio587324TrackInfoListener, except the pending item is cleared
 * before the fields are set.
 */
final class Audio587324NoTrackInfoTask implements Runnable {
	
	final Audio587324 outer;
	final AudioItem item;

	Audio587324NoTrackInfoTask(final Audio587324 this$0, final AudioItem i) {
		this.outer = this$0;
		this.item = i;
	}

	@SuppressWarnings("synthetic-access")
	@Override
	public final void run() {
		this.outer.removeDialog(3);
		outer.trackInfoTask = null;
		outer.pendingTrackItem = null;
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		// The saved scroll offset is reset, so the new item's text is not scrolled to the previous
		// offset.
		outer.trackInfoScrollY = 0;
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
