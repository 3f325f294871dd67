package com.elravia.new_music_marwa_loud;

/**
 * Forwards one item's download outcome to the outer object; only some errors are recorded.
 */
final class Audio587342DownloadCallback implements DownloadManager.Callback {
	final Audio587342 outer;
	final AudioItem item;
	Audio587342DownloadCallback(Audio587342 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onDownloadResult(DownloadResult result) {
		outer.downloadResult(item, result);
	}

	@Override
	public final void onDownloadError(String trackId, int errCode) {
		// Only these error codes record the failed track.
		if (errCode != -3 && errCode != -1) {
			// Other codes leave failedTrackId at its previous value.
			return;
		}
		outer.failedTrackId = trackId;
	}
}
