package com.elravia.new_music_marwa_loud;

final class Audio587342RefreshTask implements Runnable {
	final Audio587342 outer;
	final AudioItem item;

	Audio587342RefreshTask(Audio587342 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		outer.resetTrackInfo();
		outer.refreshTrackInfoDialog();
		outer.infoTitle = item.title;
		outer.infoArtist = "";
		outer.infoAlbum = "";
		outer.infoGenre = "";
		outer.infoComment = "";
		outer.infoDescription = item.description;
		outer.refreshTrackInfo();
		outer.trackInfoReady = true;
		outer.showDialog(2);
	}
}
