/*
 * Opens dialog 2 for an item with no looked-up details: dialog 3 closes, metadataTask and
 * pendingItem are cleared, title and description come from the item, and the other info fields are
 * emptied.
 */
package com.elravia.new_music_marwa_loud;

final class Audio587342NoTrackInfoTask implements Runnable {
	final Audio587342 outer;
	final AudioItem item;

	Audio587342NoTrackInfoTask(Audio587342 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		outer.metadataTask = null;
		outer.pendingItem = null;
		outer.infoTitle = item.title;
		outer.infoArtist = "";
		outer.infoAlbum = "";
		outer.infoYear = "";
		outer.infoShoutcast = "";
		outer.infoDescription = item.description;
		outer.infoScrollY = 0;
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
