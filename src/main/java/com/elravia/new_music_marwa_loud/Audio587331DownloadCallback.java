/*
 * Download listener that ties one item to an Audio587331 activity. Results go through the static
 * access$3300 helper with that item; errors can only update lastBadHtml.
 */
package com.elravia.new_music_marwa_loud;

/**
 * Passes results to the activity and records the URL only for error ids -3 and -1.
 */
final class Audio587331DownloadCallback implements Downloader.Callback {
	final Audio587331 audio; final AudioItem item;
	Audio587331DownloadCallback(Audio587331 audio, AudioItem item) { 
		this.audio = audio; this.item = item; }
	@Override
	public final void onResult(DownloadResult result) { 
		Audio587331.access$3300(audio, item, result); } 
	@Override
	public final void onError(String url, int errorId) { 
		// Any other error id leaves lastBadHtml as it was.
		if (errorId==-3 ||
				errorId==-1)
			audio.lastBadHtml=url; } 
}
