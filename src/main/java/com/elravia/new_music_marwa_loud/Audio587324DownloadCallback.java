/*
 * Binds one audio item to a download. A result goes to the outer Audio587324 together with that
 * item. For errors -3 and -1 the text goes into the outer lastBadHtml, each later such error
 * replacing the earlier one.
 */
package com.elravia.new_music_marwa_loud;

/**
 * Hands the metadata result for the captured item to the outer activity. Only some load errors are
 * recorded.
 */
final class Audio587324DownloadCallback implements Downloader.ResultListener {
	
	final Audio587324 outer;
	final AudioItem item;

	Audio587324DownloadCallback(final Audio587324 this$0, final AudioItem item) {
		this.outer = this$0;
		this.item = item;
	}

	@Override
	public final void onResult(final DownloadResult result) {
		// The item is the one captured at construction, not whatever the activity is showing now.
		this.outer.onMetadataResult(this.item, result);
	}

	// Only errors -3 and -1 keep their data.
	@Override
	public final void onError(final String data, int status) {
		switch (status) {
			case -3:
			case -1:
				this.outer.lastBadHtml = data;
				break;
			default:
				break;
		}
	}

}
