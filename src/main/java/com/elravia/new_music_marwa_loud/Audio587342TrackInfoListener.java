package com.elravia.new_music_marwa_loud;

final class Audio587342TrackInfoListener implements TrackInfoCallback {
	final Audio587342 outer;
	final AudioItem item;

	Audio587342TrackInfoListener(Audio587342 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	/**
	 * Missing info falls back to empty strings. trackInfoReady is set only after the fields are
	 * filled and refreshed, before dialog 2 is shown.
	 */
	@Override
	public final void onTrackInfo(TrackInfo info) {
		outer.removeDialog(3);
		outer.resetTrackInfo();
		outer.infoTitle = item.title;
		if (info != null) {
			outer.infoArtist = info.artist;
			outer.infoAlbum = info.album;
			outer.infoGenre = info.genre;
		} 
		else {
			outer.infoArtist = "";
			outer.infoAlbum = "";
			outer.infoGenre = "";
		}
		outer.infoComment = "";
		outer.infoDescription = item.description;
		outer.refreshTrackInfo();
		outer.trackInfoReady = true;
		outer.refreshTrackInfoDialog();
		outer.showDialog(2);
	}
}
