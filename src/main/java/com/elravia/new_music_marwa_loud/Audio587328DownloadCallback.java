/*
 * Download callback bound to one Audio587328 item at construction; every result is passed to
 * postTrackInfo with that item.
 */
package com.elravia.new_music_marwa_loud;

final class Audio587328DownloadCallback implements Downloader.ResultListener {
	final Audio587328 owner;
	final AudioItem item;
	Audio587328DownloadCallback(final Audio587328 owner, final AudioItem item) {
		super();
		this.owner = owner;
		this.item = item;
	}

	@Override public final void onResult(final DownloadResult result) {
		// The item is the one captured at construction, not whatever the owner shows now.
		owner.postTrackInfo(item, result);
	}

	/**
	 * Only error codes -1 and -3 keep the processed HTML on the owner. Other codes are ignored.
	 */
	@Override public final void onError(String processedHtml, int errorCode) {
		switch (errorCode) {
			case -1:
			case -3:
				owner.lastBad7Html = processedHtml;
				break;
		}
	}
}
