/*
 * Passes each download result for one AudioItem to the owner's showTrackInfo.
 */
package com.elravia.new_music_marwa_loud;

final class Audio587341DownloadCallback implements Downloader.ResultListener
{
	final Audio587341 owner;
	final AudioItem item;
	
	Audio587341DownloadCallback(Audio587341 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}
	
	@Override public final void onResult(DownloadResult result)
	{
		owner.showTrackInfo(item, result);
	}

	@Override public final void onStatus(String s, int bytesRead)
	{
		// Only codes -3 and -1 store the text in lastBadHtml; all other values are ignored.
		switch (bytesRead)
		{
			case -3:
			case -1:
				owner.lastBadHtml = s;
				break;
		}
	}
}
