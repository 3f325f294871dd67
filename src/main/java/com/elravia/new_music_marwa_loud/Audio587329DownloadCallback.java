/*
 * Download listener tied to one Audio587329 activity and one item. A result goes to the owner's
 * showTrackInfoAsync together with that item; a failure can only change the owner's lastBadHtml.
 */
package com.elravia.new_music_marwa_loud;

final class Audio587329DownloadCallback implements Downloader.ResultListener {
	@Override
	public final void onResult(DownloadResult result) {
		owner.showTrackInfoAsync(item, result);
	}

	@Override
	public final void onError(String errorMessage, int errorCode) {
		// Only error codes -3 and -1 keep the message as lastBadHtml. Other errors are dropped.
		if (errorCode == -3 ||
			errorCode == -1) {
			owner.lastBadHtml = errorMessage;
		}
	}

  Audio587329DownloadCallback(Audio587329 owner, AudioItem audioItem) {
    this.owner = owner;
    this.item = audioItem;
  }

  private final Audio587329 owner;

  private final AudioItem item;
}
