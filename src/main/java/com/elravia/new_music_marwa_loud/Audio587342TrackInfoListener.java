package com.elravia.new_music_marwa_loud;

final class Audio587342TrackInfoListener implements TrackInfoListener {
	final Audio587342 outer;
	final AudioItem item;

	Audio587342TrackInfoListener(Audio587342 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	/**
	 * Missing info falls back to empty strings. showingTrackInfo is set only after the fields are
	 * filled, before dialog 2 is shown.
	 */
	@Override
	public final void onTrackInfo(TrackInfo info) {
		outer.removeDialog(3);
		outer.metadataTask = null;
		outer.infoTitle = item.title;
		if (info != null) {
			outer.infoArtist = info.artist;
			outer.infoAlbum = info.album;
			outer.infoYear = info.year;
		} 
		else {
			outer.infoArtist = "";
			outer.infoAlbum = "";
			outer.infoYear = "";
		}
		outer.infoShoutcast = "";
		outer.infoDescription = item.description;
		outer.infoScrollY = 0;
		outer.showingTrackInfo = true;
		outer.pendingItem = null;
		outer.showDialog(2);
	}
}
