package com.elravia.new_music_marwa_loud;

/**
 * Forwards one item's download outcome to the outer object; only some errors are recorded.
 */
final class Audio587342DownloadCallback implements Downloader.ResultListener {
	final Audio587342 outer;
	final AudioItem item;
	Audio587342DownloadCallback(Audio587342 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onResult(DownloadResult result) {
		outer.showTrackInfo(item, result);
	}

	@Override
	public final void onError(String trackId, int errCode) {
		// Only these error codes record the failed track.
		if (errCode != -3 && errCode != -1) {
			// Other codes leave lastBadHtml at its previous value.
			return;
		}
		outer.lastBadHtml = trackId;
	}
}
